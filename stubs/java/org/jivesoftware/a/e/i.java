// Stand-in for the renamed smackx MUCOwnerProvider (org.jivesoftware.a.e.i); the project only registers it.
package org.jivesoftware.a.e;

import org.jivesoftware.smackx.provider.MUCOwnerProvider;

public class i extends MUCOwnerProvider {
}
