package com.belrito.xmpp.android.conference;

/**
 * Packet filter that accepts only GuestQueryExtension packets.
 */
final class AccountManager2$4 implements org.jivesoftware.smack.b.f {
   final AccountManager2 accountManager;

   AccountManager2$4(AccountManager2 manager) {
      this.accountManager = manager;
   }

   public final boolean a(org.jivesoftware.smack.c.f packet) {
      boolean matches;
      if (packet instanceof GuestQueryExtension) {
         matches = true;
         return matches;
      } else {
         matches = false;
         return matches;
      }
   }
}
