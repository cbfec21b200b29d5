// Stand-in for the renamed smackx DelayInformationProvider (org.jivesoftware.a.e.e), jabber:x:delay;
// yields the renamed DelayInformation (a.c.g).
package org.jivesoftware.a.e;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smackx.packet.DelayInformation;
import org.jivesoftware.smackx.provider.DelayInformationProvider;
import org.xmlpull.v1.XmlPullParser;

public class e extends DelayInformationProvider {

    @Override
    public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        DelayInformation parsed = (DelayInformation) super.parseExtension(parser);
        org.jivesoftware.a.c.g delay = new org.jivesoftware.a.c.g(parsed.getStamp());
        delay.setFrom(parsed.getFrom());
        delay.setReason(parsed.getReason());
        return delay;
    }
}
