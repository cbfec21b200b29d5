package com.belrito.xmpp.android.conference;

/**
 * Packet filter that accepts every packet.
 */
final class AccountManager2$24 implements org.jivesoftware.smack.b.f {
   final AccountManager2 accountManager;

   AccountManager2$24(AccountManager2 manager) {
      this.accountManager = manager;
   }

   public final boolean a(org.jivesoftware.smack.c.f packet) {
      return true;
   }
}
