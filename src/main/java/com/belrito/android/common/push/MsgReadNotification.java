/*
 * Carries the message id of a read report, with "0" used for an absent id.
 */
package com.belrito.android.common.push;

import java.util.HashMap;

/**
 * this class implements the Message Read ID push notification functionality.
 */


public final class MsgReadNotification extends PushNotification {
    private String msgId;

    public MsgReadNotification() {
        super(PushNotification.msgReadType);
    }

    public final String getMsgId() {
        return msgId;
    }

    public final void populate(HashMap<String, String> data) {
        msgId = getValueOrDefault(data, "msgId", "0");
    }

    /**
     * True when msgId is null or "0"; after populate, a missing or empty key also gives "0", so an
     * empty payload yields true.
     */
    final boolean isInvalidMsgId() {
        return (msgId == null || "0".equals(msgId));
    }
}
