package com.belrito.android.contacts;

import android.text.TextUtils;

import com.belrito.xmpp.android.conference.XmppVCard;
import com.belrito.xmpp.android.base.SortableItem;

/**
 * The contact model class
 * 
 */
public final class XmppContact extends SortableItem {

    /** VCard presence */
    protected XmppVCard presence;

    /** The status. */
    protected int status;

    /** The XMPP uri. */
    protected String uri;

    /** The sip uri. */
    protected String sipUri;

    /** The name */
    protected String name;

    /** Observer */
    private LocationInfo observer;
    
    /** Presence state */
    protected int presenceState = -1000;

    /** Subscription type */
    protected String subscription = "none";

    /**
     * Invalid flag.
     */
    private boolean muted = false;

    private String myRoomId;

    private String myRoomCallId;

    /**
     * Gets the presence state.
     *
     * @return the presence state
     */
    public int getPresenceState() {
        return this.presenceState;
    }

    /**
     * Sets the presence state.
     *
     * @param presenceState
     *            the new presence state
     */
    public void setPresenceState(final int presenceState) {
        // status is overwritten as well, so it follows the latest presence. setStatus alone leaves
        // presenceState unchanged.
        this.presenceState = presenceState;
        this.status = presenceState;
    }

    /**
     * Gets the contact vCard.
     * 
     * @return the vCard
     */
    public XmppVCard getPresence() {
        return this.presence;
    }

    /**
     * Sets the contact vCard.
     * 
     * @param presence
     *            the vCard
     */
    public void setPresence(final XmppVCard presence) {
        this.presence = presence;
    }

    /**
     * Checks if is unknown.
     *
     * @return true, if is unknown
     */
    public boolean isUnknown() {
        // -1000 is the initial presenceState, so this stays true until setPresenceState is given
        // another value.
        return (getPresenceState() == -1000);
    }

    /**
     * Checks if is subscribed to.
     *
     * @return true, if is subscribed to
     */
    public boolean isSubscribedTo() {
        // Only "both" and "to" count as subscribed.
        return ("both".equalsIgnoreCase(subscription) || "to".equalsIgnoreCase(subscription));
    }

    /**
     * Checks if is unsubscribed.
     *
     * @return true, if is unsubscribed
     */
    public boolean isUnsubscribed() {
        // Null or empty counts as unsubscribed. Values such as "requested" are neither subscribed
        // nor unsubscribed.
        if (TextUtils.isEmpty(subscription)) {
            return true;
        }
        return ("none".equalsIgnoreCase(subscription) || "from".equalsIgnoreCase(subscription));
    }

    /**
     * Checks if the subscription is requested.
     *
     * @return true, if is requested
     */
    public boolean isRequested() {
        return ("requested".equalsIgnoreCase(subscription));
    }

    @Override
    public String getKey() {
        // A non-empty label takes precedence over uri as the sort key.
        if (!TextUtils.isEmpty(label)) {
            return label;
        }
        return uri;
    }

    @Override
    public int hashCode() {
        // 629 = 37 * 17. Contacts with a null uri all hash to 37, which matches equals treating
        // two null uris as equal.
        int result = 37;
        if (uri != null) {
            result = 629 + uri.hashCode();
        }
        return result;
    }

    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof XmppContact)) {
            return false;
        }
        if (uri == null) {
            return ((XmppContact) o).uri == null;
        } else {
            return uri.equals(((XmppContact) o).uri);
        }
    }

    @Override
    public int compareTo(final Object o) {
        if (!(o instanceof XmppContact)) {
            return 1;
        }
        final XmppContact another = (XmppContact) o;
        // The same uri ignoring case compares as 0 before the keys are looked at.
        if (uri != null && uri.equalsIgnoreCase(another.uri)) {
            return 0;
        }

        final String key = getKey();
        final String aKey = another.getKey();
        // An empty key sorts before any non-empty key, and two empty keys compare as equal.
        if (TextUtils.isEmpty(key)) {
            if (TextUtils.isEmpty(aKey)) {
                return 0;
            } else {
                return -1;
            }
        }
        if (TextUtils.isEmpty(aKey)) {
            return 1;
        }
        int value = key.compareToIgnoreCase(aKey);
        // Keys equal apart from case are ordered case-sensitively to keep their order fixed.
        if (value == 0) {
            value = key.compareTo(aKey);
        }
        return value;
    }

    @Override
    public String toString() {
        return "XMPPContact [URI=" + uri + ", sipuri=" + sipUri + ", name=" + label + ", status=" + status + 
                ", subscriptionType=" + subscription + ", xmppPresenceState=" + presenceState + 
                ", myRoomId=" + myRoomId + ", myRoomCallId=" + myRoomCallId + "]";
    }

    public void setSubscription(String subscription) {
        this.subscription = subscription;
    }

    public void setObserver(final LocationInfo observer) {
        this.observer = observer;
    }

    public LocationInfo getObserver() {
        return observer;
    }

    public void setSipUri(String sipUri) {
        this.sipUri = sipUri;    
    }

    @Override
    public String getType() {
        // The type reported for sorting is the sip uri.
        return sipUri;
    }

    public String getUri() {
        return uri;
    }

    public String getNameOrEmpty() {
        // Never returns null.
        if (name != null) {
            return name;
        }

        return "";
    }
    
    public int getStatus() {
        return status;
    }
    
    public void setName(String name) {
        this.name = name;
        
    }
    
    public void setStatus(int status) {
        this.status = status;
    }

    public void setUri(String uri) {
        // Lowercased on set, so equals and hashCode match uris regardless of case. A null argument
        // throws here.
        this.uri = uri.toLowerCase();     
    }

    @Override
    public boolean isInvalid() {
        // Reports the muted flag.
        return muted;
    }

    /**
     * Sets the invalid flag.
     * 
     * @param muted
     *            the flag
     */
    public void setMuted(final boolean muted) {
        this.muted = muted;
    }

    /**
     * @return the myRoomId
     */
    public String getMyRoomId() {
        return myRoomId;
    }

    /**
     * @param myRoomId the myRoomId to set
     */
    public void setMyRoomId(String myRoomId) {
        this.myRoomId = myRoomId;
    }

    /**
     * @return the myRoomCallId
     */
    public String getMyRoomCallId() {
        return myRoomCallId;
    }

    /**
     * @param myRoomCallId the myRoomCallId to set
     */
    public void setMyRoomCallId(String myRoomCallId) {
        this.myRoomCallId = myRoomCallId;
    }

    // ---- names used by the chat and contact screens ----

    public String getJid() {
        return uri;
    }

    public void setJid(String jid) {
        setUri(jid);
    }

    public String getNickname() {
        return name;
    }

    public void setDisplayName(String displayName) {
        setName(displayName);
    }

    public void setTitle(String title) {
        setName(title);
    }

    public void setPriority(int priority) {
        setPresenceState(priority);
    }

    public String getRoomUri() {
        return myRoomId;
    }
}
