/*
 * Runs the main signed-in screen. It holds a tab strip over a view pager with contacts, dialer,
 * chat list, call history and rooms pages, a navigation drawer headed by the user's own presence,
 * a connectivity warning bar, a current-calls strip and, on tablets, a right panel whose fragments
 * a FragmentNavigator swaps by tag. Callbacks from the connection, chat, presence, call and
 * notification managers reach the screen in three ways: badge messages on badgeHandler, chat and
 * chooser messages on deferredHandler (held while paused), and direct page lookups by tag through
 * tabContentAdapter. Chooser mode, read from the call controller, rebuilds the tabs without chat
 * and rooms, and contact picks then go to a contact chooser instead of a contact card. onCreate,
 * onNewIntent and onResume each send a signed-out user to the launcher, or start a login when
 * restore info exists.
 */
package com.belrito.android.common.activity;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.belrito.android.common.adapters.DrawerListAdapter;
import com.belrito.android.common.adapters.TabPagerAdapter;
import com.belrito.android.common.avatar.AvatarModel;
import com.belrito.android.common.callfeatures.LicenseManager;
import com.belrito.android.common.callfeatures.NamedIndex;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.controller.ChooserMode;
import com.belrito.android.common.calls.controller.ICallRequestMode;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.SingleChatBean;
import com.belrito.android.common.config.AccountSettings;
import com.belrito.android.common.config.AppPreferences;
import com.belrito.android.common.config.PrioritizedEntry;
import com.belrito.android.common.config.ResourceConfig;
import com.belrito.android.common.connection.Call911Manager;
import com.belrito.android.common.connection.ConnectionManager2;
import com.belrito.android.common.fragments.AbstractChatFragment;
import com.belrito.android.common.fragments.ChatFragment;
import com.belrito.android.common.fragments.ColorizedToolbar;
import com.belrito.android.common.fragments.CommunicationFragment;
import com.belrito.android.common.fragments.ContactAddFragment;
import com.belrito.android.common.fragments.ContactCardFragment;
import com.belrito.android.common.fragments.ContactChooserFragment;
import com.belrito.android.common.fragments.FragmentNavigator;
import com.belrito.android.common.fragments.OverflowDialpadFragment;
import com.belrito.android.common.listeners.AddContactHost;
import com.belrito.android.common.listeners.CallLogListener;
import com.belrito.android.common.listeners.CallLogUpdateListener;
import com.belrito.android.common.listeners.CallPanelListener;
import com.belrito.android.common.listeners.ChangeLogCallback;
import com.belrito.android.common.listeners.ChatActionListener;
import com.belrito.android.common.listeners.ChatListListener;
import com.belrito.android.common.listeners.Clearable;
import com.belrito.android.common.listeners.ConnectionStateListener;
import com.belrito.android.common.listeners.ContactActionHandler;
import com.belrito.android.common.listeners.ContactActionListener;
import com.belrito.android.common.listeners.CallRecordSelectedListener;
import com.belrito.android.common.adapters.ContactGroupListener;
import com.belrito.android.common.listeners.ContactSelectionListener;
import com.belrito.android.common.listeners.ContactUpdateListener;
import com.belrito.android.common.listeners.DetailResultListener;
import com.belrito.android.common.listeners.GroupChatListener;
import com.belrito.android.common.listeners.GuestLinkListener;
import com.belrito.android.common.listeners.InCallDigitsHandler;
import com.belrito.android.common.listeners.NavigationListener;
import com.belrito.android.common.listeners.PopupCallback;
import com.belrito.android.common.listener.XmppUiListener;
import com.belrito.android.common.login.LoginActivity;
import com.belrito.android.common.notification.ApplicationNotificationManager;
import com.belrito.android.common.view.chat.ChatActivityCallback;
import com.belrito.android.contacts.ChatListener;
import com.belrito.android.contacts.PresenceListener2;
import com.belrito.android.contacts.PresenceManager;
import com.belrito.android.contacts.ScreenListener;
import com.belrito.android.contacts.StatusObserver;
import com.belrito.android.contacts.XmppContact;
import com.belrito.android.contacts.XmppContactManager;
import com.belrito.android.contacts.XmppManager;
import com.belrito.android.helpers.DeferredMessageHandler;
import com.belrito.android.helpers.IntentFactory;
import com.belrito.android.helpers.StringUtils;
import com.belrito.android.support.Logger2;
import com.belrito.android.support.ToastHelper;
import com.belrito.android.util.DimensionConverter;
import com.belrito.android.xsilibrary.contact.Contact;
import com.belrito.android.xsilibrary.core.CallAppearance;
import com.belrito.android.xsilibrary.core.CallForwarding;
import com.belrito.android.xsilibrary.core.CallRecord;
import com.belrito.android.xsilibrary.core.MobileIdentity;
import com.belrito.android.xsilibrary.core.UserProfile;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.xmpp.android.conference.RoomDetails;
import com.belrito.xmpp.android.base.SortableItem;
import com.belrito.xmpp.android.extended.ContactGroup;
import com.belrito.xmpp.android.extended.ExtendedPresenceManager;
import com.google.android.material.tabs.TabLayout;
import com.welmelin.android.common.calllog.CallLogFragment;
import com.welmelin.android.common.calllog.ChatListFragment;
import com.welmelin.android.common.calllog.ContactsFragment;
import com.welmelin.android.common.calllog.DialerFragment;
import com.welmelin.android.common.calllog.RoomsLandingFragment;
import com.welmelin.android.common.calllog.RoomsListener;
import com.welmelin.android.common.display.CommonUtils;
import com.welmelin.android.common.display.DisplayNames;
import com.welmelin.android.common.display.LogConfigurator;
import com.welmelin.android.common.display.PresenceUtils;
import com.welmelin.android.common.ui.setting.CallSettingsActivity;
import com.welmelin.android.common.ui.setting.PreferencesActivity;

import java.util.ArrayList;
import java.util.Set;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.a.d_2;

import uk.co.hihi.connect.R;

