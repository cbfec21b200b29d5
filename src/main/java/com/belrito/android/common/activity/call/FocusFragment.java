package com.belrito.android.common.activity.call;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

import com.belrito.android.helpers.UiUtils;

/**
 * An abstract fragment with keyboard focus helpers
 *
 */
public abstract class FocusFragment extends Fragment {

	/**
	 * A helper method to wrap runOnUiThread for fragments which runs only when fragment is active and attached
	 * 
	 * @param r the runnable to run
	 */
	protected final void runOnUiThread2(Runnable r) {
		
		Activity activity = this.getActivity();
		// If there is no activity or the fragment is detached, the runnable is dropped and never
		// queued.
		if (activity == null || this.isDetached()) return;
		activity.runOnUiThread(r);
		
	}
	/**
	 * Same as runOnUiThread2: runs only while the fragment is attached.
	 */
	protected final void runOnUiThread(Runnable r) {
		runOnUiThread2(r);
	}

	/**
	 * Same as runOnUiThread2.
	 */
	protected final void postToUi(Runnable r) {
		runOnUiThread2(r);
	}

	/**
	 * Same as runOnUiThread2.
	 */
	protected final void runOnUiThreadSafely(Runnable r) {
		runOnUiThread2(r);
	}

	/**
	 * Hides the soft keyboard shown for the activity's focused view, if any.
	 */
	protected final void hideKeyboard() {
		Activity activity = getActivity();
		if (activity == null) return;
		View view = activity.getCurrentFocus();
		if (view == null) return;
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Focuses the first field (the focus view) and hides the soft keyboard. With no focus view,
	 * hides the keyboard for the activity's focused view.
	 */
	public final void focusAndHideKeyboard()
	{
		// Captured before posting, so the runnable uses the activity present at call time.
		final Activity activity = getActivity();
		
		//focus on first edit-box and hide the keyboard
		final View focusView = getFocusView();
		if (focusView != null)
		{
			runOnUiThread2(new Runnable() {
				public void run() {
					focusView.requestFocus();
					UiUtils.hideKeyboard(activity, focusView);
				}
			});
		}
		else
		{
			if (activity != null)
			{
				View view = activity.getCurrentFocus();
				if (view != null) {
					UiUtils.hideKeyboard(activity, view);
				}
			}
		}
	}
	
	/**
	 * Focuses a specific field and hides the soft keyboard.
	 * @param view the field to focus
	 */
	public final void focusAndHideKeyboard(final View view)
	{
		if (view != null) {
			
			runOnUiThread2(new Runnable() {
				public void run() {
					view.requestFocus();
					UiUtils.hideKeyboard(getActivity(), view);
				}
			});
			
		}
	}
	
	/**
	 * Show keyboard automatically after 200ms if fragment is still attached to its activity
	 */
	protected final void showKeyboardDelayed(View viewOnFocus)
	{
		if (viewOnFocus == null) return;
		viewOnFocus.requestFocus();
		// The view travels in msg.obj; handleMessage reads it back after the 200ms delay.
		Message msg = new Message();
		msg.obj = viewOnFocus;
		handler.sendMessageDelayed(msg, 200);
	}
	
	/**
	 * This handler is bound to the looper of the thread that constructs the fragment. During the
	 * delay the fragment may leave its activity, so attachment is checked again on delivery.
	 */
	private Handler handler = new Handler() { 
		public void handleMessage(Message msg) {
			
			if (getActivity() == null || isDetached()) return;
			
		    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 
		    imm.showSoftInput((View)msg.obj, InputMethodManager.SHOW_FORCED); 
		} 
	}; 
	
	/**
	 * Refreshes the fragment's options menu (the activity's, and the toolbar's own menu where
	 * there is one). It neither moves the focus nor shows the keyboard.
	 */
	public abstract void refreshFocus();
	
	/**
	 * Return focus view such as first field on the page
	 * @return the view to focus, or null
	 */
	protected abstract View getFocusView();
}
