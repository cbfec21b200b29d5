/*
 * Hosts a rooms tab that swaps two child fragments in one content area: a RoomFragment tagged
 * MY_ROOM_FRAGMENT for type 16 and a ChatRoomSearchFragment tagged ROOMS_FRAGMENT for type 32. The
 * RoomTypeSwitcherBar reports a chosen type through onFilterChanged, which posts it to a
 * DeferredMessageHandler. onPause starts that handler's queueing and onResume stops it, and
 * processMessage runs the child transactions only once the activity and view exist. The account's
 * XMPP settings choose the preselected type and decide which switcher buttons stay. ChatManager
 * callbacks push room state into the my-room child and ask MainActivity to refresh the rooms tab.
 */
package com.welmelin.android.common.calllog;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belrito.android.common.activity.CustomDialog;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.config.AccountSettings;
import com.belrito.android.common.listeners.ChatStateListener;
import com.belrito.android.common.listeners.ContactActionListener;
import com.belrito.android.common.fragments.ChatRoomSearchFragment;
import com.belrito.android.common.fragments.RoomFragment;
import com.belrito.android.common.view.RoomTypeSwitcherBar;
import com.belrito.android.common.view.listener.FilterChangeListener;
import com.belrito.android.helpers.DeferredMessageHandler;
import com.belrito.android.support.Logger2;
import com.welmelin.android.common.display.PresenceUtils;

import org.belrito.common.application.ClientCommonApplication;

import uk.co.hihi.connect.R;

public class RoomsLandingFragment extends Fragment implements View.OnCreateContextMenuListener, ChatStateListener, FilterChangeListener, RoomsListener {

    private static final String          TAG              = Logger2.getTag(RoomsLandingFragment.class);

    private RelativeLayout               contentLayout;
    /**
     * Set in onViewCreated and checked by processMessage, which drops switch messages until a view
     * exists to host the children.
     */
    private boolean                      isViewCreated;
    private RoomTypeSwitcherBar          roomTypeSwitcher;

    /**
     * Dismissed in onPause when it is still showing, so it does not stay up over a paused
     * fragment.
     */
    protected CustomDialog               dialog;

