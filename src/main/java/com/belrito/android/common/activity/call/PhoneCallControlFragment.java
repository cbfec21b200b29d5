/*
 * Phone-layout call controls built on CallControlFragment, adding a strip for at most one waiting
 * call. addCall replaces the single entry in waitingCallViews, and both addCall and applyCallState
 * rebuild the waiting_calls_layout container from that map. Several base-class hooks are
 * overridden with empty bodies.
 */
package com.belrito.android.common.activity.call;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.belrito.android.common.activity.view.CallBackgroundItemView;
import com.belrito.android.common.activity.view.PhoneCallControlGrid;
import com.belrito.android.common.calls.Call;
import org.belrito.common.resources.ResourceIds;

import java.util.HashMap;

public final class PhoneCallControlFragment extends CallControlFragment implements View.OnClickListener {

    /**
     * Keyed by call id; addCall clears it first, so it holds zero or one view.
     */
    private HashMap<Integer,CallBackgroundItemView> waitingCallViews = new HashMap<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// swapCameraButton and hasMultipleCameras come from the base class and are ready only
		// after super.onViewCreated has run.
		swapCameraButton.setVisibility(hasMultipleCameras ? View.VISIBLE : View.GONE);

        applyCallState();
	}

    @Override
    protected int getLayoutResId() {
        return ResourceIds.Layout.phone_call_control_fragment;
    }

	@Override
    public void onCallEnded() {
    }

    @Override
    public void applyCallState() {
        super.applyCallState();

        // Bundle.getInt returns 0 for a missing key, so an absent count clears the unread badge.
        // The waiting-call container is rebuilt at the end whether or not arguments exist.
        Bundle args = getArguments();

        if (args != null) {
            int chatCount = args.getInt("EXTRA_CHAT_MESSAGE_COUNT");
            controlGrid.setChatUnreadCount(chatCount);
        }
        scheduleAutoHide();
    }

    /**
     * A null call just empties the map, so the next rebuild removes the waiting-call row. Taps on
     * the row go to callListener only when one is set.
     */
    public void addCall(Call call) {
	    waitingCallViews.clear();

	    if (call != null) {
            Integer callId = call.getId();
            CallBackgroundItemView callView = new CallBackgroundItemView(getActivity());
            callView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(callListener != null){
                        callListener.onControlClicked(view);
                    }
                }
            });
            callView.bindCall(call);
            waitingCallViews.put(callId, callView);
        }

        scheduleAutoHide();
    }

    @Override
    protected void setSecurityEnabled(boolean enabled) {
        ((PhoneCallControlGrid) controlGrid).setTransferMode(enabled);
    }

    @Override
    protected void setControlsEnabled(boolean enabled) {
        ((PhoneCallControlGrid) controlGrid).setTransferCompleteEnabled(enabled);
    }

	@Override
    public void setVideoMode(boolean videoEnabled){

    }

	@Override
    public void setSpeakerMode(boolean speakerEnabled){

    }

    @Override
    public void refreshControls() {
    }

	@Override
    public void setAudioRoute(int routeId) {
        controlGrid.setChatUnreadCount(routeId);
    }

	@Override
    public void onDestroyView() {
	    // Children are removed before super tears the view down, so the cached waiting-call view
	    // is detached from this container.
	    final View view = getView();
	    final LinearLayout waitingCallsLayout =
                view.findViewById(ResourceIds.Id.waiting_calls_layout);
	    if (waitingCallsLayout != null) {
	        waitingCallsLayout.removeAllViews();
        }
        super.onDestroyView();
    }

	/**
	 * Does nothing until the fragment has a view. The container is emptied first because a view
	 * that already has a parent cannot be added again, which matters when the same cached view is
	 * re-added on each call. It becomes VISIBLE only when the map has an entry and is never hidden
	 * here.
	 */
	private void scheduleAutoHide() {
		if(getView() != null){
		    final View callLayout = getView().findViewById(ResourceIds.Id.waiting_calls_layout);
            final LinearLayout waitingCallsLayout = (LinearLayout) callLayout;
		    waitingCallsLayout.removeAllViews();
			for(int key : waitingCallViews.keySet()){
				CallBackgroundItemView v = waitingCallViews.get(key);
                waitingCallsLayout.addView(v);
                getView().findViewById(ResourceIds.Id.waiting_calls_layout).setVisibility(View.VISIBLE);
			}
		}
	}

}
