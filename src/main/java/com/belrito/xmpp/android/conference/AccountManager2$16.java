package com.belrito.xmpp.android.conference;

import com.belrito.xmpp.android.state.Account2;

/**
 * Extension element "x" in namespace urn:xmpp:belrito:userinfo. a() and b() must match what c()
 * writes.
 */
final class AccountManager2$16 implements org.jivesoftware.smack.c.g {
   final AccountManager2 accountManager;
   final Account2 account;

   AccountManager2$16(AccountManager2 manager, Account2 account) {
      this.accountManager = manager;
      this.account = account;
   }

   public final String c() {
      // firstname carries the account resource and lastname the avatar URL.
      String xml = "<x xmlns=\"urn:xmpp:belrito:userinfo\"><firstname>" + this.account.getResource() + "</firstname><lastname>" + this.account.getAvatarUrl() + "</lastname></x>";
      return xml;
   }

   public final String a() {
      return "x";
   }

   public final String b() {
      return "urn:xmpp:belrito:userinfo";
   }
}
