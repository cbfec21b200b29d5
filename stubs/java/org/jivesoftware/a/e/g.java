// Stand-in for the renamed smackx DiscoverItemsProvider (org.jivesoftware.a.e.g); the project only registers it.
package org.jivesoftware.a.e;

import org.jivesoftware.smackx.provider.DiscoverItemsProvider;

public class g extends DiscoverItemsProvider {
}
