/*
 * Builds a GuestQueryExtension from a query element by remembering the name of the most recent
 * start tag and sending each text event under firstname, lastname, mucroom or timeout, after
 * passing it through g.e, to the matching setter. The parser never sets jid or displayName, so jid
 * stays null and displayName stays empty until set elsewhere.
 */
package com.belrito.xmpp.android.conference;

import java.io.IOException;

import org.jivesoftware.smack.c.d;
import org.jivesoftware.smack.d.a_2;
import org.jivesoftware.smack.f.g;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/** Guest Query Parser */
public final class GuestQueryParser implements a_2 {
    @Override
    public final d a(XmlPullParser parser) throws Exception {
        GuestQueryExtension extension = new GuestQueryExtension();
        try {
            int eventType = parser.getEventType();
            String tag = null;
            while (true) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // Only the tag name is kept, so a matching name is accepted no matter
                        // which parent element it sits in.
                        tag = parser.getName();
                        break;
                    case XmlPullParser.TEXT:
                    {
                        if ("firstname".equals(tag)) {
                            extension.setFirstName(g.e(parser.getText()));
                        }
                        else if ("lastname".equals(tag)) {
                            extension.setLastName(g.e(parser.getText()));
                        } else if ("mucroom".equals(tag)) {
                            extension.setMucRoom(g.e(parser.getText()));
                        } else if ("timeout".equals(tag)) {
                            // The text must parse as a decimal int, so "60" sets 60, while other
                            // text makes Integer.parseInt throw a NumberFormatException that is
                            // not caught here and reaches the caller.
                            extension.setTimeout(Integer.parseInt(g.e(parser.getText())));
                        }
                        break;
                    }
                    case XmlPullParser.END_TAG:
                    {
                        // Clearing the tag at every end tag keeps whitespace between sibling
                        // elements from being written into the field that just closed.
                        tag = null;
                        break;
                    }
                    default:
                        break;
                }
                // Stops on the query end tag and leaves the parser on it. A pull-parser or IO
                // error is printed and rethrown.
                if (eventType == XmlPullParser.END_TAG && "query".equals(parser.getName())) {
                    break;
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        return extension;
    }
}
