/*
 * Shows one IM entry's status text full-screen, under a toolbar titled with its name; both strings
 * come from the arguments set by newInstance. The back icon calls the activity's back handling.
 * onResume announces the title for accessibility.
 */
package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.belrito.android.common.activity.call.FocusFragment;
import com.belrito.android.support.AccessibilityAnnouncer;

import uk.co.hihi.connect.R;

public final class ExpandedImStatusFragment extends FocusFragment {

   private Toolbar toolbar;
   private TextView statusView;
   private String imName;
   private String imStatus;
   
   public static ExpandedImStatusFragment newInstance(String imName, String imStatus) {
      
      ExpandedImStatusFragment frag = new ExpandedImStatusFragment();
      
      Bundle args = new Bundle();
      args.putString("EXTRA_EXPANDED_IM_NAME", imName);
      args.putString("EXTRA_EXPANDED_IM_STATUS", imStatus);
      frag.setArguments(args);
      
      return frag;
   }
   
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Needs the arguments from newInstance; without them getArguments returns null and these
      // reads throw.
      this.imName = getArguments().getString("EXTRA_EXPANDED_IM_NAME");
      this.imStatus = getArguments().getString("EXTRA_EXPANDED_IM_STATUS");
   }
   
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup vg, Bundle savedInstanceState) {
      
      return inflater.inflate(R.layout.expanded_im_status, vg, false);
   }
   
   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      
      super.onViewCreated(view, savedInstanceState);
      
      toolbar = (Toolbar)view.findViewById(R.id.tool_bar);
      toolbar.setVisibility(View.VISIBLE);
      
      // Called before the title is set; it only refreshes menus and does not read the title.
      refreshFocus();
      
      toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
      
      toolbar.setTitle(imName);
      toolbar.setNavigationOnClickListener(new View.OnClickListener() {
         
         @Override
         public void onClick(View v) {
            getActivity().onBackPressed();
         }
      });
            
      statusView = (TextView)view.findViewById(R.id.expanded_im_status);
      // A null status leaves the text view empty.
      statusView.setText(imStatus);
   }
   
   @Override
   public void onResume() {
      
      super.onResume();
      
      if (toolbar != null) {
         // The title here is imName, so the announced screen name is the IM name.
         AccessibilityAnnouncer.announceScreen(getActivity(), getView(), toolbar.getTitle());
      }
   }
   
   @Override
   protected View getFocusView() {
      return null;
   }
   
   /**
    * Invalidates the activity's menu while attached and prepares the toolbar's own menu, which
    * this fragment never inflates items into.
    */
   @Override
   public void refreshFocus() {
      
      if ((getActivity() != null) && !isDetached()) {
         getActivity().supportInvalidateOptionsMenu();
      }
      
      if (toolbar != null) {
         onPrepareOptionsMenu(toolbar.getMenu());
      }
   }
}
