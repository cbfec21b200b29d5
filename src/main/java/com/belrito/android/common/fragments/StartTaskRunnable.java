/*
 * When run, creates an AddContactTask for the contact using the fragment's current activity,
 * stores it in the fragment's pendingLookupTask and starts it; the activity is read at run time,
 * not at construction.
 */
package com.belrito.android.common.fragments;

import com.belrito.android.common.contact.AddContactTask;
import com.belrito.xmpp.android.extended.Contact;

final class StartTaskRunnable implements Runnable {
	
	final Contact contact;
	final ContactCardFragment fragment;
	StartTaskRunnable(ContactCardFragment fragment, Contact contact) {
		this.fragment = fragment;
		this.contact = contact;
	}
	
	@Override
	public final void run() {
		fragment.pendingLookupTask = new AddContactTask(fragment.getActivity(), contact);
		fragment.pendingLookupTask.execute();
	}
}
