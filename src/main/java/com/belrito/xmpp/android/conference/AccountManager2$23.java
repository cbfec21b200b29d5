package com.belrito.xmpp.android.conference;

import com.belrito.xmpp.android.traffic.TrafficLogger;

/**
 * Packets are logged only while the account is connected. Otherwise they are dropped from the log.
 */
final class AccountManager2$23 implements org.jivesoftware.smack.m {
   final AccountManager2 accountManager;

   AccountManager2$23(AccountManager2 manager) {
      this.accountManager = manager;
   }

   public final void a(org.jivesoftware.smack.c.f packet) {
      if (this.accountManager.getAccount().isConnected()) {
         TrafficLogger.logTraffic(packet, false);
      }

   }
}
