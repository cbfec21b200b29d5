package com.belrito.xmpp.android.conference;

import android.os.Looper;
import android.text.TextUtils;

import java.util.List;

import org.jivesoftware.a.d_2;

import com.belrito.android.support.Logger2;
import com.belrito.xmpp.android.state.Account2;

/**
 * Like the other room worker, but it uses sendUserInfo alone, skips the room info lookup and
 * always reports an ad hoc room.
 */
final class AccountManager2$14 extends Thread {
   final AccountManager2 accountManager;
   final String roomName;
   final List extensionXmls;

   AccountManager2$14(AccountManager2 manager, String roomName, List extensionXmls) {
      super();
      this.accountManager = manager;
      this.roomName = roomName;
      this.extensionXmls = extensionXmls;
   }

   public final void run() {
      // Gives this fresh thread a Looper for any Handler created below.
      Looper.prepare();
      Account2 account = this.accountManager.getAccount();
      org.jivesoftware.a.b.e room = new org.jivesoftware.a.b.e(this.accountManager.connection, this.roomName);

      // Only errors from sendUserInfo or from building an invitation reach the outer catch. Each
      // send has its own catch, so a failed send never stops the loop.
      try {
         AccountManager2.sendUserInfo(account, room);
         if (this.extensionXmls != null) {
            for (String address : (List<String>)this.extensionXmls) {
               if (!TextUtils.isEmpty(address)) {
                  d_2 invitation = new d_2(room.a());
                  org.jivesoftware.smack.c.e message = new org.jivesoftware.smack.c.e(address);
                  message.a(invitation);

                  try {
                     room.a(message);
                  } catch (Exception sendError) {
                  }
               }
            }
         }
      } catch (Exception joinError) {
         Logger2.logError("com.belrito.xmpp.android.service", joinError.getMessage());
         // A null message means no registration flag.
         boolean registrationRequired = joinError.getMessage() != null && joinError.getMessage().contains("registration-required(407)");

         for (ConferenceListener listener : this.accountManager.getListeners().getAll()) {
            listener.onRoomJoinFailed(this.roomName, registrationRequired);
         }

         return;
      }

      RoomDetails details = new RoomDetails();
      details.setRoom(room);
      details.setRoomName(this.roomName);
      details.setRoomType("add_hoc_room_type");
      AccountManager2.notifyRoomReady(this.accountManager, details, account);
   }
}
