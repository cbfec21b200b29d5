package com.belrito.xmpp.android.roombridge;

/**
 * Told when the my-room call bridge data in private storage changes.
 */
public interface RoomBridgeListener {
    void onMyRoomCallBridgeChanged(RoomBridgeData data);
}
