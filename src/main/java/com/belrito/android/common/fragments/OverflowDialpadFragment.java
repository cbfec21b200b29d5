/*
 * Builds the list of call options that opens from the dialpad's overflow and reports the chosen
 * option's id to the host activity. Options appear only when their feature is on, in this order:
 * VoIP mode toggle (id 2), pull call (id 0), retrieve parked call (id 1). The host must implement
 * OnCallOptionListener, which onAttach checks.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.belrito.android.common.activity.ActionItem;
import com.belrito.android.common.activity.OverflowMenuAdapter;
import com.belrito.android.common.config.AppPreferences;

import java.util.ArrayList;
import java.util.List;

import org.belrito.common.application.ClientCommonApplication;

import uk.co.hihi.connect.R;

/**
 * 拨号界面里点击更多弹出界面
 */

public final class OverflowDialpadFragment extends ListFragment {
  /**
   * Implemented by the host activity; receives the ActionItem id, not the list position.
   */
  public static interface OnCallOptionListener {
    public void onOptionSelected(int option);
  }

  private OnCallOptionListener listener = null;

  public OverflowDialpadFragment() {
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // A host without the interface fails at attach time with a ClassCastException naming the
    // activity.
    try {
      listener = (OnCallOptionListener) activity;
    } catch (ClassCastException ex) {
      throw new ClassCastException(activity.toString() + " must implement OnDialpadOverflowEventListener");
    }

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return super.onCreateView(inflater, container, savedInstanceState);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    final FragmentActivity activity = getActivity();

    List<ActionItem> optionList = new ArrayList<ActionItem>();
    if (ClientCommonApplication.getInstance().isAudioEnabled() && ClientCommonApplication.getInstance().getUserConfig().isVoipEnabled()) {
      // The label depends on the current VoIP mode: the off string when the mode is enabled, the
      // on string when it is not.
      String voipModeOptionValue = AppPreferences.isVoipModeEnabled()?getString(R.string.btn_call_voip_mode_off_value):getString(R.string.btn_call_voip_mode_on_value);
      optionList.add(new ActionItem(voipModeOptionValue, 2, (byte) 0));
    }

    if (ClientCommonApplication.getInstance().getUserConfig().isPullCallEnabled()) {
      optionList.add(new ActionItem(getString(R.string.btn_call_pull_call_value), 0, (byte) 0));
    }

    if (ClientCommonApplication.getInstance().getCallController().isCallParkEnabled()) {
      // installing call retrieve option to list
      optionList.add(new ActionItem(getString(R.string.btn_call_retrieve_call_value), 1, (byte) 0));
    }

    final OverflowMenuAdapter adapter = new OverflowMenuAdapter(activity, optionList, false);

    // The divider is drawn from a colour resource at a height of one pixel.
    final Drawable divider = ContextCompat.getDrawable(getContext(), R.color.Separators);
    this.getListView().setDivider(divider);
    this.getListView().setDividerHeight(1);
    this.getListView().setCacheColorHint(ContextCompat.getColor(getContext(), android.R.color.transparent));
    this.getListView().setSelector(android.R.color.transparent);
    setListAdapter(adapter);

    this.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The id comes from the adapter entry, so it stays correct whichever options are missing;
        // with only retrieve shown, position 0 gives id 1.
        int item = adapter.getEntry(position).getId();
        listener.onOptionSelected(item);
      }
    });
    adapter.notifyDataSetChanged();
    this.getListView().requestFocus();
    super.onViewCreated(view, savedInstanceState);
  }

  @Override
  public void onHiddenChanged(boolean hidden) {
    super.onHiddenChanged(hidden);
    if (!hidden) {
      // Make sure list has focus when shown again
      this.getListView().requestFocus();
    }
  }
}
