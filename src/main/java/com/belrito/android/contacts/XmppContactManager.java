/*
 * Keeps the app's list of XMPP contacts and the presence roster (an ExtendedPresenceManager) that
 * goes with it. Contacts come from the XmppManager's service entries and are indexed by bare JID
 * in contactsByJid, with a sorted copy in contacts and a room-id index in roomContacts. Incoming
 * presence packets, vCard updates and roster swaps change these entries and set the hidden flag on
 * matching roster Contacts. Compound updates run under the shared lock object, and listeners are
 * notified after it. refreshContacts and removeContacts run on one background thread, while the
 * other entry points run on the caller's thread.
 */
package com.belrito.android.contacts;

import android.text.TextUtils;

import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.common.listeners.ChatEventListener;
import com.belrito.android.common.listeners.ContactListener;
import com.belrito.android.helpers.StringUtils;
import com.belrito.android.support.Logger2;
import com.belrito.android.support.ToastHelper;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.xmpp.android.base.SortableItem;
import com.belrito.xmpp.android.conference.XmppVCard;
import com.belrito.xmpp.android.extended.Contact;
import com.belrito.xmpp.android.extended.ContactGroup;
import com.belrito.xmpp.android.extended.ExtendedPresenceManager;
import com.belrito.xmpp.android.model.ServiceInfo;
import com.welmelin.android.common.display.DisplayNames;
import com.welmelin.android.common.display.PresenceUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.c.c;
import org.jivesoftware.smack.c.g;
import org.jivesoftware.smack.c.h;

import uk.co.hihi.connect.R;

public class XmppContactManager {

    /** log tag definition. */
    private static final String logTag = Logger2.getTag(XmppContactManager.class);

    /**
     * A single worker thread, so jobs from refreshContacts and removeContacts run one at a time in
     * submit order and never overlap each other.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    public XmppContactManager() {
        Logger2.verbose(logTag, "XMPPContactManager()#");
    }

    /**
     * Guards compound updates that touch contacts, contactsByJid and roster together. The
     * synchronized wrappers only make single calls atomic, so iterating contacts or reading and
     * then writing the maps must happen inside this lock.
     */
    private final Object lock = new Object();
    /**
     * Lookup by bare JID. getContact lowercases its argument and drops any "/resource" before
     * looking it up here, while loadContacts2 stores keys as the URI that createContact built.
     */
    protected final Map<String, XmppContact> contactsByJid = Collections.synchronizedMap(new HashMap<String, XmppContact>());
    /**
     * Maps a room id taken from a contact's vCard to that contact. handleMyRoomData fills it, and
     * clearAll2 leaves it as it is.
     */
    protected final Map<String, XmppContact> roomContacts = Collections.synchronizedMap(new HashMap<String, XmppContact>());

    /**
     * The same XmppContact objects as contactsByJid, kept sorted by their natural order after each
     * bulk change. getContacts copies it in the default roster mode.
     */
    protected final List<XmppContact> contacts = Collections.synchronizedList(new ArrayList<XmppContact>());

    private XmppManager xmppManager;
    /**
     * Copy-on-write lists, so a listener may add or remove itself during a callback without
     * breaking the iteration in progress.
     */
    protected final List<ContactListener> contactListeners = new CopyOnWriteArrayList<>();
    protected final List<ChatEventListener> contactChangedListeners = new CopyOnWriteArrayList<>();

    /**
     * Replaced wholesale by setRoster and clearAll2. Readers such as getPresence and getRoster
     * take it without the lock, so they may see either the old or the new instance.
     */
    private ExtendedPresenceManager roster = new ExtendedPresenceManager();

    {
        // Runs before the constructor body, so xmppManager is set as soon as the object exists.
        xmppManager = ClientCommonApplication.getInstance().getSipManager();
    }

