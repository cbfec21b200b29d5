package com.belrito.android.common.chat;

import com.belrito.android.contacts.XmppContact;
import com.belrito.xmpp.android.extended.Contact;

import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;

import com.welmelin.android.common.display.DisplayNames;

/**
 * One-to-one chat entry with type 1 and a caller-supplied session id.
 */
public final class SingleChatBean
  extends ChatBean
{
  protected XmppContact contact;
  
  public SingleChatBean(String paramString, XmppContact paramXmppContact)
  {
    type = 1;
    sessionId = paramString;
    contact = paramXmppContact;
  }
  
  public final XmppContact getContact()
  {
    return contact;
  }
  
  public final void setContact(XmppContact paramXmppContact)
  {
    contact = paramXmppContact;
  }
  
  /**
   * The contact must be non-null. The directory vCard name is used when found, otherwise the
   * contact key.
   */
  @Override
  public final String getDisplayName()
  {
    ArrayList localArrayList = ClientCommonApplication.getInstance().getRingManager().getDirectory().findContacts(contact.getUri());
    if ((localArrayList == null) || (localArrayList.isEmpty())) {
      return contact.getKey();
    }
    return DisplayNames.formatVCardDisplayName((Contact)localArrayList.get(0));
  }
  
  @Override
  public final boolean isInactive()
  {
    ChatBean localChatBean = ChatManager.getInstance().getCurrentChat();
    // Active means the current chat is a single chat with an equal session id.
    return (localChatBean == null) || (!(localChatBean instanceof SingleChatBean)) || (!sessionId.equals(((SingleChatBean)localChatBean).getSessionId()));
  }
  
  @Override
  public final void sendMessage(String paramString)
  {
    // Uses recordGroupMessage with kind 6, the same kind group messages send.
    ChatManager.getInstance().recordGroupMessage(sessionId, true, paramString, null, true, null, 6, false);
  }
  
  @Override
  public final String toString()
  {
    return "SingleChatBean{parent=" + super.toString() + ", contact=" + contact + "}";
  }
}
