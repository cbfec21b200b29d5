package com.belrito.android.common.calls;

/**
 * Receives the aspect ratios of the local and remote video of the current call.
 */
public interface VideoViewsAspectRatioListener {

    void setLocalVideoViewAspectRatio(float aspectRatio);

    void setRemoteVideoViewAspectRatio(float aspectRatio);
}
