package com.belrito.xmpp.android.conference;

import com.belrito.xmpp.android.pubsub.PresenceStatusPublisher;
import com.belrito.xmpp.android.roombridge.BridgeSyncThread;
import com.belrito.xmpp.android.extended.ContactStorageSyncThread;
import com.belrito.xmpp.android.extended.StorageFiles;

final class AccountManager2$8 implements org.jivesoftware.smack.m {
   final AccountManager2 accountManager;

   AccountManager2$8(AccountManager2 manager) {
      this.accountManager = manager;
   }

   /**
    * Starts the sync that matches the stored data named in the packet.
    */
   public final void a(org.jivesoftware.smack.c.f packet) {
      String xml = packet.p();
      // work out which stored data the packet refers to
      String updateKey = null;
      // last-update is checked first, so it wins over status. For example,
      // "<last-update>abc</last-update>" gives "abc". If the closing tag is missing, substring
      // throws and no sync starts.
      if (xml.contains("<last-update>")) {
         updateKey = xml.substring(xml.indexOf("<last-update>") + "<last-update>".length(), xml.indexOf("</last-update>"));
      } else if (xml.contains("<status>")) {
         updateKey = "presence_storage";
      } else if (xml.contains("my-room-call-bridge")) {
         updateKey = "my-room-call-bridge";
      }

      // Presence is republished only while the account is not logged in.
      if ("presence_storage".equals(updateKey) && !this.accountManager.account.isLoggedIn()) {
         try {
            (new PresenceStatusPublisher(this.accountManager.context, this.accountManager.connection, this.accountManager.account, false, this.accountManager.getTimeout())).start();
         } catch (Exception error) {
         }
      } else if ("my-room-call-bridge".equals(updateKey)) {
         try {
            (new BridgeSyncThread(this.accountManager.context, this.accountManager.connection, this.accountManager.account, false, this.accountManager.getTimeout())).start();
         } catch (Exception error) {
         }
      } else if (StorageFiles.isLastUploadChanged(this.accountManager.context, updateKey, this.accountManager.account.getJid())) {
         try {
            (new ContactStorageSyncThread(this.accountManager.context, this.accountManager.connection, this.accountManager.account, false, this.accountManager.getTimeout())).start();
         } catch (Exception error) {
         }
      }

   }
}
