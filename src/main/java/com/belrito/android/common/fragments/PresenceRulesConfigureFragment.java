/*
 * Lets the user choose which of four rule actions applies while in one presence mode, and saves
 * that choice as a CprItem. The mode and presence come from the "extra_mode" and "extra_presence"
 * arguments; the view starts with the progress layout shown and, after the fragment registers with
 * the SIP manager and calls flushPending, waits for onRulesLoaded to hide progress, show the
 * options and check the action whose tag matches the loaded rule for this mode. Tapping an option
 * sends a one-item batch through sendBatch and goes back to the progress state; onSaveFailed shows
 * a toast and re-applies the last loaded rules. Of the connection callbacks, only connect and
 * connect failure do visible work, showing a toast.
 */
package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belrito.android.common.activity.call.FocusFragment;
import com.belrito.android.common.view.PresenceRulesAction;
import com.belrito.android.contacts.PresenceListener;
import com.belrito.android.contacts.PresenceManager;
import com.belrito.android.contacts.ScreenListener;
import com.belrito.android.contacts.StatusObserver;
import com.belrito.android.support.AccessibilityAnnouncer;
import com.belrito.android.support.ToastHelper;
import com.belrito.android.common.listener.XmppUiListener;
import com.belrito.android.common.listeners.ConnectionListener;
import com.belrito.xmpp.android.conference.CprItem;
import com.welmelin.android.common.display.PresenceUtils;

import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;

import uk.co.hihi.connect.R;

public class PresenceRulesConfigureFragment extends FocusFragment implements View.OnClickListener, ConnectionListener, PresenceListener, ScreenListener, StatusObserver, XmppUiListener {

    /**
     * Presence name from "extra_mode"; it is stamped on every saved CprItem and compared
     * case-insensitively with each loaded rule's presence.
     */
    private String mode;
    private Toolbar toolbar;
    private String presenceLabel;
    /**
     * Read from "extra_presence" and used only to build presenceLabel for the toolbar title and
     * info text.
     */
    private int presence;

    private RelativeLayout progressLayout;
    private LinearLayout configureLayout;
    private TextView infoText;
    private PresenceRulesAction noneAction;
    private PresenceRulesAction forwardNumberAction;
    private PresenceRulesAction forwardVoicemailAction;
    private PresenceRulesAction silentAlertAction;

