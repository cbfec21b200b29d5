/*
 * Shows an overflow-style list of up to four add-contact actions and reports the chosen action's
 * id to the ContactsPageListener given through setListener. Entries are added only when
 * hasFunctionChat2 is true; otherwise the list is empty and nothing can be chosen. The list view
 * takes focus when the view is created and again each time the fragment is shown after being
 * hidden.
 */
package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import java.util.ArrayList;
import java.util.List;

import org.belrito.common.application.ClientCommonApplication;

import com.belrito.android.common.activity.ActionItem;
import com.belrito.android.common.activity.OverflowMenuAdapter;
import com.belrito.android.common.listeners.ContactsPageListener;

import uk.co.hihi.connect.R;

public final class AddContactMenuFragment extends ListFragment {

    /**
     * Stays null until setListener is called; clicks made before then are dropped.
     */
    private ContactsPageListener listener = null;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public final void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();

        List<ActionItem> entries = new ArrayList<>();
        ClientCommonApplication commonApplication = ClientCommonApplication.getInstance();

        if (commonApplication.hasFunctionChat2()) {
            // The ids 0 to 3 are the values the listener receives, in the order add contact,
            // conference, local, group.
            entries.add(new ActionItem(getString(R.string.add_contact), 0, (byte) 0));
            entries.add(new ActionItem(getString(R.string.contact_add_conf), 1, (byte) 0));
            entries.add(new ActionItem(getString(R.string.contact_add_local), 2, (byte) 0));
            entries.add(new ActionItem(getString(R.string.contact_add_group), 3, (byte) 0));
        }

        final OverflowMenuAdapter adapter = new OverflowMenuAdapter(activity, entries, false);

        // Draws 1-pixel dividers in the Separators colour, and the transparent cache hint and
        // selector remove the default press highlight and scroll background.
        getListView().setDivider(ContextCompat.getDrawable(getContext(), R.color.Separators));
        getListView().setDividerHeight(1);
        getListView().setCacheColorHint(ContextCompat.getColor(getContext(), android.R.color.transparent));
        getListView().setSelector(android.R.color.transparent);
        setListAdapter(adapter);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long this_id) {

                // The position is mapped back to its adapter entry, and the entry's own id is
                // reported, not the row position.
                ActionItem periodElement = adapter.getEntry(position);
                int id = periodElement.getId();
                if (listener != null) {
                    listener.onMenuItemSelected(id);
                }
            }
        });

        adapter.notifyDataSetChanged();
        getListView().requestFocus();
        // The superclass call comes after the list is configured, so by the time it runs the
        // adapter and click handling are already in place.
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public final void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Focus is taken back only when the fragment becomes visible again, not when it is hidden.
        if (!hidden) {
            getListView().requestFocus();
        }

    }

    public final void setListener(ContactsPageListener listener) {
        this.listener = listener;
    }
}
