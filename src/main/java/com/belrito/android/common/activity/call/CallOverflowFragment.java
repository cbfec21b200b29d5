/*
 * A frameless popup whose rows are built once in onCreateView from the current call: the overflow
 * button map picked by device kind and call type, then move to mobile (16) and park (15) when the
 * controller allows them. onResume makes the window 250 dp wide, anchors it at the end edge and
 * applies the offset. The host must call setCallFragment for a choice to reach the call screen;
 * without it a click only closes the popup.
 */
package com.belrito.android.common.activity.call;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.belrito.android.common.activity.ActionItem;
import com.belrito.android.common.activity.OverflowMenuAdapter;
import com.belrito.android.common.callfeatures.CallFunctionManager;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.helpers.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.belrito.common.resources.ResourceIds;

import uk.co.hihi.connect.R;

/**
 * Popup of the call functions that do not fit in the call control bar (the overflow buttons of
 * CallFunctionManager for the current call). A chosen function goes to the call fragment as a
 * button press (CallFragment.onAction). Arguments: "LOC_TOP" (anchor above, else below) and
 * "LOC_OFFSET" (y offset in pixels).
 */
public class CallOverflowFragment extends DialogFragment
{
    /**
     * Null until setCallFragment is called.
     */
    private CallFragment callFragment;
    private boolean topAligned;
    private int yOffset;

    public void setCallFragment(CallFragment callFragment)
    {
        this.callFragment = callFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Panel_PopupMenu_Dark);
        Bundle args = getArguments();
        if (args != null)
        {
            // Without arguments topAligned stays false (anchored at the bottom) and yOffset stays
            // 0.
            topAligned = args.getBoolean("LOC_TOP");
            yOffset = args.getInt("LOC_OFFSET");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The window feature has to be requested before the dialog gets its content, which
        // DialogFragment sets after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);
        View view = inflater.inflate(R.layout.menu_popup_dialog, container);
        ListView listView = (ListView) view.findViewById(android.R.id.list);
        final OverflowMenuAdapter adapter = new OverflowMenuAdapter(getActivity(), getEntries(), true);
        listView.setDividerHeight(0);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                // The action id, not the row id, is passed on, since it is the call function code,
                // for example 15 for park.
                int code = adapter.getEntry(position).getActionId();
                dismiss();
                if (callFragment != null)
                {
                    callFragment.onAction(code);
                }
            }
        });
        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // A dim amount of 0 leaves the call screen behind the popup undimmed; the 250 dp width is
        // converted to pixels for the screen density.
        params.dimAmount = 0;
        params.width = UiUtils.dpToPx(getActivity(), 250.0);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // With TOP or BOTTOM gravity, params.y is measured from that edge, so the offset pushes
        // the popup inward from the chosen edge.
        window.setGravity((topAligned ? Gravity.TOP : Gravity.BOTTOM) | Gravity.END);
        params.y = yOffset;
        window.setAttributes(params);
    }

    private List<ActionItem> getEntries()
    {
        List<ActionItem> entries = new ArrayList<ActionItem>();
        CallController controller = CallController.getInstance();
        Call call = controller.getCurrentCall();
        if (call == null)
        {
            // With no current call the list is empty and the popup opens with no rows.
            return entries;
        }
        CallFunctionManager functions = CallFunctionManager.getInstance();
        TreeMap<Integer, Integer> buttons;
        // Tablets use the chat overflow set; otherwise a video call takes the video set. A TreeMap
        // iterates in key order, so keys set the row order and values are the function codes.
        if (controller.isTabletSpecific())
        {
            buttons = functions.getChatOverflowButtons();
        }
        else
        {
            buttons = call.isVideo() ? functions.getVideoOverflowButtons() : functions.getOverflowButtons();
        }
        for (Map.Entry<Integer, Integer> entry : buttons.entrySet())
        {
            int code = entry.getValue();
            int label = labelFor(code);
            // Codes that labelFor does not map (13, 14, 17, negatives and anything above 18) get
            // no row.
            if (label != -1)
            {
                entries.add(new ActionItem(getString(label), code));
            }
        }
        // move to mobile and park are not call control buttons: the overflow offers them when on
        // (CallFragment.shouldShowOverflow keeps the overflow for them)
        if (controller.isCircuitSwitchEnabled())
        {
            // Added after the mapped buttons, so these rows come last, move to mobile before park.
            entries.add(new ActionItem(getString(labelFor(16)), 16));
        }
        if (controller.isCallParkEnabled())
        {
            entries.add(new ActionItem(getString(labelFor(15)), 15));
        }
        return entries;
    }

    /** Label of a call function code (the same texts as the call control buttons). */
    static int labelFor(int code)
    {
        // Returns a string resource id, or -1 when the code has no label: code 7 gives the merge
        // label, while code 13 falls to the default and gives -1.
        switch (code)
        {
            case 0: return ResourceIds.String.btn_call_mute_value;
            case 1: return ResourceIds.String.btn_call_hold_value;
            case 2: return ResourceIds.String.btn_call_audio_source;
            case 3: return ResourceIds.String.btn_call_add_video;
            case 4: return ResourceIds.String.btn_call_keypad_value;
            case 5: return ResourceIds.String.new_call;
            case 6: return ResourceIds.String.btn_call_swap_value;
            case 7: return ResourceIds.String.btn_call_merge_value;
            case 8: return ResourceIds.String.btn_call_add_participant;
            case 9: return ResourceIds.String.transfer;
            case 10: return ResourceIds.String.conference;
            case 11: return ResourceIds.String.btn_manage_conference_value;
            case 12: return ResourceIds.String.video_menu_title_voiceonly;
            case 15: return R.string.btn_call_park_value;
            case 16: return ResourceIds.String.text_transfer_to_mobile;
            case 18: return ResourceIds.String.accessibility_chatlist;
            default: return -1;
        }
    }
}
