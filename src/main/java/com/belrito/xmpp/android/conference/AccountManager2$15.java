package com.belrito.xmpp.android.conference;

import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;

import com.belrito.android.support.Logger2;
import com.belrito.xmpp.android.state.Account2;

/**
 * Worker that configures a new room. Every failure is only logged, and no listener is told.
 */
final class AccountManager2$15 extends Thread {
   final AccountManager2 accountManager;
   final String roomName;
   final String secondaryRoomName;

   AccountManager2$15(AccountManager2 manager, String roomName) {
      super();
      this.accountManager = manager;
      this.roomName = roomName;
      this.secondaryRoomName = null;
   }

   public final void run() {
      Looper.prepare();
      Account2 account = this.accountManager.getAccount();
      org.jivesoftware.a.b.e room = new org.jivesoftware.a.b.e(this.accountManager.connection, this.roomName);

      try {
         room.a(account.getJid(), account.getResource(), account.getAvatarUrl());
         ArrayList<String> anonymity = new ArrayList<>();
         anonymity.add("nonanonymous");
         // History fetch is 0, the room is not public, it is persistent and its anonymity list is
         // the single value "nonanonymous".
         org.jivesoftware.a.b_2 form = room.d().c();
         form.a("muc#maxhistoryfetch", "0");
         form.a("muc#roomconfig_publicroom", false);
         form.a("muc#roomconfig_persistentroom", true);
         form.a("muc#roomconfig_anonymity", anonymity);
         room.a(form);
         // configureRoom runs after the form is sent and before room.c. When it returns false,
         // room.a is called with two empty strings and nothing further happens.
         boolean configured = this.accountManager.configureRoom(this.roomName, this.secondaryRoomName);
         room.c();
         if (!configured) {
            room.a("", "");
            return;
         }

         if (!TextUtils.isEmpty(this.secondaryRoomName)) {
            new org.jivesoftware.a.b.e(this.accountManager.connection, this.secondaryRoomName).a("", "");
         }

      } catch (Exception error) {
         Logger2.logError("com.belrito.xmpp.android.service", error.getMessage());
      }
   }
}
