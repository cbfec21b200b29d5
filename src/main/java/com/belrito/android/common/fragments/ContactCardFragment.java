/*
 * Shows one contact card whose data comes from one of four source kinds: a roster buddy, an
 * XmppContact, a directory Contact or a CallRecord. Each source is wrapped in a ContactModel. The
 * factories and setters store the model, and initContactData rebinds it in two steps: refreshView2
 * shapes the sections that depend on the source type, then bindViews shows or hides each field
 * row. Roster events, contact events and background lookups rerun that same rebind. Click and menu
 * handlers branch first on the source type, then on the tapped view, to place calls, open chats,
 * send SMS or mail, add contacts, toggle favorites, join rooms or remove the contact. Worker
 * threads and AsyncTasks handle presence building, display-name lookup, bridge lookup and removal,
 * and post their results back to the UI with guards on the fragment's state or the current source.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.belrito.android.common.activity.ContactAddActivity;
import com.belrito.android.common.activity.CustomDialog;
import com.belrito.android.common.activity.ExpandedIMStatusActivity;
import com.belrito.android.common.activity.ProgressActivity;
import com.belrito.android.common.adapters.EmailAdapter;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.calls.history.CallHistoryManager;
import com.belrito.android.common.callfeatures.LicenseManager;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.common.config.AppPreferences;
import com.belrito.android.common.contact.AddContactTask;
import com.belrito.android.common.listeners.CallLogDeleteListener;
import com.belrito.android.common.listeners.ChatEventListener;
import com.belrito.android.common.listeners.ContactActionListener;
import com.belrito.android.common.listeners.ContactListener;
import com.belrito.android.common.listeners.DialListener;
import com.belrito.android.common.listeners.MailListener;
import com.belrito.android.common.lookup.NumberTypeLabels;
import com.belrito.android.common.avatar.AvatarUtils;
import com.belrito.android.common.avatar.ContactPhotoLoader;
import com.belrito.android.common.avatar.ServerAvatarLoader;
import com.belrito.android.common.view.UserDirectoryInfo;
import com.belrito.android.common.view.chat.ChatActivityCallback;
import com.belrito.android.common.view.listener.ContactAddListener;
import com.belrito.android.contacts.XmppContact;
import com.belrito.android.contacts.XmppContactManager;
import com.belrito.android.helpers.StringUtils;
import com.belrito.android.helpers.UiUtils;
import com.belrito.android.support.AccessibilityAnnouncer;
import com.belrito.android.support.Logger2;
import com.belrito.android.support.ToastHelper;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.address.CallAddress;
import com.belrito.android.xsilibrary.contact.Contact;
import com.belrito.android.xsilibrary.contact.Reference;
import com.belrito.android.xsilibrary.core.CallRecord;
import com.belrito.android.xsilibrary.core.KeyValue;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.xmpp.android.base.SortableItem;
import com.belrito.xmpp.android.extended.ContactGroup;
import com.belrito.xmpp.android.extended.ExtendedPresenceManager;
import com.belrito.xmpp.android.extended.ContactIdentity;
import com.welmelin.android.common.display.ClipboardCopyListener;
import com.welmelin.android.common.display.CommonUtils;
import com.welmelin.android.common.display.ContactUtils;
import com.welmelin.android.common.display.DisplayNames;
import com.welmelin.android.common.display.PresenceUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.belrito.common.application.ClientCommonApplication;

import uk.co.hihi.connect.R;

/**
 * Implements the listener interfaces so the contact manager, the e-mail adapter, the directory
 * info view and AddContactTask can call back into the card. The manager registrations are made in
 * onCreateView and undone in onDestroy or closeCard.
 */
public class ContactCardFragment extends ChatAwareFragment implements View.OnClickListener, DialListener, ChatEventListener, ContactListener, MailListener, ContactAddListener {

	private static final String LOG_TAG = Logger2.getTag(ContactCardFragment.class);

	// Personal Message
	private TextView personalMessageView;

	/**
	 * Visible only while the personal message has text; bindViews toggles it together with
	 * personalMessageView.
	 */
	private View buddyTriangle;

	// Static call buttons/label
	private View workVoiceCallButton;
	private View workVideoCallButton;
	private View extensionVoiceCallButton;
	private View extensionVideoCallButton;
	private View mobileVoiceCallButton;
	private View mobileVideoCallButton;
	private View personalVoiceCallButton;
	private View personalVideoCallButton;
	private View confVoiceCallButton;
	private View confVideoCallButton;
	/**
	 * Routed to onClick(this), not to callButtonClickListener, because a room call needs the
	 * bridge address and lastCallerUri rather than a plain number.
	 */
	private View myRoomCallButton;

	// Call log info
	private View callLogInfoLayout;
	/**
	 * The call-log section is shown only for CallRecord sources; refreshView2 hides it first on
	 * every pass.
	 */
	private TextView callLogLabel;
	private TextView callLogTimeView;
	private TextView callLogHuntGroupView;

	// Call button layouts
	private LinearLayout myRoomButtonsLayout;

	// Text labels
	private TextView workPhoneLabel;
	private TextView extensionLabel;
	private TextView mobilePhoneLabel;
	private TextView personalPhoneLabel;
	private TextView dialInLabel;
	private TextView confIdLabel;
	private TextView confPinLabel;
	private TextView imAddressLabel;
	private TextView addToImLabel;
	private TextView sendSmsLabel;
	private TextView callLabel;
	private TextView chatLabel;
	private TextView roomLabel;
	private TextView myRoomLabel;
	private TextView webUrlLabel;
	private TextView favoriteLabel;

	/**
	 * Its text switches between viewing an existing device contact and adding a new one, depending
	 * on a lookup in updateAddContactButton.
	 */
	private TextView addToContactsLabel;

	// Root text fields
	private TextView nameView;
	private TextView huntGroupNameView;
	private TextView locationView;

	// Conference fields
	private TextView confNumberText;
	private TextView confPin1Text;
	private TextView confPin2Text;

	// Phone numbers
	private TextView personalNumberText;
	private TextView workNumberText;
	private TextView mobileNumberText;
	private TextView extensionNumberText;
	/**
	 * Filled by BridgeLookupTask as "label;roomId" once the bridge lookup finishes.
	 */
	private TextView myRoomNumberText;
	private TextView chatNumberText;
	private TextView webUrlText;

	// Button fields
	private ImageView chatButton;
	private ImageView smsButton;
	private ImageView favoriteButton;
	private ImageView addToImButton;
	private ImageView addToContactsButton;

	// Layouts
	private View favoriteLayout;
	private LinearLayout addToImLayout;
	private LinearLayout addToContactsLayout;
	private View actionsLayout;
	private View confLayout;
	private View homeLayout;
	private View workLayout;
	private View mobileLayout;
	private View extensionLayout;
	private View myRoomLayout;
	private View webUrlLayout;
	private View chatLayout;
	private View smsLayout;
	/**
	 * Returned by getFocusView to the superclass.
	 */
	private LinearLayout focusPoolLayout;

	private ListView emailListView;

	private ImageView avatarView;
	private TextView presenceStatusView;
	private UserDirectoryInfo userDirectoryInfoView;
	private Toolbar toolbar;

	/**
	 * Set by BridgeLookupTask to the bridge's business or work number, or to "" when the lookup
	 * fails. setBuddy(Contact) resets it when the contact changes. A room call passes it as the
	 * caller URI only when it differs from the room URI.
	 */
	private String lastCallerUri;

	/**
	 * A no-argument Handler binds to the Looper of the thread that constructs the fragment, so
	 * syncContactInfo2 posts its rebind onto that thread, whichever thread reported the change.
	 */
	private Handler handler3 = new Handler();
	/**
	 * Used for enterprise Contacts. remoteAvatarLoader is used for roster items that carry an
	 * avatar URL.
	 */
	private ContactPhotoLoader avatarLoader;
	private ServerAvatarLoader remoteAvatarLoader;
	/**
	 * Created by RemoveContactTask.onPreExecute and closed through dismissProgress, including from
	 * onDestroy.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Kept so onDestroy can detach its listener. The XmppContact add path starts a task without
	 * setting a listener.
	 */
	AddContactTask pendingLookupTask;
	private Context appContext;
	/**
	 * The model behind every view. It is replaced by the factories and setters and set to null by
	 * closeCard, after which the click handlers and sync methods return early.
	 */
	private ContactModel contactData;
	/**
	 * Used only when a CallRecord is removed from the options menu. It can stay null for cards
	 * created from roster or directory data.
	 */
	private CallLogDeleteListener contactListener;

	private ScrollView scrollView;

	/**
	 * One instance is shared by every long-pressable text view on the card.
	 */
	private ClipboardCopyListener longClickListener = new ClipboardCopyListener();

	/**
	 * Picks the number to dial from the current source, using the tapped button to choose which
	 * number, then places a voice or video call through CallHelper.
	 */
	private View.OnClickListener callButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			CallHelper callHelper = new CallHelper(getActivity());
			String callNumber = "";
			// The five video buttons set the call type. Every other source of a click, including
			// callLabel, places a voice call.
			boolean isVideo = (v == personalVideoCallButton || v == extensionVideoCallButton || v == workVideoCallButton || v == mobileVideoCallButton
					|| v == confVideoCallButton);
			// A null model yields a null source, so none of the type branches match, callNumber
			// stays "" and no call is placed.
			Object contactDataSource = contactData != null ? contactData.getSource() : null;

			if (contactDataSource instanceof com.belrito.xmpp.android.extended.Contact) {

				List<ContactIdentity> phones = null;
				com.belrito.xmpp.android.extended.Contact buddyData = (com.belrito.xmpp.android.extended.Contact) contactDataSource;

				// For a roster buddy, each voice/video button pair selects a number list.
				// callLabel takes the primary number directly, and any other view leaves both
				// empty.
				if (v == confVoiceCallButton || v == confVideoCallButton) {
					phones = buddyData.getConferenceNumbers();
				} else if (v == extensionVoiceCallButton || v == extensionVideoCallButton) {
					phones = buddyData.getExtensionNumbers();
				} else if (v == personalVoiceCallButton || v == personalVideoCallButton) {
					phones = buddyData.getHomeNumbers();
				} else if (v == mobileVoiceCallButton || v == mobileVideoCallButton) {
					phones = buddyData.getMobileNumbers();
				} else if (v == workVoiceCallButton || v == workVideoCallButton) {
					phones = buddyData.getWorkNumbers();
				} else if (v == callLabel) {
					callNumber = buddyData.getPrimaryNumber();
				}

				// Only the first entry of the selected list is dialed; with two mobile numbers,
				// the first is used. When no list was selected and no primary number was found,
				// the buddy's getType value is the fallback.
				if (phones != null && !phones.isEmpty()) {
					callNumber = phones.get(0).getValue();
				} else if (TextUtils.isEmpty(callNumber)) {
					callNumber = buddyData.getType();
				}
			} else if (contactDataSource instanceof XmppContact) {
				// An XmppContact exposes a single callable value, so every button dials its
				// getType result.
				callNumber = ((XmppContact) contactDataSource).getType();
			} else if (contactDataSource instanceof Contact) {
				// For a directory Contact, only the four listed cases set a number. The conference
				// and personal buttons leave callNumber empty, so tapping them does nothing.
				Contact contact = (Contact) contactDataSource;
				if (v == mobileVoiceCallButton || v == mobileVideoCallButton) {
					callNumber = contact.getHome();
				} else if (v == extensionVoiceCallButton || v == extensionVideoCallButton) {
					callNumber = contact.getWork();
				} else if (v == workVoiceCallButton || v == workVideoCallButton) {
					callNumber = getRoomPhoneNumber(contact);
				} else if (v == callLabel) {
					callNumber = contact.getPrimaryNumber();
				}
			} else if (contactDataSource instanceof CallRecord) {
				// For a call-log entry, every button dials the record's formatted number.
				callNumber = ((CallRecord) contactDataSource).getFormattedNumber();
			}

