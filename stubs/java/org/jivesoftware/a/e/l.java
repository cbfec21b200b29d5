// Stand-in for the renamed smackx MultipleAddressesProvider (org.jivesoftware.a.e.l); the project only registers it.
package org.jivesoftware.a.e;

import org.jivesoftware.smackx.provider.MultipleAddressesProvider;

public class l extends MultipleAddressesProvider {
}
