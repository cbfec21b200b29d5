package com.belrito.android.common.calls;

import android.text.TextUtils;

import com.belrito.android.helpers.UiUtils;
import com.belrito.android.xsilibrary.contact.Contact;

import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

/**
 * One SIP call of this client as the UI sees it: the engine call id, the remote parties (one
 * contact, or several for a conference), the call state and the hold, mute, video, transfer and
 * conference flags. SipCallManager changes it as engine events arrive.
 */
public class Call {

    /** Outgoing call, ringing at the remote side. */
    public static final int STATE_OUTGOING = 1;
    /** Incoming call ringing here with no other call. */
    public static final int STATE_INCOMING = 2;
    /** Call answered on both sides. */
    public static final int STATE_ACCEPTED = 3;
    /** Incoming call waiting while another call is current. */
    public static final int STATE_WAITING = 4;

    private int id;
    private int state;
    private boolean video;
    private final boolean outgoing;
    private final Vector<Contact> remoteContacts = new Vector<Contact>();
    private String paiName;
    private String paiNumber;
    private String displayName = "";
    private String displayNumber = "";
    private String securityLevel;
    private Date startTime;

    private boolean onHold;
    private boolean remoteHold;
    private boolean muted;
    private boolean earlyMedia;
    private boolean handover;
    private boolean terminated;
    private boolean completedElsewhere;

    private boolean conference;
    private boolean pendingConference;
    private boolean pendingParticipant;

    /** Id of the call this consult call will be transferred to; -1 for a normal call. */
    private int transferTalkFirstId = -1;
    private final boolean fac;
    private final boolean testCall;
    private final String originalDialedNumber;
    private final ArrayList<String> waitingDTMFs;

    /**
     * An incoming call (state 2, or 4 while another call is current).
     */
    public Call(int id, Contact contact, int state, boolean video, String securityLevel) {
        this(id, contact, state, video, -1, false, securityLevel, null, false, null);
    }

    /**
     * A call; state 1 makes it outgoing.
     *
     * @param transferTalkFirstId id of the call this one consults for a talk-first transfer, or -1
     * @param fac true for a feature access code call
     * @param waitingDTMFs DTMF strings to send once the call is answered (may be null)
     * @param testCall true for a call to a test (UC) address
     * @param originalDialedNumber the number as the user dialled it
     */
    public Call(int id, Contact contact, int state, boolean video, int transferTalkFirstId, boolean fac,
            String securityLevel, ArrayList<String> waitingDTMFs, boolean testCall, String originalDialedNumber) {
        this.id = id;
        this.state = state;
        this.video = video;
        this.outgoing = state == STATE_OUTGOING;
        this.transferTalkFirstId = transferTalkFirstId;
        this.fac = fac;
        this.securityLevel = securityLevel;
        this.waitingDTMFs = waitingDTMFs;
        this.testCall = testCall;
        this.originalDialedNumber = originalDialedNumber;
        if (contact != null) {
            remoteContacts.add(contact);
        }
        updateDisplayInformation();
    }

    public int getId() {
        return id;
    }

    public int getState() {
        return state;
    }

    public boolean isOutgoing() {
        return outgoing;
    }

    public boolean isVideo() {
        return video;
    }

    public void setVideo(boolean video) {
        this.video = video;
    }

    public boolean isFAC() {
        return fac;
    }

    public boolean isTestCall() {
        return testCall;
    }

    /**
     * The number as dialled for an outgoing call, the caller's number for an incoming one.
     */
    public String getOriginalDialedNumber() {
        if (originalDialedNumber != null) {
            return originalDialedNumber;
        }
        return paiNumber != null ? paiNumber : "";
    }

    public String getSecurityLevel() {
        return securityLevel;
    }

    public void setSecurityLevel(String securityLevel) {
        this.securityLevel = securityLevel;
    }

    /**
     * The moment the call was answered; null before that.
     */
    public Date getStartTime() {
        return startTime;
    }

    // -- state ---------------------------------------------------------------------------------

    /**
     * The call is answered: it becomes accepted and its clock starts.
     */
    public void startCall() {
        state = STATE_ACCEPTED;
        earlyMedia = false;
        handover = false;
        if (startTime == null) {
            startTime = new Date();
        }
    }

    public void startEarlyMedia() {
        earlyMedia = true;
    }

    public boolean isEarlyMedia() {
        return earlyMedia;
    }

    /**
     * A waiting call whose other call ended rings as a normal incoming call.
     */
    public void updateIncoming() {
        if (state == STATE_WAITING) {
            state = STATE_INCOMING;
        }
    }

    public boolean isAccepted() {
        return state == STATE_ACCEPTED;
    }

    public boolean isAcceptedOrEarlyMedia() {
        return isAccepted() || earlyMedia;
    }

    public void startHandover() {
        handover = true;
    }

    public boolean isAcceptedOrHandover() {
        return isAccepted() || handover;
    }

    public void terminateCall() {
        terminated = true;
    }

    public boolean isTerminated() {
        return terminated;
    }

    public void completeElsewhere() {
        completedElsewhere = true;
    }

    public boolean isCompletedElsewhere() {
        return completedElsewhere;
    }

