// Stand-in for the renamed smackx RosterExchangeProvider (org.jivesoftware.a.e.n); the project only registers it.
package org.jivesoftware.a.e;

import org.jivesoftware.smackx.provider.RosterExchangeProvider;

public class n extends RosterExchangeProvider {
}
