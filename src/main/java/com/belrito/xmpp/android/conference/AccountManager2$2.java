package com.belrito.xmpp.android.conference;

/**
 * Packet filter that accepts only UniqueExtension packets.
 */
final class AccountManager2$2 implements org.jivesoftware.smack.b.f {
   final AccountManager2 accountManager;

   AccountManager2$2(AccountManager2 manager) {
      this.accountManager = manager;
   }

   public final boolean a(org.jivesoftware.smack.c.f packet) {
      boolean matches;
      if (packet instanceof UniqueExtension) {
         matches = true;
         return matches;
      } else {
         matches = false;
         return matches;
      }
   }
}
