/*
 * Reads a cpr element back into a CprExtension, starting at the parser's current event and pulling
 * events until the cpr end tag. An item start tag opens a new CprItem, field tags choose which
 * property later text goes to, and an item end tag appends the current item to the list. The list
 * is attached to the extension only after the loop ends. A pull-parser error is printed and
 * rethrown.
 */
package com.belrito.xmpp.android.conference;

import java.util.ArrayList;

import org.jivesoftware.smack.c.d;
import org.jivesoftware.smack.d.a_2;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/** CPR Parser */
public final class CprParser implements a_2 {
    @Override
    public final d a(XmlPullParser parser) throws Exception {
        CprExtension extension = new CprExtension();
        ArrayList<CprItem> items = new ArrayList<CprItem>();
        CprItem item = null;
        String field = null;
        try {
            int eventType = parser.getEventType();
            while (true) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                    {
                        String tag = parser.getName();
                        if ("item".equals(tag)) {
                            item = new CprItem();
                        } else if ("field".equals(tag)) {
                            // The var attribute decides which setter later text goes to, and it
                            // stays in effect until its value or field tag closes.
                            field = parser.getAttributeValue(null, "var");
                        }
                        break;
                    }
                    case XmlPullParser.END_TAG:
                    {
                        String tag = parser.getName();
                        if ("item".equals(tag)) {
                            // Appends the item built since the matching item start tag, so items
                            // keep their document order.
                            items.add(item);
                        } else if ("field".equals(tag) || "value".equals(tag)) {
                            // Clearing on the value end tag keeps whitespace between the value and
                            // field end tags from overwriting the value just read.
                            field = null;
                        }
                        break;
                    }
                    case XmlPullParser.TEXT:
                    {
                        // Text outside any field, or under a field whose var is not presence,
                        // action or param, is ignored.
                        if ("presence".equals(field)) {
                            item.setPresence(parser.getText());
                        } else if ("action".equals(field)) {
                            item.setAction(parser.getText());
                        } else if ("param".equals(field)) {
                            item.setParam(parser.getText());
                        }
                        break;
                    }
                    default:
                        break;
                }
                // The check comes after the event is handled and before next(), so the parser is
                // left on the cpr end tag rather than past it.
                if (eventType == XmlPullParser.END_TAG && "cpr".equals(parser.getName())) {
                    break;
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            throw e;
        }
        extension.setItems(items);
        
        return extension;
    }
}
