/*
 * Bar of four call log filter buttons (all, missed, received, placed) and, on tablets, a delete
 * button. Each filter button carries an Integer tag (16, 32, 64 or 128), which onClick passes to
 * updateFilterSelection. That method marks the matching button selected, detaches the click
 * listener from it and reports the tag to the FilterChangeListener. Delete clicks go to the
 * CallLogDeleteListener, and a long press shows a tooltip. Listeners can only be set after
 * construction, so the initial selection made in the constructor is not reported.
 */
package com.belrito.android.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.listeners.CallLogDeleteListener;
import com.belrito.android.common.view.listener.FilterChangeListener;
import com.welmelin.android.common.display.PresenceUtils;

import org.belrito.common.application.ClientCommonApplication;

import uk.co.hihi.connect.R;

public class CallLogTypeSwitcherBar extends LinearLayout implements View.OnClickListener {

    /**
     * Holds the tag of the active filter; starts at 16, the all button.
     */
    private int selectedFilter;

    private Button allButton;
    private Button missedButton;
    private Button receivedButton;
    private Button placedButton;
    private ImageButton deleteButton;

    private Context context;

    private FilterChangeListener filterListener;

    private CallLogDeleteListener deleteListener;

    public CallLogTypeSwitcherBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.selectedFilter = 16;
        LayoutInflater.from(context).inflate(R.layout.call_log_type_switcher_bar, this, true);

        allButton = (Button) findViewById(R.id.btn_log_filter_all);
        // The tag is read back in onClick as the filter value, so it must be an Integer that
        // matches a case in updateFilterSelection.
        allButton.setTag(16);
        allButton.setOnClickListener(this);
        // The accessibility description is the filter prefix string, a space and the button label.
        allButton.setContentDescription(this.context.getString(R.string.accessibility_calllog_filter) + " " + allButton.getText());

        missedButton = (Button) findViewById(R.id.btn_log_filter_missed);
        missedButton.setTag(32);
        missedButton.setOnClickListener(this);
        missedButton.setContentDescription(this.context.getString(R.string.accessibility_calllog_filter) + " " + missedButton.getText());

        receivedButton = (Button) findViewById(R.id.btn_log_filter_received);
        receivedButton.setTag(64);
        receivedButton.setOnClickListener(this);
        receivedButton.setContentDescription(this.context.getString(R.string.accessibility_calllog_filter) + " " + receivedButton.getText());

        placedButton = (Button) findViewById(R.id.btn_log_filter_placed);
        placedButton.setTag(128);
        placedButton.setOnClickListener(this);
        placedButton.setContentDescription(this.context.getString(R.string.accessibility_calllog_filter) + " " + placedButton.getText());

        deleteButton = (ImageButton) findViewById(R.id.delete_call_logs);
        // Only tablets get delete behaviour, and the null check allows a tablet layout that has no
        // delete button.
        if (ClientCommonApplication.getInstance().isTablet()) {
            if (deleteButton != null) {
                deleteButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (deleteListener != null) {
                            deleteListener.onDeleteRequested();
                        }
                    }
                });

                deleteButton.setOnLongClickListener(new OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        MainActivity.showTooltip(v, CallLogTypeSwitcherBar.this.context.getString(R.string.delete_call_history));
                        // Returning true consumes the long click after the tooltip is
                        // shown.
                        return true;
                    }
                });

                deleteButton.setImageDrawable(PresenceUtils.getPresenceDrawable(R.drawable.action_delete_regular, R.color.PrimaryButton));
            }
        } else {
            // On other devices the whole delete container is hidden instead of being wired up.
            LinearLayout deleteCallLogLayout = (LinearLayout) findViewById(R.id.delete_call_log_layout);
            if (deleteCallLogLayout != null) {
                deleteCallLogLayout.setVisibility(View.GONE);
            }
        }
        // Runs before any listener can be set, so filterListener is still null and this first
        // selection reaches no one.
        updateFilterSelection(selectedFilter);
    }

    /**
     * Example: tag 32 selects missed and clears the other three, removes the click listener from
     * missed, restores it on the other three and reports 32.
     */
    private void updateFilterSelection(int tag) {
        selectedFilter = tag;
        switch (selectedFilter) {
            case 16:
                allButton.setSelected(true);
                missedButton.setSelected(false);
                receivedButton.setSelected(false);
                placedButton.setSelected(false);
                break;
            case 32:
                allButton.setSelected(false);
                missedButton.setSelected(true);
                receivedButton.setSelected(false);
                placedButton.setSelected(false);
                break;
            case 64:
                allButton.setSelected(false);
                missedButton.setSelected(false);
                receivedButton.setSelected(true);
                placedButton.setSelected(false);
                break;
            case 128:
                allButton.setSelected(false);
                missedButton.setSelected(false);
                receivedButton.setSelected(false);
                placedButton.setSelected(true);
                break;
            // An unknown tag leaves the button states unchanged, yet it is still stored and
            // reported below.
            default:
                break;
        }
        // With its listener removed, clicking the filter that is already active does nothing and
        // sends no repeat notification.
        if (allButton.isSelected()) {
            allButton.setOnClickListener(null);
        } else {
            allButton.setOnClickListener(this);
        }
        if (missedButton.isSelected()) {
            missedButton.setOnClickListener(null);
        } else {
            missedButton.setOnClickListener(this);
        }
        if (receivedButton.isSelected()) {
            receivedButton.setOnClickListener(null);
        } else {
            receivedButton.setOnClickListener(this);
        }
        if (placedButton.isSelected()) {
            placedButton.setOnClickListener(null);
        } else {
            placedButton.setOnClickListener(this);
        }
        if (filterListener != null) {
            filterListener.onFilterChanged(selectedFilter);
        }
    }

    public final int getSelectedFilter() {
        return selectedFilter;
    }

    @Override
    public void onClick(View v) {
        // Only the four filter buttons route here, and each was given an Integer tag in the
        // constructor.
        updateFilterSelection((Integer) v.getTag());
    }

    public final void setFilterListener(FilterChangeListener filterChangeListener) {
        this.filterListener = filterChangeListener;
    }

    public final void setDeleteListener(CallLogDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Hiding a button does not change the selection; if it was selected, its filter stays active.
     */
    public final void hideReceivedButton() {
        this.receivedButton.setVisibility(View.GONE);
    }

    public final void hidePlacedButton() {
        this.placedButton.setVisibility(View.GONE);
    }

}
