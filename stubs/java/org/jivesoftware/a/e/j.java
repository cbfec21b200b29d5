// Stand-in for the renamed smackx MUCUserProvider (org.jivesoftware.a.e.j), muc#user; yields the
// renamed MUCUser (a.c.n).
package org.jivesoftware.a.e;

import org.jivesoftware.a.c.n;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smackx.packet.MUCUser;
import org.jivesoftware.smackx.provider.MUCUserProvider;
import org.xmlpull.v1.XmlPullParser;

public class j extends MUCUserProvider {

    @Override
    public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        MUCUser parsed = (MUCUser) super.parseExtension(parser);
        n user = new n();
        user.setInvite(parsed.getInvite());
        user.setDecline(parsed.getDecline());
        user.setItem(parsed.getItem());
        user.setPassword(parsed.getPassword());
        user.setStatus(parsed.getStatus());
        user.setDestroy(parsed.getDestroy());
        return user;
    }
}
