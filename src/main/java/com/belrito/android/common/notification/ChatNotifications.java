package com.belrito.android.common.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.common.avatar.AvatarUtils;
import com.belrito.android.common.avatar.ServerAvatarLoader;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.SingleChatBean;
import com.belrito.android.helpers.IntentFactory;
import com.belrito.xmpp.android.extended.Contact;
import com.welmelin.android.common.display.DisplayNames;

import java.util.ArrayList;
import java.util.Date;

import org.belrito.common.application.ClientCommonApplication;

import uk.co.hihi.connect.R;

/**
 * Static helper methods to assist creating chat notifications
 */
public final class ChatNotifications
{

    /**
     * Creates a chat notification
     * 
     * @param application
     *            The {@link ClientCommonApplication} instance that provides the context for the
     *            chat notification
     * @param chatBean
     *            The {@link ChatBean} for which the notification should be created
     * @return A {@link Notification} for messaging
     */
    public static Notification createChatNotification(ClientCommonApplication application,
            ChatBean chatBean)
    {
        // Sound and vibration are added only when the user is not already in the app or on a call.
        return createNotification(application, chatBean,
                chatBean.getLastMessage(),
                chatBean.getTimestamp());
    }

    /**
     * Creates a chat share-started notification
     * 
     * @param application
     *            The {@link ClientCommonApplication} instance that provides the context for the
     *            chat notification
     * @param chatBean
     *            The {@link ChatBean} for which the notification should be created
     * @return A {@link Notification} for messaging
     */
    public static Notification createShareStartedNotification(ClientCommonApplication application,
            ChatBean chatBean)
    {
        // Stamped with the current time, not the chat's timestamp, because the text is a fixed
        // share-started string.
        return createNotification(application, chatBean, application
                .getString(R.string.share_started), new Date());
    }

    /**
     * Builds a chat notification without setting sound or defaults
     * 
     * @param application
     *            The {@link ClientCommonApplication} instance that provides the context for the
     *            chat notification
     * @param chatBean
     *            The {@link ChatBean} for which the notification should be created
     * @return A {@link Notification} for messaging
     */
    public static Notification buildChatNotification(ClientCommonApplication application,
            ChatBean chatBean)
    {
        // Sound and defaults are never set here; the silenced check only chooses between the
        // silent and sound channels.
        return createChatBuilder(application, chatBean, chatBean.getLastMessage(), chatBean
                .getTimestamp(), isSilenced(application)).build();
    }

    /**
     * Lookup order is the stored server avatar for the session, then a rendered name avatar for
     * single chats or a room-type drawable for others. A null bean gets the default avatar. Any
     * bean that is not a SingleChatBean must be a GroupChatBean or the cast throws.
     */
    public static Bitmap loadAvatar(ChatBean bean)
    {
        Bitmap bitmap = null;
        if (bean == null)
        {
            bitmap = AvatarUtils.getDefaultAvatar();
        }
        else
        {
            ClientCommonApplication.getInstance().getServerAvatarLoader();
            bitmap = ServerAvatarLoader.loadStoredBitmap(bean.getSessionId());
            if (bitmap == null)
            {
                if (bean instanceof SingleChatBean)
                {
                    ArrayList<Contact> contacts = ClientCommonApplication.getInstance()
                            .getRingManager().getContactStore()
                            .findContacts(bean.getSessionId());
                    Contact personContact = null;
                    if (contacts != null && !contacts.isEmpty())
                    {
                        // When several contacts match the session id, only the first is used.
                        personContact = contacts.get(0);
                    }
                    // With no matching contact, an empty name is rendered.
                    bitmap = AvatarUtils.renderAvatar(personContact != null
                            ? DisplayNames.formatVCardName(personContact)
                            : "");
                }
                else
                {
                    GroupChatBean gcb = (GroupChatBean) bean;
                    // Own or contact rooms win over persistent rooms, and other rooms keep the
                    // group icon.
                    int resource = R.drawable.room_type_group;
                    if (gcb.isOwnOrContact())
                        resource = R.drawable.room_type_user;
                    else if (gcb.isPersistent())
                        resource = R.drawable.room_type_public;

                    bitmap = BitmapFactory.decodeResource(ClientCommonApplication.getInstance()
                            .getResources(), resource);

                }
            }
        }
        return bitmap;
    }

