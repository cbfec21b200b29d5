package com.welmelin.android.common.calllog;

/**
 * Interface for Chat Window listeners.
 *
 */
public interface RoomsListener {

    /**
     * Show my room.
     */
    void onMyRoomShown();

    /**
     * Hide my room.
     */
    void onMyRoomHidden();

    /**
     * Rooms shown.
     */
    void onRoomsShown();

    /**
     * On presence tapped.
     */
    void onPresenceTapped();

}
