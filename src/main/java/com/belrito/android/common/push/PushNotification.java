/*
 * Base for typed push payloads: it stores the wire type string and offers a key lookup that falls
 * back to a default for missing or empty values.
 */
package com.belrito.android.common.push;

import android.text.TextUtils;

import java.util.HashMap;

/**
 * This class provides a basic implementation for generic push notification content.
 *
 */
public abstract class PushNotification {

	/**
	 * Matched against the payload's type key; handlers compare with equals, and some with
	 * equalsIgnoreCase.
	 */
	public static String newCallType = "NewCall";
	public static String voiceMailType = "MWI";
	public static String ringSplashType = "RngSplsh";
	public static String callUpdateType = "CallUpd";
	public static String deregisterType = "Dereg";
	public static String newTextType = "NewText";
	public static String msgReadType = "MsgRead";
	public static String vCardType = "vCard";
	public static String contactStoreType = "ContactStore";
	public static String selfPresenceType = "SelfPresence";
	public static String mucInviteType = "MucInvite";
	public static String gcJoinType = "GcJoin";
	public static String uccType = "UCC";

	private String type;

	public PushNotification(String type) {
		this.type = type;
	}


	public final String getType() {
		return type;
	}


    /**
     * TextUtils.isEmpty treats null and "" alike, so a key mapped to "" with default "0" returns
     * "0". data itself must be non-null, since get is called on it directly.
     */
    public static String getValueOrDefault(HashMap<String, String> data, String key, String failDefault) {
        String value = data.get(key);

        if (TextUtils.isEmpty(value)) {
            value = failDefault;
        }

        return value;
    }
}
