/*
 * Keeps an ordered list of call-screen pages (chat, call, screen sharing and in-call) and shows
 * them in a ViewPager, adding and removing pages as the chat and call state changes.
 * instantiateItem and destroyItem queue their work on one lazily opened FragmentTransaction, and
 * finishUpdate commits and runs it. Callers first record what the user asked for with requestChat,
 * requestCall or requestVideoCall. They then call selectFragmentForChat or
 * updateFragmentsWithScreenSharing, which bring the list in line with the given chat and call.
 * After that, selectFragment picks the page to show and clears the request. Chat history is
 * switched on only while the chat page is the one selected.
 */
package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.belrito.android.common.activity.call.CallFragment;
import com.belrito.android.common.activity.call.InCallFragment;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.listeners.FragmentListener;
import com.belrito.android.common.screensharing.ScreenSharingFragment;
import com.belrito.android.support.Logger2;
import com.belrito.uss.IUssCallbacksListener;

import java.util.ArrayList;

public class CallFragmentPagerAdapter extends PagerAdapter {

    private static final String LOG_TAG = "g";
    private final FragmentManager fragmentManager;

    private FragmentListener callbacks;

    /**
     * Pending user request: -1 none, 1 chat, 2 call, 3 video call; set by the request methods,
     * read and reset by selectFragment.
     */
    private int pendingAction = -1;

    /**
     * List order is pager order: a chat page is inserted at index 0 and a call page at index 1
     * when the list already has more than one page.
     */
    private ArrayList<Fragment> fragments = new ArrayList<Fragment>();

    /**
     * Opened by whichever of instantiateItem or destroyItem runs first in an update pass, and
     * committed and cleared in finishUpdate.
     */
    private FragmentTransaction transaction = null;
    private ViewPager viewPager;
    /**
     * The page currently shown; it alone has its menu visible and user-visible hint set.
     */
    private Fragment primaryFragment = null;

    public CallFragmentPagerAdapter(FragmentManager fm, ViewPager viewPager, FragmentListener callbacks) {
        this.fragmentManager = fm;
        this.viewPager = viewPager;
        this.viewPager.setAdapter(this);
        // Three pages on each side of the current one stay alive, which covers every page when the
        // list holds four or fewer.
        this.viewPager.setOffscreenPageLimit(3);
        this.callbacks = callbacks;
    }

    @Override
    public void startUpdate(ViewGroup container) {
    }

