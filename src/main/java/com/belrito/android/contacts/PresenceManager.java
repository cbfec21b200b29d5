/*
 * Holds the user's own presence code and status message. They change through local actions,
 * incoming presence packets and the login session, and every StatusObserver is told after each
 * change. Codes -1000 and -500 block the resync, away and idle paths. With aggregated presence on,
 * setPresenceWithRemote sends the change through a UmsClient and updates local state only in a
 * callback thread when the success code arrives. Otherwise it saves through the sip manager and
 * updates state at once. Listeners therefore run on whichever thread made the change, including
 * those worker threads.
 */
package com.belrito.android.contacts;

import android.text.TextUtils;

import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;

import uk.co.hihi.connect.R;

import com.belrito.android.helpers.AppInfo;
import com.belrito.android.support.ToastHelper;
import com.belrito.ums.UmsClient;
import com.welmelin.android.common.display.PresenceUtils;

public class PresenceManager
{
    /**
     * Starts at -1000, the value reset restores and isOffline checks. It is package-visible and is
     * also written from the UMS callback threads.
     */
    int presenceCode = -1000;

    /**
     * Starts empty, but can become null when a null message or packet status is stored.
     */
    private String statusMessage = "";
    /**
     * Duplicates are allowed because addListener does not check, so one observer can be notified
     * more than once per change.
     */
    private ArrayList<StatusObserver> listeners = new ArrayList<StatusObserver>();
    private LocationInfo geoLocation;

    private ClientCommonApplication app;

    /**
     * Without an active profile the code stays -1000 and the message stays empty.
     */
    public PresenceManager()
    {
        this.app = ClientCommonApplication.getInstance();

        // Use information in the user's session profile if available
        if (this.app.isSipProfileActive())
        {
            loadFromSession();
        }
    }

    /**
     * Reloads the session values, tells the listeners, then pushes the reloaded code and message
     * back through updateStatus.
     */
    public final void resyncPresence()
    {
        if (this.presenceCode != -500 && this.presenceCode != -1000
            && this.app.isSipProfileActive())
        {
            loadFromSession();
            notifyListeners();
            pushPresence(this.presenceCode, this.statusMessage);
        }
    }

    /**
     * Code 80 is one of the codes isAway accepts. The call is skipped when aggregated presence is
     * on or while the code is -500 or -1000.
     */
    public final void setAwayIfIdle()
    {
        if (!ClientCommonApplication.getInstance().getSipManager().isAggregatedPresenceEnabled()
            && (this.presenceCode != -500 && this.presenceCode != -1000))
        {
            applyPresence(80, this.statusMessage);
        }
    }

    public final void resumeIfOnline()
    {
        if (!ClientCommonApplication.getInstance().getSipManager().isAggregatedPresenceEnabled()
            && this.app.isSipProfileActive())
        {
            resyncPresence();
        }
    }

    /**
     * Code -5 counts as online in isOnline. Unlike setAwayIfIdle, this call does not check
     * aggregated presence.
     */
    public final void setIdleStatus()
    {
        if (this.presenceCode != -500 && this.presenceCode != -1000)
        {
            applyPresence(-5, this.statusMessage);
        }
    }

    /**
     * Calls the new observer at once so it can read the current state without waiting for a
     * change.
     */
    public final void addListener(StatusObserver listener)
    {
        this.listeners.add(listener);
        listener.onStatusChanged();
    }

    /**
     * Removes one registration of the listener so it is no longer notified.
     */
    public final void removeListener(StatusObserver listener)
    {
        this.listeners.remove(listener);
    }

