/*
 * Mutable holder for the number-chooser request. setModeChooser arms it with a call type, a
 * request type and an optional call id, resetModeChooser sets it back to the idle values, and the
 * copy constructor takes a snapshot of any ICallRequestMode.
 */
package com.belrito.android.common.calls.controller;

/**
 * The controller's pending number request (see ICallRequestMode).
 */
public class ChooserMode implements ICallRequestMode {

    private boolean modeChooser;
    private int callType;
    private int requestType;
    /**
     * -1 means no call; the two-argument setModeChooser and resetModeChooser both store it.
     */
    private int callId = -1;

    public ChooserMode() {
    }

    /**
     * Copies the four values once, so later changes to other are not seen here.
     */
    public ChooserMode(ICallRequestMode other) {
        this.modeChooser = other.isModeChooser();
        this.callType = other.getCallType();
        this.requestType = other.getRequestType();
        this.callId = other.getCallId();
    }

    public void setModeChooser(int callType, int requestType) {
        setModeChooser(callType, requestType, -1);
    }

    public void setModeChooser(int callType, int requestType, int callId) {
        this.modeChooser = true;
        this.callType = callType;
        this.requestType = requestType;
        this.callId = callId;
    }

    public void resetModeChooser() {
        modeChooser = false;
        callType = 0;
        requestType = 0;
        callId = -1;
    }

    @Override
    public int getCallType() {
        return callType;
    }

    @Override
    public int getRequestType() {
        return requestType;
    }

    @Override
    public int getCallId() {
        return callId;
    }

    @Override
    public boolean isModeChooser() {
        return modeChooser;
    }
}