    /** Private utility methods **/

    private static Notification createNotification(ClientCommonApplication caller,
            ChatBean chatBean,
            String chatMessage,
            Date timestamp)
    {
        // Evaluated once so the channel choice and the sound and vibrate choice cannot disagree.
        boolean isSilenced = isSilenced(caller);
        NotificationCompat.Builder builder = createChatBuilder(caller, chatBean, chatMessage,
                timestamp, isSilenced);

        // Lights are always requested. Vibration and sound are added only when not silenced.
        int defaults = Notification.DEFAULT_LIGHTS;
        if (!isSilenced)
        {
            // Set notification sound
            builder.setSound(getNotificationSound(caller));

            defaults |= Notification.DEFAULT_VIBRATE;
        }

        builder.setDefaults(defaults);
        return builder.build();
    }

    /**
     * Silenced while the app is visible or while a native or in-app call is active.
     */
    private static boolean isSilenced(ClientCommonApplication caller)
    {
        return caller.isAppVisible() || caller.getCallController().isNativeCallInProgress()
                || caller.getCallController().isCurrentlyCalling();
    }

    private static NotificationCompat.Builder createChatBuilder(ClientCommonApplication caller,
            ChatBean chatBean,
            String chatMessage,
            Date timestamp,
            boolean silence)
    {
        // Set notification channel
        String channelId;
        // On Android 8.0 and later the channel's settings, not the builder's sound or defaults,
        // decide how the alert behaves.
        if (silence)
            channelId = "Chat Notifications (Silent)";
        else
            channelId = "Chat Notifications (Sound)";

        NotificationCompat.Builder builder = new NotificationCompat.Builder(caller,
                channelId);
        // Lock-screen version with a generic title and text, so neither sender nor message shows
        // there.
        NotificationCompat.Builder builderPublicVersion = new NotificationCompat.Builder(caller,
                channelId);
        String sessionId = chatBean.getSessionId();
        // Set the intent
        Intent activityIntent = IntentFactory.createActivityIntent(caller, LauncherActivity.class);
        activityIntent.setAction("action_xmpp_message");
        activityIntent.putExtra("com.belrito.android.common.activity.MainActivity.EXTRA_CONTACT_URI",
                sessionId);
        // The request code comes from the session id hash, so each session gets its own
        // PendingIntent. FLAG_UPDATE_CURRENT refreshes its extras. Sessions with equal hashes
        // share one PendingIntent and the later extras win.
        PendingIntent pendingIntent = PendingIntent.getActivity(caller, sessionId.hashCode(),
                activityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // The session is marked as notified while building, whether or not the notification is
        // ever posted.
        ChatManager.getInstance().addNotifiedSession(sessionId);

        // Get timestamp
        Date time = timestamp;
        // A null timestamp falls back to the current time.
        if (time == null)
        {
            time = new Date();
        }

        // Set locked screen notification
        builderPublicVersion.setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_stat_message)
                .setContentTitle(caller.getString(R.string.notify_new_messages_title))
                .setAutoCancel(true)
                .setWhen(time.getTime())
                .setContentText(caller.getString(R.string.notify_new_messages_count));

        builder.setContentIntent(pendingIntent)
                .setContentTitle(chatBean.getDisplayName())
                .setSmallIcon(R.drawable.ic_stat_message)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_MAX)
                .setPublicVersion(builderPublicVersion.build())
                .setWhen(time.getTime())
                .setContentText(chatMessage);

        // Add icon
        builder.setLargeIcon(loadAvatar(chatBean));

        // Show the unread count when there is more than one message
        if (chatBean.getUnreadCount() > 1)
        {
            // A count of one or less shows no badge number.
            builder.setNumber(chatBean.getUnreadCount());
        }

        return builder;
    }

    /**
     * Resolves to a raw resource inside this app's own package.
     */
    private static Uri getNotificationSound(Context context)
    {
        // Raw resource id of the chat notification sound
        return Uri.parse("android.resource://"
                + context.getPackageName() + "/2131623941");
    }

}