    /**
     * Initialised when the fragment object is constructed, so the application instance must
     * already exist at that point.
     */
    private PresenceManager controller = ClientCommonApplication.getInstance().getInCallHandler();
    /**
     * Last non-null list passed to onRulesLoaded, kept so onSaveFailed can restore the checked
     * state; null until the first load.
     */
    private ArrayList<CprItem> rules;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered here and removed in onDestroy, so connection toasts cover the whole fragment
        // lifetime, not only while a view exists.
        ClientCommonApplication.getInstance().getConnectionManager().addListener(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.presence_rules_configure_fragment,
                container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Added here and removed in onDestroyView, matching the lifetime of the views that its
        // callbacks would touch.
        controller.addListener(this);

        Bundle arguments = getArguments();
        // Without arguments, mode and presenceLabel stay null: the title is empty, saved items
        // carry a null presence, and every loaded rule fails the mode comparison, so the none
        // action ends up checked.
        if (arguments != null) {
            mode = arguments.getString("extra_mode");
            presence = arguments.getInt("extra_presence");
            presenceLabel = PresenceUtils.getPresenceString(getActivity(), presence);
        }

        toolbar = (Toolbar) view.findViewById(R.id.tool_bar);
        toolbar.setVisibility(View.VISIBLE);
        // Called after toolbar is assigned so refreshFocus can reach the toolbar's menu.
        refreshFocus();
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setTitle(presenceLabel);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        AppCompatActivity activity = (AppCompatActivity) getActivity();

        progressLayout = (RelativeLayout) view.findViewById(R.id.progress);
        // The options stay hidden behind the progress layout until onRulesLoaded receives a
        // non-null list.
        progressLayout.setVisibility(View.VISIBLE);
        configureLayout = (LinearLayout) view.findViewById(R.id.presence_configure);
        configureLayout.setVisibility(View.GONE);
        infoText = (TextView) view.findViewById(R.id.configure_presence_info);

        // The info text is set only while an activity is attached; otherwise it keeps its layout
        // text.
        if (activity != null) {
            String formatInfoText = activity.getString(R.string.configure_presence_info_2,
                    "<b>" + presenceLabel + "</b>");
            // Html.fromHtml renders the <b> tags wrapped around the label, so the presence name
            // appears in bold inside the formatted string.
            infoText.setText(Html.fromHtml(formatInfoText));
        }

        // Each tag is the rule action name, used to find the matching view when rules load.
        noneAction = (PresenceRulesAction) view.findViewById(R.id.none);
        noneAction.setTitle(R.string.presence_rule_none);
        noneAction.setParamState(4);
        noneAction.setTag("clear");
        noneAction.setOnClickListener(this);

        forwardNumberAction = (PresenceRulesAction) view.findViewById(R.id.forward_to_number);
        forwardNumberAction.setTitle(R.string.presence_rule_forward_to_number);
        forwardNumberAction.setParamState(0);
        forwardNumberAction.setTag("forwardtonumber");
        forwardNumberAction.setOnClickListener(this);

        forwardVoicemailAction = (PresenceRulesAction) view.findViewById(R.id.forward_to_voicemail);
        forwardVoicemailAction.setTitle(R.string.presence_rule_forward_to_voicemail);
        forwardVoicemailAction.setParamState(1);
        forwardVoicemailAction.setTag("forwardtovoice");
        forwardVoicemailAction.setOnClickListener(this);

        silentAlertAction = (PresenceRulesAction) view.findViewById(R.id.silent_alert);
        silentAlertAction.setTitle(R.string.presence_rule_silent_alert);
        silentAlertAction.setParamState(2);
        silentAlertAction.setTag("silentalert");
        silentAlertAction.setOnClickListener(this);

        // The listener is added before flushPending, so any callbacks that call triggers can reach
        // this fragment.
        ClientCommonApplication.getInstance().getSipManager().addListener(this);
        ClientCommonApplication.getInstance().getSipManager().flushPending();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (toolbar != null) {
            // Announces the toolbar title for accessibility services each time the screen resumes.
            AccessibilityAnnouncer.announce(getActivity(), getView(), toolbar.getTitle());
        }
    }

    @Override
    public final void refreshFocus() {
        // Invalidation is skipped when no activity is attached or the fragment is detached; the
        // toolbar's own menu is then prepared directly below.
        if ((getActivity() != null) && (!isDetached())) {
            getActivity().supportInvalidateOptionsMenu();
        }

        if (toolbar != null) {
            onPrepareOptionsMenu(toolbar.getMenu());
        }
    }

    @Override
    public void onDestroyView() {
        // Removes both listeners added in onViewCreated, so their callbacks stop before the views
        // they touch are released.
        controller.removeListener(this);
        ClientCommonApplication.getInstance().getSipManager().removeListener(this);
        super.onDestroyView();
    }

