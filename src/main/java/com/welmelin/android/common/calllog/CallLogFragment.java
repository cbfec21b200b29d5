/*
 * Hosts a CallLogView inside a fragment whose activity is a MainActivity, and passes room and tab
 * events, row selection and menu actions on to it. The view is built in onCreateView, which takes
 * its read-only state from the activity's chooser mode. Every forwarding method checks for a null
 * view, so calls made before onCreateView do nothing. viewMode tracks the view's read-only state
 * and decides whether the delete-all action menu is inflated. setChooserMode keeps the two in step
 * and rebuilds the menu when the mode changes.
 */
package com.welmelin.android.common.calllog;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.xsilibrary.core.CallRecord;
import com.welmelin.android.common.display.PresenceUtils;

import org.belrito.common.application.ClientCommonApplication;

import uk.co.hihi.connect.R;

public class CallLogFragment extends Fragment implements RoomsListener {
    // 1: calls enabled, 3: chooser (read-only)
    private int viewMode = 1;
    private CallLogView callLogView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu below is never called and the delete-all item cannot
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast requires the host activity to be a MainActivity, which serves both as the
        // Context and as the CallRecordSelectedListener that receives row taps.
        MainActivity ctx = (MainActivity) getActivity();
        callLogView = new CallLogView(ctx, ctx);
        // Chooser mode is read again each time the view is created, so the new view and viewMode
        // always start from the activity's current state.
        boolean isReadOnly = ctx.isChooserMode();
        callLogView.setReadOnly(isReadOnly);

        if (isReadOnly) {
            viewMode = 3;
        } else {
            viewMode = 1;
        }

        return callLogView;
    }

    @Override
    public void onPause() {
        // Closes any open long-press action dialog so that it is not left showing while the
        // fragment is paused.
        if (callLogView != null) {
            callLogView.dismissDialog();
        }
        super.onPause();
    }

    @Override
    public final void onPresenceTapped() {
        if (callLogView != null) {
            callLogView.onPresenceTapped();
        }
    }

    @Override
    public final void onMyRoomShown() {
        if (callLogView != null) {
            callLogView.onMyRoomShown();
        }
    }

    @Override
    public final void onMyRoomHidden() {
        if (callLogView != null) {
            callLogView.onMyRoomHidden();
        }
    }

    @Override
    public final void onRoomsShown() {
        if (callLogView != null) {
            callLogView.onRoomsShown();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The delete-all item is added only on phones, only in mode 1 (not chooser) and only once
        // the view exists, because the view handles the item when it is picked.
        if (!ClientCommonApplication.getInstance().isTablet() && viewMode == 1 && callLogView != null) {
            inflater.inflate(R.menu.call_history_menu, menu);
            MenuItem item = menu.findItem(R.id.delete_all_logs);
            Drawable icon = PresenceUtils.getPresenceDrawable(
                    R.drawable.action_delete_regular, PresenceUtils.getPrimaryIconColor());
            item.setIcon(icon);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Once the view exists, its answer is returned even when it is false, so the superclass is
        // asked only before onCreateView.
        if (callLogView != null) {
            return callLogView.handleMenuItem(item);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Selects a {@link CallRecord}
     */
    public final void selectItem(final CallRecord rec){
        if (callLogView != null) {
            callLogView.selectItem(rec);
        }
    }

    public final void clearSelection() {
        if (callLogView != null) {
            callLogView.clearSelection();
        }
    }

    /**
     * Updates the view, viewMode and the options menu. Before onCreateView the view is not
     * touched.
     */
    /**
     * Chooser mode shows the log read-only (no delete, rows pick a number).
     */
    public final void setChooserMode(boolean chooserMode) {
        setReadOnly(chooserMode);
        int newMode = chooserMode ? 3 : 1;
        // The menu is invalidated only on a real change. For example, calling with true twice sets
        // mode 3 and invalidates once. While the fragment is detached, getActivity() is null and
        // only viewMode is updated.
        if (newMode != viewMode) {
            viewMode = newMode;
            if (getActivity() != null) {
                getActivity().invalidateOptionsMenu();
            }
        }
    }

    /**
     * A call was added to the history: the latest history is fetched again.
     */
    public final void addCallRecord(CallRecord callRecord) {
        // The record itself is not used; the whole history is fetched again.
        refreshHistory();
    }

    /**
     * Fetches the latest history (without the loading widget).
     */
    public final void refreshHistory() {
        // Reuses onRoomsShown, which starts a fetch without the loading widget, unlike
        // onPresenceTapped.
        onRoomsShown();
    }

    public final void setReadOnly(boolean readOnly) {
        if (callLogView != null) {
            callLogView.setReadOnly(readOnly);
        }
    }
}
