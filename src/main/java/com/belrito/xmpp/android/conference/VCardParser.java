/*
 * Walks the pull parser from the element it is positioned on until that element closes, filling a
 * new ContactDirectory. Depth decides the role of each tag: a direct child becomes the current
 * parent and resets the location and phone type, while deeper tags are either markers that set
 * those two values or leaves whose text is stored. Parsing stops at the matching end tag or at the
 * end of the document.
 */
package com.belrito.xmpp.android.conference;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads a vcard-temp IQ into a ContactDirectory. Registered for vCard/vcard-temp. Leaf elements
 * are stored by their tag name, or by "PARENT/TAG" when nested (N/GIVEN, ORG/ORGNAME, EMAIL/USERID
 * with HOME or WORK, TEL/NUMBER with HOME or WORK and the phone type, PHOTO/BINVAL).
 */
public final class VCardParser implements org.jivesoftware.smack.d.a_2 {

    @Override
    public org.jivesoftware.smack.c.d a(XmlPullParser parser) throws Exception {
        ContactDirectory vCard = new ContactDirectory();
        String parent = null;
        String location = null;
        String phoneType = null;
        // Depth of the enclosing element: its direct children are at depth + 1, and the loop ends
        // on an end tag back at this depth.
        int depth = parser.getDepth();
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (parser.getDepth() == depth + 1) {
                    parent = name;
                    location = null;
                    phoneType = null;
                    continue;
                }
                if ("HOME".equals(name) || "WORK".equals(name)) {
                    location = name;
                    continue;
                }
                // Inside EMAIL or TEL, any tag other than HOME, WORK, USERID or NUMBER is kept as
                // the type, e.g. VOICE; for EMAIL it is set but never passed on, since setEmail
                // takes no type.
                if ("EMAIL".equals(parent) || "TEL".equals(parent)) {
                    if (!"USERID".equals(name) && !"NUMBER".equals(name)) {
                        phoneType = name;
                        continue;
                    }
                }
                // nextText consumes the leaf's text and its end tag, so that end tag never reaches
                // the depth check. <N><GIVEN>Ann</GIVEN></N> stores N/GIVEN = Ann.
                String text = parser.nextText();
                if ("TEL".equals(parent)) {
                    vCard.setPhone(location, phoneType, text);
                } else if ("EMAIL".equals(parent)) {
                    vCard.setEmail(location, text);
                } else {
                    vCard.setField(parent.equals(name) ? name : parent + "/" + name, text);
                }
            } else if (event == XmlPullParser.TEXT && parser.getDepth() == depth + 1 && parent != null) {
                String text = parser.getText();
                if (text != null && text.trim().length() > 0) {
                    vCard.setField(parent, text.trim());
                }
            } else if (event == XmlPullParser.END_TAG) {
                if (parser.getDepth() == depth) {
                    break;
                }
            } else if (event == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
        return vCard;
    }
}