    /**
     * Rebuilds the contact list from the XmppManager's entries. When loadContacts2 returns null
     * (no active SIP profile), the current list and listeners are left untouched. Chats reload
     * after the swap so they can resolve the new contact objects.
     */
    public final void loadCachedContacts() {
        Logger2.verbose(logTag, "loadCashedContactList()#started");
        final List<XmppContact> newList = loadContacts2();
        if (newList == null)
            return;

        synchronized (lock) {
            contacts.clear();
            contacts.addAll(newList);
            Collections.sort(contacts);
        }

        ChatManager.getInstance().reloadChats();

        notifyContactsChanged();
        Logger2.debug(logTag, "loadCashedContactList()#finished");
    }

    /**
     * Runs on the worker thread, so it returns at once. A JID whose details come back null is
     * skipped without removing its existing contact. Sorting and one onContactsChanged call follow
     * the whole batch.
     */
    public final void refreshContacts(final Collection<String> jids) {
        executor.execute(new Runnable() {
            @Override
            public final void run() {
                for (String itemJid : jids) {
                    final ServiceInfo remoteInfo = xmppManager.getContactDetails(itemJid);
                    if (remoteInfo != null) {
                        updateOrAddContact(remoteInfo, itemJid);
                    }
                }

                synchronized (lock) {
                    Collections.sort(contacts);
                }
                notifyContactsChanged();
            }
        });
    }

    /**
     * Drops each JID from both collections on the worker thread. getContact is applied to the raw
     * JID, so a JID with a resource or upper-case letters still finds its list entry. A JID that
     * is not present simply changes nothing.
     */
    public final void removeContacts(final Collection<String> jids) {
        executor.execute(new Runnable() {
            @Override
            public final void run() {

                synchronized (lock) {
                    for (String itemJid : jids) {
                        contacts.remove(getContact(itemJid));
                        contactsByJid.remove(itemJid);
                    }
                    Collections.sort(contacts);
                }
                notifyContactsChanged();
            }
        });
    }

    /**
     * Runs on the caller's thread. It first removes the contacts in remoteInfos, then updates or
     * creates every entry the XmppManager currently reports. An id that is in both lists is
     * therefore created afresh rather than kept.
     */
    public final void replaceContacts(ArrayList<ServiceInfo> remoteInfos) {
        final List<ServiceInfo> allContacts = xmppManager.getContacts();

        synchronized (lock) {
            for (ServiceInfo removedInfo : remoteInfos) {
                contacts.remove(getContact(removedInfo.getId()));
                contactsByJid.remove(removedInfo.getId());
            }
        }

        for (ServiceInfo changedInfo : allContacts) {
            String itemJid = changedInfo.getId();
            updateOrAddContact(changedInfo, itemJid);
        }
        synchronized (lock) {
            Collections.sort(contacts);
        }

        notifyContactsChanged();
    }

    public final XmppContact getRoomContact(String jid) {
        return roomContacts.get(jid);
    }

