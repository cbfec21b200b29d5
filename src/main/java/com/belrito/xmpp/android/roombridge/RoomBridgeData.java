/*
 * Holds the four bridge strings and an auto-provisioned flag, filled by the parser in
 * BridgeSyncThread and turned back into XML by f(). The strings start as "", so getters return
 * non-null unless a setter stored null. f() writes either only an auto-provisioned child or the
 * four value children, never both. The bridge id and name, isEnabled and markAsRequest methods are
 * aliases over the same fields.
 */
package com.belrito.xmpp.android.roombridge;

import android.text.TextUtils;
import android.util.Xml;

import com.belrito.android.support.Logger2;

import java.io.StringWriter;

import org.jivesoftware.a.c.s;
import org.xmlpull.v1.XmlSerializer;

public final class RoomBridgeData implements s{
	private String dial = "";
	private String moderatorPin = "";
	private String confId = "";
	private String securityPin = "";
	/**
	 * Nothing resets it; while it is true, f() drops the four values even when they are set.
	 */
	private boolean autoProvisioned = false;
	
	public final String getDial() {
		return dial;
	}

	public final void setDial(String dial) {
		this.dial = dial;
	}

	public final String getModeratorPin() {
		return moderatorPin;
	}

	public final void setModeratorPin(String moderatorPin) {
		this.moderatorPin = moderatorPin;
	}

	public final String getConfId() {
		return confId;
	}

	public final void setConfId(String confId) {
		this.confId = confId;
	}

	public final String getSecurityPin() {
		return securityPin;
	}

	public final void setSecurityPin(String securityPin) {
		this.securityPin = securityPin;
	}

	public final void markAutoProvisioned(){
		autoProvisioned = true;
	}

	@Override
	public final String f() {
		StringWriter writer = new StringWriter();
		// xmlns is written as an ordinary attribute with no namespace, giving e.g.
		// <my-room-call-bridge
		// xmlns="bsft-private-storage"><dial>123</dial>...</my-room-call-bridge>.
		XmlSerializer eventXML = Xml.newSerializer();
		try {
			eventXML.setOutput(writer);
			eventXML.startTag(null, "my-room-call-bridge");
			eventXML.attribute(null, "xmlns", "bsft-private-storage");
			
			if (autoProvisioned){
				
				eventXML.startTag(null, "auto-provisioned");
				eventXML.endTag(null, "auto-provisioned");
				
			} else {
				
				eventXML.startTag(null, "dial");
				eventXML.text(dial);
				eventXML.endTag(null, "dial");
				eventXML.startTag(null, "moderatorPin");
				eventXML.text(moderatorPin);
				eventXML.endTag(null, "moderatorPin");
				eventXML.startTag(null, "confId");
				eventXML.text(confId);
				eventXML.endTag(null, "confId");
				eventXML.startTag(null, "securityPin");
				eventXML.text(securityPin);
				eventXML.endTag(null, "securityPin");
				
			}
			
			eventXML.endTag(null, "my-room-call-bridge");
			// startDocument is never called, so no XML declaration precedes the element.
			eventXML.endDocument();
			eventXML.flush();
			writer.close();
			String virtualFile = writer.toString();

			return virtualFile;
		} catch (Exception e) {
			Logger2.log("test",
					"error occurred while creating xml file");
		}
		// Any serializer failure is logged and ends here, so f() returns null.
		return null;
	}

	public final boolean hasContent() {
		// The flag is not considered: a record that is only marked auto-provisioned, with all four
		// strings empty, reports false.
		return !TextUtils.isEmpty(dial) || !TextUtils.isEmpty(moderatorPin)
				|| !TextUtils.isEmpty(confId)
				|| !TextUtils.isEmpty(securityPin);
	}

	// The bridge as the my-room screen names it: the dial-in number is the bridge id, the
	// conference id its name.

	public final String getBridgeId() {
		return getDial();
	}

	public final void setBridgeId(String bridgeId) {
		setDial(bridgeId);
	}

	public final String getBridgeName() {
		return getConfId();
	}

	public final void setBridgeName(String bridgeName) {
		setConfId(bridgeName);
	}

	public final boolean isEnabled() {
		return hasContent();
	}

	/** Data written by this client (not read from the server) is marked as provisioned by it. */
	public final void markAsRequest() {
		// Sets the same flag, so f() on such a record writes only the auto-provisioned element.
		markAutoProvisioned();
	}
}
