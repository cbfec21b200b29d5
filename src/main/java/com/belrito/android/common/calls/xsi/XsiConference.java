/*
 * Represents a merged call as an XsiCall with one fixed id and a participant list; its display
 * name joins the participants' names, its number is the conference label, and call control follows
 * the first participant. Since equals needs an XsiConference and ids are always that fixed id, any
 * two conferences compare equal.
 */
package com.belrito.android.common.calls.xsi;

import com.belrito.android.common.calls.controller.CallController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.belrito.common.resources.ResourceIds;

public class XsiConference extends XsiCall {
    public static final String ID_CONFERENCE = "XSI_CONFERENCE";

    /**
     * Copy-on-write, so getDisplayName and hasCallControl can iterate while other threads change
     * the list; getParticipants returns this live list.
     */
    private CopyOnWriteArrayList<XsiCall> participants = new CopyOnWriteArrayList<>();

    public XsiConference() {
        super(XsiConference.ID_CONFERENCE);
    }

    public void addParticipant(XsiCall call) {
        participants.add(call);
    }

    /**
     * Removal uses XsiCall.equals, so the stored entry with the same call id is replaced by the
     * new object and moved to the end.
     */
    public void updateParticipant(XsiCall call) {
        participants.remove(call);
        participants.add(call);
    }

    public void removeParticipant(XsiCall call) {
        participants.remove(call);
    }

    public List<XsiCall> getParticipants() {
        return participants;
    }

    @Override
    public String getDisplayName() {
        // Example: participants named "Ann" and "Bob" give "Ann, Bob"; no participants give "".
        final StringBuilder stringBuilder = new StringBuilder();
        boolean first = true;
        for(XsiCall call: participants) {
            if(first) {
                first = false;
            } else {
                stringBuilder.append(", ");
            }

            stringBuilder.append(call.getDisplayName());
        }

        return stringBuilder.toString();
    }

    @Override
    public String getDisplayNumber() {
        return CallController.getInstance().getContext().getString(ResourceIds.String.conference);
    }

    public boolean hasParticipant(XsiCall call) {
        return participants.contains(call);
    }

    @Override
    public boolean hasCallControl() {
        // The loop returns on its first element, so only the first participant counts; an empty
        // list gives false.
        for (XsiCall first : participants) {
            return first != null && first.hasCallControl();
        }
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof XsiConference && super.equals(obj);
    }

    @Override
    public boolean isConference() {
        return true;
    }
}
