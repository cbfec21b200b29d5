// Stand-in for the renamed smackx MUCUser (org.jivesoftware.a.c.n), muc#user: f() = getItem (with
// c() = affiliation, f() = role), h() = getStatus (with a() = code). Its provider (a.e.j) yields
// this class.
package org.jivesoftware.a.c;

import org.jivesoftware.smackx.packet.MUCUser;

public class n extends MUCUser implements org.jivesoftware.smack.c.g {

    /** getItem */
    public ItemInfo f() {
        return getItem() == null ? null : new ItemInfo(getItem());
    }

    /** getStatus */
    public StatusInfo h() {
        return getStatus() == null ? null : new StatusInfo(getStatus());
    }

    @Override
    public String a() {
        return getElementName();
    }

    @Override
    public String b() {
        return getNamespace();
    }

    @Override
    public String c() {
        return toXML();
    }

    /** MUCUser.Item */
    public static final class ItemInfo {
        private final MUCUser.Item item;

        ItemInfo(MUCUser.Item item) {
            this.item = item;
        }

        /** getAffiliation */
        public String c() {
            return item.getAffiliation();
        }

        /** getRole */
        public String f() {
            return item.getRole();
        }
    }

    /** MUCUser.Status */
    public static final class StatusInfo {
        private final MUCUser.Status status;

        StatusInfo(MUCUser.Status status) {
            this.status = status;
        }

        /** getCode */
        public String a() {
            return status.getCode();
        }
    }
}
