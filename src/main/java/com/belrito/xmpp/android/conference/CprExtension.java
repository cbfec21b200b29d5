/*
 * Serializes a list of CprItem entries into a cpr element, wrapping them in a jabber:x:data submit
 * form with one item element per entry. The list is held by reference, so changes made through
 * getItems, or to a list passed to setItems, show up in the next call to a().
 */
package com.belrito.xmpp.android.conference;

import android.text.TextUtils;

import java.util.ArrayList;

import org.jivesoftware.smack.c.d;
import org.jivesoftware.smack.f.g;

/** CPR Extension */
public final class CprExtension extends d {
    private ArrayList<CprItem> items = new ArrayList<CprItem>();
    
    @Override
    public final String a() {
        StringBuilder xml = new StringBuilder();
        
        xml.append("<cpr xmlns='").append("urn:xmpp:belrito:cpr").append("'>");
        
        // With an empty list the x form is left out, so the result is just the open and close cpr
        // tags in the urn:xmpp:belrito:cpr namespace.
        if (items.size() > 0) {
            xml.append("<x xmlns='").append("jabber:x:data").append("' type='submit'>");
            for (CprItem item : items) {
                xml.append("<item>");
                xml.append("<field var='presence'><value>").append(g.e(item.getPresence())).append("</value></field>");
                xml.append("<field var='action'><value>").append(g.e(item.getAction())).append("</value></field>");
                // Presence and action are written for every item, even when empty, but param is
                // omitted when it is null or empty.
                if (!TextUtils.isEmpty(item.getParam())) {
                    xml.append("<field var='param'><value>").append(g.e(item.getParam())).append("</value></field>");
                }
                xml.append("</item>");
            }
            xml.append("</x>");
        }
        
        xml.append("</cpr>");
        
        return xml.toString();
    }

    public final ArrayList<CprItem> getItems() {
        return items;
    }

    public final void setItems(ArrayList<CprItem> items) {
        this.items = items;
    }
}
