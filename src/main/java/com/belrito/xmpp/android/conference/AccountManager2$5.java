package com.belrito.xmpp.android.conference;

/**
 * Hands each guest query to every registered listener in turn.
 */
final class AccountManager2$5 implements org.jivesoftware.smack.m {
   final AccountManager2 accountManager;

   AccountManager2$5(AccountManager2 manager) {
      this.accountManager = manager;
   }

   public final void a(org.jivesoftware.smack.c.f packet) {
      GuestQueryExtension query = (GuestQueryExtension)packet;

      for (ConferenceListener listener : this.accountManager.getListeners().getAll()) {
         listener.onGuestQuery(query);
      }

   }
}
