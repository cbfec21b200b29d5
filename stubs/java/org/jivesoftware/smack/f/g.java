// Stand-in for the renamed Smack 3 StringUtils (org.jivesoftware.smack.f.g).
package org.jivesoftware.smack.f;

import org.jivesoftware.smack.util.StringUtils;

public class g {

    private g() {
    }

    /** parseName */
    public static String a(String jid) {
        return StringUtils.parseName(jid);
    }

    /** parseServer */
    public static String b(String jid) {
        return StringUtils.parseServer(jid);
    }

    /** parseBareAddress */
    public static String d(String jid) {
        return StringUtils.parseBareAddress(jid);
    }

    /** escapeForXML */
    public static String e(String text) {
        return StringUtils.escapeForXML(text);
    }

    /** encodeBase64 */
    public static String a(byte[] data) {
        return StringUtils.encodeBase64(data);
    }
}
