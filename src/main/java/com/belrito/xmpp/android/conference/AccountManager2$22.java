package com.belrito.xmpp.android.conference;

import com.belrito.android.support.Logger2;

/**
 * Callback that logs the failure and reconnects.
 */
final class AccountManager2$22 implements org.jivesoftware.a.d.a_2 {
   final AccountManager2 accountManager;

   AccountManager2$22(AccountManager2 manager) {
      this.accountManager = manager;
   }

   public final void a() {
      Logger2.logError("com.belrito.xmpp.android.service", "PING FAILED");
      this.accountManager.reconnect();
   }
}
