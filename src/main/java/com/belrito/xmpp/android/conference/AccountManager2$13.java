package com.belrito.xmpp.android.conference;

import android.os.Looper;
import android.text.TextUtils;

import java.util.List;

import org.jivesoftware.a.d_2;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.v;

import com.belrito.android.support.Logger2;
import com.belrito.xmpp.android.state.Account2;

/**
 * Worker for one room. It makes the first attempt with room.a and falls back to sendUserInfo. It
 * then sends invitations, reads the room info and reports the room as ready.
 */
final class AccountManager2$13 extends Thread {
   final AccountManager2 accountManager;
   final String roomName;
   final List extensionXmls;

   AccountManager2$13(AccountManager2 manager, String roomName, List extensionXmls) {
      super();
      this.accountManager = manager;
      this.roomName = roomName;
      this.extensionXmls = extensionXmls;
   }

   public final void run() {
      // Gives this fresh thread a Looper, so code it calls can create a Handler. Looper.loop is
      // never called.
      Looper.prepare();
      Account2 account = this.accountManager.getAccount();
      org.jivesoftware.a.b.e room = new org.jivesoftware.a.b.e(this.accountManager.connection, this.roomName);

      try {
         room.a(account.getJid(), account.getResource(), account.getAvatarUrl(), v.b());
      } catch (Exception joinError) {
         boolean registrationRequired = false;
         // Error 350 skips the second attempt.
         if (joinError instanceof XMPPException) {
            XMPPException xmppError = (XMPPException)joinError;
            // error code 350 is reported to the listeners without a second attempt
            if (xmppError.getXMPPError() != null && xmppError.getXMPPError().getCode() == 350) {
               for (ConferenceListener listener : this.accountManager.getListeners().getAll()) {
                  listener.onRoomJoinFailed(this.roomName, false);
               }

               return;
            }
         }

         // Any other first failure falls back to sendUserInfo. If that succeeds, the flow goes on
         // as if the first attempt had worked.
         try {
            Logger2.logError("com.belrito.xmpp.android.service", joinError.getMessage());
            AccountManager2.sendUserInfo(account, room);
         } catch (Exception retryError) {
            Logger2.logError("com.belrito.xmpp.android.service", retryError.getMessage());
            // Only the fallback's message is checked for the 407 text. A null message counts as
            // false.
            if (retryError.getMessage() != null && retryError.getMessage().contains("registration-required(407)")) {
               registrationRequired = true;
            }

            for (ConferenceListener listener : this.accountManager.getListeners().getAll()) {
               listener.onRoomJoinFailed(this.roomName, registrationRequired);
            }

            return;
         }
      }

      // A null list sends no invitations, and empty addresses are skipped. A failed send is
      // swallowed so the rest still go out.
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

      org.jivesoftware.a.b.i roomInfo = null;

      // A failed lookup is only logged. roomInfo stays null and the room type falls back to ad
      // hoc.
      try {
         roomInfo = org.jivesoftware.a.b.e.a(this.accountManager.connection, this.roomName);
      } catch (Exception infoError) {
         Logger2.logException("com.belrito.xmpp.android.service", "Failed to retrieve room info! ", infoError);
      }

      RoomDetails details = new RoomDetails();
      details.setRoom(room);
      details.setRoomName(this.roomName);
      // Members-only wins over persistent when both are set.
      if (roomInfo != null && roomInfo.b()) {
         details.setRoomType("members_only_room_type");
      } else if (roomInfo != null && roomInfo.c()) {
         details.setRoomType("persistent_room_type");
      } else {
         details.setRoomType("add_hoc_room_type");
      }

      // The description stays null unless the room info has non-empty text.
      if (roomInfo != null && !TextUtils.isEmpty(roomInfo.a())) {
         details.setDescription(roomInfo.a());
      }

      // Reached only when one of the two attempts succeeded.
      AccountManager2.notifyRoomReady(this.accountManager, details, account);
   }
}
