/*
 * Base screen for one XMPP chat: it builds the chat view, binds it to the chat named in the
 * fragment arguments, and keeps the message list and typing indicator in step with chat events. On
 * phones the fragment's own toolbar carries the chat menu; on tablets the menu comes from the
 * activity's options menu, and both routes end in onOptionsItemSelected. Chat-history and typing
 * callbacks only post codes 0 to 3 to uiHandler, so list and indicator changes run on the
 * handler's thread. Subclasses supply binding, loading and reloading of messages, the typing
 * display, chat-state refresh and the send-timeout pair, while the shared fields chat,
 * chatAdapter, sendPending and smileysHidden tie these steps together. onCreate must run before
 * onCreateView, because the view setup uses the application context stored there.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import com.belrito.android.common.activity.CustomDialog;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.activity.call.FocusFragment;
import com.belrito.android.common.adapters.ChatAdapter;
import com.belrito.android.common.adapters.SmileyAdapter;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.common.chat.DrawableEntry;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.SingleChatBean;
import com.belrito.android.common.config.AccountSettings;
import com.belrito.android.common.listeners.ChatHistoryListener;
import com.belrito.android.common.listeners.ContactActionHandler;
import com.belrito.android.common.listeners.ContactActionListener;
import com.belrito.android.common.listeners.PopupCallback;
import com.belrito.android.common.listeners.GroupParticipantsListener;
import com.belrito.android.common.listeners.TypingListener;
import com.belrito.android.common.view.ChatEditText;
import com.belrito.android.common.view.html.HtmlImageGetter;
import com.belrito.android.contacts.MessageListener;
import com.belrito.android.contacts.MessageProcessor;
import com.belrito.android.contacts.XmppContact;
import com.belrito.android.contacts.XmppManager;
import com.belrito.android.helpers.ButtonDrawables;
import com.belrito.android.support.AccessibilityAnnouncer;
import com.belrito.android.support.Logger2;
import com.belrito.android.support.ToastHelper;
import com.belrito.xmpp.android.model.QueryOptions;
import com.welmelin.android.common.display.PresenceUtils;
import com.welmelin.android.common.display.SmileyText;

import java.util.Arrays;
import java.util.List;

import org.belrito.common.application.ClientCommonApplication;

import uk.co.hihi.connect.R;

public abstract class AbstractChatFragment extends FocusFragment implements View.OnClickListener, TypingListener,
    ChatHistoryListener, ChatEditText.EmptyStateListener, MessageListener, PopupCallback {
  private static final String LOG_TAG = Logger2.tagFor(AbstractChatFragment.class);

  protected Toolbar toolbar;

  /**
   * Set in onCreate from the MessageProcessor singleton.
   */
  protected org.jivesoftware.smack.i connection;

  /**
   * data bean.
   */
  protected ChatBean chat;

  /**
   * Taken from the application when the fragment object is constructed; onCreateView registers
   * this fragment as its controller.
   */
  protected XmppManager presenceManager = ClientCommonApplication.getInstance().getSipManager();

  protected LinearLayout securityBar;

  protected TextView securityStatus;

  protected TextView recordingStatus;

  protected ImageButton sendButton;

  protected ImageButton smileysButton;

  /**
   * Input field of the message
   */
  protected ChatEditText messageInput;

  /**
   * displays messages
   */
  protected ListView messageList;

  protected TextView displayNameView;

  /**
   * Used for typing indicating.
   */
  protected TextView typingView;

  protected LinearLayout topLayout;

  protected ImageView roomTypeIcon;

  protected ImageView roleBadge;

  protected TextView presenceView;

  /**
   * Used for displaying smileys as images.
   */
  protected HtmlImageGetter imageGetter;

  protected ProgressDialog progressDialog;

  /**
   * Not assigned in this class. handleDataChanged and onResume check it for null, and handler code
   * 0 with no message relies on onChatHistoryChanged2 posting that case only once it is set.
   */
  ChatAdapter chatAdapter;

  /**
   * Used for send timeout.
   */
  protected boolean sendPending;

  /**
   * Holds a TimeoutThread that polls sendPending; this class never creates or starts it.
   */
  protected TimeoutThread timeoutThread;

  /**
   * Application context.
   */
  protected Context appContext;

  /**
   * Holds the smileys grid only while the popup is open; hideSmileys empties it and sets it to
   * GONE.
   */
  private LinearLayout smileysContainer;

  private FrameLayout chatListFrame;

  private LinearLayout chatListContainer;

  /**
   * Inflated once without a parent, then added to smileysContainer on each show and removed again
   * on each hide.
   */
  private GridView smileysGrid;

  /** hidden field for focus */
  private LinearLayout focusPool;

  /**
   * May stay null if the layout lacks the view, which is why setPageIndicatorVisible checks it.
   */
  private View pageIndicator;

  /** whether the smileys popup is hidden */
  private boolean smileysHidden = true;

  /**
   * Whether messages of the chat may be marked as read.
   */
  private boolean historyEnabled = false;

  /**
   * handles chat history modifications and typing state changes.
   */
  protected Handler uiHandler = new Handler() {
    // Code 0 is a history change: a null obj means a full reload, and a QueryOptions obj means one
    // new message. Code 1 reloads through refreshMessages, code 2 shows typing and code 3 hides
    // it.
    @Override
    public final void handleMessage(final Message msg) {
      Logger2.debug(LOG_TAG, "handler.dispatchMessage()#started");
      // chat history changed
      if (msg.what == 0) {
        // chat can be null when the UI is reloading data.
        if (chat != null) {

          if (msg.obj == null) {
            // Full reload: the subclass supplies all items, the adapter replaces its contents, and
            // it is told whether this is a group chat so rows can render differently.
            List<QueryOptions> chatItems = loadChatItems();
            chatAdapter.setMessages(chatItems, chat instanceof GroupChatBean);
            chatAdapter.setListener(chat);
            handleDataChanged(null);
          } else {
            QueryOptions options = (QueryOptions) msg.obj;
            // Only the newly arrived message is marked read, and only under markMessagesRead's
            // conditions; it is then appended to the adapter by handleDataChanged.
            markMessagesRead(Arrays.asList(options));
            handleDataChanged(options);
          }
        }
      } else if (msg.what == 1) {
        // reload the message list
        refreshMessages();
        // The null argument makes handleDataChanged only notify the adapter and scroll to the end,
        // without appending anything.
        handleDataChanged(null);
      } else if (msg.what == 2) {
        // contact started typing
        if (typingView != null && chat != null) {
          // showTypingState is left to the subclass, so it needs a bound chat; hiding below uses
          // INVISIBLE, which keeps the view's space so the layout does not jump.
          showTypingState();
        }
      } else if (msg.what == 3) {
        // contact stopped typing
        if (typingView != null) {
          typingView.setVisibility(View.INVISIBLE);
        }
      }
    }
  };

  /**
   * Initialize the fragment.
   */
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // set service handler
    connection = MessageProcessor.getInstance();
    // onCreateView needs this context to inflate the smileys grid and to build the
    // HtmlImageGetter.
    appContext = getActivity().getApplicationContext();
    // Only tablets use the activity's options menu; phones get their menu from the toolbar built
    // in onCreateView.
    if (ClientCommonApplication.getInstance().isTablet()) {
      setHasOptionsMenu(true);
    }
  }

  /**
   * Create the chat view.
   */
  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    final View rootView = inflater.inflate(R.layout.chat_view_layout, container, false);
    Logger2.debug(LOG_TAG, "initView()#started");

    focusPool = (LinearLayout) rootView.findViewById(R.id.focusPool);

    // Phone path: the toolbar is inflated here with the same menu resource the tablet path uses in
    // onCreateOptionsMenu.
    if(!ClientCommonApplication.getInstance().isTablet()) {
      toolbar = (Toolbar) rootView.findViewById(R.id.tool_bar);
      toolbar.inflateMenu(R.menu.xmpp_chat_menu);
      // Each call and participant icon is tinted with the primary icon colour, the same as in the
      // tablet menu.
      toolbar.getMenu().
          findItem(R.id.action_call_voice).setIcon(PresenceUtils.getPresenceDrawable(R.drawable.action_voice_regular,
              PresenceUtils.getPrimaryIconColor()));

      toolbar.getMenu().
          findItem(R.id.action_call_video).setIcon(PresenceUtils.getPresenceDrawable(R.drawable.action_video_regular,
              PresenceUtils.getPrimaryIconColor()));

      toolbar.getMenu().
          findItem(R.id.action_participants_add).
            setIcon(PresenceUtils.getPresenceDrawable(R.drawable.action_groupchat_addparticipants_regular,
              PresenceUtils.getPrimaryIconColor()));

      toolbar.getMenu().
          findItem(R.id.action_participants_view).
            setIcon(PresenceUtils.getPresenceDrawable(R.drawable.action_groupchat_viewparticipants_regular,
              PresenceUtils.getPrimaryIconColor()));

      toolbar.setVisibility(View.VISIBLE);
      // Toolbar items are sent to onOptionsItemSelected, so phone and tablet share one menu
      // handler.
      toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
          return onOptionsItemSelected(item);
        }
      });
      toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
      toolbar.setNavigationOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // The popup is closed before the activity handles back, so a later return does not show
          // a stale grid.
          hideSmileys();
          getActivity().onBackPressed();
        }
      });
    }

    AccountSettings config = ClientCommonApplication.getInstance().getUserConfig();

    this.topLayout = (LinearLayout) rootView.findViewById(R.id.topLayout);

    // for tablet we do not show top layout
    if(ClientCommonApplication.getInstance().isTablet()) {
      // Tablets hide the top bar with the display name and presence.
      this.topLayout.setVisibility(View.GONE);
    } else {
      this.topLayout.setVisibility(View.VISIBLE);
    }

    securityBar = (LinearLayout) rootView.findViewById(R.id.security_bar);
    securityStatus = (TextView) rootView.findViewById(R.id.security_status);
    recordingStatus = (TextView) rootView.findViewById(R.id.chat_recorded);

    // The security bar is shown when at least one of read receipts or typing notifications is on;
    // for example, both off gives GONE.
    if (!(config.isReadReceipts()) && !(config.isTypingNotify())) {
      securityBar.setVisibility(View.GONE);
    } else {
      securityBar.setVisibility(View.VISIBLE);
    }

    if (config.isReadReceipts()) {
      // With read receipts on, the status shows the configured presence note; otherwise it is
      // cleared.
      securityStatus.setText(config.getPresenceNote());
    } else {
      securityStatus.setText("");
    }

    if (config.isTypingNotify()) {
      recordingStatus.setVisibility(View.VISIBLE);
    } else {
      recordingStatus.setVisibility(View.GONE);
    }

    this.chatListFrame = (FrameLayout) rootView.findViewById(R.id.chatListFrameLayout);
    // Taps on the list area reach onClick, which closes the smileys popup.
    chatListFrame.setOnClickListener(this);
    this.chatListContainer = (LinearLayout) rootView.findViewById(R.id.chatListLayout);
    chatListContainer.setOnClickListener(this);

    this.pageIndicator = (View) rootView.findViewById(R.id.pageIndicatorMargin);

    // init smileys canvas
    this.smileysContainer = (LinearLayout) rootView.findViewById(R.id.smileysLayout);
    // The null parent means the grid is attached only when the popup opens.
    this.smileysGrid = (GridView) View.inflate(this.appContext, R.layout.smileys_grid, null);
    // Gives grid cells the rounded button highlight when selected.
    smileysGrid.setSelector(ButtonDrawables.getRoundedButtonDrawable(rootView.getContext()));

    // get message send button
    this.sendButton = (ImageButton) rootView.findViewById(R.id.btn_chat_send);
    sendButton.setOnClickListener(this);

    // get smileys button
    this.smileysButton = (ImageButton) rootView.findViewById(R.id.chat_smileys);
    smileysButton.setOnClickListener(this);

    Drawable smiley = PresenceUtils.getPresenceDrawable(R.drawable.action_smiley_regular, R.color.PrimaryButton);
    this.smileysButton.setImageDrawable(smiley);

    // get messages list
    this.messageList = (ListView) rootView.findViewById(R.id.list);
    // A transparent cache hint stops the list from painting a solid colour behind rows while
    // scrolling.
    messageList.setCacheColorHint(Color.TRANSPARENT);
    // new messages appear on the bottom of the list.
    messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);

    // get text field for new messages
    this.messageInput = (ChatEditText) rootView.findViewById(R.id.edit_chat_msg);

    // this is necessary to hide the smileys when the user taps the input field
    messageInput.setOnTouchListener(new View.OnTouchListener() {

      @Override
      public boolean onTouch(final View arg0, final MotionEvent arg1) {
        hideSmileys();

        // return false to allow the touch event to be processed
        // besides this listener
        return false;
      }
    });

    // limit message length.
    this.messageInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
        5000) });

    // add message field listener
    this.messageInput.registerListener2(this);

    // add key listener
    this.messageInput.setOnKeyListener(new View.OnKeyListener() {

      @Override
      public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
        return false;
      }
    });

    // add editor action listener
    this.messageInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

      @Override
      public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
        return false;
      }
    });
    // send the message on the IME send action
    this.messageInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
        // The IME send key only acts while the send button is enabled, which onEmptyStateChanged
        // ties to non-empty input. performClick runs the button's own click listener, so the
        // keyboard and a tap go the same way, and returning true consumes the action.
        if ((actionId == EditorInfo.IME_ACTION_SEND) && (AbstractChatFragment.this.sendButton.isEnabled())) {
          AbstractChatFragment.this.sendButton.performClick();
          return true;
        }
        return false;
      }
    });

    // get the bold view with display name
    this.displayNameView = (TextView) rootView.findViewById(R.id.tv_chat_displayname);

    // get the view which displays the typing state
    this.typingView = (TextView) rootView.findViewById(R.id.is_typing_text_view);

    // register with the XMPP manager
    this.presenceManager.setController(this);

    Logger2.info(LOG_TAG, "initView()#finished");

    this.roomTypeIcon = (ImageView) rootView.findViewById(R.id.room_type_icon);
    this.roleBadge = (ImageView) rootView.findViewById(R.id.badge_user_role);
    // The role badge starts hidden; nothing in this class shows it again.
    this.roleBadge.setVisibility(View.GONE);
    this.presenceView = (TextView) rootView.findViewById(R.id.presenceTextView);

    // extract session id from the arguments to look up the chat object.
    final Bundle bundle = this.getArguments();
    // Without arguments no chat is bound and initData is skipped, so this fragment is not
    // registered for history changes, but refreshMessages below still runs.
    if (null != bundle) {
      this.imageGetter = new HtmlImageGetter(this.appContext);
      // The lookup may find no chat; bindChat receives the result as it is, null included.
      final String chatId = bundle.getString("com.belrito.android.common.activity.SEESION_ID_EXTRA");
      final ChatBean chat = ChatManager.getInstance().findChatByXmppUri2(chatId);

      bindChat(chat);
      final FragmentActivity parentActivity = getActivity();
      if (null != parentActivity && !parentActivity.isFinishing()) {
        // The menu is rebuilt so its items match the chat that was just bound, unless the activity
        // is gone or finishing.
        parentActivity.supportInvalidateOptionsMenu();
      }

      initData();
    }

    // always reset messages list
    refreshMessages();

    return rootView;
  }

  @Override
  public void onCreateOptionsMenu(final Menu menu, final MenuInflater menuInflater) {
    // On phones nothing is added here, because the toolbar already holds the menu.
    if (ClientCommonApplication.getInstance().isTablet()) {

      menuInflater.inflate(R.menu.xmpp_chat_menu, menu);

      menu.findItem(R.id.action_call_voice).setIcon(
          PresenceUtils.getPresenceDrawable(R.drawable.action_voice_regular,
              PresenceUtils.getPrimaryIconColor()));

      menu.findItem(R.id.action_call_video).setIcon(
          PresenceUtils.getPresenceDrawable(R.drawable.action_video_regular,
              PresenceUtils.getPrimaryIconColor()));

      menu.findItem(R.id.action_participants_add).setIcon(
          PresenceUtils.getPresenceDrawable(R.drawable.action_groupchat_addparticipants_regular,
              PresenceUtils.getPrimaryIconColor()));

      menu.findItem(R.id.action_participants_view).setIcon(
          PresenceUtils.getPresenceDrawable(R.drawable.action_groupchat_viewparticipants_regular,
              PresenceUtils.getPrimaryIconColor()));

      super.onCreateOptionsMenu(menu, menuInflater);
    }
  }

  /**
   * Set the state of chat history manager.
   * 
   * @param enabled - history 'state'
   */
  public final void setHistoryEnabled(final boolean enabled) {
    this.historyEnabled = enabled;
    // Turning history on at once tries to mark the chat read, passing null as the list of options.
    markMessagesRead(null);
  }

  /**
   * Get the state of chat history manager.
   * 
   * @return - the history 'state'.
   */
  public final boolean isHistoryEnabled() {
    return this.historyEnabled;
  }

  protected final void markMessagesRead(final List<QueryOptions> unreadOptions) {
    // Marking needs a bound chat, history enabled and the app visible; if any of these fails the
    // call does nothing.
    if ((null != this.chat) && (this.historyEnabled) && (ClientCommonApplication.getInstance().isAppVisible())) {
      ChatManager.getInstance().markChatRead(this.chat, unreadOptions);
    }
  }

  /**
   * Refreshes the options menu when focus is acquired
   */
  @Override
  public final void refreshFocus() {
    // The activity menu is invalidated for the tablet case, and the phone toolbar's menu is
    // prepared directly, so both reflect the current chat.
    if (getActivity() != null) {
      getActivity().supportInvalidateOptionsMenu();
    }
    if (null != toolbar) {
      onPrepareOptionsMenu(toolbar.getMenu());
    }
  }

  @Override
  public void onViewCreated(final View view, final Bundle savedInstanceState) {
    // Moves focus to the hidden focusPool view from getFocusView so the keyboard is not opened
    // when the view appears.
    this.focusAndHideKeyboard();
    super.onViewCreated(view, savedInstanceState);
  }

  /**
   * Registers for chat history changes.
   */
  public void initData() {
    Logger2.debug(LOG_TAG, "onInitData()#started");

    // register to listen the change event of the chat's content
    ChatManager.getInstance().addChatHistoryListener(this);
    // Refreshes the menus now that the chat is bound and the listener is registered.
    refreshFocus();

    Logger2.info(LOG_TAG, "onInitData()#finished");
  }

  /**
   * Releases the chat data and unregisters listeners.
   */
  public void clearData() {
    Logger2.debug(LOG_TAG, "onClear()#started");
    if (null != this.progressDialog && this.progressDialog.isShowing()) {
      this.progressDialog.dismiss();
    }
    // A pending send is ended through onSendTimeout before the chat is released, so the subclass
    // can settle it while chat is still set.
    if (sendPending) {
      onSendTimeout();
    }
    // Clears the manager's current chat, then unregisters, so later history changes no longer
    // reach this fragment.
    ChatManager.getInstance().setCurrentChat2(null);
    ChatManager.getInstance().removeChatHistoryListener(this);
    this.chat = null;
    Logger2.info(LOG_TAG, "onClear()#finished");
  }

  /**
   * Called with the chat found from the arguments, which may be null, and again from onResume with
   * the manager's current chat.
   */
  protected abstract void bindChat(final ChatBean newChat);

  /**
   * Used for full reloads in uiHandler and, in handleBackPress, to test whether the chat has any
   * items.
   */
  protected abstract List<QueryOptions> loadChatItems();

  /**
   * Reloads messages list.
   */
  protected abstract void refreshMessages();

  @Override
  public final boolean handleBackPress() {
    // Leaving the screen ends any pending send first.
    if (this.sendPending) {
      this.onSendTimeout();
    }
    // When the smileys popup is open, the first back press only closes it and is consumed; a later
    // press goes on to the steps below.
    if (this.hideSmileys()) {
      return true;
    } else {
      this.focusAndHideKeyboard();
      // A chat whose type is not 2 and that has no items is closed on back, so an empty chat is
      // not kept; this reloads all items to check.
      if ((chat != null) && (chat.getType() != 2) && (loadChatItems().isEmpty())) {
        ChatManager.getInstance().closeChat2(chat);
      }
      return false;
    }
  }

  /**
   * Free all resources used during chat.
   */
  @Override
  public void onDestroy() {
    this.clearData();

    super.onDestroy();
  }

  /**
   * Handle click events on buttons.
   * 
   * @see android.view.View.OnClickListener#onClick(android.view.View)
   */
  @Override
  public void onClick(final View v) {
    Logger2.debug(LOG_TAG, "onClick()#started   view=" + v);
    // The smileys button toggles the popup, and taps on the list area or top bar only close it.
    if (v == this.smileysButton) {
      if (this.smileysHidden) {
        this.focusAndHideKeyboard();
        Logger2.debug(LOG_TAG, "showPopup()#started");

        // setup grid with smileys and add it to frame
        this.smileysGrid.setAdapter(new SmileyAdapter(AbstractChatFragment.this.getActivity(), SmileyText.getSmileys()));
        // This works because hideSmileys removed the grid from its parent; adding a view that
        // still has a parent would throw.
        this.smileysContainer.addView(this.smileysGrid);

        // show smileys popup
        this.smileysContainer.setVisibility(View.VISIBLE);

        // add listener to track grid selection event
        this.smileysGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(final AdapterView<?> p, final View v, final int pos, final long id) {
            // A null item is ignored, so nothing is inserted.
            final DrawableEntry selected = (DrawableEntry) p.getItemAtPosition(pos);

            if (null == selected) {
              return;
            }

            // insert emoticon into edittext
            String htmlStr = String.format("<img src='%1$s'/>", selected.getKey());
            // The img tag is passed through imageGetter, so the smiley key becomes an inline image
            // span rather than literal text.
            Spanned spanString = Html.fromHtml(htmlStr, AbstractChatFragment.this.imageGetter, null);

            // get start cursor position
            int start = AbstractChatFragment.this.messageInput.getSelectionEnd();
            // A negative selection end means there is no cursor, so the smiley goes at the start.
            if (start < 0) {
              // start position out of range
              start = 0;
            }

            // insert smiley symbol
            AbstractChatFragment.this.messageInput.getText().insert(start, spanString);

            // get end cursor position
            int end = AbstractChatFragment.this.messageInput.getSelectionEnd();
            // The cursor has moved past the inserted smiley, so the space lands right after it;
            // with the cursor at 3, the smiley goes in at 3 and the space directly behind it.
            if (end < 0) {
              // end position out of range
              end = 0;
            }

            // insert space after smiley symbol
            AbstractChatFragment.this.messageInput.getText().insert(end, " ");

            // The content description holds the whole input converted back to text, so screen
            // readers get words and not images.
            String message = SmileyText.convertToStr2(AbstractChatFragment.this.appContext,
                        AbstractChatFragment.this.messageInput.getText());
            AbstractChatFragment.this.messageInput.setContentDescription(message);

            // Only the inserted smiley is announced, not the whole message.
            AccessibilityAnnouncer.announce(AbstractChatFragment.this.appContext, AbstractChatFragment.this.messageInput,
                SmileyText.convertToStr2(AbstractChatFragment.this.appContext, spanString));
          }
        });
        // Focus moves to the popup after focusAndHideKeyboard has closed the keyboard.
        this.smileysContainer.requestFocus();

        this.smileysHidden = false;
        Logger2.info(LOG_TAG, "showPopup()#finished");
      } else {
        hideSmileys();
      }
    } else if (v == this.chatListFrame || v == this.chatListContainer || v == this.topLayout) {
      // Taps outside the popup close it; the returned flag is not needed here.
      hideSmileys();
    }
    Logger2.info(LOG_TAG, "onClick()#finished");
  }

  /**
   * Returns true only when an open popup was closed, which handleBackPress uses to decide whether
   * back was consumed.
   */
  protected final boolean hideSmileys() {
    // hide smileys container for this fragment
    if (this.smileysHidden) {
      return false;
    }
    // Removing the grid lets the next opening add it again.
    this.smileysContainer.removeAllViews();
    this.smileysContainer.setVisibility(View.GONE);
    smileysHidden = true;
    return true;
  }

  @Override
  public void onHiddenChanged(final boolean hidden) {
    // Hiding or showing the fragment ends a pending send and closes the popup before the
    // superclass runs.
    if (this.sendPending) {
      this.onSendTimeout();
    }
    this.hideSmileys();
    super.onHiddenChanged(hidden);
  }

  /**
   * Watchdog for a pending send: it wakes every second and calls onSendTimeout once the deadline
   * passes, unless it is stopped or sendPending is cleared first.
   */
  final class TimeoutThread extends Thread {
    boolean stopped = false;
    long startTime;

    TimeoutThread(final long _startTime) {
      startTime = _startTime;
    }

    @Override
    public final void run() {
      while (true) {
        try {
          // An interrupt only ends the current sleep early; the loop goes on and checks its exit
          // conditions.
          Thread.sleep(1000);
        } catch (InterruptedException ignore) {

        }
        if (stopped) {
          return;
        }
        if (!sendPending) {
          return;
        }
        // The deadline is startTime plus 10000 ms, checked at one-second steps, so with startTime
        // t the first wake at or after t + 10 s fires; onSendTimeout then runs on this thread, not
        // the UI thread.
        if (System.currentTimeMillis() >= startTime + 10000L) {
          onSendTimeout();
          break;
        }
      }
    }
  }

  /**
   * Called from handleBackPress, onHiddenChanged, clearData and onEmptyStateChanged while
   * sendPending is true, and from TimeoutThread when its deadline passes.
   */
  protected abstract void onSendTimeout();

  /**
   * Called when the input becomes non-empty while no send is pending.
   */
  protected abstract void startSendTimeout();

  /**
   * Called if the message input field state changed.
   * 
   * @see com.belrito.android.common.view.ChatEditText.EmptyStateListener#onEmptyStateChanged(boolean)
   */
  @Override
  public final void onEmptyStateChanged(final boolean empty) {
    if (this.sendButton != null) {
      // The button is enabled and focusable only while there is text, which also gates the IME
      // send action.
      this.sendButton.setEnabled(!empty);
      this.sendButton.setFocusable(!empty);
      // Focus goes back to the input so typing continues after the button changes state.
      messageInput.requestFocus();
      // change color of the send button
      if(empty) {
        // An empty input gets a dimmed icon, and text gets the primary button colour.
        Drawable sendDrawable = PresenceUtils.tintDrawable(R.drawable.action_send_regular,
            R.color.DimmedText);
        this.sendButton.setImageDrawable(sendDrawable);
      } else {
        Drawable sendDrawable = PresenceUtils.tintDrawable(R.drawable.action_send_regular,
            R.color.PrimaryButton);
        this.sendButton.setImageDrawable(sendDrawable);
      }
    }
    // Clearing the input ends a pending send; typing into an empty input with nothing pending
    // starts one. For example, the first character gives empty false, and with sendPending false
    // startSendTimeout is called.
    if (empty && this.sendPending) {
      this.onSendTimeout();
    } else if (!this.sendPending && !empty) {
      this.startSendTimeout();
    }
    // The length filter caps input at 5000 characters, so equality means the cap was reached; the
    // toast passes the same limit into the message.
    if (this.messageInput.getText().length() == 5000) {
      final String msg = ClientCommonApplication.getInstance().getString(R.string.max_message_length_error,
            Integer.valueOf(5000));
      ToastHelper.show(ClientCommonApplication.getInstance(), msg);
    }
  }

  /**
   * Recieve the event of a change in chat object.
   * 
   * @param changedChat - changed chat
   * @param message the changed message
   */
  @Override
  public final void onChatHistoryChanged2(final ChatBean changedChat, final QueryOptions message) {
    Logger2.debug(LOG_TAG, "onChatHistoryChanged()#started");

    if ((null != changedChat) && (null != this.chat)) {
      // Only events for the bound chat's session are handled; other chats' changes are dropped.
      if (changedChat.getSessionId().equals(this.chat.getSessionId())) {
        // A full reload (null message) is posted only once an adapter exists, while a single new
        // message is always posted.
        if (null != message || null != this.chatAdapter) {
          final android.os.Message m = new android.os.Message();
          // Code 0 with obj set to the message, or null for a full reload, which uiHandler then
          // handles.
          m.what = 0;
          m.obj = message;
          this.uiHandler.sendMessage(m);
        }
      }
    }

    Logger2.info(LOG_TAG, "onChatHistoryChanged()#finished");
  }

  public void handleDataChanged(final QueryOptions newMessage) {
    Logger2.debug(LOG_TAG, "onDataChangedInUi()#started");
    if (null != this.chatAdapter) {
      if (null != newMessage) {
        // A new message is appended; with null, the adapter is only told that its data changed.
        this.chatAdapter.addMessage(newMessage);
      }
      this.chatAdapter.notifyDataSetChanged();
      // Selecting the item at count scrolls the list to its end.
      this.messageList.setSelection(this.chatAdapter.getCount());
    }
    if (this.chat instanceof GroupChatBean && newMessage != null) {
      // In a group chat, a hidden message with offset 2 whose label contains this account's IM
      // address closes the room, clears the last message, shows a toast and tells the activity to
      // remove the group chat.
      if (newMessage.getLabel().contains(ClientCommonApplication.getInstance().getUserConfig().getImAddress())
          && newMessage.isHidden()
          && newMessage.getOffset() == 2) {
        this.chat.updateLastMessage(null);
        final GroupChatBean groupChat = (GroupChatBean) this.chat;
        groupChat.closeRoom();
        ToastHelper.show(this.appContext, getString(R.string.group_chat_participant_kicked_message));
        // The activity is asked to remove the group chat only while the fragment is attached.
        if (!this.isDetached()) {
          final FragmentActivity parentActivity = getActivity();
          if (parentActivity instanceof ContactActionListener) {
            ((ContactActionListener) parentActivity).onGroupChatRemoved((GroupChatBean) this.chat);
          }
        }
      } else if (newMessage.isHidden() && (newMessage.getOffset() == 2
          || newMessage.getOffset() == 1)) {
        // Other hidden messages with offset 1 or 2 only make the subclass refresh the chat state.
        this.refreshChatState();
      }
    }
    Logger2.info(LOG_TAG, "onDataChangedInUi()#finished");
  }

  /**
   * Handel selected options menu items.
   * 
   * @param item - item clicked
   */
  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    // Kept final so the dialog's click listener below can use it.
    final Activity modify = getActivity();
    if (item.getItemId() == R.id.action_participants_add) {
      // The activity is notified only if it implements GroupParticipantsListener; the item is
      // consumed either way.
      if(null != modify && modify instanceof GroupParticipantsListener) {
        ((GroupParticipantsListener) modify).onAddParticipants(this.chat);
      }
      return true;
    } else if (item.getItemId() == R.id.action_contactcard) {
      if (this.chat instanceof SingleChatBean) {
        final XmppContact contact = ((SingleChatBean) this.chat).getContact();
        if (null != modify && modify instanceof ContactActionHandler) {
          ((ContactActionHandler) modify).showContactCard(contact);
        }
        return true;
      }
      // The contact-card item is consumed even when the chat is not a single chat.
      return true;
    } else if (item.getItemId() == R.id.delete_chat) {
      // The confirmation dialog is shown only with an activity and a bound chat.
      if (null != modify && null != this.chat) {
        CustomDialog.DialogBuilder builder = new CustomDialog.DialogBuilder(modify);
        builder.setTitle(R.string.delete_chat)
            .setMessage(R.string.delete_chat_confirmation)
            .setPositiveButton(R.string.call_ok,
                new android.content.DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    if (null != modify && modify instanceof ContactActionListener) {
                      ((ContactActionListener) modify).onChatDeleted(AbstractChatFragment.this.chat);
                    }
                    // Setting chat to null after the listener has been told means later history
                    // and typing callbacks are ignored.
                    AbstractChatFragment.this.chat = null;
                    dialog.dismiss();
                  }
                })
            .setNegativeButton(R.string.call_cancel, null);
        builder.create().show();
      }
      return true;
    }
    // Items not handled here fall through to the superclass.
    return super.onOptionsItemSelected(item);
  }

  @Override
  public final void onTypingStarted(final String remoteSessionID) {
    if (null != this.uiHandler) {
      if ((null != this.chat) && remoteSessionID.equals(this.chat.getSessionId())) {
        // Typing callbacks only post codes 2 and 3, so the view changes happen in uiHandler.
        this.uiHandler.sendEmptyMessage(2);
      }
    }
  }

  @Override
  public final void onTypingStopped(final String remoteSessionID) {
    if (null != this.uiHandler) {
      if ((null != this.chat) && remoteSessionID.equals(this.chat.getSessionId())) {
        this.uiHandler.sendEmptyMessage(3);
      }
    }
  }

  /**
   * Typing notice relayed by the message processor (this fragment is the XMPP manager's
   * controller); the sender's resource is dropped to match the chat's session id.
   */
  @Override
  public final void onTyping(final String from) {
    onTypingStarted(org.jivesoftware.smack.f.g.d(from));
  }

  @Override
  public final void onTypingCanceled(final String from) {
    onTypingStopped(org.jivesoftware.smack.f.g.d(from));
  }

  protected abstract void showTypingState();

  protected abstract void refreshChatState();

  @Override
  public void onResume() {
    super.onResume();

    MainActivity main = (MainActivity)getActivity();
    if(null != main) {
      // The fragment is the activity's popup callback only while resumed; onPause clears it.
      main.setPopupCallback(this);
    }

    this.messageInput.setHint(R.string.type_your_message);

    // Ensure that data is reloaded if we were onPaused.
    if ((null != this.chatAdapter)) {
      // The adapter is told its data may have changed while paused.
      this.chatAdapter.notifyDataSetChanged();
    }
    // When the bound chat has no session and the manager has a current chat, that chat is bound
    // again; otherwise the subclass only refreshes chat state.
    if (this.chat != null && ChatManager.getInstance().getCurrentChat() != null && this.chat.getChatSession() == null
        && ChatManager.getInstance().getCurrentChat() != null) {
      bindChat(ChatManager.getInstance().getCurrentChat());
    }else {
      refreshChatState();
    }
    // Returning to the screen tries again to mark the chat read.
    markMessagesRead(null);

    if(null != toolbar && null != main) {
      // Screen readers announce the toolbar title, so only the phone path with a toolbar speaks
      // here.
      AccessibilityAnnouncer.announce(main, getView(), toolbar.getTitle());
    }
  }

  @Override
  public void onPause() {
    MainActivity main = (MainActivity)getActivity();
    if(null != main) {
      // Undoes the registration made in onResume.
      main.clearPopupCallback();
    }
    super.onPause();
  }

  public final ChatBean getChat() {
    return this.chat;
  }

  @Override
  protected final View getFocusView() {
    // The hidden focusPool is the target that focusAndHideKeyboard moves focus to.
    return this.focusPool;
  }

  /**
   * Show/Hide pages behavior indicator
   *
   * @param isVisible - show/hide indicator
   */
  public final void setPageIndicatorVisible(boolean isVisible) {
    // Does nothing if the layout has no page indicator view.
    if (null != pageIndicator) {
      pageIndicator.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }
  }

}
