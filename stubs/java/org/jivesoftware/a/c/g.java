// Stand-in for the renamed smackx DelayInformation (org.jivesoftware.a.c.g), jabber:x:delay:
// f() = getStamp. Its provider (a.e.e) yields this class.
package org.jivesoftware.a.c;

import java.util.Date;

import org.jivesoftware.smackx.packet.DelayInformation;

public class g extends DelayInformation implements org.jivesoftware.smack.c.g {

    public g(Date stamp) {
        super(stamp);
    }

    /** getStamp */
    public Date f() {
        return getStamp();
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
}
