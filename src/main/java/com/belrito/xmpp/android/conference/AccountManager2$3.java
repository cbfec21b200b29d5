package com.belrito.xmpp.android.conference;

import java.math.BigInteger;
import java.util.ArrayList;

/**
 * Turns a UniqueExtension reply into a room address and creates that room.
 */
final class AccountManager2$3 implements org.jivesoftware.smack.m {
   final AccountManager2 accountManager;

   AccountManager2$3(AccountManager2 manager) {
      this.accountManager = manager;
   }

   public final void a(org.jivesoftware.smack.c.f packet) {
      UniqueExtension unique = (UniqueExtension)packet;

      try {
         // remove makes each pending entry usable once. With no entry, roomTypes is null and the
         // unique-room path runs.
         ArrayList roomTypes = (ArrayList)this.accountManager.pendingRoomTypes.remove(packet.q());
         if (roomTypes != null && roomTypes.contains("-myroom-")) {
            // The JID bytes are read as a signed number and printed in hex. For example, JID "ab"
            // gives 6162, so the name is "<unique>-myroom-6162@<domain>". An empty JID throws and
            // lands in the catch below.
            String myRoom = unique.getUnique() + "-myroom-" + String.format("%x", new BigInteger(this.accountManager.getAccount().getJid().getBytes())) + "@" + this.accountManager.domain;
            AccountManager2.createMyRoom(this.accountManager, myRoom);
            return;
         }

         String uniqueRoom = unique.getUnique() + "-unique-" + String.format("%x", new BigInteger(this.accountManager.getAccount().getJid().getBytes())) + "@" + this.accountManager.domain;
         AccountManager2.createUniqueRoom(this.accountManager, uniqueRoom, roomTypes);
         return;
      } catch (Exception error) {
         error.printStackTrace();
      }

   }
}
