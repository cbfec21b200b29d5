package com.belrito.xmpp.android.conference;

/**
 * Packet filter that accepts a CprExtension. It also accepts an IQ of type a_2.d that carries
 * cprErrorCode in namespace urn:xmpp:belrito:cpr.
 */
final class AccountManager2$6 implements org.jivesoftware.smack.b.f {
   final AccountManager2 accountManager;

   AccountManager2$6(AccountManager2 manager) {
      this.accountManager = manager;
   }

   public final boolean a(org.jivesoftware.smack.c.f packet) {
      if (packet instanceof CprExtension) {
         return true;
      } else if (packet instanceof org.jivesoftware.smack.c.d) {
         org.jivesoftware.smack.c.d iq = (org.jivesoftware.smack.c.d)packet;
         return iq.o() == org.jivesoftware.smack.c.d.a_2.d && iq.s().a("cprErrorCode", "urn:xmpp:belrito:cpr") != null;
      } else {
         return false;
      }
   }
}
