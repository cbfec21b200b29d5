/*
 * Runs the dialer screen: a digits field, a dialpad, voice and video buttons, a voip label and an
 * overflow menu, most of them wired to a small listener class that reads this fragment's
 * package-visible fields. The int mode is read by those listeners: 1 when idle, 2 while a current
 * call is neither null nor on hold, and 3 in chooser mode, where digits go to the in-call handler
 * instead of starting a call. updateControls recomputes mode and button state, and it clears the
 * digits when mode changes. onClear stores non-empty digits as the last dialed number except in
 * mode 2.
 */
package com.welmelin.android.common.calllog;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.activity.view.Dialpad;
import com.belrito.android.common.activity.view.TintableImageView;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.config.AccountSettings;
import com.belrito.android.common.config.AppPreferences;
import com.belrito.android.common.listeners.InCallDigitsHandler;
import com.belrito.android.helpers.ButtonDrawables;
import com.belrito.android.support.Logger2;
import com.welmelin.android.common.display.CommonUtils;
import com.welmelin.android.common.display.PresenceUtils;

import org.belrito.common.resources.ResourceIds;
import org.belrito.common.application.ClientCommonApplication;

import uk.co.hihi.connect.R;

public class DialerFragment extends Fragment implements View.OnClickListener, RoomsListener {

    static final String TAG = Logger2.tagFor(DialerFragment.class);

    LinearLayout dialpadSwitch;
    RelativeLayout dialpadLayout;
    RelativeLayout menuOverflowOverlay;
    // 1: no call, 2: in call, 3: chooser
    int mode = 1;
    private Dialpad dialpad;
    CallHelper callHelper;
    /**
     * Set to the hosting activity in onCreate; digits in chooser mode are handed over through it.
     */
    InCallDigitsHandler inCallHandler;
    /**
     * Null until the first onCreateView. updateControls returns early while it is null, and
     * onCreateView reads it to carry typed text over when the view is rebuilt.
     */
    EditText digitsText;

    private ImageButton voiceButton;
    private View videoButton;
    private TintableImageView menuOverflow;
    private TextView voipModeLabel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host is assumed to be MainActivity; any other host throws ClassCastException here.
        MainActivity ma = (MainActivity) getActivity();

        inCallHandler = ma;

        // This is only the starting mode: the updateControls call in onCreateView can move mode 1
        // to 2 when a call is active.
        if(((MainActivity) getActivity()).isChooserMode()){
            mode = 3;
        }
        else {
            mode = 1;
        }
        // Needed for onPrepareOptionsMenu to be called, and that method closes the overflow menu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialer_activity, container, false);

        final LinearLayout dialActionsLayout = (LinearLayout) view.findViewById(R.id.dial_actions);
        dialActionsLayout.setBackground(ButtonDrawables.getSeparatorDrawable(getActivity()));

        dialpadSwitch =  (LinearLayout) view.findViewById(R.id.dialpadSwitch);
        dialpadSwitch.setBackground(ButtonDrawables.getPrimaryButtonDrawable(getContext()));
        dialpadLayout = (RelativeLayout) view.findViewById(R.id.dialpadLayout);

        // The switch and the layout listener share dialpadLayout and dialpadSwitch. The layout
        // listener picks one of them by height, and a click on the switch brings the dialpad back.
        dialpadSwitch.setOnClickListener(new DialpadSwitchClickListener(this));
        view.addOnLayoutChangeListener(new DialerLayoutChangeListener(this));


        // If this fragment instance outlives its view, the old field's text is copied before
        // digitsText is rebound. It is restored below with the caret at the end.
        String tmpDigits = null;
        if (digitsText != null) {
            tmpDigits = new String(digitsText.getText().toString());
        }

        digitsText = (EditText) view.findViewById(R.id.digitsText);
        digitsText.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
        digitsText.setLongClickable(true);
        digitsText.setTextIsSelectable(true);
        // Keeps the system keyboard from opening on focus, so input comes from the dialpad; the
        // method exists only from API 21.
        if(21 <= Build.VERSION.SDK_INT) {
            digitsText.setShowSoftInputOnFocus(false);
        }
        digitsText.setOnFocusChangeListener(new DigitsFocusListener(this));

