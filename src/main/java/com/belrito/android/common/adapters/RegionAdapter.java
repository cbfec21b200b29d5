/*
 * Shows a list of PhoneIdentity entries in a drop-down widget. The closed view shows an entry's
 * user id, plus its phone number on a second line when ResourceConfig.showRegionUrl is set and the
 * entry is not from a directory. Each drop-down row shows only the user id. Count and item lookups
 * read the same list that was handed to the ArrayAdapter constructor.
 */
package com.belrito.android.common.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrito.android.common.config.ResourceConfig;
import com.belrito.android.common.callfeatures.PhoneIdentity;

import java.util.List;

import uk.co.hihi.connect.R;

public final class RegionAdapter extends ArrayAdapter
{ 
  private LayoutInflater inflater;
  private List<PhoneIdentity> regions;
  
  public RegionAdapter(Context context, List<PhoneIdentity> aRegions)
  {
    // Resource id 0 is passed because getView and getDropDownView inflate their own layouts rather
    // than letting ArrayAdapter do it.
    super(context, 0, aRegions);
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    regions = aRegions;
  }
  
  public int getCount() 
  {
    return regions.size();
  }
 
  @Nullable
  public PhoneIdentity getRegion(int position) 
  {
    return regions.get(position);
  }
 
  public long getItemId(int position) 
  {
    return position;
  }
  
  @Nullable
  public Object getItem(int position)
  {
    return getRegion(position);
  }
  
  public int getViewTypeCount()
  {
      // With a single view type, any convertView handed to getView came from the same spinner
      // layout, so its child ids are present.
      return 1;
  }

  @Override
  public int getItemViewType(int position)
  {
    return 0;
  }
  
  public boolean hasStableIds()
  {
    return false;
  }
  
  public boolean isEmpty()
  {
    return false;
  }
 
  @NonNull
  @Override
  public View getView(int position, View convertView, @NonNull ViewGroup parent) 
  {
    if (convertView == null) 
    {
        // A given convertView is reused as is; both text fields and the URL visibility are set on
        // every call below, so nothing stale survives.
        convertView = inflater.inflate(R.layout.login_regions_spinner_layout, parent, false); 
    } 
      
    ((TextView)convertView.findViewById(R.id.regionName)).setText(regions.get(position).getUserId());

    TextView regionUrlTextView = (TextView)convertView.findViewById(R.id.regionUrl);
    // If show region URL is active and if the region is not a directory entry, show the URL
    if( ResourceConfig.showRegionUrl && regions.get(position).isFromDirectory() == false)
    {
      regionUrlTextView.setText(regions.get(position).getPhoneNumber());
      regionUrlTextView.setVisibility(View.VISIBLE);
    }
    else
    {
      // Clearing as well as hiding keeps a recycled view from carrying another entry's number.
      regionUrlTextView.setText("");
      regionUrlTextView.setVisibility(View.GONE);
    }
    
    return convertView; 
  } 
  
  public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) 
  {
    View view = inflater.inflate(R.layout.login_regions_row, parent, false);

    TextView name = (TextView) view.findViewById(R.id.textView);
    name.setText(regions.get(position).getUserId());
    
    return view;
  }
}
