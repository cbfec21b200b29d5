package com.belrito.android.common.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.belrito.android.helpers.AppInfo;
import com.belrito.android.helpers.IntentFactory;

import org.belrito.common.resources.ResourceIds;

/**
 * Static helper methods to assist creating voicemail notifications
 */
public final class VoicemailNotifications
{
    /**
     * Creates a voicemail notification with the number of new pending voicemails
     * 
     * @param context
     *            The context that can be used (typically {@link ClientCommonApplication})
     * @param count
     *            The number of new pending voicemails
     * @return A {@link Notification} for voicemail
     */
    public static Notification createVoicemailNotification(Context context, int count,
            Class<?> activityClass)
    {
        // Build activity intent and start it
        Intent activityIntent = IntentFactory.createActivityIntent(context, activityClass);
        activityIntent.setAction("action_voicemail");
        // Shares request code 0 with missed calls. The different action keeps the two
        // PendingIntents distinct.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, activityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        String tickerString;
        // If the string cannot be formatted with the count, the unformatted string is used.
        try
        {
            tickerString = context.getString(ResourceIds.String.notify_new_voicemail_counts, count);
        }
        catch (Exception e)
        {
            tickerString = context.getString(ResourceIds.String.notify_new_voicemail_counts);
        }

        // Exactly one voicemail uses the singular string and overrides the text above. Zero and
        // larger counts keep the formatted one.
        if (count == 1)
        {
            tickerString = context
                    .getString(ResourceIds.String.notify_new_voicemail_count);
        }

        NotificationCompat.Builder voicemailBuilder = new NotificationCompat.Builder(
                context, "Call (Missed, VM, RingSplash)");

        voicemailBuilder.setPriority(Notification.PRIORITY_HIGH)
                .setSmallIcon(ResourceIds.Drawable2.ic_stat_voicemail)
                .setContentTitle(context.getString(ResourceIds.String.new_voicemail))
                .setContentText(tickerString)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_VIBRATE
                        | Notification.DEFAULT_LIGHTS)
                .setSound(AppInfo.getResourceUri(context));

        return voicemailBuilder.build();
    }
}
