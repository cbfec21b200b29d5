// Stand-in for the renamed smackx MessageEventProvider (org.jivesoftware.a.e.k); the project only registers it.
package org.jivesoftware.a.e;

import org.jivesoftware.smackx.provider.MessageEventProvider;

public class k extends MessageEventProvider {
}
