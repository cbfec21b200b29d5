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

	/** The current classification listener */
	private ClassificationListener listener = null;

	private boolean hasParties = false;


	/** Set a classification listener */
	public final void setListener(ClassificationListener listener)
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
				listener.onClassificationUpdated();
			else
				listener.onClassificationDisabled();
		}
	}

	/** Clear the list of parties */
	public final void clearParties()
	{
		// Uses an empty list rather than null, so the current party resolves to "".
		setPartyList(new ValueList());
		hasParties = false;
		if(listener != null)
			listener.onClassificationDisabled();
	}

	/** Trigger the listener */
	public final void notifyListenerReady()
	{
		if(listener != null)
			listener.onClassificationUpdated();
	}

	/** Trigger the listener with a party number
	 *
	 * @param party the involved party number */
	public final void notifyListenerUpdate(String party)
	{
		if(listener != null)
			listener.onSecurityLevelChanged(party);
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
				CallController.getInstance().getVoipManager().setSecurityClassificationLevel(party);
			}
		}.start();
	}

	/** Get the classification level in force
	 *
	 * @return the current level */
	public final String getCurrentLevel()
	{
		return currentParty;
	}

	/** Whether the engine announced classification levels */
	public final boolean isClassificationEnabled()
	{
		return hasParties;
	}

	/** The engine announced the allowed levels and the one in force */
	public final void onSecurityClassificationUpdated(String[] levels, String level)
	{
		updateParties(levels != null ? levels : new String[0], level);
	}

	/** The engine stopped using classification */
	public final void onSecurityClassificationDisabled()
	{
		clearParties();
	}

	/** The engine could not change the level */
	public final void onSecurityClassificationIndicationFailed()
	{
		if(listener != null)
			listener.onSecurityLevelChangeFailed();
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
