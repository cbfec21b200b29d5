/*
 * Base page for contact and chat lists that listens to the ring manager while its page is selected
 * and turns room and contact callbacks into reloads. Callbacks post codes to a MessageHandler, so
 * reloadData, which subclasses supply, runs on the handler's thread and only while the fragment is
 * attached. Code 2 reloads through refreshData, code 0 reloads with the async flag set, and code 1
 * registers the listener again. onContactCommand2 maps numeric command codes to calls, room joins,
 * chats or a confirmed removal. The removal runs in RemoveContactTask off the UI thread and
 * reports to the hosting activity when that activity implements ContactRemovalListener.
 */
package com.welmelin.android.common.calllog;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.belrito.android.common.activity.CustomDialog;
import com.belrito.android.common.activity.call.FocusFragment;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.listeners.ContactRemovalListener;
import com.belrito.android.common.listeners.PageListener;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.contacts.XmppContact;
import com.belrito.android.support.Logger2;
import com.belrito.xmpp.android.base.SortableItem;
import com.belrito.xmpp.android.extended.Contact;

import org.belrito.common.application.ClientCommonApplication;

import uk.co.hihi.connect.R;

public abstract class BaseChatFragment extends FocusFragment implements PageListener, RoomsListener {

	private static final String TAG = Logger2.createTag(BaseChatFragment.class);
	/**
	 * Built with the no-argument Handler constructor, so it binds to the looper of the thread that
	 * creates the fragment, and messages posted from any thread are handled there.
	 */
	protected MessageHandler messageHandler = new MessageHandler();
	protected CustomDialog dialog;

	@Override
	public void onPause() {
		// Closing the dialog before the pause keeps it from outliving the visible page.
		dismissDialog();

		super.onPause();
	}
	
	@Override
	public void onPageReset() {
	}
	
	@Override
	public final void onPageSelected() {
		// A page callback can arrive before the fragment is attached or after it is removed;
		// registering then would leave a listener on a fragment with no activity.
		if (!isAdded()) {
			return;
		}
		
		ClientCommonApplication.getInstance().getRingManager().addListener(this);
		// Registering before the reload means a roster change that arrives while the reload runs
		// still posts a refresh.
		reloadData(false);
	}
	
	@Override
	public void onPageDeselected() {
		// Once unregistered, roster callbacks no longer post reloads for a page that is not shown.
		ClientCommonApplication.getInstance().getRingManager().removeListener(this);
	}
	
	protected final void refreshData() {
		reloadData(false);
	}
	
	/**
	 * isAsnc is false from page selection and refreshData, and true only when MessageHandler
	 * receives code 0 from onRoomsLoaded.
	 */
	protected abstract void reloadData(boolean isAsnc);
	
	@Override
	public final void onRoomsChanged() {
		// Code 2 (1<<1) makes MessageHandler call refreshData, which is reloadData(false), on the
		// handler's thread.
		messageHandler.sendEmptyMessage(1<<1);
	}
	
	@Override
	public final void onRoomsLoaded() {
		// Code 0 makes MessageHandler call reloadData(true).
		messageHandler.sendEmptyMessage(0);
	}

	// The contact manager tells its listeners (this page, registered in onPageSelected) under the
	// ContactListener names: a changed roster is onRoomsChanged, a reloaded one onRoomsLoaded.
	@Override
	public final void onContactsChanged() {
		onRoomsChanged();
	}

	@Override
	public final void onContactsReloaded() {
		onRoomsLoaded();
	}
	
	protected final boolean isDialogShowing() {
		return dialog != null && dialog.isShowing();
	}

	protected final void dismissDialog() {
		if (isDialogShowing())
			dialog.dismiss();
	}

