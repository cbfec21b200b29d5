package com.belrito.android.common.calls.controller;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.push.RingSplashNotification;
import com.belrito.android.xsilibrary.address.CallAddress;
import com.belrito.android.xsilibrary.core.CallSettings2;

/**
 * What the call controller needs from the application: account data and settings, images and
 * names for calls, and notifications about the call state and forced sign-outs.
 */
public interface ICallCallbacks {

    /** "phone", "tablet" or empty to decide by screen size. */
    String getFormFactor();

    boolean areLogsDisabled();

    boolean areAllHTTPCertificatesAllowed();

    boolean toShowNumberOnLogin();

    void clearRestoreInfo();

    void storeCallSettings(CallSettings2 callSettings);

    void storeRestoreInfo(String configuration, CallSettings2 callSettings);

    String getScaIncomingLinePort();

    String getScaOutgoingLinePort();

    String getOwnLinePort();

    boolean isFipsEnabled();

    String getApplicationName();

    String getShortNameOrder();

    String getNameDisplayOrder();

    int getMessageCount();

    CallAddress getMyRoomInfoData();

    void notifyInCall();

    void notifyNoCall();

    void notifyEmergencyNumberDial(String phoneNumber);

    void onCurrentCallDurationChanged(Call call, String callDuration);

    void onNewCallPushNotification();

    void notifyRingSplash(RingSplashNotification notification);

    /**
     * Asks the user for a number: 1 new call, 2 transfer, 3 conference.
     */
    void requestNumber(int requestCode);

    void onForceLogout();

    void onPNForceLogout();

    void displayProfileImage(String displayName, String phoneNumber, ImageView imageView);

    void displayImage(String displayName, String phoneNumber, ImageView imageView);

    Bitmap getCallNotificationDisplayImage(Call call);

    CallAddress getConferenceData(String roomNumber, String displayName, String pin);

    String getRoomCallName(Call call);

    void refreshChatInfoForCall(Call call);

    boolean hasFunctionChat();

    boolean isOldLoginProcedure();

    String getCallPushToken();

    String getBusinessPhoneNumber();
}
