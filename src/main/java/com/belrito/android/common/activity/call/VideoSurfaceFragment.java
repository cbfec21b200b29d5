/*
 * Sizes and places the remote and local video views of a call, and hands them to the SIP call
 * manager once both have been laid out. Layout changes, aspect-ratio callbacks from the call
 * manager, showVideo and rotation changes all lead to the per-view position methods, each run
 * through runOnUiThread2 after the matching ready flag is cleared and the waiter thread restarted.
 * The waiter thread polls the two volatile ready flags and calls setVideoViews once both are true,
 * unless cancelled first. Display rotation is recomputed on orientation and configuration changes
 * and, when it differs from the last applied value, triggers a relayout and is sent to the current
 * call. The local view can be dragged within bounds recomputed on every layout.
 */
package com.belrito.android.common.activity.call;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.VideoViewsAspectRatioListener;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.sip.SipCallManager;
import com.belrito.android.helpers.UiUtils;
import com.belrito.android.support.Logger2;
import org.belrito.common.resources.ResourceIds;

/**
 * Fragment that is responsible for managing video surfaces 
 * <p>
 * It uses {@link VideoDragListener} to implement dragging of the local video view
 * <p>
 * It uses OrientationListener to listen compute rotation
 * It uses {@link View.OnLayoutChangeListener} to get updated view dimensions upon orientation change
 * Rotation is computed based on current orientation and isDefaultOrientationLandscape hint provided by {@link CallController}
 * Internally computed rotation is saved as LastRotation.
 * Rotation will be applied only if the new computed rotation is different from LastRotation.
 * <p>
 * In addition to recomputing the surface layout in {@link View.OnLayoutChangeListener#onLayoutChange},
 * there is a worker thread that waits for both the local and the remote surface to be laid out and then calls
 * {@link SipCallManager#setVideoViews}.
 * See {@link #surfaceWaiter}
 */
