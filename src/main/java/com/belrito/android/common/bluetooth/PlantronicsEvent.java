package com.belrito.android.common.bluetooth;

import java.util.HashMap;
import java.util.Map;

/**
 * Plantronics-specific event.
 */
final class PlantronicsEvent {

    private static String BUTTON_TYPE = "BUTTON";

    /* The name of the event. */
    private String eventName;

    /* Additional params for the event. */
    private Map<String, Object> params;

    /**
     * Instantiates a new Plantronics event.
     *
     * @param o Object array with the event name in the first index, followed
     *          by the event params
     */
    PlantronicsEvent(Object[] o) {
        params = new HashMap<String, Object>();
        // o[0] must be a String. A null array, an empty array or a wrong type throws here.
        this.eventName = (String) o[0];

        // Button events need at least three elements: name, button id and press type.
        if (BUTTON_TYPE.equals(eventName)) {
            params.put("buttonId", o[1]);
            params.put("pressType", o[2]);
        }
    }

    /**
     * Gets the event by converting information into a single headset event
     * code.
     *
     * @return the event code, or -1 if not handled
     */
    public int getEventCode() {
        // Headset connected.
        if ("HEADSET_CONNECTED".equals(eventName) || "DON".equals(eventName) || "CONNECTED".equals(eventName)) {
            return 1;
        }

        // Headset disconnected.
        else if ("HEADSET_DISCONNECTED".equals(eventName) || "DOFF".equals(eventName)) {
            return 2;
        }

        // Various headset button actions.
        else if (BUTTON_TYPE.equals(eventName)) {
            // The button id and the press type must both be Integers.
            int button = (Integer) params.get("buttonId");
            int action = (Integer) params.get("pressType");

            // Volume buttons.
            if (4 == button) {
                return 3;
            } else if (5 == button) {
                return 4;
            }

            // Call button: press or long press.
            else if (2 == button) {
                if (1 == action) {
                    return 7;
                } else if (2 == action) {
                    return 8;
                }
            }
        }
        return -1;
    }

    @Override
    public String toString() {
        return "PlantronicsEvent " + eventName;
    }
}
