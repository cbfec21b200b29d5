// Stand-in for the renamed smackx DelayInfoProvider (org.jivesoftware.a.e.d), urn:xmpp:delay; yields
// the renamed DelayInfo (a.c.f).
package org.jivesoftware.a.e;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smackx.packet.DelayInformation;
import org.jivesoftware.smackx.provider.DelayInfoProvider;
import org.xmlpull.v1.XmlPullParser;

public class d extends DelayInfoProvider {

    @Override
    public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        return new org.jivesoftware.a.c.f((DelayInformation) super.parseExtension(parser));
    }
}
