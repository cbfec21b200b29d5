// Stand-in for the renamed smackx DiscoverInfo (org.jivesoftware.a.c.h): d(feature) = containsFeature.
package org.jivesoftware.a.c;

import org.jivesoftware.smackx.packet.DiscoverInfo;

public class h {

    private final DiscoverInfo info;

    public h(DiscoverInfo info) {
        this.info = info;
    }

    /** containsFeature */
    public boolean d(String feature) {
        return info.containsFeature(feature);
    }
}
