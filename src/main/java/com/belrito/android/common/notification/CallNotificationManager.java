/*
 * Posts, replaces and cancels the call notifications for voicemail, missed calls, incoming call,
 * ongoing XSI call and ring splash, each kind under a fixed id. It also tells registered listeners
 * about voicemail and missed-call changes. The constructor creates the two channels the builders
 * below name, so those channel id strings must match exactly. The in-call notification is not
 * posted here but carried by IncallStateNotificationForegroundService. Starting and stopping that
 * service share callLock, and stopping runs on a new thread that polls until the service is in the
 * foreground. ApplicationNotificationManager also calls the static channel helpers.
 */
package com.belrito.android.common.notification;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.helpers.AppInfo;
import com.belrito.android.helpers.IntentFactory;
import com.belrito.android.support.Logger2;
import com.belrito.android.service.IncallStateNotificationForegroundService;

import java.util.ArrayList;
import java.util.List;

import org.belrito.client.core.R;

public class CallNotificationManager {

    private static final String TAG = Logger2.getTag(CallNotificationManager.class);

    /**
     * Used for strings, intents and system services for the whole life of this object.
     */
    private Context context;

    /**
     * A plain list; addListener refuses null, and every loop skips null entries again.
     */
    private List<NotificationListener> listeners = new ArrayList<NotificationListener>();

    /**
     * The target given to the voicemail and missed-call builders, and the activity that the ring
     * splash notification opens.
     */
    private Class<?> callServiceClass;

    private NotificationManager notificationManager;

    /**
     * Makes a service start and the delayed stop thread run one at a time, so a stop cannot
     * interleave with a start. It is separate from the object monitor that the synchronized XSI
     * methods use.
     */
    private final Object callLock = new Object();

