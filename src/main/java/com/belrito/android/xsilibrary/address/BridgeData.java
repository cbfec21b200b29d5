package com.belrito.android.xsilibrary.address;

import com.belrito.android.xsilibrary.model.Subscriber;

/**
 * A conference on a MeetMe bridge: the bridge, the conference id (the code it is dialled with),
 * title, type, active flag, start time, its URI on the server and the two PINs.
 */
public final class BridgeData implements Subscriber {

    private final MeetMeBridge bridge;
    private final String conferenceId;
    private final String title;
    private final String type;
    private final boolean active;
    private String timestamp;
    private final String conferenceUri;
    private String moderatorPin;
    private String securityPin;

    public BridgeData(MeetMeBridge bridge, String conferenceId, String title, String type, boolean active,
            String timestamp, String conferenceUri) {
        this.bridge = bridge;
        this.conferenceId = conferenceId;
        this.title = title;
        this.type = type;
        this.active = active;
        this.timestamp = timestamp;
        this.conferenceUri = conferenceUri;
    }

    public final MeetMeBridge getAddress() {
        return bridge;
    }

    /**
     * The bridge with the numbers to dial in.
     */
    public final MeetMeBridge getDialIn() {
        return bridge;
    }

    public final String getConferenceId() {
        return conferenceId;
    }

    /**
     * The name the conference is reached with on the bridge: its conference id.
     */
    public final String getBridgeName() {
        return conferenceId;
    }

    public final String getTitle() {
        return title;
    }

    public final String getType() {
        return type;
    }

    public final boolean isActive() {
        return active;
    }

    public final String getTimestamp() {
        return timestamp;
    }

    public final void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * The conference URI; it holds the owner's user id.
     */
    public final String getNumber() {
        return conferenceUri;
    }

    @Override
    public final String getPath() {
        return MeetMeBridge.pathOf(conferenceUri);
    }

    public final String getModeratorPin() {
        return moderatorPin;
    }

    public final void setModeratorPin(String moderatorPin) {
        this.moderatorPin = moderatorPin;
    }

    public final String getSecurityPin() {
        return securityPin;
    }

    public final void setSecurityPin(String securityPin) {
        this.securityPin = securityPin;
    }
}