    /**
     * Updates an existing contact's title, subscription and SIP URI, or creates and indexes a new
     * one, firing onContactChanged either way. newContact marks the first contact seen while the
     * roster is empty. For a new contact that means the list was empty. For an existing one it
     * means it is the only, invalid entry. When the roster is still empty afterwards,
     * refreshPresence builds roster entries for every contact. The vCard's room lookup runs after
     * the lock is released.
     */
    private void updateOrAddContact(ServiceInfo serviceInstanceInfo, String itemJid) {
        XmppVCard vCard = null;
        synchronized (lock) {
            boolean newContact;
            Logger2.trace(logTag, "updateOrAddContact");
            XmppContact contact = contactsByJid.get(itemJid);
            boolean rosterIsEmpty = roster.getItems().isEmpty();
            if (contact == null) {
                newContact = rosterIsEmpty && contacts.isEmpty();
                contact = createContact(serviceInstanceInfo);
                vCard = xmppManager.getSubscription(contact.getUri());
                contacts.add(contact);
                contactsByJid.put(itemJid, contact);
                notifyContactUpdated(contact);
            } else {
                // Example: an empty roster with one contact whose isInvalid() is true gives
                // newContact == true, while two contacts give false.
                newContact = rosterIsEmpty && contacts.size() == 1 && contact.isInvalid();
                contact.setTitle(serviceInstanceInfo.getTitle());
                contact.setSubscription(serviceInstanceInfo.getUrl());
                contact.setSipUri(serviceInstanceInfo.getCategory());
                initVCard(contact);
                vCard = xmppManager.getSubscription(contact.getUri());
                notifyContactUpdated(contact);

                ArrayList<Contact> entries = roster.findContactsByJid(itemJid);
                if (contact.isInvalid()) {
                    contact.setMuted(false);
                    // An invalid contact gets a roster entry only when the roster already has
                    // items but none for this JID, the roster is compact, and a SIP profile is
                    // active.
                    if (!roster.getItems().isEmpty() && (entries == null || entries.size() == 0) && roster.isCompact() &&
                            ClientCommonApplication.getInstance().isSipProfileActive()) {
                        addPresence(contact, itemJid, true);
                    }
                }
                if (entries != null && entries.size() > 0) {
                    for (Contact entry : entries) {
                        // Each roster entry for this JID is hidden when the contact is subscribed
                        // and not unknown, and shown otherwise.
                        entry.setHidden(contact.isSubscribedTo() && !contact.isUnknown());
                        Logger2.trace(logTag, "presenceChanged for " + itemJid + " isSubscribed " + contact.isSubscribedTo() + " isOffline " + contact.isUnknown());
                    }
                    DisplayNames.sortVCards(roster);
                }
            }
            // the roster may have been filled by the code above, so check it again
            if (roster.getItems().isEmpty() && newContact && roster.isCompact() && ClientCommonApplication.getInstance().isSipProfileActive()) {
                refreshPresence();
            }

        }
        // After the lock is released: if the contact's vCard names a room that has a chat, the
        // chat list is told to redraw.
        if (vCard != null) {
            String roomId = vCard.getOwnRoomId();
            if (ChatManager.getInstance().findChatByXmppUri2(roomId) != null) {
                ChatManager.getInstance().notifyListChanged();
            }
        }
    }

    /**
     * Adds a roster entry for each current contact and then passes the same roster through
     * setRoster. That hides entries, adds missing ones, re-sorts and fires onContactsReloaded.
     */
    public final void refreshPresence() {

        synchronized (lock) {
            for (XmppContact contact : contacts) {
                addPresence(contact, contact.getUri(), false);
            }
        }
        roster.addGroup(new ContactGroup());
        setRoster(roster);
    }

    /**
     * Builds the roster entry outside the lock, since buildPresence may query the XmppManager and
     * XSI, and adds it under the lock. When removePresence is true, the entry and roster are also
     * handed to xmppManager.removeMember.
     */
    private void addPresence(XmppContact contact, String uri, boolean removePresence) {
        Contact presenceContact = buildPresence(contact, uri);
        synchronized (lock) {
            roster.addContact(presenceContact);
        }
        if (removePresence) {
            xmppManager.removeMember(presenceContact, roster);
        }
    }

    /**
     * Builds a roster Contact from an XmppContact. The JID is always added. The nickname becomes
     * the key only when it is non-empty and differs from both uri and
     * org.jivesoftware.smack.f.g.a(uri).
     */
    public static Contact buildPresence(XmppContact contact, String uri) {
        Contact presenceContact = new Contact();

        presenceContact.addJid(uri);

        String title = contact.getNickname();
        if (!TextUtils.isEmpty(title) && !title.equals(uri) && !title.equals(org.jivesoftware.smack.f.g.a(uri))) {
            presenceContact.setKey(title);
        }

        // The SIP number comes from contact.getType(). When that is empty, the subscription
        // vCard's SIP URI is used instead, and the number is left out if both are empty.
        String sipUri = contact.getType();
        ClientCommonApplication app = ClientCommonApplication.getInstance();

        if (TextUtils.isEmpty(sipUri)) {
            XmppVCard vCard = app.getSipManager().getSubscription(uri);
            if (vCard != null) {
                sipUri = vCard.getSipUri();
            }
        }
        if (!TextUtils.isEmpty(sipUri))
            presenceContact.addSipNumber(sipUri);

        // When XSI is enabled, the XSI directory result for this URI fills in further details on
        // the entry.
        if (app.getUserConfig().isXsiEnabled()) {
            XsiClient xsi = app.getXsiManager();
            try {
                DisplayNames.fillVCard(presenceContact, xsi.queryContacts(uri));
            } catch (XsiException e) {
                // details from XSI are optional
            }

        }
        return presenceContact;
    }

