// Stand-in for the renamed Smack 3 PacketExtension interface (org.jivesoftware.smack.c.g).
// a() = getElementName, b() = getNamespace, c() = toXML; every g is also a real Smack
// PacketExtension, so the project's own extensions go onto real packets as they are.
package org.jivesoftware.smack.c;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.PacketExtension;

public interface g extends PacketExtension {

    String a();

    String b();

    String c();

    @Override
    default String getElementName() {
        return a();
    }

    @Override
    default String getNamespace() {
        return b();
    }

    @Override
    default String toXML() {
        return c();
    }

    /** The renamed view of an extension Smack parsed (glue for the other stand-ins). */
    static g of(final PacketExtension extension) {
        if (extension == null || extension instanceof g) {
            return (g) extension;
        }
        if (extension instanceof DefaultPacketExtension) {
            return c.copyOf((DefaultPacketExtension) extension);
        }
        return new g() {
            @Override
            public String a() {
                return extension.getElementName();
            }

            @Override
            public String b() {
                return extension.getNamespace();
            }

            @Override
            public String c() {
                return extension.toXML();
            }
        };
    }
}
