/*
 * Decides which chat context-menu items are visible and how they are titled, then carries out the
 * voice and video call items, for either a one-to-one chat or a group chat room. prepareMenu and
 * handleMenuItemClick both branch on the concrete ChatBean subtype; any other subtype leaves the
 * menu untouched and makes a click return false. One-to-one calls go to CallHelper with a display
 * name resolved from the contact and the roster, while room calls go through startCall, which
 * picks the user's own room address or the room's call address. All state is read from the
 * application and ChatManager singletons on each call; nothing is kept between calls.
 */
package com.belrito.android.common.account;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.belrito.android.common.callfeatures.LicenseManager;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.SingleChatBean;
import com.belrito.android.contacts.XmppContact;
import com.belrito.android.contacts.XmppContactManager;
import com.belrito.android.xsilibrary.address.CallAddress;
import com.belrito.xmpp.android.extended.ExtendedPresenceManager;
import com.welmelin.android.common.display.DisplayNames;

import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;

import uk.co.hihi.connect.R;

public final class ContextMenuHelper {


	/**
	 * Each item is looked up by id and skipped when missing, so menus holding only some of these
	 * items work too. The restricted flag hides the add-participants, profile, delete and leave
	 * items.
	 */
	public static void prepareMenu(Menu menu, ChatBean item, boolean restricted, Context context) {
		if (item instanceof SingleChatBean) {
			String sessionId = item.getSessionId();
			XmppContact contact = ClientCommonApplication.getInstance().getRingManager().getContact(sessionId);
			// This name only feeds the visibility test below; the name shown in the titles is
			// computed again afterwards.
			String displayName = resolveDisplayName(sessionId, contact);
			
			Call ongoingCall = ClientCommonApplication.getInstance().getChatInfoManager().findCallForContact(item);
			
			// voice call options
			boolean voiceOptionsVisible = contact != null && !TextUtils.isEmpty(displayName) && ongoingCall == null;
			// Call items need a known contact, a non-empty resolved name, no ongoing call for this
			// chat and the license permission to place calls; all four must hold.
			voiceOptionsVisible = voiceOptionsVisible && LicenseManager.getInstance().canPlaceCalls();
			
			final XmppContactManager xmppMgr = ClientCommonApplication.getInstance().getRingManager();
			ExtendedPresenceManager ecm = xmppMgr.getRoster();
			SingleChatBean singleChatBean = (SingleChatBean) item;
			// The title uses the first roster contact found for the chat contact's URI, formatted
			// by DisplayNames; when the roster has none, the contact key is shown instead.
			ArrayList<com.belrito.xmpp.android.extended.Contact> xmppContacts = ecm.findContacts(singleChatBean.getContact().getUri());
			if(xmppContacts != null && !xmppContacts.isEmpty()) {
				displayName = DisplayNames.formatVCardNameWithOrder(xmppContacts.get(0), true);
			}else {
				displayName = singleChatBean.getContact().getKey();
			}
			
			MenuItem action_call_voice = menu.findItem(R.id.action_call_voice);
			if (action_call_voice != null) {
				action_call_voice.setVisible(voiceOptionsVisible);
				action_call_voice.setTitle(context.getString(R.string.contextmenu_voicecall) + " " + displayName);
			}
			
			MenuItem action_call_video = menu.findItem(R.id.action_call_video);
			if (action_call_video != null) {
				// Video additionally needs video enabled in the call controller, on top of every
				// voice condition.
				action_call_video.setVisible(voiceOptionsVisible && ClientCommonApplication.getInstance().getCallController().isVideoEnabled());
				action_call_video.setTitle(context.getString(R.string.contextmenu_videocall) + " " + displayName);
			}
			
			final boolean canInviteParticipants = !ClientCommonApplication.getInstance().getUserConfig().canInviteParticipants();
			MenuItem action_addparticipants = menu.findItem(R.id.action_participants_add);
			if (action_addparticipants != null) {
				action_addparticipants.setVisible(!restricted && !canInviteParticipants);
			}
			MenuItem action_contactcard = menu.findItem(R.id.action_contactcard);
			if (action_contactcard != null) {
				action_contactcard.setTitle(R.string.view_profile);
				action_contactcard.setVisible(!restricted);
			}
			MenuItem delete_chat = menu.findItem(R.id.delete_chat);
			if(delete_chat != null) {
				delete_chat.setTitle(R.string.delete_chat);
				delete_chat.setVisible(!restricted);
			}
			
			MenuItem participants_view = menu.findItem(R.id.action_participants_view);
			if (participants_view != null) {
				// The participant list and leave items are always hidden for one-to-one chats,
				// whatever restricted says.
				participants_view.setVisible(false);
			}
			
			MenuItem leave_conversation = menu.findItem(R.id.leave_conversation);
			if(leave_conversation != null) {
				leave_conversation.setTitle(R.string.leave_conversation);
				leave_conversation.setVisible(false);
			}
		} else if (item instanceof GroupChatBean) {
			boolean isMyRoom;
			final ChatManager manager = ChatManager.getInstance();
			final String jid = item.getSessionId();
			final String searchFilter = manager.getMyRoomChatGroupId();
			// The room whose JID equals the chat manager's own-room chat group id is treated as the
			// user's own room.
			isMyRoom = jid.equals(searchFilter);
			// room contact for custom room call id
			final ClientCommonApplication app = ClientCommonApplication.getInstance();
			final XmppContact c = app.getRingManager().getRoomContact(jid);
			/*
			 * Enables meet-me calls when calls may be placed and either this is
			 * my room with a non-empty cached call address (and my room calls
			 * are allowed) or the chat room has a custom call id
			 */
			boolean enableMeetMe = LicenseManager.getInstance().canPlaceCalls()
					&& ((app.getUserConfig().canCallMyRoom() && isMyRoom && !TextUtils.isEmpty(manager.getMyRoomAddress().getCombined())) 
							|| (c != null && !TextUtils.isEmpty(c.getMyRoomCallId())));
			
			// UVS call with other room enabled
			if (!enableMeetMe && item instanceof GroupChatBean && LicenseManager.getInstance().canPlaceCalls()
					&& "UVS".equalsIgnoreCase(((GroupChatBean) item).getRoom().getCallAddress().getType())) {
				// A room whose call address type equals UVS, compared ignoring case, becomes
				// callable even without an own-room address or custom call id, though the license
				// check still applies.
				enableMeetMe = true;
			}
			
			boolean voiceOptionsVisible = enableMeetMe; 
			final Call ongoingCall = app.getChatInfoManager().findCallForContact(item);
			
			// disable in case of ongoing call
			voiceOptionsVisible = voiceOptionsVisible && (ongoingCall == null);
			
			// The title suffix is the my-room string for the own room, the chat's display name
			// when a room contact exists, and empty otherwise, which leaves only a trailing space
			// after the action text.
			String displayName = "";
			if (isMyRoom) {
				displayName = context.getString(R.string.my_room);
			} else if (c != null) {
				displayName = item.getDisplayName();
			}
			
			MenuItem action_call_voice = menu.findItem(R.id.action_call_voice);
			if (action_call_voice != null) {
				action_call_voice.setVisible(voiceOptionsVisible);
				action_call_voice.setTitle(context.getString(R.string.contextmenu_voicecall) + " " + displayName);
			}
			
			MenuItem action_call_video = menu.findItem(R.id.action_call_video);
			if (action_call_video != null) {
				// might be disabled by my room config
				final boolean myRoomVideoHidden = isMyRoom 
						&& !app.getUserConfig().canSeeMyRoomVideo()
						&& !ClientCommonApplication.getInstance().getCallController().isUvsAudioEnabled();
				
				// Which video switch counts depends on UVS audio: with it off the general video
				// flag decides, with it on the UVS video flag decides. For example, UVS audio on
				// and UVS video off hides video even when general video is on.
				final boolean generalConfigVideoOk = (!ClientCommonApplication.getInstance().getCallController().isUvsAudioEnabled() && 
						ClientCommonApplication.getInstance().getCallController().isVideoEnabled() 
					) || 
						(ClientCommonApplication.getInstance().getCallController().isUvsAudioEnabled() && 
						ClientCommonApplication.getInstance().getCallController().isUvsVideoEnabled());
				
				action_call_video.setVisible(
						voiceOptionsVisible && !myRoomVideoHidden && generalConfigVideoOk
				);
				action_call_video.setTitle(context.getString(R.string.contextmenu_videocall) + " " + displayName);
			}
			
			MenuItem delete_chat = menu.findItem(R.id.delete_chat);
			if(delete_chat != null) {
				delete_chat.setTitle(R.string.delete_chat);
				delete_chat.setVisible(!restricted);
			}
			MenuItem action_contactcard = menu.findItem(R.id.action_contactcard);
			if (action_contactcard != null) {
				action_contactcard.setTitle(R.string.view_profile);
				// The profile item is always hidden for rooms.
				action_contactcard.setVisible(false);
			}
			
			// Members-only rooms never offer the add-participants item, whatever restricted says.
			final boolean isMembersOnly = ((GroupChatBean) item).isMembersOnly();
			MenuItem action_addparticipants = menu.findItem(R.id.action_participants_add);
			if (action_addparticipants != null) {
				action_addparticipants.setVisible(!restricted && !isMembersOnly);
			}
			
			MenuItem leave_conversation = menu.findItem(R.id.leave_conversation);
			if(leave_conversation != null) {
				leave_conversation.setTitle(R.string.leave_conversation);
				leave_conversation.setVisible(!restricted);
			}
			
			MenuItem participants_view = menu.findItem(R.id.action_participants_view);
			if (participants_view != null) {
				// For the user's own room on a tablet the participant list item is hidden even
				// when not restricted.
				final boolean isARoomInMultipane = isMyRoom && app.isTablet();
				participants_view.setVisible(!isARoomInMultipane && !restricted);
			}
		}
	}

