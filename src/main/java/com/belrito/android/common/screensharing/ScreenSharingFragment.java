/*
 * Shows a remote screen share on a TextureView that is sized to the video's width-to-height ratio
 * inside its container, with pinch zoom, double-tap zoom and one-finger panning. Layout changes
 * record the container size and resize the texture, which also marks the layout as ready.
 * showSharing starts a background thread that waits for that flag before it initialises and starts
 * the sharing session. The zoom and translation fields are package-visible so that the touch,
 * gesture and double-tap listeners can write them; clampTranslation bounds them and applyTransform
 * copies them onto the texture. On tablets the fragment also adds the chat's options menu.
 */
package com.belrito.android.common.screensharing;

import android.content.Context;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ScaleGestureDetector;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.belrito.android.common.account.ContextMenuHelper;
import com.belrito.android.common.activity.call.FocusFragment;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.UssShare;
import com.belrito.android.support.Logger2;
import com.belrito.uss.IUssCallbacksListener;
import com.welmelin.android.common.display.PresenceUtils;

import org.belrito.common.application.ClientCommonApplication;

import uk.co.hihi.connect.R;

public class ScreenSharingFragment extends FocusFragment implements ScaleGestureDetector.OnScaleGestureListener {
    static final String LOG_TAG = Logger2.getClassTag(ScreenSharingFragment.class);
    Context context;
    View sharingContainer;
    // Our ScaleGestureDetector
    ScaleGestureDetector scaleDetector;
    /**
     * Fed every touch event first by the touch listener, which ignores its return value.
     */
    GestureDetector gestureDetector;
    /**
     * 0 means idle, 1 a one-finger pan (entered only while zoomed) and 2 a second pointer down;
     * the touch listener keeps it up to date.
     */
    int dragState = 0;
    /**
     * Kept between 1 and 4 by onScale; a double tap sets it to exactly 1 or 2.
     */
    float zoom = 1.0f;
    private ClientCommonApplication app;
    /**
     * 0 means there is no previous factor, so the next scale event is always applied.
     */
    private float lastScaleFactor = 0f;
    // Where the finger first  touches the screen
    float dragStartX = 0f;
    float dragStartY = 0f;
    // How much to translate the canvas
    float translateX = 0f;
    float translateY = 0f;
    /**
     * Last clamped translation, used on the next ACTION_DOWN so that a new drag continues from
     * where the previous one stopped.
     */
    float prevTranslateX = 0f;
    float prevTranslateY = 0f;
    /**
     * Acts only when the bounds really change, then stores the root view's size and refits the
     * texture to it.
     */
    private View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            if (top != oldTop || right != oldRight || bottom != oldBottom || left != oldLeft) {
                Logger2.logEvent(LOG_TAG, "[screen-sharing] onLayoutChangeListener left " + left + " oldLeft " + oldLeft + " top " + top + " oldTop " + oldTop + " right " + right + " oldRight " + oldRight + " bottom " + bottom + " oldBottom " + oldBottom);
                viewHeight = v.getHeight();
                viewWidth = v.getWidth();
                updateLayoutParams();
            }
        }
    };
    /**
     * True only when translateX sits exactly at its positive limit; the touch listener then lets
     * the parent take the gesture.
     */
    boolean atEdge = false;
    private ChatBean currentChat;
    private TextureView sharingTexture;
    /**
     * -1 means not measured yet; updateLayoutParams does nothing until both the height and the
     * width are known.
     */
    private int viewHeight = -1;
    private int viewWidth = -1;
    /**
     * Written on the UI thread by updateLayoutParams and polled by the sharing thread, hence
     * volatile.
     */
    private volatile boolean layoutReady;
    private Thread sharingThread;
    /**
     * Width divided by height; it is static, so it is shared by all instances and outlives any one
     * fragment.
     */
    private static double videoRatio = 1.2222222;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger2.logEvent(LOG_TAG, "[screen-sharing] onCreate");
        app = ClientCommonApplication.getInstance();
        context = getActivity().getApplicationContext();
        super.onCreate(savedInstanceState);
        if (ClientCommonApplication.getInstance().isTablet()) {
            setHasOptionsMenu(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.screen_sharing_fragment, container, false);
        // The first layout pass differs from the starting zero bounds, so it delivers the size
        // that unblocks the sharing thread.
        rootView.addOnLayoutChangeListener(layoutChangeListener);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // The interrupt ends the thread only while it is still sleeping in its wait loop; after
        // that, init and start still run.
        if (sharingThread != null) {
            sharingThread.interrupt();
            sharingThread = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        Logger2.logEvent(LOG_TAG, "[screen-sharing] onViewCreated");
        sharingContainer = v.findViewById(R.id.screen_sharing);
        sharingTexture = (TextureView) v.findViewById(R.id.sharingView);
        // Both views stay hidden until showSharing is called.
        sharingContainer.setVisibility(View.INVISIBLE);
        sharingTexture.setVisibility(View.INVISIBLE);
        scaleDetector = new ScaleGestureDetector(context, this);
        gestureDetector = new GestureDetector(context, new ScreenSharingGestureListener(this));
        gestureDetector.setOnDoubleTapListener(new ScreenSharingDoubleTapListener(this));
        sharingContainer.setOnTouchListener(new ScreenSharingTouchListener(this));
        // At zoom 1 both limits work out to 0, so this resets the translation to zero and applies
        // an identity transform.
        clampTranslation();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (ClientCommonApplication.getInstance().isTablet()) {
            inflater.inflate(R.menu.xmpp_chat_menu, menu);
            menu.findItem(R.id.action_call_voice).setIcon(PresenceUtils.getPresenceDrawable(R.drawable.action_voice_regular, PresenceUtils.getPrimaryIconColor()));
            menu.findItem(R.id.action_call_video).setIcon(PresenceUtils.getPresenceDrawable(R.drawable.action_video_regular, PresenceUtils.getPrimaryIconColor()));
            // The superclass is called only on tablets, together with the inflated menu.
            super.onCreateOptionsMenu(menu, inflater);

        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Uses the chat from the most recent showSharing call.
        ContextMenuHelper.prepareMenu(menu, currentChat, true, context);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ContextMenuHelper.handleMenuItemClick(item, currentChat, getActivity());
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void refreshFocus() {
        if (getActivity() != null) {
            // Invalidating makes the activity rebuild the menu, which runs onPrepareOptionsMenu
            // against the current chat again.
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    @Override
    protected final View getFocusView() {
        return null;
    }

    /**
     * Needs the views from onViewCreated. The session is started only when the chat is not flagged
     * unread; otherwise only the views are shown.
     */
    public final void showSharing(final IUssCallbacksListener listener, ChatBean chat) {
        this.currentChat = chat;
        UssShare share = chat.getShare();
        final String roomHost = share.getRoomHost();
        final int roomPort = share.getRoomPort();
        final String room = share.getRoomId();
        final String displayName = chat.getDisplayName();
        Logger2.logEvent(LOG_TAG, "[screen-sharing] showSharing chat: " + displayName + " room: " + room);
        sharingContainer.setVisibility(View.VISIBLE);
        sharingTexture.setVisibility(View.VISIBLE);
        // If the size is already known, this sets layoutReady right away and the thread skips its
        // wait.
        updateLayoutParams();
        if (!chat.isUnread()) {
            sharingThread = new Thread("SetSharing") {
                @Override
                public void run() {
                    // wait until the texture view has been sized
                    while (!layoutReady) {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    app.getScreenSharing().init(sharingTexture, room);
                    Logger2.logEvent(LOG_TAG, "[screen-sharing] init textureView " + sharingTexture.hashCode());
                    // Builds "<client identifier>;androidtablet" or "<client
                    // identifier>;androidphone".
                    StringBuilder clientInfo = new StringBuilder();
                    clientInfo.append(app.getSipManager().getClientIdentifier());
                    clientInfo.append(";");
                    if (app.isTablet()) {
                        clientInfo.append("androidtablet");
                    } else {
                        clientInfo.append("androidphone");
                    }
                    String ussClientInfo = clientInfo.toString();

                    Logger2.logEvent(LOG_TAG, "[screen-sharing] start " + roomHost + " " + roomPort + " " + displayName + " " + room);
                    app.getScreenSharing().start(roomHost, roomPort, ussClientInfo, room, listener);
                }
            };
            sharingThread.start();
        }
    }

    /**
     * Each limit reduces to (size * zoom - size) / 2, which is how far the scaled texture
     * overhangs each side; at width 1000 and zoom 2 the limit is 500, so a translateX of 700
     * becomes 500 and atEdge is set.
     */
    final void clampTranslation() {
        float maxOffsetX = (sharingTexture.getWidth() - sharingTexture.getWidth() / zoom) / 2f * zoom;
        float maxOffsetY = (sharingTexture.getHeight() - sharingTexture.getHeight() / zoom) / 2f * zoom;
        translateX = Math.min(Math.max(translateX, -maxOffsetX), maxOffsetX);
        translateY = Math.min(Math.max(translateY, -maxOffsetY), maxOffsetY);
        atEdge = (translateX == maxOffsetX);
        prevTranslateX = translateX;
        prevTranslateY = translateY;
        applyTransform();
    }

    @Override
    public boolean onScale(ScaleGestureDetector gesture) {
        float scaleFactor = gesture.getScaleFactor();
        if (lastScaleFactor == 0.0f || (Math.signum(scaleFactor) == Math.signum(lastScaleFactor))) {
            zoom *= scaleFactor;
            zoom = Math.max(1.0f, Math.min(zoom, 4.0f));
            lastScaleFactor = scaleFactor;
        } else {

            lastScaleFactor = 0.0f;
        }
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector gesture) {
        // Returning true makes the detector keep sending onScale for this gesture.
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector gesture) {
    }

    final void applyTransform() {
        sharingTexture.setScaleX(zoom);
        sharingTexture.setScaleY(zoom);
        sharingTexture.setTranslationX(translateX);
        sharingTexture.setTranslationY(translateY);
    }

    /**
     * Refits only on a real change; because the field is static, the new ratio also affects
     * instances created later.
     */
    public final void setVideoRatio(double ratio) {
        // video ratio is width divided by height
        if (ratio != videoRatio) {
            videoRatio = ratio;
            updateLayoutParams();
        }
    }

    /**
     * Fits the texture inside the container while keeping videoRatio. At 1000x600 and ratio 1.5,
     * 600*1.5=900 fits, giving 900x600; at 800x600, 900 exceeds 800, giving 800x533.
     */
    private void updateLayoutParams() {

        int newViewHeight = viewHeight;
        int newViewWidth = viewWidth;
        if (newViewHeight != -1 && newViewWidth != -1) {
            // Copies the current params so that only size and gravity change.
            FrameLayout.LayoutParams sharingParams = new FrameLayout.LayoutParams(sharingTexture.getLayoutParams());
            if ((int) (newViewHeight * videoRatio) > newViewWidth) {
                sharingParams.width = newViewWidth;
                sharingParams.height = (int) (newViewWidth / videoRatio);
            } else {
                sharingParams.width = (int) (newViewHeight * videoRatio);
                sharingParams.height = newViewHeight;
            }
            sharingParams.gravity = Gravity.CENTER;

            sharingTexture.setLayoutParams(sharingParams);
            sharingContainer.requestLayout();
            // Set only after a real size is applied, which releases the waiting sharing thread.
            layoutReady = true;
        }
    }

}
