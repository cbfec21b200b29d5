package com.belrito.android.common.fragments;

import com.belrito.android.common.chat.ChatBean;

/**
 * Creates xmpp chat fragments.
 */
public final class ChatFragmentFactory {

  /**
   * Create Fragment for the chat item.
   * 
   * @param chatItem - data representation.
   * @return created fragment
   */
  public static AbstractChatFragment createFragment(final ChatBean chatItem) {
    AbstractChatFragment fragment = null;
    // Type 2 gets a ChatFragment and every other type gets a ChatFragment2. chatItem must not be
    // null.
    if (chatItem.getType() == 2) {
      fragment = new ChatFragment();
    } else {
      fragment = new ChatFragment2();
    }
    return fragment;
  }
}
