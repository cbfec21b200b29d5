/*
 * Builds, without posting, the notification for pending background events; tapping it opens
 * LauncherActivity with the action "action_bg_event". The text comes from the settings manager's
 * background event count. When that count gives text, the notification also gets the chat sound,
 * and it vibrates unless a native call is in progress or a call is being placed.
 */
package com.belrito.android.common.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.helpers.IntentFactory;

import org.belrito.common.application.ClientCommonApplication;

import uk.co.hihi.connect.R;

public final class BackgroundEventNotification {

    public static Notification buildBackgroundEventNotification(final ClientCommonApplication application) {

        final Intent intent = IntentFactory.createActivityIntent(application, LauncherActivity.class);
        intent.setAction("action_bg_event");
        // Request code 3 with FLAG_UPDATE_CURRENT means a repeated build reuses the same
        // PendingIntent and updates it instead of adding a new one.
        final PendingIntent contentIntent = PendingIntent.getActivity(application, 3, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String title = application.getString(R.string.notify_new_bg_requests_title);

        java.lang.String text = getBackgroundEventText(application);

        NotificationCompat.Builder notification = new NotificationCompat.Builder(application, "Chat Notifications (Sound)")
                .setSmallIcon(R.drawable.ic_stat_message)
                .setContentTitle(title)
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(contentIntent);

        // Only a positive count produces text, so a zero count builds a notification with no sound
        // and lights only.
        if (!TextUtils.isEmpty(text)) {
            notification.setSound(Uri.parse("android.resource://" + application.getPackageName() + "/" + R.raw.newchat));
            final boolean outgoingCallPresent = application.getCallController().isNativeCallInProgress() || application.getCallController().isCurrentlyCalling();
            if (!outgoingCallPresent) {
                // This replaces the lights-only defaults set on the builder above instead of
                // adding to them.
                notification.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
            }
        }

        return notification.build();
    }

    private static String getBackgroundEventText(ClientCommonApplication application) {
        // A count of 1 returns the singular string. A larger count returns the formatted one, so 3
        // gives the counts string filled with 3. If formatting throws, the catch falls back to the
        // unformatted counts string.
        int value = application.getSettingsManager().getBackgroundEventCount();

        if (value <= 0)
            return null;

        String formatText;

        try
        {
            formatText = application.getString(R.string.notify_new_bg_events_counts, value);
        }
        catch (Exception e)
        {
            formatText = application.getString(R.string.notify_new_bg_events_counts);
        }

        if (value == 1) {
            return application.getString(R.string.notify_new_bg_event_count);
        }

        return formatText;
    }

}