	public static boolean handleMenuItem(MenuItem item, ChatBean chatItem, Activity activity) {
		// Delegates unchanged to handleMenuItemClick.
		return handleMenuItemClick(item, chatItem, activity);
	}

	public static boolean handleMenuItemClick(MenuItem item, ChatBean chatItem,
			Activity activity) {
		// Returns true only when a voice or video item was handled for a supported chat type, so
		// the caller can let any other item fall through.
		if (chatItem instanceof SingleChatBean) {
			String sessionId = chatItem.getSessionId();			
			XmppContact contact = ClientCommonApplication.getInstance().getRingManager().getContact(sessionId);
			// The one-to-one call target is the name from resolveDisplayName, which is empty when
			// no contact is known for the session.
			String displayName = resolveDisplayName(sessionId, contact);

			if (item.getItemId() == R.id.action_call_voice) {
				new CallHelper(activity).makeVoiceCall(displayName);
				return true;
			} else if (item.getItemId() ==  R.id.action_call_video){
				new CallHelper(activity).makeVideoCall(displayName);
				return true;
			}
		} else if (chatItem instanceof GroupChatBean) {
			if (item.getItemId() == R.id.action_call_voice) {
				startCall(false, chatItem, activity);
				return true;
			} else if (item.getItemId() == R.id.action_call_video) {
				startCall(true, chatItem, activity);
				return true;
			}
		}
		return false;
	}