	/**
	 * Codes 1000 and 1012 call a Contact by its default display value and any other item by
	 * getType(). Codes 1022, 1023, 1021, 1014 and 1015 cast the item to XmppContact, so another
	 * item type throws ClassCastException. Unknown codes do nothing.
	 */
	protected final void onContactCommand2(final SortableItem contact, int command) {
		Logger2.debug(TAG, "onContactCommand()#started   contact=" + contact);
		CallHelper ch = new CallHelper(getActivity());
		
		switch (command) {
		case 1000: {
			if (contact instanceof Contact) {
				Contact c = (Contact) contact;
				ch.makeVoiceCall(c.getDefaultDisplayValue());
			} else {
				ch.makeVoiceCall(contact.getType());
			}
			return;
		}
		case 1022:
			ch.makeVoiceCall(((XmppContact) contact).getMyRoomCallId());
			return;
		case 1012: {
			if (contact instanceof Contact) {
				Contact c = (Contact) contact;
				ch.makeVideoCall(c.getDefaultDisplayValue());
			} else {
				ch.makeVideoCall(contact.getType());
			}
			return;
		}
		case 1023:
			ch.makeVideoCall(((XmppContact) contact).getMyRoomCallId());
			return;
		case 1021:
			ClientCommonApplication.getInstance().getSipManager().joinRoom(((XmppContact) contact).getMyRoomId());
			return;
		case 1014:
			ClientCommonApplication.getInstance().getSipManager().startChat(((XmppContact) contact).getUri());
			return;
		case 1015:
			ClientCommonApplication.getInstance().getSipManager().inviteToConference(((XmppContact) contact).getUri());
			return;
		case 1002:
			onContactSelected(contact);
			return;
		case 1005:
			// Removal waits for confirmation. The positive button starts the task and then calls
			// onContactRemoving at once, before the background work ends; onContactRemoved comes
			// later from onPostExecute.
			new CustomDialog.DialogBuilder(getActivity())
					.setMessage(R.string.removecontactremind).setTitle(R.string.contact_remove)
					.setPositiveButton(R.string.call_ok, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							RemoveContactTask task = new RemoveContactTask(contact);
							task.execute();
							
							FragmentActivity activity = getActivity();
                            if (activity != null && !activity.isFinishing() && activity instanceof ContactRemovalListener) {
                                ((ContactRemovalListener) activity).onContactRemoving(contact);
                            }
						}
					})
					.setNegativeButton(R.string.call_cancel, null)
					.create().show();
			return;
		default:
			return;
		}
	}

	/**
	 * As an inner class it uses the fragment's getActivity and isDetached, so its result depends
	 * on whether the fragment is still attached when each step runs.
	 */
	private class RemoveContactTask extends AsyncTask<Void, Void, Boolean> {

		private final String TAG = Logger2.createTag(RemoveContactTask.class);

		private SortableItem contact;

		/**
		 * Set only here, so onPreExecute shows the spinner.
		 */
		private boolean showProgress = true;

		protected ProgressDialog progressDialog;

		public RemoveContactTask(SortableItem contact) {
			this.contact = contact;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			String msg = getActivity().getString(R.string.processing);
			if (showProgress) {
				progressDialog = ProgressDialog.show(getActivity(), "", msg,
						true);
			}
		}

		private Boolean removeContact() {
			Logger2.debug(TAG, "doInBackground()#started");

			// Returning FALSE makes onPostExecute show the failure toast if an activity is still
			// present.
			if (getActivity() == null || isDetached())
				return Boolean.FALSE;

			// An item that is both an XmppContact and a Contact goes through both branches.
			if (contact instanceof XmppContact) {
				ClientCommonApplication.getInstance().getRingManager().removeContact(((XmppContact) contact).getUri());
				ChatManager.getInstance().clearHistory2(((XmppContact) contact).getUri());
			}

			if (contact instanceof Contact) {
				Contact pimContact = (Contact) contact;

				// Only the first JID is removed from the ring manager and has its history cleared.
				if (!pimContact.getJids().isEmpty()) {
					String jabberId = pimContact.getJids().get(0);
					ClientCommonApplication.getInstance().getRingManager().removeContact(jabberId);
					ChatManager.getInstance().clearHistory2(jabberId);

					// Wait up to 60 seconds for the contact to disappear
					int count = 0;
					// count grows by 5000 per 5-second sleep, so the loop gives up after at most
					// 12 sleeps. An interrupt only ends the current sleep early, and that sleep
					// still counts as 5000.
					while (ClientCommonApplication.getInstance().getRingManager().getContact(jabberId) != null && count < 60000) {
						try {
							Thread.sleep(5000);
						} catch (InterruptedException e) {
						}
						count += 5000;
					}
				}
				// Roster and SIP buddy removal run whether the wait ended by timeout or the
				// contact had no JID at all.
				ClientCommonApplication.getInstance().getRingManager().getRoster().remove(pimContact);
				ClientCommonApplication.getInstance().getSipManager().removeBuddy(pimContact, ClientCommonApplication.getInstance().getRingManager().getRoster());

				ClientCommonApplication.getInstance().getRingManager().notifyContactsChanged();
			}
			// An item that is neither type still reports success.
			return Boolean.TRUE;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return removeContact();
		}

		@Override
		protected void onPostExecute(Boolean success) {
			Logger2.debug(TAG, "onPostExecute()#started");
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			if (!success && getActivity() != null) {
				Toast.makeText(getActivity(), R.string.removecontactfailure, Toast.LENGTH_SHORT).show();
			} else {
				FragmentActivity activity = getActivity();
				if (activity != null && !isDetached() && activity instanceof ContactRemovalListener) {
                    ((ContactRemovalListener) activity).onContactRemoved(contact);
                }
			}
		}
	}

	protected abstract void onContactSelected(SortableItem contact);


	protected final class MessageHandler extends Handler {

		@Override
		public final void handleMessage(Message msg) {
			// Messages queued before detach are dropped rather than reloading a page with no
			// activity.
			if (getActivity() == null || isDetached())
				return;

			if (msg.what == 1<<1) {
				refreshData();
			} else if (msg.what == 1) {
				ClientCommonApplication.getInstance().getRingManager().addListener(BaseChatFragment.this);
			} else if (msg.what == 0) {
				reloadData(true);
			}
		}
	}

	@Override
	public final void onPageReselected() {
	}
}
