package com.belrito.xmpp.android.conference;

import org.jivesoftware.a.d_2;
import org.jivesoftware.smack.w;

/**
 * Packets without a jabber:x:conference extension are ignored. So is any packet whose s() is
 * non-null.
 */
final class AccountManager2$25 implements org.jivesoftware.smack.m {
   final AccountManager2 accountManager;

   AccountManager2$25(AccountManager2 manager) {
      this.accountManager = manager;
   }

   public final void a(org.jivesoftware.smack.c.f packet) {
      d_2 invitation = (d_2) packet.g("x", "jabber:x:conference");
      if (invitation != null && packet.s() == null) {
         AccountManager2 manager = this.accountManager;
         w connection = manager.connection;
         // The third argument is always null here.
         manager.handleInvitation(invitation.d(), packet.d_(), (String)null);
      }

   }
}
