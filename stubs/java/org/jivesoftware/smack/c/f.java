// Stand-in for the renamed Smack 3 Packet type the project calls (org.jivesoftware.smack.c.f).
// Every renamed packet is a view over a real Smack 3.2.1 packet: d (IQ) is one itself, e (Message)
// and h (Presence) hold one. The members are the Packet calls the project makes under renamed names.
package org.jivesoftware.smack.c;

import java.util.ArrayList;
import java.util.Collection;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;

public interface f {

    /** The Smack packet this view stands for (glue for the other stand-ins). */
    Packet unwrap();

    /** getFrom */
    default String d_() {
        return unwrap().getFrom();
    }

    /** setFrom */
    default void a_(String from) {
        unwrap().setFrom(from);
    }

    /** getPacketID */
    default String q() {
        return unwrap().getPacketID();
    }

    /** setTo */
    default void q(String to) {
        unwrap().setTo(to);
    }

    /** toXML */
    default String p() {
        return unwrap().toXML();
    }

    /** getError */
    default o s() {
        return o.of(unwrap().getError());
    }

    /** getProperty */
    default Object s(String name) {
        return unwrap().getProperty(name);
    }

    /** setProperty */
    default void a(String name, String value) {
        unwrap().setProperty(name, value);
    }

    /** getExtension(namespace) */
    default g r(String namespace) {
        return g.of(unwrap().getExtension(namespace));
    }

    /** getExtension(elementName, namespace) */
    default g g(String elementName, String namespace) {
        return g.of(unwrap().getExtension(elementName, namespace));
    }

    /** getExtensions */
    default Collection<g> t() {
        Collection<g> extensions = new ArrayList<g>();
        for (PacketExtension extension : unwrap().getExtensions()) {
            extensions.add(g.of(extension));
        }
        return extensions;
    }

    /** addExtension */
    default void a(g extension) {
        unwrap().addExtension(extension);
    }

    /** The renamed view of a packet Smack hands over (glue for the other stand-ins). */
    static f of(Packet packet) {
        if (packet == null || packet instanceof f) {
            return (f) packet;
        }
        if (packet instanceof Message) {
            return new e((Message) packet);
        }
        if (packet instanceof Presence) {
            return new h((Presence) packet);
        }
        if (packet instanceof IQ) {
            return new d.Received((IQ) packet);
        }
        return null;
    }
}
