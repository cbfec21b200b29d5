// Stand-in for the renamed smackx BytestreamsProvider (org.jivesoftware.a.e.b); the project only registers it.
package org.jivesoftware.a.e;

import org.jivesoftware.smackx.bytestreams.socks5.provider.BytestreamsProvider;

public class b extends BytestreamsProvider {
}
