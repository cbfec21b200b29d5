/*
 * Builds, without posting, an ongoing notification on the silent "Ongoing call" channel that opens
 * the intent from createVoipCallIntent; the caller chooses the id and posts it.
 */
package com.belrito.android.common.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.belrito.android.common.calls.controller.CallController;

import org.belrito.client.core.R;

public final class OngoingCallNotification {

    public static Notification buildOngoingCallNotification(final Context ctx) {
        final String title = ctx.getString(R.string.callingnull);
        // Passes -1 in place of a call id because no Call is given to this method.
        final PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, CallController.getInstance().getCallIntentHelper().createVoipCallIntent(-1), PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Builder(ctx, "Ongoing call")
                .setSmallIcon(R.drawable.status_icon)
                .setContentTitle(title)
                .setContentText(ctx.getString(R.string.ongoing_call))
                .setContentIntent(contentIntent)
                .setOngoing(true).build();
    }

}
