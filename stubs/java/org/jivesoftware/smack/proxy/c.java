// Stand-in for the renamed Smack 3 ProxyInfo (org.jivesoftware.smack.proxy.c); the project only
// builds one of type NONE (a direct connection).
package org.jivesoftware.smack.proxy;

public class c extends ProxyInfo {

    public c(a_2 type) {
        super(ProxyInfo.ProxyType.valueOf(type.name()), null, 0, null, null);
    }

    /** ProxyInfo.ProxyType */
    public enum a_2 {
        NONE
    }
}
