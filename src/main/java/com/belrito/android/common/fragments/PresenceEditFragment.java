/*
 * Lets the local user edit their own presence: name, avatar, status, location, status message and
 * one of four availability options. onViewCreated builds the view from the application's profile
 * and presenceManager. The fragment then registers with the connection manager, presenceManager
 * and avatarLoader so that later callbacks refresh the same views, and onDestroy removes those
 * registrations. Clicking an availability option, or returning from the message editor, goes
 * through submitPresence to presenceManager.setPresenceWithRemote. The avatar flow chains activity
 * results: pick or capture with code 18171, crop with 18173, then a background AvatarUploadThread
 * hands the bitmap to avatarLoader.
 */
package com.belrito.android.common.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.belrito.android.common.activity.ActionItem;
import com.belrito.android.common.activity.CustomDialog;
import com.belrito.android.common.activity.EditIMMessageActivity;
import com.belrito.android.common.activity.ItemListAdapter;
import com.belrito.android.common.activity.PresenceRulesActivity;
import com.belrito.android.common.activity.call.FocusFragment;
import com.belrito.android.common.avatar.AvatarModel;
import com.belrito.android.common.cropping.CropImageActivity;
import com.belrito.android.common.listeners.AvailabilityListener;
import com.belrito.android.common.listeners.ConnectionListener;
import com.belrito.android.common.permissions.PermissionChecks;
import com.belrito.android.contacts.PresenceManager;
import com.belrito.android.contacts.ScreenListener;
import com.belrito.android.contacts.StatusObserver;
import com.belrito.android.support.AccessibilityAnnouncer;
import com.belrito.android.support.ToastHelper;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.welmelin.android.common.display.DisplayNames;
import com.welmelin.android.common.display.PresenceUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.belrito.common.application.ClientCommonApplication;

import uk.co.hihi.connect.R;

/**
 * Implements the listener interfaces so one instance receives connection, availability, screen and
 * status callbacks; the screen and status callbacks touch view fields that onViewCreated assigns.
 */