			// An empty number is dropped silently, with no toast or log.
			if (!TextUtils.isEmpty(callNumber)) {
				if (isVideo) {
					callHelper.makeVideoCall(callNumber);
				} else {
					callHelper.makeVoiceCall(callNumber);
				}
			}
		}
	};

	/**
	 * Both objects must be of the same one of the four source kinds before equals is tried. A
	 * roster buddy and an XmppContact for the same address therefore never match, and a null on
	 * either side returns false.
	 */
	public final boolean isSameContact(Object contactOrBuddy) {
		Object data = contactData != null ? contactData.getSource() : null;
		return data != null && contactOrBuddy != null
				&& ((data instanceof com.belrito.xmpp.android.extended.Contact && contactOrBuddy instanceof com.belrito.xmpp.android.extended.Contact) || (data instanceof XmppContact && contactOrBuddy instanceof XmppContact)
						|| (data instanceof Contact && contactOrBuddy instanceof Contact) || (data instanceof CallRecord && contactOrBuddy instanceof CallRecord))
				&& data.equals(contactOrBuddy);
	}

	/**
	 * A result handed back by a detail screen closes this card when it concerns the contact shown
	 * here.
	 */
	public final boolean handleResult(Object result) {
		return isSameContact(result);
	}

	/**
	 * Creates an instance of a fragment using a piece of buddy data.
	 * 
	 * @param contactOrBuddy
	 *            The buddy data.
	 * @return A new instance of a fragment that represents the contact card.
	 */
	public static ContactCardFragment newBuddyInstance(SortableItem contactOrBuddy, ChatActivityCallback listener) {
		// None of the factories touch views. The model is only stored, and binding happens later
		// in onCreateView.
		return createFragment(new ContactModel(contactOrBuddy), listener, null);
	}

	public static ContactCardFragment newBuddyInstance(Contact contact, ChatActivityCallback listener) {
		return createFragment(new ContactModel(contact), listener, null);
	}

	public static ContactCardFragment newCallLogInstance(CallRecord callLog, CallLogDeleteListener deleteListener, ChatActivityCallback listener) {
		return createFragment(new ContactModel(callLog), listener, deleteListener);
	}

	/**
	 * The model and listeners are set directly as fields rather than passed through an arguments
	 * Bundle. The chat listener is applied only when non-null, while the delete listener is always
	 * assigned, even as null.
	 */
	private static ContactCardFragment createFragment(ContactModel contactData, ChatActivityCallback listener, CallLogDeleteListener deleteListener) {
		ContactCardFragment f = new ContactCardFragment();
		f.contactData = contactData;

		if (listener != null) {
			f.setListener(listener);
		}
		f.contactListener = deleteListener;

		return f;
	}

	/**
	 * Replaces current piece of buddy data with the specified one.
	 * 
	 * @param contactOrBuddy
	 *            The buddy data.
	 */
	public final void setBuddy(SortableItem contactOrBuddy) {
		// Unlike the Contact and CallRecord setters, this one always rebuilds the model, even for
		// the same object, and also starts the remote display-name refresh.
		contactData = new ContactModel(contactOrBuddy);
		initContactData();
		refreshRemoteInfo();

		refreshFocus();
		scrollToTop();
	}

	public final void setBuddy(Contact contact) {
		// The comparison is by identity, so passing the same Contact instance skips the rebind and
		// keeps lastCallerUri. A different instance clears lastCallerUri, because it belonged to
		// the previous contact's bridge.
		if (contactData == null || contactData.getSource() != contact) {
			lastCallerUri = "";
			contactData = new ContactModel(contact);

			initContactData();
		}

		refreshFocus();
		scrollToTop();
	}

	/**
	 * The scroll is queued on the ScrollView with a 200 ms delay, so it runs after the caller's
	 * rebind has returned. Before onCreateView has set scrollView, it does nothing.
	 */
	private void scrollToTop() {
		if (scrollView != null) {
			scrollView.postDelayed(new Runnable() {

				@Override
				public void run() {
					scrollView.fullScroll(ScrollView.FOCUS_UP);
				}
			}, 200);
		}
	}

	/**
	 * Replaces current piece of call log data with the specified one.
	 * 
	 * @param callLog
	 *            The call log data.
	 */
	public final void setCallLog(CallRecord callLog, CallLogDeleteListener deleteListener) {
		// The delete listener is replaced even when the same record is passed again, though the
		// rebind is skipped in that case.
		contactListener = deleteListener;
		if (contactData == null || contactData.getSource() != callLog) {
			contactData = new ContactModel(callLog);

			initContactData();
		}

		refreshFocus();
		scrollToTop();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps the application context, which later toasts and color lookups use even while
		// getActivity() may be null.
		appContext = getActivity().getApplicationContext();
		avatarLoader = ClientCommonApplication.getInstance().getImageLoader();
		remoteAvatarLoader = ClientCommonApplication.getInstance().getDisplayImageManager();
		// Without a login or stored restore info, the hosting activity is closed at once. onResume
		// repeats the same check.
		if (!ClientCommonApplication.getInstance().isLoggedIn() && !AppPreferences.hasRestoreInfo()) {
			getActivity().finish();
		} else {
			if (ClientCommonApplication.getInstance().isTablet()) {
				// On tablets the options menu comes from the activity; on phones the fragment's
				// own toolbar is used instead.
				setHasOptionsMenu(true);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.xmppbuddy_contact_fragment, container, false);

		// Get root scroll view
		scrollView = (ScrollView) view.findViewById(R.id.contactcard);
		focusPoolLayout = (LinearLayout) view.findViewById(R.id.focusPool);

		if (!ClientCommonApplication.getInstance().isTablet()) {
			toolbar = (Toolbar) view.findViewById(R.id.tool_bar);
			// Toolbar items go through onOptionsItemSelected, so phones and tablets share one menu
			// handler.
			toolbar.inflateMenu(R.menu.contactcard);
			toolbar.setVisibility(View.VISIBLE);

			toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					return onOptionsItemSelected(item);
				}
			});
			// The navigation arrow delegates to the activity's back handling, guarded against a
			// detached fragment.
			toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Activity activity = getActivity();
					if (activity != null) {
						activity.onBackPressed();
					}
				}
			});
		}

		Logger2.enter(LOG_TAG, "onInitControls()#started");

		// Get layout views
		actionsLayout = view.findViewById(R.id.contact_actions);
		actionsLayout.setBackgroundColor(ContextCompat.getColor(appContext, R.color.ControlBackground));

		callLogInfoLayout = view.findViewById(R.id.call_log_info_layout);
		callLogLabel = (TextView) callLogInfoLayout.findViewById(R.id.call_log_label);
		callLogTimeView = (TextView) callLogInfoLayout.findViewById(R.id.call_log_time);
		callLogHuntGroupView = (TextView) callLogInfoLayout.findViewById(R.id.call_log_hunt_group);

		confLayout = view.findViewById(R.id.conf_layout);
		ViewStub viewStub = (ViewStub) confLayout.findViewById(R.id.conference_stub);
		// The stub is inflated before any conference views are looked up inside confLayout further
		// down.
		viewStub.inflate();

		homeLayout = view.findViewById(R.id.home_layout);
		workLayout = view.findViewById(R.id.work_layout);
		mobileLayout = view.findViewById(R.id.mobile_layout);
		emailListView = (ListView) view.findViewById(R.id.email_listview);

		myRoomLayout = view.findViewById(R.id.my_room_call_layout);
		extensionLayout = view.findViewById(R.id.extension_layout);

		webUrlLayout = view.findViewById(R.id.weburl_layout);
		chatLayout = view.findViewById(R.id.chat_layout);
		smsLayout = view.findViewById(R.id.send_sms_mms_layout);

		favoriteLayout = view.findViewById(R.id.favorite_layout);
		userDirectoryInfoView = (UserDirectoryInfo) view.findViewById(R.id.user_directory_info_layout);
		// Callbacks from the directory info view arrive in onDial, which sends an e-mail to the
		// reported address.
		userDirectoryInfoView.setDialListener(this);

		// Get other layout views
		(confLayout.findViewById(R.id.buttons_layout)).setVisibility(View.VISIBLE);
		(homeLayout.findViewById(R.id.buttons_layout)).setVisibility(View.VISIBLE);
		(workLayout.findViewById(R.id.buttons_layout)).setVisibility(View.VISIBLE);
		(mobileLayout.findViewById(R.id.buttons_layout)).setVisibility(View.VISIBLE);
		(extensionLayout.findViewById(R.id.buttons_layout)).setVisibility(View.VISIBLE);
		// Only the room row's button bar is kept as a field; BridgeLookupTask sets its visibility
		// according to the call license.
		myRoomButtonsLayout = (LinearLayout) myRoomLayout.findViewById(R.id.buttons_layout);
		(chatLayout.findViewById(R.id.buttons_layout)).setVisibility(View.VISIBLE);
		addToImLayout = (LinearLayout) view.findViewById(R.id.add_to_im_buddies_layout);
		addToContactsLayout = (LinearLayout) view.findViewById(R.id.add_to_contacts_layout);

		avatarView = (ImageView) view.findViewById(R.id.avatar);
		presenceStatusView = (TextView) view.findViewById(R.id.status_text);
		buddyTriangle = view.findViewById(R.id.buddy_triangle);

		View ownMessageView = view.findViewById(R.id.own_message);
		// The card never shows the user's own status message.
		ownMessageView.setVisibility(View.GONE);

		// Find text labels
		workPhoneLabel = (TextView) workLayout.findViewById(R.id.phone_number_label);
		extensionLabel = (TextView) extensionLayout.findViewById(R.id.phone_number_label);
		myRoomLabel = (TextView) myRoomLayout.findViewById(R.id.phone_number_label);
		mobilePhoneLabel = (TextView) mobileLayout.findViewById(R.id.phone_number_label);
		personalPhoneLabel = (TextView) homeLayout.findViewById(R.id.phone_number_label);
		dialInLabel = (TextView) confLayout.findViewById(R.id.phone_number_label);
		confIdLabel = (TextView) confLayout.findViewById(R.id.pin1_text);
		confPinLabel = (TextView) confLayout.findViewById(R.id.pin2_text);
		imAddressLabel = (TextView) chatLayout.findViewById(R.id.phone_number_label);
		addToImLabel = (TextView) addToImLayout.findViewById(R.id.action_text_view);
		addToContactsLabel = (TextView) addToContactsLayout.findViewById(R.id.action_text_view);
		sendSmsLabel = (TextView) smsLayout.findViewById(R.id.action_text_view);
		webUrlLabel = (TextView) webUrlLayout.findViewById(R.id.phone_number_label);
		favoriteLabel = (TextView) favoriteLayout.findViewById(R.id.action_text_view);

		chatNumberText = (TextView) chatLayout.findViewById(R.id.phone_number_text);
		chatNumberText.setOnLongClickListener(longClickListener);

		// Find root text fields
		nameView = (TextView) view.findViewById(R.id.name_view);
		nameView.setOnLongClickListener(longClickListener);

		huntGroupNameView = (TextView) view.findViewById(R.id.hg_name_view);
		huntGroupNameView.setOnLongClickListener(longClickListener);

		locationView = (TextView) view.findViewById(R.id.location_text);
		locationView.setOnLongClickListener(longClickListener);

		personalMessageView = (TextView) view.findViewById(R.id.free_text);
		personalMessageView.setOnLongClickListener(longClickListener);
		// Taps on the personal message are handled in onClick only for buddy and XmppContact
		// sources, where they open the expanded status screen.
		personalMessageView.setOnClickListener(this);

		// Find conference fields
		confNumberText = (TextView) confLayout.findViewById(R.id.phone_number_text);
		confNumberText.setOnLongClickListener(longClickListener);

		confPin1Text = (TextView) confLayout.findViewById(R.id.conf_pin1);
		confPin1Text.setOnLongClickListener(longClickListener);

		confPin2Text = (TextView) confLayout.findViewById(R.id.conf_pin2);
		confPin2Text.setOnLongClickListener(longClickListener);

		// Find phone fields
		personalNumberText = (TextView) homeLayout.findViewById(R.id.phone_number_text);
		personalNumberText.setOnLongClickListener(longClickListener);

		workNumberText = (TextView) workLayout.findViewById(R.id.phone_number_text);
		workNumberText.setOnLongClickListener(longClickListener);

		mobileNumberText = (TextView) mobileLayout.findViewById(R.id.phone_number_text);
		mobileNumberText.setOnLongClickListener(longClickListener);

		extensionNumberText = (TextView) extensionLayout.findViewById(R.id.phone_number_text);
		extensionNumberText.setOnLongClickListener(longClickListener);

		myRoomNumberText = (TextView) myRoomLayout.findViewById(R.id.phone_number_text);
		myRoomNumberText.setOnLongClickListener(longClickListener);

		webUrlText = (TextView) webUrlLayout.findViewById(R.id.phone_number_text);
		webUrlText.setOnLongClickListener(longClickListener);

		// Find and set up conferencing buttons
		confVoiceCallButton = confLayout.findViewById(R.id.voice_call_button);
		confVoiceCallButton.setOnClickListener(callButtonClickListener);

		confVideoCallButton = confLayout.findViewById(R.id.video_call_button);
		confVideoCallButton.setOnClickListener(callButtonClickListener);

		// Find and set up personal phone buttons
		personalVoiceCallButton = homeLayout.findViewById(R.id.voice_call_button);
		personalVoiceCallButton.setOnClickListener(callButtonClickListener);

		personalVideoCallButton = homeLayout.findViewById(R.id.video_call_button);
		personalVideoCallButton.setOnClickListener(callButtonClickListener);

		// Find and set up work phone buttons		
		workVoiceCallButton = workLayout.findViewById(R.id.voice_call_button);
		workVoiceCallButton.setOnClickListener(callButtonClickListener);

		workVideoCallButton = workLayout.findViewById(R.id.video_call_button);
		workVideoCallButton.setOnClickListener(callButtonClickListener);

		// Find and set up mobile phone buttons
		mobileVoiceCallButton = mobileLayout.findViewById(R.id.voice_call_button);
		mobileVoiceCallButton.setOnClickListener(callButtonClickListener);

		mobileVideoCallButton = mobileLayout.findViewById(R.id.video_call_button);
		mobileVideoCallButton.setOnClickListener(callButtonClickListener);

		// Find and set up extension buttons
		extensionVoiceCallButton = extensionLayout.findViewById(R.id.voice_call_button);
		extensionVoiceCallButton.setOnClickListener(callButtonClickListener);

		// Find and set up myroom phone buttons
		myRoomCallButton = myRoomLayout.findViewById(R.id.voice_call_button);		
		// The room button uses the fragment's onClick because it needs the Contact's room fields,
		// not a phone number.
		myRoomCallButton.setOnClickListener(this);

		extensionVideoCallButton = extensionLayout.findViewById(R.id.video_call_button);
		extensionVideoCallButton.setOnClickListener(callButtonClickListener);

		// Find and set up call button
		callLabel = (TextView) actionsLayout.findViewById(R.id.callLabel);
		// The call and chat action icons are tinted with the primary button color once, when the
		// view is created.
		callLabel.setCompoundDrawablesWithIntrinsicBounds(null, PresenceUtils.tintDrawable(R.drawable.contactcard_call, R.color.PrimaryButton), null, null);
		callLabel.setOnClickListener(callButtonClickListener);

		// Find and set up favorite button
		favoriteButton = (ImageView) favoriteLayout.findViewById(R.id.action_button);
		// Starts in the "favorite on" state; bindViews sets the real state for buddies and hides
		// the row for every other source.
		favoriteButton.setImageResource(R.drawable.action_contactcard_favorite_on);
		favoriteButton.setContentDescription(ClientCommonApplication.getInstance().getString(R.string.remove_from_favorites));
		favoriteButton.setOnClickListener(this);
		
		// Find and set up room label		
		roomLabel = (TextView) actionsLayout.findViewById(R.id.roomLabel);			
		roomLabel.setOnClickListener(this);

		// Find and set up chat button
		chatButton = (ImageView) chatLayout.findViewById(R.id.voice_call_button);
		chatButton.setImageResource(R.drawable.contactcard_chat);
		chatButton.setContentDescription(ClientCommonApplication.getInstance().getString(R.string.btn_start_chat));
		chatButton.setOnClickListener(this);

		chatLabel = (TextView) actionsLayout.findViewById(R.id.chatLabel);
		chatLabel.setCompoundDrawablesWithIntrinsicBounds(null, PresenceUtils.tintDrawable(R.drawable.contactcard_chat, R.color.PrimaryButton), null, null);
		chatLabel.setOnClickListener(this);

		// Find and set up SMS button		
		smsButton = (ImageView) smsLayout.findViewById(R.id.action_button);
		smsButton.setImageResource(R.drawable.contactcard_sms);
		smsButton.setContentDescription(ClientCommonApplication.getInstance().getString(R.string.send_personal_sms));
		smsButton.setOnClickListener(this);

		// Find and set up add contact button		
		addToImButton = (ImageView) addToImLayout.findViewById(R.id.action_button);
		addToImButton.setImageResource(R.drawable.contactcard_add_contact);
		addToImButton.setContentDescription(ClientCommonApplication.getInstance().getString(R.string.btn_search_add_to_contacts));
		addToImButton.setOnClickListener(this);

		// Find and add to contacts button
		addToContactsButton = (ImageView) addToContactsLayout.findViewById(R.id.action_button);
		addToContactsButton.setImageResource(R.drawable.contactcard_add_contact);
		addToContactsButton.setContentDescription(ClientCommonApplication.getInstance().getString(R.string.btn_search_addcontact));
		addToContactsButton.setOnClickListener(this);

		// Registers for both contact-list and single-contact change events; onDestroy and
		// closeCard remove both registrations.
		ClientCommonApplication.getInstance().getRingManager().addContactListener(this);
		ClientCommonApplication.getInstance().getRingManager().addContactChangedListener(this);
		Logger2.exit(LOG_TAG, "onInitControls()#finished");

		Logger2.enter(LOG_TAG, "onInitData()#started");
		// Binds the model that a factory stored before any views existed, then starts the remote
		// display-name refresh for buddies.
		initContactData();
		bindContact(contactData);
		refreshRemoteInfo();
		Logger2.exit(LOG_TAG, "onInitData()#finished");

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Resets the scroll position after the view is attached, in addition to the scroll done by
		// each setter.
		scrollToTop();
	}

	private void bindContact(ContactModel contactView) {
		Object item = contactView != null ? contactView.getSource() : null;
		if (item instanceof SortableItem) {
			isSameContact((SortableItem) item);
		} else if (item instanceof Contact) {
			isSameContact((Contact) item);
		} else if (item instanceof CallRecord) {
			isSameContact((CallRecord) item);
		}
	}

	/**
	 * Handles the parts of the card that depend on the source type: call-button visibility, the
	 * work phone label, the e-mail list, the call-log section and the room lookup. bindViews then
	 * handles each individual field.
	 */
	private void refreshView2() {
		if (getActivity() == null) {
			return;
		}

		// Refreshes the menu first, so edit, subscribe and remove match the current source before
		// the views are rebound.
		refreshFocus();

		Object source = contactData != null ? contactData.getSource() : null;

		// Only show call buttons when calls are allowed
		LicenseManager.getInstance();
		// Calls are gated by license. Without it, the voice buttons become INVISIBLE, keeping
		// their space, while the video buttons and the call action are removed entirely.
		if (LicenseManager.canPlaceCalls()) {
			confVoiceCallButton.setVisibility(View.VISIBLE);
			personalVoiceCallButton.setVisibility(View.VISIBLE);
			workVoiceCallButton.setVisibility(View.VISIBLE);
			mobileVoiceCallButton.setVisibility(View.VISIBLE);
			extensionVoiceCallButton.setVisibility(View.VISIBLE);

			if (ClientCommonApplication.getInstance().getCallController().isVideoEnabled()) {
				confVideoCallButton.setVisibility(View.VISIBLE);
				personalVideoCallButton.setVisibility(View.VISIBLE);
				workVideoCallButton.setVisibility(View.VISIBLE);
				mobileVideoCallButton.setVisibility(View.VISIBLE);
				extensionVideoCallButton.setVisibility(View.VISIBLE);
			} else {
				hideVideoButtons();
			}

			// Resolves the primary number in the same way as callButtonClickListener does for
			// callLabel, so the call action appears only when a tap on it would dial something.
			String number = source instanceof com.belrito.xmpp.android.extended.Contact ? ((com.belrito.xmpp.android.extended.Contact) source).getPrimaryNumber() : (source instanceof XmppContact ? ((XmppContact) source).getType() : (source instanceof Contact ? ((Contact) source)
					.getPrimaryNumber() : (source instanceof CallRecord ? ((CallRecord) source).getFormattedNumber() : null)));

			if (!TextUtils.isEmpty(number)) {
				callLabel.setVisibility(View.VISIBLE);
			} else {
				callLabel.setVisibility(View.GONE);
			}
		} else {
			confVoiceCallButton.setVisibility(View.INVISIBLE);
			personalVoiceCallButton.setVisibility(View.INVISIBLE);
			workVoiceCallButton.setVisibility(View.INVISIBLE);
			mobileVoiceCallButton.setVisibility(View.INVISIBLE);
			extensionVoiceCallButton.setVisibility(View.INVISIBLE);

			hideVideoButtons();
			callLabel.setVisibility(View.GONE);
		}

		
		// These sections are hidden first on every pass, so switching from a Contact or CallRecord
		// to a buddy does not leave a stale e-mail list, room row or call-log section visible.
		emailListView.setVisibility(View.GONE);
		myRoomLayout.setVisibility(View.GONE);
		callLogInfoLayout.setVisibility(View.GONE);

		if (source instanceof SortableItem) {
			workPhoneLabel.setText(R.string.work_phone);
		} else if (source instanceof Contact) {
			final Contact contact = (Contact) source;

			if (contact.isEnterprise()) {
				final Reference workPhone = contact.getWorkPhone();
				// A label type of 0 means the work phone has no known type, so its own label text
				// is shown; any other value is used as a string resource id.
				int labelType = NumberTypeLabels.numberTypeLabel(workPhone);
				if (labelType == 0) {
					workPhoneLabel.setText(workPhone.getLabel());
				} else {
					workPhoneLabel.setText(labelType);
				}

				ArrayList<KeyValue> emails = contact.getEmails();
				if (emails != null && !emails.isEmpty()) {
					emailListView.setVisibility(View.VISIBLE);
					emailListView.setAdapter(new EmailAdapter(appContext, emails, this));

					// Size the list to fit all its rows, as it sits inside a scroll view
					ListAdapter adapter = emailListView.getAdapter();
					if (adapter != null) {
						// The list sits inside a ScrollView, so its height is set to the sum of
						// its row heights. For example, three rows of 48 px with 1 px dividers
						// give 48*3 + 1*2 = 146 px. The same row view is reused as convertView
						// while measuring.
						int widthSpec = View.MeasureSpec.makeMeasureSpec(emailListView.getWidth(), View.MeasureSpec.UNSPECIFIED);
						View itemView = null;
						int totalHeight = 0;
						for (int i = 0; i < adapter.getCount(); i++) {
							itemView = adapter.getView(i, itemView, emailListView);
							if (i == 0) {
								itemView.setLayoutParams(new ViewGroup.LayoutParams(widthSpec, ViewGroup.LayoutParams.WRAP_CONTENT));
							}
							itemView.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
							totalHeight += itemView.getMeasuredHeight();
						}
						ViewGroup.LayoutParams params = emailListView.getLayoutParams();
						params.height = totalHeight + emailListView.getDividerHeight() * (adapter.getCount() - 1);
						emailListView.setLayoutParams(params);
					}
				} else {
					emailListView.setVisibility(View.GONE);
				}
			} else {
				emailListView.setVisibility(View.GONE);
				workPhoneLabel.setText(R.string.work_phone);
			}

			if (contactData != null) {
				bindContact(contactData);
			}

			// The room row stays hidden until BridgeLookupTask has a result for this same contact.
			myRoomLayout.setVisibility(View.GONE);

			if (!StringUtils.isEmpty(contact.getMyRoomUri())) {
				// A new lookup starts on every refresh of a Contact that has a room URI; stale
				// results are discarded in onPostExecute.
				new BridgeLookupTask(contact).execute();
			}
		} else if (source instanceof CallRecord) {
			CallRecord callRecord = (CallRecord) source;
			emailListView.setVisibility(View.GONE);
			workPhoneLabel.setText(R.string.phone);

			callLogInfoLayout.setVisibility(View.VISIBLE);

			// Setup label, time and drawable
			Drawable callStatusDrawable = null;

			// The first matching flag sets the icon, label and color. A record matching none of
			// them leaves a null icon and keeps callLogLabel's previous text.
			if (callRecord.isConnected() && callRecord.isHuntGroup()) {
				// Hunt group call
				callStatusDrawable = PresenceUtils.getPresenceDrawable(R.drawable.incoming, R.color.SecondaryContentText);
				callLogLabel.setText(R.string.incoming_call_label);
				callLogLabel.setTextColor(ContextCompat.getColor(appContext, R.color.AccentText));

			} else if (callRecord.isPlaced()) {
				// Missed call
				callStatusDrawable = PresenceUtils.getPresenceDrawable(R.drawable.missed, R.color.AccentMissedCalls);
				callLogLabel.setText(R.string.missed_call_label);
				callLogLabel.setTextColor(ContextCompat.getColor(appContext, R.color.AccentMissedCalls));

			} else if (callRecord.isMissed()) {
				// Incoming call
				callStatusDrawable = PresenceUtils.getPresenceDrawable(R.drawable.incoming, R.color.SecondaryContentText);
				callLogLabel.setText(R.string.incoming_call_label);
				callLogLabel.setTextColor(ContextCompat.getColor(appContext, R.color.AccentText));

			} else if (callRecord.isReceived()) {
				callStatusDrawable = PresenceUtils.getPresenceDrawable(R.drawable.outgoing, R.color.SecondaryContentText);
				callLogLabel.setText(R.string.outgoing_call_label);
				callLogLabel.setTextColor(ContextCompat.getColor(appContext, R.color.AccentText));
			}

			// The duration is appended after a middle dot only for connected calls that report a
			// non-empty duration.
			StringBuilder timeString = new StringBuilder(formatCallTime(callRecord.getDate()));
			if (callRecord.isConnected()) {
				String callDuration = callRecord.getDuration();
				if (!StringUtils.isEmpty(callDuration)) {
					timeString.append(" \u00b7 ").append(callDuration);
				}
			}

			callLogTimeView.setText(timeString.toString());
			callLogTimeView.setCompoundDrawablesWithIntrinsicBounds(callStatusDrawable, null, null, null);

			// The hunt group row is shown only for connected hunt group calls, and is cleared
			// otherwise so a previous record's name does not remain.
			if (callRecord.isConnected() && callRecord.isHuntGroup()) {
				callLogHuntGroupView.setCompoundDrawablesWithIntrinsicBounds(PresenceUtils.getPresenceDrawable(R.drawable.hunt_group, R.color.SecondaryContentText), null, null,
						null);
				callLogHuntGroupView.setText(callRecord.getHuntGroupName());
				callLogHuntGroupView.setVisibility(View.VISIBLE);
			} else {
				callLogHuntGroupView.setText("");
				callLogHuntGroupView.setVisibility(View.GONE);
			}

			isSameContact(callRecord);
		}
	}

	/**
	 * The central rebind: it sets the toolbar title, upgrades an XmppContact to a roster buddy
	 * when possible, then runs refreshView2 and bindViews. It returns early once the activity is
	 * gone, finishing or detached, which makes calls from late callbacks harmless.
	 */
	private void initContactData() {
		Logger2.enter(LOG_TAG, "initContactData#started");
		if (getActivity() == null || getActivity().isFinishing() || isDetached()) {
			return;
		}

		Object source = contactData != null ? contactData.getSource() : null;

		if (toolbar != null) {
			if (source instanceof CallRecord) {
				toolbar.setTitle(R.string.contextmenu_call_details);
			} else {
				toolbar.setTitle(R.string.contact_profile);
			}
		}

		// For an XmppContact, the first roster buddy found for its URI is passed to the model's
		// update. If none exists, a presence is built on a worker thread while a progress
		// indicator is shown.
		if (source instanceof XmppContact) {
			XmppContactManager contactManager = ClientCommonApplication.getInstance().getRingManager();
			ExtendedPresenceManager extendedPresenceManager = contactManager.getRoster();
			final XmppContact presence = (XmppContact) source;
			ArrayList<com.belrito.xmpp.android.extended.Contact> presences = extendedPresenceManager.findBuddies(presence.getUri());
			if (presences != null && !presences.isEmpty()) {
				if (contactData != null) {
					contactData.update(presences.get(0));
				}
			} else {
				Activity activity = getActivity();
				if (activity != null && !activity.isFinishing()) {
					ProgressActivity.showProgress(getActivity());
					Thread initPresenceThread = new Thread() {

						public void run() {
							com.belrito.xmpp.android.extended.Contact contactPresence = XmppContactManager.buildPresence(presence, presence.getUri());
							// This marker id labels a presence built here. bindViews hides
							// favorites for it, onPrepareOptionsMenu hides subscribe and edit for
							// it, and syncContactInfo2 rebuilds it from its first address.
							contactPresence.setId(-10000000);

							if (contactData != null) {
								contactData.update(contactPresence);
							}

							// The progress indicator is hidden from the worker thread; the rebind
							// itself is handed back to the UI thread.
							ProgressActivity.hideProgress(activity);
							runOnUiThreadSafely(new Runnable() {

								@Override
								public void run() {
									refreshView2();
									bindViews(contactData);
								}
							});
						}
					};
					initPresenceThread.start();
				}
			}
		}

		// Runs even while the presence thread is working, so the card first shows the plain
		// XmppContact data and is rebound again once the thread finishes.
		refreshView2();
		bindViews(contactData);

		Logger2.exit(LOG_TAG, "initContactData#finished");
	}

	/**
	 * Each field row is shown only when its value is non-empty. A visible call button gets a
	 * content description made of the call action, the row label's current text and the number, so
	 * the labels set in onResume must already be in place.
	 */
	private void bindViews(final ContactModel data) {
		if (data != null && data.hasConference()) {
			confLayout.setVisibility(View.VISIBLE);
			confNumberText.setText(data.getConferenceNumber());
			confPin1Text.setText(data.getConferenceId());
			confPin2Text.setText(data.getConferencePin());
			confVoiceCallButton.setContentDescription(getString(R.string.contextmenu_voicecall) + " " + dialInLabel.getText() + " " + data.getConferenceNumber());
			confVideoCallButton.setContentDescription(getString(R.string.contextmenu_videocall) + " " + dialInLabel.getText() + " " + data.getConferenceNumber());
		} else {
			confLayout.setVisibility(View.GONE);
		}

		if (data != null && !TextUtils.isEmpty(data.getPersonalNumber())) {
			homeLayout.setVisibility(View.VISIBLE);
			personalNumberText.setText(data.getPersonalNumber());
			personalVoiceCallButton.setContentDescription(getString(R.string.contextmenu_voicecall) + " " + personalPhoneLabel.getText() + " " + data.getPersonalNumber());
			personalVideoCallButton.setContentDescription(getString(R.string.contextmenu_videocall) + " " + personalPhoneLabel.getText() + " " + data.getPersonalNumber());
		} else {
			homeLayout.setVisibility(View.GONE);
		}

		if (data != null && !TextUtils.isEmpty(data.getWorkNumber())) {
			workLayout.setVisibility(View.VISIBLE);
			workNumberText.setText(data.getWorkNumber());
			workVoiceCallButton.setContentDescription(getString(R.string.contextmenu_voicecall) + " " + workPhoneLabel.getText() + " " + data.getWorkNumber());
			workVideoCallButton.setContentDescription(getString(R.string.contextmenu_videocall) + " " + workPhoneLabel.getText() + " " + data.getWorkNumber());
		} else {
			workLayout.setVisibility(View.GONE);
		}

		// A null model clears the name and personal message, and the steps below then hide every
		// optional row.
		nameView.setText(data != null ? DisplayNames.getDisplayName(data) : "");

		personalMessageView.setText(data != null ? data.getPersonalMessage() : "");
		// The speech-bubble triangle and the message follow the same empty test, and clickability
		// is switched with them so an empty message cannot open the expanded status screen.
		if (TextUtils.isEmpty(personalMessageView.getText())) {
			buddyTriangle.setVisibility(View.INVISIBLE);
			personalMessageView.setVisibility(View.GONE);
			personalMessageView.setClickable(false);
		} else {
			buddyTriangle.setVisibility(View.VISIBLE);
			personalMessageView.setVisibility(View.VISIBLE);
			personalMessageView.setClickable(true);
		}

		personalMessageView.setContentDescription(getString(R.string.personal_message) + "\n" + personalMessageView.getText());

		
		ClientCommonApplication application = ClientCommonApplication.getInstance(); 
		
		// Chat needs the chat function and a non-empty IM address. onClick's Contact chat branch
		// reads the address without a null check and relies on this gating.
		if (ClientCommonApplication.hasFunctionChat2() && data != null && !TextUtils.isEmpty(data.getImAddress())) {
			chatLabel.setVisibility(View.VISIBLE);
			chatLayout.setVisibility(View.VISIBLE);
			chatNumberText.setText(data.getImAddress());
		} else {
			chatLabel.setVisibility(View.GONE);
			chatLayout.setVisibility(View.GONE);
		}

		userDirectoryInfoView.bindData(data);

		if (data != null && !TextUtils.isEmpty(data.getMobileNumber())) {
			mobileLayout.setVisibility(View.VISIBLE);
			mobileNumberText.setText(data.getMobileNumber());
			mobileVoiceCallButton.setContentDescription(getString(R.string.contextmenu_voicecall) + " " + mobilePhoneLabel.getText() + " " + data.getMobileNumber());
			mobileVideoCallButton.setContentDescription(getString(R.string.contextmenu_videocall) + " " + mobilePhoneLabel.getText() + " " + data.getMobileNumber());
		} else {
			mobileLayout.setVisibility(View.GONE);
		}

		if (data != null && !TextUtils.isEmpty(data.getExtension())) {
			extensionLayout.setVisibility(View.VISIBLE);
			extensionNumberText.setText(data.getExtension());
			extensionVoiceCallButton.setContentDescription(getString(R.string.contextmenu_voicecall) + " " + extensionLabel.getText() + " " + data.getExtension());
			extensionVideoCallButton.setContentDescription(getString(R.string.contextmenu_videocall) + " " + extensionLabel.getText() + " " + data.getExtension());
		} else {
			extensionLayout.setVisibility(View.GONE);
		}

		// The web URL row is hidden for every source.
		webUrlLayout.setVisibility(View.GONE);
		
		String huntGroupName = data != null ? data.getHuntGroupName() : null;
		// The hunt group name also depends on a user configuration switch, independent of the
		// source type.
		if (application.getUserConfig().isHuntGroupNameEnabled() && !StringUtils.isEmpty(huntGroupName)) {
			huntGroupNameView.setVisibility(View.VISIBLE);
			huntGroupNameView.setText(huntGroupName);
		} else {
			huntGroupNameView.setVisibility(View.GONE);
		}

		if (data != null && !StringUtils.isEmpty(data.getLocation())) {
			locationView.setVisibility(View.VISIBLE);
			locationView.setCompoundDrawablesWithIntrinsicBounds(PresenceUtils.getPresenceDrawable(R.drawable.profile_location, R.color.SecondaryText), null, null, null);
			locationView.setText(data.getLocation());
		} else {
			locationView.setVisibility(View.GONE);
			locationView.setCompoundDrawables(null, null, null, null);
			locationView.setText("");
		}

		// Hide SMS Button if both numbers aren't available
		boolean showSmsButton = data != null && data.canSendSms();
		// Whether SMS is possible is decided by the model's canSendSms.
		smsLayout.setVisibility(showSmsButton ? View.VISIBLE : View.GONE);

		// Hide add to IM button if there's a contact for the IM address, or if this is a buddy
		// in the roster, even though it is not a legitimate IM address
		if (ClientCommonApplication.hasFunctionChat2() && data != null
				&& (TextUtils.isEmpty(data.getImAddress()) || application.getRingManager().getContact(data.getImAddress()) == null)
				&& !isInRoster(data)) {
			// Shown only when chat is on, a model exists, the IM address is empty or unknown to
			// the contact manager, and the source is not already a roster buddy.
			addToImLayout.setVisibility(View.VISIBLE);
		} else {
			addToImLayout.setVisibility(View.GONE);
		}

		Object source = data != null ? data.getSource() : null;
		// The avatar view's tag records which avatar it was asked to show. It is cleared when the
		// default avatar built from the short name is used.
		if (source instanceof SortableItem) {

			if (data.usesDefaultAvatar() || data.getAvatarUrl() == null) {
				avatarView.setTag(null);
				AvatarUtils.showDefaultAvatar(avatarView, DisplayNames.getShortName(data));
			} else {
				avatarView.setTag(data.getAvatarUrl());
				remoteAvatarLoader.loadAvatar(data.getAvatarUrl(), avatarView, DisplayNames.getShortName(data));
			}

			// Roster items with a room id get the "join room" action, which onClick handles with
			// connectTo.
			if (!TextUtils.isEmpty(data.getRoomId())) {
				roomLabel.setCompoundDrawablesWithIntrinsicBounds(null, PresenceUtils.tintDrawable(R.drawable.myroom_join, R.color.PrimaryButton), null, null);
				roomLabel.setText(R.string.join_room);				
				roomLabel.setVisibility(View.VISIBLE);
			} else {
				roomLabel.setVisibility(View.GONE);
			}

		} else if (source instanceof Contact) {
			Contact contact = (Contact) source;
			String id = contact.getAvatarId();
			avatarView.setTag(id);
			// Enterprise Contacts load their avatar through avatarLoader; other Contacts go
			// through the application's display image manager.
			if (contact.isEnterprise()) {
				avatarLoader.loadAvatar(id, avatarView, DisplayNames.getShortName(contact));
			} else {
				ClientCommonApplication.getInstance().getDisplayImageManager().loadAvatar(id, avatarView, DisplayNames.getShortName(contact));
			}

			// The "call room" action depends on both a room URI and the call license.
			if (!StringUtils.isEmpty(contact.getMyRoomUri())) {
				LicenseManager.getInstance();
				if (LicenseManager.canPlaceCalls()) {
					roomLabel.setCompoundDrawablesWithIntrinsicBounds(null, PresenceUtils.tintDrawable(R.drawable.myroom_call, R.color.PrimaryButton), null, null);
					roomLabel.setText(R.string.call_room);			
					roomLabel.setVisibility(View.VISIBLE);
				} else {
					roomLabel.setVisibility(View.GONE);
				}
			} else {
				roomLabel.setVisibility(View.GONE);
			}
		} else if (source instanceof CallRecord) {
			final CallRecord item = (CallRecord) source;
			// The contact-manager lookup runs off the UI thread. This path can only reveal the
			// add-to-IM row, never hide it, so it adds to the earlier check rather than replacing
			// it.
			new Thread() {

				@Override
				public void run() {
					final String number = item.getFormattedNumber();
					if (ClientCommonApplication.hasFunctionChat2()) {
						if (!TextUtils.isEmpty(number) && application.getRingManager().findContact(number) == null) {
							runOnUiThreadSafely(new Runnable() {

								@Override
								public void run() {
									addToImLayout.setVisibility(View.VISIBLE);
								}
							});
						}
					}
				}
			}.start();

			// Call-log avatars are filled in by the call history helper, and rooms never apply to
			// call records.
			CallHistoryManager.populateAvatar((CallRecord) source, avatarView);
			roomLabel.setVisibility(View.GONE);			
		}

		if (source instanceof com.belrito.xmpp.android.extended.Contact) {
			final com.belrito.xmpp.android.extended.Contact buddy = (com.belrito.xmpp.android.extended.Contact) source;
			// Locally built presences, marked with this id, cannot be favorites. Real buddies show
			// the button and label for their current state.
			if (buddy.getId() != -10000000) {
				favoriteLayout.setVisibility(View.VISIBLE);

				if (buddy.isFavorite()) {
					favoriteButton.setImageResource(R.drawable.action_contactcard_favorite_on);
					favoriteButton.setContentDescription(ClientCommonApplication.getInstance().getString(R.string.remove_from_favorites));
					favoriteLabel.setText(R.string.remove_from_favorites);
				} else {
					favoriteButton.setImageResource(R.drawable.action_contactcard_favorite_off);
					favoriteButton.setContentDescription(ClientCommonApplication.getInstance().getString(R.string.add_to_favorites));
					favoriteLabel.setText(R.string.add_to_favorites);
				}
			} else {
				favoriteLayout.setVisibility(View.GONE);
			}
		} else {
			favoriteLayout.setVisibility(View.GONE);
		}

		// The presence line is shown only when the model has presence data.
		if (data != null && data.getPresence() != null) {
			PresenceUtils.bindPresenceIcon(data.getPresence(), presenceStatusView, 2, true);
		} else {
			presenceStatusView.setVisibility(View.GONE);
		}

		updateAddContactButton(data);
	}

	/**
	 * Only roster buddies can be found here; every other source kind returns false.
	 */
	private static boolean isInRoster(ContactModel contactData) {
		if (contactData.getSource() instanceof com.belrito.xmpp.android.extended.Contact) {
			com.belrito.xmpp.android.extended.Contact buddy = (com.belrito.xmpp.android.extended.Contact) contactData.getSource();
			XmppContactManager xmppContactManager = ClientCommonApplication.getInstance().getRingManager();
			return xmppContactManager.getRoster().contains(buddy);
		}
		return false;
	}

	/**
	 * The number used comes from a non-enterprise Contact, a CallRecord or a buddy, while
	 * enterprise Contacts and XmppContacts leave it null and the row is hidden. For example,
	 * "+1-555-0100" passes isGlobalPhoneNumber, but "sip:bob" does not, so the row is hidden for
	 * it. A number already in the device contacts switches the row to the view action.
	 */
	private void updateAddContactButton(ContactModel contactData) {

		Object source = contactData != null ? contactData.getSource() : null;
		String currentContactNumber = null;
		if (source instanceof Contact) {
			final Contact co = (Contact) source;
			if (!co.isEnterprise()) {
				currentContactNumber = co.getPrimaryNumber();
			}
		} else if (source instanceof CallRecord) {
			CallRecord cr = (CallRecord) source;
			currentContactNumber = cr.getFormattedNumber();
		} else if (source instanceof com.belrito.xmpp.android.extended.Contact) {
			com.belrito.xmpp.android.extended.Contact buddy = (com.belrito.xmpp.android.extended.Contact) source;
			currentContactNumber = buddy.getPrimaryNumber();
		}

		if (TextUtils.isEmpty(currentContactNumber) || !PhoneNumberUtils.isGlobalPhoneNumber(currentContactNumber)) {
			addToContactsLayout.setVisibility(View.GONE);
		} else {
			addToContactsLayout.setVisibility(View.VISIBLE);
			if (ContactUtils.lookupContactId(getActivity(), currentContactNumber) != null) {
				addToContactsButton.setImageResource(R.drawable.contactcard_view_in_local);
				addToContactsLabel.setText(R.string.btn_view_local_contact);
			} else {
				addToContactsButton.setImageResource(R.drawable.contactcard_add_android_contact);
				addToContactsLabel.setText(R.string.btn_search_addcontact);
			}
		}
	}

	/**
	 * Video buttons use GONE rather than INVISIBLE, so their space collapses.
	 */
	private void hideVideoButtons() {
		confVideoCallButton.setVisibility(View.GONE);
		personalVideoCallButton.setVisibility(View.GONE);
		workVideoCallButton.setVisibility(View.GONE);
		mobileVideoCallButton.setVisibility(View.GONE);
		extensionVideoCallButton.setVisibility(View.GONE);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		// Hiding runs the superclass refresh and clear methods. Showing again only calls
		// bindContact, with no full rebind.
		if (hidden) {
			refreshView();
			clearView();
		} else {
			if (contactData != null) {
				bindContact(contactData);
			}
		}
	}

	@Override
	public void onClick(View v) {
		Logger2.enter(LOG_TAG, "onClick()#started" + "   view=" + v);
		final ClientCommonApplication application = ClientCommonApplication.getInstance();
		// After closeCard the model is null, so late taps do nothing.
		if (contactData == null) {
			return;
		}
		Object source = contactData.getSource();
		if (source instanceof Contact) {
			final Contact contact = (Contact) source;

			// Collects the business, work and home numbers, plus the room number for enterprise
			// contacts. The room number is the business number whenever that is set, so the same
			// value can appear twice in the choice dialog.
			if (v == smsButton) {
				// Build a list of available numbers
				ArrayList<String> numberList = new ArrayList<String>();
				if (!TextUtils.isEmpty(contact.getBusinessNumber())) {
					numberList.add(contact.getBusinessNumber());
				}
				if (!TextUtils.isEmpty(contact.getWork())) {
					numberList.add(contact.getWork());
				}
				if (!TextUtils.isEmpty(contact.getHome())) {
					numberList.add(contact.getHome());
				}
				if (contact.isEnterprise()) {
					final String roomPhoneNumber = getRoomPhoneNumber(contact);
					if (!TextUtils.isEmpty(roomPhoneNumber)) {
						numberList.add(roomPhoneNumber);
					}
				}
				
				CommonUtils.showChoiceDialog(this.getActivity(), numberList, DisplayNames.getDisplayName(contact));
				
			} else if (v == addToContactsButton) {
				ContactUtils.openContactEditor(this.getActivity(), contact.getPrimaryNumber(), DisplayNames.getDisplayName(contact), contact.getEmail());
			} else if (v == addToImButton) {
				// With no IM address, the add screen is opened instead, prefilled with the first
				// non-empty of the business, work, home and primary numbers.
				String address = contact.getImAddress();
				if (TextUtils.isEmpty(address)) {
					Intent startIntent = new Intent(this.getActivity(), ContactAddActivity.class);
					startIntent.putExtra(ContactAddFragment.EXTRA_ACTION, ContactAddFragment.ACTION_ADD_IM);

					String num = "";
					if (!TextUtils.isEmpty(contact.getBusinessNumber())) {
						num = contact.getBusinessNumber();
					} else if (!TextUtils.isEmpty(contact.getWork())) {
						num = contact.getWork();
					} else if (!TextUtils.isEmpty(contact.getHome())) {
						num = contact.getHome();
					} else if (!TextUtils.isEmpty(contact.getPrimaryNumber())) {
						num = contact.getPrimaryNumber();
					}

					startIntent.putExtra("extra_number", num);
					startIntent.putExtra("extra_name", contact.getName());
					this.startActivity(startIntent);
					return;
				}
				// An address the contact manager already knows triggers a toast instead. If
				// formatting the message with the address throws, the plain message is used.
				if (ClientCommonApplication.getInstance().getRingManager().getContact(address) != null) {
					String text = "";
					try {
						text = this.getString(R.string.search_exists, address);
					} catch (Exception e) {
						text = this.getString(R.string.search_exists);
					}

					Toast.makeText(this.getActivity(), text, Toast.LENGTH_SHORT).show();
					return;
				} else {
					if (ClientCommonApplication.hasFunctionChat2()) {
						// An address with no '@', or one that starts with '@', gets a host
						// appended through the uri string resource. The host is the part after '@'
						// in the user's own XMPP username when it has one; otherwise the
						// configured XMPP domain is used.
						if (address.indexOf('@') <= 0) {
							String username = ClientCommonApplication.getInstance().getUserConfig().getXmppUsername();
							String host = ClientCommonApplication.getInstance().getUserConfig().getXmppDomain();
							if (!TextUtils.isEmpty(username) && username.indexOf('@') >= 0) {
								host = username.substring(username.indexOf('@') + 1);
							}
							address = this.getString(R.string.uri, address, host);
						}

						// Adding the user's own address is refused with a reminder toast, compared
						// without regard to case.
						if (address.equalsIgnoreCase(ClientCommonApplication.getInstance().getUserConfig().getXmppUsername())) {
							Toast.makeText(appContext, this.getString(R.string.contactownerremind), Toast.LENGTH_SHORT).show();
							return;
						}
					} else {
						// Without chat, both addresses are turned into SIP URIs before the
						// own-address comparison.
						address = UiUtils.toSipUri(address);
						if (address.equalsIgnoreCase(UiUtils.toSipUri(ClientCommonApplication.getInstance().getUserConfig().getSipUsername()))) {
							Toast.makeText(appContext, this.getString(R.string.contactownerremind), Toast.LENGTH_SHORT).show();
							return;
						}
					}

					// The add goes ahead only when the roster reports isCompact; otherwise a
					// schema error toast is shown. The listener is set to this fragment and
					// cleared again in onDestroy.
					if (ClientCommonApplication.getInstance().getRingManager().getRoster().isCompact()) {
						pendingLookupTask = new AddContactTask(this.getActivity(), address, contact.getName());
						pendingLookupTask.setListener(this);
						pendingLookupTask.execute();
					} else {
						ToastHelper.show(ClientCommonApplication.getInstance(), ClientCommonApplication.getInstance().getString(R.string.address_book_schema_error));
					}
				}
			} else if (v == chatButton || v == chatLabel) {
				// The address is completed with a host in the same way as in the add-to-IM branch
				// before the chat lookup.
				String address = contact.getImAddress();

				if (address.indexOf('@') <= 0) {
					String username = ClientCommonApplication.getInstance().getUserConfig().getXmppUsername();
					String host = ClientCommonApplication.getInstance().getUserConfig().getXmppDomain();
					if (!TextUtils.isEmpty(username) && username.indexOf('@') >= 0) {
						host = username.substring(username.indexOf('@') + 1);
					}
					address = this.getString(R.string.uri, address, host);
				}

				// This local XmppContact named contactData hides the field within this branch. A
				// contact unknown to the manager is created from the JID.
				XmppContact contactData = application.getRingManager().getContact(address);
				if (contactData == null) {
					contactData = XmppContactManager.createContactByJid(address);
				}

				ChatBean chatBean = ChatManager.getInstance().getOrCreateChat(contactData);

				if (chatBean != null) {
					Activity activity = this.getActivity();
					// The chat opens only if the hosting activity implements
					// ContactActionListener; otherwise the created chat is not shown.
					if (activity instanceof ContactActionListener) {
						((ContactActionListener) activity).openChat(chatBean);
					}
				}
			} else if (v == myRoomCallButton || v == roomLabel) {
				FragmentActivity activity = getActivity();

				CallAddress xmppCallAddress = new CallAddress();
				xmppCallAddress.setService("UVS");
				xmppCallAddress.setRoomUri(contact.getMyRoomUri());
				xmppCallAddress.setRoomId(contact.getMyRoomId());
				// The caller URI is set only when lastCallerUri differs from the room URI, so an
				// empty lastCallerUri from a failed bridge lookup leads to the SIP URL path below.
				if (contact.getMyRoomUri() != null && !contact.getMyRoomUri().equals(lastCallerUri)) {
					xmppCallAddress.setCallerUri(lastCallerUri);
				}

				final CallHelper callHelper = new CallHelper(activity);
				// Builds "sip:" + user part + ";roomid=" + room id + "@" + domain. For a room URI
				// "room7@host" and id "42" this gives "sip:room7;roomid=42@host"; without '@' it
				// is "sip:room7;roomid=42".
				if (StringUtils.isEmpty(xmppCallAddress.getCallerUri())) {
					String userName = contact.getMyRoomUri();
					String bridge = contact.getMyRoomId();

					StringBuffer callAddress = new StringBuffer();
					callAddress.append("sip:");
					if (!TextUtils.isEmpty(userName)) {
						if (userName.contains("@")) {
							callAddress.append(userName.substring(0, userName.indexOf("@")));
						} else {
							callAddress.append(userName);
						}
					}
					callAddress.append(";roomid=");
					callAddress.append(bridge);

					if (!TextUtils.isEmpty(userName) && userName.contains("@")) {
						callAddress.append(userName.substring(userName.indexOf("@")));
					}

					callHelper.makeVoiceCallToURL(callAddress.toString(), xmppCallAddress);
				} else {
					// With a caller URI, the call goes to the address's dial string instead of a
					// built URL.
					callHelper.makeVoiceCall(xmppCallAddress.getDialString(), xmppCallAddress);
				}
			}
			// Returning here, and after the CallRecord branch, skips the exit log at the end of
			// the method.
			return;
		} else if (source instanceof CallRecord) {
			CallRecord callLog = (CallRecord) source;

			// Call records offer SMS to, contact creation for, and an IM add screen prefilled
			// with, the single formatted number.
			if (v == smsButton) {
				CommonUtils.openSms(this.getActivity(), callLog.getFormattedNumber());
			} else if (v == addToContactsButton) {
				ContactUtils.openContactEditor(this.getActivity(), callLog.getFormattedNumber(), DisplayNames.getDisplayName(contactData), null);
			} else if (v == addToImButton) {
				Intent startIntent = new Intent(this.getActivity(), ContactAddActivity.class);
				startIntent.putExtra(ContactAddFragment.EXTRA_ACTION, ContactAddFragment.ACTION_ADD_IM);
				startIntent.putExtra("extra_number", callLog.getFormattedNumber());
				startIntent.putExtra("extra_name", callLog.getName());
				this.startActivity(startIntent);
			}
			return;
		} else {
			// If we have a Buddy, then we must use the buddy for the UI
			String contactId = null;
			// Only buddies and XmppContacts yield a contactId, taken from the first address or
			// from the URI. The chat, add-to-IM and room actions need it, while the
			// add-to-contacts, SMS, message and favorite actions do not.
			boolean hasBuddy = source instanceof com.belrito.xmpp.android.extended.Contact;
			if (hasBuddy) {
				ArrayList<String> addresses = ((com.belrito.xmpp.android.extended.Contact) source).getAddresses();
				if (!addresses.isEmpty()) {
					contactId = addresses.get(0);
				}
			} else if (source instanceof XmppContact) {
				contactId = ((XmppContact) source).getUri();
			}

			if (contactId != null && (v == chatButton || v == chatLabel)) {
				Logger2.info(LOG_TAG, "onClick()#btnchat");
				Logger2.verbose(LOG_TAG, "Here we start initializing the XMPP chat window");

				// For a buddy, the manager's XmppContact for the address is used when one exists;
				// otherwise one is built from the buddy.
				if (hasBuddy) {
					XmppContact xmppContact = application.getRingManager().getContact(contactId);
					if (xmppContact == null) {
						xmppContact = XmppContactManager.fromBuddy((com.belrito.xmpp.android.extended.Contact) source);
					}

					openChatWithContact(xmppContact);
				} else {
					openChatWithContact((XmppContact) source);
				}
				return;
			} else if (contactId != null && v == addToImButton) {
				// An address that is already known or that is the user's own is refused with a
				// toast before anything is added.
				if (application.getRingManager().getContact(contactId) != null) {
					String text = "";
					try {
						text = this.getString(R.string.search_exists, contactId);
					} catch (Exception e) {
						text = this.getString(R.string.search_exists);
					}

					Toast.makeText(this.getActivity(), text, Toast.LENGTH_SHORT).show();
					return;
				}
				else if (contactId.equalsIgnoreCase(application.getUserConfig().getXmppUsername())) {
					Toast.makeText(appContext, this.getString(R.string.contactownerremind), Toast.LENGTH_SHORT).show();
					return;
				}
				else if (source instanceof XmppContact && ClientCommonApplication.getInstance().getRingManager().getRoster().isCompact()) {
					pendingLookupTask = new AddContactTask(this.getActivity(), contactId, null);
					pendingLookupTask.execute();
				} else if (hasBuddy) {
					XmppContact xmppContact = XmppContactManager.fromBuddy((com.belrito.xmpp.android.extended.Contact) source);
					ClientCommonApplication.getInstance().getSipManager().addContact(xmppContact);
				} else {
					ToastHelper.show(ClientCommonApplication.getInstance(), ClientCommonApplication.getInstance().getString(R.string.address_book_schema_error));
				}

			} else if (v == addToContactsButton) {
				if (hasBuddy) {
					com.belrito.xmpp.android.extended.Contact buddy = (com.belrito.xmpp.android.extended.Contact) source;
					ContactUtils.openContactEditor(this.getActivity(), buddy.getPrimaryNumber(), DisplayNames.getDisplayName(buddy), buddy.getEmail());
				}
			} else if (contactId != null && v == roomLabel) {
				final ClientCommonApplication common = ClientCommonApplication.getInstance();

				if (common.isConnected()) {
					// For a buddy, the room URI comes from the manager's XmppContact for its
					// address. If the manager has none, the tap does nothing.
					XmppContact xmppContact = hasBuddy ? application.getRingManager().getContact(contactId) : (XmppContact) source;
					if (xmppContact != null) {
						application.getSipManager().connectTo(xmppContact.getRoomUri());
					}
				} else {
					Toast.makeText(appContext, R.string.connectionlost, Toast.LENGTH_SHORT).show();
				}
			} else if (v == smsButton) {
				ArrayList<String> numberList = new ArrayList<String>();
				// The cast assumes the source is a SortableItem, which holds for buddies and
				// XmppContacts. A buddy offers all of its numbers; an XmppContact offers its type
				// value only when that value has a user part.
				SortableItem item = (SortableItem) source;
				String displayNameHN = DisplayNames.getShortName(item);
				if (hasBuddy) {
					List<ContactIdentity> numbers = ((com.belrito.xmpp.android.extended.Contact) source).getAllNumbers();
					for (ContactIdentity r : numbers) {
						numberList.add(r.getValue());
					}
				} else {
					if (!TextUtils.isEmpty(item.getType()) && !TextUtils.isEmpty(UiUtils.getUserPart(item.getType()))) {
						numberList.add(item.getType());
					}						
				}				
				
				CommonUtils.showChoiceDialog(this.getActivity(), numberList, displayNameHN);
				
			} else if (v == personalMessageView && !TextUtils.isEmpty(personalMessageView.getText())) {
				Intent startIntent = new Intent(this.getActivity(), ExpandedIMStatusActivity.class);
				startIntent.putExtra("extra_contact_name", nameView.getText());
				startIntent.putExtra("extra_contact_status", personalMessageView.getText());
				this.startActivity(startIntent);
			} else if (v == favoriteButton) {
				if (application.isConnected()) {
					// Works on the roster's own entry. The order matters: flip the flag, update
					// the favorites group, refresh the menu, save the group, notify listeners,
					// then resync the model.
					if (hasBuddy) {
						ExtendedPresenceManager presenceManager = application.getRingManager().getRoster();
						// the roster's own entry: a sync since the card opened may have replaced it
						com.belrito.xmpp.android.extended.Contact buddy = presenceManager.getContact(((com.belrito.xmpp.android.extended.Contact) source).getId());
						ContactGroup favoriteGroup = presenceManager.getFavorites();
						boolean isFavorite = buddy.isFavorite();
						buddy.setFavorite(!isFavorite);
						if (isFavorite) {
							favoriteGroup.removeBuddy(buddy);
						} else {
							favoriteGroup.addBuddy(buddy);
						}

						refreshFocus();
						application.getSipManager().saveFavorites(favoriteGroup, presenceManager);
						application.getRingManager().notifyContactsChanged();
						syncContactInfo2();
					}
				} else {
					Toast.makeText(this.getActivity(), this.getString(R.string.connectionlost), Toast.LENGTH_SHORT).show();
				}
			}
		}

		Logger2.exit(LOG_TAG, "onClick()#finished");
	}

	/**
	 * Hands the chat to the hosting activity, but only when it implements ContactActionListener.
	 */
	private void forwardXmppEvent(ChatBean chatBean) {
		if (chatBean != null) {
			Activity activity = this.getActivity();
			if (activity instanceof ContactActionListener) {
				((ContactActionListener) activity).openChat(chatBean);
			}
		}
	}

	private void openChatWithContact(XmppContact xmppContact) {
		ChatBean chatBean = ChatManager.getInstance().getOrCreateChat(xmppContact);
		forwardXmppEvent(chatBean);
	}

	/**
	 * Invalidates the activity menu for the tablet path and prepares the toolbar menu directly for
	 * the phone path, since the toolbar's menu is not the activity's options menu.
	 */
	@Override
	public final void refreshFocus() {
		if (this.getActivity() != null) {
			this.getActivity().supportInvalidateOptionsMenu();
		}

		if (toolbar != null) {
			onPrepareOptionsMenu(toolbar.getMenu());
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (ClientCommonApplication.getInstance().isTablet()) {
			inflater.inflate(R.menu.contactcard, menu);
			super.onCreateOptionsMenu(menu, inflater);
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Any of these items may be missing from the given menu, so each one is null-checked
		// before use.
		MenuItem editItem = menu.findItem(R.id.edit);
		MenuItem subscribeItem = menu.findItem(R.id.subscribe);
		MenuItem removeMenuItem = menu.findItem(R.id.remove);

		Object source = contactData != null ? contactData.getSource() : null;

		// Directory contacts and call records never offer edit or subscribe. Remove stays as the
		// menu defines it for call records, which is how call-log deletion is reached, and is
		// hidden for Contacts.
		if (source == null || source instanceof Contact || source instanceof CallRecord) {
			if (editItem != null) {
				editItem.setVisible(false);
			}

			if (subscribeItem != null) {
				subscribeItem.setVisible(false);
			}

			if (source == null || source instanceof Contact) {
				if (removeMenuItem != null) {
					removeMenuItem.setVisible(false);
				}
			}
		} else {
			LicenseManager.getInstance();
			// Subscribe is offered only with the mobile UC license. For an XmppContact only its
			// title changes. A buddy also needs an address and must not carry the marker id.
			if (LicenseManager.canUseMobileUc()) {
				if (source instanceof XmppContact) {
					if (subscribeItem != null) {
						if (((XmppContact) source).isUnsubscribed()) {
							subscribeItem.setTitle(R.string.contextmenu_subscribe);
						} else {
							subscribeItem.setTitle(R.string.contextmenu_unsubscribe);
						}
					}
				} else if (source instanceof com.belrito.xmpp.android.extended.Contact) {
					if (subscribeItem != null) {
						com.belrito.xmpp.android.extended.Contact buddy = (com.belrito.xmpp.android.extended.Contact) source;
						List<String> buddyNumbers = buddy.getAddresses();
						if (buddyNumbers.size() > 0 && buddy.getId() != -10000000) {
							subscribeItem.setVisible(true);
							XmppContact contactData = ClientCommonApplication.getInstance().getRingManager().getContact(buddyNumbers.get(0));
							if (contactData == null || contactData.isUnsubscribed()) {
								subscribeItem.setTitle(R.string.contextmenu_subscribe);
							} else {
								subscribeItem.setTitle(R.string.contextmenu_unsubscribe);
							}
						} else {
							subscribeItem.setVisible(false);
						}
					}
				}
			}

			// Edit and remove require a buddy with a positive id, which excludes the negative
			// marker id of locally built presences.
			if (source instanceof com.belrito.xmpp.android.extended.Contact && ((com.belrito.xmpp.android.extended.Contact) source).getId() > 0) {
				if (editItem != null) {
					editItem.setVisible(true);
					editItem.setTitle(R.string.edit);
				}

				if (removeMenuItem != null) {
					removeMenuItem.setVisible(true);
					removeMenuItem.setTitle(R.string.remove);
				}
			} else {
				if (editItem != null) {
					editItem.setVisible(false);
				}

				if (removeMenuItem != null) {
					removeMenuItem.setVisible(false);
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Logger2.enter(LOG_TAG, "onOptionsItemSelected()#started" + "   item=" + item);
		// The result of the superclass handler is ignored; this method decides the return value
		// itself.
		super.onOptionsItemSelected(item);
		Object source = contactData != null ? contactData.getSource() : null;

		// Subscribe toggles on the subscription state: for a buddy, an unknown or unsubscribed
		// contact for its first address is subscribed, and any other contact is unsubscribed.
		// Without a connection, a toast is shown and false is returned.
		if (item.getItemId() == R.id.subscribe) {
			if (ClientCommonApplication.getInstance().isConnected()) {
				if (source instanceof XmppContact) {
					XmppContact contactData = (XmppContact) source;
					if (contactData.isUnsubscribed()) {
						ClientCommonApplication.getInstance().getSipManager().subscribe(contactData.getUri());
					} else {
						ClientCommonApplication.getInstance().getSipManager().unsubscribe(contactData.getUri());
					}
				} else if (source instanceof com.belrito.xmpp.android.extended.Contact) {
					com.belrito.xmpp.android.extended.Contact buddy = (com.belrito.xmpp.android.extended.Contact) source;
					List<String> buddyNumbers = buddy.getAddresses();
					if (buddyNumbers.size() > 0) {
						String contactUri = buddyNumbers.get(0);
						XmppContact contactData = ClientCommonApplication.getInstance().getRingManager().getContact(contactUri);
						if (contactData != null && !contactData.isUnsubscribed()) {
							ClientCommonApplication.getInstance().getSipManager().unsubscribe(contactUri);
						} else {
							ClientCommonApplication.getInstance().getSipManager().subscribe(contactUri);
						}
					}
				}
			} else {
				Toast.makeText(this.getActivity(), this.getString(R.string.connectionlost), Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		// A call record is handed to the delete listener and the screen closes at once. Any other
		// source asks for confirmation first and is then removed by RemoveContactTask.
		if (item.getItemId() == R.id.remove) {
			if (source instanceof CallRecord) {
				if (contactListener != null) {
					contactListener.onDelete((CallRecord) source);
				}
				FragmentActivity activity = getActivity();
				if (!isDetached() && activity != null && !activity.isFinishing()) {
					activity.onBackPressed();
				}
				return true;
			} else {
				if (ClientCommonApplication.getInstance().isConnected()) {
					final Object contactToRemove = source;
					new CustomDialog.DialogBuilder(this.getActivity()).setMessage(R.string.deletecontactremind).setTitle(R.string.contact_delete)
							.setPositiveButton(R.string.call_ok, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									new RemoveContactTask((SortableItem) contactToRemove).execute();
								}
							}).setNegativeButton(R.string.call_cancel, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).create().show();

					return true;
				} else {
					Toast.makeText(this.getActivity(), this.getString(R.string.connectionlost), Toast.LENGTH_SHORT).show();
					return false;
				}
			}
		}

		// The cast relies on onPrepareOptionsMenu showing edit only for buddies with a positive
		// id.
		if (item.getItemId() == R.id.edit) {			
			if (ClientCommonApplication.getInstance().isConnected()) {
				Intent editIntent = new Intent(appContext, ContactAddActivity.class);
				editIntent.putExtra(ContactAddFragment.EXTRA_ACTION, ContactAddFragment.ACTION_EDIT_CONTACT);
				editIntent.putExtra("extra_contact_id", ((com.belrito.xmpp.android.extended.Contact) source).getId());
				this.startActivity(editIntent);
			} else {
				Toast.makeText(this.getActivity(), this.getString(R.string.connectionlost), Toast.LENGTH_SHORT).show();
				return false;
			}			
			return true;
		}

		return false;
	}

	// Handle the situation when the xmpp contact is updated.
	@Override
	public final synchronized void onContactChanged(XmppContact contact) {
		// The contact's URI goes through the same matching as a buddy update.
		String uri = contact.getUri();
		onBuddyUpdated2(uri);
	}

	// Handle the situation when the buddy is updated.
	public final void onBuddyUpdated(com.belrito.xmpp.android.extended.Contact buddy) {
		// Buddies without addresses cannot be matched and are ignored.
		if (!buddy.getAddresses().isEmpty()) {
			onBuddyUpdated2(buddy.getAddresses().get(0));
		}
	}

	/**
	 * Resyncs only when the update concerns the shown source: a buddy whose first address equals
	 * the URI, or an XmppContact with the same URI. Both comparisons are case-sensitive.
	 */
	private void onBuddyUpdated2(String contactOrBuddyUri) {
		if (contactData == null) {
			return;
		}

		Object contactDataSource = contactData != null ? contactData.getSource() : null;

		boolean isBuddyUpdated = false;
		if (contactDataSource instanceof com.belrito.xmpp.android.extended.Contact) {
			com.belrito.xmpp.android.extended.Contact buddy = (com.belrito.xmpp.android.extended.Contact) contactDataSource;

			if (!buddy.getAddresses().isEmpty() && buddy.getAddresses().get(0).equals(contactOrBuddyUri)) {
				isBuddyUpdated = true;
			}
		}

		boolean isContactPresenceUpdated = false;
		if (contactDataSource instanceof XmppContact) {
			XmppContact contact = (XmppContact) contactDataSource;

			if (contactOrBuddyUri.equals(contact.getUri())) {
				isContactPresenceUpdated = true;
			}
		}

		if (isBuddyUpdated || isContactPresenceUpdated) {
			syncContactInfo2();
		}
	}

	// Sync "Chat" Contact Info
	private void syncContactInfo2() {
		// Refreshes the model from the contact manager, then posts initContactData. It returns
		// early for a null model and for call records or directory Contacts.
		Logger2.enter(LOG_TAG, "syncContactInfo()#started");

		if (contactData == null) {
			return;
		}

		Object contactDataSource = contactData.getSource();
		if (!(contactDataSource instanceof SortableItem)) {
			return;
		}

		SortableItem contactOrBuddySource = (SortableItem) contactDataSource;
		XmppContactManager contactManager = ClientCommonApplication.getInstance().getRingManager();

		// Only the locally built buddy carries this marker id, so the cast holds. It is replaced
		// by an XmppContact for its first address, which is then matched against the roster below.
		if (contactOrBuddySource.getId() == -10000000) {
			// Without an ID, look the contact up by its URI
			contactOrBuddySource = XmppContactManager.createContactByJid(((com.belrito.xmpp.android.extended.Contact) contactOrBuddySource).getAddresses().get(0));
		}

		SortableItem updateContactOrBuddySource = null;
		if (contactOrBuddySource instanceof XmppContact) {
			XmppContact xmppContact = (XmppContact) contactOrBuddySource;

			ExtendedPresenceManager presenceManager = contactManager.getRoster();
			// A roster buddy for the URI is preferred; otherwise the manager's XmppContact is
			// used. When neither is found the model keeps its old data, but the UI is still
			// refreshed.
			ArrayList<com.belrito.xmpp.android.extended.Contact> presences = presenceManager.findBuddies(xmppContact.getUri());
			if (presences != null && !presences.isEmpty()) {
				updateContactOrBuddySource = presences.get(0);
			} else {
				updateContactOrBuddySource = contactManager.getContact(xmppContact.getUri());
			}
		} else if (contactOrBuddySource instanceof com.belrito.xmpp.android.extended.Contact) {
			// Ensure the contact is in the most up-to-date state
			updateContactOrBuddySource = contactManager.getRoster().getContact(((com.belrito.xmpp.android.extended.Contact) contactOrBuddySource).getId());
		}

		if (updateContactOrBuddySource != null) {
			contactData.update(updateContactOrBuddySource);
		}

		// Post an update to the UI
		handler3.post(new Runnable() {

			@Override
			public void run() {
				Logger2.enter(LOG_TAG, "syncContactInfo()#run()#started");

				if (getActivity() == null || isDetached()) {
					return;
				}

				initContactData();
				Logger2.exit(LOG_TAG, "syncContactInfo()#run()#finished");
			}
		});
		Logger2.exit(LOG_TAG, "onContactDataChanged()#finished");
	}

	/**
	 * The shown contact was removed: stop following roster updates and drop its data, so the card
	 * is not rebound to it while it closes.
	 */
	private void closeCard() {
		ClientCommonApplication.getInstance().getRingManager().removeContactListener(this);
		ClientCommonApplication.getInstance().getRingManager().removeContactChangedListener(this);
		contactData = null;
	}

	/**
	 * Safe to call when no dialog was ever created, or when it has already been dismissed.
	 */
	private void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void onDestroy() {
		ClientCommonApplication.getInstance().getRingManager().removeContactListener(this);
		ClientCommonApplication.getInstance().getRingManager().removeContactChangedListener(this);
		dismissProgress();

		if (pendingLookupTask != null) {
			// Detaches the pending add task, so its completion cannot call back into the destroyed
			// fragment.
			pendingLookupTask.setListener(null);
		}

		super.onDestroy();
	}

	@Override
	public final void onContactsChanged() {
		// Any change to the contact list resyncs the shown contact.
		syncContactInfo2();
	}

	@Override
	public void onResume() {
		super.onResume();

		// The labels are reset before initContactData because bindViews reads them into content
		// descriptions. For Contacts and call records, refreshView2 then overwrites the work
		// label.
		if (ClientCommonApplication.getInstance().isLoggedIn() || AppPreferences.hasRestoreInfo()) {
			callLabel.setText(R.string.text_call);
			chatLabel.setText(R.string.chat);
			workPhoneLabel.setText(R.string.work_phone);
			extensionLabel.setText(R.string.work_extension);
			mobilePhoneLabel.setText(R.string.mobile_phone);
			personalPhoneLabel.setText(R.string.personal_phone);
			dialInLabel.setText(R.string.dial_in_number);
			confIdLabel.setText(R.string.pre_bridge_conf_id);
			confPinLabel.setText(R.string.pre_bridge_security_pin);
			imAddressLabel.setText(R.string.im_address);
			addToImLabel.setText(R.string.btn_search_add_to_contacts);
			sendSmsLabel.setText(R.string.send_personal_sms);
			webUrlLabel.setText(R.string.web_url);
			myRoomLabel.setText(R.string.my_room);
			initContactData();
			refreshRemoteInfo();

			if (toolbar != null) {
				AccessibilityAnnouncer.announce(getActivity(), this.getView(), toolbar.getTitle());
			}
		} else {
			// Without a login or restore info, the card closes on resume as well as in onCreate.
			getActivity().finish();
		}
	}

	/**
	 * For buddies only, and only when XSI and display-name lookup are both enabled, it copies the
	 * buddy into a new object on a worker thread, queries the directory by its first address, and
	 * applies the result to the model on the UI thread.
	 */
	private void refreshRemoteInfo() {
		final Object contactDataSource = contactData != null ? contactData.getSource() : null;
		if ((contactDataSource instanceof com.belrito.xmpp.android.extended.Contact)) {
			ClientCommonApplication common = ClientCommonApplication.getInstance();
			if (common.getUserConfig().isXsiEnabled() && common.getUserConfig().isDisplayNameLookupEnabled()) {
				// Refresh the buddy's details in the background
				Thread refreshThread = new Thread() {

					@Override
					public void run() {
						// A separate buddy is filled so the lookup writes into the copy rather
						// than the roster's entry; only the first entry of each number list is
						// carried over.
						final com.belrito.xmpp.android.extended.Contact contactBuddy = new com.belrito.xmpp.android.extended.Contact();
						com.belrito.xmpp.android.extended.Contact contactDataUpdate = (com.belrito.xmpp.android.extended.Contact) contactDataSource;
						contactBuddy.setId(contactDataUpdate.getId());
						contactBuddy.setNickname(contactDataUpdate.getNickname());
						contactBuddy.setFavorite(contactDataUpdate.isFavorite());
						contactBuddy.setTitle(contactDataUpdate.getJobTitle());
						contactBuddy.setFirstName(contactDataUpdate.getFirstName());
						contactBuddy.setLastName(contactDataUpdate.getLastName());
						contactBuddy.setGroupId(contactDataUpdate.getGroupId());
						contactBuddy.setEmail(contactDataUpdate.getEmail());
						contactBuddy.setDisplayName(contactDataUpdate.getDisplayName());
						contactBuddy.setDepartment(contactDataUpdate.getDepartment());
						contactBuddy.setLocation(contactDataUpdate.getLocation());
						contactBuddy.setCompany(contactDataUpdate.getCompany());
						contactBuddy.setStreet(contactDataUpdate.getStreet());
						contactBuddy.setCity(contactDataUpdate.getCity());
						contactBuddy.setCountry(contactDataUpdate.getCountry());
						contactBuddy.setPostalCode(contactDataUpdate.getPostalCode());
						contactBuddy.setRegion(contactDataUpdate.getState());

						if (!contactDataUpdate.getAddresses().isEmpty()) {
							contactBuddy.addJid(contactDataUpdate.getAddresses().get(0));
						}
						contactBuddy.setFirstName(contactDataUpdate.getFirstName());
						contactBuddy.setLastName(contactDataUpdate.getLastName());
						// Copy the first entry of each number list
						if (!contactDataUpdate.getWorkNumbers().isEmpty()) {
							contactBuddy.addWorkPhone(contactDataUpdate.getWorkNumbers().get(0));
						}
						if (!contactDataUpdate.getMobileNumbers().isEmpty()) {
							contactBuddy.addMobileNumber(contactDataUpdate.getMobileNumbers().get(0));
						}
						if (!contactDataUpdate.getHomeNumbers().isEmpty()) {
							contactBuddy.addHomeNumber(contactDataUpdate.getHomeNumbers().get(0));
						}
						if (!contactDataUpdate.getExtensionNumbers().isEmpty()) {
							contactBuddy.addExtensionNumber(contactDataUpdate.getExtensionNumbers().get(0));
						}
						if (!contactDataUpdate.getOtherNumbers().isEmpty()) {
							contactBuddy.addOtherNumber(contactDataUpdate.getOtherNumbers().get(0));
						}
						if (!contactDataUpdate.getConferenceNumbers().isEmpty()) {
							contactBuddy.addConferenceNumber(contactDataUpdate.getConferenceNumbers().get(0));
						}

						// Now get display name
						ClientCommonApplication common = ClientCommonApplication.getInstance();
						XsiClient xsiManager = common.getXsiManager();
						boolean success = false;
						if (!contactBuddy.getAddresses().isEmpty()) {

							try {

								// The query needs an address; a buddy without one, or an
								// XsiException, leaves success false, and nothing is applied.
								success = DisplayNames.updateVCard(false, contactBuddy, xsiManager.queryContacts(contactBuddy.getAddresses().get(0)));

							} catch (XsiException e) {
								// No display name found
							}
						}

						if (success && common.getRingManager().getRoster().isCompact()) {
							// The result is applied only with a compact roster and a live,
							// attached fragment. The model update and rebind run together on the
							// UI thread.
							if (!isDetached() && getActivity() != null && !getActivity().isFinishing()) {
								getActivity().runOnUiThread(new Runnable() {

									@Override
									public void run() {
										if (contactData != null) {
											contactData.update(contactBuddy);
										}
										initContactData();
									}
								});
							}
						}
					}
				};
				refreshThread.start();

			}
		}
	}

	@Override
	protected final View getFocusView() {
		return this.focusPoolLayout;
	}

	@Override
	public final void onContactsReloaded() {
		// do nothing
	}

	/**
	 * The e-mail row of the directory info reports its address through DialListener.
	 */
	@Override
	public final void onDial(String address) {
		// The directory info view reports its e-mail row through the dial callback, so dialing
		// here means composing mail.
		sendEmail(address);
	}

	@Override
	public final void sendEmail(String address) {
		// Opens a mailto intent with an empty body for the given address.
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null));
		emailIntent.putExtra(Intent.EXTRA_TEXT, "");
		startActivity(emailIntent);
	}

	/**
	 * Returns the business number when it is set and otherwise the primary number; a null contact
	 * gives "".
	 */
	private static String getRoomPhoneNumber(Contact contact) {
		if (contact == null) {
			return "";
		}

		if (StringUtils.isEmpty(contact.getBusinessNumber())) {
			return contact.getPrimaryNumber();
		} else {
			return contact.getBusinessNumber();
		}
	}

	/**
	 * Today's calls use the "today" string with the time; older calls use the other string with
	 * date and time, both formatted in the default locale. If formatting throws, the string is
	 * used without arguments, and a null timestamp gives "".
	 */
	private String formatCallTime(Date timestamp) {
		StringBuilder output = new StringBuilder();

		if (timestamp != null) {
			if (DateUtils.isToday(timestamp.getTime())) {
				String title2 = null;
				try {
					title2 = getActivity().getString(R.string.calllog_title_today, DateFormat.getTimeInstance().format(timestamp));
				} catch (Exception e) {
					title2 = getActivity().getString(R.string.calllog_title_today);
				}
				output.append(title2);
			} else {
				String title2 = null;
				try {
					title2 = getActivity().getString(R.string.calllog_title_not_today, DateFormat.getDateInstance().format(timestamp),
							DateFormat.getTimeInstance().format(timestamp));
				} catch (Exception e) {
					title2 = getActivity().getString(R.string.calllog_title_not_today);
				}
				output.append(title2);
			}
		}
		return output.toString();
	}

	@Override
	public final void hideAddToImLayout() {
		// Called back once a contact has been added; does nothing after detach or before the view
		// exists.
		if (getActivity() == null || isDetached()) {
			return;
		}

		if (addToImLayout != null) {
			addToImLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Removes a buddy or XmppContact off the UI thread, showing a progress dialog, then closes the
	 * card on success.
	 */
	protected final class RemoveContactTask extends AsyncTask<Void, Void, Boolean> {

		public RemoveContactTask(SortableItem contactOrBuddy) {
			contact = contactOrBuddy;
		}

		private SortableItem contact;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (getActivity() != null && !isDetached()) {
				String processingText = ContactCardFragment.this.getString(R.string.processing);
				progressDialog = ProgressDialog.show(ContactCardFragment.this.getActivity(), "", processingText, true);
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Returns false only when the fragment has lost its activity. Every path past this
			// check reports success.
			if (getActivity() == null || isDetached()) {
				return false;
			}

			final ClientCommonApplication common = ClientCommonApplication.getInstance();
			boolean success;

			XmppContactManager contactManager = common.getRingManager();
			if (contact instanceof XmppContact) {
				ContactCardFragment.this.getActivity();
				// An XmppContact only gets the subscription request and has its chat history
				// cleared; it is not removed from the roster here.
				contactManager.requestSubscription(((XmppContact) contact).getUri());

				ChatManager.getInstance().clearHistory2(((XmppContact) contact).getUri());
				
			} else if (contact instanceof com.belrito.xmpp.android.extended.Contact) {
				com.belrito.xmpp.android.extended.Contact buddy = (com.belrito.xmpp.android.extended.Contact) contact;
				if (!buddy.getAddresses().isEmpty()) {
					List<String> contactUris = buddy.getAddresses();
					final String contactUri = contactUris.get(0);
					ContactCardFragment.this.getActivity();
					contactManager.requestSubscription(contactUri);

					ChatManager.getInstance().clearHistory2(contactUri);
					
					// Wait until the contact is gone, for up to a minute
					int waitTime = 0;
					// Polls every 5 s until the contact is gone or 60 s have passed. A contact
					// that disappears after 12 s ends the wait after the third sleep, at 15 s; at
					// most 12 sleeps are made.
					while (contactManager.getContact(contactUri) != null && waitTime < 60000) {
						try {
							Thread.sleep(5000);
						} catch (InterruptedException e) {
							// Do nothing
						}
						waitTime += 5000;
					}
				}

				final com.belrito.xmpp.android.extended.Contact buddyInfo = buddy;
				// The buddy is removed from the roster and the SIP manager, and listeners are
				// notified, even when it had no address to unsubscribe.
				contactManager.getRoster().removeBuddy(buddy);
				common.getSipManager().removeBuddy(buddyInfo, contactManager.getRoster());
				contactManager.notifyContactsChanged();
			}

			success = true;
			return success;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The dialog is dismissed first. On success, closeCard drops the model and listeners
			// before the back press, so no late event rebinds the closing card.
			dismissProgress();
			if (!isDetached()) {
				if (!result) {
					Toast.makeText(appContext, R.string.removecontactfailure, Toast.LENGTH_SHORT).show();
				} else {
					ContactCardFragment.this.closeCard();
					final Activity activity = ContactCardFragment.this.getActivity();
					if (activity != null) {
						activity.onBackPressed();
					}
				}
			}
		}
	}

	/**
	 * Fetches the bridge details for a Contact's room URI and fills the room row, keeping
	 * lastCallerUri in step with the result.
	 */
	private final class BridgeLookupTask extends AsyncTask<Void, Void, Contact> {

		private Contact room;

		public BridgeLookupTask(Contact callerIdCallAccess) {
			room = callerIdCallAccess;
		}

		@Override
		protected Contact doInBackground(Void... params) {
			return fetchRoom();
		}

		private Contact fetchRoom() {
			Contact roomDetails = null;

			try {
				// Failure is logged and returns null, which onPostExecute treats as "no bridge
				// details".
				roomDetails = ClientCommonApplication.getInstance().getXsiManager().lookupBridge(room.getMyRoomUri());
			} catch (XsiException e) {
				Logger2.error(LOG_TAG, "XsiException in BridgeIdLookupTask", e);
			}

			return roomDetails;
		}

		@Override
		protected void onPostExecute(Contact result) {
			super.onPostExecute(result);

			// The result is discarded if the card has since moved to another source; the
			// comparison is by identity.
			if (contactData == null || room != contactData.getSource()) {
				return;
			}

			// With a result, its business number, or else its work number, becomes both the label
			// and lastCallerUri; for example, business "555" and room id "42" show "555;42".
			// Without a result, lastCallerUri is "", and "room7@host" shows "room7;42".
			String label = room.getMyRoomUri();
			if (result != null) {
				if (!StringUtils.isEmpty(result.getBusinessNumber())) {
					label = result.getBusinessNumber();
				} else if (!StringUtils.isEmpty(result.getWork())) {
					label = result.getWork();
				}

				lastCallerUri = label;
			} else {
				lastCallerUri = "";
				if (label.contains("@")) {
					label = label.substring(0, label.indexOf('@'));
				}
			}

			myRoomNumberText.setText(String.format("%s;%s", label, room.getMyRoomId()));
			myRoomLayout.setVisibility(View.VISIBLE);
			
			LicenseManager.getInstance();
			// The room call buttons and action are tied to the call license. The row itself stays
			// visible either way, with its buttons INVISIBLE when calls are not allowed.
			if (LicenseManager.canPlaceCalls()) {
				myRoomButtonsLayout.setVisibility(View.VISIBLE);	
				roomLabel.setCompoundDrawablesWithIntrinsicBounds(null, PresenceUtils.tintDrawable(R.drawable.myroom_call, R.color.PrimaryButton), null, null);
				roomLabel.setText(R.string.call_room);				
				roomLabel.setVisibility(View.VISIBLE);
					
			} else {
				myRoomButtonsLayout.setVisibility(View.INVISIBLE);
			}
			
		}

	}
}
