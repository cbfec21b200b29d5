package com.belrito.android.common.chat;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain holder of display data. The items list starts empty and has no accessors here.
 */
public final class DrawableEntry
{
  private String description;
  private String drawableName;
  private int drawableResId;
  private String key;
  private List<String> items = new ArrayList();
  private String text;
  
  public final String getKey()
  {
    return key;
  }
  
  public final void setKey(String paramString)
  {
    key = paramString;
  }
  
  public final void setDrawableName(String paramString)
  {
    drawableName = paramString;
  }
  
  public final int getDrawableResId()
  {
    return drawableResId;
  }
  
  public final void setDrawableResId(int paramInt)
  {
    drawableResId = paramInt;
  }
  
  public final String getText()
  {
    return text;
  }
  
  public final void setText(String paramString)
  {
    text = paramString;
  }
  
  public final String getDescription()
  {
    return description;
  }
  
  public final void setDescription(String paramString)
  {
    description = paramString;
  }
  
  @Override
  public final String toString()
  {
    // No separators between fields: key "k" and text "t", with the rest unset, give
    // "key=kdrawableName=nulldrawableResId=0text=t".
    return "key=" + key + "drawableName=" + drawableName + "drawableResId=" + drawableResId + "text=" + text;
  }
}
