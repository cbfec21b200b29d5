// Stand-in for the renamed smackx DiscoverInfoProvider (org.jivesoftware.a.e.f); the project only registers it.
package org.jivesoftware.a.e;

import org.jivesoftware.smackx.provider.DiscoverInfoProvider;

public class f extends DiscoverInfoProvider {
}
