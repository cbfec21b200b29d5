// Stand-in for the native XSI client library (xsicore): the callback interface of its event channel,
// written from its one implementer in this project (XsiCallManager).
package com.belrito.xsicore;

import com.belrito.rest.Variant;

public interface IXsiEventCallback {

    void onEventChannelOpened();

    void onEventChannelClosed();

    void onEventChannelOpenFailed();

    /**
     * @param eventName the event type, e.g. "xsi:CallHeldEvent"
     * @param eventData the event's data element as a property map
     */
    void onEventReceived(String eventName, Variant eventData);
}
