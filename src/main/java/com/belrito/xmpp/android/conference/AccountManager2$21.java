package com.belrito.xmpp.android.conference;

/**
 * Packet filter for subscription traffic. It accepts only presence packets whose type is
 * subscribe, unsubscribe, subscribed or unsubscribed. Every other packet is rejected.
 */
final class AccountManager2$21 implements org.jivesoftware.smack.b.f {
   final AccountManager2 accountManager;

   AccountManager2$21(AccountManager2 manager) {
      this.accountManager = manager;
   }

   public final boolean a(org.jivesoftware.smack.c.f packet) {
      boolean matches;
      if (!(packet instanceof org.jivesoftware.smack.c.h)) {
         matches = false;
         return matches;
      } else {
         org.jivesoftware.smack.c.h presence = (org.jivesoftware.smack.c.h)packet;
         if (!org.jivesoftware.smack.c.h.b.subscribe.equals(presence.c()) && !org.jivesoftware.smack.c.h.b.unsubscribe.equals(presence.c()) && !org.jivesoftware.smack.c.h.b.subscribed.equals(presence.c()) && !org.jivesoftware.smack.c.h.b.unsubscribed.equals(presence.c())) {
            matches = false;
            return matches;
         } else {
            matches = true;
            return matches;
         }
      }
   }
}
