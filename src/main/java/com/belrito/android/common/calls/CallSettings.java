package com.belrito.android.common.calls;

import android.content.Context;
import android.text.TextUtils;

import com.belrito.android.helpers.StringUtils;
import com.belrito.android.xsilibrary.core.AccountState;
import com.belrito.android.xsilibrary.core.CallAppearance;
import com.belrito.android.xsilibrary.core.CallAppearanceState;
import com.belrito.android.xsilibrary.core.UserProfile;
import com.belrito.android.xsilibrary.core.Version;

import uk.co.hihi.connect.R;

import java.util.ArrayList;

/**
 * The signed-in user's calling state for this session: own phone number, the server's BroadWorks
 * version, the Mobility and Anywhere data read from XSI, and the chosen outgoing call option
 * (0 call-through, 1 call-back, 2 mobile, 3 VoIP, 4 ask, 5 video). clear() drops it all at
 * sign-out.
 */
public final class CallSettings {

    private static final CallSettings INSTANCE = new CallSettings();

    private String ownPhoneNumber;
    private Version broadWorksVersion;
    private UserProfile mobilityData;
    private CallAppearanceState anywhereData;
    private boolean serviceInfoLoaded;
    private boolean hasRemoteOffice;
    private boolean hasVoiceMail;
    private boolean identityEnabled;
    private boolean myTelephoneNumberShown;
    private boolean voipOverCellular;
    /** The user's choice; -1 until the user picks one. */
    private int outgoingCallOption = -1;
    /** The configured default option (config default-call-type), VoIP when none is given. */
    private int outgoingCallOptionDefault = 3;

    private CallSettings() {
    }

    public static CallSettings getInstance() {
        return INSTANCE;
    }

    /**
     * Forgets everything learned in this session.
     */
    public synchronized void clear() {
        ownPhoneNumber = null;
        broadWorksVersion = null;
        mobilityData = null;
        anywhereData = null;
        serviceInfoLoaded = false;
        hasRemoteOffice = false;
        hasVoiceMail = false;
        identityEnabled = false;
        outgoingCallOption = -1;
    }

    // -- own number ----------------------------------------------------------------------------

    public synchronized String getOwnPhoneNumber() {
        return ownPhoneNumber;
    }

    public synchronized void setOwnPhoneNumber(String ownPhoneNumber) {
        this.ownPhoneNumber = ownPhoneNumber;
    }

    public synchronized void setMyTelephoneNumberShown(boolean shown) {
        this.myTelephoneNumberShown = shown;
    }

    public synchronized boolean isMyTelephoneNumberShown() {
        return myTelephoneNumberShown;
    }

    // -- BroadWorks version --------------------------------------------------------------------

    public synchronized void setBroadWorksVersion(Version version) {
        this.broadWorksVersion = version;
    }

    public synchronized boolean hasBroadworksVersion() {
        return broadWorksVersion != null;
    }

    /**
     * True for release 20 and later.
     */
    public synchronized boolean isBroadWorksVersionAbove20() {
        return broadWorksVersion != null && broadWorksVersion.getMajor() >= 20;
    }

    /**
     * True for release 21 and later.
     */
    public synchronized boolean isBroadWorksVersionAbove21() {
        return broadWorksVersion != null && broadWorksVersion.getMajor() >= 21;
    }

    // -- services ------------------------------------------------------------------------------

    /**
     * Takes over the user's service state read from XSI: Remote Office, Mobility and the
     * Anywhere locations.
     */
    public synchronized void setServiceInfo(AccountState state) {
        if (state == null) {
            return;
        }
        serviceInfoLoaded = true;
        hasRemoteOffice = state.isEnabled();
        mobilityData = state.getProfile();
        CallAppearanceState anywhere = new CallAppearanceState();
        anywhere.setEnabled(state.isCallAppearanceEnabled());
        anywhere.setCallAppearances(new ArrayList<CallAppearance>(state.getCallAppearances()));
        anywhereData = anywhere;
    }

    public synchronized void setHasRemoteOffice(boolean hasRemoteOffice) {
        this.hasRemoteOffice = hasRemoteOffice;
    }