        if( tmpDigits != null){
            digitsText.setText(tmpDigits);
            digitsText.setSelection(tmpDigits.length());
        }

        digitsText.setOnKeyListener(new DigitsKeyListener(this));

        dialpad = (Dialpad) view.findViewById(R.id.dialPad);
        dialpad.setListener(new DialpadKeyListener(this));

        // Moving focus up from the top dialpad row lands on the digits field.
        dialpad.findViewById(ResourceIds.Id.button1).setNextFocusUpId(R.id.digitsText);
        dialpad.findViewById(ResourceIds.Id.button2).setNextFocusUpId(R.id.digitsText);
        dialpad.findViewById(ResourceIds.Id.button3).setNextFocusUpId(R.id.digitsText);

        final View deleteButton = view.findViewById(R.id.deleteButton);
        deleteButton.setBackground(ButtonDrawables.getRoundedButtonDrawable(view.getContext()));
        deleteButton.setOnClickListener(new DeleteClickListener(this));
        deleteButton.setOnLongClickListener(new DeleteLongClickListener(this));

        menuOverflow = (TintableImageView) view.findViewById(R.id.menuOverflow);
        menuOverflow.setBackground(ButtonDrawables.getRoundedButtonDrawable(view.getContext()));

        callHelper = new CallHelper(getActivity());

        voipModeLabel = (TextView)view.findViewById(R.id.voip_mode_label);
        // The label is shown, and its text set, only when voip mode is both supported and
        // switchable for the account. refreshVoipMode updates the text later.
        if(ClientCommonApplication.getInstance().isVoipModeSupported() && ClientCommonApplication.getInstance().getAccountSettings().isVoipModeSwitchEnabled()) {
            voipModeLabel.setVisibility(View.VISIBLE);
            updateVoipLabel();
        }
        else {
            voipModeLabel.setVisibility(View.GONE);
        }

        /*
         * Dialpad: Voice Call Button
         */
        voiceButton = (ImageButton) view.findViewById(R.id.voice_button);
        // The voice and video buttons share this fragment's onClick, which tells them apart by
        // view id.
        voiceButton.setOnClickListener(this);

        voiceButton.setOnLongClickListener(new VoiceLongClickListener(this));

        Drawable voiceDrawable = PresenceUtils.getPresenceDrawable(R.drawable.dialpad_voice_regular,R.color.CallButtonReverse);
        voiceButton.setImageDrawable(voiceDrawable);

        /*
         * Dialpad: Video Call Button
         */
        videoButton = (View) view.findViewById(R.id.video_button);
        videoButton.setOnClickListener(this);
        videoButton.setBackground(ButtonDrawables.getRoundedButtonDrawable(view.getContext()));


        menuOverflowOverlay = (RelativeLayout) view.findViewById(R.id.menuOverflowFragmentOverlay);
        // Starts hidden and is shown only while the overflow menu is open.
        menuOverflowOverlay.setVisibility(View.GONE);
        menuOverflowOverlay.setOnClickListener(new OverflowOverlayClickListener(this));

        menuOverflow.setOnClickListener(new OverflowMenuClickListener(this));

        // Sets button state for the current call. For example, mode 1 with a call that is active
        // and not on hold becomes 2, and any restored digits are stored as last dialed and
        // cleared.
        updateControls(mode == 3);

        return view;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Any options menu preparation closes the dialpad overflow menu first.
        hideOverflowMenu();
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        updateMessageIndicator();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onRoomsShown();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause() {
        // The overflow menu is removed on every pause, so it is closed when the screen comes back.
        hideOverflowMenu();
        super.onPause();
    }

    /**
     * Fade digits
     */
    final public void fadeDigits() {
        if (digitsText != null) {
            // A 250 ms fade out plus one reversed repeat gives a blink of about 500 ms that ends
            // fully visible.
            Animation fadeOut = new AlphaAnimation(1, 0);  // Change alpha
            // from
            // fully
            // visible
            // to
            // invisible
            fadeOut.setDuration(250);
            fadeOut.setInterpolator(new LinearInterpolator()); // do not alter
            // animation
            // rate
            fadeOut.setRepeatCount(1); // Repeat animation 1 time
            fadeOut.setRepeatMode(Animation.REVERSE);
            digitsText.startAnimation(fadeOut);
        }
    }

