/*
 * Reads a unique element into a UniqueExtension by storing each text event, after passing it
 * through g.e, and stopping at the first end tag of any name, which is the unique end tag when the
 * element holds only text. When several text events occur the last one wins, and an element with
 * no text leaves the value empty. Pull-parser and IO errors are printed and rethrown.
 */
package com.belrito.xmpp.android.conference;

import java.io.IOException;

import org.jivesoftware.smack.c.d;
import org.jivesoftware.smack.d.a_2;
import org.jivesoftware.smack.f.g;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/** Unique Parser */
public final class UniqueParser implements a_2 {
    @Override
    public final d a(XmlPullParser parser) throws Exception {
        UniqueExtension extension = new UniqueExtension();
        try {
            int eventType = parser.getEventType();
            while (true) {
                if (eventType == XmlPullParser.TEXT) {
                    extension.setUnique(g.e(parser.getText()));
                }
                if (eventType == XmlPullParser.END_TAG) {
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
