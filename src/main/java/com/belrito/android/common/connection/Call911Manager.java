/*
 * Runs an emergency-location check before a call is allowed to continue, and reports the result to
 * an EmergencyCallListener as onProceed, onCancel, onLocationVerified or onBasicLocationUpdated.
 * updateEmergencyLocation uses the account settings to choose one of three paths: proceed at once,
 * show a basic dialog that opens the fallback domain in a browser, or show an advanced dialog that
 * starts a Call911 verification. That verification reports back through the ICall911EventsListener
 * callbacks, which move to the UI thread and show the waiting, retry or browser step. Only one
 * Call911 session is kept in emergencyCall. Static helpers share the static last emergency number
 * to open the native dialer and later decide whether to show an alert.
 */
package com.belrito.android.common.connection;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.activity.CustomDialog;
import com.belrito.android.common.activity.CustomDialog.DialogBuilder;
import com.belrito.android.common.activity.DialogActivity;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.AccountSettings;
import com.belrito.android.common.config.PushPreferences;
import com.belrito.android.helpers.StringUtils;
import com.belrito.android.support.Logger2;
import com.belrito.android.support.ToastHelper;
import com.belrito.call911.Call911;
import com.belrito.call911.Call911Configuration;
import com.belrito.call911.ICall911EventsListener;
import org.belrito.app.resources.R;

public class Call911Manager implements ICall911EventsListener {

    private static final String TAG = Logger2.getTag(Call911Manager.class);

    /**
     * Static, so it is shared by every instance and by the static helpers. prepopulateNativeDialer
     * sets it only in CS-first mode, and checkEmergencyCalling clears it when it is empty or SIP
     * is not connected.
     */
    private static String lastEmergencyNumber;

    private Activity activity;
    private EmergencyCallListener emergencyListener;
    /**
     * Built once by showEmergencyLocationStatusWaitingDialog and reused after that; both
     * verification callbacks dismiss it if it is showing.
     */
    private CustomDialog emergencyLocationProgressDialog;

    /**
     * The current verification session. It is null before the first verification and after
     * releaseEmergencyCall.
     */
    private Call911 emergencyCall;

    /**
     * Passed to every new Call911Configuration, and also merged into the redirect URL opened in
     * the browser.
     */
    private String username;

    private String password;

    public Call911Manager(Activity activity, EmergencyCallListener listener, String username, String password) {

        this.activity = activity;
        this.emergencyListener = listener;
        this.username = username;
        this.password = password;
    }

    @Override
    public void onVerificationSuccessful() {

        Logger2.debug(TAG, "onVerificationSuccessful");

        // Dialog and listener work is posted to the UI thread, so this callback can be delivered
        // on any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity != null && !activity.isFinishing()) {
                    if (emergencyLocationProgressDialog != null && emergencyLocationProgressDialog.isShowing()) {
                        //Dismiss popup indicator that status is being validated
                        emergencyLocationProgressDialog.dismiss();
                    }
                }

