/*
 * Shows a form that creates a contact, or edits one, from the fields the user types. onCreate
 * reads the requested action from the arguments and picks the title and conference mode; when
 * editing, it also looks up the contact in the roster by id. onCreateView builds the toolbar and a
 * set of labelled input rows and hides some rows by mode. It pre-fills the rows from that contact
 * or from the number and name extras. The OK button checks the input and starts an AddContactTask
 * with this fragment as its listener. Cancel, the toolbar back arrow and a cancel from the task
 * all leave through goBack.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.belrito.common.application.ClientCommonApplication;

import com.belrito.android.common.activity.call.FocusFragment;
import com.belrito.android.common.contact.AddContactTask;
import com.belrito.android.common.view.listener.ContactAddListener;
import com.belrito.android.support.AccessibilityAnnouncer;
import com.belrito.android.support.Logger2;
import com.belrito.android.support.ToastHelper;
import com.belrito.xmpp.android.extended.Contact;
import com.belrito.xmpp.android.extended.ContactIdentity;

import uk.co.hihi.connect.R;

public final class ContactAddFragment extends FocusFragment implements View.OnClickListener, ContactAddListener {
	
	private Contact contact;
	/**
	 * Argument key and action values that select add-IM, add-conference or edit mode.
	 */
	public static String EXTRA_ACTION = "extra_action";
	public static String ACTION_ADD_IM = "action_add_im";
	public static String ACTION_ADD_CONFERENCE = "action_add_conference";
	public static String ACTION_EDIT_CONTACT = "action_edit_contact";
	private int titleResId;
	private Toolbar toolbar;
	private View focusPoolView;
	private EditText displayNameEdit;
	private EditText imAddressEdit;
	private EditText homeNumberEdit;
	private EditText conferenceNumberEdit;
	private EditText conferencePinEdit;
	private EditText securityPinEdit;
	/**
	 * True for conference contacts; hides the home number and IM address rows.
	 */
	private boolean conferenceMode;
	private EditText webUrlEdit;
	private Button okButton;
	private Button cancelButton;
	/**
	 * -1 means no existing contact, so a save creates a new one.
	 */
	private int contactId;
	/**
	 * Kept so onDestroy can dismiss its progress indicator.
	 */
	private AddContactTask saveTask;

	@Override
	public final void onCreate(Bundle inInstance) {
		super.onCreate(inInstance);
	    Bundle arguments = getArguments();
		// Without arguments the fragment backs out at once and leaves its fields at their
		// defaults.
		if(arguments == null) {
			getActivity().onBackPressed();
			return;
		}
		
		String action = arguments.getString(EXTRA_ACTION);
		if(ACTION_ADD_CONFERENCE.equals(action))
		{
			titleResId = R.string.contact_add_conf;
			conferenceMode = true;
			contactId = -1;
			return;
		}
		else if(ACTION_ADD_IM.equals(action))
		{
			titleResId = R.string.add_contact;
			conferenceMode = false;
			contactId = -1;
			return;
		}
		else if(ACTION_EDIT_CONTACT.equals(action))
		{
			// A missing id reads as -1, which skips the roster lookup.
			contactId = arguments.getInt("extra_contact_id", -1);
			titleResId = R.string.contact_profile;
			if(contactId != -1) {
				contact = ClientCommonApplication.getInstance().getContactManager().getRoster().getContact(contactId);
			}
			
			// When the edit target is not found, conferenceMode stays false and the form behaves
			// like a plain add under the profile title.
			if(contact == null)
			{
				return;
			}
			
			conferenceMode = "conference".equals(contact.getContactType());
		}
	}
	
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
		View rootView = inflater.inflate(R.layout.contact_add_fragment, container, false);
		toolbar = (Toolbar) rootView.findViewById(R.id.tool_bar);
		toolbar.setVisibility(View.VISIBLE);
		// Invalidates the activity menu and prepares the toolbar's own menu.
		refreshFocus();
		
		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onOptionsItemSelected(item);
            }
        });
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setTitle(titleResId);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });	

		focusPoolView = rootView.findViewById(R.id.focusPool);
		// Every row comes from the same layout, so each label and edit box is looked up inside its
		// own row by the shared ids.
		View displayNameRow = rootView.findViewById(R.id.display_name_layout);
		((TextView)displayNameRow.findViewById(R.id.phone_number_label)).setText(R.string.display_name);
		displayNameEdit = (EditText)displayNameRow.findViewById(R.id.phone_number_edit);
		displayNameEdit.setHint(R.string.hintdisplayname);
		displayNameEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
		
		View chatIdRow = rootView.findViewById(R.id.chat_id_layout);
		((TextView)chatIdRow.findViewById(R.id.phone_number_label)).setText(R.string.im_address);
		imAddressEdit = (EditText)chatIdRow.findViewById(R.id.phone_number_edit);
		imAddressEdit.setHint(R.string.hintimaddress);
		imAddressEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		
		View homeNumberRow = rootView.findViewById(R.id.home_number_layout);
		((TextView)homeNumberRow.findViewById(R.id.phone_number_label)).setText(R.string.personal_phone);
		homeNumberEdit = (EditText)homeNumberRow.findViewById(R.id.phone_number_edit);
		homeNumberEdit.setHint(R.string.hintnumber);
		
		View conferenceRow = rootView.findViewById(R.id.conference_number_layout);
		((TextView)conferenceRow.findViewById(R.id.phone_number_label)).setText(R.string.dial_in_number);
		conferenceNumberEdit = (EditText)conferenceRow.findViewById(R.id.phone_number_edit);
		conferenceNumberEdit.setHint(R.string.hintnumber);
		
		View conferencePinRow = rootView.findViewById(R.id.conference_pin1_layout);
		((TextView)conferencePinRow.findViewById(R.id.phone_number_label)).setText(R.string.pre_bridge_conf_id);
		conferencePinEdit = (EditText)conferencePinRow.findViewById(R.id.phone_number_edit);
		conferencePinEdit.setHint(R.string.hintconferenceid);
		
		View securityPinRow = rootView.findViewById(R.id.conference_pin2_layout);
		((TextView)securityPinRow.findViewById(R.id.phone_number_label)).setText(R.string.pre_bridge_security_pin);
		securityPinEdit = (EditText)securityPinRow.findViewById(R.id.phone_number_edit);
		securityPinEdit.setHint(R.string.hintsecuritypin);
		
		View webUrlRow = rootView.findViewById(R.id.web_url_layout);
		((TextView)webUrlRow.findViewById(R.id.phone_number_label)).setText(R.string.web_url);
		webUrlEdit = (EditText)webUrlRow.findViewById(R.id.phone_number_edit);
		webUrlEdit.setHint(R.string.web_url);
		webUrlEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		// The web URL row is always hidden, yet it is still filled from the contact and read on
		// save.
		webUrlRow.setVisibility(View.GONE);
		
		setupMessagingIdLostFocusListener(imAddressEdit);
		
		okButton = (Button)rootView.findViewById(R.id.ok);
		okButton.setOnClickListener(this);
		
		cancelButton = (Button)rootView.findViewById(R.id.cancel);
		cancelButton.setOnClickListener(this);
		
		if(conferenceMode)
		{
			homeNumberRow.setVisibility(View.GONE);
		}
		
		// The IM address cannot be edited for conference contacts or existing contacts; for an
		// existing contact the row is still filled and its value is still checked on save.
		if(conferenceMode || contact != null)
		{
			chatIdRow.setVisibility(View.GONE);
		}
		
		Bundle args = getArguments();
		if(contact != null)
		{
			if(!contact.getJids().isEmpty())
			{
				imAddressEdit.setText((CharSequence) contact.getJids().get(0));
			}
			
			displayNameEdit.setText(contact.getDisplayName());
			
			if(!contact.getHomePhones().isEmpty())
			{
				homeNumberEdit.setText(((ContactIdentity) contact.getHomePhones().get(0)).getJid());
			}
			
			if(!contact.getConferenceNumbers().isEmpty())
			{
				ContactIdentity identity = (ContactIdentity) contact.getConferenceNumbers().get(0);
				conferenceNumberEdit.setText(identity.getJid());
				// A conference identity keeps the conference id in its group and the security PIN
				// in its nickname; saving writes them back through addConferenceNumber.
				conferencePinEdit.setText(identity.getGroup());
				securityPinEdit.setText(identity.getNickname());
			}
			
			webUrlEdit.setText(contact.getWeb());
		}
		else if(args != null) 
		{
			homeNumberEdit.setText(args.getString("extra_number", ""));
			displayNameEdit.setText(args.getString("extra_name", ""));
		}
		return rootView;
	}
	
	private void setupMessagingIdLostFocusListener(final EditText imAddress) {
		if (imAddress == null) {
			return;
		}
		imAddress.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean focus) {
				// Gaining focus yields null here, so the address is completed only when focus is
				// lost.
				String username = focus ? null : imAddress.getText().toString();
				if (TextUtils.isEmpty(username)) {
					Logger2.logWarning("ContactAddActivity",
							"setupMessagingIdLostFocusListener()#onFocusChange()# " + "   username is empty");
					return;
				}
				// Complete a bare user name with the own XMPP domain when focus is lost
				if (ClientCommonApplication.shouldAppendDomain() && !username.contains("@")) {
					String notEmptyXmppDomain = ClientCommonApplication.getInstance().getSettings().getOwnJid();
					String xmppDomain = ClientCommonApplication.getInstance().getSettings().getDomain();
					xmppDomain = !TextUtils.isEmpty(notEmptyXmppDomain) && notEmptyXmppDomain.indexOf('@') >= 0 ? notEmptyXmppDomain.substring(notEmptyXmppDomain.indexOf('@') + 1) : xmppDomain;
					username += "@" + xmppDomain;
					imAddress.setText(username);
				}
			}
		});
	}

	@Override
	public final void onResume() {
	    super.onResume();
	    if(toolbar != null) {
	        AccessibilityAnnouncer.announce(getActivity(), getView(), toolbar.getTitle());
	    }
	}

	@Override
	public final void refreshFocus() {
	    if(getActivity() != null  && !isDetached()) {
			getActivity().supportInvalidateOptionsMenu();
	    }
	    if(toolbar != null) {
	        onPrepareOptionsMenu(toolbar.getMenu());
	    }
	}
	
	@Override
	public final void onClick(View v) {
		Activity context = getActivity();
		// Clicks that arrive after the fragment has left its activity are ignored.
		if(context == null || isDetached()) return;
		if(v.getId() == R.id.cancel) {
			focusAndHideKeyboard();
			goBack();
			return;
		}
		else if(v.getId() != R.id.ok) {
			return;
		}

		focusAndHideKeyboard();
		String displayName = displayNameEdit.getText().toString();
		// The address is lowercased before every later check and before saving.
		String address = imAddressEdit.getText().toString().toLowerCase();
		String number = homeNumberEdit.getText().toString();
		String conferenceNumber = conferenceNumberEdit.getText().toString();
		String conferenceId = conferencePinEdit.getText().toString();
		String securityPin = securityPinEdit.getText().toString();
		String webUrl = webUrlEdit.getText().toString();
		
		// At least one of IM address, conference number or home number is required.
		if(TextUtils.isEmpty(address) && TextUtils.isEmpty(conferenceNumber) && TextUtils.isEmpty(number))
		{
			if(conferenceMode)
			{
				Toast.makeText(context, getString(R.string.please_input_conference_information), Toast.LENGTH_SHORT).show();
			}
			else
			{
				Toast.makeText(context, getString(R.string.please_input_contact_information), Toast.LENGTH_SHORT).show();
			}
			
			return;
		}
		
		if(!TextUtils.isEmpty(address))
		{
			// Adding an IM address needs a live XMPP connection.
			if(!ClientCommonApplication.getInstance().getXmppConnection().isConnected())
			{
				Toast.makeText(context, getString(R.string.xmppremind), Toast.LENGTH_SHORT).show();
				return;
			}

			// A value with no '@', or with '@' as its first character, is completed with the own
			// domain through the uri string resource.
			if(address.indexOf('@') <= 0)
			{
				String xmppDomain = ClientCommonApplication.getInstance().getSettings().getOwnJid();
				String domain = ClientCommonApplication.getInstance().getSettings().getDomain();
				xmppDomain = !TextUtils.isEmpty(xmppDomain) && xmppDomain.indexOf('@') >= 0 ? xmppDomain.substring(xmppDomain.indexOf('@') + 1) : domain;
				address = getString(R.string.uri, address, xmppDomain);
			}
			
			Pattern emailPattern = Pattern.compile("^([\\p{L} \\p{Nd} +=#$%^._\\-*])+@([a-z0-9A-Z]+(-[a-z0-9A-Z -]+)?\\.)+[a-zA-Z]{2,}$");
			Matcher matcher = emailPattern.matcher(address);
			if(!matcher.matches())
			{
				Toast.makeText(context, getString(R.string.invalidcontactname), Toast.LENGTH_SHORT).show();
				return;
			}
			
			// The user cannot add their own JID, in any letter case.
			if(address.equalsIgnoreCase(ClientCommonApplication.getInstance().getSettings().getOwnJid()))
			{
				Toast.makeText(context, getString(R.string.contactownerremind), Toast.LENGTH_SHORT).show();
				return;
			}
			
			boolean exists = false;
			// The duplicate check runs only for a new contact; an edit keeps its own JID.
			if(contact == null)
			{
				exists = ClientCommonApplication.getInstance().getContactManager().getRoster().findByJid(address) != null;
			}
			
			if(exists)
			{
				String contactName = null;
				try {
					// The message includes the typed address; if that formatting throws, the plain
					// message is used.
					contactName = getString(R.string.search_exists,  imAddressEdit.getText().toString().toLowerCase());
				}catch(Exception e) {
					contactName = getString(R.string.search_exists);
				}
				Toast.makeText(context, contactName, Toast.LENGTH_SHORT).show();
				return;
			}
		}
		
		// Names of up to 100 characters are accepted; 101 or more are refused.
		if(displayName.length() > 100)
		{
			Toast.makeText(context, getString(R.string.contactdisplaynametoolong), Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Saving goes ahead only when the roster reports a compact address book; otherwise an
		// error toast is shown.
		if (ClientCommonApplication.getInstance().getContactManager().getRoster().isCompact()) {
			Contact existingContact = null;
			if(contactId != -1) {
				existingContact = ClientCommonApplication.getInstance().getContactManager().getRoster().getContact(contactId);
			}
			// An existing contact is changed in place: its display name is set, and its home phone
			// and conference number lists are each cleared and refilled with at most one entry;
			// its IM address and web URL are left as they are on this path.
			if (existingContact != null) {
				existingContact.setDisplayName(displayName);
				
				existingContact.getHomePhones().clear();
				if(!TextUtils.isEmpty(number)) {
					existingContact.addHomePhone(number);
				}
				
				existingContact.getConferenceNumbers().clear();
				if(!TextUtils.isEmpty(conferenceNumber)) {
					existingContact.addConferenceNumber(conferenceNumber, conferenceId, securityPin);
				}
				saveTask = new AddContactTask(context, existingContact);
			} else {
				// Used for new contacts and for edit ids that were not found in the roster.
				saveTask = new AddContactTask(context, address, displayName, number, conferenceNumber, conferenceId, securityPin, webUrl, contactId, conferenceMode);
			}
			
			// This fragment is the task's listener, so a cancel from the task leads to goBack.
			saveTask.setListener(this);
			saveTask.execute();
		} else {
			ToastHelper.showToast(context, context.getString(R.string.address_book_schema_error));
		}
	}

	@Override
	public final void onDestroy() {
		if (saveTask != null) {
			// Closes the task's progress indicator so it does not outlive the fragment.
			saveTask.dismissProgress();
		}
		super.onDestroy();
	}

	@Override
	protected final View getFocusView() {
		return focusPoolView;
	}

	@Override
	public final void onCancelRequested() {
		goBack();
	}

	/**
	 * Hides the keyboard first, then backs out only while still attached to an activity.
	 */
	final void goBack() {
		focusAndHideKeyboard();
		if (getActivity() != null) {
			getActivity().onBackPressed();
		}
	}
}
