/*
 * Stand-in for Firebase's instance-id service (com.google.firebase:firebase-iid): the served one cannot
 * initialise here (no google-services configuration, no Google Play services) and there is no push
 * server to change the token. The app's subclass overrides onTokenRefresh(); a refresh is delivered by
 * calling it on the service, as Firebase would when the token changes.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {
    /** Called when the token of this install has changed. */
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