                // In one-time mode, a verified location marks the prompt as dismissed, so
                // updateEmergencyLocation skips it on later calls.
                if (isRecurringOnce()) {
                    PushPreferences.dismissEmergencyLocationDialog();
                }
                emergencyListener.onLocationVerified();
            }
        });
    }

    @Override
    public void onVerificationFailed(int cause) {

        Logger2.debug(TAG, "onVerificationFailed");

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (activity != null && !activity.isFinishing()) {
                    if (emergencyLocationProgressDialog != null && emergencyLocationProgressDialog.isShowing()) {
                        //Dismiss popup indicator that status is being validated
                        emergencyLocationProgressDialog.dismiss();
                    }
                }
                // The listener is not told about the failure here; the retry dialog later reports
                // either a new attempt or onCancel.
                showEmergencyLocationUpdateRetryDialog();
            }
        });
    }

    @Override
    public void onRedirectUrl(final String redirectUrl) {

        Logger2.debug(TAG, "onRedirectUrl");

        // Saved so updateEmeregencyLocationOnDemand can reopen this URL later without running a
        // new verification.
        PushPreferences.setEmergencyRedirectUrl(redirectUrl);

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                String url = redirectUrl;
                if (CallController.getInstance().getUCConfiguration().isUvsEnabled()) {
                    url = prependUsernameAndPasswordToURL(url, username, password);
                }
                else {
                    url = appendUsernameAndPasswordToURL(url, username, password);
                }
                // The listener gets no callback on this path; the flow continues in the browser.
                openInExternalBrowser(url);
            }
        });
    }

    @Override
    public void onWaitingForStatus() {

        Logger2.debug(TAG, "onWaitingForStatus");

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                showEmergencyLocationStatusWaitingDialog();
            }
        });
    }

    /**
     * Entry point before a call. Each pass ends in exactly one of three outcomes: an immediate
     * onProceed, a dialog whose buttons report the outcome, or a toast followed by onCancel.
     */
    public void updateEmergencyLocation() {

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // When the session-timer setting is off, no location step happens at all.
                if (!CallController.getInstance().getUCConfiguration().isSessionTimerEnabled()) {
                    emergencyListener.onProceed();
                    return;
                }

                // In one-time mode, once the prompt has been dismissed the call goes ahead without
                // showing it again.
                if (isRecurringOnce() && !PushPreferences.shouldShowEmergencyLocationDialog()) {
                    emergencyListener.onProceed();
                    return;
                }

                String fallbackURL = CallController.getInstance().getUCConfiguration().getFallbackDomain();
                // The debug-logging setting chooses the flow. Off means the basic browser-only
                // dialog; on means the advanced dialog that runs Call911 verification.
                boolean isSimpleDialog = !CallController.getInstance().getUCConfiguration().isDebugLogging();
                //If we have an emergency location url we want to show the dialog
                if (!StringUtils.isEmpty(fallbackURL)) {
                    if (isSimpleDialog) {
                        showBasicEmergencyLocationDialog();
                    } else {
                        showAdvancedEmergencyLocationDialog();
                    }
                } else {
                    // With no fallback domain configured, basic mode proceeds without saying
                    // anything. Advanced mode has nowhere to send the session request, so it shows
                    // a toast and cancels.
                    if (isSimpleDialog) {
                        emergencyListener.onProceed();
                    } else {
                        Toast.makeText(activity,
                                activity.getString(R.string.incomplete_emergency_location_configuration),
                                    Toast.LENGTH_LONG).show();
                        emergencyListener.onCancel();
                    }
                }
            }
        });
    }

    /**
     * Does nothing when no session exists. Nulling the field means a repeated call cannot release
     * the same session twice.
     */
    public void releaseEmergencyCall() {

        if (emergencyCall != null) {
            emergencyCall.release();
            emergencyCall = null;
        }
    }

    /**
     * Builds a fresh configuration from the account settings and the given credentials, replaces
     * any running session, and starts verification; the results come back through this object's
     * callbacks. If startVerifyLocation returns false or anything throws, the failure is reported
     * as onVerificationFailed(0), which shows the retry dialog.
     */
    private void sendEmergencyLocationConfig(String username, String password, EmergencyCallListener listener) {

        emergencyListener = listener;

        AccountSettings accountSettings = CallController.getInstance().getUCConfiguration();
        Call911Configuration call911Config = new Call911Configuration();

        call911Config.setIgnoreSslErrors(false);
        // The user-agent value is taken from the account's proxy URI, and the session request URL
        // comes from the fallback domain.
        call911Config.setUserAgent(accountSettings.getProxyUri());
        call911Config.setUsername(username);
        call911Config.setPassword(password);
        call911Config.setSessionRequestURL(accountSettings.getFallbackDomain());
        call911Config.setExpirationTimeout(accountSettings.getExpirySeconds());

        try {
            // The earlier session is stopped and released before the field is overwritten, because
            // after that its reference is lost.
            stopVerifyLocation();
            releaseEmergencyCall();
            emergencyCall = new Call911(call911Config);

            emergencyCall.addEventsListener(this);
            if (!emergencyCall.startVerifyLocation()) {
                // onVerificationFailed posts its own work to the UI thread, so it can be called
                // directly from this path.
                onVerificationFailed(0);
            }
        } catch (Exception exception) {
            Logger2.error(TAG, "Call911 failed", exception);
            onVerificationFailed(0);
        }
    }

    private void stopVerifyLocation() {
        if (emergencyCall != null) {
            emergencyCall.stopVerifyLocation(0);
        }
    }

    /**
     * The dialog is built only on the first call. Later calls just show it again, and only when it
     * is not already showing and the activity is not finishing.
     */
    private void showEmergencyLocationStatusWaitingDialog() {

        if (emergencyLocationProgressDialog == null) {
            DialogBuilder waitingDialogBuilder = new DialogBuilder(activity);
            waitingDialogBuilder.setTitle((CharSequence) null);

            LinearLayout dialogView = new LinearLayout(activity);
            dialogView.setOrientation(LinearLayout.VERTICAL);

            //Add text for the Dialog
            TextView titleText = new TextView(activity);
            titleText.setText(R.string.validating_location);
            // Unit 0 is TypedValue.COMPLEX_UNIT_PX, which matches getDimension returning pixels.
            titleText.setTextSize(0, activity.getResources().getDimension(R.dimen.AdaptiveBodyStyle));
            // 100 pixels of space above and below the text, with no horizontal padding.
            titleText.setPadding(0, 100, 0, 100);
            titleText.setGravity(Gravity.CENTER_HORIZONTAL);
            dialogView.addView(titleText);

            //Add progressbar to spin as we are waiting for the status
            ProgressBar progressLoading = new ProgressBar(activity);
            progressLoading.setIndeterminate(true);
            dialogView.addView(progressLoading);

            waitingDialogBuilder.setCustomView(dialogView);

            // The Cancel button and the back-press cancel listener below do the same thing: drop
            // the running session and return to the advanced dialog, so the user can try again or
            // cancel the call.
            waitingDialogBuilder.setNegativeButton(R.string.call_cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    stopVerifyLocation();
                    releaseEmergencyCall();
                    showAdvancedEmergencyLocationDialog();
                    dialog.dismiss();
                }
            });

            waitingDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    stopVerifyLocation();
                    releaseEmergencyCall();
                    showAdvancedEmergencyLocationDialog();
                    dialog.dismiss();
                }
            });

            emergencyLocationProgressDialog = waitingDialogBuilder.create();
        }

        if (!activity.isFinishing() && !emergencyLocationProgressDialog.isShowing()) {
            emergencyLocationProgressDialog.show();
        }
    }

    /**
     * Offers three choices. Update opens the fallback domain in the browser, Accept proceeds, and
     * Cancel cancels the call.
     */
    private void showBasicEmergencyLocationDialog() {
        DialogBuilder emergencyLocationUpdateDialogBuilder = new DialogBuilder(activity);
        emergencyLocationUpdateDialogBuilder.setMessage(R.string.emergency_location_dialog_body_text);

        //Include a button for updating emergency location information
        emergencyLocationUpdateDialogBuilder.setNeutralButton(R.string.update_911_location, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                updateBasicEmergencyLocation();
                dialog.dismiss();
            }
        });

        //Dismiss Dialog and proceed with call
        emergencyLocationUpdateDialogBuilder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // In one-time mode, accepting counts as dismissing the prompt, so later calls skip
                // it.
                if (isRecurringOnce()) {
                    PushPreferences.dismissEmergencyLocationDialog();
                }
                emergencyListener.onProceed();
                dialog.dismiss();
            }
        });

        //Dismiss Dialog and cancel call
        emergencyLocationUpdateDialogBuilder.setNegativeButton(R.string.call_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                emergencyListener.onCancel();
                dialog.dismiss();
            }
        });
        // Not cancelable, so the user has to press a button; each button ends in a listener
        // callback.
        emergencyLocationUpdateDialogBuilder.setCancelable(false);
        emergencyLocationUpdateDialogBuilder.setMultiLineButtons();

        CustomDialog emergencyLocationUpdateDialog = emergencyLocationUpdateDialogBuilder.create();
        if (!activity.isFinishing()) {
            emergencyLocationUpdateDialog.show();
        }
    }

    /**
     * Update starts a Call911 verification, and the flow then continues in the callbacks above.
     * Cancel ends the call attempt.
     */
    private void showAdvancedEmergencyLocationDialog() {
        DialogBuilder emergencyLocationUpdateDialogBuilder = new DialogBuilder(activity);
        emergencyLocationUpdateDialogBuilder.setMessage(R.string.emergency_location_dialog_body_text);

        emergencyLocationUpdateDialogBuilder.setPositiveButton(R.string.update_911_location, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Passes the current listener, which sendEmergencyLocationConfig stores back into
                // emergencyListener.
                sendEmergencyLocationConfig(username, password, emergencyListener);
                dialog.dismiss();
            }
        });

        emergencyLocationUpdateDialogBuilder.setNegativeButton(R.string.call_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                emergencyListener.onCancel();
                dialog.dismiss();
            }
        });
        emergencyLocationUpdateDialogBuilder.setCancelable(false);
        emergencyLocationUpdateDialogBuilder.setMultiLineButtons();

        CustomDialog emergencyLocationUpdateDialog = emergencyLocationUpdateDialogBuilder.create();
        if (!activity.isFinishing()) {
            emergencyLocationUpdateDialog.show();
        }
    }

    /**
     * Shown after a failed verification. Try again starts a completely new session; Cancel reports
     * onCancel.
     */
    private void showEmergencyLocationUpdateRetryDialog() {
        DialogBuilder tryAgainEmergencyLocationUpdateDialogBuilder = new DialogBuilder(activity);
        tryAgainEmergencyLocationUpdateDialogBuilder.setMessage(R.string.unable_to_validate_location);

        tryAgainEmergencyLocationUpdateDialogBuilder.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendEmergencyLocationConfig(username, password, emergencyListener);
                dialog.dismiss();
            }
        });

        tryAgainEmergencyLocationUpdateDialogBuilder.setNegativeButton(R.string.call_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                emergencyListener.onCancel();
                dialog.dismiss();
            }
        });
        tryAgainEmergencyLocationUpdateDialogBuilder.setCancelable(false);

        CustomDialog tryAgainEmergencyLocationUpdateDialog = tryAgainEmergencyLocationUpdateDialogBuilder.create();
        if (!activity.isFinishing()) {
            tryAgainEmergencyLocationUpdateDialog.show();
        }
    }

    /**
     * The listener hears onBasicLocationUpdated before the browser opens. The fallback domain is
     * opened as it is, without the credentials that are added to redirect URLs.
     */
    private void updateBasicEmergencyLocation() {

        if (isRecurringOnce()) {
            PushPreferences.dismissEmergencyLocationDialog();
        }

        emergencyListener.onBasicLocationUpdated();
        String fallbackDomain = CallController.getInstance().getUCConfiguration().getFallbackDomain();
        openInExternalBrowser(fallbackDomain);
    }

    /**
     * True only when the account's video-mode value equals "one-time". Comparing in this order
     * gives false when the value is null.
     */
    private boolean isRecurringOnce() {
        return "one-time".equals(CallController.getInstance().getUCConfiguration().getVideoMode());
    }

    private static String prependUsernameAndPasswordToURL(String url, String username, String password) {
        String protocolAndHostSeparator = "//";
        String protocol = url.substring(0, url.indexOf(protocolAndHostSeparator) + protocolAndHostSeparator.length());

        return String.format("%s%s:%s@%s",
                             protocol,
                             username,
                             password,
                             url.substring(protocol.length()));
    }

    /**
     * Adds "&" rather than "?", so the URL is expected to already have a query string.
     */
    private static String appendUsernameAndPasswordToURL(String url, String username, String password) {
        return String.format("%s&user=%s&pass=%s", url, username, password);
    }

    /**
     * A null URL is ignored without any message. If starting the browser fails, a toast is shown
     * and the dialog that matches the debug-logging setting is shown again, so the user can retry
     * or cancel.
     */
    private void openInExternalBrowser(String url) {

        if (url != null) {
            Intent openURL = new Intent(android.content.Intent.ACTION_VIEW);
            openURL.setData(Uri.parse(url));
            try {
                activity.startActivity(openURL);
            } catch (final Exception exception) {
                ToastHelper.showToast(activity, activity.getString(R.string.emergency_location_update_error));
                if (CallController.getInstance().getUCConfiguration().isDebugLogging()) {
                    showAdvancedEmergencyLocationDialog();
                } else {
                    showBasicEmergencyLocationDialog();
                }
            }
        }
    }

    /**
     * Both the reconnect flag and the pickup flag must be set.
     */
    public static boolean shouldShowEmergencyLocationUpdateAtWill() {
        AccountSettings ucConfiguration = CallController.getInstance().getUCConfiguration();
        return ucConfiguration.isReconnectEnabled() && ucConfiguration.isPickupEnabled();
    }

    /**
     * Static path for updating the location outside a call. By default it opens the fallback
     * domain. In debug-logging mode it instead opens the redirect URL saved by onRedirectUrl, with
     * credentials added the same way as in onRedirectUrl. Any exception from the URL helpers or
     * startActivity ends in a toast.
     */
    public static void updateEmeregencyLocationOnDemand(final Activity activity, final String username,
            final String password) {

        try {
            String url = CallController.getInstance().getUCConfiguration().getFallbackDomain();
            if (CallController.getInstance().getUCConfiguration().isDebugLogging()) {
                if (CallController.getInstance().getUCConfiguration().isUvsEnabled()) {
                    url = prependUsernameAndPasswordToURL(PushPreferences.getEmergencyRedirectUrl(),
                                                          username,
                                                          password);
                } else {
                    url = appendUsernameAndPasswordToURL(PushPreferences.getEmergencyRedirectUrl(),
                                                         username,
                                                         password);
                }
            }//else we have to fallback to the default endpoint url

            if (url != null) {
                Intent openURL = new Intent(android.content.Intent.ACTION_VIEW);
                openURL.setData(Uri.parse(url));
                activity.startActivity(openURL);
            }
        } catch (Exception exception) {
            ToastHelper.showToast(activity, activity.getString(R.string.emergency_location_update_error));
        }
    }

    public static void checkEmergencyCalling(final Activity activity) {
        // Shows the alert through DialogActivity only while a number is recorded and SIP is
        // connected. In every other case the number is cleared, so the alert is not shown again
        // until a new number is recorded.
        if (!TextUtils.isEmpty(getLastEmergencyNumber()) && CallController.getInstance().isSipConnected()) {
            Intent broadCastIntent = new Intent(activity, DialogActivity.class);
            broadCastIntent.putExtra("com.belrito.android.common.activity.EXTRA_DIALOG_TYPE", "WIFI_DIALOG");
            broadCastIntent.setAction("com.belrito.android.common.activity.ACTION_SHOW_ALERT_DIALOG");
            activity.startActivity(broadCastIntent);
        } else {
            setLastEmergencyNumber(null);
        }
    }

    /**
     * Request code for the dialer activity, so the caller can match the result it gets back.
     */
    public static final int EMERGENCY_DIAL_REQUEST = 10112;

    /**
     * A null or empty number does nothing. ACTION_DIAL only opens the dialer with the number
     * filled in; the user still has to place the call. If no dialer exists, a toast says the
     * feature is not supported.
     */
    public static void prepopulateNativeDialer(final Activity activity, final String emergencyNumber) {
        if (!TextUtils.isEmpty(emergencyNumber)) {
            CallController callController = CallController.getInstance();

            if (callController.getUCConfiguration().isCsFirst()) {
                // The number is recorded only in CS-first mode, which is the state
                // checkEmergencyCalling later reads.
                setLastEmergencyNumber(emergencyNumber);
            }

            callController.notifyEmergencyNumberDial(emergencyNumber);

            Intent callNativeDialer = new Intent(Intent.ACTION_DIAL);
            callNativeDialer.setData(Uri.parse("tel:" + emergencyNumber));
            try {
                activity.startActivityForResult(callNativeDialer, EMERGENCY_DIAL_REQUEST);
            } catch (ActivityNotFoundException e) {
                ToastHelper.showToast(activity, activity.getString(R.string.feature_not_supported));
            }
        }
    }

    public static String getLastEmergencyNumber() {
        return lastEmergencyNumber;
    }

    public static void setLastEmergencyNumber(String lastEmergencyNumber) {
        Call911Manager.lastEmergencyNumber = lastEmergencyNumber;
    }

}
