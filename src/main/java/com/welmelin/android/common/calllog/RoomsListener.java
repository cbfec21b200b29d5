package com.welmelin.android.common.calllog;

/**
 * Interface for the fragments of the main screen tabs. The four original callbacks are the tab
 * lifecycle (their implementations log and act as such): onPresenceTapped = tab selected,
 * onMyRoomShown = tab unselected, onRoomsShown = refresh on resume, onMyRoomHidden = release.
 * MainActivity calls them under the lifecycle names below. All optional.
 */
public interface RoomsListener {

    /**
     * Show my room.
     */
    default void onMyRoomShown() {
    }

    /**
     * Hide my room.
     */
    default void onMyRoomHidden() {
    }

    /**
     * Rooms shown.
     */
    default void onRoomsShown() {
    }

    /**
     * On presence tapped.
     */
    default void onPresenceTapped() {
    }

    /**
     * The list of rooms changed.
     */
    default void onRoomsChanged() {
    }

    /**
     * The rooms were loaded.
     */
    default void onRoomsLoaded() {
    }

    /**
     * The tab was selected (or selected again).
     */
    default void onTabActivated() {
        onPresenceTapped();
    }

    /**
     * Another tab was selected.
     */
    default void onTabDeactivated() {
        onMyRoomShown();
    }

    /**
     * The main screen resumed with this tab selected.
     */
    default void onTabResumed() {
        onRoomsShown();
    }

    /**
     * The main screen is going away; the tab drops what it holds.
     */
    default void release() {
        onMyRoomHidden();
    }
}