public final class PresenceEditFragment extends FocusFragment implements View.OnClickListener,
        ConnectionListener, AvailabilityListener, ScreenListener, StatusObserver
{
	ClientCommonApplication app = ClientCommonApplication.getInstance();
	/**
	 * The same object loads the large avatar into avatarView, receives cropped bitmaps and is
	 * registered as a listener in onViewCreated.
	 */
	AvatarModel avatarLoader = ClientCommonApplication.getInstance().getDataManager();
	/**
	 * Supplies the stored status message, the location text and the presence checks, and receives
	 * the update that submitPresence sends.
	 */
	PresenceManager presenceManager = ClientCommonApplication.getInstance().getInCallHandler();
	TextView statusView;
	ImageView avatarView;
	TextView messageView;
	TextView nameView;
	private CheckedTextView onlineView;
	private CheckedTextView awayView;
	private CheckedTextView busyView;
	private CheckedTextView offlineView;
	private TextView configureView;
	private Toolbar toolbar;
	/**
	 * True when the availability options may be shown. It is set from addNetworkListener's return
	 * value and from onAvailabilityChanged, and read by updateAvailabilityVisibility.
	 */
	private boolean availabilityEnabled = false;
	/**
	 * Holds the file URI that the camera was asked to write. onActivityResult falls back to it
	 * when the capture result carries no usable data URI.
	 */
	private Uri pendingPhotoUri;
	TextView locationView;
	LinearLayout presenceRulesLayout;
	/**
	 * Each progress dialog is created only after dismissProgressDialogs has closed any showing
	 * one, and is set back to null when that method dismisses it.
	 */
	ProgressDialog connectingDialog;
	ProgressDialog disconnectingDialog;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Registered before the view exists. The connection callbacks only create dialogs and
		// toasts, each guarded by isActivityAlive, so they do not depend on the view.
		ClientCommonApplication.getInstance().getConnectionManager().addListener((ConnectionListener) this);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.presence_edit_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		toolbar = (Toolbar) view.findViewById(R.id.tool_bar);
		toolbar.setVisibility(View.VISIBLE);
		// Runs after toolbar is assigned, so refreshFocus prepares the toolbar's menu instead of
		// skipping it.
		refreshFocus();
		toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
		toolbar.setTitle(R.string.title_presence_edit);
		toolbar.setNavigationOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				getActivity().onBackPressed();
			}
		});
		nameView = (TextView) view.findViewById(R.id.name_view);

		// Set local user name
		UserProfileData profile = app.getUserProfile();
		// Without a profile the name is set to an empty string rather than keeping the layout's
		// text.
		if (profile != null)
		{
			nameView.setText(DisplayNames.formatProfileName(profile));
		}
		else
		{
			nameView.setText("");
		}
		view.findViewById(R.id.own_message).setVisibility(View.GONE);
		avatarView = (ImageView) view.findViewById(R.id.avatar);
		avatarView.setContentDescription(getString(R.string.accessibility_profilepicture_change));
		// onScreenChanged and onStatusChanged call the same method to refresh the avatar later.
		avatarLoader.applyLarge(avatarView);
		avatarView.setFocusable(true);
		avatarView.setOnClickListener(this);

		statusView = (TextView) view.findViewById(R.id.status_text);
		// The current presence value picks both the icon and the label of the status row.
		int presence = app.getInCallHandler().getPresenceState();
		Drawable drawable = PresenceUtils.getPresenceIcon(presence, 2);
		statusView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
		statusView.setText(PresenceUtils.getPresenceString(app, presence));
		locationView = (TextView) view.findViewById(R.id.location_text);
		locationView.setCompoundDrawablesWithIntrinsicBounds(PresenceUtils.getPresenceDrawable(
				R.drawable.profile_location, R.color.SecondaryText), null, null, null);
		String geoLocation = presenceManager.getGeoLocationText();

		// The location row is shown only when there is location text. Its content description puts
		// the personal_location label and the text on separate lines for screen readers.
		if (TextUtils.isEmpty(geoLocation))
		{
			locationView.setVisibility(View.GONE);
		}
		else
		{
			locationView.setVisibility(View.VISIBLE);
			locationView.setText(geoLocation);
			locationView.setContentDescription(getString(R.string.personal_location) + "\n"
					+ locationView.getText());
		}

		messageView = (TextView) view.findViewById(R.id.message);
		messageView.setFocusable(true);
		messageView.setText(presenceManager.getStatusMessage());
		// This click listener is removed by updateAvailabilityVisibility while availability is
		// disabled.
		messageView.setOnClickListener(this);

		onlineView = (CheckedTextView) view.findViewById(R.id.online);
		onlineView.setOnClickListener(this);
		// Each option's icon comes from a presence code. The online option uses 0 even on phones,
		// where submitPresence sends -10 instead.
		onlineView.setCompoundDrawablesWithIntrinsicBounds(PresenceUtils.getPresenceIcon(0, 2),
				null, null, null);
		// Tablets and phones label the online option differently, matching the 0 or -10 value that
		// submitPresence sends for it.
		if (app.isTablet())
		{
			onlineView.setText(R.string.presence_state_available);
		}
		else
		{
			onlineView.setText(R.string.presence_state_available_mobile);
		}

		awayView = (CheckedTextView) view.findViewById(R.id.away);
		awayView.setCompoundDrawablesWithIntrinsicBounds(PresenceUtils.getPresenceIcon(-30, 2),
				null, null, null);
		awayView.setOnClickListener(this);

		busyView = (CheckedTextView) view.findViewById(R.id.busy);
		busyView.setCompoundDrawablesWithIntrinsicBounds(PresenceUtils.getPresenceIcon(100, 2),
				null, null, null);
		busyView.setOnClickListener(this);

		offlineView = (CheckedTextView) view.findViewById(R.id.offline);
		offlineView.setCompoundDrawablesWithIntrinsicBounds(PresenceUtils.getPresenceIcon(-1000, 2),
				null, null, null);
		offlineView.setOnClickListener(this);

		presenceRulesLayout = (LinearLayout) view.findViewById(R.id.presence_rules_layout);

		// The presence rules row stays visible only when a SIP profile is active and the SIP
		// manager supports presence rules.
		if (!(ClientCommonApplication.getInstance().isSipProfileActive() && ClientCommonApplication
				.getInstance().getSipManager().isPresenceRulesSupported()))
		{
			presenceRulesLayout.setVisibility(View.GONE);
		}
		configureView = (TextView) view.findViewById(R.id.configure);
		configureView.setOnClickListener(this);
		// Checks the option that matches presenceManager's state before the availability check
		// decides whether the options are shown at all.
		checkCurrentPresence();

		// addNetworkListener both registers this fragment and reports whether availability is
		// currently enabled.
		availabilityEnabled = ClientCommonApplication.getInstance().getConnectionManager()
				.addNetworkListener((AvailabilityListener) this);
		updateAvailabilityVisibility();

		// Both listeners are removed in onDestroy.
		presenceManager.addListener(this);
		avatarLoader.addListener(this);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Announces the toolbar title to accessibility services each time the fragment resumes.
		if (toolbar != null)
		{
			AccessibilityAnnouncer.announce(getActivity(), getView(), toolbar.getTitle());
		}
	}

	/**
	 * Checks the option for the first presence query that answers true, asking in the order
	 * online, busy, away, offline. If none answers true, the checked states are left as they were.
	 */
	final void checkCurrentPresence()
	{
		if (presenceManager.isOnline())
		{
			selectPresenceOption(onlineView);
		}
		else if (presenceManager.isBusy())
		{
			selectPresenceOption(awayView);
		}
		else if (presenceManager.isAway())
		{
			selectPresenceOption(busyView);
		}
		else if (presenceManager.isOffline())
		{
			selectPresenceOption(offlineView);
		}
	}

	/**
	 * Reads getView(), so it may only run while the fragment's view exists.
	 */
	private void updateAvailabilityVisibility()
	{
		if (availabilityEnabled)
		{
			getView().findViewById(R.id.availability_title).setVisibility(View.VISIBLE);
			onlineView.setVisibility(View.VISIBLE);
			getView().findViewById(R.id.away_separator).setVisibility(View.VISIBLE);
			awayView.setVisibility(View.VISIBLE);
			getView().findViewById(R.id.busy_separator).setVisibility(View.VISIBLE);
			busyView.setVisibility(View.VISIBLE);
			// Even with availability enabled, the user config can hide the offline option and its
			// separator.
			if (ClientCommonApplication.getInstance().getUserConfig().isOfflinePresenceHidden() == true)
			{
				offlineView.setVisibility(View.GONE);
				getView().findViewById(R.id.offline_separator).setVisibility(View.GONE);
			}
			else
			{
				offlineView.setVisibility(View.VISIBLE);
				getView().findViewById(R.id.offline_separator).setVisibility(View.VISIBLE);
			}
			messageView.setOnClickListener(this);
		}
		else
		{
			getView().findViewById(R.id.availability_title).setVisibility(View.GONE);
			onlineView.setVisibility(View.GONE);
			getView().findViewById(R.id.away_separator).setVisibility(View.GONE);
			awayView.setVisibility(View.GONE);
			getView().findViewById(R.id.busy_separator).setVisibility(View.GONE);
			busyView.setVisibility(View.GONE);
			getView().findViewById(R.id.offline_separator).setVisibility(View.GONE);
			offlineView.setVisibility(View.GONE);
			// Removing the listener makes the status message read-only while availability is
			// disabled. Enabling availability again restores the listener.
			messageView.setOnClickListener(null);
		}
	}

	@Override
	public void refreshFocus()
	{
		// The activity's options menu is invalidated only while the fragment is attached. The
		// toolbar's own menu is then prepared directly.
		if (getActivity() != null && !isDetached())
		{
			getActivity().supportInvalidateOptionsMenu();
		}
		final Toolbar toolbar = this.toolbar;
		if (toolbar != null)
		{
			onPrepareOptionsMenu(toolbar.getMenu());
		}
	}

	@Override
	public void onDestroy()
	{
		// Removes both registrations with the connection manager, matching the addListener in
		// onCreate and the addNetworkListener in onViewCreated.
		ClientCommonApplication.getInstance().getConnectionManager().removeListener((ConnectionListener) this);
		ClientCommonApplication.getInstance().getConnectionManager().removeListener((AvailabilityListener) this);

		avatarLoader.removeListener(this);
		presenceManager.removeListener(this);
		// Closes any showing progress dialog so it does not outlive the fragment.
		dismissProgressDialogs();
		super.onDestroy();
	}

	@Override
	protected View getFocusView()
	{
		return null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results that arrive after the activity is gone or finishing are ignored.
		if (!isActivityAlive())
		{
			return;
		}

		if (resultCode == Activity.RESULT_OK)
		{
			// 18171: photo picked or captured
			if (requestCode == 18171)
			{
				Uri selectedImageUri;
				// When the result has no data URI, or its action is image capture, the URI stored
				// by launchCameraCapture is used. Otherwise the picked image's URI is taken.
				if (data == null || data.getData() == null
						|| MediaStore.ACTION_IMAGE_CAPTURE.equals(data.getAction()))
				{
					selectedImageUri = pendingPhotoUri;
				}
				else
				{
					selectedImageUri = data.getData();
				}
				// Every chosen image goes through the cropper, whose result comes back with code
				// 18173.
				final Intent intent = new Intent(getActivity(), CropImageActivity.class);
				intent.setType("image/*");
				intent.setData(selectedImageUri);
				startActivityForResult(intent, 18173);
				return;
			}
			// 18173: photo cropped
			else if (requestCode == 18173)
			{
				// The cropper returns the bitmap itself under cropped_bitmap. The upload runs on
				// its own thread, so this handler returns at once.
				Bitmap croppedBitmap = (Bitmap) data.getParcelableExtra("cropped_bitmap");
				AvatarUploadThread thread = new AvatarUploadThread(croppedBitmap);
				thread.start();
				return;
			}
			// 18174: status message edited
			else if (requestCode == 18174)
			{
				// The editor's text is shown, then submitted with performUpdate false; option
				// clicks pass true.
				String message = data.getStringExtra("extra_message");

				messageView.setText(message);
				submitPresence(false);
				return;

			}

		}
		else if (resultCode == -7)
		{
			// A result code of -7, with any request code, shows the avatar update failure toast.
			ToastHelper.show(getActivity(), getString(R.string.avatar_update_failed));
		}
	}

	@Override
	public void onClick(View view)
	{
		if (view.equals(avatarView))
		{
			ArrayList<ActionItem> actions = new ArrayList<ActionItem>();
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			List<ResolveInfo> pickIntentList = getActivity().getPackageManager()
					.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			// The camera option is offered only when the device has a camera and some activity
			// handles ACTION_IMAGE_CAPTURE. The choose and clear options are always added.
			boolean hasValidIntent = pickIntentList.size() > 0;

			if (Camera.getNumberOfCameras() > 0 && hasValidIntent)
			{
				// The second argument is the id passed back to onAvatarMenuSelected when this row
				// is tapped.
				actions.add(new ActionItem(getString(R.string.avatar_menu_use_camera), 0));
			}
			actions.add(new ActionItem(getString(R.string.avatar_menu_choose_existing_photo), 1));
			actions.add(new ActionItem(getString(R.string.avatar_menu_clear_profile_photo), 2));

			if (actions.size() == 1)
			{
				onAvatarMenuSelected(actions.get(0).getId());
				return;
			}

			ActionItem[] itemArray = new ActionItem[actions.size()];
			for (int i = 0; i < itemArray.length; i++)
			{
				itemArray[i] = actions.get(i);
			}
			final ItemListAdapter adapter = new ItemListAdapter(getActivity(), actions);
			ListView listView = new ListView(getActivity());
			listView.setDivider(ContextCompat.getDrawable(getContext(), R.color.Separators));
			listView.setDividerHeight(1);
			listView.setCacheColorHint(ContextCompat.getColor(getContext(),
					R.color.ContentBackground));
			listView.setAdapter(adapter);

			CustomDialog.DialogBuilder builder = new CustomDialog.DialogBuilder(getActivity());
			builder.setTitle(R.string.change_profile_photo);
			builder.setCustomView(listView);
			builder.setCancelable(true);
			builder.setCanceledOnTouchOutside();
			builder.setNegativeButton(R.string.call_cancel, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.cancel();
				}
			});
			final CustomDialog dialog = builder.create();
			// Selecting a row runs the chosen action and then dismisses the dialog; the Cancel
			// button only cancels it.
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					ActionItem item = adapter.getEntry(position);
					int itemIndex = item.getId();
					onAvatarMenuSelected(itemIndex);
					dialog.dismiss();
				}
			});
			dialog.show();
		}
		else if (view == messageView)
		{
			Intent intent = new Intent(getActivity(), EditIMMessageActivity.class);
			// The editor opens with the stored status message and returns its text under
			// extra_message with code 18174.
			intent.putExtra("extra_im_status", presenceManager.getStatusMessage());
			startActivityForResult(intent, 18174);
		}
		else if (view.equals(onlineView) || view.equals(awayView) || view.equals(busyView)
				|| view.equals(offlineView))
		{
			// Checks the tapped option and clears the other three before submitPresence reads the
			// checked states.
			if (view instanceof CheckedTextView)
			{
				selectPresenceOption((CheckedTextView) view);
			}
			submitPresence(true);
		}
		else if (view == configureView)
		{
			Intent intent = new Intent(getActivity(), PresenceRulesActivity.class);
			// Code 18175 has no branch in onActivityResult, so returning from the rules screen
			// changes nothing here.
			startActivityForResult(intent, 18175);
		}

	}

	// Presence values: 0 available, -10 available on mobile, -30 away, 100 busy, -1000 offline
	private void submitPresence(boolean performUpdate)
	{
		// With no option checked, the online value for the device type is sent. For example, a
		// phone with busy checked sends 100, and a phone with online checked sends -10.
		int presence = app.isTablet() ? 0 : -10;
		String message = messageView.getText().toString();
		if (onlineView.isChecked())
		{
			presence = app.isTablet() ? 0 : -10;
		}
		else if (awayView.isChecked())
		{
			presence = -30;
		}
		else if (busyView.isChecked())
		{
			presence = 100;
		}
		else if (offlineView.isChecked())
		{
			// Going offline keeps the stored status message. If the edited text differs from it, a
			// toast warns the user, the view is reset and the stored message is sent instead.
			presence = -1000;
			String imMessage = presenceManager.getStatusMessage();
			if (imMessage != null && !imMessage.equals(message))
			{
				Toast.makeText(getActivity(), R.string.message_offline_change_warning,
						Toast.LENGTH_SHORT).show();
				messageView.setText(imMessage);
				message = imMessage;
			}
		}
		presenceManager.setPresenceWithRemote(presence, message, performUpdate);
	}

	@Override
	public void onScreenChanged()
	{
		// Reapplies the avatar on the UI thread, and does nothing once the activity is gone or
		// finishing.
		if (isActivityAlive())
		{
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					avatarLoader.applyLarge(avatarView);
				}
			});
		}
	}

	/**
	 * Unchecks the other three options and checks the given one, so exactly one of the four stays
	 * checked. A view that is none of the four is only checked.
	 */
	private void selectPresenceOption(final CheckedTextView checkedTextView)
	{
		if (checkedTextView == onlineView)
		{
			awayView.setChecked(false);
			busyView.setChecked(false);
			offlineView.setChecked(false);
		}
		else if (checkedTextView == awayView)
		{
			onlineView.setChecked(false);
			busyView.setChecked(false);
			offlineView.setChecked(false);
		}
		else if (checkedTextView == busyView)
		{
			onlineView.setChecked(false);
			awayView.setChecked(false);
			offlineView.setChecked(false);
		}
		else if (checkedTextView == offlineView)
		{
			onlineView.setChecked(false);
			awayView.setChecked(false);
			busyView.setChecked(false);
		}
		if (checkedTextView.isChecked() == false)
		{
			checkedTextView.setChecked(true);
		}
	}

	// Menu items: 0 use camera, 1 choose existing photo, 2 clear profile photo
	private void onAvatarMenuSelected(final int menuItem)
	{
		switch (menuItem)
		{
			case 0:
				// If both camera and storage permissions are already granted, the capture starts
				// at once. Otherwise the missing permissions are collected and requested with code
				// 101.
				if (PermissionChecks.hasCameraStoragePermissions())
				{
					launchCameraCapture();
					break;
				}
				ArrayList<String> msgParts = new ArrayList<String>();
				final ArrayList<String> permissions = new ArrayList<String>();
				// Permissions for which checkPermission returns false are named in the explanation
				// dialog; every missing permission is added to the request list either way.
				if (!checkPermission(permissions, Manifest.permission.CAMERA))
				{
					msgParts.add(getString(R.string.permission_group_camera));
				}
				if (!checkPermission(permissions, Manifest.permission.WRITE_EXTERNAL_STORAGE))
				{
					msgParts.add(getString(R.string.permission_group_storage));
				}
				if (permissions.size() > 0)
				{
					// When any permission is named, a non-cancelable dialog lists the names joined
					// by commas (two names A and B give "A, B"). Its OK button sends the request.
					if (msgParts.size() > 0)
					{
						StringBuilder sb = new StringBuilder();
						sb.append(msgParts.get(0));
						for (int i = 1; i < msgParts.size(); i++)
						{
							sb.append(", ");
							sb.append(msgParts.get(i));
						}
						final String msgTitle = getString(R.string.permission_message_title);
						final String msg = String
								.format(getString(R.string.permission_message_body), sb.toString());
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								ActivityCompat.requestPermissions(getActivity(), permissions
										.toArray(new String[permissions.size()]),
										101);
								dialog.dismiss();
							}
						};
						CustomDialog.DialogBuilder builder = new CustomDialog.DialogBuilder(
								getActivity());
						builder.setTitle(msgTitle).setMessage(msg)
								.setPositiveButton(R.string.call_ok, listener).setCancelable(false)
								.create().show();
					}
					else
					{
						// When every missing permission reports a rationale, none is named, and
						// the request is sent without the dialog.
						ActivityCompat.requestPermissions(getActivity(),
								permissions.toArray(new String[permissions.size()]),
								101);
					}
				}
				break;
			case 1:
				Intent pictureActionIntent = new Intent();
				pictureActionIntent.setType("image/*");
				pictureActionIntent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(
						Intent.createChooser(pictureActionIntent,
								getString(R.string.change_profile_photo)),
						18171);
				break;
			case 2:
				// Clears the avatar through the data manager with no confirmation step.
				app.getDataManager().clearAvatar();
				break;
		}
	}

	/**
	 * Adds the permission to the list only when it is not granted. Returns false only when it is
	 * missing and no rationale should be shown; a granted permission returns true.
	 */
	private boolean checkPermission(ArrayList<String> permissions, final String permission)
	{
		if (ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED)
		{
			permissions.add(permission);
			if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission))
			{
				return false;
			}
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 101:
				// Code 101 restarts the capture only if both permissions are now granted; a denial
				// leads to no further action.
				if (PermissionChecks.hasCameraStoragePermissions())
				{
					launchCameraCapture();
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	private void launchCameraCapture()
	{
		Intent photoPickIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The photo goes into a Pictures folder at the root of external storage, which is created
		// if absent.
		File storageDir = new File(Environment.getExternalStorageDirectory() + File.separator
				+ "Pictures" + File.separator);
		storageDir.mkdirs();
		String photoFileName = createAvatarFileName();
		File file = new File(storageDir, photoFileName);
		// The plain file URI is stored for onActivityResult even on newer platforms, where the
		// camera is instead given a FileProvider URI whose authority is the account_type string.
		pendingPhotoUri = Uri.fromFile(file);
		// From API 24, file URIs may not be passed to other apps, which is why that branch goes
		// through FileProvider.
		if (Build.VERSION.SDK_INT < 24)
		{
			photoPickIntent.putExtra(MediaStore.EXTRA_OUTPUT, pendingPhotoUri);
		}
		else
		{
			Uri contentUri = FileProvider.getUriForFile(getContext(),
					getString(R.string.account_type), file);
			photoPickIntent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
		}
		startActivityForResult(
				Intent.createChooser(photoPickIntent, getString(R.string.change_profile_photo)),
				18171);
	}

	/**
	 * Builds Avatar_ plus the local date and time to the second, then a .png suffix. For example,
	 * 14:05:09 gives a time part of 140509. Two captures in the same second share a file name.
	 */
	private static String createAvatarFileName()
	{
		String fileName = "Avatar_";
		String hashtext = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		fileName += hashtext + ".png";
		return fileName;
	}

	private boolean isActivityAlive()
	{
		// Guards the callbacks that post work through getActivity(), so they do nothing once the
		// activity is gone or finishing.
		return (getActivity() != null) && (getActivity().isFinishing() == false);
	}

	/**
	 * Carries the cropped bitmap off the UI thread. The bitmap goes to avatarLoader only with an
	 * active SIP profile; otherwise a not-available toast is shown. Both toasts use the
	 * application context rather than the fragment's activity.
	 */
	private final class AvatarUploadThread extends Thread
	{
		private Bitmap bitmap;

		public AvatarUploadThread(Bitmap bitmap)
		{
			this.bitmap = bitmap;
		}

		@Override
		public void run()
		{
			if (app.isSipProfileActive() == true)
			{
				Context context = ClientCommonApplication.getInstance();
				ToastHelper.show(context, context.getString(R.string.updating_avatar));
				avatarLoader.setBitmap(bitmap);
			}
			else
			{
				ToastHelper.show(app, app.getString(R.string.xmpp_not_available));
			}
		}
	}

	/**
	 * Posts dismissProgressDialogs to the UI thread, where the dialogs are created and shown.
	 */
	private void dismissDialogsOnUi()
	{
		if (isActivityAlive())
		{

			this.getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					dismissProgressDialogs();
				}
			});
		}
	}

	@Override
	public void onDisconnected()
	{
		dismissDialogsOnUi();
	}

	@Override
	public void onConnectFailed()
	{
		// Closes any progress dialog first, then posts the failure toast. Both steps are skipped
		// once the activity is gone or finishing.
		dismissDialogsOnUi();

		if (isActivityAlive())
		{
			this.getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					ToastHelper.show(getActivity(), getString(R.string.xmpp_failed_to_connect));
				}
			});
		}
	}

	@Override
	public void onConnected()
	{
		// Follows the same order as onConnectFailed, but shows the connected toast instead.
		dismissDialogsOnUi();

		if (isActivityAlive())
		{
			this.getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					ToastHelper.show(getActivity(), getString(R.string.xmpp_connected));
				}
			});
		}
	}

	@Override
	public void onConnecting()
	{
		// A new non-cancelable dialog replaces any showing one. It stays up until a later connect,
		// fail or disconnect callback, or onDestroy, closes it.
		if (isActivityAlive())
		{
			getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					dismissProgressDialogs();
					connectingDialog = new ProgressDialog(getActivity());
					connectingDialog.setCancelable(false);
					connectingDialog.setMessage(getString(R.string.connecting));
					connectingDialog.show();
				}
			});
			
		}
	}

	@Override
	public void onDisconnecting()
	{
		if (isActivityAlive())
		{
			getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					dismissProgressDialogs();
					disconnectingDialog = new ProgressDialog(getActivity());
					disconnectingDialog.setCancelable(false);
					disconnectingDialog.setMessage(getString(R.string.disconnecting));
					disconnectingDialog.show();
				}
			});
		}
	}
	
	/**
	 * Only a dialog that is showing is dismissed and set to null. A dialog that exists but no
	 * longer shows keeps its reference until a new one replaces it.
	 */
	final void dismissProgressDialogs() {
		if (connectingDialog != null
				&& connectingDialog.isShowing()) {
			connectingDialog.dismiss();
			connectingDialog = null;
		}
		if (disconnectingDialog != null
				&& disconnectingDialog.isShowing()) {
			disconnectingDialog.dismiss();
			disconnectingDialog = null;
		}
	}

	@Override
	public void onAvailabilityChanged(boolean availability)
	{
		// The flag is stored at once, and the view update is handed to runOnUiThread2.
		availabilityEnabled = availability;
		runOnUiThread2(new Runnable()
		{
			@Override
			public void run()
			{
				updateAvailabilityVisibility();
			}
		});
	}

	@Override
	public void onStatusChanged()
	{
		// The profile, presence, icon and name are read on the calling thread; only the view
		// updates are posted to the UI thread.
		UserProfileData profile = app.getUserProfile();
		final int presence = app.getInCallHandler().getPresenceState();
		final Drawable drawable = PresenceUtils.getPresenceIcon(presence, 2);
		final String name = profile != null ? DisplayNames.formatProfileName(profile) : "";

		if (isActivityAlive())
		{
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					avatarLoader.applyLarge(avatarView);
					nameView.setText(name);
					statusView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
					statusView.setText(PresenceUtils.getPresenceString(app, presence));

					String geoLocation = presenceManager.getGeoLocationText();

					if (TextUtils.isEmpty(geoLocation))
					{
						locationView.setVisibility(View.GONE);
					}
					else
					{
						locationView.setVisibility(View.VISIBLE);
						locationView.setText(geoLocation);
						locationView.setContentDescription(getString(R.string.personal_location)
								+ "\n" + locationView.getText());
					}
					messageView.setText(presenceManager.getStatusMessage());
					// The content description pairs the personal_message label with the text, and
					// is set empty when there is no message.
					if (!TextUtils.isEmpty(messageView.getText()))
					{
						messageView.setContentDescription(getString(R.string.personal_message)
								+ "\n" + messageView.getText());
					}
					else
					{
						messageView.setContentDescription("");
					}
					// Applies the same SIP condition as onViewCreated, but here the row can also
					// be shown again after being hidden.
					if (ClientCommonApplication.getInstance().isSipProfileActive()
							&& ClientCommonApplication.getInstance().getSipManager().isPresenceRulesSupported())
					{
						if (ClientCommonApplication.getInstance().getSipManager().isPresenceRulesSupported())
						{
							presenceRulesLayout.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						presenceRulesLayout.setVisibility(View.GONE);
					}
					// Re-syncs the checked option with presenceManager after each status change.
					checkCurrentPresence();
				}
			});
		}
	}

	public void onPresenceUnused()
	{
		
	}
}