    @Override
    public Object instantiateItem(ViewGroup container, int pos) {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        Fragment fragment;
        // The tag is built from the fragment's hashCode, not its position, so a page keeps the
        // same tag when a chat page inserted at index 0 shifts the others.
        final long itemId = getFragment(pos).hashCode();
        String name = "android:switcher:" + container.getId() + ":" + itemId;
        fragment = fragmentManager.findFragmentByTag(name);
        // A fragment already registered under this tag is re-attached instead of being added a
        // second time.
        if (fragment != null) {
            transaction.attach(fragment);
        } else {
            fragment = getFragment(pos);
            transaction.add(container.getId(), fragment, name);
        }
        // New or re-attached pages start hidden; setPrimaryItem turns on the one actually shown.
        if (fragment != primaryFragment) {
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int pos, Object object) {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        // Removed rather than detached, so a page dropped from the list also leaves the
        // FragmentManager.
        transaction.remove((Fragment) object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        // Only a change of page does anything: the previous page loses its menu and hint before
        // the new one gets them.
        if (fragment != this.primaryFragment) {
            if (this.primaryFragment != null) {
                this.primaryFragment.setMenuVisibility(false);
                this.primaryFragment.setUserVisibleHint(false);
                // Chat history is only enabled while the chat page is the one shown
                if (this.primaryFragment instanceof AbstractChatFragment
                        && ((AbstractChatFragment) this.primaryFragment).isHistoryEnabled()
                        && !(fragment instanceof AbstractChatFragment)) {
                    ((AbstractChatFragment) this.primaryFragment).setHistoryEnabled(false);
                } else if (fragment instanceof AbstractChatFragment
                        && !((AbstractChatFragment) fragment).isHistoryEnabled()
                        && !(this.primaryFragment instanceof AbstractChatFragment)) {
                    ((AbstractChatFragment) fragment).setHistoryEnabled(true);
                }
            }
            // A null object clears the primary page without making any page visible.
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            this.primaryFragment = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            // Allowing state loss lets the commit go through even after the activity has saved its
            // state; executing pending transactions right away makes the fragments' views exist
            // when the pager next matches views to pages.
            transaction.commitAllowingStateLoss();
            transaction = null;
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    private void setCurrentItem(int index) {
        Logger2.logDebug(LOG_TAG, "setCurrentItem: " + index);
        if (viewPager.getCurrentItem() != index) {
            viewPager.setCurrentItem(index);
        }
    }

    public final Fragment getCurrentFragment() {
        if (fragments.isEmpty()) return null;
        // Assumes the pager's current index is valid in the list, as it is while the two agree.
        return fragments.get(viewPager.getCurrentItem());
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    public final Fragment getFragment(int index) {
        Logger2.logDebug(LOG_TAG, "getItem: " + index);
        return fragments.get(index);
    }

    @Override
    public int getItemPosition(Object object) {
        Logger2.logDebug(LOG_TAG, "getItemPosition: " + fragments.indexOf(object) + object);
        int index = fragments.indexOf(object);
        // Returning POSITION_NONE for a page no longer in the list makes the pager destroy it
        // after notifyDataSetChanged; pages that only moved report their new index and are kept.
        return (index == -1) ? POSITION_NONE : index;
    }

    /**
     * Drops the call and chat pages, reuses or creates the single in-call page, and selects it.
     */
    public final void showXsiFragment() {
        removeCallFragment2();
        removeChatFragment2();
        InCallFragment fragment = getXsiFragment();
        if (fragment == null) {
            fragment = new InCallFragment();
            fragments.add(fragment);
        }
        notifyDataSetChanged();
        setCurrentItem(fragments.indexOf(fragment));
    }


    public final void selectFragmentForChat(ChatBean chat, Call call) {

        // True when no chat page exists, when the chat page holds no chat, or when it holds a chat
        // that is not equal to this one; a null chat also gives true.
        final boolean addedNewChat = !isChatFor(chat);

        ensureCallFragment(chat, call, addedNewChat);

        selectFragment(call, addedNewChat);
    }

    public final void updateFragmentsWithScreenSharing(ChatBean chat, Call call, IUssCallbacksListener ussCallbacksInfo) {

        // Ensure that initially a call or chat fragment are added
        final boolean addedNewChat = !isChatFor(chat);
        ensureCallFragment(chat, call, addedNewChat);

        // chat must be non-null here, because isShareValid is called on it.
        if (chat.isShareValid() && ussCallbacksInfo != null) {
            // Add screen sharing fragment
            ScreenSharingFragment ssFragment = getScreenSharingFragment();

            if (ssFragment == null) {
                ssFragment = new ScreenSharingFragment();
            }
            // A page found by getScreenSharingFragment is already in the list, so this only adds a
            // newly created one; onFragmentAdded is still called on every valid share.
            if (!fragments.contains(ssFragment)) {
                fragments.add(ssFragment);
            }

            notifyDataSetChanged();
            // Add fragment to view
            this.callbacks.onFragmentAdded(ssFragment);

            ssFragment.showSharing(ussCallbacksInfo, chat);

        } else {
            // Remove screen sharing fragment
            Logger2.logDebug(LOG_TAG, "[screen-sharing] removeScreenSharingFragment()");
            removeFragment(getScreenSharingFragment());
        }
        selectFragment(call, addedNewChat);
    }

    /**
     * Despite the name, this also syncs the chat page: a null chat removes it, and a different
     * chat replaces it.
     */
    private void ensureCallFragment(ChatBean chat, Call call, boolean addedNewChat) {

        if (chat == null) {
            removeChatFragment2();
        } else {
            if (addedNewChat) {
                addChatFragment(chat);
            }
        }

        if (call == null) {
            removeCallFragment2();
        } else {
            if (getCallFragment() == null) {
                CallFragment callFragment = new CallFragment();
                // Put the call page after the chat page when there is more than one page
                if (fragments.size() > 1) {
                    // E.g. [chat, sharing] becomes [chat, call, sharing]; [chat] or an empty list
                    // simply gets the call page appended.
                    fragments.add(1, callFragment);
                } else {
                    fragments.add(callFragment);
                }
                notifyDataSetChanged();
                // Add fragment to view
                this.callbacks.onFragmentAdded(callFragment);
            }
        }
    }

    /**
     * Precedence: a pending request first, then any screen sharing page, then the call page, then
     * the chat page; requestChatHistory ends true only in branches that select or stay on the chat
     * page.
     */
    private void selectFragment(Call call, boolean addedNewChat) {

        CallFragment callFragment = getCallFragment();
        ScreenSharingFragment screenSharingFragment = getScreenSharingFragment();
        AbstractChatFragment chatFragment = getChatFragment();

        boolean requestChatHistory = true;
        if (pendingAction == 2) {
            // call requested
            setCurrentItem(fragments.indexOf(callFragment));
            requestChatHistory = false;

        } else if (pendingAction == 3) {
            // video call requested
            if (call != null && call.isVideo() || !(primaryFragment instanceof ScreenSharingFragment)) {
                setCurrentItem(fragments.indexOf(callFragment));
            }
            requestChatHistory = false;

        } else if (pendingAction == 1) {
            // chat requested
            if (primaryFragment instanceof AbstractChatFragment) {
                if (screenSharingFragment != null) {
                    setCurrentItem(fragments.indexOf(screenSharingFragment));
                    requestChatHistory = false;
                }
            } else if ((!(primaryFragment instanceof ScreenSharingFragment) || !addedNewChat) && chatFragment != null) {
                setCurrentItem(fragments.indexOf(chatFragment));
            } else {
                requestChatHistory = false;
            }

        } else if (screenSharingFragment != null) {

            setCurrentItem(fragments.indexOf(screenSharingFragment));
            requestChatHistory = false;

        } else {

            if (callFragment != null) {
                setCurrentItem(fragments.indexOf(callFragment));
                requestChatHistory = false;
            } else {
                if (chatFragment != null) {
                    setCurrentItem(fragments.indexOf(chatFragment));
                } else {
                    requestChatHistory = false;
                }
            }
        }

        // History is turned off whenever another page was selected.
        if (chatFragment != null) {
            chatFragment.setHistoryEnabled(requestChatHistory);
        }

        // Cleared so that a request affects only the next selection.
        pendingAction = -1;
    }

    public final void requestChat() {
        pendingAction = 1;
    }

    public final void requestCall() {
        pendingAction = 2;
    }

    public final void requestVideoCall() {
        pendingAction = 3;
    }

    /**
     * Replaces any existing chat page and puts the new one first; the chat's session id is passed
     * in the fragment arguments.
     */
    private void addChatFragment(ChatBean chat) {
        Logger2.logDebug(LOG_TAG, "replaceChatFragment()" + chat);
        removeChatFragment2();
        AbstractChatFragment fragment = ChatFragmentFactory.createFragment(chat);
        Bundle args = new Bundle();
        args.putString("com.belrito.android.common.activity.SEESION_ID_EXTRA", chat.getSessionId());
        fragment.setArguments(args);
        fragments.add(0, fragment);
        notifyDataSetChanged();
        // Add fragment to view
        this.callbacks.onFragmentAdded(fragment);
    }

    private boolean isChatFor(ChatBean c) {

        AbstractChatFragment fragment = getChatFragment();
        if (fragment != null) {
            ChatBean chat = fragment.getChat();
            if (chat != null) {
                // Equality is decided by ChatBean.equals.
                if (chat.equals(c)) {
                    return true;
                }
            }
        }
        return false;
    }


    private void removeFragment(Fragment fragment) {
        if (fragment != null) {
            fragments.remove(fragment);
            // A failure while notifying the pager is logged and ignored, so the page still leaves
            // the list and the listener is still told.
            try {
                notifyDataSetChanged();
            } catch (Exception ex) {
                Logger2.logError(LOG_TAG, "Exception activity already died");
            }
            // Remove fragment from view
            this.callbacks.onFragmentRemoved(fragment);
        }
    }


    private void removeChatFragment2() {
        Logger2.logDebug(LOG_TAG, "removeChatFragment()");
        AbstractChatFragment fragment = getChatFragment();
        if (fragment != null) {
            // History is switched off before the page goes away.
            fragment.setHistoryEnabled(false);
            removeFragment(fragment);
        }
    }

    private void removeCallFragment2() {
        Logger2.logDebug(LOG_TAG, "removeCallFragment()");
        CallFragment fragment = getCallFragment();
        if (fragment != null) {
            // The call page is released before it leaves the list.
            fragment.release();
            removeFragment(fragment);
        }
    }

    public final void removeXsiCallFragment2() {
        Logger2.logDebug(LOG_TAG, "removeXsiCallFragment()");
        removeFragment(getXsiFragment());
    }

    /**
     * Each of these finders returns the first page of its type in list order, or null.
     */
    public final AbstractChatFragment getChatFragment() {
        for (Fragment fragment : fragments) {
            if (fragment instanceof AbstractChatFragment) {
                return (AbstractChatFragment) fragment;
            }
        }
        return null;
    }

    public final InCallFragment getXsiFragment() {
        for (Fragment fragment : fragments) {
            if (fragment instanceof InCallFragment) {
                return (InCallFragment) fragment;
            }
        }
        return null;
    }

    public final CallFragment getCallFragment() {
        for (Fragment fragment : fragments) {
            if (fragment instanceof CallFragment) {
                return (CallFragment) fragment;
            }
        }
        return null;
    }

    public final ScreenSharingFragment getScreenSharingFragment() {
        for (Fragment fragment : fragments) {
            if (fragment instanceof ScreenSharingFragment) {
                return (ScreenSharingFragment) fragment;
            }
        }
        return null;
    }
}
