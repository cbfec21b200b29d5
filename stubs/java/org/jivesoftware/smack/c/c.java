// Stand-in for the renamed Smack 3 DefaultPacketExtension (org.jivesoftware.smack.c.c): the real
// class with the renamed getValue/setValue, so it also passes where the project expects the real one.
package org.jivesoftware.smack.c;

import org.jivesoftware.smack.packet.DefaultPacketExtension;

public class c extends DefaultPacketExtension implements g {

    public c(String elementName, String namespace) {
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

    static c copyOf(DefaultPacketExtension extension) {
        c copy = new c(extension.getElementName(), extension.getNamespace());
        for (String name : extension.getNames()) {
            copy.setValue(name, extension.getValue(name));
        }
        return copy;
    }
}
