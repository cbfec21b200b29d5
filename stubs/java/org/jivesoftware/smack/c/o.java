// Stand-in for the renamed Smack 3 XMPPError (org.jivesoftware.smack.c.o, returned by f.s()):
// the real error with getCode as a() and getExtension as a(element, namespace). An error that came
// without the old numeric code gets the code Smack's own table gives its condition, so messages read
// e.g. "item-not-found(404)".
package org.jivesoftware.smack.c;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.jivesoftware.smack.packet.XMPPError;

public class o extends XMPPError {

    private o(XMPPError error) {
        super(codeOf(error), error.getType(), error.getCondition(), error.getMessage(),
                new ArrayList<org.jivesoftware.smack.packet.PacketExtension>(error.getExtensions()));
    }

    /** getCode */
    public int a() {
        return getCode();
    }

    /** getExtension(elementName, namespace) */
    public g a(String elementName, String namespace) {
        return g.of(getExtension(elementName, namespace));
    }

    /** The renamed view of an error Smack parsed (glue for the other stand-ins). */
    public static o of(XMPPError error) {
        if (error == null || error instanceof o) {
            return (o) error;
        }
        return new o(error);
    }

    private static int codeOf(XMPPError error) {
        if (error.getCode() > 0 || error.getCondition() == null) {
            return error.getCode();
        }
        try {
            for (Field field : XMPPError.Condition.class.getFields()) {
                Object condition = field.get(null);
                if (condition instanceof XMPPError.Condition
                        && error.getCondition().equals(condition.toString())) {
                    return new XMPPError((XMPPError.Condition) condition).getCode();
                }
            }
        } catch (IllegalAccessException e) {
            // public fields only
        }
        return error.getCode();
    }
}
