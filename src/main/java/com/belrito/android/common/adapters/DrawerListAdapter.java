/*
 * Builds side-list rows from a list of integer codes, one row per code, each row an icon beside a
 * title. getView reuses a recycled row's ViewHolder when one is given, or else inflates a new row
 * and stores a holder in its tag. It then picks the icon drawable and title string from the code
 * at that position. getItem and getItemAt both return that code, and the item id is just the
 * position.
 */
package com.belrito.android.common.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import uk.co.hihi.connect.R;

/** @brief Adapter for the sidelist items. */
/** @scope public */
public final class DrawerListAdapter extends BaseAdapter
{
  /**
   * Each entry is a code matched by the switch in getView; the list is kept as passed, not copied.
   */
  private List<Integer> items;

  /**
   * Used only to resolve title strings in getView.
   */
  private Context context;

  private LayoutInflater inflater;

  /**
   * Public constructor.
   * 
   * @param context Application context
   * @param items Items to display
   */
  public DrawerListAdapter( final Context context, final List<Integer> items )
  {
    this.items = items;
    this.context = context;
    this.inflater = (LayoutInflater) context
        .getSystemService( Context.LAYOUT_INFLATER_SERVICE );
  }

  @Override
  public int getCount()
  {
    return this.items.size();
  }

  @Override
  public Object getItem( final int position )
  {
    // Returns the boxed Integer code itself, not a view or a string.
    return getItemAt( position );
  }

  @Override
  public long getItemId( final int position )
  {
    // Ids are positions, so a row's id changes when items are inserted or removed before it.
    return position;
  }

  @Override
  public View getView( final int position, final View convertView,
      final ViewGroup parent )
  {
    View result;
    ViewHolder holder;
    
    if (convertView == null) {
        result = inflater.inflate( R.layout.drawer_list_item_layout, parent, false );
        
        holder = new ViewHolder();
        holder.icon = (ImageView) result.findViewById(R.id.icon);
        holder.title = (TextView) result.findViewById(R.id.title);
        // Storing the holder in the tag lets the else branch below find the icon and title without
        // searching the row again.
        result.setTag(holder);
    }
    else {
        result = convertView;
        holder = (ViewHolder) result.getTag();
    }

    // Item values identify the sidelist entries
    switch ( this.getItemAt( position ) )
    {
      // Every handled code sets both icon and title; 2 clears the icon instead of setting one. Codes not
      // listed set nothing, so a reused row keeps what it last showed.
      case 2:
      {
        // Clearing the drawable matters for reused rows, which may still show another code's icon.
        holder.icon.setImageDrawable( null );
        holder.title.setText( this.context.getString( R.string.web_links ) );
        break;
      }
      case 3:
      {
        holder.icon.setImageResource( R.drawable.sidebar_test_call );
        holder.title.setText( this.context.getString( R.string.test_call ) );
        break;
      }
      case 4:
      {
        holder.icon.setImageResource( R.drawable.sidebar_call_settings );
        holder.title.setText( this.context
            .getString( R.string.pre_call_settings ) );
        break;
      }
      case 5:
      {
        holder.icon.setImageResource( R.drawable.sidebar_preferences );
        holder.title.setText( this.context.getString( R.string.preferences ) );
        break;
      }
      case 6:
      {
        holder.icon.setImageResource( R.drawable.sidebar_queues );
        holder.title.setText( this.context.getString( R.string.queues ) );
        break;
      }
      case 7:
      {
        holder.icon.setImageResource( R.drawable.sidebar_about );
        holder.title.setText( this.context.getString( R.string.pre_about ) );
        break;
      }
      case 8:
      {
        holder.icon.setImageResource( R.drawable.sidebar_help );
        holder.title.setText( this.context.getString( R.string.help ) );
        break;
      }
      case 9:
      {
        holder.icon.setImageResource( R.drawable.sidebar_911 );
        holder.title.setText( this.context
            .getString( R.string.update_911_location ) );
        break;
      }
      case 10:
      {
        holder.icon.setImageResource( R.drawable.sidebar_external_link );
        holder.title.setText( this.context
            .getString( R.string.pre_external_link ) );
        break;
      }
      default:
      {
        break;
      }
    }
    
    return result;
  }

  /**
   * Get the item type in the specified position.
   * 
   * @param position index of the element
   * @return type of the element
   */
  public Integer getItemAt( final int position )
  {
    // A position outside 0 to getCount()-1 throws IndexOutOfBoundsException, which getItem and
    // getView pass straight through.
    return items.get( position );
  }
  
  private final static class ViewHolder {
      ImageView icon;
      TextView title;
  }
}
