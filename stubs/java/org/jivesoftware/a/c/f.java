// Stand-in for the renamed smackx DelayInfo (org.jivesoftware.a.c.f), urn:xmpp:delay: f() = getStamp.
// Its provider (a.e.d) yields this class.
package org.jivesoftware.a.c;

import java.util.Date;

import org.jivesoftware.smackx.packet.DelayInfo;
import org.jivesoftware.smackx.packet.DelayInformation;

public class f extends DelayInfo implements org.jivesoftware.smack.c.g {

    public f(DelayInformation delay) {
        super(delay);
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
