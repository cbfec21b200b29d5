// Stand-in for the renamed smackx NodeInformationProvider (org.jivesoftware.a.e_2): b() = node
// features, a() = node items. Every e_2 is a real Smack NodeInformationProvider.
package org.jivesoftware.a;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smackx.NodeInformationProvider;
import org.jivesoftware.smackx.packet.DiscoverInfo;
import org.jivesoftware.smackx.packet.DiscoverItems;

public interface e_2 extends NodeInformationProvider {

    List<String> b();

    List<org.jivesoftware.a.c.i.a_2> a();

    @Override
    default List<DiscoverItems.Item> getNodeItems() {
        List<org.jivesoftware.a.c.i.a_2> items = a();
        return items == null ? null : new ArrayList<DiscoverItems.Item>(items);
    }

    @Override
    default List<String> getNodeFeatures() {
        return b();
    }

    @Override
    default List<DiscoverInfo.Identity> getNodeIdentities() {
        return null;
    }
}
