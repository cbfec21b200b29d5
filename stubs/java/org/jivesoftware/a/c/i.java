// Stand-in for the renamed smackx DiscoverItems (org.jivesoftware.a.c.i): c() = getItems.
package org.jivesoftware.a.c;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smackx.packet.DiscoverItems;

public class i {

    private final DiscoverItems items;

    public i(DiscoverItems items) {
        this.items = items;
    }

    /** getItems */
    public Iterator<a_2> c() {
        List<a_2> list = new ArrayList<a_2>();
        // Yields fresh copies of each item, unlike Smack, which yields the packet's own Item
        // objects.
        for (Iterator<DiscoverItems.Item> it = items.getItems(); it.hasNext();) {
            list.add(new a_2(it.next()));
        }
        return list.iterator();
    }

    /** DiscoverItems.Item: a() = getEntityID. */
    public static class a_2 extends DiscoverItems.Item {

        a_2(DiscoverItems.Item item) {
            super(item.getEntityID());
            setName(item.getName());
            setNode(item.getNode());
            setAction(item.getAction());
        }

        public String a() {
            return getEntityID();
        }
    }
}
