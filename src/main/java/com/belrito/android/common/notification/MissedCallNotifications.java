package com.belrito.android.common.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.helpers.AppInfo;
import com.belrito.android.helpers.IntentFactory;

import org.belrito.common.resources.ResourceIds;

/**
 * Static helper methods to assist creating missed call notifications
 */
public final class MissedCallNotifications
{

    /**
     * Creates a missed call summary notification with the number of missed calls received
     * 
     * @param context
     *            The context that can be used (typically {@link ClientCommonApplication})
     * @param count
     *            The number of missed calls received
     * @param activityClass
     *            The target activity
     * @return A {@link Notification} for missed calls
     */
    public static Notification createMissedCallNotification(Context context, int count,
            Class<?> activityClass)
    {
        String missedCallString;

        // If the localized string cannot be formatted with the count, the count-free missed calls
        // text is used instead.
        try
        {
            missedCallString = context.getString(ResourceIds.String.missed_calls_count, count);
        }
        catch (Exception e)
        {
            missedCallString = context.getString(ResourceIds.String.missed_calls);
        }
        return buildMissedCallNotification(missedCallString, context, activityClass);
    }

    /**
     * Creates a missed call notification
     * 
     * @param context
     *            The context that can be used (typically {@link ClientCommonApplication})
     * @param number
     *            The missed call source (resolved name or number)
     * @param activityClass
     *            The target activity
     * @return A {@link Notification} for missed calls
     */
    public static Notification createMissedCallNotificationFrom(Context context, String number,
            Class<?> activityClass)
    {
        String missedCallString = context.getString(ResourceIds.String.missed_calls);

        // A null or empty number keeps the generic missed calls text.
        if (!TextUtils.isEmpty(number))
        {
            // If formatting with the number throws, the text falls back to the generic string.
            try
            {
                missedCallString = context.getString(ResourceIds.String.missed_calls_from, number);
            }
            catch (Exception e)
            {
                missedCallString = context.getString(ResourceIds.String.missed_calls);
            }
        }
        return buildMissedCallNotification(missedCallString, context, activityClass);
    }

    /**
     * Utility method to build the missed call notification
     * 
     * @param context
     *            The context that can be used (typically the {@link ClientCommonApplication})
     */
    private static Notification buildMissedCallNotification(String missedCallString, Context context,
            Class<?> activityClass)
    {
        // Build activity intent and start it
        Intent activityIntent = IntentFactory.createActivityIntent(context, activityClass);
        activityIntent.setAction("action_missed_calls");
        // Request code 0 with FLAG_UPDATE_CURRENT means every missed-call notification for the
        // same activity shares one PendingIntent. The action string keeps it apart from the
        // voicemail intent, which also uses code 0.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, activityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // This channel is shared with voicemail notifications.
        NotificationCompat.Builder missedCallBuilder = new NotificationCompat.Builder(
                context, "Call (Missed, VM, RingSplash)");

        // Auto-cancel is not set, unlike voicemail, so tapping does not remove this notification.
        missedCallBuilder.setPriority(Notification.PRIORITY_HIGH)
                .setSmallIcon(ResourceIds.Drawable2.status_icon)
                .setContentTitle(CallController.getInstance().getApplicationName())
                .setContentText(missedCallString)
                .setContentIntent(pendingIntent)
                .setDefaults(Notification.DEFAULT_VIBRATE
                        | Notification.DEFAULT_LIGHTS)
                .setSound(AppInfo.getResourceUri(context));

        return missedCallBuilder.build();
    }
}
