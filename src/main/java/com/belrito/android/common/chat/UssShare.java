package com.belrito.android.common.chat;

import android.text.TextUtils;

import com.belrito.android.support.Logger2;

import java.io.StringReader;
import java.net.URI;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Screen share details read from XML. The share is valid only when address, id and URI are all
 * non-empty.
 */
public class UssShare
{
  private static final String logTag = Logger2.getClassTag(UssShare.class);
  private String roomAddress;
  private String roomHost;
  private String roomId;
  private int roomPort;
  private String roomUri;
  
  public final boolean isValid()
  {
    return (!TextUtils.isEmpty(roomAddress)) && (!TextUtils.isEmpty(roomId)) && (!TextUtils.isEmpty(roomUri));
  }
  
  /**
   * Empty input clears everything. A share document starts from empty fields; text that is not one
   * (a chat's notice) keeps the last share. A parse error keeps the fields read so far, and the
   * final check then clears an incomplete result.
   */
  public final void parse(String paramString)
  {
    if (TextUtils.isEmpty(paramString))
    {
      clear();
      return;
    }
    try
    {
      XmlPullParser localXmlPullParser = XmlPullParserFactory.newInstance().newPullParser();
      localXmlPullParser.setInput(new StringReader(paramString));
      int i = localXmlPullParser.getEventType();
      String str = localXmlPullParser.getName();
      // read until the closing uss-share tag or the end of the document
      while ((i != XmlPullParser.END_DOCUMENT) && ((i != XmlPullParser.END_TAG) || (!"uss-share".equals(str))))
      {
        i = localXmlPullParser.next();
        str = localXmlPullParser.getName();
        // Each value is the text event right after its start tag.
        if (i == XmlPullParser.START_TAG) {
          if ("uss-share".equals(str))
          {
            clear();
          }
          else if ("room-ip".equals(str))
          {
            localXmlPullParser.next();
            roomUri = localXmlPullParser.getText();
            URI localURI = new URI(roomUri);
            roomHost = localURI.getHost();
            // java.net.URI gives -1 when the URI has no port.
            roomPort = localURI.getPort();
          }
          else if ("room-id".equals(str))
          {
            localXmlPullParser.next();
            roomId = localXmlPullParser.getText();
          }
          else if ("room-address".equals(str))
          {
            localXmlPullParser.next();
            roomAddress = localXmlPullParser.getText();
          }
        }
      }
    }
    catch (Exception localException)
    {
      Logger2.error(logTag, localException.getMessage(), localException);
    }
    if (!isValid()) {
      clear();
    }
  }
  
  public final void clear()
  {
    roomAddress = null;
    roomUri = null;
    roomId = null;
    roomHost = null;
    roomPort = 0;
  }
  
  public final String getRoomId()
  {
    return roomId;
  }
  
  public final String getRoomHost()
  {
    return roomHost;
  }
  
  public final int getRoomPort()
  {
    return roomPort;
  }
}
