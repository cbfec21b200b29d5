// Stand-in for the renamed smackx UserSearch (org.jivesoftware.a.f.b); the project only registers
// its provider a_2.
package org.jivesoftware.a.f;

import org.jivesoftware.smackx.search.UserSearch;

public class b {

    private b() {
    }

    public static class a_2 extends UserSearch.Provider {
    }
}
