// Stand-in for the renamed smackx AdHocCommandDataProvider (org.jivesoftware.a.e.a_2) and its five
// error providers; the project only registers them.
package org.jivesoftware.a.e;

import org.jivesoftware.smackx.provider.AdHocCommandDataProvider;

public class a_2 extends AdHocCommandDataProvider {

    public static class a_3 extends AdHocCommandDataProvider.BadLocaleError {
    }

    public static class b extends AdHocCommandDataProvider.BadPayloadError {
    }

    public static class c extends AdHocCommandDataProvider.BadSessionIDError {
    }

    public static class d extends AdHocCommandDataProvider.MalformedActionError {
    }

    public static class e extends AdHocCommandDataProvider.SessionExpiredError {
    }
}
