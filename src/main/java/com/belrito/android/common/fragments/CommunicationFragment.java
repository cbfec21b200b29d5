/*
 * Hosts a ViewPager of up to three pages (chat, call and screen sharing) and keeps a page
 * indicator, the screen orientation and the host activity in step with the page shown and with
 * call and sharing events. onViewCreated registers with the call controller, builds the pager
 * adapter and indicator, and reads the fragment arguments to choose the first content; if nothing
 * could be shown it presses back on the activity. Most call and sharing callbacks are posted to
 * the UI thread before they touch the adapter. Tablets and phones differ throughout: tablets
 * toggle the indicator and notify the activity, while phones keep the indicator pinned and switch
 * between portrait and user-chosen orientation. pagerAdapter, pageIndicator, callController and
 * chatHandler are set only in onViewCreated, so methods that don't null-check them rely on it
 * having run.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.belrito.android.common.activity.call.CallFragment;
import com.belrito.android.common.activity.call.FocusFragment;
import com.belrito.android.common.activity.call.InCallFragment;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CommunicationEventsListener;
import com.belrito.android.common.calls.controller.ICallController;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.listeners.Clearable;
import com.belrito.android.common.listeners.FragmentListener;
import com.belrito.android.common.screensharing.ScreenSharingFragment;
import com.belrito.android.common.screensharing.ScreenSharingListener;
import com.belrito.android.common.screensharing.ScreenSharingManager;
import com.belrito.android.common.view.CommunicationPageIndicator;
import com.belrito.android.common.view.chat.ChatActivityCallback;
import com.belrito.android.support.Logger2;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.uss.IUssCallbacksListener;

import java.lang.reflect.Field;
import java.util.List;

import org.belrito.common.application.ClientCommonApplication;

import uk.co.hihi.connect.R;

public class CommunicationFragment extends FocusFragment implements CallFragment.CallFragmentHost,
    CommunicationEventsListener,
    ScreenSharingListener
{
  /**
   * Log tag passed to Logger2 in handleScreenSharingInfo.
   */
  private static final String TAG = "f";

  /**
   * Taken from the application in onViewCreated, where this fragment registers as its events
   * listener; onDetach unregisters it.
   */
  private ICallController callController;
  /**
   * Owns the child page fragments; null until onViewCreated, which is why refresh, onChatRemoved
   * and refreshParentLayout check it first.
   */
  private CallFragmentPagerAdapter pagerAdapter;
  /**
   * Indicator images 0, 1 and 2 stand for the chat, call and sharing pages, the same numbering
   * onPageRequested uses.
   */
  private CommunicationPageIndicator pageIndicator;
  /**
   * Created in onViewCreated with this fragment as its listener; gates which chat may be shown and
   * starts or stops sharing for a chat.
   */
  private ScreenSharingManager chatHandler;

  /**
   * Pins the indicator: shown and never auto-hidden. The null check lets callbacks run before the
   * view exists.
   */
  private void resetPageIndicator() {
    if (pageIndicator != null) {
      pageIndicator.setAutoHide(false);
      pageIndicator.setShown(true);
    }
  }

  /**
   * On tablets a video call page or the sharing page toggles the indicator: visible becomes hidden
   * without auto-hide, hidden becomes shown with auto-hide. Phones, chat pages and audio-only
   * calls pin it; any other page, or a call page with no current call, ends with both flags false.
   * Trace: tablet, video call page, indicator visible, so autoHide=false and show=false.
   */
  private void updatePageIndicator() {
    // Read before any change, because the toggle depends on the old state; pageIndicator and
    // pagerAdapter must already be set.
    boolean isPageIndicatorVisible = pageIndicator.getVisibility() == View.VISIBLE;
    boolean autoHide = false;
    boolean show = false;

    Fragment currentFragment = pagerAdapter.getCurrentFragment();

    if (!ClientCommonApplication.getInstance().isTablet()) {
      resetPageIndicator();
      return;
    }

    if (currentFragment instanceof AbstractChatFragment) {
      resetPageIndicator();
      return;
    } else if (currentFragment instanceof CallFragment) {
      if (getCurrentCall() != null && !getCurrentCall().isVideo()) {
        resetPageIndicator();
        return;
      } else if (getCurrentCall() != null && getCurrentCall().isVideo()) {
        autoHide = !isPageIndicatorVisible;
        show = !isPageIndicatorVisible;
      }
    }

    if (currentFragment instanceof ScreenSharingFragment) {
      autoHide = !isPageIndicatorVisible;
      show = !isPageIndicatorVisible;
    }

    pageIndicator.setAutoHide(autoHide);
    pageIndicator.setShown(show);
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
      final Bundle savedInstanceState) {
    // attachToRoot is false because the fragment manager attaches the returned view to the
    // container.
    return inflater.inflate(R.layout.communication_view_layout, container, false);
  }

  /**
   * Phones only: a video call with an attached call fragment allows SCREEN_ORIENTATION_USER, and
   * anything else locks portrait. The work is posted to the UI thread because onPageSelected calls
   * this from a new background thread.
   */
  private void updateScreenOrientation() {
    if (!ClientCommonApplication.getInstance().isTablet()) {
      final Activity activity = getActivity();
      // The runnable reads pagerAdapter and the current call when it runs, not when it is posted.
      if (activity != null && !isDetached()) {
        activity.runOnUiThread(new Runnable()
        {
          @Override
          public void run() {
            CallFragment callFragment = pagerAdapter.getCallFragment();
            Call call = callController.getCurrentCall();
            if (callFragment != null && !callFragment.isDetached() && call != null && call.isVideo()) {
              activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            } else {
              activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
          }
        });
      }
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    final ViewPager viewPager = (ViewPager) view.findViewById(R.id.pager);
    callController = ClientCommonApplication.getInstance().getCallController();
    // From here on, onCallsUpdated and onCallEnded can arrive from the controller.
    callController.setCommunicationEventsListener(this);
    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
    {
      @Override
      public void onPageScrolled(final int position, final float positionOffset,
          final int positionOffsetPixels) {
      }

      @Override
      public void onPageSelected(final int position) {
        // Page type decides everything below; the adapter resolves the position to a fragment.
        Fragment fragment = pagerAdapter.getFragment(position);

        final boolean isCall = fragment instanceof CallFragment;
        final boolean isXsi = fragment instanceof InCallFragment;
        final boolean isChat = fragment instanceof AbstractChatFragment;

        // On a tablet, a video call or sharing page forces the indicator shown with auto-hide on,
        // instead of toggling it as updatePageIndicator would.
        if (ClientCommonApplication.getInstance().isTablet()) {
          if ((isCall && getCurrentCall() != null && getCurrentCall().isVideo())
              || fragment instanceof ScreenSharingFragment) {
            pageIndicator.setAutoHide(true);
            pageIndicator.setShown(true);
          } else {
            updatePageIndicator();
          }
        } else {
          updatePageIndicator();
        }

        // Call and in-call pages take focus and close the soft keyboard, which a chat page may
        // have opened.
        if (isCall || isXsi) {
          focusAndHideKeyboard();
        }
        // The call fragment learns it is hidden whenever another page is selected, and visible
        // again when the call page is.
        if (pagerAdapter.getCallFragment() != null) {
          pagerAdapter.getCallFragment().onHiddenChanged(!isCall);
        }
        // Phone branch: orientation is recomputed off the UI thread, and a chat page refreshes the
        // chat list and the call control panel.
        if (!ClientCommonApplication.getInstance().isTablet()) {
          new Thread()
          {
            @Override
            public void run() {
              updateScreenOrientation();
            }
          }.start();
          if (isChat) {
            ChatBean chat = ((AbstractChatFragment) fragment).getChat();
            if (chat != null) {
              ChatManager.getInstance().notifyListChanged();
            }
            if (hasCallFragment()) {
              getCallFragment().refreshCallControlPanel();
            }
          }
        } else {
          // Tablet branch: selects indicator image 0, 1 or 2 by page type and tells the activity
          // when it implements ChatActivityCallback.
          if (isChat) {
            ChatBean chat = ((AbstractChatFragment) fragment).getChat();
            if (chat != null) {
              ChatManager.getInstance().notifyListChanged();
            }
            if (hasCallFragment()) {
              getCallFragment().refreshCallControlPanel();
            }
            pageIndicator.setSelectedImage(0);
            if (ClientCommonApplication.getInstance().isTablet()) {
              FragmentActivity activity = getActivity();
              if (activity instanceof ChatActivityCallback) {
                ((ChatActivityCallback) activity).onChatPageSelected();
                // updateCall is sent only when a call fragment exists; refreshHeader and showChat
                // are sent in either case.
                if (hasCallFragment()) {
                  ((ChatActivityCallback) activity).updateCall(getCurrentCall());
                }
                ((ChatActivityCallback) activity).refreshHeader();
                ((ChatActivityCallback) activity).showChat(chat);
              }
            }
          } else if (isCall) {
            if (hasCallFragment()) {
              getCallFragment().showCallControlOnly();
            }
            pageIndicator.setSelectedImage(1);
            if (ClientCommonApplication.getInstance().isTablet()) {
              FragmentActivity activity = getActivity();
              if (activity instanceof ChatActivityCallback) {
                ((ChatActivityCallback) activity).refreshHeader();
                ((ChatActivityCallback) activity).onCallPageSelected();
                ((ChatActivityCallback) activity).updateCall(getCurrentCall());
              }
            }
          } else {
            // Any page that is neither chat nor call, such as sharing or the in-call page, selects
            // image 2.
            if (hasCallFragment()) {
              getCallFragment().refreshControlsForTablet();
            }

            pageIndicator.setSelectedImage(2);
          }
        }

        // refresh the focus on the current view shown
        refreshFocus();
      }

      @Override
      public void onPageScrollStateChanged(final int state) {
      }
    });

    // Receives adds and removals from the pager adapter and page taps from the indicator, since
    // the same object is handed to both.
    FragmentListener fragmentListener = new FragmentListener()
    {
      @Override
      public void onFragmentAdded(final Fragment fragment) {
        // Tablets only. The chat fragment shows its indicator only while more than one page
        // exists. Trace: call fragment added beside an existing chat, so count is 2;
        // setImageCount(0), then setImageCount(1) if no second image exists, then setImageCount(1)
        // again for the call.
        if (ClientCommonApplication.getInstance().isTablet()) {
          if (pagerAdapter.getChatFragment() != null) {
            pagerAdapter.getChatFragment().setPageIndicatorVisible(pagerAdapter.getCount() != 1);
          }
          if (pagerAdapter.getCount() > 1) {
            pageIndicator.setImageCount(0);
            if (pagerAdapter.getCallFragment() != null && !pageIndicator.hasSecondImage()) {
              pageIndicator.setImageCount(1);
            }
          }
          if (fragment instanceof CallFragment) {
            if (pagerAdapter.getChatFragment() != null) {
              pageIndicator.setImageCount(1);
            }
            if (hasCallFragment()) {
              getCallFragment().refreshCallControlPanel();
            }
          } else if (fragment instanceof ScreenSharingFragment) {
            pageIndicator.setImageCount(2);
          }
        }
      }

      @Override
      public void onPageRequested(int pos) {
        // Maps 0, 1 and 2 to the chat, call and sharing fragments; any other number, or a page
        // whose fragment is absent, leaves the pager where it is.
        FocusFragment fragment = null;
        switch (pos) {
          case 0:
            fragment = getChatFragment();
            break;
          case 1:
            fragment = getCallFragment();
            break;
          case 2:
            fragment = getMediaFragment();
            break;
          default:
            fragment = null;
            break;
        }
        if (fragment != null) {
          // The adapter's position is used, so the pager index need not equal the requested
          // number, e.g. call at index 0 when there is no chat.
          int position = pagerAdapter.getItemPosition(fragment);
          viewPager.setCurrentItem(position, true);
        }

      }

      @Override
      public void onFragmentRemoved(final Fragment fragment) {
        // Tablets only: removes the image in the slot fixed for the removed type. Trace: chat and
        // call shown, call removed, so removeImageAt(1); count is now 1, so removeImageAt(0) also
        // runs.
        if (ClientCommonApplication.getInstance().isTablet()) {
          if (pagerAdapter.getChatFragment() != null) {
            pagerAdapter.getChatFragment().setPageIndicatorVisible(pagerAdapter.getCount() != 1);
          }
          if (fragment instanceof AbstractChatFragment) {
            pageIndicator.removeImageAt(0);
          } else if (fragment instanceof CallFragment) {
            pageIndicator.removeImageAt(1);
          } else if (fragment instanceof ScreenSharingFragment) {
            pageIndicator.removeImageAt(2);
          }
          if (pagerAdapter.getCount() == 1) {
            pageIndicator.removeImageAt(0);
          }
        }
      }
    };

    // Built on the child fragment manager, so the pages live and die with this fragment.
    pagerAdapter = new CallFragmentPagerAdapter(getChildFragmentManager(), viewPager, fragmentListener);
    pageIndicator = (CommunicationPageIndicator) view.findViewById(R.id.communicationPageIndicator);
    pageIndicator.setSelectionListener(fragmentListener);
    pageIndicator.setViewPager(viewPager);

    // Sets the first orientation before any page is selected.
    updateScreenOrientation();
    // Must exist before the argument handling below, since updateChatFragment calls it.
    chatHandler = new ScreenSharingManager(this);

    // The first true flag wins, checked as init_chat, then handle_current_call, then
    // handle_xsi_call; getArguments is assumed non-null here.
    Bundle arguments = getArguments();
    boolean shown = false;
    if (arguments.getBoolean("init_chat")) {
      shown = tryInitChat();
    } else if (arguments.getBoolean("handle_current_call")) {
      handleCurrentCall(arguments.getBoolean("is_all_focus"));
      shown = getCurrentCall() != null;
    } else if (arguments.getBoolean("handle_xsi_call")) {
      resetPages();
      shown = true;
    }

    // Nothing to show leaves the screen. Example: handle_current_call with no current call gives
    // shown=false, so onBackPressed runs.
    if (!shown) {
      final Activity activity = getActivity();
      if (activity != null && !isDetached()) {
        activity.onBackPressed();
      }
    }
  }

  /**
   * Uses the current chat, or else looks one up with the chat_bean_extra string. On success it
   * rewrites the arguments to chat mode with the session id and keeps the call only if it belongs
   * to that chat. Returns false, and clears init_chat, when no chat is found; it also returns
   * false with no activity or arguments.
   */
  public boolean tryInitChat() {
    Bundle arguments = getArguments();
    if (getActivity() != null && arguments != null) {
      ChatBean chat = ChatManager.getInstance().getCurrentChat();
      if (chat == null) {
        chat = ChatManager.getInstance().findChatByXmppUri(arguments.getString("chat_bean_extra"));
      }
      if (chat != null) {
        arguments.putBoolean("init_chat", true);
        arguments.putString("chat_bean_extra", chat.getSessionId());
        arguments.putBoolean("handle_current_call", false);
        Call currentCall = getCurrentCall();
        ChatBean otherChat = ClientCommonApplication.getInstance().getChatInfoManager().resolveContact(currentCall);
        // Reference comparison: the call is kept only when resolveContact returns this very
        // ChatBean instance.
        if (chat != otherChat) {
          currentCall = null;
        }
        pagerAdapter.requestChat();
        updateChatFragment(chat, currentCall);
        return true;
      }
      arguments.putBoolean("init_chat", false);
    }
    return false;
  }

  /**
   * When handleChatSharing returns false, the pager is left unchanged and focus is not refreshed.
   */
  private void updateChatFragment(ChatBean chat, Call call) {
    if (chatHandler.handleChatSharing(chat)) {
      pagerAdapter.selectFragmentForChat(chat, call);
      refreshFocus();
    }
  }

  /**
   * No-op without a current call. isAllFocus picks requestCall; false picks requestVideoCall,
   * which is what onCallsUpdated passes.
   */
  public void handleCurrentCall(boolean isAllFocus) {
    Call currentCall = getCurrentCall();
    if (currentCall == null) {
      return;
    }
    ChatBean chat = ClientCommonApplication.getInstance().getChatInfoManager().resolveContact(currentCall);
    getArguments().putBoolean("init_chat", false);
    getArguments().putBoolean("handle_current_call", true);
    if (isAllFocus) {
      pagerAdapter.requestCall();
    } else {
      pagerAdapter.requestVideoCall();
    }
    updateChatFragment(chat, currentCall);
  }

  public CallFragment getCallFragment() {
    return pagerAdapter.getCallFragment();
  }

  public AbstractChatFragment getChatFragment() {
    return pagerAdapter.getChatFragment();
  }

  public ScreenSharingFragment getMediaFragment() {
    return pagerAdapter.getScreenSharingFragment();
  }

  /**
   * Falls back to the call id in the activity intent; when the extra is absent, -1 is passed to
   * getCall. The intent is not read while the activity is finishing.
   */
  private Call getCurrentCall() {
    Call currentCall = callController.getCurrentCall();
    if (currentCall == null) {
      Activity activity = getActivity();
      if (activity != null && !activity.isFinishing()) {
        int callId = activity.getIntent().getIntExtra("EXTRA_CALL_ID", -1);
        currentCall = callController.getCall(callId);
      }
    }
    return currentCall;
  }

  /**
   * Unregisters from the controller, then sets Fragment's private mChildFragmentManager to null by
   * reflection before super.onDetach. If the field is missing or inaccessible, a RuntimeException
   * ends the detach.
   */
  @Override
  public void onDetach() {
    callController.removeCommunicationEventsListener(this);

    // drop the child fragment manager through reflection
    try {
      Field interChildFragmentMgrField = Fragment.class.getDeclaredField("mChildFragmentManager");
      interChildFragmentMgrField.setAccessible(true);
      interChildFragmentMgrField.set(this, null);

    } catch (NoSuchFieldException e) {
      throw new RuntimeException(e);
    } catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    }

    super.onDetach();
  }

  @Override
  public boolean isChatSelected() {
    // Requires the chat fragment to exist and to be the current page.
    return pagerAdapter.getChatFragment() != null && pagerAdapter.getCurrentFragment() instanceof AbstractChatFragment;
  }

  public boolean hasCallFragment() {
    return pagerAdapter.getCallFragment() != null;
  }

  /**
   * Has no view of its own to focus; refreshFocus is overridden to hand focus to the current page.
   */
  @Override
  protected View getFocusView() {
    return null;
  }

  public boolean isCallPageShown() {
    // && binds tighter than ||: either the call fragment is current, or the in-call fragment
    // exists and is current.
    return hasCallFragment() && pagerAdapter.getCurrentFragment() instanceof CallFragment
        || pagerAdapter.getXsiFragment() != null && pagerAdapter.getCurrentFragment() instanceof InCallFragment;
  }

  @Override
  public void onCallsUpdated() {
    // Every controller update takes the requestVideoCall path through handleCurrentCall(false).
    runOnUiThread(new Runnable()
    {
      @Override
      public void run() {
        handleCurrentCall(false);
      }
    });
  }

  @Override
  public void onCallEnded() {
    // Drops the in-call page, then shows the chat of a remaining call, or else the current chat.
    // If the pager ends empty and the activity is alive, a Clearable activity is cleared.
    runOnUiThread(new Runnable()
    {
      @Override
      public void run() {
        pagerAdapter.removeXsiCallFragment2();
        Call currentCall = getCurrentCall();
        ChatBean chat = ChatManager.getInstance().getCurrentChat();
        if (currentCall != null) {
          chat = ClientCommonApplication.getInstance().getChatInfoManager().resolveContact(currentCall);
        }
        updateChatFragment(chat, currentCall);

        FragmentActivity activity = getActivity();
        if (pagerAdapter.getCount() == 0 && activity != null && !isDetached() && !activity.isFinishing()) {
          if (activity instanceof Clearable) {
            ((Clearable) activity).clear();
          }
        }
      }
    });
  }

  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Forwards the result to every live child fragment, skipping null, detached or removing ones;
    // a null or empty list ends early.
    FragmentManager manager = getChildFragmentManager();
    if (manager != null) {
      List<Fragment> fragments = manager.getFragments();
      if (fragments == null || fragments.size() == 0) {
        return;
      }

      for (Fragment fragment : fragments) {
        if (fragment != null && !fragment.isDetached() && !fragment.isRemoving()) {
          fragment.onActivityResult(requestCode, resultCode, data);
        }
      }
    }
  }

  /**
   * Hidden: refreshes the tablet header, hides the chat page, clears the current chat and locks
   * landscape on tablets or portrait on phones. Shown: restores the current chat from the chat
   * page and recomputes phone orientation. The call fragment is told in both cases, even when the
   * activity is not a ChatActivityCallback.
   */
  @Override
  public void onHiddenChanged(boolean hidden) {
    final Activity activity = getActivity();
    if (activity != null && !isDetached() && activity instanceof ChatActivityCallback) {
      if (hidden) {
        if (ClientCommonApplication.getInstance().isTablet() && getActivity() instanceof ChatActivityCallback) {
          ((ChatActivityCallback) getActivity()).refreshHeader();
        }
        AbstractChatFragment chatFragment = pagerAdapter.getChatFragment();
        if (chatFragment != null) {
          chatFragment.onHiddenChanged(hidden);
        }
        // The cast picks the ChatBean overload of setCurrentChat for the null argument.
        ChatManager.getInstance().setCurrentChat((ChatBean) null);
        if (ClientCommonApplication.getInstance().isTablet()) {
          activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
          activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
      } else {
        AbstractChatFragment chatFragment = pagerAdapter.getChatFragment();
        if (chatFragment != null) {
          ChatBean chat = chatFragment.getChat();
          if (chat != null) {
            ChatManager.getInstance().setCurrentChat(chat);
            if (ClientCommonApplication.getInstance().isTablet() && getActivity() instanceof ChatActivityCallback) {
              ((ChatActivityCallback) getActivity()).showChat(chat);
            }
          }
        }
        updateScreenOrientation();
      }
    }

    CallFragment callFragment = pagerAdapter.getCallFragment();
    if (callFragment != null) {
      callFragment.onHiddenChanged(hidden);
    }

    super.onHiddenChanged(hidden);
  }

  /**
   * Shows the in-call page and moves focus to whatever page is now current.
   */
  public void resetPages() {
    pagerAdapter.showXsiFragment();
    refreshFocus();
  }

  /**
   * Sharing starts only on tablets with a chat page whose session id matches the incoming chat.
   */
  public void handleScreenSharingInfo(ChatBean chat) {
    Logger2.log(TAG, "[screen-sharing] handleScreenSharingInfoReceived");
    AbstractChatFragment fragment = pagerAdapter.getChatFragment();
    if (ClientCommonApplication.getInstance().isTablet() && fragment != null) {
      ChatBean currentChat = fragment.getChat();
      if (chat != null && currentChat != null && chat.getSessionId().equals(currentChat.getSessionId())) {
        chatHandler.initSharingForChat(chat);
      }
    }
  }

  @Override
  public void showSharing(final IUssCallbacksListener callbacks, final ChatBean chat) {
    runOnUiThread(new Runnable()
    {
      @Override
      public void run() {
        // Same rule as tryInitChat: the call joins the sharing pages only if it resolves to this
        // exact chat instance.
        Call call = getCurrentCall();
        ChatBean otherChat = ClientCommonApplication.getInstance().getChatInfoManager().resolveContact(call);
        if (chat != otherChat) {
          call = null;
        }
        pagerAdapter.updateFragmentsWithScreenSharing(chat, call, callbacks);
        refreshFocus();
      }
    });
  }

  @Override
  public void onRatioChanged(double ratio) {
    final double finalRatio = ratio;
    // Applied on the UI thread; dropped when no sharing page exists.
    runOnUiThread(new Runnable()
    {
      @Override
      public void run() {
        ScreenSharingFragment mediaFragment = pagerAdapter.getScreenSharingFragment();
        if (mediaFragment != null) {
          mediaFragment.setVideoRatio(finalRatio);
        }
      }
    });
  }

  @Override
  public void onSharingError(int errortype, ChatBean session) {
    if (ClientCommonApplication.getInstance().isSipProfileActive()) {
      session.sendMessage(String.valueOf(errortype));
    }
  }

  /**
   * A FocusFragment page refreshes its own focus; any other page makes the activity rebuild its
   * options menu instead.
   */
  @Override
  public void refreshFocus() {
    Fragment fragment = pagerAdapter.getCurrentFragment();
    if (fragment instanceof FocusFragment) {
      ((FocusFragment) fragment).refreshFocus();
    } else {
      if (getActivity() != null) {
        getActivity().supportInvalidateOptionsMenu();
      }
    }
  }

  /**
   * The view is always made visible; the flag only enables or disables the images. Example: false
   * gives a visible indicator whose images are disabled.
   */
  @Override
  public void setPageIndicatorVisible(final boolean visible) {
    runOnUiThread(new Runnable()
    {
      @Override
      public void run() {
        if (pageIndicator != null) {
          pageIndicator.setVisibility(View.VISIBLE);
          pageIndicator.setImagesEnabled(visible);
        }
      }
    });
  }

  /**
   * Images are enabled only for a video call. Uses the controller's tablet check rather than the
   * application's. Phones pin the indicator; tablets pin it on chat or audio-call pages and hide
   * it, without auto-hide, on any other page.
   */
  @Override
  public void updateIndicatorForTablet() {
    Fragment fragment = pagerAdapter.getCurrentFragment();
    if (getCurrentCall() != null) {
      pageIndicator.setImagesEnabled(getCurrentCall().isVideo());
    }
    if (!callController.isTablet()) {
      resetPageIndicator();
      return;
    }

    if (fragment instanceof AbstractChatFragment || (fragment instanceof CallFragment && getCurrentCall() != null && !getCurrentCall().isVideo())) {
      resetPageIndicator();
    } else {
      if (pageIndicator != null) {
        pageIndicator.setAutoHide(false);
        pageIndicator.setShown(false);
      }
    }
  }

  /**
   * An accepted call always shows the indicator, auto-hiding everywhere but the chat page;
   * otherwise the normal toggle runs.
   */
  @Override
  public void updateIndicatorForAcceptedCall() {
    if (getCurrentCall() != null && getCurrentCall().isAccepted()) {
      pageIndicator.setAutoHide(!(pagerAdapter.getCurrentFragment() instanceof AbstractChatFragment));
      pageIndicator.setShown(true);
    } else {
      updatePageIndicator();
    }
  }

  /**
   * Posts the chat's unread count to the first indicator image; skipped when there is no chat
   * page, no chat or no indicator.
   */
  public void updateUnreadCount() {
    runOnUiThread(new Runnable()
    {
      @Override
      public void run() {
        if (getChatFragment() != null && getChatFragment().getChat() != null && pageIndicator != null) {
          pageIndicator.updateFirstImage(getChatFragment().getChat().getUnreadCount());
        }
      }
    });
  }

  /** Set by the call fragment: the call page shows video. */
  private boolean videoMode;

  /**
   * Changing video mode recomputes the indicator through refreshParentLayout.
   */
  @Override
  public void setVideoMode(boolean videoEnabled) {
    videoMode = videoEnabled;
    refreshParentLayout();
  }

  @Override
  public boolean isVideoMode() {
    return videoMode;
  }

  /**
   * Pins the indicator, so it does not stay hidden once the call controls detach.
   */
  @Override
  public void onCallControlDetaching() {
    if (pageIndicator != null) {
      resetPageIndicator();
    }
  }

  @Override
  public void refreshParentLayout() {
    if (pageIndicator != null && pagerAdapter != null) {
      updatePageIndicator();
    }
  }

  /** True while a video call page is shown (the main screen hides its bars). */
  public boolean isFullScreen() {
    // Video mode alone is not enough: while the chat page is current this returns false.
    return videoMode && pagerAdapter != null && pagerAdapter.getCurrentFragment() instanceof CallFragment;
  }

  /** Redraws the badge of the chat page and the focus of the current page. */
  public void refresh() {
    if (pagerAdapter == null) {
      return;
    }
    // Both steps rely on pagerAdapter, hence the early return above.
    updateUnreadCount();
    refreshFocus();
  }

  /** A chat was removed: sharing for it stops if it is the chat shown here. */
  public void onChatRemoved(ChatBean chat) {
    if (pagerAdapter == null || chat == null) {
      return;
    }
    AbstractChatFragment chatFragment = getChatFragment();
    // equals rather than reference comparison, so a different instance of the same chat also stops
    // sharing.
    if (chatFragment != null && chat.equals(chatFragment.getChat())) {
      stopChatSharing(chat);
    }
  }

  /**
   * No-op when no sharing page exists; pagerAdapter is not null-checked here, so callers like
   * onChatRemoved check it first.
   */
  public void stopChatSharing(ChatBean chat) {
    if (pagerAdapter.getScreenSharingFragment() != null) {
      chatHandler.stopSharingForChat(chat);
    }
  }
}
