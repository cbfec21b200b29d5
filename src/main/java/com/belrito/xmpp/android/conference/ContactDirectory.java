/*
 * Holds one vCard as a map from tag paths to text and moves it to and from the server as an IQ.
 * VCardParser fills a reply object through setField, setPhone and setEmail; load then copies that
 * object's entries into this one, and the nested Contact writer turns the map back into XML each
 * time the packet body is asked for. setField also mirrors the name, organisation, SIP and CONF
 * paths into plain fields. The writer takes those parts from the mirrors and every other part from
 * the map, in insertion order.
 */
package com.belrito.xmpp.android.conference;

import android.util.Base64;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.e_2;
import org.jivesoftware.smack.f.g;
import org.jivesoftware.smack.k;
import org.jivesoftware.smack.v;

/**
 * The vcard-temp packet: loads and publishes a vCard over the connection. Fields are kept by tag
 * path ("N/GIVEN", "ORG/ORGNAME", "PHOTO/BINVAL" ...); phones as "TEL/HOME/VOICE", e-mails as
 * "EMAIL/WORK". Besides the standard fields it carries SIPURI and the CONF group (CALL = own call
 * id, CHAT = own room id, WEBCOLLABURL = own room info). VCardParser fills it from a reply.
 */
public class ContactDirectory extends org.jivesoftware.smack.c.d {

    /** One part of the vCard body, written through the Contact writer. */
    interface Step {
        /**
         * Implementations append straight into the enclosing Contact's builder; appendTag calls
         * write between the opening and the closing tag, so whatever it writes lands inside that
         * element.
         */
        void write();
    }

    /**
     * Keyed by tag path. LinkedHashMap keeps insertion order, which is the order the writer emits
     * map-driven parts in, and re-putting an existing key keeps its first position. A null value
     * leaves out the innermost text element.
     */
    private final Map<String, String> fields = new LinkedHashMap<String, String>();

    /**
     * Mirrors of the N, ORG, SIPURI and CONF map entries: setField is the only method that sets
     * them and load resets them, so they always match the map. The writer reads these parts from
     * the mirrors and skips their map entries.
     */
    String familyName;
    String givenName;
    String middleName;
    String orgName;
    String orgUnit;
    String sipUri;
    String conferenceCall;
    String conferenceChat;
    String webCollabUrl;

    // ---- fields ----

    final void setField(String path, String value) {
        // The map entry is stored first for every path; the branches below only copy known paths
        // into a mirror, and other paths such as FN or NICKNAME live in the map alone.
        fields.put(path, value);
        if ("N/FAMILY".equals(path)) {
            familyName = value;
        } else if ("N/GIVEN".equals(path)) {
            givenName = value;
        } else if ("N/MIDDLE".equals(path)) {
            middleName = value;
        } else if ("ORG/ORGNAME".equals(path)) {
            orgName = value;
        } else if ("ORG/ORGUNIT".equals(path)) {
            orgUnit = value;
        } else if ("SIPURI".equals(path)) {
            sipUri = value;
        } else if ("CONF/CALL".equals(path)) {
            conferenceCall = value;
        } else if ("CONF/CHAT".equals(path)) {
            conferenceChat = value;
        } else if ("CONF/WEBCOLLABURL".equals(path)) {
            webCollabUrl = value;
        }
    }

    /**
     * Location WORK, type CELL and number 123 give the key TEL/WORK/CELL; a second number with the
     * same location and type replaces the first.
     */
    final void setPhone(String location, String type, String number) {
        fields.put("TEL/" + location + "/" + type, number);
    }

    /**
     * One address per location, so a later call for EMAIL/WORK overwrites the earlier one.
     */
    final void setEmail(String location, String address) {
        fields.put("EMAIL/" + location, address);
    }

    public String getField(String field) {
        return fields.get(field);
    }

    /**
     * FN wins when present; otherwise the given and family names are joined with a space and
     * trimmed. Given Ann with no family name gives Ann, and both names missing gives null.
     */
    public String getName() {
        String fullName = fields.get("FN");
        if (fullName != null) {
            return fullName;
        }
        if (givenName == null && familyName == null) {
            return null;
        }
        return ((givenName != null ? givenName : "") + " " + (familyName != null ? familyName : "")).trim();
    }

