package com.belrito.android.common.notification;

/**
 * Voicemail and missed-call notification events of CallNotificationManager.
 */
public interface NotificationListener
{
    /** The voicemail notification was posted with this count of new messages. */
    void onVoicemailArrived(int newVoicemailCount);

    /** The voicemail (or incoming call) notification was cleared. */
    void onVoicemailRead();

    /** New missed calls were notified. */
    void onMissedCall();

    /** The missed call notification was cleared. */
    void onMissedCallRead();
}
