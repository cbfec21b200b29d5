/*
 * Shows ChatManager's chats in a ListView and keeps the list current while its page is selected.
 * The fragment registers with ChatManager for history changes and with the ring manager for room,
 * roster and status changes, and each callback posts message 2 to a Handler that refreshes the
 * adapter if one exists. Deselecting the page unregisters both and drops the adapter, and
 * selecting it rebuilds the adapter, so refreshes in between do nothing. Taps open chats or join
 * rooms through the activity's ContactActionListener, and a long press shows a dialog of numbered
 * actions handled by onChatMenuSelected. Tablets show the actions in a bottom bar; phones get them
 * from the options menu.
 */
package com.welmelin.android.common.calllog;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.belrito.android.common.activity.ActionItem;
import com.belrito.android.common.activity.CustomDialog;
import com.belrito.android.common.activity.ItemListAdapter;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.adapters.ChatListAdapter;
import com.belrito.android.common.callfeatures.LicenseManager;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.SingleChatBean;
import com.belrito.android.common.listeners.ContactActionListener;
import com.belrito.android.common.listeners.ChatHistoryListener;
import com.belrito.android.common.listeners.PageListener;
import com.belrito.xmpp.android.model.QueryOptions;
import com.belrito.android.contacts.PresenceListener2;
import com.belrito.android.support.Logger2;
import com.welmelin.android.common.display.PresenceUtils;

import java.util.ArrayList;
import java.util.List;

import org.belrito.common.application.ClientCommonApplication;

import uk.co.hihi.connect.R;

public class ChatListFragment extends Fragment implements View.OnCreateContextMenuListener, PageListener, PresenceListener2, RoomsListener, ChatHistoryListener {

	private static final String TAG = Logger2.tagFor(ChatListFragment.class);

	protected ListView listView;

	protected ChatListAdapter adapter;

	protected CustomDialog dialog;

	private TextView emptyText;

	/**
	 * Null when the activity does not implement ContactActionListener; the open, delete and leave
	 * paths check for null before using it.
	 */
	private ContactActionListener listener;
	
