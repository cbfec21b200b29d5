// Stand-in for the renamed smackx GroupChatInvitation (org.jivesoftware.a.d_2), jabber:x:conference:
// d() = getRoomAddress. Its provider a_2 yields this class, so the project finds it on packets.
package org.jivesoftware.a;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smackx.GroupChatInvitation;
import org.xmlpull.v1.XmlPullParser;

public class d_2 extends GroupChatInvitation implements org.jivesoftware.smack.c.g {

    public d_2(String roomAddress) {
        super(roomAddress);
    }

    /** getRoomAddress */
    public String d() {
        return getRoomAddress();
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

    /** GroupChatInvitation.Provider */
    public static class a_2 extends GroupChatInvitation.Provider {
        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            return new d_2(((GroupChatInvitation) super.parseExtension(parser)).getRoomAddress());
        }
    }
}
