// Stand-in for the renamed room information (org.jivesoftware.a.b.i), read from the room's service
// discovery answer: a() description, b() members-only, c() persistent, as in Smack's RoomInfo; the
// other getters are the server's own fields, read from the same answer's data form:
//   d() muc#roominfo_guestlink, e() muc#roominfo_guestnumber (the room's guest link and its number),
//   f() muc#roomconfig_conferencetype, g() muc#roomconfig_conferencebridgeid,
//   h() muc#roomconfig_conferencedialinnumber, i() muc#roomconfig_conferenceid,
//   j() muc#roomconfig_conferencesecuritypin (the configuration fields the app writes).
package org.jivesoftware.a.b;

import java.util.Iterator;

import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.FormField;
import org.jivesoftware.smackx.packet.DiscoverInfo;

public class i {

    private final boolean membersOnly;
    private final boolean persistent;
    private final Form form;

    i(DiscoverInfo info) {
        membersOnly = info.containsFeature("muc_membersonly");
        persistent = info.containsFeature("muc_persistent");
        form = Form.getFormFrom(info);
    }

    /** getDescription */
    public String a() {
        return field("muc#roominfo_description");
    }

    /** isMembersOnly */
    public boolean b() {
        return membersOnly;
    }

    /** isPersistent */
    public boolean c() {
        return persistent;
    }

    public String d() {
        return field("muc#roominfo_guestlink");
    }

    public String e() {
        return field("muc#roominfo_guestnumber");
    }

    public String f() {
        return field("muc#roomconfig_conferencetype");
    }

    public String g() {
        return field("muc#roomconfig_conferencebridgeid");
    }

    public String h() {
        return field("muc#roomconfig_conferencedialinnumber");
    }

    public String i() {
        return field("muc#roomconfig_conferenceid");
    }

    public String j() {
        return field("muc#roomconfig_conferencesecuritypin");
    }

    private String field(String variable) {
        FormField field = form == null ? null : form.getField(variable);
        if (field == null) {
            return null;
        }
        Iterator<String> values = field.getValues();
        return values.hasNext() ? values.next() : null;
    }
}
