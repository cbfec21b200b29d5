/*
 * Holds a contact card built either from a SIP URI with the user's own room and call ids, or by
 * copying fields from a ContactDirectory, which also Base64-decodes those two ids. equals compares
 * the toString text, and hashCode folds the same fields with the multiplier 31; neither uses jid.
 * jid is set only through setJid, after construction. getPhoneNumber picks one phone from the two
 * stored.
 */
package com.belrito.xmpp.android.conference;

import android.text.TextUtils;
import android.util.Base64;

public final class XmppVCard {
   private String sipUri;
   private String name;
   private String firstName;
   private String middleName;
   private String nickname;
   private String organization;
   private String organizationUnit;
   private String phoneHome;
   private String phoneWork;
   private String emailHome;
   private String emailWork;
   private String productId;
   private String sipUri2;
   private String ownRoomId;
   private String ownCallId;
   private String jid;

   /**
    * Only sipUri2, ownRoomId and ownCallId are set here, and the ids are stored as given, with no
    * Base64 decoding; every other field stays null.
    */
   public XmppVCard(String sipUri, String ownRoomId, String ownCallId) {
      this.sipUri2 = sipUri;
      this.ownRoomId = ownRoomId;
      this.ownCallId = ownCallId;
   }

   public XmppVCard(ContactDirectory contact) {
      this.name = contact.getName();
      this.firstName = contact.getFirstName();
      this.middleName = contact.getMiddleName();
      this.nickname = contact.getNickname();
      this.organization = contact.getOrganization();
      this.organizationUnit = contact.getOrganizationUnit();
      // The "VOICE" argument selects the voice entry of each phone type.
      this.phoneHome = contact.getHomePhone("VOICE");
      this.phoneWork = contact.getWorkPhone("VOICE");
      this.emailHome = contact.getHomeEmail();
      this.emailWork = contact.getWorkEmail();
      this.sipUri2 = contact.getSipUri();
      this.productId = contact.getField("PRODID");
      this.ownRoomId = contact.getOwnRoomId();
      // room and call ids arrive Base64 encoded
      if (!TextUtils.isEmpty(this.ownRoomId)) {
         this.ownRoomId = new String(Base64.decode(this.ownRoomId, 0));
      }

      this.ownCallId = contact.getOwnCallId();
      if (!TextUtils.isEmpty(this.ownCallId)) {
         this.ownCallId = new String(Base64.decode(this.ownCallId, 0));
      }

   }

   public final String toString() {
      return "XMPPVCard uri=" + this.sipUri + ";name=" + this.name + ";firstName=" + this.firstName + ";middleName=" + this.middleName + ";middleName=" + this.nickname + ";organization=" + this.organization + ";organizationUnit=" + this.organizationUnit + ";phoneHome=" + this.phoneHome + ";phoneWork=" + this.phoneWork + ";emailHome=" + this.emailHome + ";emailWork=" + this.emailWork + ";sipUri=" + this.sipUri2 + ";productId=" + this.productId + ";ownCallId=" + this.ownCallId + ";ownRoomId=" + this.ownRoomId;
   }

   public final String getSipUri() {
      return this.sipUri2;
   }

   public final String getOwnRoomId() {
      return this.ownRoomId;
   }

   public final String getOwnCallId() {
      return this.ownCallId;
   }

   public final boolean equals(Object other) {
      boolean result = true;
      if (this == other) {
         return result;
      } else if (!(other instanceof XmppVCard)) {
         result = false;
         return result;
      } else {
         XmppVCard card = (XmppVCard)other;
         // Two cards are equal when their toString strings match, so every printed field counts
         // and jid, which toString does not print, is ignored.
         return this.toString().equals(card.toString());
      }
   }

   public final int hashCode() {
      // Each step adds a field's hash, or 0 for null, then multiplies by 31, and int overflow
      // simply wraps. With a null sipUri the running value is 403 * 31 = 12493 before name is
      // added. ownCallId is added last without a final multiply.
      int result = ((this.sipUri == null ? 0 : this.sipUri.hashCode()) + 403) * 31;
      result = (result + (this.name == null ? 0 : this.name.hashCode())) * 31;
      result = (result + (this.firstName == null ? 0 : this.firstName.hashCode())) * 31;
      result = (result + (this.middleName == null ? 0 : this.middleName.hashCode())) * 31;
      result = (result + (this.nickname == null ? 0 : this.nickname.hashCode())) * 31;
      result = (result + (this.organization == null ? 0 : this.organization.hashCode())) * 31;
      result = (result + (this.organizationUnit == null ? 0 : this.organizationUnit.hashCode())) * 31;
      result = (result + (this.phoneHome == null ? 0 : this.phoneHome.hashCode())) * 31;
      result = (result + (this.phoneWork == null ? 0 : this.phoneWork.hashCode())) * 31;
      result = (result + (this.emailHome == null ? 0 : this.emailHome.hashCode())) * 31;
      result = (result + (this.emailWork == null ? 0 : this.emailWork.hashCode())) * 31;
      result = (result + (this.productId == null ? 0 : this.productId.hashCode())) * 31;
      result = (result + (this.sipUri2 == null ? 0 : this.sipUri2.hashCode())) * 31;
      result = (result + (this.ownRoomId == null ? 0 : this.ownRoomId.hashCode())) * 31;
      return result + (this.ownCallId == null ? 0 : this.ownCallId.hashCode());
   }

   /** The address of the contact this card belongs to (set when it is loaded for that contact). */
   public final String getJid() {
      return this.jid;
   }

   public final void setJid(String jid) {
      this.jid = jid;
   }

   /** The work phone, else the home phone. */
   public final String getPhoneNumber() {
      // An empty work phone still wins over the home phone, and null comes back only when both are
      // null.
      return this.phoneWork != null ? this.phoneWork : this.phoneHome;
   }
}
