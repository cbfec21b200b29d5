package com.belrito.android.common.push;

import java.util.HashMap;

/**
 * this class provides the voice mail mechanism functionality.
 */


public final class VoiceMailNotification extends PushNotification {
    private String user;
    private int newCount;
    private int oldCount;
    private int newUrgentCount;
    private int oldUrgentCount;

    public VoiceMailNotification() {
        super(PushNotification.voiceMailType);
    }

    /**
     * This method returns the new count voice mail notifications.
     *
     * @return the new count voice mail notifications
     */
    public final int getNewCount() {
        return newCount;
    }

    /**
     * This method set the notification pushed data.
     *
     * @param data the pushed data.
     */
    public final void populate(HashMap<String, String> data) {
        user = getValueOrDefault(data, "user", "");
        // Each count defaults to 0 when missing or empty. A non-numeric value makes parseInt throw
        // NumberFormatException, so the notification is never queued.
        newCount = Integer.parseInt(getValueOrDefault(data, "newVM", "0"));
        oldCount = Integer.parseInt(getValueOrDefault(data, "oldVM", "0"));
        newUrgentCount = Integer.parseInt(getValueOrDefault(data, "newUrgentVM", "0"));
        oldUrgentCount = Integer.parseInt(getValueOrDefault(data, "oldUrgentVM", "0"));

    }
}