    /**
     * Stores context for notification manager. @param context
     */
    public CallNotificationManager(final Context context, final Class<?> callServiceClass) {

        Logger2.trace(TAG, "CallNotificationManager()#");

        this.context = context;
        this.callServiceClass = callServiceClass;
        notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26; on older versions NotificationCompat ignores the
        // channel ids passed to the builders.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createSoundNotificationChannel(
                    notificationManager,
                    "Call (Missed, VM, RingSplash)",
                    context.getString(org.belrito.client.core.R.string.text_call),
                    "android.resource://" + context.getPackageName() + "/" + org.belrito.client.core.R.raw.message);
            createSilentNotificationChannel(
                    notificationManager,
                    "Ongoing call",
                    context.getString(org.belrito.client.core.R.string.ongoing_call));
        }
    }

    /**
     * Add notification as listener to @param listener to be notified.
     */
    public final void addListener(final NotificationListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * Remove notification listener @param listener
     */
    public final void removeListener(final NotificationListener listener) {
        listeners.remove(listener);
    }

    /**
     * Listeners hear the new count before id 7 is posted, and that post replaces any earlier
     * voicemail notification.
     */
    public final void showVoicemailNotification(final int voicemails) {

        final Notification notification = VoicemailNotifications.createVoicemailNotification(context, voicemails, callServiceClass);

        Logger2.log(TAG, "notifyVoicemailArrived# ");
        for (NotificationListener listener : listeners) {
            if (listener != null) {
                listener.onVoicemailArrived(voicemails);
            }
        }

        notificationManager.notify(7, notification);
    }

    public final void cancelVoicemailNotification() {
        // Clear the current voicemail notifications
        notificationManager.cancel(7);

        // Notify listeners
        notifyVoicemailRead();
    }

    /**
     * Shows the ringing notification under id 11 as a high-priority call notification, with a
     * full-screen intent built for this call's id.
     */
    public final void showIncomingCallNotification(final Call call) {
        Context ctx = context;

        String title = ctx.getString(org.belrito.client.core.R.string.incoming_call);
        String caller = call.getDisplayName();
        // A null or empty display name keeps the generic incoming-call title.
        if (!TextUtils.isEmpty(caller)) {
            title = caller;
        }

        final PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, CallController.getInstance().getCallIntentHelper().createVoipCallIntent(call.getId()), PendingIntent.FLAG_UPDATE_CURRENT);

        PendingIntent acceptAudioIntent = PendingIntent.getActivity(ctx, 0, CallController.getInstance().getCallIntentHelper().createAcceptAudioCallIntent(), PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent acceptVideoIntent = PendingIntent.getActivity(ctx, 0, CallController.getInstance().getCallIntentHelper().createAcceptVideoCallIntent(), PendingIntent.FLAG_UPDATE_CURRENT);

        // Decline goes to a broadcast receiver with the action "decline" instead of an activity,
        // so declining opens no screen.
        Intent intent = new Intent(context, DeclineCallBroadcastReceiver.class);
        intent.setAction("decline");
        PendingIntent declineIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

        // The sound channel gives the ring high importance on API 26 and later; setPriority does
        // the same on older versions.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, "Call (Missed, VM, RingSplash)")
                .setSmallIcon(R.drawable.status_icon)
                .setLargeIcon(CallController.getInstance().getCallNotificationDisplayImage(call))
                .setContentTitle(title)
                .setContentText(ctx.getString(org.belrito.client.core.R.string.incoming_call))
                .setContentIntent(contentIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setFullScreenIntent(contentIntent, true);
        // Decline is added before accept, so it is listed first among the actions.
        builder.addAction(org.belrito.client.core.R.drawable.active_call_btn_endcall_regular, ctx.getString(org.belrito.client.core.R.string.decline), declineIntent);
        builder.addAction(org.belrito.client.core.R.drawable.active_call_btn_endcall_regular, ctx.getString(org.belrito.client.core.R.string.accept), acceptAudioIntent);
        Notification notification = builder.build();

        // Id 11 is also ApplicationNotificationManager's pending-guest id, but that notification
        // is tagged, so the two do not replace each other.
        notificationManager.notify(11, notification);
    }

    /**
     * Listeners receive onVoicemailRead, the same callback used when voicemail is cleared.
     */
    public final void cancelIncomingCallNotification() {
        // Clear the current incoming call notifications
        notificationManager.cancel(11);

        // Notify listeners
        notifyVoicemailRead();
    }

    /**
     * The foreground service gets the call id under "call_id_extra". On API 26 and later it has to
     * be started with startForegroundService.
     */
    public final void startCallingNotificationService(final Call call) {
        synchronized (callLock) {
            Logger2.log(TAG, "startCallingNotificationService");
            // start the notification service
            Intent startIntent = new Intent(context, IncallStateNotificationForegroundService.class);
            startIntent.putExtra("call_id_extra", call.getId());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(startIntent);
            }
            else {
                context.startService(startIntent);
            }
        }
    }

    public final void cancelCallingNotification() {
        Logger2.log(TAG, "cancelCallingNotification");
        // Runs on its own thread because the loop below may sleep for about five seconds in total.
        new Thread() {
            public void run() {
                synchronized (callLock) {
                    // Checks up to five times, one second apart, and sends stopService only once
                    // isServiceRunning sees the service in the foreground. For example, if the
                    // service is seen on the third check, it stops after about two seconds. If it
                    // never appears, nothing is stopped.
                    for (int i = 0; i < 5; i++) {
                        if (isServiceRunning(context, IncallStateNotificationForegroundService.class)) {
                            // cancel the notification
                            Intent stopIntent = new Intent(context, IncallStateNotificationForegroundService.class);
                            context.stopService(stopIntent);
                            break;
                        }
                        try {
                            Thread.sleep(1000);
                        }
                        catch (InterruptedException e) {
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * Posts a notification under id 9 on the silent channel; setOngoing stops the user from
     * swiping it away, and a tap opens the intent from createXsiCallIntent.
     */
    public final synchronized void showXsiCallingNotification() {
        Logger2.log(TAG, "showXsiCallingNotification");

        NotificationManager nm = notificationManager;
        Context ctx = context;

        String title = ctx.getString(org.belrito.client.core.R.string.accessibility_showcallcontrol);
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, CallController.getInstance().getCallIntentHelper().createXsiCallIntent(), PendingIntent.FLAG_UPDATE_CURRENT);

        nm.notify(9, new NotificationCompat.Builder(ctx, "Ongoing call")
                .setSmallIcon(R.drawable.status_icon)
                .setContentTitle(title)
                .setContentText(ctx.getString(org.belrito.client.core.R.string.ongoing_call))
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setDefaults(Notification.DEFAULT_LIGHTS).build());
    }

    /**
     * Removes only id 9 and does not notify listeners.
     */
    public final synchronized void cancelXsiCallingNotification() {
        Logger2.log(TAG, "cancelXsiCallingNotification");
        final NotificationManager nm = notificationManager;
        nm.cancel(9);
    }

    /**
     * Removes every notification this app has posted, including ones posted through other objects
     * that use the system NotificationManager.
     */
    public final void cancelAllNotifications() {
        notificationManager.cancelAll();
    }

    /**
     * Both missed-call methods post under id 8, so the later call replaces the earlier
     * notification. Listeners get onMissedCall after the post.
     */
    public final void showMissedCallsNotification(final String lastName) {
        Logger2.log(TAG, "showMissedCallsNotification");
        Notification notification = MissedCallNotifications.createMissedCallNotificationFrom(context, lastName, callServiceClass);
        notificationManager.notify(8, notification);
        notifyMissedCall();
    }

    public final void showMissedCallsCountNotification(final int missedCalls) {
        Logger2.log(TAG, "showMissedCallsNotification");
        Notification notification = MissedCallNotifications.createMissedCallNotification(context, missedCalls, callServiceClass);
        notificationManager.notify(8, notification);
        notifyMissedCall();
    }


    public final void notifyMissedCallRead() {
        // The controller's missed-call state is resolved before the notification is cancelled and
        // listeners get onMissedCallRead.
        CallController.getInstance().notifyNewMissedCallsResolved();

        // Clear the current missed call notifications
        notificationManager.cancel(8);

        // Notify listeners
        Logger2.log(TAG, "notifyMissedCallRead#started");
        for (NotificationListener listener : listeners) {
            if (listener != null) {
                listener.onMissedCallRead();
            }
        }
        Logger2.log(TAG, "notifyMissedCallRead#finished");
    }


    /**
     * Auto-cancel removes the notification when it is tapped, and id 10 makes each new ring splash
     * replace the last one.
     */
    public final void showRingSplashNotification() {

        NotificationManager nm = notificationManager;
        Context ctx = context;
        Class ac = callServiceClass;

        String title = ctx.getString(org.belrito.client.core.R.string.ring_splash_notification_title);
        String text = ctx.getString(org.belrito.client.core.R.string.ring_splash_notification_content);

        Intent intent = IntentFactory.createActivityIntent(ctx, ac);
        intent.setAction("action_ring_splash");

        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new NotificationCompat.Builder(ctx, "Call (Missed, VM, RingSplash)")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(R.drawable.status_icon)
                .setContentText(text)
                .setContentTitle(title)
                .setContentIntent(contentIntent)
                .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE)
                .setSound(AppInfo.getResourceUri(ctx))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build();

        nm.notify(10, notification);
    }

    /**
     * Call this to notify listeners that a phone notification has been read / notification has been dismissed
     */
    private void notifyVoicemailRead() {
        // Shared by cancelVoicemailNotification and cancelIncomingCallNotification, so listeners
        // cannot tell those two cancellations apart.
        Logger2.log(TAG, "notifyVoicemailRead#started");
        // Notify listeners
        for (NotificationListener listener : listeners) {
            if (listener != null) {
                listener.onVoicemailRead();
            }
        }
        Logger2.log(TAG, "notifyVoicemailRead#finished");
    }

    /**
     * Call this to notify listeners that new missed calls have been notified
     */
    private void notifyMissedCall() {
        Logger2.log(TAG, "notifyMissedCall# ");
        for (NotificationListener listener : listeners) {
            if (listener != null) {
                listener.onMissedCall();
            }
        }
    }

    /**
     * Creates a high-importance channel with lights, vibration and a badge, and plays the given
     * sound with notification audio usage. If a channel with this id already exists, Android keeps
     * its sound and other user-adjustable settings, so changing soundUri has no effect where the
     * channel was created before.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static void createSoundNotificationChannel(
            final NotificationManager notificationManager,
            final String channelId,
            final String channelName,
            final String soundUri) {

        final NotificationChannel soundChannel =
                new NotificationChannel(
                        channelId,
                        channelName,
                        NotificationManager.IMPORTANCE_HIGH);
        soundChannel.enableLights(true);
        soundChannel.enableVibration(true);
        soundChannel.setShowBadge(true);

        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();
        soundChannel.setSound(Uri.parse(soundUri), audioAttributes);
        soundChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        notificationManager.createNotificationChannel(soundChannel);
    }

    /**
     * Low importance plus a null sound and a null vibration pattern gives a channel with no sound,
     * vibration, lights or badge, while lock-screen content stays visible.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static void createSilentNotificationChannel(
            final NotificationManager notificationManager,
            final String channelId,
            final String channelName) {

        final NotificationChannel silentChannel =
                new NotificationChannel(
                        channelId,
                        channelName,
                        NotificationManager.IMPORTANCE_LOW);
        silentChannel.enableLights(false);
        silentChannel.enableVibration(false);
        silentChannel.setShowBadge(false);
        silentChannel.setSound(null, null);
        silentChannel.setVibrationPattern(null);
        silentChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        notificationManager.createNotificationChannel(silentChannel);
    }

    /**
     * True only when the service is running and in the foreground. A missing ActivityManager or a
     * missing service list counts as not running. Classes are matched by full class name.
     */
    private static boolean isServiceRunning(Context ctx, Class cls) {
        final ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);

        if (am == null) {
            return false;
        }

        // Integer.MAX_VALUE asks for every running service visible to this app, so the list is
        // never cut short.
        final List<ActivityManager.RunningServiceInfo> runningServices = am.getRunningServices(Integer.MAX_VALUE);

        if (runningServices == null) {
            return false;
        }
        String cn = cls.getName();
        for (final ActivityManager.RunningServiceInfo info : runningServices) {
            if (cn.equals(info.service.getClassName()) && info.foreground) {
                return true;
            }
        }
        return false;
    }
}
