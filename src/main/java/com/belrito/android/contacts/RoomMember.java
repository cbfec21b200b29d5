/*
 * Holds one room occupant: its jid, an optional contact, a nick and display name, an affiliation
 * and status text, and either a numeric contact id or an owner id. It also carries two mutable
 * flags. Identity and ordering rest on the jid alone, so two members with the same jid but
 * different nicks are equal. A static helper turns an affiliation string into a localized role
 * label, and the name helpers split the display name at its first space.
 */
package com.belrito.android.contacts;

import org.belrito.common.application.ClientCommonApplication;

import uk.co.hihi.connect.R;

/**
 * Equality, hashing and ordering depend only on jid, so jid must be non-null on members that are
 * compared or hashed.
 */
public final class RoomMember implements Comparable<Object> {

    /**
     * Must be non-null for equals, hashCode, compareTo and getNickIfDifferent, which all
     * dereference it.
     */
    private String jid;
    private XmppContact contact;
    private String displayName;
    private String nick;
    /**
     * Both this flag and done start false; done can only be set, never cleared, through markDone.
     */
    private boolean flagged;
    private boolean done;
    private String ownerId;
    private String affiliation;
    private String statusText;
    private int contactId;

    /**
     * displayName starts as the nick and is overwritten by the longer constructors. affiliation,
     * statusText and ownerId stay null and contactId stays 0 unless a longer constructor sets them.
     */
    public RoomMember(final String jid, final XmppContact contact, final String nickName) {
        this.jid = jid;
        this.nick = nickName;
        this.displayName = nickName;
        this.contact = contact;
    }

    public RoomMember(final String jid, final XmppContact contact, final String displayName,
            final String nickName, final String affiliation,
            final String statusText) {
        this(jid, contact, nickName);
        this.displayName = displayName;
        this.affiliation = affiliation;
        this.statusText = statusText;
    }

    public RoomMember(final String jid, final XmppContact contact, final String displayName,
            final String nickName, final String affiliation,
            final String statusText, int contactId) {
        this(jid, contact, displayName, nickName, affiliation, statusText);
        this.contactId = contactId;
    }

    /**
     * This constructor differs from the previous one only in the type of its last argument: an int
     * sets contactId, a String sets ownerId. A literal null as the last argument can only match
     * this String overload.
     */
    public RoomMember(final String jid, final XmppContact contact, final String displayName,
            final String nickName, final String affiliation,
            final String statusText, final String ownerId) {
        this(jid, contact, displayName, nickName, affiliation, statusText);
        this.ownerId = ownerId;
    }

    /**
     * Matching ignores case, so "Owner" and "OWNER" both give the owner label. A null affiliation,
     * or any other value such as "admin", falls through to the unknown label.
     */
    public static String getRoleLabel(final String affiliation) {
        String role;

        if ("owner".equalsIgnoreCase(affiliation)) {
            role = ClientCommonApplication.getInstance().getString(R.string.role_owner);
        } else if ("moderator".equalsIgnoreCase(affiliation)) {
            role = ClientCommonApplication.getInstance().getString(R.string.role_moderator);
        } else if ("participant".equalsIgnoreCase(affiliation)) {
            role = ClientCommonApplication.getInstance().getString(R.string.role_participant);
        } else if ("visitor".equalsIgnoreCase(affiliation)) {
            role = ClientCommonApplication.getInstance().getString(R.string.role_visitor);
        } else {
            role = ClientCommonApplication.getInstance().getString(R.string.role_unknown);
        }

        return role;
    }

    public final String getJid() {
        return jid;
    }

    public final boolean hasContact() {
        return contact != null;
    }

    public final XmppContact getContact() {
        return contact;
    }

    public final String getDisplayName() {
        return displayName;
    }

    public final String getNick() {
        return nick;
    }

    /**
     * A null nick with a non-null jid also returns null, since jid.equals(null) is false and nick
     * itself is returned.
     */
    public final String getNickIfDifferent() {
        // if jid and nick not equal then return nick otherwise null
        if (!jid.equals(nick)) {
            return nick;
        }
        return null;
    }

    public final boolean isFlagged() {
        return flagged;
    }

    public final void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public final String getOwnerId() {
        return ownerId;
    }

    public final boolean isDone() {
        return done;
    }

    public final void markDone() {
        done = true;
    }

    @Override
    public final int compareTo(Object o) {
        // Any argument that is not a RoomMember yields 1, so this member counts as greater than
        // it.
        if (!(o instanceof RoomMember)) {
            return 1;
        }
        final RoomMember another = (RoomMember) o;
        // Members are ordered by jid alone, compared case-sensitively as equals does.
        return jid.compareTo(another.jid);
    }

    @Override
    public final boolean equals(Object o) {
        boolean equal = false;
        if (o instanceof RoomMember) {
            equal = jid.equals(((RoomMember) o).getJid());
        }

        return equal;
    }

    @Override
    public final int hashCode() {
        // 31 * 23 is the constant 713 added to the jid hash; a jid hashing to 7 gives 720. Equal
        // jids therefore give equal hashes, matching equals.
        return (31 * 23 + jid.hashCode());
    }

    public final String getAffiliation() {
        return affiliation;
    }

    public final String getStatusText() {
        return statusText;
    }

    public final int getContactId() {
        return contactId;
    }

    /** The occupant's name in the room (its nick). */
    public final String getXmppName() {
        return nick;
    }

    /** The first word of the display name. */
    public final String getFirstName() {
        if (displayName == null) {
            return null;
        }
        // After trimming, the first space can only be at index 1 or later, or absent. For "  Ann
        // Lee " the trimmed text is "Ann Lee", the space is at 3 and the result is "Ann". A name
        // with no space is returned whole, and a blank name gives "".
        int space = displayName.trim().indexOf(' ');
        return space > 0 ? displayName.trim().substring(0, space) : displayName.trim();
    }

    /** The display name after its first word, or null for a one-word name. */
    public final String getLastName() {
        if (displayName == null) {
            return null;
        }
        int space = displayName.trim().indexOf(' ');
        // For "Ann  Lee" the text after the first space is " Lee", which is trimmed to "Lee". Both
        // a one-word name and an all-blank name return null.
        return space > 0 ? displayName.trim().substring(space + 1).trim() : null;
    }
}