    /**
     * Empties the contact collections and starts a fresh roster under the lock. The current
     * listeners get one last onContactsReloaded before both listener lists are cleared, so they
     * must register again afterwards. roomContacts is not cleared here.
     */
    public final void clearAll2() {
        Logger2.info(logTag, "clearAll()#started");

        synchronized (lock) {
            contactsByJid.clear();
            contacts.clear();
            roster = new ExtendedPresenceManager();
        }

        for (ContactListener confListener : contactListeners) {
            confListener.onContactsReloaded();
        }
        contactListeners.clear();
        contactChangedListeners.clear();

        Logger2.info(logTag, "clearAll()#finished");
    }

    /**
     * In MODE_DEFAULT this returns a snapshot of the contact list taken under the lock. In any
     * other mode it returns the roster's items. Either way the caller gets a new list it may
     * change freely.
     */
    public final List<SortableItem> getContacts() {
        if (ExtendedPresenceManager.MODE_DEFAULT == roster.getMode()) {
            synchronized (lock) {
                return new ArrayList<SortableItem>(contacts);
            }
        }
        return new ArrayList<SortableItem>(roster.getItems());
    }

    /**
     * Lowercases both the filter and each member's nick before matching, so the match ignores
     * case. An empty member list yields an empty result.
     */
    public static ArrayList<RoomMember> filterContacts(String filter, List<RoomMember> contacts) {
        ArrayList<RoomMember> result = new ArrayList<>();
        String filterNick = filter.toLowerCase();
        for (RoomMember item : contacts) {
            String nickName = item.getNick().toLowerCase();
            if (StringUtils.matches(nickName, filterNick))
                result.add(item);
        }
        return result;
    }