    public String getFirstName() {
        return givenName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public String getNickname() {
        return fields.get("NICKNAME");
    }

    public String getOrganization() {
        return orgName;
    }

    public String getOrganizationUnit() {
        return orgUnit;
    }

    /**
     * type is the phone type tag as stored, e.g. VOICE looks up TEL/HOME/VOICE.
     */
    public String getHomePhone(String type) {
        return fields.get("TEL/HOME/" + type);
    }

    public String getWorkPhone(String type) {
        return fields.get("TEL/WORK/" + type);
    }

    public String getHomeEmail() {
        return fields.get("EMAIL/HOME");
    }

    public String getWorkEmail() {
        return fields.get("EMAIL/WORK");
    }

    public String getSipUri() {
        return sipUri;
    }

    public void setSipUri(String sipUri) {
        setField("SIPURI", sipUri);
    }

    public String getOwnCallId() {
        return conferenceCall;
    }

    public void setOwnCallId(String ownCallId) {
        setField("CONF/CALL", ownCallId);
    }

    public String getOwnRoomId() {
        return conferenceChat;
    }

    public void setOwnRoomId(String ownRoomId) {
        setField("CONF/CHAT", ownRoomId);
    }

    public String getOwnRoomInfo() {
        return webCollabUrl;
    }

    /**
     * Sets all three CONF entries; a null argument stores null in the map and in its mirror, so
     * that child is left out of the next write.
     */
    public void setOwnRoom(String ownRoomId, String ownCallId, String ownRoomInfo) {
        setOwnRoomId(ownRoomId);
        setOwnCallId(ownCallId);
        setField("CONF/WEBCOLLABURL", ownRoomInfo);
    }

    /**
     * REV is a one-segment path, so the writer emits it as a plain REV element.
     */
    public void setTimestamp(String timestamp) {
        fields.put("REV", timestamp);
    }

    public byte[] getPhoto() {
        String binval = fields.get("PHOTO/BINVAL");
        if (binval == null) {
            return null;
        }
        // Text that is not valid base64 makes Base64.decode throw IllegalArgumentException.
        return Base64.decode(binval, Base64.DEFAULT);
    }

    /** Puts the image, as the avatar model hands it (base64 text), into PHOTO. */
    public void setAvatar(String base64, String mimeType) {
        // The writer emits PHOTO only when it reaches the PHOTO/TYPE entry, and it reads BINVAL
        // straight from the map there; a BINVAL without a TYPE entry is never sent.
        fields.put("PHOTO/TYPE", mimeType);
        fields.put("PHOTO/BINVAL", base64);
    }

    // ---- network ----

    /** Publishes this vCard as the own one (IQ set). */
    public void fetchOwnVCard(e_2 connection) throws XMPPException {
        // Sets the type on this object and sends this object itself, so the whole current map goes
        // out; the content of the reply is not read back.
        a(org.jivesoftware.smack.c.d.a_2.b);
        exchange(connection, this);
    }

    /** Loads the own vCard into this object; a user who has none yet has an empty one. */
    public void loadOwnVCard(e_2 connection) throws XMPPException {
        // load clears only after exchange returns a reply, so on a dropped 404 this object keeps
        // whatever it held before, which is nothing for a new instance.
        try {
            load(connection, null);
        } catch (XMPPException e) {
            // Any other error code, and an exception that carries no XMPPError, is rethrown.
            if (e.getXMPPError() == null || e.getXMPPError().getCode() != 404) {
                throw e;
            }
        }
    }

    /** Loads the vCard of the given user into this object. */
    public void fetchVCard(e_2 connection, String user) throws XMPPException {
        load(connection, user);
    }

    private void load(e_2 connection, String user) throws XMPPException {
        // A fresh, empty object is sent as the query rather than this one, so the current map is
        // not serialized into the request.
        ContactDirectory request = new ContactDirectory();
        request.a(org.jivesoftware.smack.c.d.a_2.a);
        // loadOwnVCard passes null and skips this call; fetchVCard passes the user to ask about.
        if (user != null) {
            request.q(user);
        }
        org.jivesoftware.smack.c.d reply = exchange(connection, request);
        // Entries are copied through setField so the mirrors are rebuilt, with TEL and EMAIL keys
        // copied as whole paths. A reply of another packet class leaves this object empty.
        fields.clear();
        familyName = givenName = middleName = orgName = orgUnit = null;
        sipUri = conferenceCall = conferenceChat = webCollabUrl = null;
        if (reply instanceof ContactDirectory) {
            for (Map.Entry<String, String> entry : ((ContactDirectory) reply).fields.entrySet()) {
                setField(entry.getKey(), entry.getValue());
            }
        }
    }

    private static org.jivesoftware.smack.c.d exchange(e_2 connection, org.jivesoftware.smack.c.d request) throws XMPPException {
        // The collector exists before the request goes out and is released in the finally block,
        // even when sending or waiting throws.
        k collector = connection.a(new org.jivesoftware.smack.b.g(request.q()));
        org.jivesoftware.smack.c.d reply;
        try {
            connection.a(request);
            reply = (org.jivesoftware.smack.c.d) collector.a(v.b());
        } finally {
            collector.a();
        }
        if (reply == null) {
            throw new XMPPException("No response from the server.");
        }
        // Callers therefore see a missing reply or an error reply only as XMPPException, never as
        // a returned object.
        if (reply.o() == org.jivesoftware.smack.c.d.a_2.d) {
            throw new XMPPException(reply.s());
        }
        return reply;
    }

    @Override
    public String a() {
        // A new Contact on every call, because the writer's builder is only appended to and never
        // reset.
        return new Contact(this).write();
    }

    @Override
    public boolean equals(Object other) {
        // Equality and hash use only the map; the mirrors follow from it, so two objects with
        // equal entries are equal.
        return other instanceof ContactDirectory && fields.equals(((ContactDirectory) other).fields);
    }

    @Override
    public int hashCode() {
        return fields.hashCode();
    }

    /** Writes the vCard element. */
    static final class Contact {
        final ContactDirectory directory;
        /**
         * Calling write twice on the same Contact appends a second vCard element to this builder.
         */
        private final StringBuilder xml = new StringBuilder();

        Contact(ContactDirectory directory) {
            this.directory = directory;
        }

        String write() {
            xml.append("<vCard xmlns=\"vcard-temp\">");
            writeFields();
            xml.append("</vCard>");
            return xml.toString();
        }

        private static String esc(String value) {
            // A null value passes through untouched so that appendTag can drop the element.
            return value == null ? null : g.e(value);
        }

        private void appendTag(String tag, String value) {
            // Null means the element is left out altogether, tag included.
            if (value == null) {
                return;
            }
            xml.append('<').append(tag).append('>').append(value).append("</").append(tag).append('>');
        }

        /**
         * Unlike the text overload this always writes the wrapper, so the N, ORG and CONF callers
         * first check that at least one child is non-null; PHOTO and the map-driven wrappers have
         * no such check.
         */
        private void appendTag(String tag, Step content) {
            xml.append('<').append(tag).append('>');
            content.write();
            xml.append("</").append(tag).append('>');
        }

        private void writeFields() {
            final ContactDirectory d = directory;
            // N appears only when at least one of its three parts is set; each child whose mirror
            // is null is left out.
            if (d.familyName != null || d.givenName != null || d.middleName != null) {
                appendTag("N", new Step() {
                    @Override
                    public void write() {
                        // FAMILY, GIVEN, MIDDLE in this order
                        appendTag("FAMILY", esc(d.familyName));
                        appendTag("GIVEN", esc(d.givenName));
                        appendTag("MIDDLE", esc(d.middleName));
                    }
                });
            }
            if (d.orgName != null || d.orgUnit != null) {
                appendTag("ORG", new Step() {
                    @Override
                    public void write() {
                        appendTag("ORGNAME", esc(d.orgName));
                        appendTag("ORGUNIT", esc(d.orgUnit));
                    }
                });
            }
            // Walks the map in insertion order; each key is split on '/', so TEL/WORK/CELL gives
            // TEL, WORK and CELL.
            for (final Map.Entry<String, String> entry : d.fields.entrySet()) {
                final String[] path = entry.getKey().split("/");
                // Skips paths written from the mirrors before or after this loop, and
                // PHOTO/BINVAL, which goes out inside the PHOTO element opened for PHOTO/TYPE.
                if (path[0].equals("N") || path[0].equals("ORG") || path[0].equals("SIPURI") || path[0].equals("CONF")
                        || (path[0].equals("PHOTO") && !path[1].equals("TYPE"))) {
                    continue;
                }
                // One segment means a plain element: FN with value Ann gives <FN>Ann</FN>.
                if (path.length == 1) {
                    appendTag(path[0], esc(entry.getValue()));
                } else if (path[0].equals("PHOTO")) {
                    appendTag("PHOTO", new Step() {
                        @Override
                        public void write() {
                            appendTag("TYPE", esc(entry.getValue()));
                            // BINVAL is read from the map and not passed through esc.
                            appendTag("BINVAL", d.fields.get("PHOTO/BINVAL"));
                        }
                    });
                } else {
                    // Each map entry gets its own wrapper, so ADR/STREET and ADR/CITY become two
                    // separate ADR elements; a path with more than two segments uses only the
                    // second one as the inner tag.
                    appendTag(path[0], new Step() {
                        @Override
                        public void write() {
                            if (path[0].equals("TEL") || path[0].equals("EMAIL")) {
                                // <TEL><HOME/><VOICE/><NUMBER>..</NUMBER></TEL>, <EMAIL><WORK/><USERID>..</USERID></EMAIL>
                                for (int i = 1; i < path.length; i++) {
                                    // The number of markers follows the key: EMAIL/HOME gives one
                                    // marker, TEL/HOME/VOICE gives two.
                                    xml.append('<').append(path[i]).append("/>");
                                }
                                appendTag(path[0].equals("TEL") ? "NUMBER" : "USERID", esc(entry.getValue()));
                            } else {
                                appendTag(path[1], esc(entry.getValue()));
                            }
                        }
                    });
                }
            }
            // SIPURI, then CONF with CALL, CHAT and WEBCOLLABURL
            appendTag("SIPURI", esc(d.sipUri));
            // CONF is written only when one of its three mirrors is set; SIPURI above needs no
            // guard because the text overload already drops a null.
            if (d.conferenceCall != null || d.conferenceChat != null || d.webCollabUrl != null) {
                appendTag("CONF", new Step() {
                    @Override
                    public void write() {
                        appendTag("CALL", esc(d.conferenceCall));
                        appendTag("CHAT", esc(d.conferenceChat));
                        appendTag("WEBCOLLABURL", esc(d.webCollabUrl));
                    }
                });
            }
        }
    }
}
