/*
 * Feeds a list view with one row per entry of a chat-room list, each row a single text view.
 * setRooms swaps in a new list and a filter string and asks for a redraw. getView then shows each
 * entry's text as is, or runs it through the ChatRoomHighlighter with the filter when the filter
 * is non-empty.
 */
package com.belrito.android.common.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belrito.android.common.view.text.ChatRoomHighlighter;

import org.jivesoftware.a.b.b;

import java.util.ArrayList;

import uk.co.hihi.connect.R;

/** @brief Adapter for the list of chat rooms. */
/** @scope public */
public final class ChatRoomAdapter extends BaseAdapter
{
  private LayoutInflater inflater;
  /**
   * Kept as passed, not copied; getCount and getItem read it directly, so it must be non-null.
   */
  private ArrayList<b> rooms;
  private String filter;
  private ChatRoomHighlighter highlighter;

  /**
   * Constructor.
   * 
   * @param context Application context
   * @param rooms List of chat rooms to show
   */
  public ChatRoomAdapter( final Context context,
      final ArrayList<b> rooms )
  {
    this.rooms = rooms;
    this.highlighter = new ChatRoomHighlighter( context );
    this.inflater = (LayoutInflater) context
        .getSystemService( Context.LAYOUT_INFLATER_SERVICE );
  }

  @Override
  public int getCount()
  {
    return this.rooms.size();
  }

  @Override
  public Object getItem( final int position )
  {
    return this.rooms.get( position );
  }

  @Override
  public long getItemId( int position )
  {
    return position;
  }

  @Override
  public View getView( final int position, final View convertView,
      final ViewGroup parent )
  {
    View result;
    ViewHolder holder;
    b room;
    String name;

    room = this.rooms.get( position );

    if ( room == null )
    {
      return null;
    }

    if ( convertView == null )
    {
      result = inflater.inflate( R.layout.chat_room_item, parent, false );

      holder = new ViewHolder();
      holder.roomName = (TextView) result.findViewById( R.id.search_room_name );
      // The holder rides in the view's tag so a recycled row skips the lookup; the else branch
      // relies on every row built here carrying one.
      result.setTag( holder );
    }
    else
    {
      result = convertView;
      holder = (ViewHolder) result.getTag();
    }

    name = room.b();

    // TextUtils.isEmpty treats null and "" alike, so rows show plain text both before the first
    // setRooms call and after one with an empty filter.
    if ( TextUtils.isEmpty( this.filter ) )
    {
      holder.roomName.setText( name );
    }
    else
    {
      CharSequence highlightedText = this.highlighter.highlight( name, this.filter );
      holder.roomName.setText( highlightedText );
    }

    return result;
  }

  /**
   * Sets the new rooms to be shown.
   * 
   * @param rooms List of rooms to show
   * @param filter Name filter used to show only particular room
   */
  public void setRooms( final ArrayList<b> rooms, final String filter )
  {
    this.rooms = rooms;
    this.filter = filter;
    // Without this the list view keeps drawing rows from the old list and filter.
    this.notifyDataSetChanged();
  }

  private final static class ViewHolder
  {
    TextView roomName;
  }
}