public class VideoSurfaceFragment extends FocusFragment implements View.OnClickListener,
        VideoViewsAspectRatioListener {

    protected final static String TAG = Logger2.makeTag(VideoSurfaceFragment.class);
    
    private SipCallManager sipCallManager;
    private OrientationEventListener orientationListener;
    private ImageView muteIcon;
    private TextView holdStatusText;
    private SurfaceWaiterThread surfaceWaiter;
    /**
     * Starts at -1, which no computed rotation (0, 90, 180 or 270) equals, so the first
     * updateRotation always tries to rotate.
     */
    private int lastRotation = -1;
    /**
     * Both sizes stay -1 until the first real layout change; the position methods return early
     * while either is still -1.
     */
    private int viewWidth = -1;
    private int viewHeight = -1;
    private VideoDragListener dragListener;
    /**
     * Static, so the ratio is shared by every instance of the fragment; this default is used by
     * applySurfaceLayout until an aspect-ratio callback supplies a real value.
     */
    private static double remoteAspectRatio = 1.2222222;
    private static double localAspectRatio = 1.2222222;
    /**
     * Volatile because the flags are written by the positioning code and read by the separate
     * waiter thread.
     */
    private volatile boolean localSurfaceReady;
    private volatile boolean remoteSurfaceReady;
    private RelativeLayout localView;
    private RelativeLayout remoteView;
    private RelativeLayout videoViewsContainer;

    /**
     * Reacts only when the bounds actually changed; it stores the full view size that both
     * position methods read, then lays out both surfaces again.
     */
    private View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public final void onLayoutChange(View v, int left, int top, int right, int bottom,
                                         int oldLeft, int oldTop, int oldRight, int oldBottom) {
            if (top != oldTop || right != oldRight || bottom != oldBottom || left != oldLeft) {
                Logger2.debug(TAG, "[surfaces] onLayoutChangeListener"
                        + " left " + left
                        + " oldLeft " + oldLeft
                        + " top " + top
                        + " oldTop " + oldTop
                        + " right " + right
                        + " oldRight " + oldRight
                        + " bottom " + bottom
                        + " oldBottom " + oldBottom);
                viewWidth = v.getWidth();
                viewHeight = v.getHeight();

                applySurfaceLayout();
            }
        }
    };

    /**
     * Moves the touched view by deltas of screen-relative (raw) coordinates. Each axis moves only
     * if the new position lies strictly inside its bounds, so a step that would cross a bound is
     * dropped, not clamped: with maxX 500, x at 490 and dx 20, the target 510 is not below 500 and
     * X stays at 490.
     */
    private final static class VideoDragListener  implements View.OnTouchListener {
        private int minX;
        private int maxX;
        private int minY;
        private int maxY;
        private int activePointerId = MotionEvent.INVALID_POINTER_ID;
        private float lastRawX;
        private float lastRawY;
        private boolean dragging;

        @Override
        public final boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    lastRawX = motionEvent.getRawX();
                    lastRawY = motionEvent.getRawY();
                    activePointerId = motionEvent.getPointerId(0);
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    // Stops the parent from taking over the gesture once the finger starts moving
                    // the view.
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                    dragging = true;
                    final float rawX = motionEvent.getRawX();
                    final float rawY = motionEvent.getRawY();
                    // Raw coordinates are used because view-relative ones would shift as the view
                    // itself moves under the finger.
                    final float dx = rawX - lastRawX;
                    final float dy = rawY - lastRawY;
                    final float x = view.getX() + dx;
                    final float y = view.getY() + dy;
                    if (x > minX && x < maxX) {
                        view.setX(view.getX() + dx);
                    }
                    if (y > minY && y < maxY) {
                        view.setY(view.getY() + dy);
                    }
                    view.invalidate();
                    lastRawX = rawX;
                    lastRawY = rawY;
                    break;
                }
                // When the tracked finger lifts, tracking passes to another finger. Its screen
                // position is rebuilt from its view-relative position plus the offset between raw
                // and view-relative coordinates of the first pointer, so the next move does not
                // jump.
                case MotionEvent.ACTION_POINTER_UP: {
                    final int pointerIndex = motionEvent.getActionIndex();
                    if (motionEvent.getPointerId(pointerIndex) == activePointerId) {
                        // Only the first two pointers are considered: the other of indices 0 and 1
                        // takes over.
                        final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                        lastRawX = motionEvent.getX(newPointerIndex) + motionEvent.getRawX() - motionEvent.getX();
                        lastRawY = motionEvent.getY(newPointerIndex) + motionEvent.getRawY() - motionEvent.getY();
                        activePointerId = motionEvent.getPointerId(newPointerIndex);
                    }
                    break;
                }
                case MotionEvent.ACTION_UP:
                    // the view keeps counting as moved by the user after the finger is lifted
                    view.getParent().requestDisallowInterceptTouchEvent(false);
                    activePointerId = MotionEvent.INVALID_POINTER_ID;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    view.getParent().requestDisallowInterceptTouchEvent(false);
                    dragging = false;
                    activePointerId = MotionEvent.INVALID_POINTER_ID;
                    break;
            }
            // Returns true for every event so the view keeps receiving the rest of the gesture.
            return true;
        }

        public boolean isDragging() {
            return dragging;
        }

        /**
         * The top bound is always 0; only the left, right and bottom bounds come from the caller,
         * which is setLocalSurfacePosition.
         */
        public void setBounds(int minX, int maxX, int maxY) {
            this.minX = minX;
            this.maxX = maxX;
            this.minY = 0;
            this.maxY = maxY;
        }
    }

    /**
     * Passed to setVideoViews so clicks on the video views reach the parent CallFragment, which
     * updates the visibility of the call controls.
     */
    View.OnClickListener parentClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            Fragment parentFragment = getParentFragment();
            if (parentFragment != null && parentFragment instanceof CallFragment) {
                ((CallFragment) parentFragment).updateCallControlVisibility();
            }
        }
    };

    /**
     * Polls the two ready flags every 200 ms. The cancel flag is checked before each sleep and
     * once more after the loop, so a cancelled thread stops at its next check without handing over
     * the views.
     */
    private final class SurfaceWaiterThread extends Thread {
        private volatile boolean cancelled;

        public SurfaceWaiterThread() {
            super("WaitSurfacesThread");
        }

        @Override
        public final void run() {
            while (!localSurfaceReady
                    || !remoteSurfaceReady) {
                if (cancelled) {
                    return;
                }
                try {
                    // An interrupt is swallowed and the loop keeps polling; only the cancel flag
                    // ends the thread early.
                    sleep(200);
                } catch (InterruptedException ignored) {

                }
            }
            if (cancelled) {
                return;
            }
            // Runs on this background thread, not on the thread that set the flags.
            sipCallManager.setVideoViews(localView, remoteView, parentClickListener);
        }

        public final void cancel() {
            cancelled = true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger2.debug(TAG, "[surfaces] onCreate");
        sipCallManager = CallController.getInstance().getSipCallManager();        
        // The listener disables itself when updateRotation returns false, meaning there is no
        // activity or view; onViewCreated enables it again for a new view.
        orientationListener = new OrientationEventListener(getActivity()) {
			@Override
			public final void onOrientationChanged(int orientation) {
				if (orientation == ORIENTATION_UNKNOWN) {
                    return;
                }
                if (updateRotation()) {
                    return;
                }
                disable();
			}
		};
        // Created disabled so no orientation events arrive before a view exists; onViewCreated
        // enables it.
        orientationListener.disable();
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceIds.Layout.call_fragment_video, container, false);
        // Registered before the first layout pass, whose old bounds are all zero, so the first
        // pass already records the view size and lays out the surfaces.
        view.addOnLayoutChangeListener(layoutChangeListener);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Logger2.debug(TAG, "[surfaces] onViewCreated");
        muteIcon = (ImageView) view.findViewById(ResourceIds.Id.video_mute_light);
        // Without a current call the mute icon keeps the visibility set in the layout.
        Call call = sipCallManager.getCurrentCall();
        if (call != null) {
            muteIcon.setVisibility(call.isMuted() ? View.VISIBLE : View.INVISIBLE);
        }

        holdStatusText = (TextView) view.findViewById(ResourceIds.Id.label_video_call_hold_status);
        CallController.getInstance().getColorProvider();
        holdStatusText.setBackgroundColor(ContextCompat.getColor(holdStatusText.getContext(),
                ResourceIds.Color.CallSecondaryBackground));
        videoViewsContainer = (RelativeLayout) view.findViewById(ResourceIds.Id.videoViews);
        remoteView = (RelativeLayout) view.findViewById(ResourceIds.Id.remoteVideoView);
        localView = (RelativeLayout) view.findViewById(ResourceIds.Id.localVideoView);
        dragListener = new VideoDragListener();
        localView.setOnTouchListener(dragListener);
        // the views are hidden until we actually know what aspect ratio to use
        videoViewsContainer.setVisibility(View.INVISIBLE);
        localView.setVisibility(View.INVISIBLE);
        remoteView.setVisibility(View.INVISIBLE);

        // Makes this fragment receive the aspect-ratio callbacks; onDestroyView clears the
        // registration.
        sipCallManager.setAspectRatioListener(this);
        videoViewsContainer.setOnClickListener(this);
        // The listener is null after onDestroy.
        if (orientationListener != null) {
            orientationListener.enable();
        }
    }
    
    @Override
    public void onResume() {
    	super.onResume();

        // Each resume starts a new waiter; onPause cancels it.
        startSurfaceWaiter();
    }

    /**
     * Cancels any previous waiter before replacing it, so a superseded thread stops at its next
     * flag check instead of calling setVideoViews.
     */
    private void startSurfaceWaiter() {
        if (surfaceWaiter != null) {
            surfaceWaiter.cancel();
        }
        surfaceWaiter = new SurfaceWaiterThread();
        surfaceWaiter.start();
    }

    @Override
    public void onPause() {
        if (surfaceWaiter != null) {
            surfaceWaiter.cancel();
            surfaceWaiter = null;
        }
    	
    	super.onPause();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Only the local view is toggled; the remote view and container keep their visibility.
        if (hidden) {
            localView.setVisibility(View.INVISIBLE);
        } else {
            localView.setVisibility(View.VISIBLE);
        }

        super.onHiddenChanged(hidden);
    }

   	@Override
   	public void onConfigurationChanged(Configuration newConfig) {
       Logger2.debug(TAG, "[surfaces] onConfigurationChanged ");
   		super.onConfigurationChanged(newConfig);
        // Covers rotation changes that arrive as configuration changes, including those after the
        // orientation listener has disabled itself.
        updateRotation();
   	}

    @Override
    public void onDestroyView() {
        // Undoes the registrations made in onCreateView and onViewCreated. The orientation
        // listener is only disabled here; onDestroy drops it, because onCreate created it and a
        // new view enables it again.
        if (orientationListener != null) {
            orientationListener.disable();
        }
        final View view = getView();
        if (view != null) {
            view.removeOnLayoutChangeListener(layoutChangeListener);
        }
        if (localView != null) {
            localView.setOnTouchListener(null);
            dragListener = null;
        }
        if (videoViewsContainer != null) {
            videoViewsContainer.setOnClickListener(null);
        }
        sipCallManager.clearAspectRatioListener();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (orientationListener != null) {
            orientationListener.disable();
            orientationListener = null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // we want to bubble every click that is outside a local view to the parent fragment
        if (v != localView) {
            final Fragment parentFragment = getParentFragment();
            if (parentFragment != null && parentFragment instanceof CallFragment) {
                ((CallFragment) parentFragment).updateCallControlVisibility();
            }
        }
    }

    /**
     * Visibility must be set before the relayout, because both position methods return early for a
     * view that is not visible.
     */
    public final void showVideo() {
        Logger2.debug(TAG, "[surfaces] showVideo");
        videoViewsContainer.setVisibility(View.VISIBLE);
        remoteView.setVisibility(View.VISIBLE);
        localView.setVisibility(View.VISIBLE);
        applySurfaceLayout();
    }

    public final void setMuteIndicator(boolean mute) {
        muteIcon.setVisibility(mute ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Remote hold only shows the remote-held text, and only while the current call reports remote
     * hold. Both held shows the on-hold text. Local hold only hides the label. Neither held leaves
     * it unchanged.
     */
    public final void updateHoldStatus(boolean localHeld, boolean remoteHeld) {
        if (!localHeld && remoteHeld) {
            Call currentCall = sipCallManager.getCurrentCall();
            if (currentCall != null) {
                if (currentCall.isRemoteHold() == true) {
                	holdStatusText.setVisibility(View.VISIBLE);
                    holdStatusText.setText(ResourceIds.String.btn_call_held_remote_value);
                } else {
                	holdStatusText.setVisibility(View.GONE);
                    holdStatusText.setText("");
                }
            }
        } else if (localHeld && remoteHeld) {
        	holdStatusText.setVisibility(View.VISIBLE);
            holdStatusText.setText(ResourceIds.String.onhold_uppercase);
        } else if (localHeld && !remoteHeld) {
        	holdStatusText.setVisibility(View.GONE);
            holdStatusText.setText("");
        }
    }

    @Override
    public void setLocalVideoViewAspectRatio(final float aspectRatio) {
        // Skips the relayout when the ratio is unchanged and the local view is already placed. The
        // float argument is compared with the stored double.
        if (localAspectRatio == aspectRatio && localSurfaceReady) {
            return;
        }
        // The ready flag is cleared and the waiter restarted before positioning. If the view size
        // is not known yet, the flag stays false and the waiter keeps polling until a layout
        // change places the view.
        runOnUiThread2(new Runnable() {
            @Override
            public void run() {
                Logger2.debug(TAG, "[surfaces] setLocalSurfaceAspectRatio " + aspectRatio);
                localView.setVisibility(View.VISIBLE);
                localAspectRatio = aspectRatio;
                localSurfaceReady = false;
                startSurfaceWaiter();
                setLocalSurfacePosition(aspectRatio);
            }
        });
    }

    @Override
    public void setRemoteVideoViewAspectRatio(final float aspectRatio) {
        if (remoteAspectRatio == aspectRatio && remoteSurfaceReady) {
            return;
        }
        // Same sequence as the local case, for the remote view.
        runOnUiThread2(new Runnable() {
            @Override
            public void run() {
                Logger2.debug(TAG, "[surfaces] setRemoteSurfaceAspectRatio " + aspectRatio);

                remoteView.setVisibility(View.VISIBLE);

                remoteAspectRatio = aspectRatio;
                remoteSurfaceReady = false;
                startSurfaceWaiter();
                setRemoteSurfacePosition(aspectRatio);
            }
        });
    }

    /**
     * Clears both ready flags and repositions both views with the stored ratios, so the new waiter
     * hands over the views only after both have been placed again.
     */
    private void applySurfaceLayout() {
        runOnUiThread2(new Runnable() {
            @Override
            public void run() {
                startSurfaceWaiter();
                remoteSurfaceReady = false;
                localSurfaceReady = false;
                setRemoteSurfacePosition(remoteAspectRatio);
                setLocalSurfacePosition(localAspectRatio);
            }
        });
    }

    /**
     * Lays out the surfaces again, then sends the rotation in degrees to the current call. Any
     * exception is logged and counted as failure, so lastRotation stays unchanged and the next
     * orientation event retries.
     */
    private boolean rotateCamera(int d) {
        Logger2.debug(TAG, "[surfaces] rotateCameraOnOrientationChange " + d);
        applySurfaceLayout();

        boolean result;
        try {
            result = sipCallManager.sendKeyToCurrentCall(d);
        } catch (Exception e) {
            Logger2.error(Logger2.tagOf(getClass()), "", e);
            result = false;
        }
        return result;
    }

    /**
     * Maps the display rotation to degrees and adds 90 on devices that are landscape by default,
     * wrapping at 360: ROTATION_270 on such a device gives 270 + 90 = 360, which becomes 0.
     * Returns false only when there is no activity or view; a failed camera rotation still returns
     * true.
     */
    private boolean updateRotation() {
        // without an attached activity and view there is nothing to rotate
        final Activity activity = getActivity();
        if (activity == null
                || isDetached() || getView() == null) {
            return false;
        }
        int rotation;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0:
                rotation = 0;
                break;
            case Surface.ROTATION_90:
                rotation = 90;
                break;
            case Surface.ROTATION_180:
                rotation = 180;
                break;
            case Surface.ROTATION_270:
                rotation = 270;
                break;
            default:
                rotation = 0;
                break;
        }

        if (CallController.getInstance().isDefaultOrientationLandscape()) {
            Logger2.debug(TAG, "[surfaces] Device is landscape by default");
            rotation += 90;
            if (rotation >= 360) {
                rotation -= 360;
            }
        }

        // lastRotation is updated only when rotateCamera succeeds.
        if (rotation != lastRotation) {
            if (rotateCamera(rotation)) {
                lastRotation = rotation;
            }
        }

        return true;
    }

    @Override
    public final void refreshFocus() {
        // Rebuilds the options menu when the fragment has an activity.
        if (getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    /**
     * The local view takes a quarter of the shorter side and follows the aspect ratio for the
     * other side. With ratio 1.5, a 1920x1080 landscape view gives height 270 and width 405, and a
     * 1080x1920 portrait view gives width 270 and height 180.
     */
    private void setLocalSurfacePosition(double aspectRatio) {
        if (getView() == null || localView.getVisibility() != View.VISIBLE) {
            return;
        }

        int height = viewHeight;
        int width = viewWidth;
        if (height == -1 || width == -1) {
            return;
        }
        final boolean isLandscape = (height <= width);
        ViewGroup.LayoutParams l = localView.getLayoutParams();
        if (isLandscape) {
            l.height = height / 4;
            l.width = (int) (l.height * aspectRatio);
            localView.setLayoutParams(l);
        } else {
            l.width = width / 4;
            l.height = (int) (l.width / aspectRatio);
            localView.setLayoutParams(l);
        }

        Logger2.debug(TAG, "[surfaces] setLocalSurfacePosition width: " + l.width + " height: " + l.height + " isLandscape "
                + isLandscape);
        final int xMargin = UiUtils.getPixelOffset(CallController.getInstance().getContext(),
                ResourceIds.Dimen.viewOffsetMedium);
        // maxX keeps the view inside the right edge. maxY keeps it above the video control strip,
        // so the default place is the bottom-left corner at the margin.
        final int maxX = width - l.width;
        final int maxY = height - l.height - UiUtils.getPixelOffset(CallController.getInstance().getContext(),
                        ResourceIds.Dimen.video_control_height);
        dragListener.setBounds(xMargin, maxX, maxY);
        // Once the user has moved the view, it keeps its position across later layouts and is only
        // pulled back from the right and bottom bounds.
        if (dragListener.isDragging()) {
            // if the user has already moved the view, keep its position but make sure
            // it remains within the new bounds.
            final float x = localView.getX();
            final float y = localView.getY();
            if (x > maxX) {
                localView.setX(maxX);
            }
            if (y > maxY) {
                localView.setY(maxY);
            }
        } else {
            localView.setX(xMargin);
            localView.setY(maxY);
        }
        videoViewsContainer.requestLayout();
        // Set only after the view has been sized and placed; the early returns leave the flag
        // false.
        localSurfaceReady = true;
        Logger2.debug(TAG, "[surfaces] setLocalSurfaceReady true");
    }

    /**
     * Fits the remote view inside the container at the given ratio and centres it on the free
     * axis. newH is the width needed at full height: with 1920x1080 and ratio 1.5 it is 1620, so
     * the view is 1620x1080 at x 150. With 1080x1920 it is 2880, wider than 1080, so the view
     * becomes 1080x720 at y 600.
     */
    private void setRemoteSurfacePosition(double aspectRatio) {
        if (getView() == null || remoteView.getVisibility() != View.VISIBLE) {
            return;
        }

        int height = viewHeight;
        int width = viewWidth;
        Logger2.debug(TAG, "[surfaces] viewHeight: " + height + " viewWidth: " + width);

        if (height == -1 || width == -1) {
            return;
        }

        ViewGroup.LayoutParams l = remoteView.getLayoutParams();

        Logger2.debug(TAG,
                "[surfaces] setRemoteSurfacePosition LayoutParams before width: " + l.width
                        + " height: " + l.height);

        int newH = (int) (height * aspectRatio);
        if (newH > width) {
            l.width = width;
            l.height = (int) (width / aspectRatio);
            remoteView.setLayoutParams(l);
            remoteView.setX(0);
            remoteView.setY((height - l.height) / 2);
        } else {
            l.width = newH;
            l.height = height;
            remoteView.setLayoutParams(l);
            remoteView.setX((width - l.width) / 2);
            remoteView.setY(0);
        }
        videoViewsContainer.requestLayout();

        remoteSurfaceReady = true;
        Logger2.debug(TAG, "[surfaces] setRemoteSurfaceReady true");
    }

    @Override
    protected final View getFocusView() {
        return null;
    }
}
