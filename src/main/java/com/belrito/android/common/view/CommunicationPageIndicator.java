package com.belrito.android.common.view;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.belrito.android.common.listeners.FragmentListener;
import com.belrito.android.support.Logger2;

import java.util.List;

import uk.co.hihi.connect.R;

/**
 * Page indicator combining an image indicator and a circle indicator. When
 * auto-hide is on and no spoken-feedback accessibility service is running, it
 * hides itself after a delay.
 */
public class CommunicationPageIndicator extends LinearLayout {

    ImagePageIndicator imageIndicator;
    CirclePageIndicator circleIndicator;

    /**
     * The Handler is bound to the looper of the thread that creates the view, so the hide runnable
     * runs there.
     */
    private Handler hideHandler = new Handler();
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            setShown(false);
        }
    };

    protected boolean autoHide;

    private Context context;

    private static final String LOG_TAG = Logger2.makeClassTag(CommunicationPageIndicator.class);

    /**
     * Constructor for inflater.
     * 
     * @param context Context.
     * @param attrs AttributeSet.
     */
    public CommunicationPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setGravity(Gravity.CENTER);
        LayoutInflater.from(context).inflate(R.layout.communication_page_indicator, this, true);
        this.imageIndicator = (ImagePageIndicator) findViewById(R.id.imagePageIndicator);
        this.circleIndicator = (CirclePageIndicator) findViewById(R.id.circlePageIndicator);
        this.imageIndicator.updateSelection();
        this.imageIndicator.updateSelection();
    }

    /**
     * Any pending hide is cancelled first, so repeated calls restart the 4 second timer instead of
     * stacking hides. No hide is scheduled while a spoken-feedback accessibility service is
     * enabled.
     */
    private void scheduleHide() {
        cancelHide();

        if (this.context != null) {

            AccessibilityManager accessibilityManager = (AccessibilityManager) this.context
                    .getSystemService(Context.ACCESSIBILITY_SERVICE);

            List<AccessibilityServiceInfo> enabledAccessibilityServices = accessibilityManager
                    .getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN);

            if (autoHide && enabledAccessibilityServices.isEmpty()) {
                hideHandler.postDelayed(hideRunnable, 4000);
            }
        }
    }

    private void cancelHide() {
        hideHandler.removeCallbacks(hideRunnable);
    }

    /**
     * Takes effect at once. Turning auto-hide on starts the timer, and turning it off cancels any
     * pending hide.
     */
    public final void setAutoHide(boolean bAuto) {
        autoHide = bAuto;

        scheduleHide();
    }

    /**
     * @param bShow True sets indicator visible.
     */
    public final void setShown(boolean bShow) {
        // INVISIBLE rather than GONE keeps the indicator's space reserved, so the surrounding
        // layout does not shift.
        setVisibility(bShow ? View.VISIBLE : View.INVISIBLE);

        if (bShow) {
            scheduleHide();
        } else {
            cancelHide();
        }
    }

    /**
     * @param pager Pager.
     */
    public final void setViewPager(ViewPager pager) {
        circleIndicator.setViewPager(pager);
    }

    /**
     * @param index Selected image.
     */
    public final void setSelectedImage(int index) {
        imageIndicator.setCurrentPage(index);
    }

    /**
     * @param imageCount Number of images available.
     */
    public final void setImageCount(int imageCount) {
        imageIndicator.addPage(imageCount);
    }

    /**
     * @param index Removed image in index.
     */
    public final void removeImageAt(int index) {
        // pages is keyed by index, so removing one entry leaves the keys of the other images
        // unchanged.
        CommunicationIndicator image = imageIndicator.pages.remove(Integer.valueOf(index));
        if (image != null) {
            imageIndicator.removeView(image);
        }
    }

    /**
     * @return True if there is an image at index 1.
     */
    public final boolean hasSecondImage() {
        return imageIndicator.pages.containsKey(1);
    }

    /**
     * Sets the listener of the image indicator.
     * 
     * @param listener Selection listener.
     */
    public final void setSelectionListener(FragmentListener listener) {
        imageIndicator.setListener(listener);
    }

    /**
     * @param show Passed on to the image indicator.
     */
    public final void setImagesEnabled(boolean show) {
        imageIndicator.setVideoMode(show);
    }

    /**
     * @param badgeCount Badge count.
     */
    public final void updateFirstImage(int badgeCount) {
        CommunicationIndicator image = imageIndicator.pages.get(0);
        if (image != null) {
            image.setBadgeCount(badgeCount);
        }
    }
}
