// Stand-in for the renamed smackx StreamInitiationProvider (org.jivesoftware.a.e.o); the project only registers it.
package org.jivesoftware.a.e;

import org.jivesoftware.smackx.provider.StreamInitiationProvider;

public class o extends StreamInitiationProvider {
}
