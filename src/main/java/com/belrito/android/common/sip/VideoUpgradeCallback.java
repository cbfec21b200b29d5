/*
 * Answer channel for a video upgrade request: the receiver calls accept or decline exactly once.
 */
package com.belrito.android.common.sip;

public interface VideoUpgradeCallback {
    void accept();
    void decline();
}
