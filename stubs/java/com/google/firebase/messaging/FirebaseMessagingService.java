/*
 * Stand-in for Firebase's messaging service (com.google.firebase:firebase-messaging): the served client
 * cannot initialise here (no google-services configuration, no Google Play services) and the push
 * server can't be had. A push reaches the app as a RemoteMessage handed to onMessageReceived() of the
 * app's subclass, as the server (through Firebase) would.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    /** A push message arrived. */
    public void onMessageReceived(RemoteMessage message) {
    }

    /** The server dropped messages that were waiting for this device. */
    public void onDeletedMessages() {
    }

    /** An upstream message with this id was sent. */
    public void onMessageSent(String messageId) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