	private static void startCall(boolean videoCall, ChatBean item, Activity activity) {
		String callValue = "";
		CallAddress cachedCallAddress = null;
		GroupChatBean groupChatItem = null;
		CallHelper cHelper = null;
		final ChatManager manager = ChatManager.getInstance();
		final String jid = item.getSessionId();
		final String searchFilter = manager.getMyRoomChatGroupId();

		final ClientCommonApplication app = ClientCommonApplication.getInstance();
		final XmppContact c = app.getRingManager().getRoomContact(jid);
		// The own room is recognised by the same JID test as in prepareMenu, with equals called on
		// the chat group id, so that id must not be null. Its cached address supplies the URI; any
		// other session is cast to GroupChatBean.
		if (searchFilter.equals(jid)) {
			cachedCallAddress = manager.getMyRoomAddress();
			callValue = cachedCallAddress.toUri();
		} else {
			groupChatItem = (GroupChatBean) item;
			cachedCallAddress = groupChatItem.getRoom().getCallAddress();
			// Addresses of any type but Other, ignoring case, call their URI; Other rooms use the
			// room contact's custom call id, and callValue stays empty when there is no room
			// contact.
			if (!"Other".equalsIgnoreCase(cachedCallAddress.getType())) {
				callValue = cachedCallAddress.toUri();
			} else if (c != null){
				callValue = c.getMyRoomCallId();
			}
		}
		
		cHelper = new CallHelper(activity);
		
		// The chosen address object is passed along with the value for both voice and video calls.
		if (videoCall) {
			cHelper.makeVideoCall(callValue, cachedCallAddress);
		} else {
			cHelper.makeVoiceCall(callValue, cachedCallAddress);
		}
	}
	
	private static String resolveDisplayName(String sessionId, XmppContact contact) {
		// Starts from the contact's type and replaces it with the default display value of the
		// first roster match for the session; returns an empty string when contact is null.
		String displayName = "";
		if (contact != null) {
			displayName = contact.getType();
			// the first roster contact matching the session jid is used
			final XmppContactManager xmppMgr = ClientCommonApplication.getInstance().getRingManager();
			ExtendedPresenceManager ecm = xmppMgr.getRoster();

			final ArrayList<com.belrito.xmpp.android.extended.Contact> contacts = ecm.findContacts(sessionId);
			if(contacts != null && !contacts.isEmpty()) {
				displayName = contacts.get(0).getDefaultDisplayValue();
			}
		}
		return displayName;
	}
}
