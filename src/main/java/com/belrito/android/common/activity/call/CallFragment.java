package com.belrito.android.common.activity.call;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belrito.android.common.activity.ActionItem;
import com.belrito.android.common.activity.CallActionListener;
import com.belrito.android.common.activity.ConferenceParticipantAdapter;
import com.belrito.android.common.activity.CustomDialog;
import com.belrito.android.common.activity.ItemListAdapter;
import com.belrito.android.common.activity.CallActivityHost;
import com.belrito.android.common.activity.view.CallBackgroundItemView;
import com.belrito.android.common.activity.view.DialpadPopupWindow;
import com.belrito.android.common.activity.view.IncallGrid;
import com.belrito.android.common.activity.view.StyledEditText;
import com.belrito.android.common.callfeatures.CallFunctionManager;
import com.belrito.android.common.callfeatures.CallRecordingManager;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.controller.CallEventsListener;
import com.belrito.android.common.calls.controller.ParticipantData;
import com.belrito.android.common.sip.VideoUpgradeCallback;
import com.belrito.android.helpers.ButtonDrawables;
import com.belrito.android.helpers.DeferredMessageHandler;
import com.belrito.android.helpers.UiUtils;
import com.belrito.android.support.Logger2;
import com.belrito.android.xsilibrary.contact.Contact;
import org.belrito.common.resources.ResourceIds;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import uk.co.hihi.connect.R;

/**
 * This class creates a fragment for interacting with an active call.
 *
 */
