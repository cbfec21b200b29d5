// Stand-in for the renamed Smack 3 IQProvider (org.jivesoftware.smack.d.a_2): a(parser) = parseIQ.
// Every a_2 is a real Smack IQProvider; what it returns is a renamed IQ (a real one), so Smack
// delivers the project's own object to listeners and collectors.
package org.jivesoftware.smack.d;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public interface a_2 extends IQProvider {

    org.jivesoftware.smack.c.d a(XmlPullParser parser) throws Exception;

    @Override
    default IQ parseIQ(XmlPullParser parser) throws Exception {
        return a(parser);
    }
}
