package com.belrito.android.common.chat;

import android.text.TextUtils;

import com.belrito.android.contacts.ScreenShareListener;
import com.belrito.android.contacts.XmppContact;
import com.belrito.android.contacts.XmppManager;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.callfeatures.LicenseManager;
import com.belrito.android.support.Logger2;
import com.belrito.android.support.ToastHelper;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.xmpp.android.conference.AccountManager2;
import com.belrito.xmpp.android.conference.GroupChatListener;
import com.belrito.xmpp.android.conference.RoomDetails;
import com.belrito.xmpp.android.extended.Contact;
import com.belrito.xmpp.android.model.QueryOptions;
import com.welmelin.android.common.display.DisplayNames;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.a.b.h;
import org.jivesoftware.a.b.k;
import org.jivesoftware.smack.m;

import uk.co.hihi.connect.R;

/**
 * Group chat entry. The session id is the room name and the type is 2. The entry registers itself
 * on the room object for room events.
 */
public class GroupChatBean
  extends ChatBean
  implements GroupChatListener
{
  private static final String logTag = Logger2.getTag(GroupChatBean.class);
  private String cachedDisplayName;
  private HashMap<String, String> affiliations = new HashMap();
  protected Date startTime;
  private HashMap<String, ArrayList<String>> guestInfo = new HashMap();
  private ScreenShareListener listener;
  private ArrayList<String> occupants = new ArrayList();
  protected RoomDetails room = new RoomDetails();
  private ArrayList<String> pendingInvites = new ArrayList();
  private boolean joinRequested = false;
  
  /**
   * A null date leaves the timestamp unset, so the entry sorts after dated ones.
   */
  public GroupChatBean(RoomDetails paramRoomDetails, Date paramDate, HashMap<String, ArrayList<String>> paramHashMap)
  {
    type = 2;
    room = paramRoomDetails;
    sessionId = paramRoomDetails.getRoomName();
    guestInfo = paramHashMap;
    if (paramDate != null) {
      timestamp = paramDate;
    }
  }
  
  public GroupChatBean(RoomDetails paramRoomDetails, HashMap<String, ArrayList<String>> paramHashMap)
  {
    type = 2;
    room = paramRoomDetails;
    sessionId = paramRoomDetails.getRoomName();
    guestInfo = paramHashMap;
    // Without a room object no listener is created. It stays null, and detachListeners and
    // closeRoom then skip or pass null to unregistering.
    if (paramRoomDetails.getRoom() == null) {
      return;
    }
    if (listener == null) {
      listener = new ScreenShareListener(paramRoomDetails.getRoom());
    }
    paramRoomDetails.getRoom().d(listener);
    paramRoomDetails.getRoom().c(listener);
  }
  
  /**
   * Requires room.getRoom() to be non-null. After registering, handlePresence is run for every
   * entry of the room's iterator, so the occupant list is rebuilt from the room's current state.
   */
  public final void attachListeners()
  {
    room.getRoom().d(listener);
    room.getRoom().c(listener);
    room.getRoom().a((org.jivesoftware.a.b.d)this);
    room.getRoom().a((h)this);
    room.getRoom().a((k)this);
    room.getRoom().a((m)this);
    Iterator<String> localIterator = room.getRoom().e();
    while (localIterator.hasNext())
    {
      String str = localIterator.next();
      handlePresence(room.getRoom().a(str));
    }
  }
  
  @Override
  public String toString()
  {
    return "GroupChatBean{parent=" + super.toString() + "}";
  }
  
  public final ScreenShareListener getListener()
  {
    return listener;
  }
  
  public final void switchRoom(RoomDetails paramRoomDetails, ScreenShareListener paramScreenShareListener)
  {
    // Cleared first so the replay in attachListeners fills the list from the new room only.
    occupants.clear();
    // Unregister before setRoom, which carries the current room object into the new details when
    // one exists.
    if ((room.getRoom() != null) && (listener != null))
    {
      room.getRoom().d(listener);
      room.getRoom().b((org.jivesoftware.a.b.d)this);
      room.getRoom().b((h)this);
      room.getRoom().b((k)this);
      room.getRoom().b((m)this);
    }
    setRoom(paramRoomDetails);
    ScreenShareListener localScreenShareListener = paramScreenShareListener;
    // A null listener gets a fresh one bound to the room object now held.
    if (paramScreenShareListener == null) {
      localScreenShareListener = new ScreenShareListener(room.getRoom());
    }
    listener = localScreenShareListener;
    attachListeners();
  }
  
  /**
   * An existing room object always wins over the one in the new details. Conference extras are
   * looked up only when the label is empty and the version check passes. The XSI lookup runs first
   * when licensed, and the number-based lookup runs only if the label is still empty.
   */
  public final void setRoom(RoomDetails paramRoomDetails)
  {
    if (room.getRoom() != null) {
      paramRoomDetails.setRoom(room.getRoom());
    }
    room = paramRoomDetails;
    if ((TextUtils.isEmpty(paramRoomDetails.getExtras().getLabel())) && (CallSettings.getInstance().isBroadWorksVersionAbove20()))
    {
      XmppContact localXmppContact = ClientCommonApplication.getInstance().getRingManager().getRoomOwner(sessionId);
      if (LicenseManager.getInstance().isUvsCallingAllowed()) {
        loadXsiDetails(localXmppContact);
      }
      if (TextUtils.isEmpty(paramRoomDetails.getExtras().getLabel())) {
        loadConferenceFromNumbers(localXmppContact);
      }
    }
  }
  
  /**
   * Two lookups. The owner's URI gives region and country from the first hit. The country value is
   * then queried again, and that first hit's mobile is used. Any failure, including a null owner,
   * is logged and leaves the extras unchanged.
   */
  private void loadXsiDetails(XmppContact paramXmppContact)
  {
    XsiClient localXsiClient = ClientCommonApplication.getInstance().getXsiManager();
    try
    {
      ArrayList<com.belrito.android.xsilibrary.contact.Contact> localArrayList = localXsiClient.queryContacts(paramXmppContact.getUri());
      if (!localArrayList.isEmpty())
      {
        com.belrito.android.xsilibrary.contact.Contact localDirectoryEntry = localArrayList.get(0);
        String str1 = localDirectoryEntry.getRegion();
        String str2 = localDirectoryEntry.getCountry();
        if (TextUtils.isEmpty(str2)) {
          return;
        }
        ArrayList<com.belrito.android.xsilibrary.contact.Contact> localArrayList2 = localXsiClient.queryContacts(str2);
        if (!localArrayList2.isEmpty())
        {
          com.belrito.android.xsilibrary.contact.Contact localDirectoryEntry2 = localArrayList2.get(0);
          room.setExtras(ClientCommonApplication.getInstance().getMyRoomDataManager().getConferenceData(localDirectoryEntry2.getMobile(), str1, null, str2));
        }
      }
    }
    catch (Exception localException)
    {
      Logger2.error(logTag, "", localException);
    }
  }
  
  /**
   * The call id is split on ";". "111;222;333" gives getConferenceData("111", "222", "333", null),
   * and "111" gives ("111", null, null, null).
   */
  private void loadConferenceFromNumbers(XmppContact paramXmppContact)
  {
    if ((paramXmppContact != null) && (!TextUtils.isEmpty(paramXmppContact.getMyRoomCallId())))
    {
      String[] arrayOfString = paramXmppContact.getMyRoomCallId().split(";");
      if (arrayOfString.length > 0)
      {
        String str1 = arrayOfString[0];
        String str2 = arrayOfString.length > 1 ? arrayOfString[1] : null;
        String str3 = arrayOfString.length > 2 ? arrayOfString[2] : null;
        room.setExtras(ClientCommonApplication.getInstance().getMyRoomDataManager().getConferenceData(str1, str2, str3, null));
      }
    }
  }
  
  /**
   * Clearing joinRequested stops join announcements until markJoinRequested is called again.
   * Listeners are detached and the room left before the room object is dropped so both can
   * still reach it.
   */
  public final void leaveRoom()
  {
    joinRequested = false;
    ClientCommonApplication.getInstance().getSipManager().requestRosterFor(sessionId);
    occupants.clear();
    detachListeners();
    try
    {
      room.getRoom().c();
    }
    catch (Exception localException) {}
    room.setRoom((org.jivesoftware.a.b.e)null);
  }
  
  public final void detachListeners()
  {
    if ((room.getRoom() != null) && (listener != null))
    {
      room.getRoom().d(listener);
      room.getRoom().b((org.jivesoftware.a.b.d)this);
      room.getRoom().b((h)this);
      room.getRoom().b((k)this);
      room.getRoom().b((m)this);
    }
    listener = null;
  }
  
  /**
   * Room-type checks ignore case.
   */
  public final boolean isMembersOnly()
  {
    return "members_only_room_type".equalsIgnoreCase(room.getRoomType());
  }
  
  public final boolean isPersistent()
  {
    return "persistent_room_type".equalsIgnoreCase(room.getRoomType());
  }
  
  public final boolean isAdHoc()
  {
    return "add_hoc_room_type".equalsIgnoreCase(room.getRoomType());
  }
  
  public final boolean isOwnOrContact()
  {
    return (isOwnRoom()) || (isContact());
  }
  
  /**
   * The own room is the one whose session id equals ChatManager's own-room chat group id. The
   * sharing callbacks in handlePresence rely on the same test.
   */
  public final boolean isOwnRoom()
  {
    return getSessionId().equals(ChatManager.getInstance().getMyRoomChatGroupId());
  }
  
  public final boolean isContact()
  {
    String str = getSessionId();
    return ClientCommonApplication.getInstance().getRingManager().getRoomOwner(str) != null;
  }
  
  /**
   * Unlike leaveRoom, this keeps the room object. An exception from the room call is swallowed so
   * stopCallIfActive still runs.
   */
  public final void closeRoom()
  {
    joinRequested = false;
    ClientCommonApplication.getInstance().getSipManager().requestRosterFor(sessionId);
    occupants.clear();
    if (room.getRoom() != null)
    {
      room.getRoom().d(listener);
      room.getRoom().b((org.jivesoftware.a.b.d)this);
      room.getRoom().b((h)this);
      room.getRoom().b((k)this);
      room.getRoom().b((m)this);
      try
      {
        room.getRoom().c();
      }
      catch (Exception localException) {}
    }
    stopCallIfActive();
  }
  
  /**
   * Acts only while the entry is flagged unread. It stops screen sharing for the share's room id,
   * then clears the flag and the share.
   */
  private void stopCallIfActive()
  {
    if (isUnread())
    {
      ClientCommonApplication.getInstance().getScreenSharing().stop(getShare().getRoomId());
      setUnread(false);
      clearShare();
      ChatManager.getInstance().notifyListChanged();
    }
  }
  
  /**
   * Duplicates are ignored, and the label is rebuilt only on a real change.
   */
  public final void addOccupant(String paramString)
  {
    if (!hasOccupant(paramString))
    {
      occupants.add(paramString);
      updateOccupantsLabel();
    }
  }
  
  private void removeOccupant(String paramString)
  {
    occupants.remove(paramString);
    affiliations.remove(paramString);
    updateOccupantsLabel();
  }
  
  private boolean hasOccupant(String paramString)
  {
    return occupants.contains(paramString);
  }
  
  /**
   * Returns the live list, so changes made by the caller affect this entry.
   */
  public final ArrayList<String> getOccupants()
  {
    return occupants;
  }
  
  public final String getAffiliation(String paramString)
  {
    return (String)affiliations.get(paramString);
  }
  
  /**
   * Stored affiliations are "owner", the reported affiliation text, or "unknown". The static
   * variants test a given string instead.
   */
  public final boolean isOwner(String paramString)
  {
    return "owner".equalsIgnoreCase((String)affiliations.get(paramString));
  }
  
  public static boolean isOwnerRole(String paramString)
  {
    return "owner".equalsIgnoreCase(paramString);
  }
  
  public final boolean isModerator(String paramString)
  {
    return "moderator".equalsIgnoreCase((String)affiliations.get(paramString));
  }
  
  public static boolean isModeratorRole(String paramString)
  {
    return "moderator".equalsIgnoreCase(paramString);
  }
  
  public final RoomDetails getRoom()
  {
    return room;
  }
  
  /**
   * Precedence: owner contact's room, then own room, then a description that is not just the
   * session id, then the occupants label unless it equals the own user id, then the ad hoc type
   * (case-sensitive here), then the generic room text.
   */
  @Override
  public final String getDisplayName()
  {
    ClientCommonApplication localClientCommonApplication = ClientCommonApplication.getInstance();
    XmppContact localXmppContact = localClientCommonApplication.getRingManager().getRoomOwner(room.getRoomName());
    String str = ChatManager.getInstance().getMyRoomChatGroupId();
    if (localXmppContact != null) {
      try
      {
        ArrayList<Contact> localArrayList = ClientCommonApplication.getInstance().getRingManager().getDirectory().findContacts(localXmppContact.getUri());
        if ((localArrayList != null) && (!localArrayList.isEmpty())) {
          return localClientCommonApplication.getString(R.string.users_room, DisplayNames.formatVCardDisplayName(localArrayList.get(0)));
        }
        return localClientCommonApplication.getString(R.string.users_room, localXmppContact.getKey());
      }
      catch (Exception localException)
      {
        return localClientCommonApplication.getString(R.string.users_room);
      }
    }
    if (room.getRoomName().equals(str)) {
      return localClientCommonApplication.getString(R.string.my_room);
    }
    String localDescription = room.getDescription();
    if ((!TextUtils.isEmpty(localDescription)) && (!localDescription.equals(sessionId))) {
      return localDescription;
    }
    if ((!TextUtils.isEmpty(cachedDisplayName)) && (!cachedDisplayName.contentEquals(localClientCommonApplication.getUserConfig().getUserId()))) {
      return cachedDisplayName;
    }
    if ("add_hoc_room_type".equals(room.getRoomType())) {
      return localClientCommonApplication.getString(R.string.group_chat_string);
    }
    return localClientCommonApplication.getString(R.string.room_value);
  }
  
  /**
   * The own user id is skipped. Because the separator is decided by index, [A, me] first gives "A,
   * ". Trimming and cutting the trailing comma then leave "A". An empty list gives null, so
   * getDisplayName falls through.
   */
  final void updateOccupantsLabel()
  {
    if (!occupants.isEmpty())
    {
      StringBuilder localStringBuilder = new StringBuilder();
      for (int i = 0; i < occupants.size(); i++)
      {
        String str = occupants.get(i);
        if (str.equals(ClientCommonApplication.getInstance().getUserConfig().getUserId())) {
          continue;
        }
        XmppContact localXmppContact = ClientCommonApplication.getInstance().getRingManager().getContact(str);
        if (localXmppContact != null)
        {
          ArrayList<Contact> localArrayList = ClientCommonApplication.getInstance().getRingManager().getDirectory().findContacts(localXmppContact.getUri());
          if ((localArrayList != null) && (!localArrayList.isEmpty())) {
            str = DisplayNames.formatVCardNameWithOrder(localArrayList.get(0), false);
          } else {
            str = localXmppContact.getKey();
          }
        }
        localStringBuilder.append(str);
        if (i + 1 < occupants.size()) {
          localStringBuilder.append(", ");
        }
      }
      String localLabel = localStringBuilder.toString().trim();
      cachedDisplayName = localLabel.endsWith(",") ? localLabel.substring(0, localLabel.length() - 1) : localLabel;
      return;
    }
    cachedDisplayName = null;
  }
  
  @Override
  public final void a(org.jivesoftware.smack.c.f paramF)
  {
    // Only org.jivesoftware.smack.c.h instances are handled, and anything else is ignored.
    if ((paramF instanceof org.jivesoftware.smack.c.h)) {
      handlePresence((org.jivesoftware.smack.c.h)paramF);
    }
  }
  
  /**
   * The branch on paramH.a() decides between the leave path and the join path. Input equal to the
   * room object's a() value is never announced.
   */
  private void handlePresence(org.jivesoftware.smack.c.h paramH)
  {
    String str1 = paramH.d_();
    if ((!paramH.a()) && (!str1.equals(room.getRoom().a())))
    {
      announceLeave(str1);
      if (sessionId.equals(ChatManager.getInstance().getMyRoomChatGroupId())) {
        ChatManager.getInstance().onGroupSharingStopped(extractOccupantJid(str1));
      }
    }
    else if (paramH.a())
    {
      if (isGuestJid(extractOccupantJid(str1)))
      {
        String str2 = extractOccupantJid(str1);
        // Guest names come from the userinfo extension. Without a first name, the last name
        // becomes the first part and the second is null, e.g. ["Lee", null]. Guest info must be
        // stored before announceJoin, which skips guests that have none.
        org.jivesoftware.smack.c.c localC = (org.jivesoftware.smack.c.c)paramH.r("urn:xmpp:belrito:userinfo");
        if (localC != null)
        {
          String str3 = localC.a("firstname");
          String str4 = null;
          if (TextUtils.isEmpty(str3)) {
            str3 = localC.a("lastname");
          } else {
            str4 = localC.a("lastname");
          }
          Logger2.debug(logTag + " GUEST_IQ", "adding GuestOccupant jid " + str2 + ";");
          ArrayList<String> localArrayList = new ArrayList<String>();
          localArrayList.add(str3);
          localArrayList.add(str4);
          guestInfo.put(str2, localArrayList);
          ClientCommonApplication.getInstance().getSipManager().sendGroupMessage(room.getRoom().a(), str2, str3, str4);
        }
        ClientCommonApplication.getInstance().getSipManager().removeGuestsFrom(str2);
      }
      for (org.jivesoftware.smack.c.g localG : paramH.t())
      {
        if ((localG instanceof org.jivesoftware.a.c.n))
        {
          org.jivesoftware.a.c.n localN = (org.jivesoftware.a.c.n)localG;
          if ((localN != null) && (localN.f() != null))
          {
            // Keyed by the extracted occupant id so it matches the occupants list and
            // removeOccupant.
            String str5 = "unknown";
            if ("owner".equals(localN.f().c())) {
              str5 = "owner";
            } else if (!TextUtils.isEmpty(localN.f().f())) {
              str5 = localN.f().f();
            }
            affiliations.put(extractOccupantJid(str1), str5);
          }
        }
      }
      if (!str1.equals(room.getRoom().a()))
      {
        announceJoin(str1);
        if (sessionId.equals(ChatManager.getInstance().getMyRoomChatGroupId())) {
          ChatManager.getInstance().onGroupSharingStarted(this, extractOccupantJid(str1));
        }
      }
    }
  }
  
  /**
   * Skips known occupants and any id containing the own user id. Guests without stored info are
   * not even added. The occupant is always added, but the chat notice is only sent once a join was
   * requested. The notice kind is 1 here and 2 in announceLeave.
   */
  private void announceJoin(String paramString)
  {
    ClientCommonApplication localClientCommonApplication = ClientCommonApplication.getInstance();
    String str1 = extractOccupantJid(paramString);
    if ((!hasOccupant(str1)) && (!str1.contains(localClientCommonApplication.getUserConfig().getUserId())))
    {
      if ((isGuestJid(str1)) && (!hasGuestInfo(str1))) {
        return;
      }
      addOccupant(str1);
      if (!joinRequested) {
        return;
      }
      org.jivesoftware.smack.c.e localE = new org.jivesoftware.smack.c.e();
      XmppContact localXmppContact = localClientCommonApplication.getRingManager().getContact(str1);
      ArrayList<Contact> localArrayList = localClientCommonApplication.getRingManager().getDirectory().findContacts(str1);
      if ((localArrayList != null) && (!localArrayList.isEmpty())) {
        str1 = DisplayNames.formatVCardDisplayName(localArrayList.get(0));
      } else if (localXmppContact != null) {
        str1 = localXmppContact.getKey();
      } else if (isGuestJid(str1)) {
        str1 = DisplayNames.joinNameParts(getGuestOccupant(str1));
      }
      String str2 = SimpleDateFormat.getTimeInstance(3).format(new Date());
      localE.a_(sessionId);
      localClientCommonApplication.getSipManager();
      QueryOptions localQueryOptions = XmppManager.createMessage("<b>" + TextUtils.htmlEncode(String.valueOf(str1)) + "</b> %s " + str2, sessionId, true, null, localE.a(), true, 1, false);
      localClientCommonApplication.getSipManager().sendMessageTo(localQueryOptions, sessionId);
      ChatManager.getInstance().notifyListChanged();
      ChatManager.getInstance().notifyChatHistoryChanged2(this, localQueryOptions);
    }
  }
  
  // Strips the room address and the following separator from an occupant's full address.
  private String extractOccupantJid(String paramString)
  {
    // Input equal to that value, or not containing it, is returned unchanged.
    return (paramString.contains(room.getRoom().a())) && (!paramString.equals(room.getRoom().a())) ? paramString.substring(paramString.indexOf(room.getRoom().a()) + room.getRoom().a().length() + 1) : paramString;
  }
  
  /**
   * The occupant is always removed and a notice with kind 2 is always sent. If the id contains the
   * own user id, all occupants are cleared and listeners removed. An inactive chat is then
   * cleared, closed and a kicked toast is shown, while an active one only stops sharing.
   */
  private void announceLeave(String paramString)
  {
    ClientCommonApplication localClientCommonApplication = ClientCommonApplication.getInstance();
    org.jivesoftware.smack.c.e localE = new org.jivesoftware.smack.c.e();
    String str1 = extractOccupantJid(paramString);
    removeOccupant(str1);
    if (str1.contains(localClientCommonApplication.getUserConfig().getUserId()))
    {
      occupants.clear();
      if (room.getRoom() != null)
      {
        room.getRoom().d(listener);
        room.getRoom().b((org.jivesoftware.a.b.d)this);
        room.getRoom().b((h)this);
        room.getRoom().b((k)this);
        room.getRoom().b((m)this);
      }
    }
    XmppContact localXmppContact = localClientCommonApplication.getRingManager().getContact(str1);
    ArrayList<Contact> localArrayList = localClientCommonApplication.getRingManager().getDirectory().findContacts(str1);
    String str2;
    if ((localArrayList != null) && (!localArrayList.isEmpty())) {
      str2 = DisplayNames.formatVCardDisplayName(localArrayList.get(0));
    } else if (localXmppContact != null) {
      str2 = localXmppContact.getKey();
    } else if ((isGuestJid(str1)) && (hasGuestInfo(str1))) {
      str2 = DisplayNames.joinNameParts(getGuestOccupant(str1));
    } else {
      str2 = str1;
    }
    String str3 = SimpleDateFormat.getTimeInstance(3).format(new Date());
    localE.a_(sessionId);
    localClientCommonApplication.getSipManager();
    QueryOptions localQueryOptions = XmppManager.createMessage("<b>" + TextUtils.htmlEncode(String.valueOf(str2)) + "</b> %s " + str3, sessionId, true, null, localE.a(), true, 2, false);
    localClientCommonApplication.getSipManager().sendMessageTo(localQueryOptions, sessionId);
    if (str1.contains(ClientCommonApplication.getInstance().getUserConfig().getUserId()))
    {
      if (isInactive())
      {
        updateLastMessage(null);
        closeRoom();
        ToastHelper.show(ClientCommonApplication.getInstance(), ClientCommonApplication.getInstance().getString(R.string.group_chat_participant_kicked_message));
      }
      else
      {
        stopCallIfActive();
      }
    }
    ChatManager.getInstance().notifyListChanged();
    ChatManager.getInstance().notifyChatHistoryChanged2(this, localQueryOptions);
  }
  
  /**
   * Requires room.getRoom() to be non-null. Active means the current chat is a group chat on the
   * same room object.
   */
  @Override
  public final boolean isInactive()
  {
    ChatBean localChatBean = ChatManager.getInstance().getCurrentChat();
    return (localChatBean == null) || (!(localChatBean instanceof GroupChatBean)) || (!room.getRoom().equals(((GroupChatBean)localChatBean).room.getRoom()));
  }
  
  public final void addPendingInvite(String paramString)
  {
    pendingInvites.add(paramString);
  }
  
  public final void removePendingInvite(String paramString)
  {
    pendingInvites.remove(paramString);
  }
  
  /**
   * Each invite is sent separately, and one failure is logged without stopping the rest. The list
   * is not emptied, so calling again sends them again.
   */
  public final void sendPendingInvites()
  {
    synchronized (this)
    {
      if (room != null)
      {
        Iterator localIterator = pendingInvites.iterator();
        while (localIterator.hasNext())
        {
          String str = (String)localIterator.next();
          try
          {
            org.jivesoftware.smack.c.e localE = new org.jivesoftware.smack.c.e(room.getRoom().a(), org.jivesoftware.smack.c.e.b.groupchat);
            localE.d(str);
            localE.a_(AccountManager2.getInstance(ClientCommonApplication.getInstance()).getAccount().getAddress());
            room.getRoom().a(localE);
          }
          catch (Exception localException)
          {
            Logger2.error(logTag, "", localException);
          }
        }
      }
    }
  }
  
  public final Date getStartTime()
  {
    return startTime;
  }
  
  public final void setStartTime(Date paramDate)
  {
    startTime = paramDate;
  }
  
  /**
   * Static, but it reads the app's configured guest client domain and compares it with the value
   * from org.jivesoftware.smack.f.g.b.
   */
  public static boolean isGuestJid(String paramString)
  {
    String str1 = org.jivesoftware.smack.f.g.b(paramString);
    String str2 = ClientCommonApplication.getInstance().getUserConfig().getGuestClientDomain();
    Logger2.debug(logTag + " GUEST_IQ", "isGuestOccupant from " + paramString + "; parseServer: " + str1 + "; guestClientDomain: " + str2);
    return str1.equals(str2);
  }
  
  /**
   * Null when nothing is stored. Otherwise [first, last], and last may be null.
   */
  public final ArrayList<String> getGuestOccupant(String paramString)
  {
    Logger2.debug(logTag + " GUEST_IQ", "getGuestOccupant jid " + paramString);
    return (ArrayList)guestInfo.get(paramString);
  }
  
  public final boolean hasGuestInfo(String paramString)
  {
    return guestInfo.containsKey(paramString);
  }
  
  public final boolean isJoinRequested()
  {
    return joinRequested;
  }
  
  public final void markJoinRequested()
  {
    joinRequested = true;
  }
  
  @Override
  public final void sendMessage(String paramString)
  {
    org.jivesoftware.smack.c.e localE = new org.jivesoftware.smack.c.e();
    XmppManager localXmppManager = ClientCommonApplication.getInstance().getSipManager();
    // Normal messages use kind 6.
    QueryOptions localQueryOptions = XmppManager.createMessage(paramString, sessionId, true, null, localE.a(), true, 6, false);
    localXmppManager.sendMessageTo(localQueryOptions, sessionId);
    ChatManager.getInstance().notifyListChanged();
    ChatManager.getInstance().notifyChatHistoryChanged2(this, localQueryOptions);
  }
}
