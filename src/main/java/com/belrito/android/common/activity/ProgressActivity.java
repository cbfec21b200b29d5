/*
 * Shows and hides an indeterminate progress dialog by restarting this activity with an action. The
 * static helpers start it with one of three actions and FLAG_ACTIVITY_NEW_TASK. Each intent,
 * whether it arrives in onCreate or later in onNewIntent, goes through handleIntent. A show action
 * creates the dialog or reuses the existing one. A hide action cancels the dialog, whose cancel
 * listener finishes the activity. Any other action simply finishes.
 */
package com.belrito.android.common.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.belrito.android.support.Logger2;

import org.belrito.common.application.ClientCommonApplication;

import uk.co.hihi.connect.R;

public class ProgressActivity extends Activity {
	private static final String logTag = Logger2.getTag(ProgressActivity.class);
	private static final String ACTION_SHOW_PROGRESS_DIALOG = "com.belrito.android.common.activity.ACTION_SHOW_PROGRESS_DIALOG";
	private static final String ACTION_SHOW_PROGRESS_CHAT_DIALOG = "com.belrito.android.common.activity.ACTION_SHOW_PROGRESS_CHAT_DIALOG";
	private static final String ACTION_HIDE_PROGRESS_DIALOG = "com.belrito.android.common.activity.ACTION_HIDE_PROGRESS_DIALOG";
	
	public static void showChatProgress(Context context) {
		// go to progress to show load
		final Intent progressIntent = new Intent(context, ProgressActivity.class);
		// FLAG_ACTIVITY_NEW_TASK lets these helpers start the activity from a non-activity context
		// such as the application or a service.
		progressIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		progressIntent.setAction(ACTION_SHOW_PROGRESS_CHAT_DIALOG);
		context.startActivity(progressIntent);
	}

	/** Same as showProgress. */
	public static void show(Context context) {
		showProgress(context);
	}

	public static void showProgress(Context context) {
		// go to progress to show load
		final Intent progressIntent = new Intent(context, ProgressActivity.class);
		progressIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		progressIntent.setAction(ACTION_SHOW_PROGRESS_DIALOG);
		context.startActivity(progressIntent);
	}

	public static void hideProgress(Context context) {
		// go to progress to hide load
		final Intent progressIntent = new Intent(context, ProgressActivity.class);
		progressIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		progressIntent.setAction(ACTION_HIDE_PROGRESS_DIALOG);
		context.startActivity(progressIntent);
	}

	/**
	 * Null until the first show action, and set back to null when the dialog is cancelled.
	 */
	protected ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger2.debug(logTag, "ProgressActivity:onCreate");
		ClientCommonApplication.setScreenshotFlags(this);
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Logger2.debug(logTag, "ProgressActivity:onNewIntent");
		setIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		String action = intent.getAction();
		if (ACTION_SHOW_PROGRESS_DIALOG.equalsIgnoreCase(action) || ACTION_SHOW_PROGRESS_CHAT_DIALOG.equalsIgnoreCase(action)) {
            // An existing dialog is reused with its first message, so a chat show that follows a
            // plain show still reads "processing".
            if (progressDialog != null) {
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
                return;
            }
            String message = getString(R.string.processing);
            if (ACTION_SHOW_PROGRESS_CHAT_DIALOG.equalsIgnoreCase(action)) {
                message = getString(R.string.preparing_room);
            }
            // Empty title, indeterminate, and cancelable, so Back cancels the dialog and triggers
            // the listener below.
            progressDialog = ProgressDialog.show(this, "", message, true, true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    // Cleared before finishing so that onDestroy finds no dialog left to dismiss.
                    progressDialog = null;
                    finish();
                }
            });
            return;
        }
		if (ACTION_HIDE_PROGRESS_DIALOG.equalsIgnoreCase(action)) {
			if (progressDialog != null) {
				// cancel rather than dismiss, so the cancel listener runs and finishes the
				// activity.
				progressDialog.cancel();
			} else {
				finish();
			}
			return;
		}
		// A null or unknown action leaves nothing to show, so the activity closes.
		finish();
	}

	@Override
	protected void onDestroy() {
		Logger2.debug(logTag, "ProgressActivity:onDestroy");
		// Dismissed here so the dialog window does not outlive the destroyed activity.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}
}
