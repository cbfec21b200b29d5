/*
 * Shows a small popup menu for one contact group, with entries to start a group chat, edit the
 * group or remove it. The menu is placed next to an on-screen anchor whose top, bottom and right
 * edges arrive as fragment arguments. onCreateView reads those edges and builds the list;
 * onResume, once the dialog window exists, measures the content and positions the window from
 * them. The group acted on comes from setSelectedGroup, and each choice is passed to the hosting
 * activity as a GroupActionListener.
 */
package com.belrito.android.common.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.belrito.android.common.activity.ActionItem;
import com.belrito.android.common.activity.CustomDialog;
import com.belrito.android.common.activity.OverflowMenuAdapter;
import com.belrito.android.common.listeners.GroupActionListener;
import com.belrito.xmpp.android.extended.ContactGroup;

import java.util.ArrayList;
import java.util.List;

import uk.co.hihi.connect.R;

public final class GroupPopupMenuFragment extends DialogFragment {
   /**
    * Anchor edges in pixels, read from LOC_TOP, LOC_BOTTOM and LOC_RIGHT; they stay 0 when no
    * arguments were given.
    */
   private int anchorTop, anchorBottom, anchorRight;
   private ContactGroup selectedGroup;

   @Override
   public final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // With no frame, the view returned by onCreateView draws the whole popup, which is why a
      // popup background is set on it below.
      setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Panel_PopupMenu);
   }

   @Override
   public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // The title feature has to be requested before the dialog's content is set, so this must
      // happen here rather than later in the lifecycle.
      getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
      getDialog().setCanceledOnTouchOutside(true);

      Bundle args = getArguments();
      if (args != null) {
         anchorTop = args.getInt("LOC_TOP");
         anchorBottom = args.getInt("LOC_BOTTOM");
         anchorRight = args.getInt("LOC_RIGHT");
      }

      View root = inflater.inflate(R.layout.menu_popup_dialog, container, false);

      root.setBackgroundResource(R.drawable.abc_popup_background_mtrl_mult);

      // Each entry's second argument is the action code matched in the click switch: 2 starts a
      // group chat, 0 edits and 1 removes. List order only sets the display order.
      List<ActionItem> actions = new ArrayList<ActionItem>();
      actions.add(new ActionItem(getString(R.string.contact_start_chat_with_group), 2, (byte) 0));
      actions.add(new ActionItem(getString(R.string.contact_edit_group), 0, (byte) 0));
      actions.add(new ActionItem(getString(R.string.contact_remove_group), 1, (byte) 0));
      final OverflowMenuAdapter adapter = new OverflowMenuAdapter(getActivity(), actions, false);

      ListView list = (ListView) root.findViewById(android.R.id.list);
      list.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      list.setDivider(ContextCompat.getDrawable(getActivity(), R.color.Separators));
      list.setDividerHeight(1);
      list.setSelector(android.R.color.transparent);
      list.setAdapter(adapter);

      list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The activity is cast, so it must implement GroupActionListener; the null check only
            // covers a fragment that is no longer attached.
            final GroupActionListener listener = (GroupActionListener) getActivity();
            if (listener != null) {
               switch (adapter.getEntry(position).getAction()) {
                  case 0:
                     listener.onEditGroup(selectedGroup);
                     break;
                  case 1:
                     // Removal is confirmed in a separate dialog first; onRemoveGroup runs only on
                     // OK, and cancel or an outside touch drops the request.
                     CustomDialog.DialogBuilder builder = new CustomDialog.DialogBuilder(getActivity());
                     builder.setMessage(getString(R.string.custom_group_deletion_text, selectedGroup.getName()))
                           .setTitle(R.string.confirm_deletion)
                           .setPositiveButton(R.string.call_ok, new DialogInterface.OnClickListener() {
                              @Override
                              public final void onClick(DialogInterface dialog, int which) {
                                 dialog.dismiss();
                                 listener.onRemoveGroup(selectedGroup);
                              }
                           })
                           .setNegativeButton(R.string.call_cancel, null)
                           .setCancelable(true)
                           .setCanceledOnTouchOutside()
                           .create()
                           .show();
                     break;
                  case 2:
                     listener.onStartGroupChat(selectedGroup);
                     break;
               }
            }

            // The popup closes on every click, a remove click included, because the confirmation
            // is its own dialog and stays up.
            dismiss();
         }
      });

      return root;
   }

   @Override
   public final void onResume() {
      super.onResume();

      // Position the popup ourselves from the anchor coordinates passed in the arguments, without dimming.

      Window window = getDialog().getWindow();
      window.setGravity(Gravity.BOTTOM | Gravity.LEFT);
      WindowManager.LayoutParams params = window.getAttributes();
      params.dimAmount = 0;

      // Measuring with UNSPECIFIED specs gives the popup's natural size; it sets the width and,
      // with LEFT gravity, shifts x so the popup's right edge lines up with anchorRight.
      getDialog().getWindow().getDecorView().measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
      params.width = getDialog().getWindow().getDecorView().getMeasuredWidth();
      params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
      params.x = anchorRight - getDialog().getWindow().getDecorView().getMeasuredWidth();

      // unit is the anchor's height; parentHeight is the activity's full decor height; with BOTTOM
      // gravity, y counts up from the screen's bottom edge.
      int unit = anchorBottom - anchorTop;
      int parentHeight = getActivity().getWindow().getDecorView().getMeasuredHeight();
      int popupHeight = getDialog().getWindow().getDecorView().getMeasuredHeight();

      // Place the popup relative to the anchor, with a different offset when there isn't enough room for it.
      params.y = parentHeight - anchorBottom - popupHeight - unit / 2;
      // Example: parentHeight 1920, anchor 100..200 and popup 400 give y = 1920-200-400-50 = 1270,
      // so the popup spans 250..650, just below the anchor. With the anchor at 1600..1700 the test
      // holds (1920 <= 2200), y becomes 1920-1700+100 = 320, and the popup spans 1200..1600,
      // ending at the anchor's top.
      if (parentHeight <= anchorBottom + popupHeight + unit) {
         params.y = parentHeight - anchorBottom + unit;
      }

      window.setAttributes(params);
   }

   /**
    * Must be set before the user picks an item: every action passes this group on, and the removal
    * message reads its name.
    */
   public final void setSelectedGroup(ContactGroup group) {
      this.selectedGroup = group;
   }
}
