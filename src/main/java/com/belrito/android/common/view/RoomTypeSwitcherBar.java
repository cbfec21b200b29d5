package com.belrito.android.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.belrito.android.common.view.listener.FilterChangeListener;

import uk.co.hihi.connect.R;

/**
 * View used to filter between Lobby and My Room modes.
 * 
 */
public class RoomTypeSwitcherBar extends LinearLayout implements View.OnClickListener {

  private FilterChangeListener listener;

  private Button myRoomButton;
  private Button roomsButton;

  // 8 = undefined, 16 = my room, 32 = lobby
  private int selectedType = 8;

  public RoomTypeSwitcherBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    LayoutInflater.from(context).inflate(R.layout.room_type_switcher_bar, this, true);
    myRoomButton = (Button) this.findViewById(R.id.btn_myroom);
    // Tags carry the type constant that onClick passes to setSelectedType.
    myRoomButton.setTag(Integer.valueOf(16));
    myRoomButton.setOnClickListener(this);
    roomsButton = (Button) this.findViewById(R.id.btn_rooms);
    roomsButton.setTag(Integer.valueOf(32));
    roomsButton.setOnClickListener(this);

    // Set selected type
    setSelectedType(selectedType);
  }

  /**
   * Updates the views based on the type of the room list.
   * 
   * @param type
   *          the room filtering type constant.
   */
  public void setSelectedType(int type) {
    selectedType = type;
    // Any value other than 16 or 32 is handled as undefined, and both buttons are deselected.
    switch (selectedType) {
    case 32: // lobby
      myRoomButton.setSelected(false);
      roomsButton.setSelected(true);
      break;
    case 16: // my room
      myRoomButton.setSelected(true);
      roomsButton.setSelected(false);
      break;
    case 8: // undefined
    default:
      myRoomButton.setSelected(false);
      roomsButton.setSelected(false);
    }
    // The selected button is disabled, so tapping the active filter again cannot notify the
    // listener twice.
    myRoomButton.setEnabled(!myRoomButton.isSelected());
    roomsButton.setEnabled(!roomsButton.isSelected());

    // Notify the listener about the change, unless the type is undefined.
    if (listener != null && selectedType != 8) {
      // The constructor's initial call runs before setListener, so it never notifies.
      listener.onFilterChanged(selectedType);
    }
  }

  @Override
  public void onClick(View v) {
    // Get the type from the buttons clicked...
    this.setSelectedType((Integer) v.getTag());
  }

  public void setListener(FilterChangeListener l) {
    listener = l;
  }

  /**
   * Hide MyRoom button
   */
  public void hideMyRoomButton() {
    myRoomButton.setVisibility(View.GONE);
    // The bar itself is hidden only once both buttons are gone.
    if (myRoomButton.getVisibility() == View.GONE && roomsButton.getVisibility() == View.GONE) {
      setVisibility(View.GONE);
    }
  }

  /**
   * Hide Rooms button
   */
  public void hideRoomsButton() {
    roomsButton.setVisibility(View.GONE);
    if (myRoomButton.getVisibility() == View.GONE && roomsButton.getVisibility() == View.GONE) {
      setVisibility(View.GONE);
    }
  }

}
