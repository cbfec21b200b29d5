// Stand-in for the vendor's SeeOtherHostException (not in stock Smack): a redirect to another
// server, a() = "host:port". Smack 3.2.1 keeps only the condition of a stream error, not the target
// text, so this stand-in has nothing that raises it; a redirect ends as an ordinary connection error.
package org.jivesoftware.smack;

public class SeeOtherHostException extends XMPPException {

    private final String target;

    public SeeOtherHostException(String target) {
        super("see-other-host: " + target);
        this.target = target;
    }

    public String a() {
        return target;
    }
}