    // -- hold and mute -------------------------------------------------------------------------

    public void holdCall() {
        onHold = true;
    }

    public void remoteHoldCall() {
        remoteHold = true;
    }

    /**
     * Clears both the local and the remote hold.
     */
    public void resumeCall() {
        onHold = false;
        remoteHold = false;
    }

    public boolean isOnHold() {
        return onHold;
    }

    public boolean isRemoteHold() {
        return remoteHold;
    }

    public void muteCall() {
        muted = true;
    }

    public void unmuteCall() {
        muted = false;
    }

    public boolean isMuted() {
        return muted;
    }

    // -- transfer and DTMF ---------------------------------------------------------------------

    public boolean isTransferTalkFirst() {
        return transferTalkFirstId != -1;
    }

    public int getTransferTalkFirstId() {
        return transferTalkFirstId;
    }

    public void transferCompleted() {
        transferTalkFirstId = -1;
    }

    /**
     * The consult leg of a talk-first transfer lost its partner and is a normal call again.
     */
    public void transformToNormalCall() {
        transferTalkFirstId = -1;
    }

    public boolean hasWaitingDTMFs() {
        return waitingDTMFs != null && !waitingDTMFs.isEmpty();
    }

    public ArrayList<String> getWaitingDTMFs() {
        return waitingDTMFs;
    }

    // -- conference ----------------------------------------------------------------------------

    public void initConference() {
        pendingConference = true;
    }

    /**
     * The conference was not created: the participants added for it are dropped again.
     */
    public void initConferenceFailed() {
        pendingConference = false;
        if (!conference) {
            while (remoteContacts.size() > 1) {
                remoteContacts.remove(remoteContacts.size() - 1);
            }
            updateDisplayInformation();
        }
    }

    /**
     * The engine created the conference: the call now goes by the conference id.
     */
    public void startConference(int conferenceId) {
        id = conferenceId;
        conference = true;
        pendingConference = false;
        updateDisplayInformation();
    }

    public boolean isConference() {
        return conference;
    }

    public boolean isPendingConference() {
        return pendingConference;
    }

    public void setPendingParticipant() {
        pendingParticipant = true;
    }

    public void resetPendingParticipant() {
        pendingParticipant = false;
    }

    public boolean isPendingParticipant() {
        return pendingParticipant;
    }

    // -- remote parties ------------------------------------------------------------------------

    public Contact getCallContactInfo() {
        return remoteContacts.isEmpty() ? null : remoteContacts.get(0);
    }

    public Vector<Contact> getRemoteContactInfosList() {
        return remoteContacts;
    }

    public void addRemoteContactInfo(Contact contact) {
        if (contact != null) {
            remoteContacts.add(contact);
        }
    }

    /**
     * Removes the participant whose number is the user part of the given address.
     */
    public void removeRemoteContactInfo(String uri) {
        String number = UiUtils.getUserPart(uri);
        for (int i = remoteContacts.size() - 1; i > 0; i--) {
            Contact contact = remoteContacts.get(i);
            if (TextUtils.equals(contact.getMobile(), number)
                    || TextUtils.equals(contact.getPrimaryNumber(), number)) {
                remoteContacts.remove(i);
                return;
            }
        }
    }

    public Contact getLastConferenceContact() {
        return remoteContacts.isEmpty() ? null : remoteContacts.get(remoteContacts.size() - 1);
    }

    /**
     * The name and number the network asserted for the remote party.
     */
    public void setPaiName(String paiName) {
        this.paiName = paiName;
    }

    public void setPaiNumber(String paiNumber) {
        this.paiNumber = paiNumber;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDisplayNumber() {
        return displayNumber;
    }

    /**
     * Recomputes the shown name and number from the remote contacts and the asserted identity. A
     * found contact name wins over the asserted name, which wins over the number. A conference
     * shows its participants' names.
     */
    public void updateDisplayInformation() {
        if (conference) {
            StringBuilder names = new StringBuilder();
            for (Contact contact : remoteContacts) {
                if (names.length() > 0) {
                    names.append(", ");
                }
                names.append(labelOf(contact, null));
            }
            displayName = names.toString();
            displayNumber = "";
            return;
        }
        Contact contact = getCallContactInfo();
        String number = !TextUtils.isEmpty(paiNumber) ? paiNumber
                : contact != null ? contact.getPrimaryNumber() : "";
        displayNumber = number != null ? number : "";
        displayName = contact != null ? labelOf(contact, paiName) : "";
        if (TextUtils.isEmpty(displayName)) {
            displayName = !TextUtils.isEmpty(paiName) ? paiName : displayNumber;
        }
    }

    private static String labelOf(Contact contact, String assertedName) {
        if (!TextUtils.isEmpty(contact.getSortKey())) {
            return contact.getSortKey();
        }
        String given = contact.getGivenName();
        String family = contact.getFamilyName();
        String name = ((given != null ? given : "") + " " + (family != null ? family : "")).trim();
        if (!TextUtils.isEmpty(name)) {
            return name;
        }
        if (!TextUtils.isEmpty(assertedName)) {
            return assertedName;
        }
        return contact.getPrimaryNumber();
    }
}
