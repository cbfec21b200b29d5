/*
 * Keeps a stack of fragment tags shown one at a time in a single container: showing or adding a
 * fragment hides the current top, and a back step hides the top and shows the one beneath. The
 * order of tags lives in tagStack, while the fragments themselves are looked up in the
 * FragmentManager by tag. In dual-pane mode it also switches which of the list and detail panels
 * is visible. Back steps go as messages to a DeferredMessageHandler, whose queueing
 * pauseBackHandling and resumeBackHandling switch on and off.
 */
package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.os.Message;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

import com.belrito.android.helpers.DeferredMessageHandler;
import uk.co.hihi.connect.R;

public final class FragmentNavigator {
	
	private boolean dualPane;
	private View listPanel;
	private View detailPanel;
	
	private FragmentManager fragmentManager;
	/**
	 * The last element is the top; bringTagToTop removes a tag before appending it, so each tag
	 * appears at most once.
	 */
	private ArrayList<String> tagStack;
	private int containerId;
	
	public FragmentNavigator(FragmentManager fm, View listPanel, View detailPanel, boolean dualPane) {
		fragmentManager = fm;
        tagStack = new ArrayList<String>();
        // Every fragment goes into this one container, whatever panels are passed in.
        containerId = R.id.right_panel;
        this.listPanel = listPanel;
        this.detailPanel = detailPanel;
        this.dualPane = dualPane;
	}
	
	public final void pauseBackHandling() {
		handler.startQueueing();
	}
	
	public final void resumeBackHandling() {
		handler.stopQueueing();
	}
	
	private final int backMessageId = 1;
	
	private void bringTagToTop(String tag) {
		// Removing first moves an existing tag to the top instead of adding it twice.
		tagStack.remove(tag);
		tagStack.add(tag);
		// The contact chooser tag keeps the list panel showing.
		if(dualPane && !"CONTACT_CHOOSER_FRAGMENT_TAG".equals(tag)) {
			listPanel.setVisibility(View.GONE);
			detailPanel.setVisibility(View.VISIBLE);
		}
	}
    
    public final Fragment showFragment(String tag) {
    	return showFragmentWithArgs(tag, null);
    }
    
    public final Fragment showFragmentWithArgs(String tag, Bundle args) {
    	// This must run before bringTagToTop, while the old tag is still on top, so the old
    	// fragment is the one hidden.
    	hideTopFragment();
    	Fragment fragment = fragmentManager.findFragmentByTag(tag);
    	FragmentTransaction transaction = fragmentManager.beginTransaction();
    	// Arguments reach only a newly created fragment; an existing one is shown again and args
    	// is ignored.
    	if (fragment == null) {
			fragment = createFragment(tag);
			
			if (args != null) {
				fragment.setArguments(args);
			}
			transaction.add(containerId, fragment, tag);
		} else {
			transaction.show(fragment);
		}
    	// Commits even after the state is saved, so the change may be lost on restore.
    	transaction.commitAllowingStateLoss();
    	
    	bringTagToTop(tag);
        return fragment;
    }
    
    public final Fragment addFragment(String tag, Fragment fragment) {
    	hideTopFragment();
    	FragmentTransaction transaction = fragmentManager.beginTransaction();
    	transaction.add(containerId, fragment, tag);
    	transaction.commitAllowingStateLoss();
    	
    	bringTagToTop(tag);
    	return fragment;
    }
    
    public final void hideTopFragment() {
    	if(dualPane) {
    		listPanel.setVisibility(View.VISIBLE);
    		detailPanel.setVisibility(View.GONE);
    	}
    	Fragment current = topFragment();
    	if (current != null) {
    		fragmentManager.beginTransaction().hide(current).commitAllowingStateLoss();
    	}
    }
    
    // Any tag other than the communication tag yields the welcome fragment.
	private static Fragment createFragment(String fragmentTag) {
    	if (fragmentTag.equals("COMMUNICATION_FRAGMENT_TAG")) {
    		return new CommunicationFragment();
		}
    	
		return new WelcomeFragment();
	}
    
    // Pops the top fragment off the stack and shows the one beneath it.
    private DeferredMessageHandler handler = new DeferredMessageHandler() {
    	
    	@Override
		protected final void processMessage(Message msg) {
    		
    		// With stack [A, B]: B is hidden, B is popped, then A is found as the new top and
    		// shown in the same transaction.
    		if (backMessageId == msg.what) {
    			Fragment current = topFragment();
    			// If no fragment is registered under the top tag, nothing is popped.
    			if (current != null) {
    				if (!tagStack.isEmpty()) {
						tagStack.remove(tagStack.size() - 1);
					}
    				
    				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    				fragmentTransaction.hide(current);
    				
    				current = topFragment();
    				
    				if (current != null) {
    					fragmentTransaction.show(current);
    					if(dualPane) {
    						listPanel.setVisibility(View.GONE);
    			    		detailPanel.setVisibility(View.VISIBLE);
    					}
					} else {
						// An empty stack in dual-pane mode falls back to the list panel.
						if(dualPane) {
							listPanel.setVisibility(View.VISIBLE);
							detailPanel.setVisibility(View.GONE);
						}
					}
    				
    				fragmentTransaction.commitAllowingStateLoss();
    			}
    		}
    	}
    	
    	@Override
		protected final boolean shouldQueue(Message msg) {
    		
    		// Every message is reported as one to queue.
    		return true;
    	}
	};
    
    public final boolean postBack() {
    	// Back is refused when the stack is empty or the welcome tag is on top; the pop itself
    	// happens later, in processMessage.
    	boolean result = !tagStack.isEmpty() && !isTopTag("WELCOME_FRAGMENT_TAG");
    	if (result) {
    		handler.sendEmptyMessage(backMessageId);
		}
    	return result;
    }
    
    public final boolean isTopTag(String tag) {
    	return !tagStack.isEmpty() && tag.equals(tagStack.get(tagStack.size() - 1));
    }
    
    public final boolean canGoBack() {
    	return !tagStack.isEmpty() && !isTopTag("WELCOME_FRAGMENT_TAG");
    }
    
    public final void dismissTag(String tag) {
    	// Only the top tag is hidden through a back step; a tag lower down is just dropped from
    	// the stack, and its fragment stays as it is.
    	if (isTopTag(tag)) {
			postBack();
		} else {
			tagStack.remove(tag);
		}
    }
    
    private Fragment topFragment() {
    	if (!tagStack.isEmpty()) {
    		return findFragment(tagStack.get(tagStack.size() - 1));
		}
    	return null;
    }
    
    public final Fragment findFragment(String tag) {
    	return fragmentManager.findFragmentByTag(tag);
    }
    
    public final boolean hasFragment(String tag) {
    	return fragmentManager.findFragmentByTag(tag) != null;
    }
    
}
