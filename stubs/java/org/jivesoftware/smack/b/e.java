// Stand-in for the renamed Smack 3 PacketExtensionFilter (org.jivesoftware.smack.b.e).
package org.jivesoftware.smack.b;

import org.jivesoftware.smack.filter.PacketExtensionFilter;

public class e extends PacketExtensionFilter implements f {

    public e(String elementName, String namespace) {
        super(elementName, namespace);
    }

    @Override
    public boolean a(org.jivesoftware.smack.c.f packet) {
        return accept(packet.unwrap());
    }
}
