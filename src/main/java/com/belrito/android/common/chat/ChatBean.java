package com.belrito.android.common.chat;

import androidx.annotation.NonNull;

import java.util.Date;

import org.jivesoftware.smack.b_2;

import com.belrito.xmpp.android.model.QueryOptions;

/**
 * Base for one chat list entry. The session id alone decides equality, the hash and the tie-breaks
 * in ordering, so it must be set before the entry goes into a sorted or hashed collection.
 */
public abstract class ChatBean
  implements Comparable
{
  protected String sessionId;
  protected Date timestamp;
  private String lastMessage;
  private String lastSenderName;
  protected int type = 1;
  private boolean unread;
  private b_2 chatSession;
  private UssShare share = new UssShare();
  protected int unreadCount = 0;
  
  /**
   * An equal session id compares as 0 whatever the timestamps. Dated entries sort before undated
   * ones. Two undated entries order by session id, first ignoring case and then with case, so
   * "ABC" comes before "abc".
   */
  @Override
  public int compareTo(@NonNull Object paramObject)
  {
    ChatBean localChatBean = (ChatBean)paramObject;
    if ((sessionId != null) && (sessionId.equals(localChatBean.sessionId))) {
      return 0;
    }
    if ((timestamp == null) && (localChatBean.timestamp == null))
    {
      if (sessionId == null) {
        return 1;
      }
      int i = sessionId.compareToIgnoreCase(localChatBean.sessionId);
      if (i == 0) {
        return sessionId.compareTo(localChatBean.sessionId);
      }
      return i;
    }
    if (timestamp == null) {
      return 1;
    }
    if (localChatBean.timestamp == null) {
      return -1;
    }
    // newest first
    return localChatBean.timestamp.compareTo(timestamp);
  }
  
  /** The chat's id: its session id. */
  public final String getId()
  {
    return sessionId;
  }

  /** True while a screen share runs in this chat. */
  public final boolean hasActiveCall()
  {
    return isShareValid();
  }

  public final String getSessionId()
  {
    return sessionId;
  }
  
  public abstract String getDisplayName();
  
  public final String getLastMessage()
  {
    return lastMessage;
  }
  
  public final Date getTimestamp()
  {
    return timestamp;
  }
  
  public final String getLastSenderName()
  {
    return lastSenderName;
  }
  
  public final boolean isShareValid()
  {
    return share.isValid();
  }
  
  public final UssShare getShare()
  {
    return share;
  }
  
  public final boolean isUnread()
  {
    return unread;
  }
  
  public final void setUnread(boolean paramBoolean)
  {
    unread = paramBoolean;
  }
  
  public abstract boolean isInactive();
  
  public final b_2 getChatSession()
  {
    return chatSession;
  }
  
  public final void setChatSession(b_2 paramB_)
  {
    chatSession = paramB_;
  }
  
  public final int getUnreadCount()
  {
    return unreadCount;
  }
  
  public final void incrementUnreadCount()
  {
    unreadCount += 1;
  }
  
  public final void decrementUnreadCount()
  {
    // The count never goes below zero.
    if (unreadCount > 0) {
      unreadCount -= 1;
    }
  }
  
  public final void resetUnreadCount()
  {
    unreadCount = 0;
  }
  
  public abstract void sendMessage(String paramString);
  
  public final int getType()
  {
    return type;
  }
  
  /**
   * Null clears the preview and the timestamp, which moves the entry behind dated ones. Otherwise
   * only a strictly newer time replaces it: after 1000, a message at 900 or 1000 is ignored.
   */
  public final void updateLastMessage(QueryOptions paramQueryOptions)
  {
    if (paramQueryOptions == null)
    {
      lastMessage = null;
      timestamp = null;
      lastSenderName = null;
      return;
    }
    long l = paramQueryOptions.getTimestamp();
    if ((timestamp == null) || (l > timestamp.getTime()))
    {
      lastMessage = paramQueryOptions.getLabel();
      timestamp = new Date(l);
      lastSenderName = paramQueryOptions.getPayload();
    }
  }
  
  public final void parseShare(String paramString)
  {
    share.parse(paramString);
  }
  
  public final void clearShare()
  {
    share.clear();
  }
  
  @Override
  public String toString()
  {
    return "ChatBean{type=" + type + ", sessionId='" + sessionId + "'}";
  }
  
  @Override
  public boolean equals(Object paramObject)
  {
    if (this == paramObject) {
      return true;
    }
    if (paramObject == null) {
      return false;
    }
    // A single and a group entry with the same session id are never equal.
    if (getClass() != paramObject.getClass()) {
      return false;
    }
    ChatBean localChatBean = (ChatBean)paramObject;
    if (sessionId == null) {
      return localChatBean.sessionId == null;
    }
    return sessionId.equals(localChatBean.sessionId);
  }
  
  @Override
  public int hashCode()
  {
    int i;
    if (sessionId == null) {
      i = 0;
    } else {
      i = sessionId.hashCode();
    }
    // Matches equals: a null id hashes to 31.
    return i + 31;
  }
}
