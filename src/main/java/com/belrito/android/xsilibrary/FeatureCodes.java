/*
 * Maps service names to numeric codes through a static HashMap, and maps some codes back to
 * identifier-style names through a fixed chain of comparisons. The two directions are independent
 * tables and do not mirror each other. Several names share one code. Codes 220 and 221 appear only
 * in the reverse lookup. The reverse lookup returns names spelled differently from the map keys,
 * for example 200 gives "DoNotDisturb" rather than "Do Not Disturb".
 */
package com.belrito.android.xsilibrary;

import java.util.HashMap;

public final class FeatureCodes {

    /**
     * The map is filled once, in an instance initializer of an anonymous subclass, when the class
     * loads. The three Call Center entries all map to 216, so the code alone cannot tell which of
     * them was meant.
     */
    static final HashMap<String, Integer> codeByName = new HashMap<String, Integer>() {

        {
            put("Do Not Disturb", 200);
            put("Call Forwarding Always", 201);
            put("Call Forwarding No Answer", 202);
            put("Call Forwarding Busy", 203);
            put("Call Forwarding Not Reachable", 204);
            put("Remote Office", 205);
            put("Calling Line ID Delivery Blocking", 206);
            put("BroadWorks Anywhere", 207);
            put("BroadWorks Mobility", 208);
            put("Simultaneous Ring Personal", 211);
            put("Call Waiting", 212);
            put("Third-Party Voice Mail Support", 215);
            put("Voice Messaging User", 214);
            put("Call Recording", 219);
            put("Client License 19", 210);
            put("Sequential Ring", 213);
            put("Call Center - Basic", 216);
            put("Call Center - Standard", 216);
            put("Call Center - Premium", 216);
            put("Basic Call Logs", 217);
            put("Enhanced Call Logs", 218);
            put("Personal Assistant", 222);
        }
    };

    /**
     * Exact, case-sensitive HashMap lookup: "Call Waiting" gives 212, "call waiting" gives null,
     * and any unlisted name gives null, so callers must handle a null Integer.
     */
    public static Integer codeForName(String name) {
        return codeByName.get(name);
    }

    /**
     * Covers only some codes: 212 is in the forward map, but here it falls through to "Unknown".
     */
    public static String nameForCode(int code) {
        if (code == 200) {
            return "DoNotDisturb";
        }
        if (code == 201) {
            return "CallForwardingAlways";
        }
        if (code == 202) {
            return "CallForwardingNoAnswer";
        }
        if (code == 203) {
            return "CallForwardingBusy";
        }
        if (code == 204) {
            return "CallForwardingNotReachable";
        }
        if (code == 205) {
            return "RemoteOffice";
        }
        if (code == 206) {
            return "CallingLineIDDeliveryBlocking";
        }
        if (code == 214) {
            return "VoiceMessaging";
        }
        if (code == 220) {
            return "Greetings";
        }
        if (code == 221) {
            return "VoiceMessagingMessages";
        }
        if (code == 215) {
            return "ThirdpartyVoiceMailSupport";
        }
        if (code == 222) {
            return "personalassistant";
        }
        return "Unknown";
    }

}
