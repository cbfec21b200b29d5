// Stand-in for the renamed smackx PrivateDataProvider (org.jivesoftware.a.e.m): a(parser) =
// parsePrivateData. PrivateDataManager (a.f_2) registers it with Smack.
package org.jivesoftware.a.e;

import org.jivesoftware.a.c.s;
import org.xmlpull.v1.XmlPullParser;

public interface m {

    s a(XmlPullParser parser) throws Exception;
}
