package com.belrito.android.common.callfeatures;

import android.text.TextUtils;
import android.util.SparseArray;

import com.belrito.android.common.config.StringPair;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.contacts.XmppContact;
import com.belrito.android.contacts.XmppContactManager;
import com.belrito.android.helpers.StringUtils;
import com.belrito.android.helpers.UiUtils;
import com.belrito.android.xsilibrary.address.CallAddress;
import com.belrito.xmpp.android.base.SortableItem;
import com.belrito.xmpp.android.extended.Contact;
import com.belrito.xmpp.android.extended.ContactIdentity;
import com.welmelin.android.common.display.DisplayNames;

import java.util.ArrayList;
import java.util.List;

import org.belrito.common.application.ClientCommonApplication;

/** Helper class to resolve and cache the chat associated with a call.*/
public class CallContactResolver
{
	/**
	 * Chat resolved per call id. A stored null marks a call that was already resolved with no
	 * match, so lookups use indexOfKey to tell a cached null from a miss.
	 */
	private SparseArray<ChatBean> contactsByCallId = new SparseArray<>();

	/** Test if the contact is the one resolved for the current call. */
	public final boolean isActiveContact(ChatBean contact)
	{
		if(contact == null)
			return false;

		// There may be no current call; resolveContact then returns null and the comparison below
		// is false.
		Call currentCall = ClientCommonApplication.getInstance().getCallController().getCurrentCall();

		ChatBean callContact = resolveContact(currentCall);

        return contact.equals(callContact);
	}

	/** Find a contact's JID and display name by matching the given phone number */
	public static StringPair findConferenceByNumber(String phoneNumber)
	{
		// phoneNumber must be non-null. It is compared as given, without the user-part and '#'
		// stripping that resolveContact applies.
		XmppContactManager ringManager = ClientCommonApplication.getInstance().getRingManager();

		String ownNumber = ChatManager.getInstance().getMyRoomAddress().getNumber();
		if(phoneNumber.equals(ownNumber))
			return null;

		// Iterates over a copy of the roster items, not the live collection.
		List<SortableItem> contacts = new ArrayList<>(ringManager.getRoster().getItems());
		for(SortableItem item : contacts)
		{
			if(item instanceof Contact)
			{
				Contact xsiContact = (Contact) item;
				List<ContactIdentity> numbers = xsiContact.getAllNumbers();
				for(ContactIdentity number : numbers)
				{
					String contactNumber = number.getJid();

					// See if the call number matches
					if(StringUtils.phoneNumbersMatch(phoneNumber, contactNumber))
					{
						// The first matching contact wins; if it has no JIDs, null is returned
						// without checking later contacts.
						List<String> jids = xsiContact.getJids();
						if(jids.isEmpty())
							return null;
						return new StringPair(jids.get(0), DisplayNames.formatVCardName(xsiContact));
					}
				}
			}
		}

		return null;
	}

	/** Find a call associated with the given contact.
	 *
	 * @param contact the contact to find the call for
	 * @return the associated call or null if not found */
	public final Call findCallForContact(ChatBean contact)
	{
		if(contact == null)
			return null;

		// Resolving each call fills the cache for every call visited before a match is found.
		ArrayList<Call> calls = ClientCommonApplication.getInstance().getCallController().getAllCalls();
		for(Call call : calls)
		{
			if(contact.equals(resolveContact(call)))
				return call;
		}

		return null;
	}

