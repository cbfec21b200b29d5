package com.belrito.android.common.callfeatures;

import android.text.TextUtils;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.AccountSettings;
import com.belrito.android.support.Logger2;
import com.belrito.android.xsilibrary.core.ValueList;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Tracks Collaborate parties, the one currently dialled, and an optional listener told of changes.
 */
public class CallPartyTracker
{
	/** The list of Collaborate parties */
	private ValueList partyList;
	/** The current number being dialed */
	private String currentParty = "";
	private static final String TAG = Logger2.getTag(CallPartyTracker.class);

	/** The current recording listener */
	private RecordingListener listener = null;

	private boolean hasParties = false;


	/** Set a recording listener */
	public final void setListener(RecordingListener listener)
	{
		this.listener = listener;
	}

	/** Clear the recording listener */
	public final void clearListener()
	{
		this.listener = null;
	}

	public final boolean isCollaborationActive()
	{
		AccountSettings ucConfiguration = CallController.getInstance().getUCConfiguration();
		// Needs a non-null UC config with conferencing enabled and a non-empty party list.
		return ucConfiguration != null && ucConfiguration.isConferenceEnabled() && hasParties;
	}

	/** Update the list of parties.
	 *
	 * @param parties a String array of parties
	 * @param currentParty the current party */
	public final void updateParties(String[] parties, String currentParty)
	{
		// parties must be non-null. Values are copied into a new list, and currentParty becomes
		// the list name that setPartyList resolves against.
		ValueList current = new ValueList();
		current.setValues(new ArrayList<String>(Arrays.asList(parties)));
		current.setName(currentParty);
		setPartyList(current);
		hasParties = partyList != null && !partyList.getValues().isEmpty();
		// The listener gets exactly one of the two callbacks, depending on whether the list is
		// empty.
		if(listener != null)
		{
			if(hasParties)
				listener.onPartiesAvailable();
			else
				listener.onPartiesCleared();
		}
	}

	/** Clear the list of parties */
	public final void clearParties()
	{
		// Uses an empty list rather than null, so the current party resolves to "".
		setPartyList(new ValueList());
		hasParties = false;
		if(listener != null)
			listener.onPartiesCleared();
	}

	/** Trigger the listener */
	public final void notifyListenerReady()
	{
		if(listener != null)
			listener.onReady();
	}

	/** Trigger the listener with a party number
	 *
	 * @param party the involved party number */
	public final void notifyListenerUpdate(String party)
	{
		if(listener != null)
			listener.onPartyUpdate(party);
	}

	/** Get the first party in the list
	 *
	 * @return the first party */
	public final String getFirstParty()
	{
		if(partyList == null || partyList.getValues().isEmpty())
			return "";
		return (String) partyList.getValues().get(0);
	}

	/** Get the list of parties
	 *
	 * @return the list of parties */
	public final ArrayList<String> getParties()
	{
		// Returns null when empty, while the first- and last-party getters return "".
		if(partyList == null || partyList.getValues().isEmpty())
			return null;
		return partyList.getValues();
	}

	/** Get the last party in the list
	 *
	 * @return the last party */
	public final String getLastParty()
	{
		if(partyList == null || partyList.getValues().isEmpty())
			return "";
		return (String) partyList.getValues().get(partyList.getValues().size()-1);
	}

	/** Get the current party
	 *
	 * @return the current party */
	public final String getCurrentParty()
	{
		return currentParty;
	}

	/** Dial a party based on the party number
	 *
	 * @param party the party number to dial */
	public final void dialParty(final String party)
	{
		if(TextUtils.isEmpty(party))
			return;
		// The party being dialled is skipped, ignoring case.
		if(currentParty.equalsIgnoreCase(party))
			return;

		// Dials off the calling thread; currentParty is not changed here.
		new Thread()
		{
			@Override
			public final void run()
			{
				CallController.getInstance().getVoipManager().dial(party);
			}
		}.start();
	}

	/** Private helper to update the parties while updating the current party
	 *
	 * @param list the list to set as current */
	private void setPartyList(ValueList list)
	{
		this.partyList = list;
		currentParty = resolveCurrentParty();
	}

	/** Resolve the currently dialed party */
	private String resolveCurrentParty()
	{
		// An explicit name wins; otherwise the first party, or "" for an empty list.
		if(partyList != null && !TextUtils.isEmpty(partyList.getName()))
		{
			return partyList.getName();
		}

		return getFirstParty();
	}
}
