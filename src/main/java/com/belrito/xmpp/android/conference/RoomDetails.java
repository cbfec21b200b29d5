/*
 * Holds one conference room's data in plain mutable fields, with several getters reading the same
 * field: getId and getRoomName return roomName, getName and getDescription return description,
 * getRoom, getMultiUserChat and getChat return room, and getExtras and getCallAddress return
 * extras. A change made through one setter shows in every getter that reads that field. No setter
 * checks or copies its argument.
 */
package com.belrito.xmpp.android.conference;

import com.belrito.android.xsilibrary.address.CallAddress;

public final class RoomDetails {
   private org.jivesoftware.a.b.e room;
   private String description;
   private String roomType;
   private String roomName;
   private CallAddress extras;
   private String owner;
   private String subject;

   public RoomDetails() {
      // The constructor creates an empty CallAddress so the extras getters do not return null
      // until a setter stores null.
      this.extras = new CallAddress();
   }

   public final org.jivesoftware.a.b.e getRoom() {
      return this.room;
   }

   public final void setRoom(org.jivesoftware.a.b.e room) {
      this.room = room;
   }

   public final String getDescription() {
      return this.description;
   }

   public final void setDescription(String description) {
      this.description = description;
   }

   public final String getRoomType() {
      return this.roomType;
   }

   public final void setRoomType(String roomType) {
      this.roomType = roomType;
   }

   public final String getRoomName() {
      return this.roomName;
   }

   public final void setRoomName(String roomName) {
      this.roomName = roomName;
   }

   public final CallAddress getExtras() {
      return this.extras;
   }

   public final void setExtras(CallAddress extras) {
      // setExtras and setCallAddress write the same field, so whichever runs last wins.
      this.extras = extras;
   }

   /** The room address (its jid), as saved in the rooms table. */
   public final String getId() {
      return this.roomName;
   }

   /** The room's display name: its description. */
   public final String getName() {
      return this.description;
   }

   public final org.jivesoftware.a.b.e getMultiUserChat() {
      // Returns the same object as getRoom and getChat.
      return this.room;
   }

   /** The joined room, as the chat screens call it. */
   public final org.jivesoftware.a.b.e getChat() {
      return this.room;
   }

   public final String getOwner() {
      return this.owner;
   }

   public final void setOwner(String owner) {
      this.owner = owner;
   }

   public final String getSubject() {
      return this.subject;
   }

   public final void setSubject(String subject) {
      this.subject = subject;
   }

   /** The call address of the room: the same object as getExtras. */
   public final CallAddress getCallAddress() {
      return this.extras;
   }

   public final void setCallAddress(CallAddress callAddress) {
      this.extras = callAddress;
   }
}