    /**
     * Remove listener from base code
     */
    @Override
    public void onDestroy(){
        ClientCommonApplication.getInstance().getConnectionManager().removeListener(this);
        // Runs with the connection listener removal when the fragment is destroyed, after the
        // view-scoped listeners were already removed in onDestroyView.
        ClientCommonApplication.getInstance().getSipManager().ignoreResults();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {

        // Only the four rule actions created in onViewCreated are handled; any other clicked view
        // is ignored.
        if (v instanceof PresenceRulesAction) {
            PresenceRulesAction action = (PresenceRulesAction) v;

            if (action.equals(noneAction) ||
                    action.equals(forwardNumberAction) ||
                    action.equals(forwardVoicemailAction) ||
                    action.equals(silentAlertAction)) {

                // Choosing forward-to-number with no number set opens the number dialog and sends
                // nothing; the rule is saved on a later click once a number exists.
                if (action.equals(forwardNumberAction) && (!forwardNumberAction.hasNumber())) {
                    action.showNumberDialog();
                } else {
                    // Builds a single CprItem from the mode, the clicked view's tag (e.g.
                    // "forwardtovoice") and the view's number, so one tap replaces the rule with
                    // exactly one entry.
                    ArrayList<CprItem> cprs = new ArrayList<>();
                    CprItem item = new CprItem();
                    item.setPresence(mode);
                    item.setAction((String) action.getTag());
                    item.setParam(action.getNumber());
                    cprs.add(item);

                    // Returns to the progress state so the options cannot be tapped again until
                    // rules are reloaded or the save fails.
                    progressLayout.setVisibility(View.VISIBLE);
                    configureLayout.setVisibility(View.GONE);
                    ClientCommonApplication.getInstance().getSipManager().sendBatch(cprs);
                }
            }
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
        // Posts a Runnable whose body is empty, so the connection callbacks that call it change no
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

    @Override
    public final void onRulesLoaded(final ArrayList<CprItem> rules) {

        if (isActivityAlive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A null list is ignored entirely, leaving the progress layout up and the
                    // stored rules unchanged.
                    if (rules != null) {
                        // The qualified this is needed because the parameter shares the field's
                        // name.
                        PresenceRulesConfigureFragment.this.rules = rules;
                        progressLayout.setVisibility(View.GONE);
                        configureLayout.setVisibility(View.VISIBLE);
                        // The first rule whose presence matches mode decides the checked action;
                        // each non-matching rule before it resets to none. For rules
                        // [away→forwardtovoice, dnd→silentalert] with mode "dnd", the first pass
                        // checks none, the second unchecks all, checks the "silentalert" view and
                        // breaks; if no rule matches, none stays checked.
                        if (!rules.isEmpty()) {
                            for (CprItem rule : rules) {
                                if (!rule.getPresence().equalsIgnoreCase(mode)) {
                                    noneAction.setChecked(false);
                                    forwardNumberAction.setChecked(false);
                                    forwardVoicemailAction.setChecked(false);
                                    silentAlertAction.setChecked(false);
                                    if (noneAction != null) {
                                        noneAction.setChecked(true);
                                    }
                                } else {
                                    // findViewWithTag matches the rule's action against the tags
                                    // set in onViewCreated; an action with no matching tag, or a
                                    // missing view, leaves all four unchecked.
                                    PresenceRulesAction action = (getView() == null) ? null : getView().findViewWithTag(rule.getAction());
                                    noneAction.setChecked(false);
                                    forwardNumberAction.setChecked(false);
                                    forwardVoicemailAction.setChecked(false);
                                    silentAlertAction.setChecked(false);
                                    if (action != null) {
                                        action.setChecked(true);
                                    }

                                    if (action != null) {
                                        // The rule's param is copied onto whichever action
                                        // matched, not only the forward-to-number one.
                                        action.setNumber(rule.getParam());
                                    }
                                    break;
                                }
                            }
                        } else {
                            // An empty rule list means no rule is active, shown as the none action
                            // checked.
                            noneAction.setChecked(false);
                            forwardNumberAction.setChecked(false);
                            forwardVoicemailAction.setChecked(false);
                            silentAlertAction.setChecked(false);
                            if (noneAction != null) {
                                noneAction.setChecked(true);
                            }
                        }

                    }
                }
            });
        }
    }

    @Override
    public final void onSaveFailed() {
        // After the error toast, re-applying the last loaded rules restores the previous checked
        // state and hides progress; if no rules were ever loaded the progress layout stays.
        if (isActivityAlive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), R.string.presence_rules_save_error, Toast.LENGTH_SHORT).show();
                    // This runs on the UI thread, so the runOnUiThread inside onRulesLoaded
                    // executes its Runnable immediately.
                    onRulesLoaded(rules);
                }
            });
        }
    }
}
