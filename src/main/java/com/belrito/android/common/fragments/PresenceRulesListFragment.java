/*
 * Shows four presence entries and, when one is tapped, hands its tag string to the hosting
 * activity through OnPresenceSelectedListener. The online, away and busy entries are tagged with
 * PresenceRulesActivity.PresenceStatus constants, and the offline entry with the literal
 * "offline". The fragment listens to the connection manager from onCreate to onDestroy to show
 * toasts on connect and connect failure, and to the presence controller from onViewCreated to
 * onDestroyView, though its status and screen callbacks do nothing.
 */
package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.belrito.android.common.activity.PresenceRulesActivity;
import com.belrito.android.common.activity.call.FocusFragment;
import com.belrito.android.contacts.PresenceManager;
import com.belrito.android.contacts.ScreenListener;
import com.belrito.android.contacts.StatusObserver;
import com.belrito.android.support.AccessibilityAnnouncer;
import com.belrito.android.support.ToastHelper;
import com.belrito.android.common.listeners.ConnectionListener;
import com.welmelin.android.common.display.PresenceUtils;

import org.belrito.common.application.ClientCommonApplication;

import uk.co.hihi.connect.R;

public final class PresenceRulesListFragment extends FocusFragment implements View.OnClickListener, ConnectionListener, ScreenListener, StatusObserver {

    private TextView onlineView;
    private TextView awayView;
    private TextView busyView;
    private TextView offlineView;

    /**
     * Both fields are initialised when the fragment object is constructed, so the application
     * instance must already exist.
     */
    private PresenceManager presenceController = ClientCommonApplication.getInstance().getInCallHandler();
    private ClientCommonApplication app = ClientCommonApplication.getInstance();

    private Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate and removed in onDestroy, so the connection toasts
        // cover the whole fragment lifetime.
        ClientCommonApplication.getInstance().getConnectionManager().addListener(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.presence_rules_list_fragment,
                container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        toolbar = (Toolbar) view.findViewById(R.id.tool_bar);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setTitle(R.string.configure);
        // Called after the toolbar is assigned so refreshFocus can prepare the toolbar's menu.
        refreshFocus();
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        // Added here and removed in onDestroyView, matching the lifetime of the entry views.
        presenceController.addListener(this);

        onlineView = (TextView) view.findViewById(R.id.online);
        // Each entry gets its icon from getPresenceIcon with a different first argument and the
        // same second argument.
        onlineView.setCompoundDrawablesWithIntrinsicBounds(PresenceUtils.getPresenceIcon(0, 2), null, null, null);
        // Tablets and phones get different string resources for the available entry; the tag stays
        // the same either way.
        if (app.isTablet()) {
            onlineView.setText(R.string.presence_state_available);
        } else {
            onlineView.setText(R.string.presence_state_available_mobile);
        }
        // The tag, not the displayed text, is what onClick passes to the activity.
        onlineView.setTag(PresenceRulesActivity.PresenceStatus.availablePresence);
        onlineView.setOnClickListener(this);

        awayView = (TextView) view.findViewById(R.id.away);
        awayView.setCompoundDrawablesWithIntrinsicBounds(PresenceUtils.getPresenceIcon(-30, 2), null, null, null);
        awayView.setTag(PresenceRulesActivity.PresenceStatus.awayPresence);
        awayView.setOnClickListener(this);

        busyView = (TextView) view.findViewById(R.id.busy);
        busyView.setCompoundDrawablesWithIntrinsicBounds(PresenceUtils.getPresenceIcon(100, 2), null, null, null);
        busyView.setTag(PresenceRulesActivity.PresenceStatus.dndPresence);
        busyView.setOnClickListener(this);

        offlineView = (TextView) view.findViewById(R.id.offline);
        offlineView.setCompoundDrawablesWithIntrinsicBounds(PresenceUtils.getPresenceIcon(-1000, 2), null, null, null);
        // Unlike the other three, the offline entry is tagged with a literal string rather than a
        // PresenceStatus constant.
        offlineView.setTag("offline");
        offlineView.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (toolbar != null) {
            AccessibilityAnnouncer.announce(getActivity(), getView(), toolbar.getTitle());
        }
    }

    @Override
    public final void refreshFocus() {
        if ((getActivity() != null) && (!isDetached())) {
            getActivity().supportInvalidateOptionsMenu();
        }

        if (toolbar != null) {
            onPrepareOptionsMenu(toolbar.getMenu());
        }
    }

    @Override
    public void onDestroyView() {
        presenceController.removeListener(this);
        super.onDestroyView();
    }

    /**
     * Remove listener from base code
     */
    @Override
    public void onDestroy(){
        ClientCommonApplication.getInstance().getConnectionManager().removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Only the four entries are handled; the host activity must implement
        // OnPresenceSelectedListener or this cast throws ClassCastException.
        if (v.equals(onlineView) ||
                v.equals(awayView) ||
                v.equals(busyView) ||
                v.equals(offlineView)) {
            ((OnPresenceSelectedListener) getActivity()).onPresenceSelected((String) v.getTag());
        }
    }

    /**
     * Check if our activity is still alive
     * @return true if the activity is attached and not finishing
     */
    private boolean isActivityAlive() {
        return (getActivity() != null) && (!getActivity().isFinishing());
    }

    /**
     * Posts an empty task to the ui thread only if the activity is attached.
     */
    private void runOnUiIfAttached() {
        // Posts a Runnable whose body is empty, so the connection callbacks calling it change no
        // state through it.
        if (isActivityAlive()){
            getActivity().runOnUiThread(new Runnable() {
                @Override public void run() {
                    //do nothing
                }
            });
        }
    }

    //****************************************************************************************
    // Connect interface
    //****************************************************************************************

    @Override
    public final void onConnecting() {
        runOnUiIfAttached();
    }

    @Override
    public final void onConnectFailed() {
        runOnUiIfAttached();
        // The toast is posted to the UI thread because this callback may arrive on another thread;
        // the alive check avoids a null activity.
        if (isActivityAlive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastHelper.show(getActivity(), getString(R.string.xmpp_failed_to_connect));
                }
            });
        }
    }

    @Override
    public final void onConnected() {
        runOnUiIfAttached();
        if (isActivityAlive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastHelper.show(getActivity(), getString(R.string.xmpp_connected));
                }
            });
        }
    }

    /**
     * The disconnect, reconnect, presence, status and screen callbacks below all do nothing on
     * this screen.
     */
    @Override
    public final void onDisconnected() {

    }

    @Override
    public final void onReconnecting() {
    }

    public final void onPresenceChanged() {
    }

    @Override
    protected final View getFocusView() {
        // Returning null means this fragment names no view for focus handling.
        return null;
    }

    @Override
    public final void onStatusChanged() {
    }

    @Override
    public final void onScreenChanged() {
    }

    /**
     * The host activity implements this to receive the tag of the tapped entry.
     */
    public interface OnPresenceSelectedListener {
        void onPresenceSelected(String presence);
    }
}
