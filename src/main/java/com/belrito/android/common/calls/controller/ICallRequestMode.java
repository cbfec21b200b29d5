package com.belrito.android.common.calls.controller;

/**
 * What the number chooser was opened for: the call type (2 SIP, 1 XSI), the request (1 new
 * call, 2 transfer, 3 conference) and the call it applies to.
 */
public interface ICallRequestMode {

    int getCallType();

    int getRequestType();

    int getCallId();

    /**
     * True while a number is being chosen for a request.
     */
    boolean isModeChooser();
}