    /**
     * Enters (true) or leaves chooser mode, in which the digits are handed to the main screen.
     */
    final public void setChooserMode(boolean chooser) {
        // Mode is set before updateControls is called. Entering chooser mode therefore keeps the
        // digits, because newMode equals mode. Leaving it clears them only if a live call makes
        // the new mode 2.
        mode = chooser ? 3 : 1;
        updateControls(chooser);
    }

    /**
     * The calls changed (from any thread): the buttons are updated on the UI thread.
     */
    final public void refreshCalls() {
        if (getActivity() != null) {
            // Does nothing once the fragment is detached. The posted task reads mode when it runs,
            // not when it was posted.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateControls(mode == 3);
                }
            });
        }
    }

    /**
     * Update the visible status of controls (buttons and text) based on currently active call
     *
     * @param inCall true for chooser mode
     */
    final public void updateControls(boolean inCall) {
        // Before the first view exists the buttons are unset too, so nothing is updated.
        if (digitsText == null) {
            return;
        }

        // Outside chooser mode, no call or a held call gives mode 1 with both buttons enabled. An
        // active call that is not on hold gives mode 2 with both buttons disabled at half alpha.
        int newMode = 1;
        if (inCall) {
            newMode = 3;
            menuOverflow.setVisibility(View.INVISIBLE);
            videoButton.setVisibility(View.INVISIBLE);
            voiceButton.setEnabled(true);
            voiceButton.setAlpha(1.0f);

            // With live digit entry each key already sends the digits, so the voice button is
            // hidden in chooser mode.
            if (ClientCommonApplication.getInstance().isLiveDigitEntryEnabled()) {
                voiceButton.setVisibility(View.INVISIBLE);
            }
        } else {
            // menu overflow only when a call action is available
            if (isCallActionAvailable()) {
                menuOverflow.setVisibility(View.VISIBLE);
            } else {
                menuOverflow.setVisibility(View.INVISIBLE);
            }

            if (ClientCommonApplication.getInstance().getCallManager().isVideoEnabled()) {
                videoButton.setVisibility(View.VISIBLE);
            } else {
                videoButton.setVisibility(View.INVISIBLE);
            }

            voiceButton.setVisibility(View.VISIBLE);

            final Call call = ClientCommonApplication.getInstance().getCallManager().getCurrentCall();
            if(call == null || call.isOnHold()){
                digitsText.setHint(R.string.enter_phone_number);
                voiceButton.setEnabled(true);
                voiceButton.setAlpha(1.0f);
                videoButton.setEnabled(true);
                videoButton.setAlpha(1.0f);
            }
            else {
                newMode = 2;
                digitsText.setHint(R.string.enter_digits);
                voiceButton.setEnabled(false);
                voiceButton.setAlpha(0.5f);
                videoButton.setEnabled(false);
                videoButton.setAlpha(0.5f);
            }
        }

        // onClear runs before mode is updated. Digits typed during a call (old mode 2) are
        // therefore not stored as last dialed, while digits typed before a call started are.
        if (newMode != mode) {
            onClear();
            mode = newMode;
        }
    }

    /**
     * updates Voip Mode label
     */
    private void updateVoipLabel(){
        if(AppPreferences.isVoipModeEnabled()){
            voipModeLabel.setText(R.string.voip_mode_on);
        }
        else{
            voipModeLabel.setText(R.string.voip_mode_off);
        }
    }

    /**
     * @return true is call action is available (call park, call pull or voip mode)
     */
    private static boolean isCallActionAvailable() {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        AccountSettings accountSettings = app.getAccountSettings();
        return app.isLoggedIn() && (app.getCallManager().isCallPullEnabled() || app.getCallManager().isCallParkEnabled()
                        || (app.isVoipModeSupported() && accountSettings.isVoipModeSwitchEnabled()));
    }

    /**
     * Stores the typed digits as last dialed number (unless in a call) and clears them.
     */
    final public void onClear() {
        Logger2.info(TAG, "onClear()#started");
        String digitsToStore = digitsText.getText().toString();

        // An empty field keeps the previous last dialed number. Mode 2 skips storing, so digits
        // sent during a call do not replace it.
        if (!TextUtils.isEmpty(digitsToStore) && mode != 2) {
            AppPreferences.setLastDialedNumber(digitsToStore);
        }

        digitsText.setText("");
        Logger2.verbose(TAG, "onClear()#finished");
    }

    final public void updateMessageIndicator() {
        if (dialpad != null) {
            // The dialpad is highlighted while the new message count is above zero.
            dialpad.setHighlighted(ClientCommonApplication.getInstance().getNewMessageCount() > 0);
        }
    }

    /**
     * True if the fragment is attached to a valid activity.
     */
    private boolean isActivityAvailable() {
        return getActivity() != null && !getActivity().isFinishing();
    }

    /**
     * Released with the main screen: the typed digits are kept as last dialed and cleared.
     */
    @Override
    final public void onMyRoomHidden() {
        onClear();
    }

    @Override
    final public void onPresenceTapped() {
        Logger2.info(TAG, "onTabSelected()#started");
        CommonUtils.hideSoftKeyboard(getActivity(), digitsText);
        Logger2.verbose(TAG, "onTabSelected()#finished");
    }

    @Override
    final public void onMyRoomShown() {
        hideOverflowMenu();
    }

    @Override
    final public void onRoomsShown() {
        Logger2.info(TAG, "onRefresh()#started");

        if (isAdded() && isInLayout()) {
            Logger2.verbose(TAG, "onRefresh()#finished");
            return;
        }
    }

    @Override
    public void onClick(final View view) {
        Logger2.debug(TAG, "onClick()#started   view=" + view);
        // With an empty field, a tap on a call button only fills in the last dialed number with
        // the caret at the end, so a second tap places the call. If no number is stored, a toast
        // is shown instead.
        final String phoneNumber = digitsText.getText().toString();
        if (TextUtils.isEmpty(phoneNumber)) {
            final String lastDialedNumber = AppPreferences.getLastDialedNumber();

            if (lastDialedNumber != null && !TextUtils.isEmpty(lastDialedNumber)) {

                digitsText.setText(lastDialedNumber);
                digitsText.setSelection(lastDialedNumber.length());
            } else {
                // no digits and no last dialed number: remind the user
                Toast.makeText(getActivity(), R.string.numberremind, Toast.LENGTH_SHORT).show();
            }
            Logger2.debug(TAG, "onClick()#finished#1");
            return;
        }

        // Mode 3 hands the digits over and keeps them in the field. Otherwise onClear stores them
        // as last dialed and empties the field, and the call is placed with the copy read above.
        if (R.id.voice_button == view.getId()) {
            if (mode == 3) {
                // chooser mode: hand the digits over
                inCallHandler.sendDigits(phoneNumber);
            } else {
                onClear();
                callHelper.makeVoiceCall(phoneNumber);
            }
        } else if (R.id.video_button == view.getId()) {
            onClear();
            callHelper.makeVideoCall(phoneNumber);
        }
    }

    /**
     * Removes the overflow menu if it is shown.
     */
    final public void hideOverflowMenu() {
        // Skipped when the fragment is detached or the activity is finishing; the overlay is left
        // as it is then.
        if (isActivityAvailable()) {
            final FragmentManager fm = getActivity().getSupportFragmentManager();
            // Uses the same tag that OverflowMenuClickListener adds the menu fragment under.
            Fragment fragment = fm.findFragmentByTag("MENU_OVERFLOW_FRAGMENT_DIALPAD");
            if (fragment != null) {
                FragmentTransaction ft = fm.beginTransaction();
                // The fragment is removed rather than hidden, so the next overflow tap adds a new
                // one. commit schedules the removal, while the overlay is hidden at once.
                ft.remove(fragment).commit();
            }
            if ( menuOverflowOverlay != null) {
                menuOverflowOverlay.setVisibility(View.GONE);
            }
        }
    }

    final public void refreshVoipMode(){
        if (isActivityAvailable()) {
            // Posts the label update to the UI thread, so callers on other threads can use this
            // method. It does nothing once the fragment is detached or the activity is finishing.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    updateVoipLabel();
                }
            });
        }
    }
}