    private AccountSettings              userSettings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the framework would not invoke onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        // Balances the registration made in onViewCreated, so ChatManager stops calling back into
        // this fragment once it is destroyed.
        ChatManager.getInstance().removeChatStateListener(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.rooms_landing_tab, container, false);
        contentLayout = (RelativeLayout) v.findViewById(R.id.content);
        roomTypeSwitcher = (RoomTypeSwitcherBar) v.findViewById(R.id.room_type_switcher_bar);
        roomTypeSwitcher.setListener(this);
        // The config is read on each view creation; afterwards only refreshSwitcher re-reads it.
        userSettings = ClientCommonApplication.getInstance().getUserConfig();
        // Auto-connect takes priority: with both flags set, type 16 (the my-room child) is
        // preselected, and with neither set, nothing is preselected here.
        if (userSettings.isXmppAutoConnect()) {
            roomTypeSwitcher.setSelectedType(16);
        } else if (userSettings.isXmppAlways()) {
            roomTypeSwitcher.setSelectedType(32);
        }
        // 'MY ROOMS' button is only shown when both XMPP Auto and XMPP Always are set
        if (!userSettings.isXmppAutoConnect() || (userSettings.isXmppAutoConnect() && !userSettings.isXmppAlways())) {
            roomTypeSwitcher.hideMyRoomButton();
        }
        // 'ROOMS' button is only shown when both XMPP Always and XMPP Auto are set
        if (!userSettings.isXmppAlways() || (!userSettings.isXmppAutoConnect() && userSettings.isXmppAlways())) {
            roomTypeSwitcher.hideRoomsButton();
        }
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        isViewCreated = true;
        ChatManager.getInstance().addChatStateListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pairs with startQueueing in onPause, so the handler's queueing state follows the
        // fragment's resumed state.
        messageHandler.stopQueueing();
    }

    @Override
    public void onPause() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Queueing starts after the dialog is dismissed and before super.onPause.
        messageHandler.startQueueing();
        super.onPause();
    }

    /**
     * Create filter option menu in action bar.
     *
     * @param menu
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Each menu is inflated only when its child exists and is attached, so the action bar
        // follows whichever child processMessage attached last.
        if (findMyRoomFragment() != null && !findMyRoomFragment().isDetached()) {
            inflater.inflate(R.menu.my_room_menu, menu);
        }
        if (findRoomsFragment() != null && !findRoomsFragment().isDetached()) {
            inflater.inflate(R.menu.search_rooms_menu, menu);
            // The refresh icon is tinted with the primary presence colour each time the menu is
            // built, and the rooms child then syncs its refresh indicator with the new item.
            menu.findItem(R.id.refresh).setIcon(PresenceUtils.getPresenceDrawable(R.drawable.action_refresh_regular, PresenceUtils.getPrimaryIconColor()));
            findRoomsFragment().updateRefreshIndicator();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Handle tapping on presence indicator.
     */
    @Override
    public final void onPresenceTapped() {
        ClientCommonApplication application = ClientCommonApplication.getInstance();
        // Nothing happens when auto-connect is off.
        if (application.getUserConfig().isXmppAutoConnect()) {
            String eid = ChatManager.getInstance().getMyRoomChatGroupId();
            org.jivesoftware.a.b.e p = application.getSipManager().getResource(eid);
            // The tablet path opens the existing chat for the my-room group id through the
            // activity. If the activity is unusable or is not a ContactActionListener, or if no
            // chat matches, control falls through to handlePresenceTap.
            if (p != null && p.b() && application.isTablet()) {
                // on tablets, open the chat with that contact
                final FragmentActivity activity = getActivity();
                if (activity != null && !activity.isFinishing() && activity instanceof ContactActionListener) {
                    final ChatBean chat = ChatManager.getInstance().findChatByXmppUri2(eid);
                    if (chat != null) {
                        ((ContactActionListener) activity).openChat(chat);
                        return;
                    }
                }
            }
            application.getSipManager().handlePresenceTap();
        }
    }

    /**
     * Refresh switcher.
     */
    public final void refreshSwitcher() {
        AccountSettings userCfg = ClientCommonApplication.getInstance().getUserConfig();
        // Only ever reselects type 16. It does nothing when auto-connect is off or before
        // onCreateView has set roomTypeSwitcher.
        if (roomTypeSwitcher != null && userCfg != null && userCfg.isXmppAutoConnect()) {
            roomTypeSwitcher.setSelectedType(16);
        }
    }

    /**
     * Method inherited from {@link FilterChangeListener} interface.
     */
    @Override
    public final void onFilterChanged(int chatFragmentType) {
        // The type becomes Message.what. Only 16 and 32 have cases in processMessage, so any other
        // value does nothing.
        messageHandler.sendEmptyMessage(chatFragmentType);
    }

    /**
     * Handle fragment transitions.
     */
    private DeferredMessageHandler messageHandler = new DeferredMessageHandler() {

        @Override
        protected final void processMessage(Message msg) {
            // The message is dropped, not retried, when the activity is gone or finishing or the
            // view has not been created.
            if (!isActivityReady() || !isViewCreated) {
                return;
            }
            FragmentManager fm = getChildFragmentManager();
            // ft is begun before the switch but is committed only inside a matching case.
            FragmentTransaction ft = fm.beginTransaction();
            switch (msg.what) {
                case 16: {
                    FragmentManager fragmentManager = getChildFragmentManager();
                    // The opposite child is detached in its own transaction, committed before ft,
                    // so it is taken down before this child is added or reattached.
                    Fragment roomsFragment = fragmentManager.findFragmentByTag("ROOMS_FRAGMENT");
                    if (roomsFragment != null && !roomsFragment.isDetached()) {
                        fragmentManager.beginTransaction().detach(roomsFragment).commit();
                    }
                    RoomFragment fragment = findMyRoomFragment();
                    // The first selection adds a new child under its tag. Later selections
                    // reattach the detached instance instead of creating another one.
                    if (fragment == null) {
                        fragment = new RoomFragment();
                        ft.add(R.id.content, fragment, "MY_ROOM_FRAGMENT");
                    } else {
                        ft.attach(fragment);
                    }
                    ft.commit();
                    break;
                }
                case 32: {
                    FragmentManager fragmentManager = getChildFragmentManager();
                    Fragment myRoomFragment = fragmentManager.findFragmentByTag("MY_ROOM_FRAGMENT");
                    if (myRoomFragment != null && !myRoomFragment.isDetached()) {
                        fragmentManager.beginTransaction().detach(myRoomFragment).commit();
                    }
                    ChatRoomSearchFragment fragment = findRoomsFragment();
                    if (fragment == null) {
                        fragment = new ChatRoomSearchFragment();
                        ft.add(R.id.content, fragment, "ROOMS_FRAGMENT");
                    } else {
                        ft.attach(fragment);
                    }
                    ft.commit();
                    break;
                }
            }
        }

        @Override
        protected final boolean shouldQueue(Message msg) {
            // Every message is eligible for queueing; whether it is held depends on the state set
            // by startQueueing and stopQueueing.
            return true;
        }

    };

    /**
     * Find my room fragment.
     */
    private RoomFragment findMyRoomFragment() {
        FragmentManager fragmentManager = getChildFragmentManager();
        try {
            // If a fragment under this tag is not a RoomFragment, the cast throws and this method
            // returns null.
            return (RoomFragment) fragmentManager.findFragmentByTag("MY_ROOM_FRAGMENT");
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Find rooms search fragment.
     */
    private ChatRoomSearchFragment findRoomsFragment() {
        FragmentManager fragmentManager = getChildFragmentManager();
        return (ChatRoomSearchFragment) fragmentManager.findFragmentByTag("ROOMS_FRAGMENT");
    }

    /**
     * Is activity ready.
     *
     * @return
     */
    private boolean isActivityReady() {
        // Used by processMessage and the chat-state callbacks so they do not act on a finishing
        // activity.
        return (getActivity() != null && !getActivity().isFinishing());
    }

    /**
     * Method inherited from {@link ChatStateListener} interface.
     */
    @Override
    public final void onPresenceUpdate(GroupChatBean roomBean) {
        // findFragmentByTag also returns a detached child, so the my-room fragment gets the new
        // room bean even while the other view is shown.
        RoomFragment fragment = findMyRoomFragment();
        if (fragment != null) {
            fragment.setConference(roomBean);
        }
        if (isActivityReady() && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).refreshRoomsTab();
        }
    }

    /**
     * Method inherited from {@link ChatStateListener} interface.
     */
    @Override
    public final void onRefresh() {
        RoomFragment fragment = findMyRoomFragment();
        if (fragment != null) {
            // Same flow as onPresenceUpdate, except that the child's conference is cleared instead
            // of replaced.
            fragment.clearConference();
        }
        if (isActivityReady() && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).refreshRoomsTab();
        }
    }

    /**
     * Method inherited from {@link RoomsListener} interface.
     */
    @Override
    public final void onMyRoomShown() {}

    /**
     * Method inherited from {@link RoomsListener} interface.
     */
    @Override
    public final void onMyRoomHidden() {}

    /**
     * Method inherited from {@link RoomsListener} interface.
     */
    @Override
    public final void onRoomsShown() {}

    /**
     * Refresh my room fragment.
     */
    public final void refreshMyRoom() {
        // Participants are reloaded only when the child is added, so a missing child is skipped.
        RoomFragment fragment = findMyRoomFragment();
        if (fragment != null && fragment.isAdded()) {
            fragment.reloadParticipantList();
        }
    }

}
