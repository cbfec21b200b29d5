package com.belrito.android.common.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.helpers.IntentFactory;
import com.belrito.android.support.Logger2;
import com.belrito.xmpp.android.conference.GuestQueryExtension;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.belrito.common.application.ClientCommonApplication;

import uk.co.hihi.connect.R;

/**
 * Posts and cancels chat, background-event and pending-guest notifications, and tells registered
 * listeners when chat notifications appear or are read.
 */
public class ApplicationNotificationManager {
	
	private static final String TAG = Logger2.getTag(ApplicationNotificationManager.class);

	private static final String PENDING_GUEST_TAG = "pending_guest";

	/**
	 * Copy-on-write, so a listener may add or remove listeners during a callback, and each loop
	 * walks a snapshot of the list.
	 */
	private List<MessageNotificationListener> messageListeners = new CopyOnWriteArrayList<MessageNotificationListener>();
	
	// Holds the IDs of the message notifications that have been shown
	private List<Integer> notificationIds = new CopyOnWriteArrayList<Integer>();

	private ClientCommonApplication application = ClientCommonApplication.getInstance();
	private NotificationManager notificationManager;

	public ApplicationNotificationManager() {
		Logger2.trace(TAG, "ApplicationNotificationManager()#");

		notificationManager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels exist only from API 26. If a channel id already exists, only its
		// name is updated, so the sound, importance and vibration set here apply only when the
		// channel is first created.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The id "Chat Notifications (Sound)" is passed verbatim to builders in this package,
			// so renaming it here needs the same change there.
			CallNotificationManager.createSoundNotificationChannel(
						notificationManager, 
						"Chat Notifications (Sound)", 
						application.getString(R.string.notification_channel_sound),
						"android.resource://" + application.getPackageName() + "/" + R.raw.newchat);

			CallNotificationManager.createSilentNotificationChannel(
						notificationManager, 
						"Chat Notifications (Silent)", 
						application.getString(R.string.notification_channel_silent));
		}
	}

	public final void addListener(MessageNotificationListener listener) {
		messageListeners.add(listener);
	}
	
	public final void removeListener(MessageNotificationListener listener) {
		messageListeners.remove(listener);
	}

	/**
	 * Display chat notification
	 */
	public final void showMessageNotification(final ChatBean chatBean) {

		Logger2.log(TAG, "showXMPPMessageNotify#started");

		final Notification notification = ChatNotifications.createChatNotification(application, chatBean);
            
		// Listeners are told before the notification is posted.
		notifyMessageArrived();
            
		// The id comes from the session id, so notifications of one session replace each other,
		// and cancelMessageNotification can rebuild the id from the session id alone.
		final int notificationId = chatBean.getSessionId().hashCode();
		
		// The id is added again for every message of the session, so the list may hold repeats.
		// Cancelling an id twice does no harm.
		notificationIds.add(notificationId);

		notificationManager.notify(notificationId, notification);
	}
	
	public final void showSilentMessageNotification(final ChatBean chatBean) {

		Logger2.log(TAG, "showXMPPMessageNotify#started");

		final Notification notification = ChatNotifications.createShareStartedNotification(application, chatBean);
            
		notifyMessageArrived();
            
		// This is the same id as showMessageNotification, so a share notice and a chat
		// notification for one session replace each other.
		final int notificationId = chatBean.getSessionId().hashCode();
		
		notificationIds.add(notificationId);

		notificationManager.notify(notificationId, notification);
	}

	/**
	 * Rebuilds the chat notification without notifying listeners
	 */
	public final void rebuildMessageNotification(final ChatBean chatBean) {

		Logger2.log(TAG, "rebuildXMPPMessageNotification#started");

		// Unlike showMessageNotification, this uses buildChatNotification and skips the listener
		// callbacks.
		final Notification notification = ChatNotifications.buildChatNotification(application, chatBean);
		
		final int notificationId = chatBean.getSessionId().hashCode();
		
		notificationIds.add(notificationId);

		notificationManager.notify(notificationId, notification);
	}
	
	public final void showTabletMessageNotification(final ChatBean chatBean) {

		Logger2.log(TAG, "showTabletXMPPMessageNotify#started");

		// Without an active SIP profile, nothing is reported. No system notification is posted
		// here; listeners decide what to show.
		final boolean accountConfigured = application.isSipProfileActive();
		if (!accountConfigured) {
			return;
		}

		Logger2.log(TAG, "notifyTabletMessageArrived# ");

		// Notify listeners
		for (MessageNotificationListener listener : messageListeners) {
			listener.onChatMessageArrived(chatBean);
		}
	}
	
	public final void showBackgroundEventNotification() {

		Logger2.log(TAG, "showBackgroundEventNotify#started");

		final Notification notification = BackgroundEventNotification.buildBackgroundEventNotification(application);

		// Id 9 is also used by CallNotificationManager's XSI calling notification, and posting
		// either one replaces the other.
		notificationManager.notify(9, notification);
	}
	
	public final void showPendingGuestNotification(final GuestQueryExtension pendingGuest, final int count, final boolean playSound) {
		Logger2.log(TAG, "showPendingGuestNotification");
		
		final ClientCommonApplication application = ClientCommonApplication.getInstance();
		
		final String displayName = pendingGuest.getDisplayName();

		// On API 26+ the channel's sound and vibration apply, and setSound and setDefaults below
		// only act on older versions. The count goes into the title, so a count of 3 gives
		// "<title> (3)".
		final NotificationCompat.Builder builder =
			new NotificationCompat.Builder(application, "Chat Notifications (Sound)")
				.setSmallIcon(R.drawable.ic_stat_guest_request)
				.setContentTitle(application.getString(R.string.my_room_join_request) + " (" + count + ")")
				.setContentText(displayName + " " + application.getString(R.string.user_has_requested_to_join_your_room));
		
		Intent intent = IntentFactory.createActivityIntent(application, LauncherActivity.class);
		intent.setAction("view_pending_list");
		// All three PendingIntents use request code 0. They stay distinct because their actions
		// differ, and FLAG_UPDATE_CURRENT puts the newest guest extra on an existing one.
		PendingIntent contentIntent = PendingIntent.getActivity(application, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(contentIntent);
		
		Intent acceptIntent = new Intent(application, LauncherActivity.class);
		acceptIntent.setAction("ACTION_ACCEPT_PENDING_GUEST");
		acceptIntent.putExtra("EXTRA_PENDING_GUEST_IQ", pendingGuest);
		PendingIntent acceptPendingIntent = PendingIntent.getActivity(application, 0, acceptIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		Intent declineIntent = new Intent(application, LauncherActivity.class);
		declineIntent.setAction("ACTION_DECLINE_PENDING_GUEST");
		declineIntent.putExtra("EXTRA_PENDING_GUEST_IQ", pendingGuest);
		PendingIntent declinePendingIntent = PendingIntent.getActivity(application, 0, declineIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		final NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
		inboxStyle.setBigContentTitle(application.getString(R.string.my_room_join_request));
		inboxStyle.addLine(displayName);
		inboxStyle.addLine(application.getString(R.string.user_has_requested_to_join_your_room));
		inboxStyle.setSummaryText(application.getString(R.string.pending_my_room_join_requests) + " (" + count + ")");
		builder.setStyle(inboxStyle);
		
		builder.addAction(R.drawable.btn_round_accept_notification, application.getString(R.string.accept), acceptPendingIntent);
		builder.addAction(R.drawable.btn_round_decline_notification, application.getString(R.string.decline), declinePendingIntent);
        
		if (playSound) {
			builder.setSound(Uri.parse("android.resource://" + application.getPackageName() + "/" + R.raw.newchat));
			// Vibration is left off while a native or outgoing call is active. The sound is still
			// set.
			final boolean outgoingCallPresent = application.getCallController().isNativeCallInProgress() || application.getCallController().isCurrentlyCalling();
			if (!outgoingCallPresent) {
				builder.setDefaults(Notification.DEFAULT_VIBRATE);
			}
		}
        
		Notification notification = builder.build();
		// The fixed id 11 means only the latest pending guest is shown. The tag keeps it apart from
		// CallNotificationManager's incoming call notification, which uses the same id untagged.
		notificationManager.notify(PENDING_GUEST_TAG, 11, notification);
	}
	
	public final void cancelPendingGuestNotification() {
		notificationManager.cancel(PENDING_GUEST_TAG, 11);
	}
	
	public final void cancelAllNotifications() {
		notificationManager.cancelAll();
	}

	/**
	 * Call this to notify listeners that a chat notification has arrived
	 */
	public final void notifyMessageArrived() {
		Logger2.log(TAG, "notifyMessageArrived# ");
		for (MessageNotificationListener listener : messageListeners) {
			listener.onMessageArrived();
		}
	}
	
	/**
	 * Cancels the background event notification when no background events are pending
	 */
	public final void notifyBackgroundEventRead() {
		Logger2.log(TAG, "notifyBackgroundEventRead#started");
		
		// The notification is cancelled only when nothing is left pending; otherwise it stays.
		if (!ClientCommonApplication.getInstance().getSettingsManager().hasPendingBackgroundEvents())
		{
			notificationManager.cancel(9);
		}
		
		Logger2.log(TAG, "notifyBackgroundEvent#finished");
	}
	
	/**
	 * Cancels the notification of the given session and notifies listeners that messages have been read.
	 */
	public final void cancelMessageNotification(final String sessionId) {
		Logger2.log(TAG, "notifyMessageRead#started");
		
		// This must match the id derivation in showMessageNotification.
		final int notificationId = sessionId.hashCode();
		
		// Integer.valueOf selects remove(Object); remove(int) would treat the hash as a list
		// index. Only the first matching entry is removed.
		notificationIds.remove(Integer.valueOf(notificationId));
		
		notificationManager.cancel(notificationId);
		
		for (MessageNotificationListener listener : messageListeners) {
			// Listeners are told even if no notification with this id was shown.
			listener.onMessageRead();
		}
		
		Logger2.log(TAG, "notifyMessageRead#finished");
	}
	
	/**
	 * Cancels all message notifications and notifies listeners that messages have been read.
	 */
	public final void cancelAllMessageNotifications() {
		Logger2.log(TAG, "notifyMessageRead#started");
		
		for (int notificationId : notificationIds) {
			notificationManager.cancel(notificationId);
		}
		
		notificationIds.clear();
		
		for (MessageNotificationListener listener : messageListeners) {
			listener.onMessageRead();
		}
		
		Logger2.log(TAG, "notifyMessageRead#finished");
	}
		
	/**
	 * Listener for chat message notification events.
	 */
	/**
	 * A pending request (presence authorisation) is waiting: shown as the background event
	 * notification.
	 */
	public final void updateRequestNotification() {
		showBackgroundEventNotification();
	}

	/**
	 * The pending requests were handled: the background event notification is removed when nothing
	 * else is pending.
	 */
	public final void cancelRequestNotification() {
		notifyBackgroundEventRead();
	}

	/**
	 * A message of a chat the user has open on a phone: no notification; the chat was added to the
	 * pending chats and the listeners update their badges.
	 */
	public final void updatePendingNotification() {
		notifyMessageArrived();
	}

	/**
	 * Same as updatePendingNotification, for screen-sharing messages.
	 */
	public final void cancelNotifications() {
		notifyMessageArrived();
	}

	/**
	 * On tablets a message of the open chat updates the chat notification.
	 */
	public final void updateChatNotification(final ChatBean chatBean) {
		showTabletMessageNotification(chatBean);
	}

	/**
	 * Screen-sharing message on a tablet.
	 */
	public final void showTabletNotification(final ChatBean chatBean) {
		showTabletMessageNotification(chatBean);
	}

	/**
	 * A screen or file share message: shown like a chat message.
	 */
	public final void showShareNotification(final ChatBean chatBean) {
		showMessageNotification(chatBean);
	}

	/**
	 * A screen-sharing message: shown like a chat message.
	 */
	public final void showSharingNotification(final ChatBean chatBean) {
		showMessageNotification(chatBean);
	}

	/**
	 * A system (server) message in a chat: the notification is updated without sound.
	 */
	public final void showSystemNotification(final ChatBean chatBean) {
		showSilentMessageNotification(chatBean);
	}

	public interface MessageNotificationListener extends NotificationListener {

		/**
		 * Called when a chat message arrives on a tablet
		 */
		void onChatMessageArrived(ChatBean chatBean);
		
		/**
		 * Called when a chat notification is shown
		 */
		void onMessageArrived();
		
		/**
		 * Called when message notifications are cleared
		 */
		void onMessageRead();
	}
	
	
	
}
