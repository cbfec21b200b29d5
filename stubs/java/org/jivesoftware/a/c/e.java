// Stand-in for the renamed smackx DefaultPrivateData (org.jivesoftware.a.c.e).
package org.jivesoftware.a.c;

import org.jivesoftware.smackx.packet.DefaultPrivateData;

/**
 * Each renamed method hands on to DefaultPrivateData's own method.
 */
public class e extends DefaultPrivateData implements s {

    public e(String elementName, String namespace) {
        super(elementName, namespace);
    }

    /** getValue */
    public String a(String name) {
        return getValue(name);
    }

    /** setValue */
    public void a(String name, String value) {
        setValue(name, value);
    }

    @Override
    public String f() {
        return toXML();
    }
}
