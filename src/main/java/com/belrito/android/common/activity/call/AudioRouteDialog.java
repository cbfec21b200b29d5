package com.belrito.android.common.activity.call;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.belrito.android.common.activity.ActionItem;
import com.belrito.android.common.activity.OverflowMenuAdapter;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.helpers.UiUtils;

import org.belrito.android.common.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog fragment to display a list of audio route options in a popup menu
 * 
 */
public final class AudioRouteDialog extends DialogFragment {

	private boolean		topAligned;
	private int			yOffset;
	private ListView	listView;
	
	/**
	 * The listener lives only in this field, set by newInstance; it is not part of the arguments
	 * bundle.
	 */
	private MenuListener	listener = null;
	
	/**
	 * An audio route selection listener
	 *
	 */
	public interface MenuListener {

		/**
		 * Called when user selects one of the audio route options, or with 3 when the dialog is dismissed
		 * 
		 * @param option the selected option
		 */
		void onItemSelected(int option);
	}
	
	/**
	 * Creates new instance
	 * @param listener the selection listener
	 * @return the new dialog
	 */
	public static AudioRouteDialog newInstance(MenuListener listener) {
		AudioRouteDialog dialog = new AudioRouteDialog();
		dialog.listener = listener;
		return dialog;
	}
	
	/**
	 * Called to do initial creation of a fragment.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// STYLE_NO_FRAME drops the standard dialog frame, so the popup panel style supplies the
		// whole look.
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Panel_PopupMenu_Dark);
	}
	
	/**
	 * Called to have the fragment instantiate its user interface view.
	 */
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// requestFeature has to run before the dialog's content is set, which is why it is called
		// here rather than in onResume.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		getDialog().setCanceledOnTouchOutside(true);
		
		//retrieve content
		Bundle args = getArguments();
		// Without arguments the popup keeps its defaults: bottom aligned with a zero offset.
		if (args != null) {
			topAligned = args.getBoolean("LOC_TOP", false);
			yOffset = args.getInt("LOC_OFFSET");
		}
		
		//get view
		View view = inflater.inflate(R.layout.menu_popup_dialog, container);
		listView = (ListView)view.findViewById(android.R.id.list);
		return view;
	}

	/**
	 * Called immediately after onCreateView(LayoutInflater, ViewGroup, Bundle) has returned, but before any saved state has been restored in to the view.
	 */
	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
		
		//adapter
		final OverflowMenuAdapter adapter = new OverflowMenuAdapter(getActivity(), getEntries(), true);
		
		
		listView.setDividerHeight(0);
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The option reported is the entry's action id, not the list position.
				int option = adapter.getEntry(position).getActionId();
				if (listener != null) listener.onItemSelected(option);
			}
		});
		
		adapter.notifyDataSetChanged();
		
		super.onViewCreated(view, savedInstanceState);
	}
	
	/**
	 * Called at the start of the visible lifetime.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Window window = this.getDialog().getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		// A dim amount of 0 leaves the screen behind the popup undarkened.
		params.dimAmount = 0;
		
		getDialog().getWindow().getDecorView().measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		
		// The width is fixed at 250dp and the height follows the content.
		params.width = UiUtils.dpToPx(getActivity(), 250.0);
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		
		if (topAligned) window.setGravity(Gravity.TOP | Gravity.END);
		else window.setGravity(Gravity.BOTTOM | Gravity.END);
		
		// With TOP gravity, y counts down from the top edge. With BOTTOM gravity it counts up from
		// the bottom edge.
		params.y = yOffset;
		window.setAttributes(params);
	}
	
	/**
	 * Called when the dialog is dismissed
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Every dismissal reports option 3, whether from an outside touch or any other cause.
		if (listener != null) listener.onItemSelected(3);
	}

	private List<ActionItem> getEntries()
	{
		List<ActionItem> entries = new ArrayList<ActionItem>();
		
		// Without a current call the list stays empty and the popup shows no entries.
		if (CallController.getInstance().getCurrentCall() != null) {
			
			//speaker
			ActionItem menu = new ActionItem(getString(R.string.btn_call_phone_speaker_value), 0, true, R.id.call_control_audio_source_speaker);
			entries.add(menu);
			
			//handset
			menu = new ActionItem(getString(R.string.btn_call_handset), 1, true, R.id.call_control_audio_source_handset);
			entries.add(menu);
			
			//bluetooth
			menu = new ActionItem(getString(R.string.btn_call_bluetooth), 2, true, R.id.call_control_audio_source_bluetooth);
			entries.add(menu);
		}
		
		return entries;
	}
}
