// Stand-in for the renamed Smack 3 IQ (org.jivesoftware.smack.c.d). It is a real Smack IQ, so the
// project's IQ classes (CprExtension, GuestQueryExtension, ...) go out over a real connection and
// come back from its providers as themselves. a() is the child element XML; d_()/a_() are
// getFrom/setFrom and stay overridable, since Smack's writer and parser go through them.
package org.jivesoftware.smack.c;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;

public abstract class d extends IQ implements f {

    /** getChildElementXML */
    public abstract String a();

    @Override
    public String getChildElementXML() {
        return a();
    }

    @Override
    public Packet unwrap() {
        return this;
    }

    @Override
    public String d_() {
        return super.getFrom();
    }

    @Override
    public void a_(String from) {
        super.setFrom(from);
    }

    @Override
    public String getFrom() {
        return d_();
    }

    @Override
    public void setFrom(String from) {
        a_(from);
    }

    /** getType */
    public a_2 o() {
        return a_2.of(getType());
    }

    /** setType */
    public void a(a_2 type) {
        setType(type.type);
    }

    /** IQ.Type: a = get, b = set, c = result, d = error. */
    public enum a_2 {
        a(IQ.Type.GET), b(IQ.Type.SET), c(IQ.Type.RESULT), d(IQ.Type.ERROR);

        final IQ.Type type;

        a_2(IQ.Type type) {
            this.type = type;
        }

        static a_2 of(IQ.Type type) {
            for (a_2 value : values()) {
                if (value.type == type) {
                    return value;
                }
            }
            return null;
        }
    }

    /** An IQ that no project provider parsed, taken over field by field. */
    static final class Received extends d {
        private final String childXml;

        Received(IQ iq) {
            childXml = iq.getChildElementXML();
            setPacketID(iq.getPacketID());
            setTo(iq.getTo());
            setFrom(iq.getFrom());
            setType(iq.getType());
            setError(iq.getError());
            for (PacketExtension extension : iq.getExtensions()) {
                addExtension(extension);
            }
            for (String name : iq.getPropertyNames()) {
                setProperty(name, iq.getProperty(name));
            }
        }

        @Override
        public String a() {
            return childXml;
        }
    }
}