    /**
     * With aggregated presence, isRemote chooses what is sent: true sends the show code, and false
     * sends the free-text message.
     */
    public final void setPresenceWithRemote(final int code, final String message, boolean isRemote)
    {
        if (this.app.getSipManager().isAggregatedPresenceEnabled())
        {
            if (isRemote)
            {

                try
                {
                    UmsClient ums = this.app.getPushManager().getEmergencyListener();

                    String deviceId = AppInfo.getDeviceId();

                    // The result is handled on a new thread. Only a status code equal to "0200001"
                    // stores the new code; any other result shows an error toast and notifies the
                    // listeners.
                    UmsClient.UmsCallback callback = new UmsClient.UmsCallback()
                    {

                        @Override
                        public void onResult(int emcCode, final UmsClient.UmsStatus status, Object responseCode)
                        {
                            new Thread() {

                                @Override
                                public void run()
                                {
                                    // "0200001" is the success result of the request
                                    if (status != null && "0200001".equals(status.code))
                                    {
                                        PresenceManager.this.presenceCode = code;
                                        notifyListeners();

                                    }
                                    else
                                    {
                                        showErrorToast(R.string.aggregated_presence_set_error);
                                    }
                                };

                            }.start();
                        }
                    };

                    // -30 sends show value 0, 100 sends 1, and 0 or -10 delete the show. Any other
                    // code sends nothing and leaves res true, so neither a toast nor a listener
                    // update follows.
                    boolean res = true;
                    switch (code)
                    {
                        case -30:
                            res = ums.setShow(deviceId, 0, code, callback);
                            break;
                        case 100:
                            res = ums.setShow(deviceId, 1, code, callback);
                            break;

                        case 0:
                        case -10:
                            res = ums.deleteShow(deviceId, callback);
                            break;
                    }

                    // A false return from the client shows the error toast at once.
                    if (!res)
                    {
                        showErrorToast(R.string.aggregated_presence_set_error);
                    }

                }
                catch (Exception e)
                {
                    showErrorToast(R.string.aggregated_presence_set_error);
                }

            }
            else
            {
                try
                {
                    UmsClient ums = this.app.getPushManager().getEmergencyListener();

                    String deviceId = AppInfo.getDeviceId();

                    UmsClient.UmsCallback callback = new UmsClient.UmsCallback()
                    {

                        @Override
                        public void onResult(int emcCode, final UmsClient.UmsStatus status, Object responseCode)
                        {
                            new Thread() {

                                @Override
                                public void run()
                                {
                                    if (status != null && "0200001".equals(status.code))
                                    {
                                        setStatusMessage(message);
                                        notifyListeners();

                                    }
                                    else
                                    {
                                        showErrorToast(R.string.aggregated_status_set_error);
                                    }
                                };

                            }.start();
                        }
                    };

                    boolean res = true;
                    // A null or empty message deletes the free text; anything else replaces it.
                    if (TextUtils.isEmpty(message))
                    {
                        res = ums.deleteFreeText(deviceId, callback);
                    }
                    else
                    {
                        res = ums.setFreeText(deviceId, message, callback);
                    }

                    if (!res)
                    {
                        showErrorToast(R.string.aggregated_status_set_error);
                    }

                }
                catch (Exception e)
                {
                    showErrorToast(R.string.aggregated_status_set_error);
                }

            }

            // In the aggregated path, local fields change only in the callbacks, so the common
            // update below is skipped.
            return;

        }
        else
        {
            // Without chat support only a toast is shown, yet the code and message below are still
            // updated locally.
            if (ClientCommonApplication.hasFunctionChat2())
            {
                this.app.getSipManager().saveStatus(code, message);

            }
            else
            {
                ToastHelper.show(this.app, this.app.getString(R.string.xmpp_not_available));
            }
        }

        this.presenceCode = code;
        setStatusMessage(message);
        notifyListeners();
    }

    /**
     * Shows an error toast and notifies the listeners.
     * 
     * @param messageId
     *            - id to a string to be displayed on a toast
     */
    private void showErrorToast(final int messageId)
    {
        // The listeners are told even though nothing changed, so a screen can show the state as it
        // still stands.
        ToastHelper.show(this.app, this.app.getString(messageId));
        notifyListeners();
    }

