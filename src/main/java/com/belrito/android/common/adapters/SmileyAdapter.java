/*
 * Supplies an AbsListView with one ImageView per entry of a DrawableEntry array, each padded by a
 * small dimension and given an accessibility description. The description is the string resource
 * whose name is the entry's description text.
 */
package com.belrito.android.common.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.belrito.android.common.chat.DrawableEntry;
import com.welmelin.android.common.display.CommonUtils;

import uk.co.hihi.connect.R;

public final class SmileyAdapter extends BaseAdapter 
{
  private Context context;
  private DrawableEntry[] smileys; // Smiley entries
  
  public SmileyAdapter(Context context, DrawableEntry[] newSmileys)
  {
    this.context = context;
    this.smileys = newSmileys; 
  }
  
  public int getCount() 
  {
    return smileys.length;
  }
 
  public Object getItem(int position) 
  {
    return smileys[position];
  }
 
  public long getItemId(int position) 
  {
      return position;
  }
 
  @Override
  public View getView(int position, View convertView, ViewGroup parent) 
  {
    ImageView imageView;
    
    // Only an ImageView can be reused; any other recycled view is dropped and a fresh one is built
    // with wrap-content size, centred scaling and equal padding.
    if (convertView == null || !(convertView instanceof ImageView)) 
    {
      imageView = new ImageView( context );
      imageView.setLayoutParams( new AbsListView.LayoutParams( AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT ) );
      imageView.setAdjustViewBounds( false );
      imageView.setScaleType( ImageView.ScaleType.FIT_CENTER );
      int spacing = CommonUtils.getPixelOffset( context, R.dimen.viewOffsetSmall );
      imageView.setPadding( spacing, spacing, spacing, spacing );
    } 
    else 
    {
        imageView = (ImageView) convertView;
    }
 
    imageView.setImageResource( smileys[position].getDrawableResId() );
    // getIdentifier returns 0 when no string resource of that name exists in this package, so an
    // entry whose description names no string falls back to the smile label.
    int descriptionId = context.getResources().getIdentifier( smileys[position].getDescription(), "string", context.getPackageName() );
    if (descriptionId == 0)
    {
      descriptionId = R.string.smiley_smile;
    }
    imageView.setContentDescription( context.getString( descriptionId ) );
    
    return imageView;
  }
}
