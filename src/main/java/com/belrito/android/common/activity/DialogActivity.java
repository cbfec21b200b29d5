/*
 * Hosts app-wide alert dialogs: anywhere reminder, emergency warning, welcome and wifi. It keeps
 * them in a static map keyed by type, which outlives any single instance. An intent with the
 * show-alert action and a type builds and tracks that dialog. Any other intent, and every resume,
 * re-shows tracked dialogs that are not visible. Each button or cancel handler drops its type from
 * the map and re-checks it, so the activity finishes once the map is empty.
 */
package com.belrito.android.common.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;

import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.connection.Call911Manager;
import com.belrito.android.support.Logger2;

import org.belrito.common.resources.ResourceIds;

import java.util.Collection;
import java.util.HashMap;

public class DialogActivity extends Activity {
    private static final String logTag = Logger2.getTag(DialogActivity.class);
    /**
     * At most one dialog per type is tracked. Entries stay until a button or cancel handler
     * removes them, even after the activity is destroyed.
     */
    private static HashMap<String, CustomDialog> activeDialogs = new HashMap<String, CustomDialog>();
    /**
     * Read only in onCreate, so changing it affects the next instance created, not one already on
     * screen.
     */
    private static boolean secureWindow = false;

    /**
     * True while any type is still pending, whether or not its dialog is currently showing.
     */
    public static boolean hasActiveDialogs() {
        return !activeDialogs.isEmpty();
    }

    public static void setSecureWindow(boolean flag) {
        secureWindow = flag;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger2.debug(logTag, "DialogActivity:onCreate");
        if (secureWindow) {
            // Marks the window secure, which blocks screenshots and hides its content from
            // insecure displays.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger2.debug(logTag, "DialogActivity:onNewIntent");
        // Replaces the stored intent so that later getIntent calls see this newest one.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Dialogs already shown by handleIntent in onCreate are skipped here because they report
        // isShowing.
        showActiveDialogs();
    }

    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        // The action is compared without regard to case. A show action with no type only re-shows
        // what is pending.
        if ("com.belrito.android.common.activity.ACTION_SHOW_ALERT_DIALOG".equalsIgnoreCase(action)) {
            String type = intent.getStringExtra("com.belrito.android.common.activity.EXTRA_DIALOG_TYPE");
            if (!TextUtils.isEmpty(type)) {
                showDialog(type);
            } else {
                showActiveDialogs();
            }
        } else {
            showActiveDialogs();
        }
    }

    /**
     * Finishes when nothing is pending. Otherwise it rebuilds each tracked dialog that is not
     * visible. The put inside showDialog hits an existing key and only swaps the value, so the
     * keySet iteration stays valid.
     */
    private void showActiveDialogs() {
        if (activeDialogs.isEmpty()) {
            finish();
            return;
        }

        boolean haveDialog = false;
        for (String type : activeDialogs.keySet()) {
            final CustomDialog dialog = activeDialogs.get(type);
            if (dialog != null) {
                haveDialog = true;
                if (!dialog.isShowing()) {
                    showDialog(type);
                }
            }
        }
        // Reached only when every tracked entry maps to null.
        if (!haveDialog) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        Logger2.debug(logTag, "DialogActivity:onDestroy");
        // Dismisses the dialogs but leaves their entries, so the next instance rebuilds them
        // through showActiveDialogs.
        Collection<CustomDialog> dialogs = activeDialogs.values();
        for (CustomDialog dialog : dialogs) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        super.onDestroy();
    }

    private void showDialog(final String dialogType) {
        CustomDialog.DialogBuilder dialogBuilder = new CustomDialog.DialogBuilder(this);

        // An unrecognised type gets no title or message but still gets the OK button below.
        if (dialogType.equals("ANYWHERE DIALOG")) {
            String title;
            String msg;
            // If building the formatted title throws, the plain title resource is used instead.
            // The message below is handled the same way.
            try {
                title = getString(ResourceIds.String.broadworks_anywhere_reminder_title,
                        getString(ResourceIds.String.callsettings_broadworks_anywhere));
            } catch (Exception e) {
                title = getString(ResourceIds.String.broadworks_anywhere_reminder_title);
            }
            try {
                msg = getString(ResourceIds.String.broadworks_anywhere_reminder,
                        getString(ResourceIds.String.callsettings_broadworks_anywhere));
            } catch (Exception e) {
                msg = getString(ResourceIds.String.broadworks_anywhere_reminder);
            }
            dialogBuilder.setTitle(title).setMessage(msg);
        } else if (dialogType.equals("EMERGENCY_DIALOG")) {
            dialogBuilder.setMessage(ResourceIds.String.emergency_warning_text_short).setTitle(ResourceIds.String.emergency_warning_title);
        } else if (dialogType.equals("WELCOME_DIALOG")) {
            dialogBuilder.setMessage(ResourceIds.String.welcome_text_short).setTitle(ResourceIds.String.welcome_title);
        } else if (dialogType.equals("WIFI_DIALOG")) {
            dialogBuilder.setMessage(ResourceIds.String.wifi_text_short);
        }

        // Every non-wifi type gets a single OK button that clears its entry.
        if (!dialogType.equals("WIFI_DIALOG")) {
            dialogBuilder.setPositiveButton(ResourceIds.String.call_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The type is removed before re-checking, so this dialog is not rebuilt and
                    // the activity can finish if it was the last one.
                    activeDialogs.remove(dialogType);
                    try {
                        // An IllegalArgumentException from dismiss is ignored, so the follow-up
                        // check still runs.
                        dialog.dismiss();
                    } catch (IllegalArgumentException e) {
                    }
                    showActiveDialogs();
                }
            });
        } else if (dialogType.equals("WIFI_DIALOG")) {
            dialogBuilder.setPositiveButton(ResourceIds.String.wifi_btn_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // A pending emergency number is cleared before the call is placed, so it is
                    // used only once. The call is made as VoIP and skips the emergency check.
                    String emergencyNumber = Call911Manager.getLastEmergencyNumber();
                    if (!TextUtils.isEmpty(emergencyNumber)) {
                        Call911Manager.setLastEmergencyNumber(null);
                        CallHelper callHelper = new CallHelper(DialogActivity.this);
                        callHelper.makeVoIPCallBypassEmergencyCheck(emergencyNumber);
                    }
                    activeDialogs.remove(dialogType);
                    try {
                        dialog.dismiss();
                    } catch (IllegalArgumentException e) {
                    }
                    showActiveDialogs();
                }
            });

            dialogBuilder.setNegativeButton(ResourceIds.String.call_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Cancel discards the pending emergency number without calling.
                    Call911Manager.setLastEmergencyNumber(null);
                    activeDialogs.remove(dialogType);
                    try {
                        dialog.dismiss();
                    } catch (IllegalArgumentException e) {
                    }
                    showActiveDialogs();
                }
            });

            // Back or outside touches take the same path as the cancel button.
            dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Call911Manager.setLastEmergencyNumber(null);
                    activeDialogs.remove(dialogType);
                    try {
                        dialog.dismiss();
                    } catch (IllegalArgumentException e) {
                    }
                    showActiveDialogs();
                }
            });

        }

        // The new dialog is shown and then stored. A still-visible dialog of the same type, for
        // example a second welcome request, is then dismissed, so only one per type stays on
        // screen.
        CustomDialog dialog = dialogBuilder.create();
        dialog.show();
        CustomDialog previous = activeDialogs.put(dialogType, dialog);
        if (previous != null && previous.isShowing()) {
            previous.dismiss();
        }
    }
}
