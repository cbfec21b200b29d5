/*
 * Models one call reported over XSI: its id, a derived display name and number, an answer time and
 * a state moved between active, held, remote held, alerting and waiting. setName and setAddress
 * both recompute the display pair from the stored name and address, using the CallController
 * context for localized fallback text. Equality and hashing use only the call id, treating null
 * and empty ids as equal.
 */
package com.belrito.android.common.calls.xsi;

import android.text.TextUtils;

import com.belrito.android.helpers.UiUtils;
import com.belrito.android.common.calls.controller.CallController;

import org.belrito.common.resources.ResourceIds;

public class XsiCall {
    private static final String CALL_STATE_ACTIVE = "active";
    private static final String CALL_STATE_HELD = "held";
    private static final String CALL_STATE_REMOTE_HELD = "remote held";
    private static final String CALL_STATE_ALERTING = "alerting";

    /**
     * Internal state codes; isHeld is true for both HELD and REMOTE_HOLD.
     */
    private static final int ACTIVE = 1;
    private static final int HELD = 2;
    private static final int REMOTE_HOLD = 3;
    private static final int ALERTING = 4;
    private static final int WAITING = 5;

    private String callId = "";
    private String name = "";
    private String address = "";
    private String displayName = "";
    private String displayNumber = "";

    /**
     * Stays Long.MAX_VALUE until setAnswerTime is called.
     */
    private long answerTime = Long.MAX_VALUE;

    /**
     * A new call starts ACTIVE.
     */
    private int state = ACTIVE;

    private boolean hasCallControl;

    public XsiCall(String id) {
        this.callId = id;
    }

    /**
     * Each setter passes both stored fields, so the display pair reflects name and address
     * whatever order they are set in.
     */
    public void setName(String name) {
        this.name = name;
        updateDisplayInfo(name, address);
    }

    public void setAddress(String address) {
        this.address = address;
        updateDisplayInfo(name, address);
    }

    /**
     * A non-empty name wins and the address becomes the number; with only an address it becomes
     * the name and the number is blank; with neither the name is the call_unknown text. Example:
     * name "" and address "1234" give displayName from "1234" and displayNumber "".
     */
    private void updateDisplayInfo(String name, String address) {
        if(isConference()) {
            // For a conference the address is replaced by the conference label before the checks,
            // so it shows as the number.
            address = CallController.getInstance().getContext().getString(ResourceIds.String.conference);
        }

        if(!TextUtils.isEmpty(name)) {
            displayName = UiUtils.stripUriParams(name);
            displayNumber = UiUtils.stripUriParams(address);
            return;
        }

        if(!TextUtils.isEmpty(address)) {
            displayName = UiUtils.stripUriParams(address);
            displayNumber = "";
            return;
        }

        displayName = CallController.getInstance().getContext().getString(ResourceIds.String.call_unknown);
        displayNumber = "";
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDisplayNumber() {
        return displayNumber;
    }

    public boolean isConference() {
        return false;
    }

    /**
     * Matching ignores case; any other string, including null, leaves the state unchanged, and
     * WAITING is reached only through waiting().
     */
    public void setState(String state) {
        if(CALL_STATE_ACTIVE.equalsIgnoreCase(state)) {
            this.resume();
        } else if(CALL_STATE_HELD.equalsIgnoreCase(state)) {
            this.hold();
        } else if(CALL_STATE_REMOTE_HELD.equalsIgnoreCase(state)) {
            this.remoteHold();
        } else if(CALL_STATE_ALERTING.equalsIgnoreCase(state)) {
            this.alerting();
        }
    }

    public long getAnswerTime() {
        return answerTime;
    }

    public void setAnswerTime(long answerTime) {
        this.answerTime = answerTime;
    }

    public String getCallId() {
        return callId;
    }

    public boolean isHeld() {
        return state == REMOTE_HOLD || state == HELD;
    }

    public boolean isRemotelyHeld() {
        return state == REMOTE_HOLD;
    }

    public boolean isAlerting() {
        return state == ALERTING;
    }

    public boolean isActive() {
        return state == ACTIVE;
    }

    public boolean isWaiting() {
        return state == WAITING;
    }

    public void hold() {
        this.state = HELD;
    }

    public void resume() {
        this.state = ACTIVE;
    }

    public void alerting() {
        this.state = ALERTING;
    }

    public void remoteHold() {
        this.state = REMOTE_HOLD;
    }

    public void waiting() {
        this.state = WAITING;
    }

    public void setCallControl(boolean hasCallControl) {
        this.hasCallControl = hasCallControl;
    }

    public boolean hasCallControl() {
        return hasCallControl;
    }

    @Override
    public boolean equals(Object obj) {
        if(this == obj) {
            return true;
        }

        if(!(obj instanceof XsiCall)) {
            return false;
        }

        XsiCall call = (XsiCall)obj;
        return isFieldEqual(this.callId, call.callId);
    }

    /**
     * Two empty values (null or "") are equal; otherwise the strings must match exactly. Example:
     * null and "" compare equal.
     */
    private boolean isFieldEqual(String fieldInA, String fieldInB) {
        return TextUtils.isEmpty(fieldInA) && TextUtils.isEmpty(fieldInB) ||
                !TextUtils.isEmpty(fieldInA) && fieldInA.equals(fieldInB);
    }

    @Override
    public int hashCode() {
        // Every empty id hashes to 6887, matching isFieldEqual treating null and "" alike.
        return (TextUtils.isEmpty(callId) ? 0 : callId.hashCode()) + 6887;
    }
}
