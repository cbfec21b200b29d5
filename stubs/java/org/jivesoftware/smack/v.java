// Stand-in for the renamed Smack 3 SmackConfiguration (org.jivesoftware.smack.v).
package org.jivesoftware.smack;

public class v {

    private v() {
    }

    /** setPacketReplyTimeout */
    public static void a(int timeout) {
        SmackConfiguration.setPacketReplyTimeout(timeout);
    }

    /** getPacketReplyTimeout */
    public static int b() {
        return SmackConfiguration.getPacketReplyTimeout();
    }

    /** getPacketCollectorSize */
    public static int d() {
        return SmackConfiguration.getPacketCollectorSize();
    }

    /** isLocalSocks5ProxyEnabled */
    public static boolean f() {
        return SmackConfiguration.isLocalSocks5ProxyEnabled();
    }
}
