package com.belrito.android.common.view;

import android.app.Activity;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Map;
import java.util.TreeMap;

import org.belrito.common.application.ClientCommonApplication;

import com.belrito.android.common.listeners.FragmentListener;

import uk.co.hihi.connect.R;

/**
 * Horizontal LinearLayout containing the {@link CommunicationIndicator}s for switching between fragments
 * 
 */
public class ImagePageIndicator extends LinearLayout implements View.OnClickListener {

  /**
   * Listener for indicator click. Allows communication with the activity
   * which will handle switching of fragments.
   */
  private FragmentListener pageListener;

  private int currentPage;
  private Context context;

  /**
   * TreeMap keeps keys in ascending order, so indicators are added and updated in page order 0, 1,
   * 2. Each key is also the indicator's view tag.
   */
  Map<Integer, CommunicationIndicator> pages = new TreeMap<>();

  public ImagePageIndicator(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    setGravity(Gravity.CENTER);
    // The map is still empty here, so this adds nothing. Indicators only appear through addPage.
    addPageViews();
  }

  /**
   * Adds the indicators for the correct fragments which are visible to the user.
   */
  private void addPageViews() {
    for (int key : pages.keySet()) {
      // Each indicator is tagged with its Integer key, so one that is already attached is skipped.
      // This lets addPage run repeatedly without adding duplicates.
      if (findViewWithTag(key) == null) {
        // Chat page (0) goes first, Audio/Video page (1) second
        if (key == 0) {
          addView(pages.get(key), 0);
        } else if (pages.size() > 1 && key == 1) {
          // When key 1 is the only entry, the size check makes it fall through and be appended
          // instead of inserted at index 1.
          addView(pages.get(key), 1);
        } else {
          addView(pages.get(key));
        }
      }
    }
  }

  /**
   * Adds indicators for the fragments on the screen:
   * - The Chat fragment
   * - The Audio/Video fragment
   * - The Screen Share fragment
   * Depending on the view type the specific indicators will be added.
   * 
   * @param pageType the page type can be Chat, Audio/Video or Screen Share
   */
  public void addPage(int pageType) {
    CommunicationIndicator pageIndicator = null;

    switch (pageType) {
    case 0:
      pageIndicator = new CommunicationIndicator(context, R.drawable.chat_view_page);
      pageIndicator.setTag(Integer.valueOf(0));
      pageIndicator.setContentDescription(ClientCommonApplication.getInstance().getString(
          R.string.accessibility_swipe_to_chat_hint));
      break;

    case 1:
      pageIndicator = new CommunicationIndicator(context, R.drawable.audio_view_page);
      pageIndicator.setTag(Integer.valueOf(1));
      pageIndicator.setContentDescription(ClientCommonApplication.getInstance().getString(
          R.string.accessibility_swipe_to_voice_call_hint));
      break;

    case 2:
      pageIndicator = new CommunicationIndicator(context, R.drawable.sharing_view_page);
      pageIndicator.setTag(Integer.valueOf(2));
      pageIndicator.setContentDescription(ClientCommonApplication.getInstance().getString(
          R.string.accessibility_swipe_to_screen_share_hint));
      break;
    }

    // An unknown page type leaves this null, so nothing is stored, but the attached views are
    // still re-synced below.
    if (pageIndicator != null) {
      // The first indicator stored for a type is kept. A later call for the same type drops its
      // new instance, so the click listener is set only once per page.
      if (!pages.containsKey(pageType)) {
        pageIndicator.setOnClickListener(this);
        pages.put(pageType, pageIndicator);
      }
    }

    addPageViews();
  }

  /**
   * Sets the current page.
   * 
   * @param page the current page
   */
  public void setCurrentPage(int page) {
    this.currentPage = page;
    updateSelection();
  }

  /**
   * Handles view selection when the pager is scrolled.
   */
  public void updateSelection() {
    for (int i : pages.keySet()) {
      CommunicationIndicator v = pages.get(i);
      if (v != null) {
        // At most one indicator is selected. None is selected when currentPage matches no key.
        v.setSelectedState(i == currentPage);
      }
    }
  }

  /**
   * Changes the {@link CommunicationIndicator} that handles audio/video mode
   * icon when a video call request is made towards the phone.
   */
  public void setVideoMode(final boolean video) {
    final CommunicationIndicator pageIndicator = pages.get(1);
    if (pageIndicator != null) {
      ((Activity) context).runOnUiThread(new Runnable() {
        @Override
        public void run() {
          pageIndicator.setIconResource(video ? R.drawable.video_view_page : R.drawable.audio_view_page);
        }
      });
    }
  }

  /**
   * Click event for indicator
   */
  @Override
  public void onClick(View view) {
    if (view instanceof CommunicationIndicator) {
      CommunicationIndicator pageIndicator = (CommunicationIndicator) view;
      // The tag is the Integer set in addPage. setListener must have been called before a click,
      // or this throws NullPointerException.
      pageListener.onPageSelected((Integer) pageIndicator.getTag());
    }
  }

  static class SavedState extends BaseSavedState {
    int selectedPage;

    /**
     * Constructor called from {@link ImagePageIndicator#onSaveInstanceState()}
     */
    public SavedState(Parcelable superState) {
      super(superState);
    }

    /**
     * Private constructor called from {@link #CREATOR}
     */
    private SavedState(Parcel in) {
      super(in);
      // Reads must follow the order of the writes in writeToParcel.
      selectedPage = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
      super.writeToParcel(out, flags);
      out.writeInt(selectedPage);
    }

    public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
      @Override
      public SavedState createFromParcel(Parcel in) {
        return new SavedState(in);
      }

      @Override
      public SavedState[] newArray(int size) {
        return new SavedState[size];
      }
    };
  }

  @Override
  public void onRestoreInstanceState(Parcelable state) {
    // The cast assumes the state came from onSaveInstanceState of this view.
    SavedState savedState = (SavedState) state;
    super.onRestoreInstanceState(savedState.getSuperState());
    // Only the page number is restored. Indicators show it once updateSelection runs.
    currentPage = savedState.selectedPage;
    addPageViews();
  }

  @Override
  public Parcelable onSaveInstanceState() {
    Parcelable superState = super.onSaveInstanceState();
    SavedState savedState = new SavedState(superState);
    savedState.selectedPage = this.currentPage;
    return savedState;
  }

  public void setListener(FragmentListener alistener) {
    this.pageListener = alistener;
  }

}
