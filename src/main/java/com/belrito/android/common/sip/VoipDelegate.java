/*
 * Receives VoIP client callbacks and forwards each one to the CallController singleton. Sign-in,
 * sign-out and connectivity events go to its SIP connection manager. Incoming calls go to its SIP
 * call manager, and missed calls go to its notification method. A forced sign-out is logged first,
 * and then the controller is told to log out. The class keeps no state of its own.
 */
package com.belrito.android.common.sip;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.support.Logger2;
import com.belrito.voipclient.IUri;
import com.belrito.voipclient.IVoIPCall;
import com.belrito.voipclient.IVoIPClient;
import com.belrito.voipclient.IVoIPDelegate;

public final class VoipDelegate extends VoipDelegateHandler implements IVoIPDelegate.AllSignInOutHandler,
        IVoIPDelegate.CallReceivedHandler, IVoIPDelegate.ConnectivityChangedHandler, IVoIPDelegate.MissedCallHandler {

    @Override
    public final void onSignIn(IVoIPClient conn) {
        CallController.getInstance().getSipConnectionManager().onConnected();
    }

    @Override
    public final void onSignInFailed(IVoIPClient conn, int error) {
        CallController.getInstance().getSipConnectionManager().onConnectionFailed(error);
    }

    @Override
    public final void onSignOut(IVoIPClient conn) {
        CallController.getInstance().getSipConnectionManager().onDisconnected();
    }

    @Override
    public final void onForcedSignOut(IVoIPClient conn, int reason) {
        String msgString;
        // Reasons 0 and 1 get their own log texts and any other value logs a generic message; the
        // forced logout below runs whatever the reason.
        switch (reason) {
            case 0:
                msgString = "Forced sign out";
                break;
            case 1:
                msgString = "You have reached the maximum number of registered applications."
                        + "This application will be unregistered.";
                break;
            default:
                msgString = "Forced sign out - reason uknknown";
        }
        Logger2.e("VoipHandler", msgString);

        CallController.getInstance().onForceLogout();
    }

    @Override
    public final void onCallReceived(IVoIPCall call, boolean videoOffered) {
        CallController.getInstance().getSipCallManager().onIncomingCall2(call, videoOffered);
    }

    @Override
    public final void onMissedCall(IUri remoteParty) {
        CallController.getInstance().showMissedCallsNotification(remoteParty);
    }

    @Override
    public final void onConnectivityChanged(IVoIPClient conn, boolean connected) {
        // Connectivity changes reuse the same handlers as sign-in and sign-out, so the connection
        // manager receives identical calls for a network change and a sign-in or sign-out.
        if (connected) {
            CallController.getInstance().getSipConnectionManager().onConnected();
        } else {
            CallController.getInstance().getSipConnectionManager().onDisconnected();
        }
    }
}
