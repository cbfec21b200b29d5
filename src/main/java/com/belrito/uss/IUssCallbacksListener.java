package com.belrito.uss;

/**
 * Receives the events of a screen-sharing room.
 */
public interface IUssCallbacksListener {

    /**
     * @param state one of the UnifiedScreenSharing.USS_STATE_ values
     * @param status one of the UnifiedScreenSharing.USS_STATUS_ values, 0 without error
     */
    void onStateChanged(int state, int status, String roomId);

    /**
     * @param state USS_STATE_SharerStarted or USS_STATE_SharerStoped
     */
    void onSharerInfoUpdate(int state, String roomId, String sharerName);

    /** The shared screen's width to height ratio changed. */
    void onRatioUpdated(double ratio, String roomId);
}
