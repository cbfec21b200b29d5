package com.belrito.android.common.calls.controller;

import com.belrito.android.common.callfeatures.CallInfoProvider;

/**
 * The call controller used for a single meeting call without a signed-in account: set up with
 * a caller lookup only, then one SIP call to the meeting address.
 */
public interface ILiveMeetingCallController {

    void configureLiveMeeting(CallInfoProvider callInfoLoader, Class<?> activityClass, String label);

    /**
     * Signs in to SIP with the given configuration and calls the meeting address with video.
     */
    void startVoIPCall(String configuration, String sipUri, String token, boolean disableVideo);

    void disconnectSip();
}