    /**
     * A missing mode is read as available. The mode's ordinal, the packet type's name and the
     * priority together give the code. Only the first geoloc extension is used, and a packet
     * without one clears any earlier location.
     */
    public final void onPresencePacket(Presence presencePacket)
    {
        Presence.Mode presenceMode = presencePacket.getMode();
        if (presenceMode == null)
        {
            presenceMode = Presence.Mode.available;
        }

        int resource = presenceMode.ordinal();
        String presenceStatus = presencePacket.getType() == null ? null : presencePacket.getType().name();
        setStatusMessage(presencePacket.getStatus());

        this.presenceCode = PresenceUtils.resolvePresenceCode(presencePacket.getPriority(),
                                                              presenceStatus, resource);

        // parse geoloc extension
        LocationInfo geoLocation = null;

        for (PacketExtension ext : presencePacket.getExtensions())
        {
            if (ext.getElementName().equals("geoloc"))
            {
                // The geoloc extension must be a DefaultPacketExtension; any other type throws
                // ClassCastException here.
                geoLocation = new LocationInfo((DefaultPacketExtension) ext);
                break;
            }
        }

        this.geoLocation = geoLocation;

        notifyListeners();
    }

    /**
     * The push happens before the local update and is skipped without an active profile, but the
     * local code, message and listeners are updated either way.
     */
    private void applyPresence(int resource, String extendedPresence)
    {
        pushPresence(resource, extendedPresence);
        this.presenceCode = resource;
        setStatusMessage(extendedPresence);
        notifyListeners();
    }

    public final int getPresenceCode()
    {
        return this.presenceCode;
    }

    /**
     * A code outside every set below, such as -500, makes isBusy, isOnline, isOffline and isAway
     * all return false.
     */
    public final boolean isBusy()
    {
        return this.presenceCode == -30
               || this.presenceCode == -100;
    }

    public final boolean isOnline()
    {
        return this.presenceCode == 0 || this.presenceCode == -20
               || this.presenceCode == -10
               || this.presenceCode == -5;
    }

    public final boolean isOffline()
    {
        return this.presenceCode == -1000;
    }

    public final boolean isAway()
    {
        return this.presenceCode == 100 || this.presenceCode == 98
               || this.presenceCode == 110 || this.presenceCode == 108
               || this.presenceCode == 80 || this.presenceCode == 78
               || this.presenceCode == 60 || this.presenceCode == 58
               || this.presenceCode == -75;
    }

    public final String getStatusMessage()
    {
        return this.statusMessage;
    }

    /**
     * Returns an empty string, not null, when no location was received.
     */
    public final String getGeoLocationText()
    {
        if (this.geoLocation != null)
        {
            return this.geoLocation.getDisplayText();
        }

        return "";
    }

    public final void reload()
    {
        loadFromSession();
        notifyListeners();
    }

    public final void reset()
    {
        this.presenceCode = -1000;
        notifyListeners();
    }

    /**
     * Without chat support nothing changes. Otherwise the login code becomes the presence code and
     * the username is stored as the status message.
     */
    private void loadFromSession()
    {
        if (ClientCommonApplication.hasFunctionChat2())
        {
            XmppManager xmppMgr = this.app.getSipManager();
            this.presenceCode = xmppMgr.getLoginCode();
            setStatusMessage(xmppMgr.getUsername());
        }
    }

    /**
     * Sends nothing without an active profile.
     */
    private void pushPresence(int resource, String extendedPresence)
    {
        if (this.app.isSipProfileActive())
        {
            this.app.getSipManager().updateStatus(resource, extendedPresence);
        }
    }

    /**
     * Observers are called in registration order. An observer must not add or remove observers
     * inside onStatusChanged, since the ArrayList iterator would throw
     * ConcurrentModificationException.
     */
    void notifyListeners()
    {
        for (StatusObserver listener : this.listeners)
        {
            listener.onStatusChanged();
        }
    }

    /**
     * Keeps at most 160 characters; for example, a 200-character status is cut to its first 160,
     * and null is stored as null.
     */
    private void setStatusMessage(String value)
    {
        if (value != null && value.length() > 160)
        {
            this.statusMessage = value.substring(0, 160);

        }
        else
        {
            this.statusMessage = value;
        }
    }

    /** The presence code, as the presence screen calls it. */
    public final int getPresenceState()
    {
        return getPresenceCode();
    }
}