    /**
     * An item matches on its key first. A roster Contact also matches on its name forms: for first
     * "Ann" and last "Lee" these are "Ann Lee", "Lee Ann", "Lee, Ann" and the hiragana last name
     * followed by the first. Each item is added at most once.
     */
    public final List<SortableItem> searchContacts(String filter) {
        final List<SortableItem> list = Collections.unmodifiableList(getContacts());
        List<SortableItem> result = new ArrayList<>();
        for (SortableItem item : list) {
            if (StringUtils.matches(item.getKey(), filter)) {
                result.add(item);
            } else if (item instanceof Contact) {
                Contact contact = (Contact) item;
                if (StringUtils.matches(contact.getFirstName() + " " + contact.getLastName(), filter) ||
                        StringUtils.matches(contact.getLastName() + " " + contact.getFirstName(), filter) ||
                        StringUtils.matches(contact.getLastName() + ", " + contact.getFirstName(), filter) ||
                        StringUtils.matches((contact.getHiraganaLastName() + contact.getHiraganaFirstName()), filter)) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    /**
     * Reads the current roster without the lock.
     */
    public final Contact getPresence(String contact) {
        return roster.findContact(contact);
    }

    public final XmppContact getContact(String contact) {
        // Normalises to a lowercase bare JID. Example: "Bob@host/phone" becomes "bob@host", which
        // is then looked up in contactsByJid. The argument must not be null.
        String contactJid = contact.toLowerCase();
        int index = contactJid.indexOf('/');
        if (index != -1)
            contactJid = contactJid.substring(0, index != -1 ? index : contactJid.length());

        synchronized (lock) {
            return contactsByJid.get(contactJid);
        }
    }

    /**
     * Returns true when xmppManager.removeContact completes and false when it throws. The
     * exception is logged, not rethrown.
     */
    public final boolean requestSubscription(String toJid) {
        boolean result = false;
        try {
            xmppManager.removeContact(toJid);
            result = true;
        } catch (Exception e) {
            Logger2.error(Logger2.getTag(getClass()), "", e);
            result = false;
        }
        return result;
    }

    /**
     * Calls xmppManager.getContacts() before checking the SIP profile, and returns null without
     * touching any state when no profile is active. Otherwise it indexes each new contact in
     * contactsByJid right away, while the sorted contacts list is replaced later by
     * loadCachedContacts. A null result from the manager gives an empty list, so the caller clears
     * the contact list.
     */
    private List<XmppContact> loadContacts2() {
        Logger2.verbose(logTag, "xmppconnect loadContacts()#started");

        ArrayList<ServiceInfo> contacts = xmppManager.getContacts();

        if (!ClientCommonApplication.getInstance().isSipProfileActive()) {
            Logger2.info(logTag, "xmppconnect loadContacts()#    USER hasn't been authenticated");
            return null;
        }

        List<XmppContact> newList = new ArrayList<>();

        if (contacts != null) {
            for (ServiceInfo contact : contacts) {
                synchronized (lock) {
                    XmppContact xmppContact = createContact(contact);
                    contactsByJid.put(xmppContact.getUri(), xmppContact);
                    newList.add(xmppContact);
                }
            }
        }

        return newList;
    }

    /**
     * Builds a contact from the service entry and its vCard. Observer, presence state, status and
     * name are copied from any contact already stored under the same URI, so a rebuild keeps live
     * presence. It then either adds a roster entry (no entry yet, compact roster, active profile)
     * or updates the hidden flag on the existing entries.
     */
    private XmppContact createContact(ServiceInfo serviceInfo) {
        Logger2.trace(logTag, "createContactFromListEntry ");
        String nickname = serviceInfo.getTitle();
        String uri = serviceInfo.getId();

        XmppContact contact = DisplayNames.createContact(uri, nickname);

        contact.setSubscription(serviceInfo.getUrl());
        String sipUri = serviceInfo.getCategory();
        contact.setSipUri(sipUri);
        initVCard(contact);

        XmppContact oldContact;
        synchronized (lock) {
            oldContact = contactsByJid.get(uri);
        }
        if (oldContact != null) {
            contact.setObserver(oldContact.getObserver());
            contact.setPresenceState(oldContact.getPresenceState());
            contact.setStatus(oldContact.getStatus());
            contact.setName(oldContact.getNameOrEmpty());
        }
        ArrayList<Contact> entries = roster.findContactsByJid(uri);
        if ((entries == null || entries.size() == 0) && roster.isCompact() &&
                ClientCommonApplication.getInstance().isSipProfileActive()) {
            addPresence(contact, uri, true);
        } else if (entries != null && entries.size() > 0) {
            for (Contact entry : entries) {
                entry.setHidden(contact.isSubscribedTo() && !contact.isUnknown());
                Logger2.trace(logTag, "presenceChanged for " + uri + " isSubscribed " + contact.isSubscribedTo() + " isOffline " + contact.isUnknown());
            }
            DisplayNames.sortVCards(roster);
        }
        return contact;
    }

    /**
     * Room data is stored only when self contacts are enabled or the contact is not the user's own
     * JID. A call id ending in a digit gets '#' appended, for example "4711" becomes "4711#". A
     * non-empty room id is indexed in roomContacts.
     */
    private void handleMyRoomData(XmppVCard vCard, XmppContact contact) {
        Logger2.trace(logTag, "handleMyRoomData");
        if (ClientCommonApplication.getInstance().getUserConfig().isSelfContactEnabled() ||
                !contact.getUri().equalsIgnoreCase(ClientCommonApplication.getInstance().getUserConfig().getXmppJid())) {
            String callId = vCard.getOwnCallId();
            if (!TextUtils.isEmpty(callId) && Character.isDigit(callId.charAt(callId.length() - 1)))
                callId += '#';
            contact.setMyRoomCallId(callId);

            String roomId = vCard.getOwnRoomId();
            contact.setMyRoomId(roomId);
            if (!TextUtils.isEmpty(roomId))
                roomContacts.put(roomId, contact);
        }
    }

    /**
     * Prefers the subscription vCard and falls back to the presence vCard. It applies the vCard
     * only when it differs from the one already stored, and returns true just in that case, after
     * firing onContactChanged. A null contact or missing vCard returns false.
     */
    private boolean initVCard(XmppContact contact) {
        boolean result = false;
        if (contact != null) {
            Logger2.trace(logTag, "initVCard " + contact.getUri());
            XmppVCard vCard = xmppManager.getSubscription(contact.getUri());
            if (vCard == null)
                vCard = xmppManager.getPresence(contact.getUri());
            if (vCard != null && !vCard.equals(contact.getPresence())) {
                contact.setSipUri(vCard.getSipUri());
                contact.setPresence(vCard);
                handleMyRoomData(vCard, contact);
                result = true;
                notifyContactUpdated(contact);
            }
        }
        return result;
    }

    /**
     * Called from several places after the lock is released, except in setAllOffline, which calls
     * it while holding the lock.
     */
    public final void notifyContactsChanged() {
        for (ContactListener confListener : contactListeners) {
            confListener.onContactsChanged();
        }
    }

    private void notifyContactUpdated(XmppContact updateContact) {
        for (ChatEventListener confListener : contactChangedListeners) {
            confListener.onContactChanged(updateContact);
        }
    }

    public final void notifyPresenceUpdated(Contact updateContact) {
        for (ChatEventListener confListener : contactChangedListeners) {
            confListener.onPresenceChanged(updateContact);
        }
    }

    public final void addContactListener(ContactListener listener) {
        // Ignores null and duplicate listeners.
        if (listener != null && !contactListeners.contains(listener)) {
            contactListeners.add(listener);
        }
    }

    public final void removeContactListener(ContactListener listener) {
        contactListeners.remove(listener);
    }

    public final void addContactChangedListener(ChatEventListener listener) {
        Logger2.info(logTag,
                "addContactChangedEventListener()#started listener="
                        + listener);
        // Unlike addContactListener, this does not filter out null, only duplicates.
        if (!contactChangedListeners.contains(listener)) {
            contactChangedListeners.add(listener);
        }
        Logger2.info(logTag, "addContactChangedEventListener()#finished");
    }

    public final void removeContactChangedListener(ChatEventListener listener) {
        contactChangedListeners.remove(listener);
    }

    /**
     * Applies a presence packet to the contact for contactJid, creating a muted placeholder when
     * none is stored. It returns at once when presence.s() is non-null.
     */
    public final void handlePresence(String contactJid, h presence) {
        if (presence.s() != null)
            return;
        String uri = contactJid;
        XmppContact contact = new XmppContact();
        synchronized (lock) {
            XmppContact oldContact = contactsByJid.get(uri);
            if (oldContact != null)
                contact = oldContact;
            else
                contact.setMuted(true);
            // A null mode is treated as h.a_2.available, and its ordinal is passed to
            // PresenceUtils as the order value.
            h.a_2 mode = presence.f();
            if (mode == null)
                mode = h.a_2.available;

            int presenceOrder = mode.ordinal();
            String sipState = presence.c() != null ? presence.c().name() : null;
            int statusId;

            // -1000 is the same state code that setAllOffline writes.
            if (presence.c() == h.b.unavailable)
                statusId = -1000;
            else
                statusId = PresenceUtils.resolvePresenceCode(presence.e(), sipState, presenceOrder);

            String status = presence.d();

            // Caps the status text at 160 characters, so a 200-character status keeps its first
            // 160.
            if (status != null && status.length() > 160)
                status = status.substring(0, 160);

            LocationInfo info = null;

            // Only the first extension whose a() equals "geoloc" is used; any later ones are
            // ignored.
            for (g extension : presence.t()) {
                if (extension.a().equals("geoloc")) {
                    info = new LocationInfo(
                            (c) extension);
                    break;
                }
            }

            String name = contact.getNameOrEmpty();

            // Skip updates that change nothing
            boolean noStateChanges = contact.getPresenceState() == statusId;

            // The name counts as unchanged when both the old name and the new status are empty, or
            // when they are equal.
            boolean noNameChanges = (TextUtils.isEmpty(status) && TextUtils.isEmpty(name) || name != null && name.equals(status));

            LocationInfo oldInfo = contact.getObserver();
            boolean noStatusChanges = (info == null && oldInfo == null ||
                    info != null && info.equals(oldInfo));

            // A contact without a URI is the placeholder created above. It must always be stored,
            // even when its state, name and location match.
            boolean newContact = TextUtils.isEmpty(contact.getUri());

            // Returns inside the synchronized block, so no listener is notified when nothing
            // changed.
            if (noStateChanges && noNameChanges && noStatusChanges && !newContact)
                return;

            contact.setName(status);
            contact.setObserver(info);

            contact.setPresenceState(statusId);

            Logger2.trace(logTag, "presenceChanged for " + uri + " to " + sipState + " " + presenceOrder);
            // Only the placeholder is indexed, and the list is re-sorted on every change because
            // the presence state can move the contact.
            if (newContact) {
                contact.setUri(uri);
                contactsByJid.put(uri, contact);
                contacts.add(contact);
            }
            Collections.sort(contacts);


            // Each roster entry for this JID is hidden when the contact is subscribed and not
            // unknown, and the roster is then re-sorted.
            ArrayList<Contact> entries = roster.findContactsByJid(uri);
            if (entries != null) {
                for (Contact entry : entries) {
                    entry.setHidden(contact.isSubscribedTo() && !contact.isUnknown());
                    Logger2.trace(logTag, "presenceChanged for " + uri + " isSubscribed " + contact.isSubscribedTo() + " isOffline " + contact.isUnknown());
                }
            }

            DisplayNames.sortVCards(roster);

        }
        // Listeners run after the lock is released, so they may call back into this class.
        notifyContactsChanged();
        notifyContactUpdated(contact);
    }

    /**
     * Looks up bareJid exactly as given, with no lowercasing or resource stripping. When the
     * refreshed vCard changed something, listeners get onContactsChanged. The chat list is told to
     * redraw whenever the contact's room has a chat.
     */
    public final void notifyVCardUpdated(String bareJid) {
        Logger2.trace(logTag, "notifyVCardsUpdated " + bareJid);
        XmppContact contact;
        synchronized (lock) {
            contact = contactsByJid.get(bareJid);
        }
        if (contact != null) {
            if (initVCard(contact))
                notifyContactsChanged();

            XmppVCard vCard = xmppManager.getSubscription(contact.getUri());
            if (vCard != null) {
                String roomId = vCard.getOwnRoomId();
                if (ChatManager.getInstance().findChatByXmppUri2(roomId) != null) {
                    ChatManager.getInstance().notifyListChanged();
                }
            }
        }
    }

    /**
     * Reads the entry's first JID, so the entry must carry at least one. The title falls back to
     * that JID when the key is empty.
     */
    public static XmppContact createContactFromPresence(Contact entry) {
        XmppContact contact = new XmppContact();
        String uri = entry.getJids().get(0);
        contact.setUri(uri);
        if (TextUtils.isEmpty(entry.getKey()))
            contact.setTitle(contact.getUri());
        else
            contact.setTitle(entry.getKey());
        return contact;
    }

    /**
     * Installs a new roster. For a compact roster, each entry whose first JID is a known contact
     * is first hidden or shown by subscription and unknown state. Contacts that are valid and lack
     * an entry in both the new and the old roster then get one added, when a SIP profile is
     * active. Listeners get onContactsReloaded after the lock is released. A non-compact roster
     * also triggers an error toast.
     */
    public final void setRoster(ExtendedPresenceManager manager) {

        synchronized (lock) {
            if (manager.isCompact()) {
                for (SortableItem entry : manager.getItems()) {
                    Contact item = (Contact) entry;
                    if (!item.getJids().isEmpty()) {
                        final XmppContact contact = contactsByJid.get(item.getJids().get(0));
                        if (contact != null) {
                            boolean canCall = contact.isSubscribedTo() && !contact.isUnknown();
                            item.setHidden(canCall);
                        }
                    }
                }
            }

            ExtendedPresenceManager old = roster;
            roster = manager;

            if (roster.isCompact()) {
                for (XmppContact contact : contacts) {
                    String uri = contact.getUri();
                    ArrayList<Contact> entries = roster.findContactsByJid(uri);
                    // Checking the old roster as well keeps entries from being added for contacts
                    // that already had none before the swap.
                    if (entries == null && ClientCommonApplication.getInstance().isSipProfileActive() && !contact.isInvalid() && old.findContactsByJid(uri) == null) {
                        addPresence(contact, uri, true);
                    }
                }
            }
            DisplayNames.sortVCards(manager);
        }
        for (ContactListener confListener : contactListeners) {
            confListener.onContactsReloaded();
        }

        if (!manager.isCompact()) {
            ToastHelper.show(
                    ClientCommonApplication.getInstance(),
                    ClientCommonApplication.getInstance().getString(R.string.address_book_schema_error));
        }
    }

    /**
     * Marks every contact with the -1000 state and an empty name. Each contact and then the list
     * are notified while the lock is held.
     */
    public final void setAllOffline() {
        synchronized (lock) {
            for (XmppContact contact : contacts) {
                contact.setPresenceState(-1000);
                contact.setName("");
                notifyContactUpdated(contact);
            }
            notifyContactsChanged();
        }
    }


    public final ExtendedPresenceManager getRoster() {
        return roster;
    }


    /**
     * Uses the JID as both URI and display name.
     */
    public static XmppContact createContactByJid(String jid) {
        return DisplayNames.createContact(jid, jid);
    }

    // ---- names used by the chat, contact and call screens ----

    public final void addListener(ContactListener listener) {
        // A listener that implements both interfaces is put in both lists, and removeListener
        // takes it out of both.
        if (listener instanceof ChatEventListener) {
            addContactChangedListener((ChatEventListener) listener);
        }
        addContactListener(listener);
    }

    public final void removeListener(ContactListener listener) {
        if (listener instanceof ChatEventListener) {
            removeContactChangedListener((ChatEventListener) listener);
        }
        removeContactListener(listener);
    }

    public final XmppContact findContact(String jid) {
        return getContact(jid);
    }

    public final XmppContact findContactByUri(String uri) {
        return getContact(uri);
    }

    public final XmppContact getRingForUri(String uri) {
        return getContact(uri);
    }

    public final XmppContact findRoom(String roomJid) {
        return getRoomContact(roomJid);
    }

    public final XmppContact getRoomOwner(String roomJid) {
        return getRoomContact(roomJid);
    }

    /** Removes the contact from the roster; the roster push then updates this list. */
    public final void removeContact(String uri) {
        // Goes through the application's manager rather than the xmppManager field, and does not
        // change the local lists itself.
        ClientCommonApplication.getInstance().getSipManager().removeContact(uri);
    }

    /** The stored contacts (contact storage session) serve as directory, store, cache and vCards. */
    public final ExtendedPresenceManager getDirectory() {
        return getRoster();
    }

    public final ExtendedPresenceManager getContactStore() {
        return getRoster();
    }

    public final ExtendedPresenceManager getContactCache() {
        return getRoster();
    }

    public final ExtendedPresenceManager getVCardManager() {
        return getRoster();
    }

    /**
     * Keeps the contacts but marks them offline, whereas onLoggedOut clears everything, including
     * the registered listeners.
     */
    public final void onConnectionLost() {
        setAllOffline();
    }

    public final void onLoggedOut() {
        clearAll2();
    }

    public static XmppContact fromBuddy(Contact buddy) {
        return createContactFromPresence(buddy);
    }

    public static XmppContact createContactFromParticipant(String jid) {
        return createContactByJid(jid);
    }
}
