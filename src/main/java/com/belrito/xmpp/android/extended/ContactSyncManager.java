/*
 * Collects contact and group changes and merges them into a contact session in one batch. Each
 * queue call records the session it came from and restarts a 3-second timer whose task calls
 * AccountManager2.flushPending. flush picks one of three paths from the session's mode and
 * contents and applies any queued changes. It then saves the result to a file under the active
 * account's jid, stores it by session key and notifies registered listeners.
 */
package com.belrito.xmpp.android.extended;

import android.content.Context;

import com.belrito.xmpp.android.conference.AccountManager2;
import com.belrito.xmpp.android.conference.ConferenceListener;
import com.belrito.xmpp.android.base.SortableItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public final class ContactSyncManager {
	private Context context;
	private ArrayList<Contact> pendingAdds = new ArrayList<Contact>();
	private ArrayList<Contact> pendingRemovals = new ArrayList<Contact>();
	private ArrayList<ContactGroup> pendingItemAdds = new ArrayList<ContactGroup>();
	private ArrayList<ContactGroup> pendingItemRemovals = new ArrayList<ContactGroup>();
	private TimerTask flushTask;
	private Timer timer = new Timer();
	private HashMap<String, ExtendedPresenceManager> sessions = new HashMap<String, ExtendedPresenceManager>();
	/**
	 * Overwritten by every queue call, so only the last caller's session is kept; flush consumes
	 * and clears it.
	 */
	private ExtendedPresenceManager pendingSession;

	public ContactSyncManager(Context context) {
		super();
		this.context = context;
	}

	public final void flush(ExtendedPresenceManager session) {
		ArrayList<Contact> pendingPhoneLookups = new ArrayList<Contact>();
		
		// MODE_ONE ignores the given session: listeners get the pending session or a new one, and
		// the queued lists are left untouched.
		if (session.getMode() == ExtendedPresenceManager.MODE_ONE) {
			ExtendedPresenceManager session2;

			if (pendingSession != null) {
				session2 = pendingSession;
				pendingSession = null;
			} else {
				session2 = new ExtendedPresenceManager();
			}

			session2.setMode(ExtendedPresenceManager.MODE_ONE);
			notifyListeners(session2);
		} else if (session.getContacts().isEmpty()) {
			// An empty session takes over the pending session's contacts, index and groups; the
			// queued lists are cleared, not applied.
			if (pendingSession != null) {
				session.setContacts(pendingSession.getContacts());
				session.setContactIndex(pendingSession.getContactIndex());
				session.setGroups(pendingSession.getGroups());
				session.setMode(ExtendedPresenceManager.MODE_TWO);
				clearPending();

				for (SortableItem contact : session.getContacts()) {
					// Invalid contacts have their positions recorded, and those with a jid get a
					// key update once flush ends.
					if (contact.isInvalid()) {
						session.addPosition(Integer
								.valueOf(contact.getPosition()));

						if (!((Contact) contact).getJids().isEmpty())
							pendingPhoneLookups.add((Contact) contact);
					}
				}

				for (ContactGroup group : session.getGroups())
					if (group.isSystem())
						session.addGroupId(Integer.valueOf(group.getId()));

				session.setTimestamp(StorageFiles.currentTimestamp(context));
				ContactStorage.saveToFile(context, session, AccountManager2
						.getInstance(context).getActiveAccount().getJid());
				storeSession(session);
				notifyListeners(session);
			} else {
				notifyListeners(session);
			}
		} else {
			// With nothing queued, the session is saved and shown as is, with no new timestamp and
			// no storeSession.
			boolean isPendingInitial = pendingAdds.isEmpty()
					&& pendingRemovals.isEmpty() && pendingItemAdds.isEmpty()
					&& pendingItemRemovals.isEmpty();

			if (isPendingInitial) {
				clearPending();
				ContactStorage.saveToFile(context, session, AccountManager2
						.getInstance(context).getActiveAccount().getJid());
				notifyListeners(session);
			} else {
				while (!pendingAdds.isEmpty()) {
					Contact contact = (Contact) pendingAdds.get(0);

					// An invalid or unset contact is skipped when findByJid for its first jid
					// returns a non-empty result; other contacts are always added. Invalid
					// contacts still have their position recorded either way.
					if (contact.isInvalid() || contact.isUnset()) {
						if (!contact.getJids().isEmpty()
								&& session.findByJid((String) contact.getJids()
										.get(0)) != null
								&& !session
										.findByJid((String) contact.getJids()
												.get(0)).isEmpty())
							;
						else
							session.addContact(contact);
					} else
						session.addContact(contact);

					if (contact.isInvalid()) {
						session.addPosition(Integer.valueOf(contact.getPosition()));

						if (!contact.getJids().isEmpty()) {
							pendingPhoneLookups.add(contact);
						}
					}

					pendingAdds.remove(0);
				}

				// Removals run after all adds, then group adds, then group removals.
				while (!pendingRemovals.isEmpty()) {
					session.removeContact(pendingRemovals.get(0));
					pendingRemovals.remove(0);
				}

				while (!pendingItemAdds.isEmpty()) {
					ContactGroup group = pendingItemAdds.get(0);
					// For an unassigned group, contacts in the current index are shown, the group
					// is replaced, and contacts in the resulting index are hidden.
					boolean replacing = group.isUnassigned();

					if (replacing)
						for (SortableItem contact : session
								.getContactIndex().getItems())
							session.getContactAt(contact.getPosition())
									.setHidden(false);

					if (replacing) {
						session.replaceGroup(group);

						for (SortableItem contact : session
								.getContactIndex().getItems())
							session.getContactAt(contact.getPosition())
									.setHidden(true);
					} else {
						session.addGroup(group);

						if (group.isSystem())
							session.addGroupId(Integer.valueOf(group.getId()));
					}

					pendingItemAdds.remove(0);
				}

				while (!pendingItemRemovals.isEmpty()) {
					session.removeGroup(pendingItemRemovals.get(0));
					pendingItemRemovals.remove(0);
				}

				clearPending();
				session.setTimestamp(StorageFiles.currentTimestamp(context));
				ContactStorage.saveToFile(context, session, AccountManager2
						.getInstance(context).getActiveAccount().getJid());
				storeSession(session);
				notifyListeners(session);
			}
		}
		
		// Runs after listeners are notified, using each contact's first jid and its key.
		for (SortableItem c : pendingPhoneLookups) {
			AccountManager2.getInstance(context).updateContactKey((String) ((Contact) c).getJids().get(0), c.getKey());
		}
	}

	private void clearPending() {
		pendingSession = null;
		pendingAdds.clear();
		pendingRemovals.clear();
		pendingItemAdds.clear();
		pendingItemRemovals.clear();
	}

	private void notifyListeners(final ExtendedPresenceManager notifySession) {
		for (ConferenceListener listener : AccountManager2.getInstance(context).getListenerRegistry().getListeners())
			listener.onSessionChanged(notifySession);
	}

	public final void queueAddition(Contact contact, ExtendedPresenceManager session) {
		pendingSession = session;
		pendingAdds.add(contact);
		scheduleFlush();
	}

	public final void queueRemoval(Contact contact, ExtendedPresenceManager session) {
		pendingSession = session;
		pendingRemovals.add(contact);
		scheduleFlush();
	}

	public final void queueItemAddition(ContactGroup item, ExtendedPresenceManager session) {
		pendingSession = session;
		pendingItemAdds.add(item);
		scheduleFlush();
	}

	public final void queueItemRemoval(ContactGroup item, ExtendedPresenceManager session) {
		pendingSession = session;
		pendingItemRemovals.add(item);
		scheduleFlush();
	}

	// Restarts the 3-second delay so that queued changes are flushed together
	private void scheduleFlush() {
		// Cancelling and purging the old task means calls at 0, 1 and 2 seconds lead to a single
		// flush at 5 seconds.
		if (flushTask != null) {
			flushTask.cancel();
			timer.purge();
		}

		flushTask = new SyncTask();
		timer.schedule(flushTask, 3000L);
	}

	/**
	 * Returns null when no session is stored under the key.
	 */
	public final ExtendedPresenceManager removeSession(String sessionKey) {
		return sessions.remove(sessionKey);
	}

	private void storeSession(ExtendedPresenceManager session) {
		// A later session with the same key replaces the earlier one.
		sessions.put(session.getSessionKey(), session);
		AccountManager2.getInstance(context).saveSession(session);
	}

	private final class SyncTask extends TimerTask {
		@Override
		public final void run() {
			// Runs on the Timer's thread, not the caller's.
			AccountManager2.getInstance(context).flushPending();
		}
	}
}
