package com.belrito.xmpp.android.conference;

final class AccountManager2$7 implements org.jivesoftware.smack.m {
   final AccountManager2 accountManager;

   AccountManager2$7(AccountManager2 manager) {
      this.accountManager = manager;
   }

   /**
    * Every listener gets onCprError when the type is a_2.d. Otherwise each gets onCprReceived with
    * the same value.
    */
   public final void a(org.jivesoftware.smack.c.f packet) {
      CprExtension cpr = (CprExtension)packet;

      for (ConferenceListener listener : this.accountManager.getListeners().getAll()) {
         if (cpr.o() == org.jivesoftware.smack.c.d.a_2.d) {
            listener.onCprError();
         } else {
            listener.onCprReceived(cpr.getItems());
         }
      }

   }
}
