/*
 * Models a guest query payload. GuestQueryParser fills the names, room and timeout, and a() builds
 * an outgoing query element whose content is chosen by responseType. d_ and a_ read and write the
 * same jid field as getJid and setJid. Equality and hashing use only mucRoom, jid and
 * responseType, so names and timeout do not affect them.
 */
package com.belrito.xmpp.android.conference;

import android.text.TextUtils;

import java.io.Serializable;

import org.jivesoftware.smack.c.d;

/** Guest Query Extension */
public final class GuestQueryExtension extends d implements Serializable {
    private String jid;
    
    private String firstName = "";
    private String lastName = "";
    private String displayName = "";
    private String mucRoom = "";
    /**
     * Written in the query only while responseType is 0; the parser overwrites it from a timeout
     * element.
     */
    private int timeout = 120;
    
    // 0 sends the timeout, 1 accepts, 2 answers with a not-authorized error
    private int responseType = 0;
    
    @Override
    public final String d_() {
        return jid;
    }
    
    @Override
    public final void a_(String jid) {
        this.jid = jid;
    }

    @Override
    public final String a() {
        StringBuilder xml = new StringBuilder();
        
        xml.append("<query xmlns='").append("urn:xmpp:belrito:guestclient:query").append("'>");
        
        // Any responseType other than 0 or 1 writes neither accept nor timeout; for example type 1
        // with room r gives accept true followed by mucroom r inside the query.
        if (1 == responseType) {
            xml.append("<accept>true</accept>");
        } else if (0 == responseType) {
            xml.append("<timeout>").append(timeout).append("</timeout>");
        }
        
        xml.append("<mucroom>").append(mucRoom).append("</mucroom>");
        
        xml.append("</query>");
        
        // The error element is appended after the closing query tag, so it sits beside the query
        // in the returned string, not inside it.
        if (2 == responseType) {
            xml.append(" <error type=\"auth\"><not-authorized xmlns=\"urn:ietf:params:xml:ns:xmpp-stanzas\"/></error>");
        }
        
        return xml.toString();
    }

    public final String getFirstName() {
        return firstName;
    }

    public final void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public final String getLastName() {
        return lastName;
    }

    public final void setLastName(String lastName) {
        this.lastName = lastName;
    }
    
    /**
     * Falls back to first and last name joined by a space when displayName is null or empty, so
     * "Ann" and "Lee" give "Ann Lee", and two empty names give a single space.
     */
    public final String getDisplayName() {
        if (!TextUtils.isEmpty(displayName)) {
            return displayName;
        }
        return firstName + " " + lastName;
    }
    
    public final void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public final String getMucRoom() {
        return mucRoom;
    }

    public final void setMucRoom(String mucRoom) {
        this.mucRoom = mucRoom;
    }

    public final int getTimeout() {
        return timeout;
    }

    public final void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public final void setResponseType(int responseType) {
        this.responseType = responseType;
    }
    
    @Override
    public final boolean equals(Object obj) {
        if (obj == null || !(obj instanceof GuestQueryExtension)) {
            return false;
        }
        GuestQueryExtension query = (GuestQueryExtension) obj;
        return this.mucRoom.equals(query.mucRoom) && this.jid.equals(query.jid) && this.responseType == query.responseType;
    }
    
    @Override
    public final int hashCode() {
        // Sums the same three fields that equals compares, so equal objects get equal hash codes.
        return 17 + mucRoom.hashCode() + jid.hashCode() + responseType;
    }

    /** The guest's address (the IQ's from). */
    public final String getJid() {
        return jid;
    }

    public final void setJid(String jid) {
        this.jid = jid;
    }
}