public class CallFragment extends FocusFragment
        implements View.OnClickListener, AudioRouteDialog.MenuListener, CallControlFragment.CallControlListener, CallActionListener, DialpadPopupWindow.DialpadListener, CallEventsListener {
    // ================================================================================================
    // P R I V A T E A T T R I B U T E S
    // ================================================================================================

    protected static final String TAG = Logger2.tagFor(CallFragment.class);

    // message types and arguments of the deferred UI handler
    private static final int MSG_CHECK_VIDEO = 1;
    /**
     * Message types go into Message.what and the MSGARG values into Message.arg1. processMessage
     * compares each of them with ==, not as bit masks, so a value only has to differ from the
     * others in its own group; that is why the argument groups can all reuse 1 and 4.
     */
    private static final int MSG_CHECK_AUDIO_SOURCE = 4;
    private static final int MSG_CHECK_OVERFLOW = 8;
    private static final int MSG_CHECK_VIDEO_FRAGMENT = 16;
    private static final int MSG_UPDATE_SECURITY_FRAGMENT = 32;
    /**
     * These three arguments travel with MSG_CHECK_VIDEO, and processMessage maps them to
     * showCallControl, removeCallControl and detachCallControl respectively.
     */
    private static final int MSGARG_SHOW_CALL_CONTROL = 1;
    private static final int MSGARG_REMOVE_CALL_CONTROL = 4;
    private static final int MSGARG_DETACH_CALL_CONTROL = 16;
    private static final int MSGARG_SHOW_AUDIO_SOURCES = 1;
    private static final int MSGARG_REMOVE_AUDIO_SOURCES = 4;
    private static final int MSGARG_SHOW_OVERFLOW_MENU = 1;
    private static final int MSGARG_REMOVE_OVERFLOW_MENU = 4;
    private static final int MSGARG_SHOW_VIDEO_CALL_FRAGMENT = 1;
    private static final int MSGARG_REMOVE_VIDEO_CALL_FRAGMENT = 4;

    /**
     * Assigned in onViewCreated only when the parent fragment implements CallFragmentHost,
     * otherwise it stays null; the methods below check getParentFragment() again each time instead
     * of relying on this field.
     */
    CallFragmentHost host;
    /**
     * Root of the voice layout; the show-video message hides it and the remove-video message makes
     * it visible again, so at most one of voice layout and video is visible.
     */
    View voiceCallLayout;
    /**
     * Non-null exactly while an overflow menu built by processMessage is open; a second show
     * request is ignored while it is set, and removeCallOverflow dismisses it and clears it so the
     * next request builds a new one.
     */
    CallOverflowFragment overflowFragment;
    /**
     * Follows the same rule as overflowFragment: set when processMessage shows the dialog, checked
     * to skip a second show, and cleared by removeAudioSourcesFragment.
     */
    AudioRouteDialog audioRouteDialog;
    /**
     * The controller singleton, read once when the fragment is constructed; every call state query
     * and every user action in this class goes through it.
     */
    CallController controller = CallController.getInstance();
    /**
     * Built by showTransferDialog; a previous instance is dismissed through the controller before
     * a new one replaces it, and dismissCallDialogs hides the keyboard before dismissing it.
     */
    private CustomDialog transferToMobileDialog;
    /**
     * Last value passed to onHiddenChanged; onStart reads it so proximity handling is only
     * switched on when the fragment is visible.
     */
    private boolean hidden;
    private LinearLayout waitingCallsLayout;
    /**
     * Shows controller debug messages rendered from HTML by updateDebugText, and is set to GONE
     * whenever the message is null or empty.
     */
    private TextView debugText;
    /**
     * Clickable only while a conference call is shown, when updateCallsUI gives it an id and a
     * listener that opens the participant list; for other calls both are cleared.
     */
    private RelativeLayout callBar;
    private TextView displayNameText;
    private TextView displayMobileText;
    private TextView statusText;
    private TextView clockText;
    private TextView participantCountText;
    private ImageView avatarIcon;
    private ImageView qualityIcon;
    /**
     * Button grid whose integer ids are the same values onAction switches on, for example 1 for
     * hold and 4 for the dialpad. After changing selection, enabled state or the visible set, the
     * code calls layoutButtons so the grid reflects the change.
     */
    private IncallGrid controls;
    private RelativeLayout chatLayout;
    /**
     * Unread chat count badge, filled by updateChatBadge and hidden (INVISIBLE) when the count is
     * zero.
     */
    private TextView badgeText;
    private ImageButton overflowButton;
    /**
     * Exactly one of callControls and transferCallControls is visible at a time: the transfer bar
     * while the controller has transfer talk-first calls, the normal bar otherwise, decided in
     * onViewCreated and again in refreshCallFunctions.
     */
    private LinearLayout callControls;
    private LinearLayout transferCallControls;
    private View transferHangupButton;
    /**
     * Tagged 9, so a click reaches the transfer case of onAction, which finalizes the talk-first
     * transfer when such calls exist; updateCallFunctionsUIControls decides whether it is enabled.
     */
    private Button transferCompleteButton;

    private View hangupButton;
    /**
     * Created lazily by showDialpad on phones without an external dialpad and reused afterwards;
     * onConfigurationChanged drops it so the next show builds a window for the new layout.
     */
    private DialpadPopupWindow dialpadWindow;

    /**
     * Closed and cleared by dismissCallDialogs together with the other tracked dialogs.
     */
    private CustomDialog pendingDialog;
    /**
     * Options dialog that lets the user choose between transferring to the background call or to a
     * new number; a previous instance is dismissed before a new one is stored here.
     */
    private CustomDialog transferOptionsDialog;
    /**
     * The current video upgrade prompt; removeVideoAcceptDialog dismisses and clears it, and
     * createVideoAcceptDialog calls that before storing a new one.
     */
    private CustomDialog videoAcceptDialog;

    /**
     * adds the video call fragment if it does not exist yet
     */
    final void ensureVideoFragment() {
        FragmentManager fm = getChildFragmentManager();
        // getVideoFragment returns null both when no fragment carries the tag and when the lookup
        // throws, so either case leads to a new fragment being added.
        VideoSurfaceFragment fragment = getVideoFragment();

        if (fragment == null) {
            FragmentTransaction ft = fm.beginTransaction();
            fragment = new VideoSurfaceFragment();
            ft.add(ResourceIds.Id.callFragmentContainer, fragment, "VIDEO_CALL_FRAGMENT");
            // commitNowAllowingStateLoss runs the transaction synchronously, so a getVideoFragment
            // call right after it already finds the fragment, and it does not throw when the
            // activity state has already been saved.
            ft.commitNowAllowingStateLoss();
        }
    }

    /**
     * @param newConfig {@inheritDoc}
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger2.debug(TAG, "[call-fragment] onConfigurationChanged()# " + newConfig.orientation);

        // A dialpad popup is never kept across a configuration change: a showing one is closed and
        // rebuilt with the digits typed so far, and a hidden one is simply forgotten so the next
        // showDialpad builds a fresh window.
        if (dialpadWindow != null) {
            if (dialpadWindow.isShowing()) {
                // remember the previous number and re-create the popup
                String lastInput = dialpadWindow.getDigits();
                // Dismiss first and clear the field second, because showDialpad only builds a new
                // window when the field is null; with the old reference kept it would only refill
                // the dismissed window.
                dialpadWindow.dismiss();
                dialpadWindow = null;
                showDialpad(lastInput);
            } else {
                dialpadWindow = null;
            }
        }

    }

    /**
     * @param hidden {@inheritDoc}
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        Logger2.debug(TAG, "[proximity] CallFragment::onHiddenChanged::handleProximity(" + !hidden + ")");
        // Kept for onStart, which skips switching proximity handling on while the fragment is
        // hidden.
        this.hidden = hidden;
        // Proximity handling follows visibility: shown means true, hidden means false.
        controller.handleProximity(!hidden);

        // The hidden state is passed on to the child video fragment explicitly so it can react to
        // the change as well.
        VideoSurfaceFragment videoFragment = getVideoFragment();
        if (videoFragment != null) {
            videoFragment.onHiddenChanged(hidden);
        }
        super.onHiddenChanged(hidden);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause() {
        Logger2.debug(TAG, "[call-fragment] onPause");
        // Both popups are closed on pause and once more in onStop; each removal returns quietly
        // when nothing is shown.
        removeAudioSourcesFragment();
        removeCallOverflow();
        // From here until onResume calls stopQueueing, messages sent through sendUiMessage are
        // held by messageHandler; shouldQueue accepts every message, so fragment changes requested
        // in the background wait until the screen is resumed.
        messageHandler.startQueueing();
        super.onPause();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        Logger2.debug(TAG, "[call-fragment] onResume");
        super.onResume();
        // On tablets, an active call (the current call or the one named in the intent) that is
        // shown while the host is in video mode gets its call control shown again in controls-only
        // form, with normalView false.
        if (controller.isTabletSpecific()) {
            Call call = getActiveCall();
            if (isVideoModeActive() && call != null) {
                showCallControl(false);
            }
        }

        // The message queue is released only after the tablet check above, so the held fragment
        // changes are handled once the screen is running again.
        messageHandler.stopQueueing();
    }


    // ================================================================================================
    // O V E R R I D E M E T H O D S
    // ================================================================================================

    /**
     * @param savedInstanceState {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger2.debug(TAG, "[call-fragment] onCreate hash: " + this.hashCode());
        // The video fragment is added at creation, before any call is known, so later lookups by
        // tag find it; the remove-video message takes it out again and the show-video message
        // re-adds it through ensureVideoFragment.
        ensureVideoFragment();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDetach() {
        // Unregisters from the controller so call events stop reaching a fragment that no longer
        // has an activity; the matching registration is in onViewCreated.
        controller.removeCallEventsListener(this);
        super.onDetach();
    }

    /**
     * @param inflater           {@inheritDoc}
     * @param container          {@inheritDoc}
     * @param savedInstanceState {@inheritDoc}
     * @return {@inheritDoc}
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(ResourceIds.Layout.call, container, false);
    }

    /**
     * @param view               {@inheritDoc}
     * @param savedInstanceState {@inheritDoc}
     */
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Logger2.debug(TAG, "[call-fragment] onViewCreated()#started");
        // Only a parent that implements CallFragmentHost is stored; with any other parent the call
        // control methods below return without doing anything.
        if (getParentFragment() instanceof CallFragmentHost) {
            host = (CallFragmentHost) getParentFragment();
        }

        voiceCallLayout = view.findViewById(ResourceIds.Id.ll_voice_call_id);
        waitingCallsLayout = (LinearLayout) view.findViewById(ResourceIds.Id.waiting_calls_layout);

        debugText = (TextView) view.findViewById(ResourceIds.Id.debug_txt);

        callBar = (RelativeLayout) view.findViewById(ResourceIds.Id.call_bar);
        // set styling
        callBar.setBackground(ButtonDrawables.getOverlayButtonDrawable(getContext()));

        displayNameText = (TextView) view.findViewById(ResourceIds.Id.tv_call_displayname);
        displayMobileText = (TextView) view.findViewById(ResourceIds.Id.tv_call_displaymobile);
        participantCountText = (TextView) view.findViewById(ResourceIds.Id.participant_count);
        statusText = (TextView) view.findViewById(ResourceIds.Id.tv_call_status);
        clockText = (TextView) view.findViewById(ResourceIds.Id.tv_call_clock);
        avatarIcon = (ImageView) view.findViewById(ResourceIds.Id.icon_avatar);
        qualityIcon = (ImageView) view.findViewById(ResourceIds.Id.call_quality);

        // The grid takes its button model from the CallFunctionManager singleton, which
        // refreshCallFunctions later updates for each call, and reports clicks back to this
        // fragment.
        controls = (IncallGrid) view.findViewById(ResourceIds.Id.gridControls);
        controls.setCallModel(CallFunctionManager.getInstance());
        controls.setClickListener(this);

        callControls = (LinearLayout) view.findViewById(ResourceIds.Id.callControls);

        View leftMargin = view.findViewById(ResourceIds.Id.leftMargin);
        View rightMargin = view.findViewById(ResourceIds.Id.rightMargin);
        View bottomMargin = view.findViewById(ResourceIds.Id.paddingMobile);

        // Tablet layouts show the left and right margins and drop the bottom padding view; phone
        // layouts do the opposite.
        if (controller.isTabletSpecific()) {
            leftMargin.setVisibility(View.VISIBLE);
            rightMargin.setVisibility(View.VISIBLE);
            bottomMargin.setVisibility(View.GONE);
        } else {
            leftMargin.setVisibility(View.GONE);
            rightMargin.setVisibility(View.GONE);
            bottomMargin.setVisibility(View.VISIBLE);
        }

        chatLayout = (RelativeLayout) view.findViewById(ResourceIds.Id.chat_layout);
        // The Integer tags must match the cases in onClick and onAction. Both hangup
        // buttons share 14.
        chatLayout.setTag(18);
        chatLayout.setContentDescription(getString(ResourceIds.String.accessibility_chatlist));
        badgeText = (TextView) view.findViewById(ResourceIds.Id.badge);
        overflowButton = (ImageButton) view.findViewById(ResourceIds.Id.callOverflow);
        // Tag 13 makes onAction queue the overflow menu message, after first queueing its removal.
        overflowButton.setTag(13);
        overflowButton.setContentDescription(getString(ResourceIds.String.accessibility_moreoptions));
        transferCallControls = (LinearLayout) view.findViewById(ResourceIds.Id.transferCallControls);
        hangupButton = view.findViewById(ResourceIds.Id.btn_call_hangup);
        // Both hangup buttons carry tag 14, and onAction answers that tag by calling
        // controller.endCall for the current call.
        hangupButton.setTag(14);
        hangupButton.setContentDescription(getString(ResourceIds.String.accessibility_endcall));

        transferHangupButton = view.findViewById(ResourceIds.Id.btn_transfer_hangup);
        transferHangupButton.setTag(14);
        transferHangupButton.setContentDescription(getString(ResourceIds.String.accessibility_endcall));

        transferCompleteButton = (Button) view.findViewById(ResourceIds.Id.btn_transfer_complete);
        // Tag 9 is the transfer case of onAction; with transfer talk-first calls present that case
        // calls finalizeTransferTalkFirst with the activity.
        transferCompleteButton.setTag(9);

        // All five views share this fragment as click listener; onClick forwards only the tags 9,
        // 13, 14 and 18 to onAction and ignores everything else.
        chatLayout.setOnClickListener(this);
        overflowButton.setOnClickListener(this);
        hangupButton.setOnClickListener(this);
        transferHangupButton.setOnClickListener(this);
        transferCompleteButton.setOnClickListener(this);

        // adjust what buttons should be visible

        if (controller.isTabletSpecific() || !controller.hasFunctionChat()) {
            // no chat button for tablet
            chatLayout.setVisibility(View.INVISIBLE);
        }
        // The ids passed to removeVisibleButton and addVisibleButton are onAction's ids; 3 is the
        // case that calls controller.addVideo.
        if (!controller.isVideoEnabled()) {
            // remove video menu item if feature is not enabled
            controls.removeVisibleButton(3);
        }

        // In talk-first mode the new-call (5) and transfer (9) ids leave the grid and the separate
        // transfer bar replaces the normal one; otherwise both ids are added back so the feature
        // checks below can filter them. refreshCallFunctions repeats this rule on later events, so
        // both places must change together.
        boolean transferTalkFirst = controller.hasTransferTalkFirstCalls();
        if (transferTalkFirst) {
            // if available, hide add call & transfer buttons in favor of Cancel & Complete buttons
            controls.removeVisibleButton(5);
            controls.removeVisibleButton(9);
            callControls.setVisibility(View.GONE);
            transferCallControls.setVisibility(View.VISIBLE);
        } else {
            // if not, unhide add call & transfer buttons for filters to work if feature is enabled
            controls.addVisibleButton(5);
            controls.addVisibleButton(9);
            callControls.setVisibility(View.VISIBLE);
            transferCallControls.setVisibility(View.GONE);
        }

        // This runs after the addVisibleButton calls above on purpose: with a background call
        // present the new-call button is removed, and doing it earlier would be undone by those
        // calls.
        if (controller.hasBackgroundCalls()) {
            // if there are already two calls
            controls.removeVisibleButton(5);
        }
        // The transfer and conference feature checks also come after the talk-first block, so a
        // disabled feature overrides the buttons that block may have added.
        if (!controller.isTransferEnabled()) {
            controls.removeVisibleButton(9);
        }
        if (!controller.isConferenceEnabled()) {
            controls.removeVisibleButton(10);
        }
        // INVISIBLE keeps the overflow button's space in the bar; refreshCallFunctions evaluates
        // the same condition again whenever the call functions change.
        if (!shouldShowOverflow()) {
            overflowButton.setVisibility(View.INVISIBLE);
        }

        // Both updates also work before any call exists: updateSecurityControls only tells the
        // controller there is no security UI when neither recording nor classification is enabled.
        updateSecurityControls();
        updateChatBadge();

        // receive the call events
        controller.setCallEventsListener(this);

        // layout it after all elements have been set
        controls.layoutButtons();

        // handle given call id from outside (via intent)
        Intent intent = getActivity().getIntent();
        // The listener is registered just above, before startCall, so events produced while the
        // call starts can reach this fragment. A missing EXTRA_CALL_ID yields -1, and
        // getActiveCall reads the same extra as its fallback.
        controller.startCall(intent.getIntExtra("EXTRA_CALL_ID", -1));
        Logger2.debug(TAG, "[call-fragment] onViewCreated()#finished");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStart() {
        Logger2.debug(TAG, "[call-fragment] onStart()");
        super.onStart();
        // Proximity handling is switched on only for a visible fragment; onHiddenChanged and
        // onDestroy cover the other transitions.
        if (!hidden) {
            Logger2.debug(TAG, "[proximity] CallFragment::onStart::handleProximity(true)");
            controller.handleProximity(true);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStop() {
        Logger2.debug(TAG, "[call-fragment] onStop()");
        // Same two dismissals as in onPause; each runs on the UI thread and does nothing when its
        // popup is not shown.
        removeAudioSourcesFragment();
        removeCallOverflow();
        super.onStop();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        Logger2.debug(TAG, "[call-fragment] onDestroy()");
        Logger2.debug(TAG, "[proximity] CallFragment::onDestroy::handleProximity(false)");
        // Switches proximity handling off for good when the fragment is destroyed, the counterpart
        // of onStart.
        controller.handleProximity(false);
        super.onDestroy();
    }

    /**
     * adds, shows or hides the call security fragment
     */
    private void updateSecurityControls() {
        Logger2.debug(TAG, "[call-fragment] updateSecurityControls()");
        // The security fragment is only wanted when call recording or security classification is
        // enabled; otherwise the controller is told there is no call security UI and nothing is
        // added.
        boolean showSecurity = CallRecordingManager.getInstance().isRecordingEnabled() || controller.getSecurityClassificationManager().isClassificationEnabled();
        if (!showSecurity) {
            controller.updateCallSecurity(false);
            return;
        }

        // Without an activity the child fragment manager cannot be used, so the method returns
        // here without calling updateCallSecurity at all.
        if (getActivity() == null || isDetached()) {
            return;
        }

        FragmentManager fm = getChildFragmentManager();
        Fragment fragment = fm.findFragmentByTag("INCALL_SECURITY_FRAGMENT");

        // security fragment does not exist, create a new one
        if (fragment == null) {
            // Each call moves the fragment one step: absent becomes added but hidden, hidden
            // becomes shown, and shown becomes hidden only when there is neither a current nor a
            // background call. A freshly added fragment therefore appears on the next update, such
            // as the one queued by callEstablished.
            CallSecurityFragment securityFragment = new CallSecurityFragment();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(ResourceIds.Id.incallSecurityFragmentContainer, securityFragment, "INCALL_SECURITY_FRAGMENT");
            ft.hide(securityFragment);
            ft.commitNowAllowingStateLoss();
        } else {
            if (fragment.isHidden()) {
                fm.beginTransaction().show(fragment).commitNowAllowingStateLoss();
            } else {
                // hide it when there is no call left
                if (controller.getCurrentCall() == null && !controller.hasBackgroundCalls()) {
                    fm.beginTransaction().hide(fragment).commitNowAllowingStateLoss();
                }
            }
        }
        // Reached whenever the fragment exists or was just added, including when it was added
        // hidden or just hidden for lack of calls.
        controller.updateCallSecurity(true);
    }

    /**
     * @return if the overflow menu should be visible
     */
    private boolean shouldShowOverflow() {
        boolean shouldShow = false;
        // Circuit switch or call park on its own is enough to show the overflow button, even
        // without a current call.
        boolean callCircuitSwitch = controller.isCircuitSwitchEnabled() || controller.isCallParkEnabled();
        Call call = controller.getCurrentCall();
        if (call != null) {
            // With a current call the button depends on whether a matching overflow list is
            // non-empty: tablets use the chat overflow buttons, phones the video list for a video
            // call and the normal list otherwise. Example: a phone voice call with an empty normal
            // list and neither circuit switch nor call park gives false.
            if (controller.isTabletSpecific()) {
                shouldShow = !CallFunctionManager.getInstance().getChatOverflowButtons().isEmpty();
            } else {
                shouldShow = !call.isVideo() ? !CallFunctionManager.getInstance().getOverflowButtons().isEmpty() : !CallFunctionManager.getInstance().getVideoOverflowButtons().isEmpty();
            }
        }
        return callCircuitSwitch || shouldShow;
    }

    /**
     * remove any popup (overflow, dialpad)
     *
     * @param checkDialpadPopup if true, the dialpad is dismissed as well
     * @see #sendRemoveOverflowMenu()
     */
    private void dismissPopupWindows(boolean checkDialpadPopup) {
        Logger2.debug(TAG, "[call-fragment] dismissPopupWindows()");
        // The overflow removal goes through the message queue and so may wait while paused,
        // whereas the dialpad is closed directly.
        sendRemoveOverflowMenu();
        if (checkDialpadPopup) {
            // With an external dialpad the controller hides its tab; the local popup is dismissed
            // only if it is showing, which fires dialpadDismissListener and unselects the grid's
            // dialpad button.
            if (controller.useExternalDialpadImplementation()) {
                controller.hideDialpadTab();
            } else {
                if (dialpadWindow != null && dialpadWindow.isShowing()) {
                    dialpadWindow.dismiss();
                }
            }
        }
    }

    /**
     * Runs whenever the dialpad popup closes, by button, back or dismiss(), and unselects grid
     * button 4 (onAction's dialpad case) before laying out the grid again.
     */
    private PopupWindow.OnDismissListener dialpadDismissListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            controls.setButtonSelected(4, false);
            controls.layoutButtons();
        }
    };

    /**
     * show the dialpad window popup window if not tablet
     *
     * @param dtmfText the text to prefill the dialpad with
     */
    private void showDialpad(String dtmfText) {
        Logger2.debug(TAG, "[call-fragment] showDialpad()");

        // Tablets and external dialpad implementations show the controller's dialpad tab instead,
        // and dtmfText is not used on that path.
        if (controller.isTabletSpecific() || controller.useExternalDialpadImplementation()) {
            controller.showDialpadTab();
        } else {
            // An existing window is reused: its digits are replaced with dtmfText (null when
            // opened from onAction) and the window is updated rather than built again.
            if (dialpadWindow != null) {
                dialpadWindow.setDialedText(dtmfText);
                dialpadWindow.update();
                return;
            }
            Activity activity = getActivity();
            // No window is built without an activity or after detach. The window anchors on the
            // activity's decor view, and this fragment as DialpadListener receives each key
            // through onDigitPressed.
            if (activity != null && !isDetached()) {
                dialpadWindow = new DialpadPopupWindow(activity, activity.getWindow().getDecorView(), this);
                dialpadWindow.setOnDismissListener(dialpadDismissListener);
                dialpadWindow.setDialedText(dtmfText);
                // The window is built to be shown: over the call screen, as the keypad button asks.
                dialpadWindow.show(dtmfText);
            }

        }
    }

    /**
     * may launch confirmation dialogs
     *
     * @param v {@inheritDoc}
     */
    @Override
    public void onClick(View v) {
        Logger2.debug(TAG, "[call-fragment] onClick() " + v);
        Object tag = v.getTag();
        // Only Integer tags set in onViewCreated are routed; untagged views and other ids are
        // ignored. Example: the transfer-complete button carries tag 9 and ends in onAction(9).
        if (tag != null && tag instanceof Integer) {
            int tagId = (Integer) tag;
            switch (tagId) {
                case 13: // overflow
                case 14: // hangup
                case 9: // transfer
                case 18: // chat
                    onAction(tagId);
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * @param v the digit that has been pressed
     */
    @Override
    public final void onDigitPressed(char v) {
        // Each key press is sent to the controller as a DTMF tone right away; no digits are
        // buffered here.
        controller.sendDTMF(v);
    }

    /**
     * updates the hold controls of the grid, the video fragment and the call control
     *
     * @param enabledFlag enable flag used for both single UI control and fragment button
     * @param textId      the resource where either the "resume" or "hold" button text is brought
     * @param selectedFlag    the selected state of this button
     */
    private void updateHoldUi(boolean enabledFlag, int textId, boolean selectedFlag) {
        Logger2.debug(TAG, "[call-fragment] updateHoldUiControls() enabledFlag=" + enabledFlag + " selectedFlag=" + selectedFlag + " textId=" + textId);
        // Handover always disables hold, whatever the caller passed in enabledFlag.
        enabledFlag = enabledFlag && !controller.isInHandover();
        Call call = controller.getCurrentCall();
        VideoSurfaceFragment videoSurfaceFragment = getVideoFragment();
        // The same hold state goes to three places: the video fragment, the call control fragment
        // and grid button 1 (onAction's toggleHold case); any of the two fragments that is absent
        // is skipped.
        if (videoSurfaceFragment != null) {
            videoSurfaceFragment.updateHoldStatus(enabledFlag, selectedFlag);
        }
        CallControlFragment ccFragment = getCallControlFragment();
        if (ccFragment != null) {
            ccFragment.setHeld(selectedFlag);
            // Test calls never get remote hold enabled on the call control, and the grid's hold
            // button is also disabled for test calls and when there is no current call at all.
            if (call != null && call.isTestCall()) {
                // disable hold if the call is a UVS test call
                ccFragment.setRemoteHoldEnabled(false);
            } else {
                ccFragment.setRemoteHoldEnabled(enabledFlag);
            }
        }

        // hold button
        controls.setButtonSelected(1, selectedFlag);
        controls.setButtonEnabled(1, enabledFlag && call != null && !call.isTestCall());
        // A textId of zero or less keeps the current label; callers pass -1 or 0 when only the
        // enabled or selected state should change, as onCallStatusHandover does.
        if (textId > 0) {
            controls.setButtonValue(1, textId);
        }
    }


    /**
     * @return the video fragment when possible
     */
    final VideoSurfaceFragment getVideoFragment() {
        // Any exception from the fragment manager or from the cast becomes null, which every
        // caller treats as no video fragment present.
        try {
            return (VideoSurfaceFragment) getChildFragmentManager().findFragmentByTag("VIDEO_CALL_FRAGMENT");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * hides the call control (0) or swaps the camera (1)
     *
     * @param subID {@inheritDoc}
     */
    @Override
    public final void onMenuAction(int subID) {
        // Case 0 queues a call control detach, case 1 swaps the camera directly, and any other id
        // does nothing.
        switch (subID) {
            case 0:
                sendDetachCallControl();
                break;
            case 1:
                controller.swapCamera();
                break;
        }
    }

    /**
     * Swaps the active call, if the sender ID matches an ID of an existing call. Sender ID is the tag of the view
     *
     * @param sender {@inheritDoc}
     */
    @Override
    public final void onControlClicked(View sender) {
        if (sender != null) {
            // The sender's tag is read as an Integer call id, looked up with controller.getCall
            // and made the active call with swapCalls.
            controller.swapCalls(controller.getCall((Integer) sender.getTag()));
        }
    }

    /**
     * @return null if parent is not an implementation of {@link CallFragmentHost} or missing call control fragment,
     * else the fragment
     */
    final CallControlFragment getCallControlFragment() {
        // getFragmentManager is the manager this fragment itself sits in, the parent's child
        // manager, so the call control is a sibling of this fragment rather than a child;
        // showCallControl adds it to the same manager.
        FragmentManager fm = getFragmentManager();
        CallControlFragment callControlFragment = null;
        // Null unless the parent implements CallFragmentHost and the manager exists; a fragment
        // found under the tag is cast without a check, so only CallControlFragment instances may
        // use that tag.
        if (getParentFragment() instanceof CallFragmentHost && fm != null) {
            // Now look for the CallControlFragment if there's one
            Fragment fragment = fm.findFragmentByTag("CALL_CONTROL_FRAGMENT");
            if (fragment != null) {
                callControlFragment = (CallControlFragment) fragment;
            }
        }
        return callControlFragment;
    }

    /**
     * notifies of audio source selection (earpiece, speaker, bluetooth) or any of the options of the dialog.
     *
     * @param ID the ID of this audio route
     */
    @Override
    public final void onItemSelected(int ID) {
        Logger2.debug(TAG, "[call-fragment] onAudioSourceSelected() " + ID);
        Call mainCall = controller.getCurrentCall();
        // Without a current call nothing happens, not even the dialog removal below.
        if (mainCall == null) {
            return;
        }
        sendRemoveAudioSourcesFragment();
        // For a video call while the host is not in video mode, the call control is shown in its
        // normal view before the route changes.
        if (mainCall.isVideo() && !this.isVideoModeActive()) {
            showCallControl(true);
        }
        // Ids 0 to 3 route audio to speaker, earpiece or Bluetooth, or cancel; cancel only
        // re-queues the call control for a video call, and updateAudioSourceUI refreshes the
        // speaker button after every id.
        switch (ID) {
            case 0: // speaker
                controller.audioThroughSpeaker();
                break;
            case 1: // earpiece
                controller.audioThroughHandset();
                break;
            case 2: // bluetooth
                controller.audioThroughBluetooth();
                break;
            case 3: // cancel
                if (mainCall.isVideo()) {
                    sendShowCallControl();
                }
                break;
        }
        updateAudioSourceUI();
    }

    /**
     * adapts UI when orientation changes
     */
    public final void refreshControlsForTablet() {
        // Phones do nothing here. On a tablet, an accepted or early-media video call gets the call
        // control in normal view, and any other active call has its control detached.
        if (controller.isTabletSpecific()) {
            Call call = getActiveCall();
            if (call != null) {
                if (call.isVideo() && call.isAcceptedOrEarlyMedia()) {
                    showCallControl(true);
                } else {
                    detachCallControl();
                }
            }
        }
    }


    /**
     * shows the call control on tablet, detaches it on phone
     */
    public final void refreshCallControlPanel() {
        // Without an active call nothing changes; otherwise tablets show the control in
        // controls-only form and phones detach it.
        if (getActiveCall() == null) {
            return;
        }
        if (controller.isTabletSpecific()) {
            showCallControl(false);
        } else {
            detachCallControl();
        }
    }

    /**
     * shows the call control in its normal view
     */
    public final void showCallControlOnly() {
        showCallControl(true);
    }

    /**
     * detaches the call control if it is attached, else shows it for an accepted call.
     */
    public final void updateCallControlVisibility() {
        // Works as a toggle: an attached call control is detached; otherwise it is shown for an
        // accepted or early-media call, in normal view unless the host is in video mode, and the
        // host refreshes its layout in either case.
        Logger2.debug(TAG, "[call-fragment] updateCallControlVisibility() ");
        CallControlFragment callControlFragment = getCallControlFragment();
        if (callControlFragment != null && !callControlFragment.isDetached()) {
            detachCallControl();
        } else {
            Call activeCall = getActiveCall();

            if (activeCall != null && activeCall.isAcceptedOrEarlyMedia()) {
                showCallControl(!this.isVideoModeActive());
            }
            if (getParentFragment() instanceof CallFragmentHost) {
                ((CallFragmentHost) getParentFragment()).refreshParentLayout();
            }

        }
    }

    /**
     * Show the callcontrol, or re-attach/create on demand. Just like removing/adding Fragment dynamically here.
     *
     * @param normalView flag how the layout should be placed, "normally" or controls only
     */
    private void showCallControl(final boolean normalView) {
        Logger2.debug(TAG, "[call-fragment] showCallControl() ");
        final Call call = controller.getCurrentCall();
        // Nothing is shown unless the parent is a CallFragmentHost and the current call is
        // accepted or in early media. The call is captured here, so the Runnable works with this
        // call even if the controller's current call changes before it runs.
        if (!(getParentFragment() instanceof CallFragmentHost) || call == null || !call.isAcceptedOrEarlyMedia()) {
            return;
        }
        runOnUiThread2(new Runnable() {
            @Override
            public void run() {
                Logger2.debug(TAG, "[call-fragment] showCallControl() on UI");
                // The host switches its video mode to match the call first, so isVideoModeActive
                // below already reflects this call.
                if (getParentFragment() instanceof CallFragmentHost) {
                    ((CallFragmentHost) getParentFragment()).setVideoMode(call.isVideo());
                }

                // getFragmentManager returns null once this fragment is no longer attached, so the
                // work is dropped in that case.
                FragmentManager fm = getFragmentManager();
                if (fm == null) {
                    // the fragment is not attached anymore
                    return;
                }

                CallControlFragment callControlFragment = getCallControlFragment();
                // Three paths: with no control, a tablet or phone subclass is created with fresh
                // arguments; a detached control gets its arguments refilled and is attached again;
                // an attached control gets its arguments refilled and is reset in place with
                // onCallEnded followed by applyCallState.
                if (callControlFragment == null) {
                    FragmentTransaction ft = fm.beginTransaction();
                    boolean tabletSpecific = controller.isTabletSpecific();
                    if (tabletSpecific) {
                        callControlFragment = new TabletCallControlFragment();
                    } else {
                        callControlFragment = new PhoneCallControlFragment();
                    }
                    // keep call data present, so we can safely reuse later
                    Bundle b = new Bundle();
                    // This Bundle stays with the fragment, so the two other paths refill the same
                    // object through fillCallArguments instead of calling setArguments again.
                    fillCallArguments(call, b);
                    // Tells the control whether more than one camera exists; a device reporting 2
                    // cameras gives true, and a device with a single camera gives false.
                    b.putBoolean("EXTRA_HAS_MORE_THAN_ONE_CAMERA", Camera.getNumberOfCameras() > 1);
                    callControlFragment.setArguments(b);
                    // setHideWhenIdle receives normalView on all three paths, so the most recent
                    // caller's choice always wins.
                    callControlFragment.setHideWhenIdle(normalView);
                    callControlFragment.setButtonListener(CallFragment.this);
                    callControlFragment.setCallListener(CallFragment.this);

                    // The parent check is repeated inside the Runnable; the container id stays -1
                    // only if the parent stopped being a CallFragmentHost after the outer check.
                    int rootViewId = -1;
                    if (getParentFragment() instanceof CallFragmentHost) {
                        rootViewId = R.id.callControlParentFragmentContainer;
                    }
                    ft.add(rootViewId, callControlFragment, "CALL_CONTROL_FRAGMENT");
                    ft.commitNowAllowingStateLoss();

                } else {
                    if (callControlFragment.isDetached()) {
                        FragmentTransaction ft = fm.beginTransaction();
                        Bundle arguments = callControlFragment.getArguments();
                        fillCallArguments(call, arguments);
                        callControlFragment.setHideWhenIdle(normalView);
                        callControlFragment.setButtonListener(CallFragment.this);
                        callControlFragment.setCallListener(CallFragment.this);
                        // The button and call listeners are set again before attaching, just as on
                        // creation, so a reattached control reports back to this fragment.
                        ft.attach(callControlFragment).commitNowAllowingStateLoss();
                    } else {
                        // reset with new data
                        Bundle arguments = callControlFragment.getArguments();
                        fillCallArguments(call, arguments);
                        callControlFragment.setHideWhenIdle(normalView);
                        callControlFragment.onCallEnded();
                        callControlFragment.applyCallState();
                    }
                }
                // Swapping is allowed only for a video call while the host is not in video mode.
                callControlFragment.setSwapAllowed(call.isVideo() && !isVideoModeActive());
                // On phones the background call entry of the control is then rebuilt from
                // controller.getBackgroundCall(), which may be null to clear it.
                if (!controller.isTabletSpecific()) {
                    // Put background calls controls in place only if the setting is from a phone.
                    updateVideoBackgroundCalls(controller.getBackgroundCall());
                }
            }
        });
    }

    /**
     * @return the video mode flag of the parent fragment
     */
    private boolean isVideoModeActive() {
        // False whenever the parent does not implement CallFragmentHost.
        if (getParentFragment() instanceof CallFragmentHost) {
            return ((CallFragmentHost) getParentFragment()).isVideoMode();
        }
        return false;
    }

    /**
     * Complete removal
     */
    public final void removeCallControl() {
        // Removes rather than detaches, so the next showCallControl creates a new control with
        // fresh arguments instead of reattaching this one.
        Logger2.debug(TAG, "[call-fragment] removeCallControl() ");
        if (!(getParentFragment() instanceof CallFragmentHost)) {
            return;
        }
        runOnUiThread2(new Runnable() {
            @Override
            public void run() {
                FragmentManager fm = getFragmentManager();
                if (fm == null) {
                    return;
                }
                Fragment fragment = fm.findFragmentByTag("CALL_CONTROL_FRAGMENT");
                if (fragment != null) {
                    fm.beginTransaction().remove(fragment).commitNowAllowingStateLoss();
                }
            }
        });
    }

    /**
     * detaches the call control
     */
    private void detachCallControl() {
        Logger2.debug(TAG, "[call-fragment] detachCallControl() ");
        if (!(getParentFragment() instanceof CallFragmentHost)) {
            return;
        }
        runOnUiThread2(new Runnable() {
            @Override
            public void run() {
                if (getParentFragment() instanceof CallFragmentHost) {
                    CallFragmentHost host = (CallFragmentHost) getParentFragment();
                    // The host is notified before any other check, so it hears about the detach
                    // even when the detach itself is then skipped.
                    host.onCallControlDetaching();
                }
                FragmentManager fm = getFragmentManager();
                // On a tablet in video mode with an active call the control stays attached.
                // Otherwise an attached control is detached, which keeps the instance and its
                // arguments so showCallControl can attach it again later.
                if (fm == null || (getActiveCall() != null && controller.isTabletSpecific() && isVideoModeActive())) {
                    return;
                }

                Fragment fragment = fm.findFragmentByTag("CALL_CONTROL_FRAGMENT");
                if (fragment != null && !fragment.isDetached()) {
                    fm.beginTransaction().detach(fragment).commitNowAllowingStateLoss();
                }

            }
        });
    }

    /**
     * @return the current call, or the call given by the activity's intent
     */
    private Call getActiveCall() {
        // Falls back to the call named by EXTRA_CALL_ID in the activity intent when the controller
        // has no current call; the result is null if the activity is gone or finishing, or if no
        // call matches that id.
        Call call = controller.getCurrentCall();
        if (call == null) {
            Activity activity = getActivity();
            if (activity == null || activity.isFinishing()) {
                return null;
            }
            Intent intent = activity.getIntent();
            call = controller.getCall(intent.getIntExtra("EXTRA_CALL_ID", -1));
        }
        return call;
    }


    // ================================================================================================
    // C A L L C O N T R O L L E R R E L A T E D M E T H O D S
    // ===============================================================================================

    /**
     * Handles a call function selected by the user.
     *
     * @param buttonType the function that has been clicked
     */
    @Override
    public final void onAction(final int buttonType) {
        Logger2.debug(TAG, "[call-fragment] onAction() " + buttonType);
        // always fetch the latest call object
        final Call call = controller.getCurrentCall();
        // An action needs a current call and an attached activity; otherwise the id is ignored,
        // hangup included.
        final Activity activity = getActivity();
        if (call == null || activity == null || isDetached()) {
            return;
        }
        // Every accepted action first queues removal of the overflow menu and the audio route
        // dialog. For id 13 the show message is queued after the removal and handled after it, so
        // the menu still opens.
        sendRemoveOverflowMenu();
        sendRemoveAudioSourcesFragment();

        // Read once before the switch; only the add-video case uses it.
        final CallControlFragment controlFragment = getCallControlFragment();

        switch (buttonType) {
            case 2: // speaker
                // With a Bluetooth device available the speaker button opens the audio route
                // dialog instead of toggling; without one the speaker is set to the opposite of
                // getSpeakerOn(), after re-queueing the call control for a video call.
                if (controller.isBluetoothDeviceAvailable()) {
                    sendShowAudioSourcesFragment();
                } else {
                    if (call.isVideo()) {
                        // need to attach back when there is a call control already
                        sendShowCallControl();
                    }
                    controller.switchSpeakerphone(!controller.getSpeakerOn());
                }
                break;
            case 0: // mute
                if (call.isVideo()) {
                    // need to attach back when there is a call control already
                    sendShowCallControl();
                }
                controller.executeMute();
                break;
            case 3: // add video
                // Add video disables its own button and the hold controls first (-1 keeps the hold
                // label) and only then asks the controller to add video;
                // updateCallHoldAndVideoButtons enables them again later.
                controls.setButtonEnabled(3, false);
                if (controlFragment != null) {
                    controlFragment.setVideoMode(false);
                }
                updateHoldUi(false, -1, false);
                controls.layoutButtons();
                controller.addVideo();
                break;
            case 4: // dialpad
                // For a video call the dialpad, new call, swap, merge, conference, transfer,
                // circuit switch and call park cases all queue a call control detach before
                // acting.
                if (call.isVideo()) {
                    sendDetachCallControl();
                }
                showDialpad(null);
                break;
            case 5: // new call
                if (call.isVideo()) {
                    sendDetachCallControl();
                }
                controller.requestNewSipCall();
                break;
            case 6: // swap
                if (call.isVideo()) {
                    sendDetachCallControl();
                }
                controller.swapCalls();
                break;
            case 7: // merge
                if (call.isVideo()) {
                    sendDetachCallControl();
                }
                controller.mergeCalls(getActivity());
                break;
            case 8: // new conference call
                if (call.isVideo()) {
                    sendDetachCallControl();
                }
                controller.requestSipConference(call.getId());
                break;
            case 9: // transfer
                if (call.isVideo()) {
                    sendDetachCallControl();
                }
                // Transfer has three outcomes: talk-first calls are finalized; a conference call
                // does nothing; otherwise a background call leads to an options dialog, and
                // without one a SIP transfer of this call is requested directly.
                if (controller.hasTransferTalkFirstCalls()) {
                    controller.finalizeTransferTalkFirst(activity);
                } else {
                    if (call.isConference()) {
                        break;
                    }
                    if (controller.hasBackgroundCalls()) {
                        final ArrayList<ActionItem> items = new ArrayList<ActionItem>();
                        String string;
                        // If reading the background call's display name throws, the title falls
                        // back to the string without the name.
                        try {
                            String bgCallDisplayName = controller.getBackgroundCall().getDisplayName();
                            string = getString(ResourceIds.String.transfer_to_user, bgCallDisplayName);
                        } catch (Exception ex) {
                            string = getString(ResourceIds.String.transfer_to_user);
                        }
                        // The action values 0 and 1 given to these items are the ones the item
                        // click switch below handles: 0 transfers to the background call, 1
                        // requests a SIP transfer of the current call.
                        items.add(new ActionItem(string, 0));
                        items.add(new ActionItem(getString(ResourceIds.String.transfer_to_new), 1));

                        final ItemListAdapter adapter = new ItemListAdapter(activity, items);
                        ListView listView = new ListView(activity);
                        // set the layout adapter driven
                        listView.setDivider(ContextCompat.getDrawable(getContext(), ResourceIds.Color.CallSeparators));
                        listView.setDividerHeight(1);
                        listView.setCacheColorHint(ContextCompat.getColor(getContext(), ResourceIds.Color.CallContentBackground));
                        listView.setAdapter(adapter);

                        CustomDialog.DialogBuilder builder = new CustomDialog.DialogBuilder(activity);
                        builder.setTitle(ResourceIds.String.transfer)
                                .setCustomView(listView)
                                .setCancelable(true)
                                .setCanceledOnTouchOutside();
                        // A previous options dialog is dismissed first, so only one is open and
                        // tracked at a time.
                        if (transferOptionsDialog != null) {
                            CallController.getInstance().dismissDialogWithProximityChange(transferOptionsDialog);
                        }

                        transferOptionsDialog = builder.create();

                        // The listener is set after create so it can dismiss the dialog just
                        // stored; it uses the call and activity captured when the transfer button
                        // was pressed.
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                if (transferOptionsDialog != null) {
                                    CallController.getInstance().dismissDialogWithProximityChange(transferOptionsDialog);
                                }
                                ActionItem item = adapter.getEntry(position);
                                switch (item.getAction()) {
                                    case 0:
                                        controller.startTransferToBackgroundCall(activity);
                                        break;
                                    case 1:
                                        controller.requestSipTransfer(call.getId());
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });

                        transferOptionsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                CallController.getInstance().dismissDialogWithProximityChange(dialog);
                            }
                        });
                        // Shown and dismissed through the controller's proximity-aware helpers,
                        // the same way as the transfer-to-mobile dialog.
                        CallController.getInstance().showDialogWithProximityChange(transferOptionsDialog);
                    } else {
                        // just transfer when there is no background call, don't prompt the options dialog
                        controller.requestSipTransfer(call.getId());
                    }
                }
                break;
            case 10: // conference
                if (call.isVideo()) {
                    sendDetachCallControl();
                }
                controller.requestSipConference(call.getId());
                break;
            case 16: // circuit switch
                if (call.isVideo()) {
                    sendDetachCallControl();
                }
                handleCircuitSwitch();
                break;
            case 15: // call park
                if (call.isVideo()) {
                    sendDetachCallControl();
                }
                // Call park needs the activity to be a CallActivityHost and the fragment to be
                // attached; otherwise nothing follows the detach.
                if (!isDetached() && activity instanceof CallActivityHost) {
                    new CallHelper(activity).handleCallPark();
                }

                break;
            case 12: // remove video
                controller.executeRemoveVideo();
                break;
            case 13: // overflow menu
                sendShowOverflowMenu();
                break;
            case 14: // hangup
                controller.endCall();
                break;
            case 1: // hold
                controller.toggleHold();
                break;
            case 18: // chat
                CallController.getInstance().showChatTab();
                break;
            // Id 100 only re-queues the call control of a video call and does nothing for a voice
            // call.
            case 100: // call panel
                if (call.isVideo()) {
                    sendShowCallControl();
                }
                break;
            case 11: // participants
                showConferenceParticipants();
                break;
        }
    }

    /**
     * shows a dialog with the participants of the conference call
     */
    private void showConferenceParticipants() {
        FragmentActivity activity = getActivity();
        if (activity == null || isDetached()) {
            return;
        }
        // Uses the controller's conference call, not the current call; there is no dialog without
        // one or without a list of remote contacts.
        Call call = controller.getConfCall();
        if (call == null) {
            return;
        }

        Vector<Contact> participants = call.getRemoteContactInfosList();
        if (participants == null) {
            return;
        }

        List<ParticipantData> dataList = new ArrayList<>();
        // Each remote contact becomes one row with its formatted name and number, in the order of
        // the contact list.
        for (Contact contact : participants) {
            dataList.add(new ParticipantData(UiUtils.getFormattedName(contact), contact.getNumber()));
        }

        ConferenceParticipantAdapter adapter = new ConferenceParticipantAdapter(activity, dataList);

        CustomDialog.DialogBuilder builder = new CustomDialog.DialogBuilder(activity);
        builder.setTitle(ResourceIds.String.btn_manage_conference_value)
                .setPositiveButton(ResourceIds.String.call_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        ListView listView = new ListView(activity);
        listView.setAdapter(adapter);
        builder.setCustomView(listView);

        // This dialog is kept in a local only and shown with plain show(); it closes through its
        // OK button, back, or a touch outside.
        CustomDialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private void handleCircuitSwitch() {
        Logger2.debug(TAG, "[call-fragment] handleCircuitSwitch()");
        String ownPhoneNumber = CallSettings.getInstance().getOwnPhoneNumber();
        // A non-empty own number starting with '1' gets a leading '+', e.g. 1234 becomes +1234; an
        // empty or null number is passed on unchanged.
        if (!TextUtils.isEmpty(ownPhoneNumber) && ownPhoneNumber.charAt(0) == '1') {
            ownPhoneNumber = "+" + ownPhoneNumber;
        }
        showTransferDialog(ownPhoneNumber);
    }

    /**
     * @param phoneNumber the phone number used to fill in the fields
     */
    private void showTransferDialog(String phoneNumber) {
        final Activity activity = getActivity();
        if (activity == null || isDetached()) {
            return;
        }

        // Phone-type input prefilled with the given number, placed in a LinearLayout with
        // horizontal padding from viewOffsetLarge, bottom padding from viewOffsetMedium and none
        // on top.
        final StyledEditText editText = new StyledEditText(activity);
        editText.setInputType(InputType.TYPE_CLASS_PHONE);
        editText.setHint(ResourceIds.String.phonenumber);
        editText.setText(phoneNumber);
        // add paddings around the layout
        LinearLayout ll = new LinearLayout(activity);
        LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int textMarginVert = UiUtils.getPixelOffset(activity, ResourceIds.Dimen.viewOffsetMedium);
        int textMarginHor = UiUtils.getPixelOffset(activity, ResourceIds.Dimen.viewOffsetLarge);
        ll.setPadding(textMarginHor, 0, textMarginHor, textMarginVert);
        ll.addView(editText, flp);

        if (transferToMobileDialog != null) {
            // always safely dismiss the previous one before creating a new one
            CallController.getInstance().dismissDialogWithProximityChange(transferToMobileDialog);
        }

        transferToMobileDialog = new CustomDialog.DialogBuilder(activity)
                .setTitle(ResourceIds.String.text_transfer_to_mobile)
                .setMessage(ResourceIds.String.text_call_will_be_transferred_to)
                .setCustomView(ll)
                .setCancelable(true)
                .setPositiveButton(ResourceIds.String.transfer, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The keyboard is hidden before the dialog is dismissed on all three
                        // exits: transfer, cancel and back.
                        focusAndHideKeyboard(editText);
                        CallController.getInstance().dismissDialogWithProximityChange(dialog);
                        // The number is read when the user confirms and gets the same '+' rule as
                        // the prefill, so an edited number starting with 1 is normalized too; an
                        // empty field starts no transfer but still closes the dialog.
                        String longNumber = editText.getText().toString();
                        if (!TextUtils.isEmpty(longNumber)) {
                            // prepend + to numbers starting with 1
                            if (longNumber.charAt(0) == '1') {
                                longNumber = "+" + longNumber;
                            }
                            controller.startDirectTransfer(activity, longNumber);
                        }
                    }
                })
                .setNegativeButton(ResourceIds.String.call_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        focusAndHideKeyboard(editText);
                        CallController.getInstance().dismissDialogWithProximityChange(dialog);
                    }
                })
                .create();
        transferToMobileDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                focusAndHideKeyboard(editText);
                CallController.getInstance().dismissDialogWithProximityChange(dialog);
            }
        });
        CallController.getInstance().showDialogWithProximityChange(transferToMobileDialog);

        // Called after showDialogWithProximityChange, so the edit text already belongs to a shown
        // dialog when the keyboard is requested for it.
        showKeyboardDelayed(editText);
    }


    /**
     * @param sel {@inheritDoc}
     */
    @Override
    public void onSpeakerPhoneSwitched(final boolean sel) {
        Logger2.debug(TAG, "[call-fragment] onSpeakerPhoneSwitched()" + sel);
        // Like every callback here that touches views, the work is wrapped in a Runnable for
        // runOnUiThread2; the speaker state goes to grid button 2 and to the call control.
        runOnUiThread2(new Runnable() {
            @Override
            public void run() {
                controls.setButtonSelected(2, sel);
                controls.layoutButtons();
                CallControlFragment callcontrol = getCallControlFragment();
                if (callcontrol != null) {
                    callcontrol.setSpeakerOn(sel);
                }
            }
        });
    }

    /**
     * For internal use to update the call duration
     *
     * @param durationString the string with the current call duration
     */
    @Override
    public void onTimeChanged(final String durationString) {
        runOnUiThread2(new Runnable() {
            @Override
            public void run() {
                // The same duration string goes unchanged to the clock text and to the call
                // control's clock.
                clockText.setText(durationString);
                CallControlFragment callcontrol = getCallControlFragment();
                if (callcontrol != null) {
                    callcontrol.setClockText(durationString);
                }
            }
        });
    }

    /**
     * @param call {@inheritDoc}
     */
    @Override
    public void onVideoRemoved(final Call call) {
        Logger2.debug(TAG, "[call-fragment] onVideoRemoved()" + call.getId());
        runOnUiThread2(new Runnable() {
            @Override
            public void run() {
                // Tears down the video layout, then refreshes hold and video buttons for the call;
                // that second step does nothing when the call is not accepted.
                removeVideoLayout();
                updateCallHoldAndVideoButtons(call);
            }
        });
    }

    /**
     * 1. removes the overflow menu
     * 2. detaches the {@link CallControlFragment} on tablet, removes it on phones
     * 3. removes the {@link VideoSurfaceFragment}
     */
    @Override
    public void removeVideoLayout() {
        Logger2.debug(TAG, "[call-fragment] removeVideoLayout()");

        Call call = controller.getCurrentCall();

        sendRemoveOverflowMenu();
        // On tablets with a current call the control is kept: chat buttons are refreshed, the
        // control is reset with onCallEnded and applyCallState, and then detached. Phones, and
        // tablets without a call, remove the control entirely.
        if (controller.isTabletSpecific() && call != null) {
            CallFunctionManager.getInstance().updateChatButtons(call, controller.hasBackgroundCalls());
            CallControlFragment fragment = getCallControlFragment();
            if (fragment != null) {
                fragment.onCallEnded();
                fragment.applyCallState();
            }

            sendDetachCallControl();
        } else {
            sendRemoveCallControlMessage();
        }
        Logger2.debug(TAG, "[call-fragment] sendRemoveVideoCallFragmentMessage()");
        // The video fragment is removed through the queue; that message also shows the voice
        // layout again and locks phones back to portrait.
        sendUiMessage(MSG_CHECK_VIDEO_FRAGMENT, MSGARG_REMOVE_VIDEO_CALL_FRAGMENT);
    }

    /**
     * Shows the video layout for a video call and updates the security controls if there is no background call.
     */
    @Override
    public void callEstablished(final Call call, final boolean hasBackgroundCalls) {
        Logger2.debug(TAG, "[call-fragment] callEstablished()" + call.getId() + " hasBackgroundCalls:" + hasBackgroundCalls);
        runOnUiThread2(new Runnable() {
            @Override
            public void run() {
                // A video call requests the video fragment and refreshes call functions. The
                // security update is queued only when there is no background call.
                if (call.isVideo()) {
                    Logger2.debug(TAG, "[call-fragment] sendShowVideoCallFragmentMessage()");
                    sendUiMessage(MSG_CHECK_VIDEO_FRAGMENT, MSGARG_SHOW_VIDEO_CALL_FRAGMENT);
                    refreshCallFunctions();
                }

                // update the security fragment and its controls from model
                if (!hasBackgroundCalls) {
                    Logger2.debug(TAG, "[call-fragment] sendUpdateSecurityFragmentMessage()");
                    sendUiMessage(MSG_UPDATE_SECURITY_FRAGMENT, 0);
                }
            }
        });
    }

    /**
     * @param flag {@inheritDoc}
     */
    @Override
    public void updateMuteUIControls(final boolean flag) {
        Logger2.debug(TAG, "[call-fragment] updateMuteUIControls() isMuted:" + flag);
        runOnUiThread2(new Runnable() {
            @Override
            public void run() {
                // Mute appears in three places: grid button 0, the video fragment's indicator and
                // the call control.
                controls.setButtonSelected(0, flag);
                // need to layout it after the last changes
                controls.layoutButtons();
                VideoSurfaceFragment videoFragment = getVideoFragment();
                if (videoFragment != null) {
                    videoFragment.setMuteIndicator(flag);
                }
                CallControlFragment fragment = getCallControlFragment();
                if (fragment != null) {
                    fragment.setMuted(flag);
                }
            }
        });
    }

    /**
     * @param call
     * @param isBackground {@inheritDoc}
     */
    @Override
    public void updateCallsUI(final Call call, final boolean isBackground) {
        Logger2.debug(TAG, "[call-fragment] updateCallsUI()" + call.getId() + " isBackground:" + isBackground);
        runOnUiThread2(new Runnable() {
            @Override
            public void run() {
                // A background call only rebuilds the waiting call entry; a foreground call in
                // state 4 leaves the header as it is.
                if (isBackground) {
                    rebuildBackgroundCalls(call);
                } else if (call.getState() != 4) {
                    avatarIcon.setVisibility(View.VISIBLE);
                    displayNameText.setText(call.getDisplayName());
                    // During handover the number line uses the handover_message format around the
                    // display number.
                    if (controller.isInHandover()) {
                        displayMobileText.setText(String.format(getString(ResourceIds.String.handover_message), call.getDisplayNumber()));
                    } else {
                        displayMobileText.setText(call.getDisplayNumber());
                    }
                    // Avatar choice: a tinted group icon for conference calls, a tinted conference
                    // icon for test calls, and for other calls either the room owner's name with
                    // the avatar hidden, or an image the controller looks up from display name and
                    // number.
                    if (call.isConference()) {
                        CallController.getInstance().getColorProvider();
                        avatarIcon.setImageDrawable(UiUtils.tintDrawable(avatarIcon.getContext(), ResourceIds.Drawable2.avatar_group,
                                ContextCompat.getColor(avatarIcon.getContext(), ResourceIds.Color.CallPrimaryButton)));
                    } else if (call.isTestCall()) {
                        // if the call is TEST UVS call, then set this particular avatar icon
                        CallController.getInstance().getColorProvider();
                        avatarIcon.setImageDrawable(UiUtils.tintDrawable(avatarIcon.getContext(), ResourceIds.Drawable2.avatar_conference,
                                ContextCompat.getColor(avatarIcon.getContext(), ResourceIds.Color.CallPrimaryButton)));
                    } else {
                        String roomOwnerName = controller.getRoomCallName(call);
                        String number = call.getDisplayNumber();
                        if (!TextUtils.isEmpty(roomOwnerName)) {
                            displayNameText.setText(roomOwnerName);
                            avatarIcon.setVisibility(View.GONE);
                        } else {
                            String label = call.getDisplayName();
                            // look up the avatar for this call
                            controller.displayImage(label, number, avatarIcon);
                        }

                    }

                    if (call.isConference()) {
                        // Conference calls show the participant count, e.g. 3 remote contacts give
                        // "(3)" with the plural accessibility text, and turn the call bar into a
                        // button that opens the participant list through onAction(11).
                        int participants = call.getRemoteContactInfosList().size();

                        participantCountText.setVisibility(View.VISIBLE);
                        participantCountText.setText("(" + participants + ")");
                        participantCountText.setContentDescription(participants + " " + (participants == 1 ? getString(ResourceIds.String.accessibility_participant) : getString(ResourceIds.String.accessibility_participants)));
                        callBar.setEnabled(true);
                        // for accessibility purpose to add a label
                        callBar.setId(ResourceIds.Id.audio_call_control_participants);
                        callBar.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // show the participants
                                onAction(11);
                            }
                        });
                    } else {
                        // For other calls the bar's id and listener are cleared, so it is neither
                        // clickable nor announced as a participant control.
                        participantCountText.setVisibility(View.GONE);
                        callBar.setEnabled(false);
                        callBar.setId(View.NO_ID);
                        callBar.setOnClickListener(null);
                    }

                    // For FAC calls whose original dialed user part equals the configured call
                    // park or call retrieve code, the dialpad opens automatically; both codes must
                    // be non-empty.
                    if (call.isFAC()) {
                        String callPark = controller.getFacCallPark();
                        String callRetrieve = controller.getFacCallRetrieve();
                        if (!TextUtils.isEmpty(callPark) && !TextUtils.isEmpty(callRetrieve)) {
                            if (callPark.contentEquals(UiUtils.getUserPart(call.getOriginalDialedNumber())) || callRetrieve.contentEquals(UiUtils.getUserPart(call.getOriginalDialedNumber()))) {
                                showDialpad(null);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * used by both tablet or phone for updating the secondary call details.
     *
     * @param bg the background call
     * @param fg the foreground call
     */
    @Override
    public void updateBackgroundView(final Call bg, final Call fg) {
        Logger2.debug(TAG, "[call-fragment] updateBackgroundView() bgCall: " + bg.getId() + " fgCall:" + fg.getId());
        runOnUiThread2(new Runnable() {
            @Override
            public void run() {
                // The background entry is rebuilt from bg and the video layout then follows fg;
                // both calls must be non-null, as their ids are logged.
                rebuildBackgroundCalls(bg);
                updateVideoLayout(fg);
            }
        });
    }

    /**
     * Receives quality updates from CallController and handles the UI
     */
    @Override
    public void updateCallQuality(final int level, final boolean isVideo) {
        Logger2.debug(TAG, "[call-fragment] updateCallQuality() level: " + level + " isVideo:" + isVideo);
        runOnUiThread2(new Runnable() {
            @Override
            public void run() {
                CallControlFragment callcontrol = getCallControlFragment();
                if (callcontrol != null) {
                    callcontrol.setQualityLevel(level);
                }
                // quality bars depending on the level
                switch (level) {
                    // Levels 0, 1 and 2 select call_quality_1, _2 and _3; any other level keeps
                    // the previous image but still makes the icon visible.
                    case 0:
                        qualityIcon.setImageResource(ResourceIds.Drawable2.call_quality_1);
                        break;
                    case 1:
                        qualityIcon.setImageResource(ResourceIds.Drawable2.call_quality_2);
                        break;
                    case 2:
                        qualityIcon.setImageResource(ResourceIds.Drawable2.call_quality_3);
                        break;
                }
                qualityIcon.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Based on the call status and its preferences, some buttons need to update their UI to correctly express its state
     *
     * @param call the current call
     */
    @Override
    public void updateCallHoldAndVideoButtons(final Call call) {
        final boolean isAccepted = call.isAccepted();
        Logger2.debug(TAG, "[call-fragment] updateCallHoldAndVideoButtons() call: " + call.getId() + " isAccepted: " + isAccepted);
        // Calls that are not accepted leave every button as it is.
        if (!isAccepted) {
            return;
        }
        runOnUiThread2(new Runnable() {
            @Override
            public void run() {
                // Remote hold disables hold and shows the on-hold label as selected; local hold
                // keeps hold enabled with the resume label, selected; otherwise hold is enabled
                // with the hold label, unselected.
                if (call.isRemoteHold()) {
                    updateHoldUi(false, ResourceIds.String.onhold_uppercase, true);
                } else {
                    if (call.isOnHold()) {
                        updateHoldUi(true, ResourceIds.String.btn_call_resume_value, true);
                    } else {
                        updateHoldUi(true, ResourceIds.String.btn_call_hold_value, false);
                    }
                }

                // Add video is enabled only while the call is not on hold and the controller
                // allows adding video; the call control gets the same video rule and speaker mode
                // unless on hold.
                controls.setButtonEnabled(3, !call.isOnHold() && controller.canAddVideo());
                // layout it again after the last state. Because otherwise there are artifacts
                controls.layoutButtons();
                CallControlFragment controlFragment = getCallControlFragment();
                if (controlFragment != null) {
                    controlFragment.setVideoMode(!call.isOnHold() && controller.canAddVideo());
                    controlFragment.setSpeakerMode(!call.isOnHold());
                }
            }
        });
    }

    /**
     * @see CallController#isBluetoothDeviceAvailable()
     * @see CallController#getSpeakerOn()
     * @see CallController#isAudioThroughBluetooth()
     * @see CallController#isWaitingForAudioRouteChange()
     */
    @Override
    public void updateAudioSourceUI() {
        Logger2.debug(TAG, "[call-fragment] updateAudioSourceUI()");
        runOnUiThread2(new Runnable() {
            @Override
            public void run() {
                boolean buttonEnabled;
                boolean speakerEnabled;
                int state;
                int value;
                int subValue;
                // With Bluetooth available the button becomes an audio source picker that shows
                // the active route in priority Bluetooth, speaker, handset, is disabled while a
                // route change is pending, and turns the plain speaker toggle off. Without
                // Bluetooth it is a plain speaker button, always enabled, with subValue -1.
                if (controller.isBluetoothDeviceAvailable()) {
                    buttonEnabled = !controller.isWaitingForAudioRouteChange();
                    speakerEnabled = false;
                    value = ResourceIds.String.btn_call_audio_source;
                    if (controller.isAudioThroughBluetooth()) {
                        state = ResourceIds.Drawable2.call_btn_bluetooth;
                        subValue = ResourceIds.String.btn_call_bluetooth;
                    } else if (controller.getSpeakerOn()) {
                        state = ResourceIds.Drawable2.call_btn_speaker;
                        subValue = ResourceIds.String.btn_call_speaker_value;
                    } else {
                        state = ResourceIds.Drawable2.call_btn_handset;
                        subValue = ResourceIds.String.btn_call_handset;
                    }
                } else {
                    buttonEnabled = true;
                    speakerEnabled = true;
                    value = ResourceIds.String.btn_call_speaker_value;
                    subValue = -1;
                    state = ResourceIds.Drawable2.call_btn_speaker;
                }
                controls.setSpeakerState(state);
                controls.setButtonValue(2, value);
                controls.setSpeakerMode(subValue);
                controls.setButtonEnabled(2, buttonEnabled);
                controls.setSpeakerEnabled(speakerEnabled);
                controls.layoutButtons();
                // update the audio source status for video call control.
                Call call = controller.getCurrentCall();
                // Only a video call's control gets the same values pushed into its own grid.
                if (call != null && call.isVideo()) {
                    CallControlFragment controlFragment = getCallControlFragment();
                    if (controlFragment != null) {
                        controlFragment.updateGrid(state, speakerEnabled, buttonEnabled, value, subValue);
                    }
                }
            }
        });
    }

    /**
     * @param message {@inheritDoc}
     */
    @Override
    public void updateDebugText(final String message) {
        Logger2.debug(TAG, "[call-fragment] updateDebugText()");
        runOnUiThread2(new Runnable() {
            @Override
            public void run() {
                // Non-empty text is rendered as HTML; null or empty hides the view.
                if (!TextUtils.isEmpty(message)) {
                    Spanned spanned = Html.fromHtml(message, null, null);
                    debugText.setText(spanned);
                    debugText.setVisibility(View.VISIBLE);
                } else {
                    debugText.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * @param isRejected
     */
    @Override
    public void onLastCallTerminated(final boolean isRejected) {
        Logger2.debug(TAG, "[call-fragment] onLastCallTerminated() isRejected: " + isRejected);
        runOnUiThread2(new Runnable() {
            @Override
            public void run() {
                // Order on termination: remove the call control, close popups and dialpad, tear
                // down video, reset hold to its default label and disable it, then show rejected
                // or ended and hide the clock.
                removeCallControl();
                dismissPopupWindows(true);

                // make sure the video layout goes away on termination
                removeVideoLayout();

                updateHoldUi(false, ResourceIds.String.btn_call_hold_value, false);

                if (isRejected) {
                    statusText.setText(ResourceIds.String.call_rejected);
                } else {
                    statusText.setText(ResourceIds.String.call_ended);
                }

                statusText.setVisibility(View.VISIBLE);
                clockText.setVisibility(View.GONE);
                // All call functions and the speaker button end up disabled.
                updateCallFunctionsUIControls(false);
                updateCallSpeakerphoneControls(false);
                controls.layoutButtons();
            }
        });
    }

    /**
     * shows a dialog to accept or decline the upgrade of the call to video
     */
    @Override
    public void createVideoAcceptDialog(final Call call, final VideoUpgradeCallback task) {
        Logger2.debug(TAG, "[call-fragment] createVideoAcceptDialog() " + call.getId());
        runOnUiThread2(new Runnable() {
            @Override
            public void run() {
                // Both removals are queued before the activity check, so they happen even when no
                // dialog can be shown.
                sendRemoveOverflowMenu();
                sendRemoveCallControlMessage();

                FragmentActivity activity = getActivity();
                if (activity == null || isDetached()) {
                    return;
                }
                // Only the id is kept for the decline path, which looks the call up again because
                // it may have ended while the dialog was open.
                final int id = call.getId();
                CustomDialog.DialogBuilder builder = new CustomDialog.DialogBuilder(activity);

                String messageString;
                // If formatting the name throws, the message falls back to the string without the
                // user part.
                try {
                    messageString = getString(ResourceIds.String.upgradetovideo, UiUtils.getUserPart(call.getDisplayName()));
                } catch (Exception ex) {
                    messageString = getString(ResourceIds.String.upgradetovideo);
                }
                // The dialog is not cancelable, so it closes only through accept or decline, and
                // each button answers the VideoUpgradeCallback before dismissing.
                builder.setTitle(getString(ResourceIds.String.upgradetovideo_title))
                        .setMessage(messageString)
                        .setCancelable(false)
                        .setPositiveButton(ResourceIds.String.accept, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Accept order: queue the video fragment, accept through the
                                // callback, refresh call functions, then tell the controller.
                                updateCallFunctionsUIControlsVideo();
                                task.accept();
                                refreshCallFunctions();
                                controller.acceptVideoUpgrade();
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(ResourceIds.String.decline, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                task.decline();
                                Call call = controller.getCall(id);
                                if (call == null) {
                                    dialog.dismiss();
                                    return;
                                }
                                // update the button state, enable again
                                updateCallHoldAndVideoButtons(call);
                                dialog.dismiss();
                            }
                        });
                // Any previous accept dialog is closed before the new one is stored.
                removeVideoAcceptDialog();
                videoAcceptDialog = builder.create();

                videoAcceptDialog.show();
            }
        });
    }

    /**
     * safe remove
     */
    @Override
    public void removeVideoAcceptDialog() {
        // Null-checked and cleared, so repeated calls do nothing.
        if (videoAcceptDialog != null) {
            videoAcceptDialog.dismiss();
            videoAcceptDialog = null;
        }
    }

    /**
     * reset the UI state
     */
    @Override
    public void downgradedToAudio() {
        Logger2.debug(TAG, "[call-fragment] downgradedToAudio()");
        runOnUiThread2(new Runnable() {
            @Override
            public void run() {
                // Call functions are refreshed first, then the video layout is removed, which also
                // takes away the call control on phones.
                refreshCallFunctions();
                removeVideoLayout();
            }
        });
    }

    /**
     * assign enabled state for visible call functions
     */
    @Override
    public void refreshCallFunctions() {
        Logger2.debug(TAG, "[call-fragment] refreshCallFunctions()");
        runOnUiThread2(new Runnable() {
            @Override
            public void run() {
                Call call = controller.getCurrentCall();
                // No current call or no view yet means nothing to refresh.
                if (call == null || controls == null) {
                    return;
                }

                boolean transferTalkFirst = controller.hasTransferTalkFirstCalls();
                // Mirrors the rule in onViewCreated, but here the new-call button is also enabled
                // only for an accepted call that is not remotely held, not a test call and not in
                // handover, and transfer is re-added only outside conferences.
                if (transferTalkFirst) {
                    // if available, hide add call & transfer buttons in favor of Cancel & Complete buttons
                    controls.removeVisibleButton(5);
                    controls.removeVisibleButton(9);
                    callControls.setVisibility(View.GONE);
                    transferCallControls.setVisibility(View.VISIBLE);
                } else {
                    // if not, unhide the add call button and enable it for an accepted call
                    controls.addVisibleButton(5);

                    boolean enabled = !call.isRemoteHold() && !call.isTestCall() && call.isAccepted();
                    enabled = enabled && !controller.isInHandover();
                    controls.setButtonEnabled(5, enabled);

                    // unhide the transfer button when not in conference
                    if (!call.isConference()) {
                        controls.addVisibleButton(9);
                    }
                    callControls.setVisibility(View.VISIBLE);
                    transferCallControls.setVisibility(View.GONE);
                }
                boolean hasBackgroundCalls = controller.hasBackgroundCalls();
                // CallFunctionManager updates the button model for this call, then the chat list
                // on tablets or the video list on phones; shouldShowOverflow below reads those
                // freshly updated lists.
                CallFunctionManager.getInstance().updateCallButtons(call, hasBackgroundCalls);
                if (controller.isTabletSpecific()) {
                    CallFunctionManager.getInstance().updateChatButtons(call, hasBackgroundCalls);
                } else {
                    CallFunctionManager.getInstance().updateVideoButtons(call, hasBackgroundCalls);
                }
                controls.layoutButtons();
                updateAudioSourceUI();
                if (shouldShowOverflow()) {
                    overflowButton.setVisibility(View.VISIBLE);
                } else {
                    overflowButton.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * @param call
     */
    @Override
    public void updateVideoLayout(final Call call) {
        Logger2.debug(TAG, "[call-fragment] updateVideoLayout()" + call.getId());
        runOnUiThread2(new Runnable() {
            @Override
            public void run() {
                // Shows video only for an accepted or early-media video call; any other state
                // removes the video layout, which also works when no video is shown.
                if (call.isVideo() && call.isAcceptedOrEarlyMedia()) {
                    Logger2.debug(TAG, "[call-fragment] sendShowVideoCallFragmentMessage()");
                    sendUiMessage(MSG_CHECK_VIDEO_FRAGMENT, MSGARG_SHOW_VIDEO_CALL_FRAGMENT);
                } else {
                    // safe anyway
                    removeVideoLayout();
                }
            }
        });
    }

    /**
     * @param call
     */
    @Override
    public void rebuildBackgroundCalls(final Call call) {
        Logger2.debug(TAG, "[call-fragment] rebuildBackgroundCalls()");
        runOnUiThread2(new Runnable() {
            @Override
            public void run() {
                // Tablets show no waiting call entry in this layout.
                if (controller.isTabletSpecific()) {
                    return;
                }

                // At most one entry: the layout is cleared and refilled with one item for the
                // given call, or hidden when the call is null.
                waitingCallsLayout.removeAllViews();
                if (call == null) {
                    waitingCallsLayout.setVisibility(View.GONE);
                } else {
                    CallBackgroundItemView itemView = new CallBackgroundItemView(waitingCallsLayout.getContext());
                    itemView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // The click reads an Integer call id from the item's tag and swaps to
                            // that call.
                            controller.swapCalls(controller.getCall((Integer) v.getTag()));
                        }
                    });
                    itemView.bindCall(call);
                    waitingCallsLayout.addView(itemView);
                    waitingCallsLayout.setVisibility(View.VISIBLE);
                }
                // The phone call control receives the same call, or null to clear its entry.
                updateVideoBackgroundCalls(call);
            }
        });
    }

    /**
     * removes the overflow menu and shows the call control
     */
    @Override
    public void videoStarted() {
        Logger2.debug(TAG, "[call-fragment] videoStarted()");
        // Queued as remove-overflow then show-call-control; the control's view mode is decided
        // when the message is handled, not now.
        sendUiMessage(MSG_CHECK_OVERFLOW, MSGARG_REMOVE_OVERFLOW_MENU);
        sendUiMessage(MSG_CHECK_VIDEO, MSGARG_SHOW_CALL_CONTROL);
    }


    // ================================================================================================
    // V I D E O C A L L C A L L B A C K S
    // ================================================================================================

    /**
     * does not need to react
     */
    @Override
    public void onVideoStarted() {
        // nothing to do...
    }

    /**
     * does not need to react
     */
    @Override
    public void onVideoStopped() {
        // nothing to do
    }


    /**
     * show the overflow menu (more options).
     */
    private void sendShowOverflowMenu() {
        Logger2.debug(TAG, "[call-fragment] sendShowOverflowMenu()");
        // These senders only queue a message; the actual work happens later in processMessage,
        // possibly after onResume.
        sendUiMessage(MSG_CHECK_OVERFLOW, MSGARG_SHOW_OVERFLOW_MENU);
    }

    /**
     * remove the overflow menu.
     */
    private void sendRemoveOverflowMenu() {
        Logger2.debug(TAG, "[call-fragment] sendRemoveOverflowMenu()");
        sendUiMessage(MSG_CHECK_OVERFLOW, MSGARG_REMOVE_OVERFLOW_MENU);
    }

    /**
     * show the various audio sources.
     */
    private void sendShowAudioSourcesFragment() {
        Logger2.debug(TAG, "[call-fragment] sendShowAudioSourcesFragment()");
        sendUiMessage(MSG_CHECK_AUDIO_SOURCE, MSGARG_SHOW_AUDIO_SOURCES);
    }

    /**
     * remove the audio sources menu.
     */
    private void sendRemoveAudioSourcesFragment() {
        Logger2.debug(TAG, "[call-fragment] sendRemoveAudioSourcesFragment()");
        sendUiMessage(MSG_CHECK_AUDIO_SOURCE, MSGARG_REMOVE_AUDIO_SOURCES);
    }

    /**
     * show the call control
     */
    private void sendShowCallControl() {
        Logger2.debug(TAG, "[call-fragment] sendShowCallControl()");
        sendUiMessage(MSG_CHECK_VIDEO, MSGARG_SHOW_CALL_CONTROL);
    }

    /**
     * detach the call control
     */
    private void sendDetachCallControl() {
        Logger2.debug(TAG, "[call-fragment] sendDetachCallControl()");
        sendUiMessage(MSG_CHECK_VIDEO, MSGARG_DETACH_CALL_CONTROL);
    }

    /**
     * remove the call control
     */
    private void sendRemoveCallControlMessage() {
        Logger2.debug(TAG, "[call-fragment] sendRemoveCallControlMessage()");
        sendUiMessage(MSG_CHECK_VIDEO, MSGARG_REMOVE_CALL_CONTROL);
    }

    /**
     * @param msgID  the message type
     * @param msgArg the message argument
     */
    private void sendUiMessage(int msgID, int msgArg) {
        // Message.obtain takes a message from the global pool; what carries the type and arg1 the
        // action, both read back in processMessage.
        Message uiMsg = Message.obtain();
        uiMsg.what = msgID;
        uiMsg.arg1 = msgArg;
        messageHandler.sendMessage(uiMsg);
    }

    /**
     * dismisses the audio sources dialog
     */
    private void removeAudioSourcesFragment() {
        Logger2.debug(TAG, "[call-fragment] removeAudioSourcesFragment()");
        runOnUiThread2(new Runnable() {
            @Override
            public void run() {
                // Clearing the field lets the next show message build a fresh dialog.
                if (audioRouteDialog != null) {
                    audioRouteDialog.dismiss();
                    audioRouteDialog = null;
                }
            }
        });
    }

    /**
     * dismisses the overflow menu
     */
    private void removeCallOverflow() {
        Logger2.debug(TAG, "[call-fragment] removeCallOverflow()");
        runOnUiThread2(new Runnable() {
            @Override
            public void run() {
                // Clearing the field lets the next show message build a fresh menu.
                if (overflowFragment != null) {
                    overflowFragment.dismiss();
                    overflowFragment = null;
                }
            }
        });
    }


    // ================================================================================================
    // O T H E R C A L L B A C K S
    // ================================================================================================

    /**
     * processes the UI messages and manipulates the displayed layouts accordingly.
     */
    private DeferredMessageHandler messageHandler = new DeferredMessageHandler() {

        /**
         * @param message {@inheritDoc}
         */
        @Override
        protected final void processMessage(Message message) {
            Logger2.debug(TAG, "[call-fragment] processMessage() type " + message.arg1 + " what " + message.what);
            final int messageArgument = message.arg1;
            // Dispatch is on what first, then arg1; any unknown combination falls through and does
            // nothing. Each branch that touches views or fragments wraps its work for
            // runOnUiThread2.
            if (MSG_CHECK_VIDEO_FRAGMENT == message.what) {
                if (MSGARG_SHOW_VIDEO_CALL_FRAGMENT == messageArgument) {
                    Logger2.debug(TAG, "[call-fragment] showVideoCallFragment()");
                    runOnUiThread2(new Runnable() {
                        @Override
                        public void run() {
                            // Phones allow rotation with SCREEN_ORIENTATION_USER while video is
                            // shown and are locked to portrait again on removal; tablets keep
                            // their orientation.
                            if (!controller.isTablet()) {
                                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                            }
                            // Re-adds the fragment if an earlier remove message took it away; the
                            // video starts only if the current call is still accepted or in early
                            // media when this runs.
                            ensureVideoFragment();
                            voiceCallLayout.setVisibility(View.GONE);
                            VideoSurfaceFragment videoSurfaceFragment = getVideoFragment();
                            Call currentCall = controller.getCurrentCall();
                            if (videoSurfaceFragment != null && currentCall != null && currentCall.isAcceptedOrEarlyMedia()) {
                                videoSurfaceFragment.showVideo();
                            }
                        }
                    });
                    return;
                } else if (MSGARG_REMOVE_VIDEO_CALL_FRAGMENT == messageArgument) {
                    Logger2.debug(TAG, "[call-fragment] removeVideoCallFragment()");
                    runOnUiThread2(new Runnable() {
                        @Override
                        public void run() {
                            voiceCallLayout.setVisibility(View.VISIBLE);
                            if (!controller.isTablet()) {
                                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            }

                            FragmentManager fm = getChildFragmentManager();
                            Fragment videofragment = fm.findFragmentByTag("VIDEO_CALL_FRAGMENT");
                            if (videofragment != null) {
                                // After removal, the next show goes through ensureVideoFragment
                                // and gets a new fragment.
                                fm.beginTransaction().remove(videofragment).commitNowAllowingStateLoss();
                            }

                        }
                    });
                    return;
                }
            } // end of video call fragments
            else if (MSG_UPDATE_SECURITY_FRAGMENT == message.what) {
                // The security update runs directly on the handler, without a Runnable.
                updateSecurityControls();
                return;
            } else if (MSG_CHECK_OVERFLOW == message.what) {
                if (MSGARG_SHOW_OVERFLOW_MENU == messageArgument) {
                    Logger2.debug(TAG, "[call-fragment] showCallOverflow()");
                    runOnUiThread2(new Runnable() {
                        @Override
                        public void run() {
                            // A second show while the menu is open is ignored.
                            if (overflowFragment != null) {
                                return;
                            }
                            FragmentManager fragmentManager = getChildFragmentManager();
                            overflowFragment = new CallOverflowFragment();
                            Bundle b = new Bundle();
                            // Placement: on tablets with an attached control that has a view, the
                            // menu anchors at the top at that view's window y plus half the bottom
                            // bar height, e.g. y 900 with a 120 px bar gives LOC_OFFSET 960;
                            // otherwise it anchors at the bottom with bottom_overflow_offset.
                            boolean isChat = controller.isTabletSpecific();
                            b.putBoolean("SHOW_VOICE_CONTROL", isChat);
                            if (isChat) {
                                int arrowXOffset = 0;
                                CallControlFragment fragment = getCallControlFragment();
                                if (fragment != null && fragment.getView() != null && !fragment.isDetached()) {
                                    int[] location = new int[2];
                                    fragment.getView().getLocationInWindow(location);
                                    b.putBoolean("LOC_TOP", true);
                                    arrowXOffset = UiUtils.getPixelOffset(getActivity(), ResourceIds.Dimen.bottom_bar_height) / 2;
                                    b.putInt("LOC_OFFSET", location[1] + arrowXOffset);
                                } else {
                                    b.putBoolean("LOC_TOP", false);
                                    b.putInt("LOC_OFFSET", UiUtils.getPixelOffset(getActivity(), ResourceIds.Dimen.bottom_overflow_offset));
                                }
                            } else {
                                b.putBoolean("LOC_TOP", false);
                                b.putInt("LOC_OFFSET", UiUtils.getPixelOffset(getActivity(), ResourceIds.Dimen.bottom_overflow_offset));
                            }
                            overflowFragment.setArguments(b);
                            // The menu receives this fragment along with its arguments before
                            // being shown in the child manager.
                            overflowFragment.setCallFragment(CallFragment.this);
                            overflowFragment.show(fragmentManager, "CALL_OVERFLOW_FRAGMENT");
                        }
                    });
                    return;
                } else if (MSGARG_REMOVE_OVERFLOW_MENU == messageArgument) {
                    removeCallOverflow();
                    return;
                }
            } // audio source menu
            else if (MSG_CHECK_AUDIO_SOURCE == message.what) {
                if (MSGARG_SHOW_AUDIO_SOURCES == messageArgument) {
                    Logger2.debug(TAG, "[call-fragment] showAudioSourcesFragment()");
                    runOnUiThread2(new Runnable() {
                        @Override
                        public void run() {
                            if (audioRouteDialog != null) {
                                return;
                            }
                            FragmentManager fm = getChildFragmentManager();
                            // The audio route dialog uses the same placement rule as the overflow
                            // menu and reports choices through MenuListener to onItemSelected.
                            audioRouteDialog = AudioRouteDialog.newInstance(CallFragment.this);
                            // handle location options (tablet only)
                            Bundle b = new Bundle();
                            if (CallController.getInstance().isTabletSpecific()) {
                                CallControlFragment fragment = getCallControlFragment();
                                if (fragment != null && fragment.getView() != null && !fragment.isDetached()) {
                                    int[] location = new int[2];
                                    fragment.getView().getLocationInWindow(location);
                                    b.putBoolean("LOC_TOP", true);
                                    int arrowXOffset = UiUtils.getPixelOffset(getActivity(), ResourceIds.Dimen.bottom_bar_height) / 2;
                                    b.putInt("LOC_OFFSET", location[1] + arrowXOffset);
                                } else {
                                    b.putBoolean("LOC_TOP", false);
                                    b.putInt("LOC_OFFSET", UiUtils.getPixelOffset(getActivity(), ResourceIds.Dimen.bottom_overflow_offset));
                                }
                            } else {
                                b.putBoolean("LOC_TOP", false);
                                b.putInt("LOC_OFFSET", UiUtils.getPixelOffset(getActivity(), ResourceIds.Dimen.bottom_overflow_offset));
                            }
                            audioRouteDialog.setArguments(b);
                            audioRouteDialog.show(fm, "AUDIO_SOURCES_FRAGMENT");
                        }
                    });
                    return;
                } else if (MSGARG_REMOVE_AUDIO_SOURCES == messageArgument) {
                    removeAudioSourcesFragment();
                    return;
                }
            } // call control
            else if (MSG_CHECK_VIDEO == message.what) {
                if (MSGARG_DETACH_CALL_CONTROL == messageArgument) {
                    detachCallControl();
                    return;
                } else if (MSGARG_REMOVE_CALL_CONTROL == messageArgument) {
                    removeCallControl();
                    return;
                } else if (MSGARG_SHOW_CALL_CONTROL == messageArgument) {
                    // The view mode is read when the message is handled, so a video mode change
                    // after queueing is respected.
                    showCallControl(!isVideoModeActive());
                    return;
                }
            } // end of message queing
        }

        @Override
        protected final boolean shouldQueue(Message msg) {
            // Every message is eligible for queueing, so none bypasses the pause and resume queue.
            return true;
        }
    };

    /**
     * @param isOnHold {@inheritDoc}
     */
    @Override
    public void onCallStatusCallingOrRinging(final boolean isOnHold, final Call call) {
        Logger2.debug(TAG, "[call-fragment] onCallStatusCallingOrRinging()" + call.getId());

        runOnUiThread2(new Runnable() {
            @Override
            public void run() {
                // All popups, dialpad included, close and functions refresh before the header is
                // filled from the call.
                dismissPopupWindows(true);
                refreshCallFunctions();

                displayNameText.setText(call.getDisplayName());
                if (controller.isInHandover()) {
                    displayMobileText.setText(String.format(getString(ResourceIds.String.handover_message), call.getDisplayNumber()));
                } else {
                    displayMobileText.setText(call.getDisplayNumber());
                }

                // Hold is disabled with its default label and call functions stay off until the
                // call is in progress.
                updateHoldUi(false, ResourceIds.String.btn_call_hold_value, false);
                updateCallFunctionsUIControls(false);

                controls.layoutButtons();

                // isOnHold selects the calling text, otherwise ringing; the clock stays hidden
                // either way.
                if (isOnHold) {
                    statusText.setText(ResourceIds.String.callingnull);
                } else {
                    statusText.setText(ResourceIds.String.ringing);
                }

                statusText.setVisibility(View.VISIBLE);
                clockText.setVisibility(View.GONE);
            }
        });
    }

    /**
     * @param call {@inheritDoc}
     */
    @Override
    public void onCallStatusEarlyMedia(final Call call) {
        Logger2.debug(TAG, "[call-fragment] onCallStatusEarlyMedia()");
        runOnUiThread2(new Runnable() {
            @Override
            public void run() {
                // Functions stay disabled during early media; a video call also queues the video
                // fragment and refreshes call functions.
                updateCallFunctionsUIControls(false);
                controls.layoutButtons();
                if (call.isVideo()) {
                    Logger2.debug(TAG, "[call-fragment] sendShowVideoCallFragmentMessage()");
                    sendUiMessage(MSG_CHECK_VIDEO_FRAGMENT, MSGARG_SHOW_VIDEO_CALL_FRAGMENT);
                    refreshCallFunctions();
                }
            }
        });
    }

    /**
     * @param isOnHold
     * @param atsticky
     */
    @Override
    public void onCallStatusIncall(final boolean isOnHold, final boolean atsticky) {
        Logger2.debug(TAG, "[call-fragment] onCallStatusIncall()");
        runOnUiThread2(new Runnable() {
            @Override
            public void run() {
                // The dialpad stays open while the call is on hold; otherwise all popups close.
                dismissPopupWindows(!isOnHold);
                refreshCallFunctions();
                updateHoldUi(true, ResourceIds.String.btn_call_hold_value, false);
                updateCallFunctionsUIControls(true);
                updateCallSpeakerphoneControls(true);

                controls.layoutButtons();

                // Only when atsticky is set does the status text give way to the clock, starting
                // from call_duration_init.
                if (atsticky) {
                    statusText.setText("");
                    statusText.setVisibility(View.GONE);
                    clockText.setVisibility(View.VISIBLE);
                    clockText.setText(ResourceIds.String.call_duration_init);
                }
            }
        });
    }

    /**
     * @param isRemote
     */
    @Override
    public void onCallStatusHold(final boolean isRemote) {
        Logger2.debug(TAG, "[call-fragment] onCallStatusHold() isRemote:" + isRemote);
        runOnUiThread2(new Runnable() {
            @Override
            public void run() {
                dismissPopupWindows(true);
                refreshCallFunctions();

                // Remote hold disables the hold button; local hold keeps it enabled as resume.
                if (isRemote) {
                    updateHoldUi(false, ResourceIds.String.onhold_uppercase, true);
                } else {
                    updateHoldUi(true, ResourceIds.String.btn_call_resume_value, true);
                }

                // The status shows the on-hold text and the clock hides; call functions are
                // disabled while the speaker stays enabled.
                statusText.setText(ResourceIds.String.onhold_uppercase);
                statusText.setVisibility(View.VISIBLE);
                clockText.setVisibility(View.GONE);
                updateCallFunctionsUIControls(false);
                updateCallSpeakerphoneControls(true);
                // layout it again after the last state. Because otherwise there are artifacts
                controls.layoutButtons();
            }
        });
    }

    /**
     * updates the UI for a call in handover
     */
    @Override
    public void onCallStatusHandover() {
        Logger2.debug(TAG, "[call-fragment] onCallStatusHandover()");
        runOnUiThread2(new Runnable() {
            @Override
            public void run() {
                dismissPopupWindows(true);
                refreshCallFunctions();

                // Hold is disabled without changing its label, since 0 keeps it.
                updateHoldUi(false, 0, false);
                updateCallFunctionsUIControls(false);
                updateCallSpeakerphoneControls(false);

                controls.layoutButtons();

                // append the message
                String numberString = displayMobileText.getText().toString();
                // The handover message wraps whatever the number line shows at this moment.
                displayMobileText.setText(String.format(getString(ResourceIds.String.handover_message), numberString));
            }
        });

    }

    /**
     * updates the UI for a resumed call
     */
    @Override
    public void onCallStatusResume() {
        Logger2.debug(TAG, "[call-fragment] onCallStatusResume()");
        runOnUiThread2(new Runnable() {
            @Override
            public void run() {
                dismissPopupWindows(true);
                refreshCallFunctions();

                // Resume enables hold with its hold label, hides the status text, shows the clock
                // and re-enables functions and speaker.
                updateHoldUi(true, ResourceIds.String.btn_call_hold_value, false);
                statusText.setText("");
                statusText.setVisibility(View.GONE);
                clockText.setVisibility(View.VISIBLE);

                updateCallFunctionsUIControls(true);
                updateCallSpeakerphoneControls(true);
                // layout it again after the last state. Because otherwise there are artifacts
                controls.layoutButtons();
            }
        });

    }

    /**
     * disables the call functions once the end of the call is requested
     */
    @Override
    public void onCallStatusEndRequested() {
        Logger2.debug(TAG, "[call-fragment] onCallStatusEndRequested()");
        runOnUiThread2(new Runnable() {
            @Override
            public void run() {
                dismissPopupWindows(true);
                refreshCallFunctions();

                // Functions, speaker and hold are all disabled; -1 keeps the hold label.
                updateCallFunctionsUIControls(false);
                updateCallSpeakerphoneControls(false);
                updateHoldUi(false, -1, false);
                controls.layoutButtons();
            }
        });

    }

    /**
     * updates the unread chat message badge
     */
    public final void updateChatBadge() {
        // The count is read before posting, so the Runnable shows the value at the time of the
        // call.
        final int messageCount = controller.getMessageCount();
        runOnUiThread2(new Runnable() {
            @Override
            public void run() {
                String currentDescription = "";
                // badgeText is null before onViewCreated; then only the call control is updated.
                if (badgeText != null) {
                    badgeText.setText(String.valueOf(messageCount));
                    if (messageCount > 0) {
                        badgeText.setVisibility(View.VISIBLE);
                    } else {
                        badgeText.setVisibility(View.INVISIBLE);
                    }
                    // The accessibility text adds a newline and the unread count phrase, singular
                    // for 1 and plural otherwise; with 0 only the base label remains.
                    if (messageCount > 0) {
                        currentDescription += "\n";
                        currentDescription += getString(ResourceIds.String.accessibility_count_unread_items, Integer.toString(messageCount), messageCount == 1 ? getString(ResourceIds.String.accessibility_chat) : getString(ResourceIds.String.accessibility_chats));
                    }
                    chatLayout.setContentDescription(getString(ResourceIds.String.accessibility_chatlist) + currentDescription);
                }
                CallControlFragment fragment = getCallControlFragment();
                if (fragment != null) {
                    fragment.setAudioRoute(messageCount);
                }
            }
        });
    }

    @Override
    public void dismissCallDialogs() {
        // Closes every tracked dialog and clears its field, so later calls do nothing.
        if (pendingDialog != null) {
            pendingDialog.dismiss();
            pendingDialog = null;
        }

        removeVideoAcceptDialog();

        if (transferOptionsDialog != null) {
            transferOptionsDialog.dismiss();
            transferOptionsDialog = null;
        }

        // The keyboard is hidden before this dialog closes, since its edit text may hold the
        // keyboard.
        if (transferToMobileDialog != null) {
            hideKeyboard();
            transferToMobileDialog.dismiss();
            transferToMobileDialog = null;
        }
    }

    /**
     * Called by the pager before this page is removed: no more call events reach this fragment,
     * and its dialogs and popups are closed.
     */
    public final void release() {
        controller.removeCallEventsListener(this);
        dismissCallDialogs();
        dismissPopupWindows(true);
    }

    @Override
    protected final View getFocusView() {
        // no view of this fragment takes the focus
        return null;
    }

    @Override
    public final void refreshFocus() {
        // Only invalidates the activity's options menu, and does nothing without an activity.
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * @param enabledFlag whether the call functions may be enabled
     */
    private void updateCallFunctionsUIControls(boolean enabledFlag) {
        Logger2.debug(TAG, "[call-fragment] updateCallFunctionsUIControls() " + enabledFlag);
        boolean isHandover = controller.isInHandover();
        // Handover forces enabledFlag off.
        enabledFlag = enabledFlag && !isHandover;
        int callState = controller.getCallState();
        // holdEnabled is true outside handover when the call state is 2 or 3 or enabledFlag holds;
        // e.g. state 2 with enabledFlag false still enables merge (7), new conference (8),
        // transfer (9) and conference (10).
        boolean holdEnabled = !isHandover
                && (callState == 2
                || callState == 3
                || enabledFlag);

        controls.setButtonEnabled(0, enabledFlag);
        Call call = controller.getCurrentCall();
        // enable video only when there is no test call/uvs audio call selected
        boolean isUvsTestCall = call != null && call.isTestCall();
        boolean isUvsAudioCall = call != null && call.isConference() && controller.isUvsAudioEnabled() && !controller.isUvsVideoEnabled();
        boolean isAccepted = call != null && call.isAccepted();
        // Add video (3) is off for UVS audio conferences and for outgoing calls to the user's own
        // room number while UVS video is off; test calls instead follow the configuration's add
        // video setting.
        String ownRoomNumber = controller.getMyRoomInfoData().getNumber();
        boolean ownRoomIsOutgoing = call != null && call.isOutgoing() && call.getOriginalDialedNumber().equals(ownRoomNumber) && !controller.isUvsVideoEnabled();
        if (isUvsTestCall) {
            // test call: the add video setting from configuration must be enabled
            controls.setButtonEnabled(3, enabledFlag && controller.getUCConfiguration().isAddVideoEnabled());
        } else {
            controls.setButtonEnabled(3, enabledFlag && !isUvsAudioCall && !ownRoomIsOutgoing);
        }
        // The dialpad (4) is also enabled during early media, but never in handover.
        boolean dialpadEnabled = !isHandover && (enabledFlag || (call != null && call.isEarlyMedia()));
        controls.setButtonEnabled(4, dialpadEnabled);

        // New call (5) is enabled in state 4 or whenever hold is enabled, except for test calls
        // and handover; swap (6) only needs an accepted call.
        controls.setButtonEnabled(5, (callState == 4 || holdEnabled) && !isUvsTestCall && !isHandover);
        controls.setButtonEnabled(7, holdEnabled);
        controls.setButtonEnabled(8, holdEnabled);
        controls.setButtonEnabled(9, holdEnabled && !isUvsTestCall);
        controls.setButtonEnabled(10, holdEnabled && !isUvsTestCall);
        controls.setButtonEnabled(6, isAccepted);
        // Transfer complete needs talk-first calls, an accepted call, no handover and state 2 or
        // 3; the same flag drives setCallEnabled on an attached call control.
        boolean enabled = controller.hasTransferTalkFirstCalls() && isAccepted && !isHandover && (callState == 2 || callState == 3);
        transferCompleteButton.setEnabled(enabled);
        CallControlFragment callcontrol = getCallControlFragment();
        if (callcontrol != null && !callcontrol.isDetached()) {
            callcontrol.setMuteEnabled(enabledFlag);
            callcontrol.setHoldEnabled(enabledFlag);
            // enable/disable video capture if button can be enabled/disabled
            callcontrol.setVideoMode(enabledFlag && !isUvsAudioCall && !ownRoomIsOutgoing);
            callcontrol.setSpeakerMode(enabledFlag);
            callcontrol.setSwapCameraEnabled(enabledFlag);
            callcontrol.setCallEnabled(enabled);
        }
    }

    /**
     * enables or disables the speakerphone controls and shows the speaker state.
     */
    private void updateCallSpeakerphoneControls(boolean enabledFlag) {
        Logger2.debug(TAG, "[call-fragment] updateSpeakerphoneControls() " + enabledFlag);
        // The speaker button (2) is enabled by the flag and selected from the controller's speaker
        // state; the call control's hold enablement follows the same flag.
        controls.setButtonEnabled(2, enabledFlag);
        controls.setButtonSelected(2, controller.getSpeakerOn());
        CallControlFragment callcontrol = getCallControlFragment();
        if (callcontrol != null) {
            callcontrol.setHoldEnabled(enabledFlag);
        }
    }

    /**
     * requests showing the video call fragment
     */
    private void updateCallFunctionsUIControlsVideo() {
        Logger2.debug(TAG, "[call-fragment] sendShowVideoCallFragmentMessage()");
        sendUiMessage(MSG_CHECK_VIDEO_FRAGMENT, MSGARG_SHOW_VIDEO_CALL_FRAGMENT);
    }

    /**
     * @param call the background call or null
     */
    private void updateVideoBackgroundCalls(Call call) {
        Logger2.debug(TAG, "[call-fragment] updateVideoBackgroundCalls()");
        CallControlFragment callcontrol = getCallControlFragment();
        // Only the phone variant of the call control shows background calls; null is passed
        // through to clear its entry.
        if (callcontrol != null && callcontrol instanceof PhoneCallControlFragment) {
            ((PhoneCallControlFragment) callcontrol).addCall(call);
        }
    }

    /**
     * Copies call and audio route state into the call control's Bundle under fixed keys, used on
     * creation and before every reattach or reset, so the control starts from the current state.
     * Phones also get the unread chat count; on tablets that key is not written, so a reused
     * Bundle keeps any earlier value.
     */
    private void fillCallArguments(Call call, Bundle arguments) {
        arguments.putBoolean("isOnHold", call.isOnHold());
        arguments.putBoolean("isRemoteHold", call.isRemoteHold());
        arguments.putBoolean("isMuted", call.isMuted());
        arguments.putBoolean("isSpeakerOn", controller.getSpeakerOn());
        arguments.putBoolean("hasBluetooth", controller.isBluetoothDeviceAvailable());
        arguments.putBoolean("isBluetooth", controller.isAudioThroughBluetooth());
        arguments.putBoolean("hasTransferTalkFirst", controller.hasTransferTalkFirstCalls());
        arguments.putBoolean("isTestCall", call.isTestCall());
        arguments.putBoolean("isEarlyMEdia", call.isEarlyMedia());
        arguments.putBoolean("EXTRA_CAN_ADD_VIDEO", controller.canAddVideo());
        arguments.putBoolean("EXTRA_HAS_CALL_SECURITY", controller.hasCallSecurity());
        if (!controller.isTabletSpecific()) {
            arguments.putInt("EXTRA_CHAT_MESSAGE_COUNT", controller.getMessageCount());
        }
    }

    /**
     * Implemented by the parent fragment that hosts the call fragment and its call control.
     */
    public interface CallFragmentHost {
        /**
         * set the video mode
         *
         * @param videoEnabled
         */
        void setVideoMode(boolean videoEnabled);

        /**
         * called before the call control fragment gets detached
         */
        void onCallControlDetaching();

        /**
         * refresh the layout of the parent
         */
        void refreshParentLayout();

        /**
         * @return the flag to tell if video is enabled
         */
        boolean isVideoMode();

        /**
         * @return true when the chat page is the current page
         */
        boolean isChatSelected();

        /**
         * show or hide the page indicator
         */
        void setPageIndicatorVisible(boolean visible);

        /**
         * update the page indicator for the tablet layout
         */
        void updateIndicatorForTablet();

        /**
         * update the page indicator once a call was accepted
         */
        void updateIndicatorForAcceptedCall();
    }

}