    public synchronized boolean hasRemoteOffice() {
        return hasRemoteOffice;
    }

    public synchronized void setHasVoiceMail(boolean hasVoiceMail) {
        this.hasVoiceMail = hasVoiceMail;
    }

    public synchronized boolean hasVoiceMail() {
        return hasVoiceMail;
    }

    public synchronized void setMobilityData(UserProfile mobilityData) {
        this.mobilityData = mobilityData;
    }

    public synchronized boolean hasMobility() {
        return mobilityData != null && mobilityData.isEnabled();
    }

    /**
     * Whether calls through Mobility may be controlled by the server (the Mobility
     * broadworksCallControl flag).
     */
    public synchronized boolean hasMobilityCallControl() {
        return hasMobility() && mobilityData.isVoiceMail();
    }

    /**
     * The enabled state of the user's mobility identity for the own number.
     */
    public synchronized void setIdentityEnabled(boolean enabled) {
        this.identityEnabled = enabled;
    }

    public synchronized boolean isIdentityEnabled() {
        return identityEnabled;
    }

    public synchronized void setAnywhereData(CallAppearanceState anywhereData) {
        this.anywhereData = anywhereData;
    }

    /**
     * Adds a location the server accepted.
     */
    public synchronized void addLocation(CallAppearance location) {
        anywhereLocations().add(location);
    }

    /**
     * Replaces the location with the given number by its new state.
     */
    public synchronized void updateLocation(String number, CallAppearance location) {
        ArrayList<CallAppearance> locations = anywhereLocations();
        for (int i = 0; i < locations.size(); i++) {
            if (StringUtils.isSameNumber(locations.get(i).getName(), number)) {
                locations.set(i, location);
                return;
            }
        }
        locations.add(location);
    }

    /**
     * Whether calls through the Anywhere location with this number may be controlled by the
     * server (the location's broadworksCallControl flag).
     */
    public synchronized boolean hasAnywhereCallControl(String number) {
        if (anywhereData == null || anywhereData.getCallAppearances() == null) {
            return false;
        }
        for (CallAppearance location : anywhereData.getCallAppearances()) {
            if (StringUtils.isSameNumber(location.getName(), number)) {
                return location.isBroadworksCallControl();
            }
        }
        return false;
    }

    private ArrayList<CallAppearance> anywhereLocations() {
        if (anywhereData == null) {
            anywhereData = new CallAppearanceState();
        }
        if (anywhereData.getCallAppearances() == null) {
            anywhereData.setCallAppearances(new ArrayList<CallAppearance>());
        }
        return anywhereData.getCallAppearances();
    }

    // -- call options --------------------------------------------------------------------------

    /**
     * Call-through needs the user's service state from XSI (the server hands out the number to
     * dial).
     */
    public synchronized boolean canCallThrough() {
        return serviceInfoLoaded;
    }

    /**
     * Call-back needs a number the server can ring: the own number, an Anywhere location or
     * Mobility.
     */
    public synchronized boolean canCallBack() {
        if (!serviceInfoLoaded) {
            return false;
        }
        boolean hasLocation = anywhereData != null && anywhereData.getCallAppearances() != null
                && !anywhereData.getCallAppearances().isEmpty();
        return !TextUtils.isEmpty(ownPhoneNumber) || hasLocation || hasMobility();
    }

    public synchronized int getOutgoingCallOption() {
        return outgoingCallOption != -1 ? outgoingCallOption : outgoingCallOptionDefault;
    }

    public synchronized void setOutgoingCallOption(int option) {
        this.outgoingCallOption = option;
    }

    public synchronized void setOutgoingCallOptionDefault(int option) {
        this.outgoingCallOptionDefault = option;
    }

    public synchronized void setVOIPOverCellularState(boolean enabled) {
        this.voipOverCellular = enabled;
    }

    /**
     * The label for the VoIP-over-cellular setting row.
     */
    public synchronized String getVOIPOverCellularState(Context context) {
        return context.getString(voipOverCellular ? R.string.call_setting_on : R.string.call_setting_off);
    }
}
