/*
 * Keeps a foreground service alive with an ongoing-call notification. onCreate, and any start
 * without a usable call, post a default notification. onStartCommand replaces it with one for the
 * call named by the call_id_extra extra, and onDestroy removes it. Both notifications use the id
 * 8202213, so each startForeground call replaces the one before.
 */
package com.belrito.android.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.notification.OngoingCallNotification;
import com.belrito.android.support.Logger2;

import org.belrito.common.resources.ResourceIds;

public class IncallStateNotificationForegroundService extends Service {

    private static final String TAG = Logger2.getTag(IncallStateNotificationForegroundService.class);

    @Override
    public void onCreate() {
        Logger2.info(TAG, "[maintenance]  onCreate");

        super.onCreate();
        startDefaultForeground();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void startDefaultForeground() {
        // Below Android O the default path starts no foreground notification. On O and later, a
        // service started with startForegroundService must call startForeground soon, and this
        // does so from onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = OngoingCallNotification.buildOngoingCallNotification(this);
            startForeground(8202213, notification);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger2.info(TAG, "[maintenance]  onStartCommand");

        if (intent == null) {
            startDefaultForeground();
        } else {
            // A missing extra gives -1; whenever getCall returns null for the id, the default
            // notification is used instead.
            int callId = intent.getIntExtra("call_id_extra", -1);
            Call call = CallController.getInstance().getCall(callId);
            if (call == null) {
                startDefaultForeground();
            } else {
                String unknownText = getString(ResourceIds.string.callingnull);
                String displayName = call.getDisplayName();
                // A null or empty display name falls back to the callingnull string.
                if (TextUtils.isEmpty(displayName)) {
                    displayName = unknownText;
                }
                Intent incallIntent = CallController.getInstance().getCallIntentHelper().createVoipCallIntent(call.getId());
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces
                // its extras with the latest call's.
                PendingIntent pendingIntent =
                        PendingIntent.getActivity(this, 0, incallIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                // Posted on the "Ongoing call" channel and marked ongoing, so the user cannot
                // swipe it away.
                Notification notification =
                        new NotificationCompat.Builder(this, "Ongoing call")
                                .setSmallIcon(ResourceIds.Drawable2.status_icon)
                                .setLargeIcon(CallController.getInstance().getCallNotificationDisplayImage(call))
                                .setContentTitle(displayName)
                                .setContentText(getString(ResourceIds.string.ongoing_call))
                                .setContentIntent(pendingIntent)
                                .setOngoing(true)
                                .build();
                startForeground(8202213, notification);
            }
        }

        // Service.onStartCommand returns START_STICKY by default. If the process is killed, the
        // system may restart the service with a null intent, which takes the default branch.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {

        Logger2.info(TAG, "[maintenance]  onDestroy");

        // Passing true removes the notification as well as ending the foreground state.
        stopForeground(true);
        super.onDestroy();
    }
}
