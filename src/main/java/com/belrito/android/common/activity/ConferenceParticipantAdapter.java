/*
 * Binds each ParticipantData in the given list to a row of two text views, reusing a recycled row
 * when the list offers one. The label view gets the participant's label, and the number view gets
 * the user part of the number only when it adds something the label does not already show.
 */
package com.belrito.android.common.activity;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.belrito.android.common.calls.controller.ParticipantData;
import com.belrito.android.helpers.UiUtils;

import java.util.List;

import org.belrito.common.resources.ResourceIds;

public final class ConferenceParticipantAdapter extends ArrayAdapter<ParticipantData>
{
    private List<ParticipantData> participants;
    private LayoutInflater inflater;

    public ConferenceParticipantAdapter(Context context, List<ParticipantData> participants)
    {
        super(context, ResourceIds.Layout.conference_participant_item, participants);

        this.participants = participants;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent)
    {
        View row = convertView;

        if (row == null)
        {
            // The parent is passed only so its layout params apply to the new row; attachToRoot is
            // false because the list view adds the row itself.
            row = inflater.inflate(ResourceIds.Layout.conference_participant_item, parent, false);
        }

        TextView labelView = row.findViewById(ResourceIds.Id.label);

        ParticipantData p = participants.get(position);

        String label = p.getLabel();
        String number = p.getNumber();
        String secondaryNumber = "";

        // An empty or null label, or one whose user part equals the number's user part, is
        // replaced by the number's user part so the same text is not shown twice. In that case the
        // second line is set to the empty string, which also clears any text left in a recycled
        // row.
        if(TextUtils.isEmpty(label) || UiUtils.getUserPart(label).equals(UiUtils.getUserPart(number)))
        {
            label = UiUtils.getUserPart(number);
        }
        else
        {
            secondaryNumber = UiUtils.getUserPart(number);
        }

        TextView numberView = row.findViewById(ResourceIds.Id.number);

        labelView.setText(label);
        numberView.setText(secondaryNumber);
        return row;
    }
}
