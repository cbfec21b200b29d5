/*
 * When Firebase refreshes the instance-id token and the user config enables push, it starts an
 * asynchronous deregistration and then asks the call controller to refresh its push token.
 */
package com.belrito.android.common.push;

import com.google.firebase.iid.FirebaseInstanceIdService;

import org.belrito.common.application.ClientCommonApplication;

public class UCOneFirebaseInstanceIDListenerService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        if (ClientCommonApplication.getInstance().getUserConfig().isPushEnabled()) {
            PushTokenManager.sendDeregistrationAsync();
            ClientCommonApplication.getInstance().getCallController().refreshPushToken();
        }
    }
}
