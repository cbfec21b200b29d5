package com.belrito.xmpp.android.conference;

/**
 * Anonymous-style subclass that adds nothing beyond passing the thread name on.
 */
final class AccountManager2$1 extends AccountManager2.ServiceThread {
   final AccountManager2 accountManager;

   AccountManager2$1(AccountManager2 manager, String name) {
      manager.super(name);
      this.accountManager = manager;
   }

   public final void run() {
      // Only defers to ServiceThread.run.
      super.run();
   }
}
