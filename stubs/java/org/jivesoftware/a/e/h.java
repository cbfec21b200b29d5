// Stand-in for the renamed smackx MUCAdminProvider (org.jivesoftware.a.e.h); the project only registers it.
package org.jivesoftware.a.e;

import org.jivesoftware.smackx.provider.MUCAdminProvider;

public class h extends MUCAdminProvider {
}
