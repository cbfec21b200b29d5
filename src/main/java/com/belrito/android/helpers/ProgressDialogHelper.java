package com.belrito.android.helpers;

import android.app.Activity;
import android.app.ProgressDialog;

public final class ProgressDialogHelper {
	
	private static ProgressDialog dialog;
	
	/**
	 * Create a Progress Dialog with a no-cancelable message and unspecified duration
	 * @param baseActivity activity that shows the dialog
	 * @param messageId string resource of the message
	 */
	public static synchronized void show(Activity baseActivity, int messageId) {
		
	    if (baseActivity == null) {
	        return;
	    }
	    
		// Only one dialog is kept at a time. A dialog that is still showing is dismissed before it
		// is replaced.
		if (dialog != null) {
			ProgressDialogHelper.dismiss();
		}
			
	    dialog = new ProgressDialog(baseActivity);
	    dialog.setMessage(baseActivity.getString(messageId));
	    // The dialog cannot be cancelled, so it stays up until dismiss is called.
	    dialog.setCancelable(false);
	    dialog.show();
	}
	
	/**
	 * Dismiss the current Progress Dialog.
	 * 
	 * @see ProgressDialogHelper#show(Activity, int)
	 */
	public static synchronized void dismiss() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			// The reference is cleared only when the dialog was showing. A dialog that is not
			// showing keeps its reference until show replaces it.
			dialog = null;
		}
	}
}
