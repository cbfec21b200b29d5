// Stand-in for the renamed smackx ChatStateExtension (org.jivesoftware.a.c.c); the project only
// registers its provider a_2, whose states write themselves as <composing xmlns="..."/> (no space
// before "/>"), the form the project looks for in a message's XML.
package org.jivesoftware.a.c;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.packet.ChatStateExtension;
import org.xmlpull.v1.XmlPullParser;

public class c {

    private c() {
    }

    public static class a_2 extends ChatStateExtension.Provider {
        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            ChatState state = ChatState.valueOf(super.parseExtension(parser).getElementName());
            return new ChatStateExtension(state) {
                @Override
                public String toXML() {
                    return "<" + getElementName() + " xmlns=\"" + getNamespace() + "\"/>";
                }
            };
        }
    }
}
