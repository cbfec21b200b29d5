// Stand-in for the renamed smackx PrivateDataManager (org.jivesoftware.a.f_2): hands on to Smack's
// PrivateDataManager. The project's parsers (a.e.m) return a.c.s objects, which Smack receives
// wrapped in a PrivateData that carries the registered element name and namespace.
package org.jivesoftware.a;

import org.jivesoftware.a.c.s;
import org.jivesoftware.a.e.m;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.PrivateDataManager;
import org.jivesoftware.smackx.packet.PrivateData;
import org.jivesoftware.smackx.provider.PrivateDataProvider;
import org.xmlpull.v1.XmlPullParser;

public class f_2 {

    private final PrivateDataManager manager;

    public f_2(org.jivesoftware.smack.e_2 connection, String user) {
        manager = new PrivateDataManager(connection.unwrap(), user);
    }

    /** addPrivateDataProvider */
    public static void a(final String elementName, final String namespace, final m provider) {
        PrivateDataManager.addPrivateDataProvider(elementName, namespace, new PrivateDataProvider() {
            @Override
            public PrivateData parsePrivateData(XmlPullParser parser) throws Exception {
                return new Held(elementName, namespace, provider.a(parser));
            }
        });
    }

    /** getPrivateData */
    public s b(String elementName, String namespace) throws XMPPException {
        PrivateData data = manager.getPrivateData(elementName, namespace);
        // In this stub, data with no registered provider gives null, unlike Smack, which returns a
        // DefaultPrivateData holding the element's values.
        return data instanceof Held ? ((Held) data).data : null;
    }

    /** PrivateDataIQProvider, registered for query/jabber:iq:private. */
    public static class a_2 extends PrivateDataManager.PrivateDataIQProvider {
    }

    private static final class Held implements PrivateData {
        private final String elementName;
        private final String namespace;
        final s data;

        Held(String elementName, String namespace, s data) {
            this.elementName = elementName;
            this.namespace = namespace;
            this.data = data;
        }

        @Override
        public String getElementName() {
            return elementName;
        }

        @Override
        public String getNamespace() {
            return namespace;
        }

        @Override
        public String toXML() {
            return data == null ? null : data.f();
        }
    }
}
