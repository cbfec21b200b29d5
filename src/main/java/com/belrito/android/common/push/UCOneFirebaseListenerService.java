/*
 * Passes each incoming Firebase message to the application's push manager on one worker thread.
 * Messages are therefore handled one at a time, in arrival order, off the callback thread. Sent
 * and deleted-message notices are ignored.
 */
package com.belrito.android.common.push;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.belrito.common.application.ClientCommonApplication;

public class UCOneFirebaseListenerService extends FirebaseMessagingService {
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public void onMessageReceived(final RemoteMessage message) {
        executor.execute(new Runnable() {
            @Override
            public final void run() {
                ClientCommonApplication.getInstance().getPushManager().onMessageReceived(message);
            }
        });
    }

    @Override
    public void onMessageSent(String s) {
    }

    @Override
    public void onDeletedMessages() {
    }

    @Override
    public void onDestroy() {
        // Shutdown lets queued messages finish but accepts no new ones.
        executor.shutdown();
        super.onDestroy();
    }
}