	/**
	 * Resolves a 1:1 call to its chat, caching the outcome (including null) by call id until
	 * forgetCall or clearCache.
	 */
	public final ChatBean resolveContact(Call call)
	{
		// Only 1:1 calls are resolved
		if(call == null || call.isFAC() || call.isConference())
			return null;

		if(!LicenseManager.getInstance().canUseMobileUc())
			return null;

		int callId = call.getId();

		// A cached null also returns here, so a failed resolution is not retried until the entry
		// is forgotten.
		if(contactsByCallId.indexOfKey(callId) >= 0)
			return contactsByCallId.get(callId);

		String displayedNumber = call.getOriginalDialedNumber();
		if(TextUtils.isEmpty(displayedNumber))
		{
			// Falls back to the mobile number of the first remote contact info entry.
			displayedNumber = ((com.belrito.android.xsilibrary.contact.Contact) call.getRemoteContactInfosList().get(0)).getMobile();
		}
		if(!TextUtils.isEmpty(displayedNumber))
		{
			// The same normalisation (user part, '#' removed) is applied to the own number and the
			// room call address, so the equals checks compare like forms.
			displayedNumber = UiUtils.getUserPart(displayedNumber).replace("#", "");
		}

		if(TextUtils.isEmpty(displayedNumber))
			return null;

		XmppContactManager ringManager = ClientCommonApplication.getInstance().getRingManager();

		// find matching contact by number or ID

		String contactXmppId = null;

		String ownNumber = ChatManager.getInstance().getMyRoomAddress().getNumber();
		if(!TextUtils.isEmpty(ownNumber))
		{
			ownNumber = UiUtils.getUserPart(ownNumber).replace("#", "");
		}

		// A call to our own number resolves to the own room's chat (its chat group id).
		if(displayedNumber.equals(ownNumber))
		{
			contactXmppId = ChatManager.getInstance().getMyRoomChatGroupId();
		}
		else
		{
			List<SortableItem> contacts = new ArrayList<>(ringManager.getRoster().getItems());
			for(SortableItem item : contacts)
			{
				if(item instanceof Contact)
				{
					Contact xsiContact = (Contact) item;
					if(xsiContact.getJids().isEmpty())
						continue;
					// Only the contact's first JID is used to look up its presence and room.
					String myJid = (String) xsiContact.getJids().get(0);
					XmppContact contact = ringManager.getContact(myJid);
					if(contact != null && contact.getPresence() != null)
					{
						if(displayedNumber.equals(contact.getPresence().getPhoneNumber()))
						{
							contactXmppId = contact.getPresence().getJid();
							break;
						}
					}

					if(contact != null)
					{
						// find by group ID
						ChatBean chat = ChatManager.getInstance().findChatByXmppUri2(contact.getMyRoomId());
						if(chat != null && chat instanceof GroupChatBean)
						{
							GroupChatBean groupChat = (GroupChatBean)chat;
							CallAddress roomCallAddress = groupChat.getRoom().getCallAddress();
							String callNumberBackup;
							// "Other" addresses, matched case-insensitively, use the contact's
							// room call id instead of the address URI.
							if(!"Other".equalsIgnoreCase(roomCallAddress.getType()))
							{
								callNumberBackup = roomCallAddress.toUri();
							}
							else
							{
								callNumberBackup = contact.getMyRoomCallId();
							}
							callNumberBackup = UiUtils.getUserPart(callNumberBackup).replace("#", "");
							if(displayedNumber.equals(callNumberBackup))
							{
								// A room match is cached and returned directly, bypassing the chat
								// lookup and creation below.
								contactsByCallId.put(callId, chat);
								return chat;
							}
						}
					}

					// Evaluated per contact inside the loop. When the call has neither number nor
					// name, number matching is skipped and the loop moves on to the next contact.
					String displayNumber = call.getDisplayNumber();
					if(TextUtils.isEmpty(displayNumber))
					{
						displayNumber = call.getDisplayName();
						if(TextUtils.isEmpty(displayNumber))
						{
							// no number match is possible because there is no number or name on the call
							continue;
						}
					}

					List<ContactIdentity> numbers = xsiContact.getAllNumbers();
					for(ContactIdentity number : numbers)
					{
						String contactNumber = number.getJid();

						// See if the call number matches
						if(StringUtils.phoneNumbersMatch(displayNumber, contactNumber))
						{
							contactXmppId = myJid;
							break;
						}
					}

					if(!TextUtils.isEmpty(contactXmppId))
					{
						break;
					}
				}
			}
		}

		if(TextUtils.isEmpty(contactXmppId))
		{
			// Cache the negative result.
			contactsByCallId.put(callId, null);
			return null;
		}

		// An existing chat is preferred. One is created only when the contact is known, so the
		// cached value can still be null.
		ChatBean chat = ChatManager.getInstance().findChatByXmppUri2(contactXmppId);
		if(chat == null)
		{
			XmppContact contact = ringManager.getContact(contactXmppId);
			if(contact != null)
			{
				chat = ChatManager.getInstance().getOrCreateChat(contact);
			}
		}

		contactsByCallId.put(callId, chat);
		return chat;
	}

	/** Cause the resolver to forget a resolved call. */
	public final void forgetCall(final Call call)
	{
		// Resolving right after removal re-caches the entry from the call's current details.
		contactsByCallId.delete(call.getId());
		resolveContact(call); // Pull the new call status information as soon as possible
	}

	public final void clearCache()
	{
		contactsByCallId.clear();
	}
}