public class MainActivity extends BaseActivity implements CallActivityHost,
		AddContactHost, ContactActionHandler, ChatActionListener,
		ConnectionStateListener, ContactGroupListener, CallPanelListener, GuestLinkListener,
		ChatListListener, CallLogUpdateListener, ContactUpdateListener, DetailResultListener,
		NavigationListener, GroupChatListener,
		ContactSelectionListener,
		Clearable,
		OverflowDialpadFragment.OnCallOptionListener,
		ChatActivityCallback, PresenceListener2, ScreenListener, StatusObserver,
		ContactsFragment.OnChatEventListener, XmppUiListener, ContactActionListener, CallRecordSelectedListener,
		InCallDigitsHandler {

	static final String TAG = Logger2.tag(MainActivity.class);

	/**
	 * These fields are read from the application singleton when the activity object is
	 * constructed, before onCreate runs. presenceListener is the avatar model: it is both a
	 * listener registry for screen changes and the painter of the own avatar in the drawer.
	 */
	ClientCommonApplication app = ClientCommonApplication.getInstance();
	private ConnectionManager2 connectionManager = app.getConnectionManager();
	private AvatarModel presenceListener = app.getAvatarModel();
	private PresenceManager presenceManager = app.getPresenceManager();

	/**
	 * Created in onCreate. It receives configuration changes, every new intent, pause and resume,
	 * and in-call flags. It is registered with the call controller in onResume and removed in
	 * onDestroy.
	 */
	CallSurfaceController callUpdateListener;
	LinearLayout currentCallsLayout;
	ListView currentCallsList;
	/**
	 * Created lazily by the first LIST_CHANGED message that finds calls, so it is null until then;
	 * onCallUpdated and onCallsCleared check for null before using it.
	 */
	CallListAdapter currentCallsAdapter;

	/**
	 * Both dialogs are dismissed and cleared by dismissProgressDialogs when the connection state
	 * changes and when the activity is destroyed.
	 */
	ProgressDialog progressDialog;
	ProgressDialog secondaryProgressDialog;

	private ViewPager viewPager;
	TabPagerAdapter tabContentAdapter;
	private TabLayout tabLayout;
	/**
	 * Tag of the tab that initTabs selects at the end. It starts from the account setting and is
	 * replaced by fallbackTab when the configured tab is not added or is empty.
	 */
	private String initialTab;

	/**
	 * fallbackTab is the tag of the first tab added in the current initTabs pass. tabsReady is
	 * false while tabs are being added, so the selection events fired during creation do not
	 * activate the rooms page.
	 */
	private String fallbackTab;
	private boolean tabsReady;

	private RelativeLayout connectivityBar;
	private TextView connectivityLabel;

	private TextView headerStatusText;
	private ImageButton fullScreenButton;
	private RelativeLayout headerLayout;
	private ImageView headerBadge;
	private TextView headerTitle;
	private TextView headerCount;

	private Toolbar toolbar;
	private DrawerLayout drawerLayout;
	private View leftDrawer;
	private DrawerListAdapter drawerAdapter;
	private ListView drawerListView;
	private ActionBarDrawerToggle drawerToggle;

	private View signOutView;

	private ImageView avatarView;
	private TextView nameView;
	private TextView statusView;
	private TextView locationView;
	private TextView messageView;

	/**
	 * Intent action handled in onNewIntent to open a chat. The contact uri travels in the extras
	 * under the EXTRA_CONTACT_URI key.
	 */
	private static final String ACTION_MESSAGE = "action_xmpp_message";

	/**
	 * Codes for deferredHandler. INIT_CHAT has the same value as MISSED_CALL_ALERT_CLEARED below;
	 * the two codes never meet, because each set goes to its own handler.
	 */
	private static final int INIT_CHAT = 5;
	private static final int LIST_CHANGED = 13;
	private static final int CLOSE_CHAT = 8;
	private static final int CLEAR_CHAT_SELECTION = 10;
	/**
	 * Codes for badgeHandler. An arrival code and its matching read code trigger the same recount,
	 * so the code only chooses which badge is refreshed.
	 */
	private static final int INCOMING_MESSAGE = 0;
	private static final int VOICEMAIL_FETCHED = 2;
	private static final int MESSAGE_READ = 1;
	private static final int VOICEMAIL_READ = 3;
	private static final int MISSED_CALL_ALERT = 4;
	private static final int MISSED_CALL_ALERT_CLEARED = 5;
	private static final int SCREEN_SHARING_INFO_RECEIVED = 19;
	/**
	 * Intent actions handled in onNewIntent. The first two bring up the rooms page and empty the
	 * fragment back stack. The third enters contact chooser mode.
	 */
	private static final String ACTION_PENDING_LIST = "view_pending_list";
	private static final String ACTION_PENDING_GUEST = "ACTION_ACCEPT_PENDING_GUEST";
	private static final String ACTION_REQUESTN_NUMBER = "ACTION_REQUESTN_NUMBER";

	/**
	 * Request codes for the chooser activities, matched in onActivityResult.
	 */
	private static final int ACTION_NEWGROUP_CHAT = 2678;
	private static final int ACTION_NEWSINGLE_CHAT = 3456;

	/**
	 * A popup sets this while it is showing, and onBackPressed gives the popup the first chance to
	 * consume back. clearPopupCallback removes it.
	 */
	private PopupCallback popupCallback;

	private Handler handler = new Handler();
	private Runnable focusLogger = new Runnable() {
		@Override
		public void run() {
			View currentFocus = MainActivity.this.getCurrentFocus();
			if (currentFocus != null){
				Logger2.trace("CURRENT FOCUS", currentFocus.toString());
			}
			// Posting itself again makes this a loop that runs once a second until it is removed
			// from handler.
			handler.postDelayed(this, 1000);
		}
	};

	/**
	 * Owns the fragments shown over the tabs (communication, contact detail, contact chooser,
	 * welcome), keyed by tag. onBackPressed tries its back stack before falling back to tab
	 * handling.
	 */
	private FragmentNavigator fragmentSwitcher;
	/**
	 * Current call request mode. isChooserMode reads it, resetChooser replaces it with a new
	 * ChooserMode, and ACTION_REQUESTN_NUMBER reloads it from the call controller.
	 */
	private ICallRequestMode chooserMode;

	/**
	 * MainActivity message handlers.
	 */
	private DeferredMessageHandler deferredHandler = new DeferredMessageHandler() {
		// Every message except LIST_CHANGED is held while queueing is on, which is between onPause
		// and onPostResume. A list change is therefore processed even while the screen is paused.
		@Override
		protected boolean shouldQueue(Message msg) {
			return msg.what != LIST_CHANGED;
		}

		@Override
		protected void processMessage(Message msg) {
			// msg.obj carries a chat id. requestOpenChat puts one there, and on tablets the
			// message intent puts a jid there.
			if (msg.what == INIT_CHAT) {
				String contactUri = (String) msg.obj;
				openChatByUri(contactUri);
			} else if (msg.what == CLOSE_CHAT) {
				selectChatTab();
			} else if (msg.what == CLEAR_CHAT_SELECTION) {
				reselectChatTab();
			} else if (msg.what == SCREEN_SHARING_INFO_RECEIVED) {
				String sessionId = (String) msg.obj;
				if (app.isSipProfileActive()) {
					ChatBean chat = ChatManager.getInstance().findChat(sessionId);
					Logger2.info(TAG, "[screen-sharing] onScreenSharingInfoReceived " + sessionId);
					if (fragmentSwitcher.isTopTag("COMMUNICATION_FRAGMENT_TAG")) {
						CommunicationFragment communicationFragment = getCommunicationFragment();
						if (communicationFragment != null) {
							fragmentSwitcher.showFragment("COMMUNICATION_FRAGMENT_TAG");
							communicationFragment.handleScreenSharingInfo(chat);
						}
					}
				}
			} else if (msg.what == LIST_CHANGED) {
				// The refresh is posted to the UI thread, so the page fragments and the calls list
				// are changed from there.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {

						// This local flag hides the field of the same name; the field is reached
						// below as MainActivity.this.chooserMode.
						boolean chooserMode = isChooserMode();

						ContactsFragment contactsFragment = (ContactsFragment) tabContentAdapter.getFragment("contacts");
						if (contactsFragment != null) {
							contactsFragment.setChooserMode(chooserMode);
						}

						DialerFragment callFragment = (DialerFragment) tabContentAdapter.getFragment("call");
						if (callFragment != null) {
							callFragment.setChooserMode(chooserMode);
						}

						CallLogFragment callLogFragment = (CallLogFragment) tabContentAdapter.getFragment("history");
						if (callLogFragment != null) {
							callLogFragment.setChooserMode(chooserMode);
						}

						// The current-calls strip shows only when calls exist and chooser mode is
						// off. When there are no calls, the adapter is kept but the strip is
						// hidden.
						ArrayList<Call> calls = app.getCallController().getAllCalls();
						if (!calls.isEmpty()) {
							// update the current calls view
							if (currentCallsAdapter == null) {
								currentCallsAdapter = new CallListAdapter(MainActivity.this);
								currentCallsList.setAdapter(currentCallsAdapter);
							} else {
								currentCallsAdapter.refresh();
							}
							if (!chooserMode)
								currentCallsLayout.setVisibility(View.VISIBLE);
							else currentCallsLayout.setVisibility(View.GONE);
						} else {
							currentCallsLayout.setVisibility(View.GONE);
						}

						if (chooserMode) {
							// For call type 2 the chooser is dropped once its calls no longer
							// match. Request type 1 with more than one call marks the selection as
							// changed. Any other request type whose call id is no longer current
							// marks it as missing. Example: request type 0 for call 7, after call
							// 7 has ended, gives !(false || false), so selectedCallsNotPresent is
							// true.
							if (MainActivity.this.chooserMode.getCallType() == 2) {
								// make sure selected calls are present
								boolean selectedCallsNotPresent = false;
								boolean selectedCallsHaveChanged = false;
								if (MainActivity.this.chooserMode.getRequestType() == 1 && calls.size() > 1) {
									selectedCallsHaveChanged = true;
								}
								if (!(MainActivity.this.chooserMode.getRequestType() == 1 ||
										app.getCallController().isCurrentCall(MainActivity.this.chooserMode.getCallId()))) {
									selectedCallsNotPresent = true;
								}
								// Leaving the chooser rebuilds the tabs. Tablets close the chooser
								// panel. Phones dismiss the chooser and go back to the current
								// call, if there is one, after setting the in-call flags.
								if (selectedCallsHaveChanged || selectedCallsNotPresent) {
									resetChooser();
									if (app.isTablet()) {
										fragmentSwitcher.dismissTag("CONTACT_CHOOSER_FRAGMENT_TAG");
									} else {
										ContactChooserFragment.dismissChooser();
										Call call = app.getCallController().getCurrentCall();
										if (call != null) {
											callUpdateListener.setInCallFlags2();
											showCall(call, false);
										}
									}
								}
							}
						}
					}
				});
			}
		}
	};
	/**
	 * Notifications handler.
	 */
	private Handler badgeHandler = new Handler() {

		// Each badge is recounted from its source rather than read from msg.obj, so the voicemail
		// count sent with VOICEMAIL_FETCHED is not used here.
		@Override
		public void handleMessage(Message msg) {

			if (msg.what == INCOMING_MESSAGE
					|| msg.what == MESSAGE_READ) {
				int chatBadgeCount = ChatManager.getInstance().getPendingCount();
				updateChatBadge(chatBadgeCount);
			} else if (msg.what == VOICEMAIL_FETCHED
					|| msg.what == VOICEMAIL_READ) {
				int vmBadgeCount = app.getVoiceMailCount();
				updateCallBadge(vmBadgeCount);
			} else if (msg.what == MISSED_CALL_ALERT
					|| msg.what == MISSED_CALL_ALERT_CLEARED) {
				int missedBadgeCount = app.getNewMissedCallsCount();
				updateHistoryBadge(missedBadgeCount);
			}
		}
	};
	private ApplicationNotificationManager.MessageNotificationListener notificationListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger2.debug(TAG, "onCreate()#started this=" + toString());

		// Passing null stops saved fragments from being restored, so the tabs and panels are
		// always built from scratch. The empty onRestoreInstanceState below has the same purpose.
		super.onCreate(null); // do not restore

		// A user who is signed out, or has no UC configuration, and has no restore info goes to
		// the launcher, and this activity ends. With restore info, a login starts and setup
		// continues. The same check runs again in onNewIntent and onResume.
		if (!app.isLoggedIn() || !app.hasUcConfiguration()) {
			if (!AppPreferences.hasRestoreInfo()) {
				startActivity(IntentFactory.createActivityIntent(
						MainActivity.this, LauncherActivity.class));
				finish();
				return;
			} else {
				connectionManager.addCallListener(this);
				connectionManager.startLogin();
			}
		}
		ClientCommonApplication.setCurrentActivity(this);
		getWindow().setFormat(PixelFormat.RGBX_8888);

		// Registers for connection callbacks (onConnected, onConnectionFailed,
		// onConnectionRestored). onDestroy removes it.
		connectionManager.addCallListener(this);
		app.getSipManager().addListener(this);
		// incoming 1:1 chats get the message processor (ChatListener, imported here for it)
		app.getSipManager().addChatListener(ChatListener.getInstance());

		// Log configuration runs off the UI thread, and any failure is only logged.
		new InitThread().start();

		// Dialogs that were already pending are brought back on top of the new main screen.
		if (DialogActivity.hasActiveDialogs()) {
			Logger2.info(TAG, "MainActivity:start dialog activity");
			Intent dialogIntent = new Intent(this, DialogActivity.class);
			dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(dialogIntent);
		}

		setContentView(R.layout.main);

		callUpdateListener = new CallSurfaceController(this);
		// The chooser mode is read once here. Later changes arrive through ACTION_REQUESTN_NUMBER
		// or resetChooser.
		chooserMode = app.getCallController().getChooserMode();
		FragmentManager fragmentManager = getSupportFragmentManager();
		View leftPanel = findViewById(R.id.left_panel);
		View rightPanel = findViewById(R.id.right_panel);
		boolean tabletPresent = !ClientCommonApplication.getInstance().isTablet();
		fragmentSwitcher = new FragmentNavigator(fragmentManager, leftPanel, rightPanel, tabletPresent);
		// Tablets show the right panel and put the welcome fragment in it. Phones hide the right
		// panel and its separator.
		if (app.isTablet()) {
			findViewById(R.id.right_panel).setVisibility(View.VISIBLE);
			fragmentSwitcher.showFragment("WELCOME_FRAGMENT_TAG");
		} else {
			findViewById(R.id.right_separator).setVisibility(View.GONE);
			findViewById(R.id.right_panel).setVisibility(View.GONE);
		}

		ChatManager.getInstance().addListener(this);

		connectivityBar = (RelativeLayout) findViewById(R.id.connectivity_bar);
		connectivityLabel = (TextView) findViewById(R.id.connectivity_label);
		// current calls
		currentCallsLayout = (LinearLayout) findViewById(R.id.current_calls_layout);
		currentCallsList = (ListView) findViewById(R.id.current_calls);

		View actionbarCustomView = null;
		// On tablets the phone toolbar and tab strip are hidden. A custom view inside the tablet
		// toolbar supplies the tab strip, the full-screen button, and the chat header that the
		// setHeader methods fill in.
		if (app.isTablet()) {
			findViewById(R.id.main_tool_bar).setVisibility(View.GONE);
			findViewById(R.id.tab_layout).setVisibility(View.GONE);
			toolbar = (Toolbar) findViewById(R.id.main_tablet_tool_bar);
			toolbar.setVisibility(View.VISIBLE);
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			actionbarCustomView = inflater.inflate(R.layout.tablet_action_bar_custom_view, null);
			Toolbar.LayoutParams params = new Toolbar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

			toolbar.addView(actionbarCustomView, params);
			tabLayout = (TabLayout) actionbarCustomView.findViewById(R.id.tab_layout);
			fullScreenButton = (ImageButton) actionbarCustomView.findViewById(R.id.full_screen_button);
			View leftPanelView = findViewById(R.id.left_panel);
			// The spoken state of the full-screen button follows the left panel: a visible left
			// panel means full screen is off.
			if (leftPanelView.getVisibility() == View.VISIBLE) {
				fullScreenButton.setContentDescription(getString(R.string.accessibility_fullscreen)
						+ "\n" + getString(R.string.accessibility_off));
			} else {
				fullScreenButton.setContentDescription(getString(R.string.accessibility_fullscreen)
						+ "\n" + getString(R.string.accessibility_on));
			}
			// Each click flips the left panel and its separator, swaps the icon and updates the
			// spoken state to match. onPrepareOptionsMenu applies the same icon rule when the menu
			// is rebuilt.
			fullScreenButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					View leftPanelView = findViewById(R.id.left_panel);
					if (leftPanelView.getVisibility() == View.VISIBLE) {
						leftPanelView.setVisibility(View.GONE);
						findViewById(R.id.right_separator).setVisibility(View.GONE);
						fullScreenButton.setImageResource(R.drawable.action_shrink_left_selector);
						fullScreenButton.setContentDescription(getString(R.string.accessibility_fullscreen)
								+ "\n" + getString(R.string.accessibility_on));
					} else {
						leftPanelView.setVisibility(View.VISIBLE);
						findViewById(R.id.right_separator).setVisibility(View.VISIBLE);
						fullScreenButton.setImageResource(R.drawable.action_expand_left_selector);
						fullScreenButton.setContentDescription(getString(R.string.accessibility_fullscreen)
								+ "\n" + getString(R.string.accessibility_off));
					}
				}
			});
			fullScreenButton.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
					showTooltip(view, getString(R.string.accessibility_fullscreen));
					return true;
				}
			});
			headerLayout = (RelativeLayout) actionbarCustomView.findViewById(R.id.header);
			headerStatusText = (TextView) headerLayout.findViewById(R.id.status_text);
			headerBadge = (ImageView) headerLayout.findViewById(R.id.header_badge);
			headerTitle =  (TextView) headerLayout.findViewById(R.id.header_title);
			headerCount =  (TextView) headerLayout.findViewById(R.id.header_count);
		} else {
			toolbar = (Toolbar) findViewById(R.id.main_tool_bar);
			// Phones use fixed tabs that share the full width.
			tabLayout = (TabLayout) findViewById(R.id.tab_layout);
			tabLayout.setTabMode(TabLayout.MODE_FIXED);
			tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
		}

		tabLayout.addOnTabSelectedListener(new TabSelectedListener<>());

		// The title is hidden. The home button shows the icon set by updateNavigation and opens
		// the drawer through drawerToggle.
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayUseLogoEnabled(true);

		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		leftDrawer = findViewById(R.id.left_drawer);

		// Sign-out shows the progress screen, then a new thread posts the disconnect back to the
		// UI thread, so the disconnect runs after this click handling has returned and the drawer
		// has started closing.
		findViewById(R.id.left_drawer_sigout_view).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ProgressActivity.showProgress(MainActivity.this);
				new Thread() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								disconnectFromServer();
							}
						});
					}
				}.start();
				drawerLayout.closeDrawer(leftDrawer);
			}
		});
		// The sign-out row reuses appcompat's icon and title ids from its layout to set its own
		// icon, colour list and text.
		signOutView = findViewById(R.id.left_drawer_sigout_view);
		signOutView.setBackgroundResource(R.drawable.drawer_signout_background);
		((ImageView) signOutView.findViewById(androidx.appcompat.R.id.icon)).setImageResource(R.drawable.sidebar_sign_out);
		TextView signOutTextView = (TextView) signOutView.findViewById(androidx.appcompat.R.id.title);
		signOutTextView.setTextColor(ContextCompat.getColorStateList(this, R.drawable.drawer_signout_text_color));
		signOutTextView.setText(R.string.signout);

		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The own-presence row heads the drawer list. When chat is disabled, status, location and
		// message are hidden and the row gets no click handler; when it is enabled, a click opens
		// presence editing.
		View drawerHeader = inflater.inflate(R.layout.own_presence_row, null);

		avatarView = (ImageView) drawerHeader.findViewById(R.id.avatar);
		nameView = (TextView) drawerHeader.findViewById(R.id.name_view);
		statusView = (TextView) drawerHeader.findViewById(R.id.status_text);
		locationView = (TextView) drawerHeader.findViewById(R.id.location_text);
		locationView.setCompoundDrawablesWithIntrinsicBounds(PresenceUtils.getPresenceDrawable(R.drawable.profile_location, R.color.SecondaryText), null, null, null);
		messageView = (TextView) drawerHeader.findViewById(R.id.own_message);
		drawerHeader.findViewById(R.id.buddy_triangle).setVisibility(View.INVISIBLE);
		if (!ClientCommonApplication.isChatEnabled()) {
			statusView.setVisibility(View.GONE);
			locationView.setVisibility(View.GONE);
			messageView.setVisibility(View.GONE);
		} else {
			drawerHeader.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					startActivity(new Intent(MainActivity.this, PresenceEditActivity.class));
					drawerLayout.closeDrawer(leftDrawer);
				}
			});
			updateNavigation(true);
		}

		// Screen changes come back through onScreenChanged, which redraws the avatar.
		presenceListener.addListener(this);

		// The presence row and a 4 dp splitter are wrapped in one vertical layout, so the list
		// gets a single header view.
		final LinearLayout header = new LinearLayout(this);
		header.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.MATCH_PARENT));
		header.setOrientation(LinearLayout.VERTICAL);
		header.addView(drawerHeader);

		// draw splitter under the header
		View splitter = new View(this);
		int splitterHeight = (new DimensionConverter(this)).dpToPx(4);
		splitter.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, splitterHeight));
		splitter.setBackgroundColor(ContextCompat.getColor(this, R.color.PrimaryButton));
		header.addView(splitter);

		drawerListView = (ListView) findViewById(R.id.left_drawer_list_view);
		View headerRoot = header.getRootView();
		LicenseManager.getInstance();
		// The header is selectable only when presence is licensed, which matches the position-0
		// check in DrawerItemClickListener.
		drawerListView.addHeaderView(headerRoot,
				null,
				LicenseManager.isPresenceLicensed());
		drawerListView.setItemsCanFocus(true);
		drawerListView.setHeaderDividersEnabled(true);

		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
				Gravity.START);

		// Opening or closing the drawer rebuilds the options menu. Opening also hides the keyboard
		// and, 300 ms later, sends a focus accessibility event from the header row.
		drawerToggle = new ActionBarDrawerToggle(this,
				drawerLayout,
				R.string.drawer_open,
				R.string.drawer_close) {
			@Override
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				supportInvalidateOptionsMenu();
			}

			@Override
			public void onDrawerOpened(View view) {
				super.onDrawerOpened(view);
				supportInvalidateOptionsMenu();
				CommonUtils.hideSoftKeyboard(MainActivity.this, drawerLayout);
				new Thread() {

					@Override
					public void run() {
						try {
							sleep(300);
						} catch (InterruptedException e) {
							// do nothing
						}
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								header.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
							}
						});
					}
				}.start();
			}
		};
		drawerLayout.setDrawerListener(drawerToggle);

		// Set the adapter for the list view
		ArrayList<Integer> ids = new ArrayList<Integer>();

		AccountSettings uSettings = app.getUserConfig();
		// Call settings are listed when any one of these services is enabled for the account.
		boolean showCallSettings = uSettings.isRemoteOfficeEnabled()
				|| uSettings.isSimultaneousRingEnabled()
				|| uSettings.isSequentialRingEnabled()
				|| uSettings.isCallForwardingAlwaysEnabled()
				|| uSettings.isCallForwardingBusyEnabled()
				|| uSettings.isCallForwardingNoAnswerEnabled()
				|| uSettings.isCallForwardingNotReachableEnabled()
				|| uSettings.isDoNotDisturbEnabled()
				|| uSettings.isCallWaitingEnabled()
				|| uSettings.isHideNumberEnabled()
				|| uSettings.isVoicemailSettingsEnabled()
				|| uSettings.isMobilityEnabled()
				|| uSettings.isCallRecordingEnabled()
				|| uSettings.isMyRoomEnabled();
		if (showCallSettings) {
			ids.add(4);
		}
		// Preferences (5) and about (7) are listed unconditionally; the other entries depend on
		// settings or licences.
		ids.add(5);
		if (Call911Manager.shouldShowEmergencyLocationUpdateAtWill()) {
			ids.add(9);
		}
		if (app.getUserConfig().isCallCenterEnabled() && LicenseManager.getInstance().isCallCenterLicensed()) {
			ids.add(6);
		}
		if (app.getUserConfig().isTestCallEnabled()) {
			ids.add(3);
		}
		if (app.getUserConfig().isScreenShareInstructionsEnabled()) {
			ids.add(10);
		}

		ids.add(7);
		if (!TextUtils.isEmpty(AppPreferences.getHelpUrl())) {
			ids.add(8);
		}

		drawerAdapter = new DrawerListAdapter(this, ids);
		drawerListView.setOnItemClickListener(new DrawerItemClickListener());
		drawerListView.setAdapter(drawerAdapter);

		if (app.isTablet() && actionbarCustomView != null) {
			actionbarCustomView.setNextFocusLeftId(android.R.id.home);
			actionbarCustomView.setNextFocusRightId(R.id.main_tablet_tool_bar);
		} else {
			tabLayout.setNextFocusLeftId(android.R.id.home);
		}

		viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setBackgroundResource(R.color.white);
		// The pager keeps up to four pages alive on each side of the current one. With at most
		// five tabs, every page stays created once it has been built, which is what the lookups by
		// tag through tabContentAdapter rely on.
		viewPager.setOffscreenPageLimit(4);
		initTabs();

		app.getPresenceManager().addListener(this);

		if (app.isTablet()) {
			// Tablets are held in landscape and phones in portrait.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// The Wi-Fi policy dialog is shown at most once per preferences store, because
		// showWifiPolicyDialog stores the shown flag. A missing setting is treated like any policy
		// other than never.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		boolean isWifiPolicyShown = preferences.getBoolean("IS_WIFI_POLICY_DIALOG_SHOWN", false);
		if (ResourceConfig.showWifiWarningDialog && !isWifiPolicyShown) {
			try {
				int policy = Settings.System.getInt(this.getContentResolver(), Settings.Global.WIFI_SLEEP_POLICY);
				if (Settings.Global.WIFI_SLEEP_POLICY_NEVER != policy) {
					showWifiPolicyDialog();
				}
			} catch (Settings.SettingNotFoundException e) {
				showWifiPolicyDialog();
			}
		}

		// Seeds the three badges at startup from the current counts. The voicemail count is also
		// put in msg.obj, which badgeHandler does not read.
		int voicemailCount = app.getVoiceMailCount();
		if (voicemailCount > 0) {
			Message msg = new Message();
			msg.what = VOICEMAIL_FETCHED;
			msg.obj = voicemailCount;
			badgeHandler.sendMessage(msg);
		}
		// update missed calls notification if present
		int missedCallsCount = app.getNewMissedCallsCount();
		if (missedCallsCount > 0) {
			badgeHandler.sendEmptyMessage(MISSED_CALL_ALERT);
		}
		int pendingChats = ChatManager.getInstance().getPendingCount();
		if (pendingChats > 0) {
			badgeHandler.sendEmptyMessage(INCOMING_MESSAGE);
		}

		// Passes app notifications on as badge messages. badgeHandler was created on the main
		// thread, so each update is handled there whatever thread the notification came from.
		notificationListener = new ApplicationNotificationManager.MessageNotificationListener() {

			@Override
			public void onMessageArrived() {
				Logger2.info(TAG, "onMessageArrived()");
				badgeHandler.sendEmptyMessage(INCOMING_MESSAGE);
			}

			@Override
			public final void onChatMessageArrived(ChatBean chat) {
				CommunicationFragment communicationFragment = getCommunicationFragment();
				if (communicationFragment == null || chat == null) {
					return;
				}
				if (communicationFragment.isVisible()
						&& communicationFragment.isChatSelected()) {
					communicationFragment.refresh();
				} else {
					ChatManager.getInstance().addPendingChat(chat.getId());
					badgeHandler.sendEmptyMessage(INCOMING_MESSAGE);
				}
			}

			@Override
			public void onMessageRead() {
				Logger2.info(TAG, "onMessageRead()");
				badgeHandler.sendEmptyMessage(MESSAGE_READ);
			}

			@Override
			public void onVoicemailArrived(int newVoicemailCount) {
				Logger2.info(TAG, "onVoicemailArrived()");
				Message msg = new Message();
				msg.what = VOICEMAIL_FETCHED;
				msg.obj = newVoicemailCount;
				badgeHandler.sendMessage(msg);
			}

			@Override
			public void onVoicemailRead() {
				Logger2.info(TAG, "onVoicemailRead()");
				badgeHandler.sendEmptyMessage(VOICEMAIL_READ);
			}

			@Override
			public void onMissedCall() {
				Logger2.info(TAG, "onMissedCall()");
				badgeHandler.sendEmptyMessage(MISSED_CALL_ALERT);
			}

			@Override
			public void onMissedCallRead() {
				Logger2.info(TAG, "onMissedCallRead()");
				badgeHandler.sendEmptyMessage(MISSED_CALL_ALERT_CLEARED);
			}
		};
		app.addNotificationListener(notificationListener);

		// The launch intent goes through the same handling as later intents, which repeats the
		// sign-in check made above.
		onNewIntent(getIntent());
	}

	public final void setPopupCallback(PopupCallback popupCallback) {
		this.popupCallback = popupCallback;
	}

	public final void clearPopupCallback() {
		this.popupCallback = null;
	}

	/**
	 * Rebuilds the tab strip and pager from account settings. The old adapter's pages are released
	 * first. A new adapter is then filled in the configured order, or in the default order when
	 * none is configured, with chat and rooms skipped in chooser mode. Example: initial tab rooms,
	 * configured tabs contacts and rooms, rooms not enabled: contacts becomes fallbackTab,
	 * addRoomsTab turns initialTab into contacts, and contacts is selected.
	 */
	private void initTabs() {
		tabsReady = false;
		AccountSettings uSettings = app.getUserConfig();

		tabLayout.removeAllTabs();
		if (tabContentAdapter != null) {
			tabContentAdapter.unregisterPageListener();
			refreshTabs(tabContentAdapter);
		}
		tabContentAdapter = new TabPagerAdapter(this, tabLayout, viewPager);
		initialTab = uSettings.getInitialTab();
		fallbackTab = null;

		ArrayList<PrioritizedEntry> tabInfos = uSettings.getTabs();
		if (tabInfos != null) {
			for (PrioritizedEntry tabInfo : tabInfos) {
				if ("contacts".equals(tabInfo.getTag())) {
					addContactsTab();
				} else if ("call".equals(tabInfo.getTag())) {
					addCallTab();
				} else if ("im".equals(tabInfo.getTag()) && !isChooserMode()) {
					addChatTab();
				} else if ("history".equals(tabInfo.getTag())) {
					addHistoryTab();
				} else if ("rooms".equals(tabInfo.getTag()) && !isChooserMode()) {
					addRoomsTab();
				}
			}
		} else {
			addContactsTab();
			addCallTab();
			if (!isChooserMode()) {
				addChatTab();
			}
			addHistoryTab();
			if (!isChooserMode()) {
				addRoomsTab();
			}
		}
		// From here on, selecting the rooms tab activates its page; see onTabSelected.
		tabsReady = true;
		// An empty or null initial tab falls back to the first tab added in this pass.
		if (TextUtils.isEmpty(initialTab)) {
			initialTab = fallbackTab;
		}
		tabContentAdapter.selectTab(initialTab);
		tabContentAdapter.registerPageListener();
	}

	/**
	 * The settings button tries the Wi-Fi IP settings screen first, then plain Wi-Fi settings. If
	 * neither exists, the dialog just closes. The shown flag is committed as soon as the dialog
	 * opens, whichever button is chosen later.
	 */
	private void showWifiPolicyDialog() {
		CustomDialog.DialogBuilder builder = new CustomDialog.DialogBuilder(this);
		builder.setTitle((CharSequence) getString(R.string.wifi_sleep_policy));
		builder.setMessage(getString(R.string.wifi_sleep_policy_body_message));
		builder.setPositiveButton(R.string.settings_button,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							Intent intent = new Intent(
									Settings.ACTION_WIFI_IP_SETTINGS);
							startActivity(intent);

						} catch (ActivityNotFoundException e1) {
							try {
								Intent intent = new Intent(
										Settings.ACTION_WIFI_SETTINGS);
								startActivity(intent);
							} catch (ActivityNotFoundException e2) {
								// do nothing
							}
						}
						dialog.dismiss();
					}
				});
		builder.setNegativeButton(R.string.skip,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		builder.create().show();

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = preferences.edit();
		edit.putBoolean("IS_WIFI_POLICY_DIALOG_SHOWN", true);
		edit.commit();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (!(app.isLoggedIn() || AppPreferences.hasRestoreInfo()))
			return;
		// Sync the toggle state after onRestoreInstanceState has occurred.
		drawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The call surface adapts its layout to the new configuration.
		callUpdateListener.handleConfigurationChanged(newConfig);
	}


	private void addContactsTab() {
		addTab("contacts",
				R.string.tabname_contact,
				R.string.accessibility_contact_tab_label,
				R.id.id_tab_contact,
				ContextCompat.getDrawable(this, R.drawable.tab_contacts),
				ContactsFragment.class);
		// Each add*Tab method records its tag as fallbackTab when it is the first tab added in the
		// current pass.
		if (fallbackTab == null) {
			fallbackTab = "contacts";
		}
	}


	private void addCallTab() {
		addTab("call",
				R.string.tabname_call,
				R.string.accessibility_call_tab_label,
				R.id.id_tab_call,
				ContextCompat.getDrawable(this, R.drawable.tab_dialpad),
				DialerFragment.class);
		if (fallbackTab == null) {
			fallbackTab = "call";
		}
	}


	private void addChatTab() {
		// When chat is disabled and chat was the initial tab, the initial tab becomes the tab
		// added before it, or null if there is none. initTabs later turns an empty value into the
		// first tab added.
		if (ClientCommonApplication.isChatEnabled()) {
			addTab("im",
					R.string.tabname_chat,
					R.string.accessibility_chat_tab_label,
					R.id.id_tab_chat,
					ContextCompat.getDrawable(this, R.drawable.tab_chat),
					ChatListFragment.class);
			if (fallbackTab == null) {
				fallbackTab = "im";
			}
		} else {
			if ("im".equals(initialTab)) {
				initialTab = fallbackTab;
			}
		}
	}


	private void addHistoryTab() {
		// Either call-log licence adds the tab. Which licence applies only changes the log line.
		boolean basicLogs = LicenseManager.getInstance().isBasicCallLogLicensed();
		boolean enhancedLogs = LicenseManager.getInstance().isEnhancedCallLogLicensed();
		if (enhancedLogs) {
			Logger2.info(TAG, "[call-logs] Enhanced call logs will be used.");
		}
		else if (basicLogs) {
			Logger2.info(TAG, "[call-logs] Basic call logs will be used.");
		}
		else {
			Logger2.info(TAG, "[call-logs] No call logs.");
		}
		if (basicLogs || enhancedLogs) {
			addTab("history",
					R.string.tabname_history,
					R.string.accessibility_history_tab_label,
					R.id.id_tab_history,
					ContextCompat.getDrawable(this, R.drawable.tab_calllog),
					CallLogFragment.class);
			if (fallbackTab == null) {
				fallbackTab = "history";
			}
		} else {
			if ("history".equals(initialTab)) {
				initialTab = fallbackTab;
			}
		}
	}


	private void addRoomsTab() {
		// The rooms tab needs My Room or chat room search. When the title comes back as zero, the
		// tab is skipped and initialTab is left unchanged.
		if (app.getUserConfig().isMyRoomEnabled() || app.getUserConfig().isChatRoomSearchEnabled()) {
			int tabNameResId = getRoomsTabTitle();
			if (tabNameResId != 0) {
				addTab("rooms", tabNameResId,
						R.string.accessibility_my_room_tab_label,
						R.id.id_tab_myroom,
						ContextCompat.getDrawable(this, R.drawable.tab_rooms),
						RoomsLandingFragment.class);
				if (fallbackTab == null) {
					fallbackTab = "rooms";
				}
			}
		} else {
			if ("rooms".equals(initialTab)) {
				initialTab = fallbackTab;
			}
		}
	}


	/**
	 * Room search takes priority over My Room. Zero means there is no title, and zero is returned
	 * whenever chat is disabled.
	 */
	private int getRoomsTabTitle() {
		int tabNameResId = 0;
		AccountSettings uSettings = app.getUserConfig();
		if (ClientCommonApplication.isChatEnabled()) {
			if (uSettings.isChatRoomSearchEnabled()) {
				tabNameResId = R.string.search_chat_rooms;
			} else if (uSettings.isMyRoomEnabled()) {
				tabNameResId = R.string.my_room;
			}
		}
		return tabNameResId;
	}


	/**
	 * Registers the page class under its tag, then builds the tab view: its id is the given button
	 * id, its view tag is the title text, and its description is the accessibility text. The
	 * TabLayout.Tab tag is the page tag, which the tag lookups and the tab listeners rely on.
	 */
	private void addTab(String tag, int titleId, final int accessibilityId, final int buttonId, Drawable imageResource, Class<?> cls) {
		tabContentAdapter.addTab(tag, cls);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final RelativeLayout tabContent = (RelativeLayout) inflater.inflate(R.layout.tabcontent, null);
		tabContent.setId(buttonId);
		tabContent.setTag(getString(titleId));
		tabContent.setContentDescription(getString(accessibilityId));
		ImageView ivTabIcon = (ImageView) tabContent.findViewById(R.id.tab_icon);
		ivTabIcon.setImageDrawable(imageResource);
		tabContent.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		final TabLayout.Tab tab = tabLayout.newTab()
				.setTag(tag)
				.setCustomView(tabContent);
		// A long press gives haptic feedback and shows the accessibility label as a tooltip toast.
		tab.getCustomView().setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
				showTooltip(view, MainActivity.this.getString(accessibilityId));
				return true;
			}
		});
		// A click on an unselected tab selects it and scrolls the strip to it. A click on the
		// rooms tab when it is already selected, on a tablet, activates its page again. The view
		// is marked selected in both cases.
		tab.getCustomView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!tab.isSelected()) {
					tab.select();
					tabLayout.setScrollPosition(tab.getPosition(), 0.0f, true);
				} else {
					if (app.isTablet() && "rooms".equals(tab.getTag())) {
						RoomsListener tabFragment = (RoomsListener) tabContentAdapter.getItem(tab.getPosition());
						if (tabFragment != null) {
							tabFragment.onTabActivated();
						}
					}
				}
				view.setSelected(true);
			}
		});
		tabLayout.addTab(tab);
	}
	/**
	 * Shows a toast with {@code contentDescription} below/above a View similar
	 * to tooltips.
	 *
	 * @param view               View to which toast anchor
	 * @param contentDescription Message to put into toast
	 * @return true if toast shown, false otherwise.
	 */
	public static boolean showTooltip(View view, CharSequence contentDescription) {
		// Places a short toast centred horizontally on the view. It goes below the view when the
		// view's top is less than one toast height (48 dp) from the screen top, and above it
		// otherwise. Example: at density 2.0, toastHeight is 96. A view at x 100, y 40, width 200,
		// height 50, on a 1080 px wide screen with display top 24, gives an x offset of 200 - 540
		// = -340 and a y offset of 40 - 24 + 50 = 66, below the view.
		if (TextUtils.isEmpty(contentDescription)) {
			return false;
		}
		int[] location = new int[2];
		Rect displayFrame = new Rect();
		view.getLocationOnScreen(location);
		view.getWindowVisibleDisplayFrame(displayFrame);
		final Context context = view.getContext();
		final int width = view.getWidth();
		final int height = view.getHeight();
		// midy holds the view's horizontal centre, because location[0] is the x coordinate.
		final int midy = location[0] + width / 2;
		int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		int toastHeight = (int) (context.getResources().getDisplayMetrics().density * 48);
		Toast toast = Toast.makeText(context, contentDescription, Toast.LENGTH_SHORT);
		if (location[1] < toastHeight) {
			toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, midy - screenWidth / 2, location[1] - displayFrame.top + height);
		} else {
			toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, midy - screenWidth / 2, location[1] - displayFrame.top - toastHeight);
		}
		toast.show();
		return true;
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (!app.isLoggedIn() || !app.hasUcConfiguration()) {
			if (!AppPreferences.hasRestoreInfo()) {
				startActivity(IntentFactory.createActivityIntent(
						MainActivity.this, LauncherActivity.class));
				finish();
				return;
			} else {
				connectionManager.addCallListener(this);
				connectionManager.startLogin();
			}
		}
		String action = intent.getAction();

		if (callUpdateListener != null) {
			// The call surface sees every intent before the action checks below.
			this.callUpdateListener.handleIntent(intent);
		}

		if (ACTION_MESSAGE.equals(action)) {
			Logger2.info(TAG, "onNewIntent#ACTION_MESSAGE");
			Bundle extras = intent.getExtras();
			if (extras != null) {
				String jid = extras.getString("com.belrito.android.common.activity.MainActivity.EXTRA_CONTACT_URI");
				// Tablets open the chat 100 ms later through the deferred handler, which also
				// holds the message while paused. Phones open it at once.
				if (app.isTablet()) {
					Message msg = deferredHandler
							.obtainMessage(INIT_CHAT);
					msg.obj = jid;
					deferredHandler.sendMessageDelayed(msg, 100);
				} else {
					openChatByUri(jid);
				}
			}
		} else if (ACTION_PENDING_LIST.equals(action)
				|| ACTION_PENDING_GUEST.equals(action)) {
			// The rooms page is selected and refreshed when it exists. A background thread then
			// pops the fragment back stack every 100 ms until postBack returns false, so nothing
			// stays over the tabs.
			Fragment fragment = tabContentAdapter.getFragment("rooms");
			if (fragment != null && fragment instanceof RoomsLandingFragment) {
				tabContentAdapter.selectTab("rooms");
				((RoomsLandingFragment) fragment).refreshSwitcher();
			}
			new Thread() {
				@Override
				public void run() {
					while (fragmentSwitcher.postBack()) {
						try {
							sleep(100);
						} catch (InterruptedException e) {
							// do nothing
						}
					}
				}
			}.start();
		} else if (ACTION_REQUESTN_NUMBER.equals(action)) {
			// Reloads the chooser mode, rebuilds the tabs without chat and rooms, and shows or
			// creates the contact chooser with the new mode. The current-calls strip is hidden
			// meanwhile.
			chooserMode = app.getCallController().getChooserMode();
			initTabs();
			if (fragmentSwitcher.hasFragment("CONTACT_CHOOSER_FRAGMENT_TAG")) {
				ContactChooserFragment chooser = (ContactChooserFragment) fragmentSwitcher.showFragment("CONTACT_CHOOSER_FRAGMENT_TAG");
				chooser.setCallRequestMode(chooserMode);
			} else {
				fragmentSwitcher.addFragment("CONTACT_CHOOSER_FRAGMENT_TAG", ContactChooserFragment.newInstance(chooserMode));
			}
			currentCallsLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The drawer toggle handles the home button before the chat menu items are checked.
		if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		if (item.getItemId() == R.id.new_chat_single) {
			openSingleChatChooser();
			return true;
		}

		if (item.getItemId() == R.id.new_chat_group) {
			openGroupChatChooser(null);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public final void openSingleChatChooser() {
		Intent i = new Intent(this, SingleChatChooserActivity.class);
		// The chosen contact comes back in onActivityResult as SELECTED_BUDDY_EXTRA.
		startActivityForResult(i, ACTION_NEWSINGLE_CHAT);
	}

	@Override
	public final void openContactGroupScreen() {
		Intent i = new Intent(this, ContactGroupActivity.class);
		startActivity(i);
	}

	@Override
	public final void openGroupChatChooser(ChatBean persistentChat) {
		// persistentChat may be null, which starts a new group. The result comes back with
		// SESSION_ID_EXTRA and SELECTED_BUDDIES_EXTRA.
		Intent i = GroupChatChooserActivity.createIntent(this, persistentChat);
		startActivityForResult(i, ACTION_NEWGROUP_CHAT);
	}

	@Override
	public void onBackPressed() {
		// Order of handling: the popup, then the open drawer, then the fragment back stack, then
		// the tabs. With nothing to pop, a tab other than the first goes back to the first tab. On
		// the first tab the task moves to the background, unless the contacts page is added and
		// closeSearchIfOpen returns false.
		if (popupCallback != null && popupCallback.handleBackPressed()) {
			return;
		}
		if (drawerLayout.isDrawerOpen(leftDrawer)) {
			drawerLayout.closeDrawer(leftDrawer);
		} else if (!fragmentSwitcher.postBack()) {
			boolean close = true;
			if (tabLayout.getSelectedTabPosition() > 0) {
				tabLayout.getTabAt(0).select();
				tabLayout.setScrollPosition(0, 0, true);
				close = false;
			}
			if (close) {
				Fragment fragment = tabContentAdapter.getFragment("contacts");
				if (fragment != null && fragment.isAdded()) {
					ContactsFragment contactsFragment = (ContactsFragment) fragment;
					if (contactsFragment.closeSearchIfOpen()) {
						moveTaskToBack(true);
					}
				} else {
					moveTaskToBack(true);
				}
			}
		}
		// Unless the popup consumed back, every back press also leaves chooser mode, refreshes the
		// calls, rebuilds the menu and hides the keyboard, whichever step handled the press.
		if (isChooserMode()) {
			resetChooser();
			callUpdateListener.updateCurrentCalls();
		}
		supportInvalidateOptionsMenu();

		CommonUtils.hideSoftKeyboard(this, getCurrentFocus());
	}

	/**
	 * Replaces the mode with a new ChooserMode and rebuilds the tabs for it.
	 */
	private void resetChooser() {
		chooserMode = new ChooserMode();
		initTabs();
	}

	/**
	 * Left empty, together with super.onCreate(null), so no saved state is restored into this
	 * screen.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	}

	@Override
	protected void onDestroy() {
		Logger2.info(TAG, "[reconnect] onDestroy");
		// Removes the managers' references to this activity, so callbacks stop reaching a
		// destroyed screen.
		if (callUpdateListener != null) {
			CallController.getInstance().removeActiveCallsUpdateListener(callUpdateListener);
		}
		ChatManager.getInstance().removeListener(this);
		dismissProgressDialogs();
		// Drops the SIP manager's typing controller (a chat screen of this activity) before this
		// activity stops listening.
		app.getSipManager().setController(null);
		app.getSipManager().removeListener(this);

		app.removeNotificationListener(notificationListener);

		connectionManager.removeCallListener(this);
		presenceListener.removeListener(this);
		app.getPresenceManager().removeListener(this);

		// An exception from super.onDestroy is only logged, so it is not raised a second time
		// after an earlier crash.
		try {
			super.onDestroy();
		} catch (Exception e) {
			Logger2.error(TAG, "Handled exception for a crash that happens after another crash.", e);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		ClientCommonApplication.getInstance().setAppInBackground(false);
		if (!app.isLoggedIn() || !app.hasUcConfiguration()) {
			if (!AppPreferences.hasRestoreInfo()) {
				startActivity(IntentFactory.createActivityIntent(
						MainActivity.this, LauncherActivity.class));
				finish();
				return;
			} else {
				connectionManager.addCallListener(this);
				connectionManager.startLogin();
			}
		}
		// Each resume checks SIP registration, registers the call surface for active-call updates
		// and checks for voicemail.
		CallSurfaceController callTabFragment = callUpdateListener;
		CallController callController = CallController.getInstance();
		callController.getSipConnectionManager().checkRegistration();
		callController.addActiveCallsUpdateListener(callTabFragment);
		callController.checkVoiceMail();

		TabLayout tabLayout = this.tabLayout;
		// The selected tab's tag picks the page that is told it resumed. Each page is cast to
		// RoomsListener, the interface the tab pages share in this class.
		final String selectedTabTag = (String) tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getTag();
		if (tabContentAdapter.getTabByTag(selectedTabTag) != null) {
			RoomsListener selectedTab = (RoomsListener) tabContentAdapter.getFragment(selectedTabTag);
			if (selectedTab != null) {
				selectedTab.onTabResumed();
			}
		}
		// Refreshes the rooms icon and guest badge, which may have changed while paused.
		refreshRoomsTab();

		ChatManager.getInstance().resume();

		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		connectionManager.checkConnectivity();

		NamedIndex appSettings = app.getAppSettings();
		// A pending URL-scheme call stored in the app settings is cleared before it is placed, so
		// it runs once.
		if (appSettings != null) {
			app.setAppSettings(null);
			new CallHelper(this).makeUrlSchemeCall(appSettings.getName(), appSettings.getIndex());
		}
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Each dialog is shown once, since its shown flag is stored before the dialog activity
		// starts. It starts from the application context, which requires FLAG_ACTIVITY_NEW_TASK.
		if (AppPreferences.shouldShowAnywhereDialog() && app.getUserConfig().isAnywhereEnabled()) {
			AppPreferences.setAnywhereDialogShown();
			Intent i = new Intent(app, DialogActivity.class);
			i.putExtra("com.belrito.android.common.activity.EXTRA_DIALOG_TYPE",
					"ANYWHERE DIALOG");
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.setAction("com.belrito.android.common.activity.ACTION_SHOW_ALERT_DIALOG");
			app.startActivity(i);
		}
		if (AppPreferences.shouldShowWelcomeDialog()
				&& app.getUserConfig().isWelcomeScreenEnabled()) {
			AppPreferences.setWelcomeDialogShown();
			Intent i = new Intent(app, DialogActivity.class);
			i.putExtra("com.belrito.android.common.activity.EXTRA_DIALOG_TYPE",
					"WELCOME_DIALOG");
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.setAction("com.belrito.android.common.activity.ACTION_SHOW_ALERT_DIALOG");
			app.startActivity(i);
		}
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		if (!(app.isLoggedIn() || AppPreferences.hasRestoreInfo()))
			return;
		// After the activity is fully resumed, back handling resumes and the deferred messages
		// queued since onPause are delivered. The connectivity bar and emergency calling are then
		// checked.
		callUpdateListener.resume();
		fragmentSwitcher.resumeBackHandling();
		deferredHandler.stopQueueing();
		updateConnectivityBar();
		Call911Manager.checkEmergencyCalling(this);
	}

	@Override
	protected void onPause() {
		// Mirrors onPostResume: new deferred messages are held until the next resume, and the app
		// is marked as in the background.
		callUpdateListener.pause();
		fragmentSwitcher.pauseBackHandling();
		deferredHandler.startQueueing();
		ClientCommonApplication.getInstance().setAppInBackground(true);
		super.onPause();
	}
	@Override
	protected final boolean isMainScreen() {
		return true;
	}

	/**
	 * A chat's status update is screen sharing information for it.
	 */
	@Override
	public final void onStatusUpdate(ChatBean chat) {
		sendScreenSharingInfo(chat);
	}

	@Override
	public final void sendScreenSharingInfo(ChatBean chat) {
		// Only the chat id travels. The handler looks the chat up again when the message runs,
		// which may be after the next onPostResume.
		Message msg = deferredHandler.obtainMessage(SCREEN_SHARING_INFO_RECEIVED);
		msg.obj = chat.getId();
		deferredHandler.sendMessage(msg);
	}

	final void dismissProgressDialogs() {
		// A dialog that exists but is not showing is kept and not cleared.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}

		if (secondaryProgressDialog != null && secondaryProgressDialog.isShowing()) {
			secondaryProgressDialog.dismiss();
			secondaryProgressDialog = null;
		}
	}

	private void refreshAfterConnectionChange() {
		// Runs on the UI thread whatever thread the connection callback came from. My Room is
		// refreshed only when no SIP profile is active.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateConnectivityBar();
				dismissProgressDialogs();
				Fragment fragment = tabContentAdapter.getFragment("rooms");
				if (fragment != null && fragment.isAdded()) {
					RoomsLandingFragment roomsFragment = (RoomsLandingFragment) fragment;
					if (!app.isSipProfileActive()) {
						roomsFragment.refreshMyRoom();
					}
				}
			}
		});
	}

	@Override
	public final void onConnectionRestored() {
		refreshAfterConnectionChange();
	}

	@Override
	public final void onConnectionFailed() {
		refreshAfterConnectionChange();
		// Failure and success add a toast; a restored connection only refreshes.
		ToastHelper.show(this, getString(R.string.xmpp_failed_to_connect));
	}

	@Override
	public final void onConnected() {
		refreshAfterConnectionChange();
		ToastHelper.show(this, getString(R.string.xmpp_connected));
	}

	// ////////////////////
	// PresenceListener //
	// ////////////////////

	public final void onRosterChanged2() {
		// A roster change rebuilds all tabs on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				initTabs();
			}
		});
	}

	private void updateConnectivityBar() {
		boolean networkUp = app.getConnectionManager().hasNetwork();
		// The token expiry is stored in seconds, and -1 means none. Days left are whole days,
		// rounded toward zero. Example: 2.5 days left gives dayLeft 2 and the two-day warning; 0.4
		// days gives 0 and the warning for today. An already expired token gives a negative value,
		// which also counts as expiring soon and uses the text for today.
		long tokenExpirationDate = AppPreferences.getTokenExpirationTime();
		boolean isTokenExpiringSoon = tokenExpirationDate > -1;
		long dayLeft = 0;
		if (isTokenExpiringSoon) {
			long ms1 = tokenExpirationDate * 1000;
			long ms2 = System.currentTimeMillis();
			dayLeft = (ms1 - ms2) / (1000 * 60 * 60 * 24);
			isTokenExpiringSoon = dayLeft <= 3;
		}
		// The bar is hidden at once when the network is up, audio mute is required and no token
		// warning is due. Otherwise the first matching case below wins: calls and chat, calls,
		// push and chat, push, chat, then the token.
		if (networkUp && app.isAudioMuteRequired() && !isTokenExpiringSoon) {
			hideConnectivityBar();
		} else {
			// cannotPush can only be true while phoning works. cannotChat needs either no network,
			// or chat enabled with neither a SIP profile nor audio active. Example: network up,
			// video sharing on, SIP disconnected and a SIP profile active gives cannotPhone true,
			// cannotChat false, and the calls-unavailable text.
			boolean cannotPhone = !networkUp || (app.isVideoSharingEnabled() && !app.isSipConnected());
			boolean cannotPush = cannotPhone == false
					&& app.getUserConfig().isPushCallsEnabled()
					&& app.isMyRoomEnabled();
			boolean cannotChat = !networkUp || (ClientCommonApplication.isChatEnabled()
					&& !app.isSipProfileActive()
					&& !app.isAudioEnabled());
			if (cannotPhone && cannotChat) {
				showConnectivityWarning(R.string.chat_calls_unavailable);
			} else if (cannotPhone) {
				showConnectivityWarning(R.string.calls_unavailable);
			} else if (cannotPush && cannotChat) {
				showConnectivityWarning(R.string.chat_incoming_calls_unavailable);
			} else if (cannotPush) {
				showConnectivityWarning(R.string.incoming_calls_unavailable);
			} else if (cannotChat) {
				showConnectivityWarning(R.string.chat_unavailable);
			} else if (isTokenExpiringSoon) {

				int message = R.string.token_expiration_warning_today;
				if (dayLeft == 3) {
					message = R.string.token_expiration_warning_three_days;
				} else if (dayLeft == 2) {
					message = R.string.token_expiration_warning_two_days;
				} else if (dayLeft == 1) {
					message = R.string.token_expiration_warning_one_day;
				}
				showConnectivityWarning(message);
			} else {
				hideConnectivityBar();
			}
		}
	}

	private void showConnectivityWarning(int textId) {
		connectivityBar.setVisibility(View.VISIBLE);
		connectivityLabel.setText(textId);
	}

	private void hideConnectivityBar() {
		connectivityBar.setVisibility(View.GONE);
		// The label is cleared, so stale text is not kept while the bar is hidden.
		connectivityLabel.setText("");
	}

	/**
	 * Releases each page of the given adapter on the UI thread. A page whose release throws is
	 * skipped, so the remaining pages are still released. Called with the old adapter before
	 * initTabs replaces it, and before sign-out.
	 */
	private void refreshTabs(final TabPagerAdapter adapter) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Set<String> tabNames = adapter.getTabInfos().keySet();
				for (String name : tabNames) {
					RoomsListener tab = (RoomsListener) adapter.getFragment(name);
					try {
						if (tab != null) {
							tab.release();
						}
					} catch (Exception e) {
						continue;
					}
				}
			}
		});
	}

	/**
	 * Shows the sign-out confirmation built from the services found active for the own number
	 * (ActiveServicesThread).
	 */
	final void showLogoutConfirmation(boolean anywhereEnabled, boolean mobilityEnabled, boolean remoteOfficeEnabled,
			CallAppearance anywhereAppearance, UserProfile mobilityProfile, MobileIdentity mobilityIdentity,
			CallForwarding remoteOffice) {
		runOnUiThread(new LogoutConfirmRunnable(this, anywhereEnabled, mobilityEnabled, remoteOfficeEnabled,
				anywhereAppearance, mobilityIdentity, mobilityProfile, remoteOffice));
	}

	/**
	 * Signs out (from the confirmation dialog or its background updates): on the UI thread, with
	 * progress shown.
	 */
	final void performLogout() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ProgressActivity.showProgress(MainActivity.this);
				disconnectFromServer();
			}
		});
	}

	/**
	 * Sign-out releases the tab pages, opens LoginActivity with its logout action and ends this
	 * activity.
	 */
	private void disconnectFromServer() {
		Logger2.info(TAG, "[reconnect] disconnectFromServer");
		if (tabContentAdapter != null) {
			refreshTabs(tabContentAdapter);
		}
		Intent intent = IntentFactory.createActivityIntent(this, LoginActivity.class);
		intent.setAction("com.belrito.android.common.login.LoginActivity.ACTION_LOGOUT");
		startActivity(intent);
		finish();
		Logger2.info(TAG, "[reconnect] disconnectFromServer finish");
	}

	@Override
	public void supportInvalidateOptionsMenu() {
		if (viewPager != null) {
			viewPager.post(new Runnable() {
				@Override
				public void run() {
					MainActivity.super.supportInvalidateOptionsMenu();
				}
			});
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Besides the menu, this syncs the screen with the fragment on top. On tablets the
		// full-screen button and chat header show only for the communication screen, and any other
		// screen brings back the left panel. On phones the drawer locks closed while the navigator
		// can go back and either the communication screen is visible or chooser mode is on.
		if (!(app.isLoggedIn() || AppPreferences.hasRestoreInfo())) {
			return false;
		}
		((ColorizedToolbar) toolbar).tintOverflowIcons();

		if (app.isTablet()) {
			if (fragmentSwitcher.isTopTag("COMMUNICATION_FRAGMENT_TAG") && getCommunicationFragment() != null) {
				fullScreenButton.setVisibility(View.VISIBLE);
				if (findViewById(R.id.left_panel).getVisibility() == View.VISIBLE) {
					fullScreenButton.setImageResource(R.drawable.action_expand_left_selector);
					fullScreenButton.setContentDescription(getString(R.string.accessibility_fullscreen)
							+ "\n" + getString(R.string.accessibility_off));
				} else {
					fullScreenButton.setImageResource(R.drawable.action_shrink_left_selector);
					fullScreenButton.setContentDescription(getString(R.string.accessibility_fullscreen)
							+ "\n" + getString(R.string.accessibility_on));
				}
				// In full-screen mode the communication fragment hides the header.
				if (getCommunicationFragment().isFullScreen()) {
					headerLayout.setVisibility(View.GONE);
				} else {
					headerLayout.setVisibility(View.VISIBLE);
				}
			} else {
				fullScreenButton.setVisibility(View.GONE);
				findViewById(R.id.left_panel).setVisibility(View.VISIBLE);
				findViewById(R.id.right_separator).setVisibility(View.VISIBLE);
				headerLayout.setVisibility(View.GONE);
			}
		} else {
			if (fragmentSwitcher.canGoBack() && (getCommunicationFragment() != null && getCommunicationFragment().isVisible() || isChooserMode())) {
				drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			} else {
				drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			}
		}
		// The navigation icon is the back arrow in chooser mode and the drawer icon otherwise.
		updateNavigation(!isChooserMode());
		return super.onPrepareOptionsMenu(menu);
	}

	public final void showHeaderPresence(XmppContact contact) {
		// The status text is hidden for a null contact, or when no presence icon was bound.
		// Otherwise its visibility is left unchanged here.
		if (contact == null
				|| !PresenceUtils.bindPresenceIcon(contact, headerStatusText, 1, true)) {
			headerStatusText.setVisibility(View.GONE);
		}
	}

	public final void setHeaderBadge(int drawableId) {
		// -1 means no badge.
		if (drawableId != -1) {
			headerBadge.setVisibility(View.GONE);
			headerBadge.setImageResource(drawableId);
			headerBadge.setVisibility(View.VISIBLE);
		} else {
			headerBadge.setVisibility(View.GONE);
		}
	}

	public final void setHeaderTitle(String title) {
		headerTitle.setVisibility(View.GONE);
		headerTitle.setText(title);
		headerTitle.setVisibility(View.VISIBLE);
	}

	public final void setHeaderCount(String count) {
		// An empty count hides the counter. count must not be null.
		if (count.isEmpty()) {
			headerCount.setVisibility(View.GONE);
		} else {
			headerCount.setVisibility(View.GONE);
			headerCount.setText(count);
			headerCount.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Refreshes the toolbar icon and the drawer's own presence row. Root screens get the menu
	 * icon, combined with the presence icon when chat is enabled; other screens get the back
	 * arrow. Name, avatar, status, location and message are filled in again each time, and an
	 * empty location or message is hidden.
	 */
	private void updateNavigation(boolean isOnRootScreen) {
		int presenceCode = app.getPresenceManager().getPresenceCode();
		if (isOnRootScreen) {
			Drawable icon = (ClientCommonApplication.isChatEnabled()) ? buildNavigationIcon(presenceCode) : getDefaultNavigationIcon();
			toolbar.setNavigationIcon(icon);
		} else {
			toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
		}

		UserProfileData userProfileData = app.getUserProfile();
		if (userProfileData != null) {
			nameView.setText(DisplayNames.formatProfileName(userProfileData));
		} else {
			nameView.setText("");
		}
		presenceListener.applyNormal(avatarView);
		statusView.setText(PresenceUtils.getPresenceString(this, presenceCode));
		statusView.setCompoundDrawablesWithIntrinsicBounds(PresenceUtils.getPresenceIcon(presenceCode, 1), null, null, null);

		String locationText = presenceManager.getGeoLocationText();
		if (TextUtils.isEmpty(locationText)) {
			locationView.setVisibility(View.GONE);
		} else {
			locationView.setVisibility(View.VISIBLE);
			locationView.setText(locationText);
			locationView.setContentDescription(getString(R.string.personal_location) + "\n" + locationView.getText());
		}
		String messageText = presenceManager.getStatusMessage();
		if (TextUtils.isEmpty(messageText)) {
			messageView.setVisibility(View.GONE);
		} else {
			messageView.setVisibility(View.VISIBLE);
			messageView.setText(messageText);
			messageView.setContentDescription(getString(R.string.personal_message) + "\n" + messageView.getText());
		}
	}

	/**
	 * Stacks the small presence icon, as layer 1, over the tinted menu button. Its insets are
	 * micro on the left, small plus micro at the top, and large on the right and bottom.
	 */
	private LayerDrawable buildNavigationIcon(int presenceCode) {
		Drawable presenceIcon = PresenceUtils.getPresenceIcon(presenceCode, 1);// small presence icon
		LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{
				PresenceUtils.getPresenceDrawable(R.drawable.sidebar_menu_button, R.color.PrimaryMenuButton),
				presenceIcon});
		int horizontalInset = CommonUtils.getPixelOffset(this, R.dimen.viewOffsetMicro);
		int verticalInset = CommonUtils.getPixelOffset(this, R.dimen.viewOffsetSmall);
		int largeInset = CommonUtils.getPixelOffset(this, R.dimen.viewOffsetLarge);
		layerDrawable.setLayerInset(1, horizontalInset, verticalInset + horizontalInset, largeInset, largeInset);
		return layerDrawable;
	}

	private static Drawable getDefaultNavigationIcon() {
		return PresenceUtils.getPresenceDrawable(R.drawable.sidebar_fullmenu_button, R.color.PrimaryMenuButton);
	}

	@Override
	public final void onOptionSelected(int callRequestType) {
		// The dialer's overflow menu closes whatever option was chosen.
		DialerFragment callsFragment = (DialerFragment) tabContentAdapter.getFragment("call");
		if (callsFragment != null) {
			callsFragment.hideOverflowMenu();
		}

		// 0 pulls a call and 1 retrieves a parked call. 2 refreshes the active calls and the
		// dialer's list on a background thread. Any other value only closes the menu.
		switch (callRequestType) {
			case 0: {
				new CallHelper(this).handleCallPull();
				break;
			}

			case 1:
				new CallHelper(this).handleCallParkRetrieve();
				break;

			case 2:
				Thread thread = new Thread() {
					@Override
					public void run() {
						callUpdateListener.refreshActiveCalls();
						DialerFragment callsFragment = (DialerFragment) tabContentAdapter.getFragment("call");
						if (callsFragment != null) {
							callsFragment.refreshCalls();
						}
					}
				};
				thread.start();
				break;

			default:
				break;
		}
	}

	/**
	 * A jid chosen in the new-chat list opens like a buddy chosen in the single chat chooser.
	 */
	@Override
	public final void onContactSelected(String jid) {
		handleContactUri(jid);
	}

	@Override
	public final void onContactSelected(SortableItem contact) {
		// An XmppContact opens directly. An extended Contact is looked up in the ring manager by
		// its first jid, or built from its presence when it is unknown there. A contact without
		// jids, or of any other type, does nothing.
		if (contact == null) {
			return;
		}
		if (contact instanceof XmppContact) {
			showContactDetail((XmppContact) contact);
			return;
		}
		if (contact instanceof com.belrito.xmpp.android.extended.Contact) {
			XmppContact xmppContact = null;
			com.belrito.xmpp.android.extended.Contact customContact = (com.belrito.xmpp.android.extended.Contact) contact;
			ArrayList<String> uris = customContact.getJids();
			if (!uris.isEmpty()) {
				xmppContact = app.getRingManager().getContact(uris.get(0));
				if (xmppContact == null) {
					app.getRingManager();
					xmppContact = XmppContactManager.createContactFromPresence(customContact);
				}
			}
			if (xmppContact != null) {
				showContactDetail(xmppContact);
			}
		}
	}

	public final void showChatTab() {
		selectChatTab();
	}

	@Override
	public final void onStatusChanged() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				supportInvalidateOptionsMenu();
			}
		});
	}

	/**
	 * At zero the badge stays in the layout as INVISIBLE rather than GONE, so the tab keeps its
	 * size. An unread line is added to the description only when the count is above zero; 1 uses
	 * the singular chat word and 3 the plural. The communication screen's unread count is
	 * refreshed as well.
	 */
	public final void updateChatBadge(int count) {
		// update the chat tab
		TabLayout.Tab chatTab = tabContentAdapter.getTabByTag("im");
		if (chatTab != null) {
			TextView chatBadge = (TextView) chatTab.getCustomView().findViewById(R.id.tab_badge);
			if (chatBadge != null) {
				if (count > 0) {
					chatBadge.setVisibility(View.VISIBLE);
				} else {
					chatBadge.setVisibility(View.INVISIBLE);
				}
				String textCount = Integer.toString(count);
				chatBadge.setText(textCount);
				String contentDescription = getString(R.string.accessibility_chat_tab_label);
				if (count > 0) {
					contentDescription += "\n";
					contentDescription += getString(R.string.accessibility_count_unread_items, textCount, getString(count == 1 ? R.string.accessibility_chat : R.string.accessibility_chats));
				}
				contentDescription += "\n";
				chatTab.getCustomView().setContentDescription(contentDescription);
			}
		}
		CommunicationFragment communicationFragment = getCommunicationFragment();
		if (communicationFragment != null) {
			communicationFragment.updateUnreadCount();
		}
	}

	/**
	 * Same badge rule for voicemails on the call tab. The dialer's message indicator is refreshed
	 * only when the call tab exists.
	 */
	public final void updateCallBadge(int count) {
		// update the call tab
		TabLayout.Tab callTab = tabContentAdapter.getTabByTag("call");
		if (callTab != null) {
			TextView callBadge = (TextView) callTab.getCustomView().findViewById(R.id.tab_badge);
			if (callBadge != null) {
				if (count > 0) {
					callBadge.setVisibility(View.VISIBLE);
				} else {
					callBadge.setVisibility(View.INVISIBLE);
				}
				String textCount = Integer.toString(count);
				callBadge.setText(textCount);
				String contentDescription = getString(R.string.accessibility_call_tab_label);
				if (count > 0) {
					contentDescription += "\n";
					contentDescription += getString(R.string.accessibility_count_new_items, textCount, getString(count == 1 ? R.string.accessibility_voicemail : R.string.accessibility_voicemails));
				}
				callTab.getCustomView().setContentDescription(contentDescription);

			}
			DialerFragment callTabFragment = (DialerFragment) tabContentAdapter.getFragment("call");
			if (callTabFragment != null) {
				callTabFragment.updateMessageIndicator();
			}
		}
	}

	/**
	 * Same badge rule for missed calls on the history tab.
	 */
	public final void updateHistoryBadge(int count) {
		// update the history tab
		TabLayout.Tab historyTab = tabContentAdapter.getTabByTag("history");

		if (historyTab != null) {
			TextView historyBadge = (TextView) historyTab.getCustomView().findViewById(R.id.tab_badge);
			if (historyBadge != null) {
				if (count > 0) {
					historyBadge.setVisibility(View.VISIBLE);
				} else {
					historyBadge.setVisibility(View.INVISIBLE);
				}
				String textCount = Integer.toString(count);
				historyBadge.setText(textCount);
				String contentDescription = getString(R.string.accessibility_history_tab_label);
				if (count > 0) {
					contentDescription += "\n";
					contentDescription += getString(R.string.accessibility_count_missed_items, textCount, getString(count == 1 ? R.string.accessibility_call : R.string.accessibility_calls));
				}
				contentDescription += "\n";
				historyTab.getCustomView().setContentDescription(contentDescription);
			}
		}
	}

	public final void selectChatTab() {
		// Both methods select the chat tab; the deferred handler uses reselectChatTab for
		// CLEAR_CHAT_SELECTION.
		tabContentAdapter.selectTab("im");
	}

	public final void reselectChatTab() {
		tabContentAdapter.selectTab("im");
	}

	/**
	 * Both host interfaces open the chat the same way.
	 */
	@Override
	public final void onChatSelected(ChatBean chat) {
		requestOpenChat(chat);
	}

	/**
	 * The tablet's chat page shows this chat (its page was selected or the page came back): the
	 * chat list marks its row. Opening the chat again here would show the page again, without end.
	 */
	@Override
	public final void showChat(ChatBean chat) {
		onChatBeanUpdated(chat);
	}

	/**
	 * Digits typed on the dialer in chooser mode go to the chooser like a chosen number.
	 */
	@Override
	public final void sendDigits(String digits) {
		showChatChooser(digits);
	}

	@Override
	public final void showChatChooser(String sipUri) {
		// Only acts in chooser mode. Tablets show the chooser panel, or create it, with the
		// number. Phones call the number through the chooser's static helper.
		if (isChooserMode()) {
			if (app.isTablet()) {
				if (fragmentSwitcher.hasFragment("CONTACT_CHOOSER_FRAGMENT_TAG")) {
					ContactChooserFragment chooser = (ContactChooserFragment) fragmentSwitcher.showFragment("CONTACT_CHOOSER_FRAGMENT_TAG");
					chooser.setNumber(sipUri);
				} else {
					fragmentSwitcher.addFragment("CONTACT_CHOOSER_FRAGMENT_TAG", ContactChooserFragment.newInstanceForNumber(chooserMode, sipUri));
				}
			} else {
				ContactChooserFragment.callNumber(this, sipUri);
			}
		}
	}

	@Override
	public final void showContact(SortableItem contact) {
		// In chooser mode the pick goes to the chooser: the panel on tablets, a direct call on
		// phones. Otherwise an existing contact card is reused, or one is created with this
		// activity as its listener. showXsiContact and showCallLogContact follow the same pattern.
		if (isChooserMode()) {
			if (app.isTablet()) {
				if (fragmentSwitcher.hasFragment("CONTACT_CHOOSER_FRAGMENT_TAG")) {
					ContactChooserFragment chooser = (ContactChooserFragment) fragmentSwitcher.showFragment("CONTACT_CHOOSER_FRAGMENT_TAG");
					chooser.setXmppContact(contact);
				} else {
					fragmentSwitcher.addFragment("CONTACT_CHOOSER_FRAGMENT_TAG", ContactChooserFragment.newInstanceForXmppContact(chooserMode, contact));
				}
			} else {
				ContactChooserFragment.callXmppContact(this, contact);
			}
		} else {
			if (fragmentSwitcher.hasFragment("CONTACT_DETAIL_FRAGMENT_TAG")) {
				ContactCardFragment contactInfoFragment = (ContactCardFragment) fragmentSwitcher.showFragment("CONTACT_DETAIL_FRAGMENT_TAG");
				contactInfoFragment.setBuddy(contact);
			} else {
				fragmentSwitcher.addFragment("CONTACT_DETAIL_FRAGMENT_TAG", ContactCardFragment.newBuddyInstance(contact, this));
			}
		}
	}

	@Override
	public final void showXsiContact(Contact contact) {
		if (isChooserMode()) {
			if (app.isTablet()) {
				if (fragmentSwitcher.hasFragment("CONTACT_CHOOSER_FRAGMENT_TAG")) {
					ContactChooserFragment chooser = (ContactChooserFragment) fragmentSwitcher.showFragment("CONTACT_CHOOSER_FRAGMENT_TAG");
					chooser.setXsiCallEntry(contact);
				} else {
					fragmentSwitcher.addFragment("CONTACT_CHOOSER_FRAGMENT_TAG", ContactChooserFragment.newInstanceForXsiCallEntry(chooserMode, contact));
				}
			} else {
				ContactChooserFragment.callXsiCallEntry(this, contact);
			}
		} else {
			if (fragmentSwitcher.hasFragment("CONTACT_DETAIL_FRAGMENT_TAG")) {
				ContactCardFragment contactInfoFragment = (ContactCardFragment) fragmentSwitcher.showFragment("CONTACT_DETAIL_FRAGMENT_TAG");
				contactInfoFragment.setBuddy(contact);
			} else {
				fragmentSwitcher.addFragment("CONTACT_DETAIL_FRAGMENT_TAG", ContactCardFragment.newBuddyInstance(contact, this));
			}
		}
	}

	@Override
	public final void showCallLogContact(CallLogListener listener, CallRecord callLogEntry) {
		// Same pattern for a call-log entry. The card also keeps the listener so it can report
		// back to the call log.
		if (isChooserMode()) {
			if (app.isTablet()) {
				if (fragmentSwitcher.hasFragment("CONTACT_CHOOSER_FRAGMENT_TAG")) {
					ContactChooserFragment chooser = (ContactChooserFragment) fragmentSwitcher.showFragment("CONTACT_CHOOSER_FRAGMENT_TAG");
					chooser.setXsiContact(callLogEntry);
				} else {
					fragmentSwitcher.addFragment("CONTACT_CHOOSER_FRAGMENT_TAG", ContactChooserFragment.newInstanceForXsiContact(chooserMode, callLogEntry));
				}
			} else {
				ContactChooserFragment.callXsiContact(this, callLogEntry);
			}
		} else {
			if (fragmentSwitcher.hasFragment("CONTACT_DETAIL_FRAGMENT_TAG")) {
				ContactCardFragment contactInfoFragment = (ContactCardFragment) fragmentSwitcher.showFragment("CONTACT_DETAIL_FRAGMENT_TAG");
				contactInfoFragment.setCallLog(callLogEntry, listener);

			} else {
				fragmentSwitcher.addFragment("CONTACT_DETAIL_FRAGMENT_TAG", ContactCardFragment.newCallLogInstance(callLogEntry, listener, this));
			}
		}
	}

	/**
	 * Opens the contact's chat, found or created by ChatManager, through the deferred INIT_CHAT
	 * path. A null chat does nothing.
	 */
	public final void showContactDetail(final XmppContact contact) {
		ChatBean chat = ChatManager.getInstance().getOrCreateChat(contact);
		if (chat != null) {
			requestOpenChat(chat);
		}
	}

	@Override
	public final void showGroupChatJoinError(final boolean isPrivate) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The progress screen from the join attempt is hidden before the error toast
				// shows.
				ProgressActivity.hideProgress(app);
				if (isPrivate) {
					Toast.makeText(MainActivity.this, R.string.group_chat_join_private_error, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(MainActivity.this, R.string.group_chat_join_general_error, Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	@Override
	public final void refreshChatAndRooms() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Fragment fragment = tabContentAdapter.getFragment("im");
				if (fragment != null && fragment.isAdded()) {
					ChatListFragment chatListFragment = (ChatListFragment) fragment;
					chatListFragment.refreshList();
				}
				fragment = tabContentAdapter.getFragment("rooms");
				if (fragment != null && fragment.isAdded()) {
					RoomsLandingFragment roomsFragment = (RoomsLandingFragment) fragment;
					roomsFragment.refreshMyRoom();
				}
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For the group chooser, an empty session id creates a new room with the buddies, and
		// otherwise the buddies are sent to the existing group chat. For the single chooser, the
		// chosen uri opens that contact's chat. Results other than RESULT_OK are ignored.
		if (requestCode == ACTION_NEWGROUP_CHAT) {
			if (resultCode == RESULT_OK) {
				String sessionId = data.getStringExtra("SESSION_ID_EXTRA");
				ArrayList<String> selectedBuddies = data.getStringArrayListExtra("SELECTED_BUDDIES_EXTRA");
				if (selectedBuddies != null) {
					sendToChat(sessionId, selectedBuddies);
				}
			}
		} else if (requestCode == ACTION_NEWSINGLE_CHAT) {
			if (resultCode == RESULT_OK) {
				String uri = data.getStringExtra("SELECTED_BUDDY_EXTRA");
				handleContactUri(uri);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public final void sendToChat(String sessionId, ArrayList<String> selectedBuddies) {
		// An empty session id starts a new room; otherwise the session must name a group chat.
		if (StringUtils.isEmpty(sessionId)) {
			sendToAll(selectedBuddies);
		} else {
			sendToGroup(selectedBuddies, (GroupChatBean) ChatManager
					.getInstance().findChat(sessionId));
		}
	}

	private static void sendToAll(ArrayList<String> selectedBuddies) {
		// Creates a room with an empty name and the selected buddies only when a SIP profile is
		// active. Otherwise a connection-lost toast shows.
		if (! ClientCommonApplication.getInstance().isSipProfileActive()) {
			Toast.makeText(ClientCommonApplication.getInstance(),R.string.connectionlost,Toast.LENGTH_SHORT).show();
		}else{
			ClientCommonApplication.getInstance().getSipManager().createRoom("", selectedBuddies);
		}
	}

	private static void sendToGroup(ArrayList<String> selectedBuddies, GroupChatBean chat) {
		// A session id that has no chat does nothing. For each non-empty buddy name, an object is
		// built from the name and the room name and handed to the room. A failure for one name is
		// logged, and the loop goes on.
		if (chat == null) {
			return;
		}
		d_2 roomName = new d_2(chat.getRoom()
				.getRoomName());
		for (String name : selectedBuddies) {
			if (!TextUtils.isEmpty(name)) {
				org.jivesoftware.smack.c.e message = new org.jivesoftware.smack.c.e(
						name);
				message.a(roomName);
				try {
					chat.getRoom().getMultiUserChat().a(message);
				} catch (Exception e) {
					Logger2.error(MainActivity.TAG, "", e);
				}
			}
		}
	}

	@Override
	public final void openContactByName(String uri) {
		handleContactUri(uri);
	}

	private void handleContactUri(String uri) {
		// An empty uri, or a contact unknown to the ring manager, does nothing.
		if (StringUtils.isEmpty(uri)) {
			return;
		}
		XmppContact contact = null;
		contact = app.getRingManager().getContact(uri);
		if (contact != null) {
			showContactDetail(contact);
		}
	}

	@Override
	public final void openGroupChooser(ChatBean chat) {
		openGroupChatChooser(chat);
	}

	@Override
	public final void openContactAdd(String action) {
		Intent intent = new Intent(this, ContactAddActivity.class);
		intent.putExtra(ContactAddFragment.EXTRA_ACTION, action);
		startActivity(intent);
	}

	@Override
	public final void onChatListChanged() {
		// LIST_CHANGED is not held while paused (see shouldQueue), so the chooser and the calls
		// strip are updated even then.
		Message msg = deferredHandler.obtainMessage(LIST_CHANGED);
		deferredHandler.sendMessage(msg);
	}

	@Override
	public final void openCommunicationFragment() {
		// Ignored in chooser mode. An existing communication screen is shown and its pages reset.
		// Otherwise one is created with handle_xsi_call set.
		if (isChooserMode()) {
			return;
		}
		CommunicationFragment communicationFragment = getCommunicationFragment();
		if (communicationFragment != null) {
			fragmentSwitcher.showFragment("COMMUNICATION_FRAGMENT_TAG");
			communicationFragment.resetPages();
		} else {
			Bundle arguments = new Bundle();
			arguments.putBoolean("handle_xsi_call", true);
			fragmentSwitcher.showFragmentWithArgs("COMMUNICATION_FRAGMENT_TAG", arguments);
		}
	}

	/** The communication screen has no page left (its calls ended): it closes, the tabs show again. */
	@Override
	public final void clear() {
		fragmentSwitcher.dismissTag("COMMUNICATION_FRAGMENT_TAG");
	}

	@Override
	public final void showCall(Call call, boolean isSingleCall) {
		// The call id and focus flag are passed only when the screen is created; an existing
		// screen takes over the current call itself.
		CommunicationFragment communicationFragment = getCommunicationFragment();
		if (communicationFragment != null) {
			fragmentSwitcher.showFragment("COMMUNICATION_FRAGMENT_TAG");
			communicationFragment.handleCurrentCall(isSingleCall);
		} else {
			Bundle arguments = new Bundle();
			arguments.putBoolean("handle_current_call", true);
			arguments.putBoolean("is_all_focus", isSingleCall);
			arguments.putInt("EXTRA_CALL_ID", call.getId());
			fragmentSwitcher.showFragmentWithArgs("COMMUNICATION_FRAGMENT_TAG", arguments);
		}
	}

	@Override
	public final void onRosterChanged() {
		// The open conversation reloads names and presence, then the communication screen
		// refreshes.
		if (getCommunicationFragment() != null) {
			if (getCommunicationFragment().getChatFragment() != null && getCommunicationFragment().getChatFragment() instanceof ChatFragment) {
				((ChatFragment) getCommunicationFragment().getChatFragment()).refreshConversation();
			}
			getCommunicationFragment().refresh();
		}
	}

	private CommunicationFragment getCommunicationFragment() {
		// null when the navigator holds no communication screen.
		CommunicationFragment communicationFragment = (CommunicationFragment) fragmentSwitcher.findFragment("COMMUNICATION_FRAGMENT_TAG");
		return communicationFragment;
	}

	@Override
	public final void showCallTab() {
		tabContentAdapter.selectTab("call");
		if (ClientCommonApplication.getInstance().isTablet()) {
			if (findViewById(R.id.left_panel).getVisibility() != View.VISIBLE) {
				fullScreenButton.performClick();
			}
		}
		DialerFragment callFragment = (DialerFragment) tabContentAdapter.getFragment("call");
		if (callFragment != null) {
			callFragment.onTabActivated();
		}
	}

	@Override
	public final void onCallPanelClosed() {
		// On phones, a current chat whose type is not 2 and that has no messages is removed. The
		// top fragment then hides, and 200 ms later CLEAR_CHAT_SELECTION selects the chat tab
		// again.
		ChatBean chat = ChatManager.getInstance().getCurrentChat();
		if (!ClientCommonApplication.getInstance().isTablet()) {
			if (chat != null
					&& chat.getType() != 2
					&& ChatManager.getInstance().getChatMessages(chat).isEmpty()) {
				ChatManager.getInstance().removeChat(chat);
			}
		}
		fragmentSwitcher.hideTopFragment();
		Message msg = deferredHandler.obtainMessage(CLEAR_CHAT_SELECTION);
		deferredHandler.sendMessageDelayed(msg, 200);
	}

	@Override
	public final void onCallPanelOpened() {
		showCallTab();
	}


	@Override
	public final void leaveChat(ChatBean persistentChat) {
		CommunicationFragment communicationFragment = getCommunicationFragment();
		if (persistentChat instanceof SingleChatBean) {
			if (isChatActive(persistentChat)) {
				final ChatBean chat = persistentChat;
				final CommunicationFragment communication = communicationFragment;
				CustomDialog.DialogBuilder builder = new CustomDialog.DialogBuilder(this);
				builder.setCancelable(true);
				builder.setTitle(R.string.leaving_conversation_title);
				builder.setMessage(R.string.leaving_conversation_confirmation);
				builder.setPositiveButton(R.string.call_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {

								endCallForBuddy(chat);

								if (communication == null) {
									removeBuddyChat(chat);
								} else {
									communication.onChatRemoved(chat);
									removeBuddyChatAndRefresh(chat, communication);
								}
								dialog.dismiss();
							}
						});
				builder.setNegativeButton(R.string.call_cancel, null);
				builder.create().show();
			} else {
				if (communicationFragment == null) {
					removeBuddyChat(persistentChat);
				} else {
					removeBuddyChatAndRefresh(persistentChat, communicationFragment);
				}
			}
		} else if (persistentChat instanceof GroupChatBean) {
			if (isChatActive(persistentChat)) {
				final ChatBean chat = persistentChat;
				final CommunicationFragment communication = communicationFragment;
				CustomDialog.DialogBuilder builder = new CustomDialog.DialogBuilder(this);
				builder.setCancelable(true);
				builder.setTitle(R.string.leaving_conversation_title);
				builder.setMessage(R.string.leaving_conversation_confirmation);
				builder.setPositiveButton(R.string.call_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {

								endCallForBuddy(chat);

								if (communication == null) {
									removeGroupChat(chat);
								} else {
									communication.onChatRemoved(chat);
									removeGroupChatAndRefresh(chat, communication);
								}
								dialog.dismiss();
							}
						});
				builder.setNegativeButton(R.string.call_cancel, null);
				builder.create().show();
			} else {
				if (communicationFragment == null) {
					removeGroupChat(persistentChat);
				} else {
					removeGroupChatAndRefresh(persistentChat, communicationFragment);
				}
			}
		}
	}

	private static void endCallForBuddy(ChatBean chat) {
		// Ends only the call the chat info manager links to this chat. A chat without one is left
		// as it is.
		Call callToEnd = ClientCommonApplication.getInstance().getChatInfoManager().findCallForContact(chat);
		if (callToEnd != null) {
			ClientCommonApplication.getInstance().getCallController().endCall(callToEnd.getId());
		}
	}

	private static boolean isChatActive(ChatBean chat) {
		// A chat counts as active when the chat info manager finds a call for it, or the chat
		// itself reports an active call.
		return ClientCommonApplication.getInstance().getChatInfoManager().findCallForContact(chat) != null
				|| chat.hasActiveCall();
	}

	private void removeBuddyChatAndRefresh(ChatBean persistentChat, CommunicationFragment communication) {
		removeBuddyChat(persistentChat);
		closeCommunicationIfShowing(persistentChat, communication);
	}

	private void removeBuddyChat(final ChatBean chat) {
		// With audio enabled, removal waits for the chat change log on a background thread behind
		// the progress screen. The callback then marks the chat read and removes it. Without
		// audio, this happens at once.
		if (ClientCommonApplication.getInstance().isAudioEnabled()) {
			ProgressActivity.showProgress(MainActivity.this);
			new Thread() {
				@Override
				public void run() {
					ChatManager.getInstance().awaitChangeLog(new ChangeLogCallback() {
						@Override
						public void onComplete() {
							removeBuddyChatNow(chat);
							ProgressActivity.hideProgress(MainActivity.this);
						}
					});
				}
			}.start();
		} else {
			removeBuddyChatNow(chat);
		}
	}

	private static void removeBuddyChatNow(final ChatBean chat) {
		ClientCommonApplication.getInstance().getSipManager().markRead(chat.getId());
		ChatManager.getInstance().removeChat(chat);
	}

	private void removeGroupChatAndRefresh(ChatBean chat, CommunicationFragment communication) {
		removeGroupChat(chat);
		closeCommunicationIfShowing(chat, communication);
	}

	private void closeCommunicationIfShowing(ChatBean persistentChat, CommunicationFragment communication) {
		// The screen closes only when its chat page shows this very chat.
		AbstractChatFragment chatFragment = communication.getChatFragment();
		boolean mustClose = chatFragment != null
				&& chatFragment.getChat() != null
				&& chatFragment.getChat().equals(persistentChat);
		if (mustClose) {
			fragmentSwitcher.dismissTag("COMMUNICATION_FRAGMENT_TAG");
		}
	}

	private void removeGroupChat(final ChatBean chat) {
		// The own room's chat group id returns to the account default when it points at this chat.
		if (chat.getId().equals(ChatManager.getInstance().getMyRoomChatGroupId())) {
			ChatManager.getInstance().setMyRoomChatGroupId(ClientCommonApplication.getInstance().getUserConfig().getDefaultSearchFilter());
		}
		// The same waiting rule as removeBuddyChat applies to deleting a group.
		if (ClientCommonApplication.getInstance().isAudioEnabled()) {
			ProgressActivity.showProgress(MainActivity.this);
			new Thread() {
				@Override
				public void run() {
					ChatManager.getInstance().awaitChangeLog(new ChangeLogCallback() {
						@Override
						public void onComplete() {
							removeGroupChatNow(chat);
							ProgressActivity.hideProgress(MainActivity.this);
						}
					});
				}
			}.start();
		} else {
			removeGroupChatNow(chat);
		}
	}

	private void removeGroupChatNow(final ChatBean chat) {
		// The room is deleted through the SIP manager by its name, and then the local chat is
		// deleted. The rooms tab refreshes when this room is the own room.
		XmppManager sipManager = ClientCommonApplication.getInstance().getSipManager();
		GroupChatBean groupChat = (GroupChatBean) chat;
		sipManager.deleteChat(groupChat.getRoom().getRoomName());
		ChatManager.getInstance().deleteChat(chat);
		if (groupChat.getRoom().getRoomName().equals(ChatManager.getInstance().getMyRoomChatGroupId())) {
			refreshRoomsTab();
		}
	}

	@Override
	public final void leaveGroup(final GroupChatBean persistentChat) {
		final CommunicationFragment communicationFragment = getCommunicationFragment();
		// The same confirmation rule as leaveChat, but the room is left instead of deleted.
		if (isChatActive(persistentChat)) {
			CustomDialog.DialogBuilder builder = new CustomDialog.DialogBuilder(MainActivity.this);
			builder.setCancelable(true);
			builder.setTitle(R.string.leaving_conversation_title);
			builder.setMessage(R.string.leaving_conversation_confirmation);
			builder.setPositiveButton(R.string.call_ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
											int which) {
							endCallForBuddy(persistentChat);

							if (communicationFragment == null) {
								leaveRoom(persistentChat);
							} else {
								communicationFragment.onChatRemoved(persistentChat);
								leaveGroupAndRefresh(persistentChat,
										communicationFragment);
							}
							dialog.dismiss();
						}
					});
			builder.setNegativeButton(R.string.call_cancel, null);

			builder.create().show();
		} else {
			if (communicationFragment == null) {
				leaveRoom(persistentChat);
			} else {
				leaveGroupAndRefresh(persistentChat,
						communicationFragment);
			}
		}
	}

	private void leaveGroupAndRefresh(GroupChatBean persistentChat, CommunicationFragment communication) {
		// After leaving, the communication screen closes when it showed this group, and the chat
		// list and the menu are refreshed.
		leaveRoom(persistentChat);
		AbstractChatFragment chatFragment = communication.getChatFragment();
		boolean closeCommunication = chatFragment != null && chatFragment.getChat() != null && chatFragment.getChat().equals(persistentChat);
		if (closeCommunication) {
			fragmentSwitcher.dismissTag("COMMUNICATION_FRAGMENT_TAG");
		}
		refreshChatTab();
		supportInvalidateOptionsMenu();
	}

	public final void refreshChatTab() {
		Fragment fragment = tabContentAdapter.getFragment("im");
		if (fragment != null && fragment instanceof ChatListFragment) {
			ChatListFragment chatListFragment = (ChatListFragment) fragment;
			chatListFragment.refreshList();
		}
	}

	private static void leaveRoom(final GroupChatBean persistentChat) {
		final org.jivesoftware.a.b.e xmppRoom = persistentChat.getRoom().getMultiUserChat();
		// Leaves only when the room object is non-null and its b() check passes. The own room's
		// chat group id is reset only in that case too.
		if (xmppRoom != null && xmppRoom.b()) {
			persistentChat.leaveRoom();
			if (persistentChat.getId().equals(ChatManager.getInstance().getMyRoomChatGroupId())) {
				ChatManager.getInstance().setMyRoomChatGroupId(ClientCommonApplication.getInstance().getUserConfig().getDefaultSearchFilter());
			}
		}
	}

	private void openChatByUri(String sessionId) {
		// Takes a chat id, and unknown ids do nothing. The chat tab is selected unless the rooms
		// tab is showing. The chat becomes current, and the communication screen starts it: an
		// existing screen through tryInitChat, a new one through the init_chat argument.
		ChatBean chat = ChatManager.getInstance().findChat(sessionId);
		if (chat != null) {
			if (!tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getTag().equals("rooms")) {
				selectChatTab();
			}
			ChatManager.getInstance().setCurrentChat(chat);
			CommunicationFragment communicationFragment = getCommunicationFragment();
			if (communicationFragment != null) {
				fragmentSwitcher.showFragment("COMMUNICATION_FRAGMENT_TAG");
				communicationFragment.tryInitChat();
			} else {
				Bundle arguments = new Bundle();
				arguments.putBoolean("init_chat", true);
				fragmentSwitcher.showFragmentWithArgs("COMMUNICATION_FRAGMENT_TAG", arguments);
			}
		}
	}

	@Override
	public final void requestOpenChat(ChatBean chat) {
		// Opening a chat goes through INIT_CHAT, so the request is held while paused and runs in
		// order with the other deferred messages.
		Message msg = deferredHandler.obtainMessage(INIT_CHAT);
		msg.obj = chat.getId();
		deferredHandler.sendMessage(msg);
	}

	@Override
	public final void onRoomDetailsChanged(final RoomDetails room) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// active means this room is the own room (its name is the own room's chat group id).
				boolean active = room.getRoomName().equals(ChatManager.getInstance()
						.getMyRoomChatGroupId());
				GroupChatBean chat = ChatManager
						.getInstance().getOrCreateGroupChat(room);
				// A group chat already in the list becomes current and sends its pending invites.
				// A new one opens, switching to the chat tab unless it is the own room. The own
				// room opens on tablets, but on phones only when the chat tab is already selected.
				if (chat != null) {
					ArrayList<GroupChatBean> groupChats = ChatManager
							.getInstance().getGroupChats();
					ProgressActivity.hideProgress(app);
					if (groupChats.contains(chat)) {
						ChatManager.getInstance()
								.setCurrentChat(chat);
						chat.sendPendingInvites();
						if (active) {
							refreshRoomsTab();
						}
					} else {
						if (!active || (active && app.isTablet())
								|| tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getTag().equals("im")) {
							if (!active) {
								showChatTab();
							}
							requestOpenChat(chat);
						}
					}
				}
			}
		});
	}

	@Override
	public final void onScreenChanged() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				presenceListener.applyNormal(avatarView);
			}
		});
	}

	@Override
	public final void onContactGroupSelected(ContactGroup contactGroup) {
		// The new room is built from the first jid of each extended-contact member. Members of
		// other types, or without jids, are left out.
		ArrayList<String> uris = new ArrayList<String>();
		for (SortableItem buddy : contactGroup.getMembers()) {
			if (buddy instanceof com.belrito.xmpp.android.extended.Contact) {
				com.belrito.xmpp.android.extended.Contact workGroupMember = (com.belrito.xmpp.android.extended.Contact) buddy;
				if (!workGroupMember.getJids().isEmpty()) {
					uris.add(workGroupMember.getJids().get(0));
				}
			}
		}
		ClientCommonApplication.getInstance().getSipManager().createRoom("", uris);
	}

	@Override
	public final void openContactGroup(ContactGroup contactGroup) {
		// Passes the group id and the ids of its members to the group screen.
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for (SortableItem buddy : contactGroup.getMembers()) {
			ids.add(buddy.getId());
		}
		int groupId = contactGroup.getGroupId();
		Intent groupIntent = new Intent(MainActivity.this, ContactGroupActivity.class);
		groupIntent.putExtra("GROUP_ID_EXTRA", groupId);
		groupIntent.putExtra("IN_GROUP_BUDDIES", ids);
		startActivity(groupIntent);
	}

	@Override
	public final void onContactGroupUpdated(ContactGroup contactGroup) {
		// The group is updated in the roster first, and then the SIP manager invites the group
		// using that roster.
		ExtendedPresenceManager roster = ClientCommonApplication
				.getInstance().getRingManager().getRoster();
		roster.updateGroup(contactGroup);
		ClientCommonApplication.getInstance().getSipManager().inviteGroup(contactGroup, roster);
	}

	@Override
	public final void onContactUpdated(SortableItem contact) {
		// The null check guards calls that arrive before initTabs has built the adapter;
		// instanceof also rejects a missing page.
		if (tabContentAdapter != null) {
			Fragment fragment = tabContentAdapter.getFragment("contacts");
			if (fragment instanceof ContactsFragment) {
				ContactsFragment contactsFragment = (ContactsFragment) fragment;
				contactsFragment.refreshContacts();
			}
		}
	}

	@Override
	public final void onXsiContactUpdated(Contact contact) {
		if (tabContentAdapter != null) {
			Fragment fragment = tabContentAdapter.getFragment("contacts");
			if (fragment instanceof ContactsFragment) {
				ContactsFragment contactsFragment = (ContactsFragment) fragment;
				contactsFragment.refreshContacts();
			}
		}
	}

	@Override
	public final void onContactsChanged() {
		if (tabContentAdapter != null) {
			Fragment fragment = tabContentAdapter.getFragment("contacts");
			if (fragment instanceof ContactsFragment) {
				ContactsFragment contactsFragment = (ContactsFragment) fragment;
				contactsFragment.refreshContacts();
			}
		}
	}

	@Override
	public final void onChatBeanUpdated(ChatBean chat) {
		if (tabContentAdapter != null) {
			Fragment fragment = tabContentAdapter.getFragment("im");
			if (fragment instanceof ChatListFragment) {
				ChatListFragment chatListFragment = (ChatListFragment) fragment;
				chatListFragment.updateChat(chat);
			}
		}
	}

	@Override
	public final void onChatUpdated() {
		if (tabContentAdapter != null) {
			Fragment fragment = tabContentAdapter.getFragment("im");
			if (fragment instanceof ChatListFragment) {
				ChatListFragment chatListFragment = (ChatListFragment) fragment;
				chatListFragment.refreshList();
			}
		}
	}

	@Override
	public final void onCallUpdated(Call call) {
		// Updates the one row for this call in the calls strip.
		if (currentCallsAdapter != null) {
			currentCallsAdapter.updateCall(call);
			currentCallsAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public final void onCallsCleared() {
		if (currentCallsAdapter != null) {
			currentCallsAdapter.clear();
		}
	}

	@Override
	public final void onCallLogAdded(CallRecord callLogEntry) {
		if (tabContentAdapter != null) {
			// A new record is added to the history page without reloading it all.
			Fragment fragment = tabContentAdapter.getFragment("history");
			if (fragment instanceof CallLogFragment) {
				CallLogFragment callLogFragment = (CallLogFragment) fragment;
				callLogFragment.addCallRecord(callLogEntry);
			}
		}
	}

	@Override
	public final void onHistoryUpdated() {
		if (tabContentAdapter != null) {
			Fragment fragment = tabContentAdapter.getFragment("history");
			if (fragment instanceof CallLogFragment) {
				CallLogFragment callLogFragment = (CallLogFragment) fragment;
				callLogFragment.refreshHistory();
			}
		}
	}

	@Override
	public final void onGroupChatUpdated(final GroupChatBean chatBean) {
		// Handled as the group chat going away: a call with it ends, the communication screen
		// drops it and closes if showing it, and the rooms tab refreshes for the own room.
		final CommunicationFragment communicationFragment = getCommunicationFragment();
		if (isChatActive(chatBean)) {
			endCallForBuddy(chatBean);
		}
		if (communicationFragment != null) {
			communicationFragment.onChatRemoved(chatBean);
			closeCommunicationIfShowing(chatBean, communicationFragment);
		}
		if (chatBean.getRoom().getRoomName().equals(ChatManager.getInstance().getMyRoomChatGroupId())) {
			refreshRoomsTab();
		}
	}

	@Override
	public final void onDetailResult(Object result) {
		// The contact card closes when it reports that it handled the result.
		Fragment fragment = fragmentSwitcher.findFragment("CONTACT_DETAIL_FRAGMENT_TAG");
		if (fragment != null && fragment instanceof ContactCardFragment) {
			ContactCardFragment contactCardFragment = (ContactCardFragment) fragment;
			if (contactCardFragment.handleResult(result)) {
				fragmentSwitcher.dismissTag("CONTACT_DETAIL_FRAGMENT_TAG");
			}
		}
	}

	@Override
	public final void onContactRemoved(SortableItem contact) {
		// The removed contact's jid is its first jid or its XmppContact jid. The communication
		// screen closes only when that jid equals the current chat id.
		String buddy = "";
		if (contact instanceof com.belrito.xmpp.android.extended.Contact) {
			com.belrito.xmpp.android.extended.Contact customContact = (com.belrito.xmpp.android.extended.Contact) contact;
			if (!customContact.getJids().isEmpty()) {
				buddy = customContact.getJids().get(0);
			}
		} else if (contact instanceof XmppContact) {
			buddy = ((XmppContact)contact).getJid();
		}
		ChatBean chat = ChatManager.getInstance().getCurrentChat();
		if (!TextUtils.isEmpty(buddy) && chat != null && buddy.equals(chat.getId())) {
			fragmentSwitcher.dismissTag("COMMUNICATION_FRAGMENT_TAG");
		}
	}

	@Override
	public final void copyGuestLink(final String guestLink, String guestNumber, String roomName, final int type) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Context context = MainActivity.this;
				String link = guestLink;
				int linkType = type;
				// Only type 0 copies the link and shows a toast. The cast to the older text
				// ClipboardManager works because the system clipboard service extends that class.
				ClipboardManager clipboard = (ClipboardManager) ClientCommonApplication.getInstance()
						.getSystemService(Context.CLIPBOARD_SERVICE);
				if (linkType == 0) {
					clipboard.setText(link);
					ToastHelper.show(context, context.getString(R.string.copied_guest_link_to_clipboard));
				}
			}
		});
	}

	@Override
	public final void onGuestRequestDismissed() {
		// Closes the communication screen, then rebuilds the menu so the toolbar matches the
		// screen underneath.
		fragmentSwitcher.dismissTag("COMMUNICATION_FRAGMENT_TAG");
		supportInvalidateOptionsMenu();
	}

	/** The guest requests changed (XmppUiListener): the rooms tab's badge and My Room's list show them. */
	@Override
	public final void onGuestsChanged() {
		onRoomsChanged();
	}

	@Override
	public final void onRoomsChanged() {
		// Refreshes the rooms tab, then refreshes My Room when the rooms page is added.
		refreshRoomsTab();
		Fragment fragment = tabContentAdapter.getFragment("rooms");
		if (fragment != null && fragment.isAdded()) {
			((RoomsLandingFragment) fragment).refreshMyRoom();
		}
	}

	public final void refreshRoomsTab() {
		// Runs on the UI thread. The icon shows whether the own room is joined, and the badge
		// counts pending guest requests on the SIP manager's guest stack, staying INVISIBLE at
		// zero. Example: 2 guests make the badge read 2 and add the plural guest-request line to
		// the description.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TabLayout.Tab roomsTab = tabContentAdapter.getTabByTag("rooms");
				if (roomsTab != null) {
					View tabCustomView = roomsTab.getCustomView();
					if (tabCustomView != null) {
						ImageView ivTabIcon = (ImageView) tabCustomView.findViewById(R.id.tab_icon);
						String contentDescription = getString(R.string.accessibility_my_room_tab_label);
						if (ChatManager.getInstance().isMyRoomJoined()) {
							ivTabIcon.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.tab_rooms_joined));
							contentDescription += "\n";
							contentDescription += getString(R.string.accessibility_myroom_joined);
						} else {
							ivTabIcon.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.tab_rooms));
						}
						int guestCount = ClientCommonApplication.getInstance()
								.getSipManager().getGuestStack().size();
						TextView guestBadge = (TextView) roomsTab
								.getCustomView().findViewById(R.id.tab_badge);
						String textCount = Integer.toString(guestCount);
						if (guestBadge != null) {
							if (guestCount > 0) {
								guestBadge.setVisibility(View.VISIBLE);
							} else {
								guestBadge.setVisibility(View.INVISIBLE);
							}
							guestBadge.setText(textCount);
						}
						if (guestCount > 0) {
							contentDescription += "\n";
							contentDescription += getString(R.string.accessibility_count_pending_guest_items, textCount, getString(guestCount == 1 ? R.string.accessibility_guest_request : R.string.accessibility_guest_requests));
						}
						contentDescription += "\n";
						tabCustomView.setContentDescription(contentDescription);
					}
				}
			}
		});
	}

	public final boolean isChooserMode() {
		// False when no mode has been read yet.
		return chooserMode != null && chooserMode.isModeChooser();
	}

	/**
	 * enableNavigationDrawer undoes disableNavigationDrawer step by step: unlocks the drawer,
	 * gives the toggle an idle state, turns its indicator on and syncs it. disableNavigationDrawer
	 * locks it closed, gives a dragging state, turns the indicator off and shows the back arrow.
	 */
	public final void enableNavigationDrawer() {
		updateNavigation(true);
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		drawerToggle.onDrawerStateChanged(DrawerLayout.STATE_IDLE);
		drawerToggle.setDrawerIndicatorEnabled(true);
		drawerToggle.syncState();
	}

	public final void disableNavigationDrawer() {
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		drawerToggle.onDrawerStateChanged(DrawerLayout.STATE_DRAGGING);
		drawerToggle.setDrawerIndicatorEnabled(false);
		drawerToggle.syncState();
		updateNavigation(false);
	}

	@Override
	public final void onOpenSettings() {
		// Both open their screens on the UI thread, since the callback may come from any thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				startActivity(new Intent(MainActivity.this, PreferencesActivity.class));
			}
		});
	}

	@Override
	public final void onOpenAbout() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				startActivity(new Intent(MainActivity.this, AboutActivity.class));
			}
		});
	}

	@Override
	public final void onHistoryChanged() {
		tabContentAdapter.selectTab("history");
	}

	/**
	 * Keeps the pager on the selected tab and tells pages when they become active or inactive;
	 * every page is cast to RoomsListener. On tablets, selecting a tab brings back a hidden left
	 * panel, and any open drawer is closed.
	 */
	public final class TabSelectedListener<T extends Fragment> implements TabLayout.OnTabSelectedListener {

		@Override
		public void onTabReselected(TabLayout.Tab tab) {
			tabContentAdapter.setCurrentPage(tab.getPosition());
		}

		@Override
		public void onTabSelected(TabLayout.Tab tab) {
			if (app.isTablet()) {
				View pane = findViewById(R.id.left_panel);
				if (pane.getVisibility() == View.GONE) {
					pane.setVisibility(View.VISIBLE);
					findViewById(R.id.right_separator).setVisibility(View.VISIBLE);
				}
			}
			drawerLayout.closeDrawers();
			tabContentAdapter.setCurrentPage(tab.getPosition());

			// While initTabs is still adding tabs, a selection of the rooms tab does not activate
			// its page, unless rooms is the intended initial tab.
			if (!tabsReady && tab.getTag().equals("rooms") && !"rooms".equals(initialTab)) {
				return;
			}
			RoomsListener tabFragment = (RoomsListener) tabContentAdapter.getItem(tab.getPosition());
			if (tabFragment != null) {
				tabFragment.onTabActivated();
			}
		}

		@Override
		public void onTabUnselected(TabLayout.Tab tab) {
			RoomsListener tabFragment = (RoomsListener) tabContentAdapter.getItem(tab.getPosition());
			if (tabFragment != null) {
				tabFragment.onTabDeactivated();
			}
		}
	}

	private final class DrawerItemClickListener implements
			AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
								long id) {
			// Position 0 is the presence header, which opens presence editing only when presence
			// is licensed. Other positions subtract the header count to reach the adapter's item
			// id, and after any item, known or not, the drawer closes.
			if (position == 0) {// clicked over own presence view, switch to
				// presence activity otherwise handle it as the item in list
				LicenseManager.getInstance();
				if (LicenseManager.isPresenceLicensed()) {
					startActivity(new Intent(MainActivity.this, PresenceEditActivity.class));
					drawerLayout.closeDrawer(leftDrawer);
				}
				return;
			}
			int itemId = drawerAdapter.getItemAt(position - drawerListView.getHeaderViewsCount());
			switch (itemId) {
				case 5:
					startActivity(new Intent(MainActivity.this, PreferencesActivity.class));

					break;
				case 4:
					Intent settingsIntent = new Intent(MainActivity.this, CallSettingsActivity.class);
					startActivity(settingsIntent);
					break;
				case 7:

					startActivity(new Intent(MainActivity.this, AboutActivity.class));

					break;
				case 3:
					new CallHelper(MainActivity.this).handleTestCall();
					break;
				case 8:
					CommonUtils.openWebsite(MainActivity.this);
					break;
				case 9:
					final String lat = AppPreferences.getEmergencyLatitude();
					final String lng = AppPreferences.getEmergencyLongitude();
					// The stored emergency coordinates are passed as they are to the on-demand
					// location update.
					Call911Manager.updateEmeregencyLocationOnDemand(MainActivity.this, lat, lng);
					break;
				case 6:
					MainActivity.this.startActivity(new Intent(MainActivity.this, CallCenterActivity.class));
					break;
				case 10:
					// When no app can view the instructions URL, a not-supported toast shows.
					try {
						Intent intent = new Intent();
						intent.setData(Uri.parse(app.getUserConfig().getScreenShareInstructionsUrl()));
						intent.setAction(Intent.ACTION_VIEW);
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(MainActivity.this,
								R.string.feature_not_supported,
								Toast.LENGTH_LONG).show();
					}
					break;
				default:
					break;
			}
			drawerLayout.closeDrawer(leftDrawer);
		}
	}

	final class InitThread extends Thread {
		@Override
		public void run() {
			try {
				LogConfigurator.configure(MainActivity.this);
			} catch (Exception e) {
				Logger2.error(Logger2.tag(getClass()), "", e);
			}
		}
	}

}