    /**
     * Bound to the thread that creates the fragment. Any message, whatever its what code, triggers
     * notifyDataSetChanged, so callbacks from other threads reach the adapter through here.
     */
    private Handler handler = new Handler()
    {
        @Override
        public final void handleMessage(Message msg)
        {
    		Logger2.verbose(TAG, "notifyDataSetChanged");
    		// The adapter is null between onPageDeselected and the next onPageSelected, so late
    		// messages are ignored.
    		if (adapter != null)
    		{
    			adapter.notifyDataSetChanged();
    		}
        }
    };

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu and onPrepareOptionsMenu are not called for this
		// fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public void onAttach(@NonNull Activity activity) {
		super.onAttach(activity);
		if (activity instanceof ContactActionListener) {
			listener = (ContactActionListener) activity;
		}
	}

	@Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstance
    ) {
    	// This is paired with removeChatHistoryListener in onPageDeselected and in
    	// onDestroyView.
    	ChatManager.getInstance().addChatHistoryListener(this);
        View root = inflater.inflate(R.layout.chatlist_tab, container, false);

        listView = (ListView) root.findViewById(R.id.chat_tab_listview);

        emptyText = (TextView) root.findViewById(R.id.txt_chat_null);
        View emptyView = root.findViewById(R.id.emptyChatList);
        // The ListView shows the empty view when the adapter has no items and also while no
        // adapter is set.
        listView.setEmptyView(emptyView);
        return root;
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The adapter wraps the list ChatManager returns, and later refreshes only call
		// notifyDataSetChanged on it until onPageSelected builds a new adapter.
		List<ChatBean> chats = ChatManager.getInstance().getChats();
		adapter = new ChatListAdapter(getActivity(), chats);
		listView.setAdapter(adapter);
		listView.setOnCreateContextMenuListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// A tap while the action dialog is open is ignored.
				if (isDialogShowing())
					return;

				ChatBean item = (ChatBean) parent.getItemAtPosition(position);
				// Group chats need an active SIP profile. A room whose multi-user chat exists and
				// whose b() is true opens in the activity, and any other room is joined by session
				// id. With no active profile, only a toast appears.
				if (item instanceof GroupChatBean) {

					if (ClientCommonApplication.getInstance().isSipProfileActive()) {
						GroupChatBean groupBean = (GroupChatBean) item;
                        org.jivesoftware.a.b.e e = groupBean
                                .getRoom().getMultiUserChat();
						if (e != null && e.b()) {
							if (listener != null) {
								listener.openChat(item);
							}
						} else {
							ClientCommonApplication.getInstance()
									.getSipManager().joinRoom(
											groupBean.getSessionId());
						}
					} else {
						Toast.makeText(getActivity(), R.string.connectionlost,
								Toast.LENGTH_SHORT).show();
					}
				} else if (item instanceof SingleChatBean) {
					if (listener != null) {
						listener.openChat(item);
					}
				}
			}
		});

		// Set up tablet buttons
		if (ClientCommonApplication.getInstance().isTablet()) {
			ImageButton newChatSingle = view.findViewById(R.id.new_chat_single);
			// Each button is looked up and skipped when the inflated layout lacks it.
			if (newChatSingle != null) {
				newChatSingle.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.startNewChat();
					}
				});
				newChatSingle.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View arg0) {
						MainActivity.showTooltip(arg0, getString(R.string.start_new_chat));
						return true;
					}
				});

				Drawable drawable = PresenceUtils.getPresenceDrawable(R.drawable.action_singlechat_regular, R.color.PrimaryButton);
				newChatSingle.setImageDrawable(drawable);
			}
			ImageButton newChatGroup = view.findViewById(R.id.new_chat_group);
			if (newChatGroup != null) {
				// The group button is shown only when XMPP presence is licensed; its icon is set
				// either way.
				if (LicenseManager.getInstance().hasXmppPresence()) {
					newChatGroup.setVisibility(View.VISIBLE);
					newChatGroup.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							listener.startGroupChat((ChatBean) null);
						}
					});
					newChatGroup.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View view) {
							MainActivity.showTooltip(view, getString(R.string.start_group_chat));
							return true;
						}
					});
				} else {
					newChatGroup.setVisibility(View.GONE);
				}
				Drawable drawable = PresenceUtils.getPresenceDrawable(R.drawable.action_group_chat_regular, R.color.PrimaryButton);
				newChatGroup.setImageDrawable(drawable);
			}

			final ImageButton markRead = view.findViewById(R.id.mark_all_read);
			if (markRead != null) {
				markRead.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						markAllRead();
					}
				});
				markRead.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {
						MainActivity.showTooltip(view, getString(R.string.mark_all_read));
						return true;
					}
				});

				Drawable drawable = PresenceUtils.getPresenceDrawable(R.drawable.action_markread_regular, R.color.PrimaryButton);
				markRead.setImageDrawable(drawable);
			}
		} else {
			// On phones the bar is hidden, and onPrepareOptionsMenu keeps the same actions in the
			// options menu instead.
			RelativeLayout bottomActionBar = view.findViewById(R.id.bottomActionBar);
			bottomActionBar.setVisibility(View.GONE);
		}

		// This is removed in onPageDeselected and onDestroyView.
		ClientCommonApplication.getInstance().getRingManager().addListener(this);
	}

	@Override
	public void onDestroyView() {
		// Undoes both registrations made in onCreateView and onViewCreated, so callbacks stop once
		// the view is gone.
		ChatManager.getInstance().removeChatHistoryListener(this);
		ClientCommonApplication.getInstance().getRingManager().removeListener(this);
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		dismissDialog();

		super.onPause();
	}

	@Override
	public final void onPageReselected() {
		// Goes through onPageSelected, which only refreshes when the adapter already exists.
		onPageSelected();
	}

	@Override
	public final void onPageDeselected() {
		
		// Unregisters both listeners and drops the adapter. After this, refreshes do nothing until
		// onPageSelected or onViewCreated builds a new adapter.
		ChatManager.getInstance().removeChatHistoryListener(this);
		ClientCommonApplication.getInstance().getRingManager().removeListener(this);
		// Clearing the ListView's adapter as well means the list no longer holds the old adapter
		// and shows its empty view.
		adapter = null;
		listView.setAdapter(null);
	}

	@Override
	public final void onPageSelected() {
		// Rebuilds only after an earlier deselect and only while the view exists; without a view
		// there is no listView to attach to.
		if (adapter == null && getView() != null) {
			ChatManager.getInstance().addChatHistoryListener(this);
			ClientCommonApplication.getInstance().getRingManager().addListener(this);
			adapter = new ChatListAdapter(getActivity(), ChatManager.getInstance().getChats());
			listView.setAdapter(adapter);
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public final void onPageReset() {
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.chat_manager, menu);
		MenuItem newSingleLayoutItem = menu.findItem(R.id.new_chat_single);
		// Tinted with the primary icon color, whereas the tablet buttons use
		// R.color.PrimaryButton.
		Drawable drawable = PresenceUtils.getPresenceDrawable(R.drawable.action_singlechat_regular, PresenceUtils.getPrimaryIconColor());
		newSingleLayoutItem.setIcon(drawable);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(@NonNull Menu menu) {

		// Tablets show these actions in the bottom bar, so the menu copies are removed. Phones
		// keep them, except group chat when XMPP presence is not licensed.
		if (ClientCommonApplication.getInstance().isTablet()) {
			menu.removeItem(R.id.new_chat_single);
			menu.removeItem(R.id.new_chat_group);
			menu.removeItem(R.id.mark_all_read);
		} else {

			if (!LicenseManager.getInstance().hasXmppPresence()) {
				if (menu.findItem(R.id.new_chat_group) != null) {
					menu.removeItem(R.id.new_chat_group);
				}
			}
		}

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem data) {
		final int itemId = data.getItemId();
		if (itemId == R.id.mark_all_read) {
			markAllRead();
			return true;
		} else {
			return super.onOptionsItemSelected(data);
		}
	}

	private void markAllRead() {
		// Message notifications are cancelled as well, so they match the read state.
		ChatManager.getInstance().markAllRead();
		ClientCommonApplication.getInstance().getNotificationManager().cancelAllMessageNotifications();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	protected final boolean isDialogShowing() {
		return dialog != null && dialog.isShowing();
	}

	protected final void dismissDialog() {
		if (isDialogShowing())
			dialog.dismiss();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View source, final ContextMenu.ContextMenuInfo info) {
		// Only long presses on the chat list that carry adapter position info get the menu.
		if (source != listView)
			return;
		
		if (!(info instanceof AdapterView.AdapterContextMenuInfo))
			return;

		source.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
		final AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo) info;
		final ChatBean chat = (ChatBean) listView.getItemAtPosition(contextMenuInfo.position);
		final FragmentActivity activity = getActivity();
		
		if (chat == null || activity == null)
			return;

		// Codes are 2000 open, 1021 join room, 2003 profile, 2001 delete and 2002 leave, and
		// ItemListAdapter carries each code to onChatMenuSelected. For example, a single chat
		// whose contact has a room id lists open, join room, view profile and delete.
		ArrayList<ActionItem> actions = new ArrayList<>();
		String open = getString(R.string.open_chat);
		actions.add(new ActionItem(open, 2000));
		
		if (chat instanceof SingleChatBean) {
			SingleChatBean singleBean = (SingleChatBean) chat;
			String roomId = singleBean.getContact().getMyRoomId();
			if (!TextUtils.isEmpty(roomId)) {
				String joinRoom = getString(R.string.join_room);
				actions.add(new ActionItem(joinRoom, 1021));
			}
			String profile = getString(R.string.view_profile);
			actions.add(new ActionItem(profile, 2003));
			String delete = getString(R.string.delete_chat);
			actions.add(new ActionItem(delete, 2001));
		} else if (chat instanceof GroupChatBean) {
			GroupChatBean groupChat = (GroupChatBean) chat;
			// Leave is offered only for a room whose multi-user chat exists and whose b() is true.
			if (groupChat.getRoom().getMultiUserChat() != null && groupChat.getRoom().getMultiUserChat().b()) {
				String leave = getString(R.string.leave_conversation);
				actions.add(new ActionItem(leave, 2002));
			}
			String delete = getString(R.string.delete_chat);
			actions.add(new ActionItem(delete, 2001));
		}
		final ItemListAdapter itemAdapter = new ItemListAdapter(activity, actions);
		
		ListView l = new ListView(activity);
		l.setDivider(ContextCompat.getDrawable(getContext(), R.color.Separators));
		l.setDividerHeight(1);
		l.setCacheColorHint(ContextCompat.getColor(getContext(), R.color.ContentBackground));
		l.setAdapter(itemAdapter);
		
		CustomDialog.DialogBuilder b = new CustomDialog.DialogBuilder(activity);
		b.setTitle(R.string.chat)
				.setCustomView(l)
				.setCancelable(true)
				.setCanceledOnTouchOutside();
		// Stored in the field so that isDialogShowing can block list taps and onPause can dismiss
		// the dialog.
		dialog = b.create();
		l.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int command = itemAdapter.getEntry(position).getCommand();
				// The dialog is closed before the action runs, so the action runs with no menu
				// dialog showing.
				dismissDialog();
				onChatMenuSelected(chat, command);
			}
			
		});
		dialog.show();
	}

	protected final void onChatMenuSelected(ChatBean chat, int command) {
		Logger2.debug(TAG, "onSelectChatMenuItem()#started");

		// Code 2000 repeats the tap rule for group rooms but skips the SIP-profile check. Codes
		// 1021 and 2003 cast to SingleChatBean, which matches the menu, since it adds them only
		// for single chats.
		switch (command) {
		case 2000:
			if (chat instanceof GroupChatBean) {
				GroupChatBean groupBean = (GroupChatBean)chat;
                org.jivesoftware.a.b.e e = groupBean
                        .getRoom().getMultiUserChat();
				if (e != null && e.b()) {
					if (listener != null)
						listener.openChat(chat);
				} else {
					ClientCommonApplication.getInstance().getSipManager().joinRoom(
							groupBean.getSessionId());
				}
			} else {
				if (listener != null)
					listener.openChat(chat);
			}
			break;
		case 1021:
			ClientCommonApplication.getInstance().getSipManager().joinRoom(((SingleChatBean)chat).getContact().getMyRoomId());
			break;
		case 2001:
			if (listener != null)
				listener.deleteChat(chat);
			break;
		case 2002:
			if (listener != null)
				listener.leaveConversation((GroupChatBean)chat);
			adapter.notifyDataSetChanged();
			break;
		case 2003:
			SingleChatBean singleBean = (SingleChatBean) chat;
			// The profile is shown only on an activity that is not finishing, and that activity is
			// cast to MainActivity.
			boolean isActivityActive = getActivity() != null && !getActivity().isFinishing();
			if (isActivityActive) {
				((MainActivity) getActivity()).showContactDetail(singleBean.getContact());
			}
			break;
		default:
			break;
		}
		Logger2.info(TAG, "onSelectChatMenuItem()#finished");
	}

	/**
	 * Room, roster and status callbacks all go through notifyChatDataChanged, so the refresh runs
	 * on the handler's thread.
	 */
	@Override
	public final void onRoomsChanged() {
		notifyChatDataChanged();
	}

	@Override
	public final void onRoomsLoaded() {
		notifyChatDataChanged();
	}

	@Override
	public final void onRosterChanged() {
		notifyChatDataChanged();
	}

	@Override
	public final void onStatusUpdate(ChatBean chat) {
		Logger2.verbose(TAG, "[screen-sharing] onScreenSharingInfoReceived " + chat.getSessionId());
		notifyChatDataChanged();
	}

	private void notifyChatDataChanged() {
		Logger2.verbose(TAG, "onChatBeanDataChanged");
		// The handler refreshes on any code, so the value 2 only has to be some message.
		handler.sendEmptyMessage(2);
	}
	
	/**
	 * A message arrived in or changed a chat: its row is updated.
	 */
	@Override
	public final void onChatHistoryChanged2(ChatBean changedChat, QueryOptions message) {
		// Both updateChat and the refresh message go through the same handler, and the selection
		// is posted first, so it is applied before the refresh.
		updateChat(changedChat);
		notifyChatDataChanged();
	}

	public final void updateChat(final ChatBean chat) {
		// called from the XMPP threads too: the list is changed on the UI handler's thread
		handler.post(new Runnable() {
			@Override
			public void run() {
		// Selection highlighting applies only on tablets.
		if (ClientCommonApplication.getInstance().isTablet() && adapter != null) {
			adapter.setSelectedItem(chat);
		}
			}
		});
	}
	
	/**
	 * Unlike updateChat, this is not posted, so the adapter changes on the calling thread.
	 */
	public final void resetSelection () {
		if (ClientCommonApplication.getInstance().isTablet() && adapter != null) {
			adapter.clearSelection();
		}
	}
	
	/**
	 * Does nothing while the page is deselected and no adapter exists.
	 */
	public final void refreshList() {
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}
}
