package com.belrito.android.common.calls;

/**
 * Told when XSI reports calls of this user that the call-control screen should show.
 */
public interface TriggerXsiCallControlUiListener {

    void onExistingXsiCalls();
}
