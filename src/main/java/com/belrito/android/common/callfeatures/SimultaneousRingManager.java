package com.belrito.android.common.callfeatures;

import android.content.Context;

import com.belrito.android.support.Logger2;
import com.belrito.android.xsilibrary.core.DirectoryListing;
import com.belrito.android.xsilibrary.core.ListingEntry;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.welmelin.android.common.display.XsiErrors;

import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Simultaneous ring settings from the server, with a backup restored when a save fails.
 */
public class SimultaneousRingManager
{
	/** The current ringing setup */
	private DirectoryListing ringSettings;
	/** A backup of the existing ringing setup, in case we need to recover */
	private DirectoryListing backupRingSettings;
	/** A helper class tag */
	private static final String TAG = "r";


	/** Load all setting from the server.
	 * @return a boolean indicating success or failure of operation */
	public final boolean loadRingSettings(Context context)
	{
		try
		{
			ringSettings = ClientCommonApplication.getInstance().getXsiManager().getPolicy();
			backupRingSettings();
			return true;
		}
		catch(XsiException e)
		{
			XsiErrors.showXsiError(context, e);
			Logger2.log(TAG, "", e);
			return false;
		}
	}

	/** Save all settings to the server.
	 *
	 * @return a boolean indicating success or failure of operation */
	public final boolean saveRingSettings(Context context)
	{
		try
		{
			ClientCommonApplication.getInstance().getXsiManager().updateCallPolicy(ringSettings);
			backupRingSettings();
			return true;
		}
		catch(XsiException e)
		{
			XsiErrors.showXsiError(context, e);
			Logger2.log(TAG, "", e);
			// Recreate the stored profile that was read before the failed attempt
			try
			{
				ringSettings = (DirectoryListing)backupRingSettings.clone();
				// Entries are copied one by one, so the live list and the backup never share entry
				// objects.
				ringSettings.setItems(cloneNumbers(ringSettings.getItems()));
			}
			catch(CloneNotSupportedException ce)
			{
				Logger2.log(TAG, "", ce);
			}
			return false;
		}
	}

	/** Store a backup of the current settings */
	private void backupRingSettings()
	{
		try
		{
			backupRingSettings = (DirectoryListing)ringSettings.clone();

			// Per-entry copies keep later edits to live entries out of the backup.
			backupRingSettings.setItems(cloneNumbers(ringSettings.getItems()));
		}
		catch(CloneNotSupportedException e)
		{
			Logger2.log(TAG, "", e);
		}
	}

	/////////////////
	// Accessors

	/** Returns a list of ring settings */
	public final ArrayList<ListingEntry> getRingNumbers()
	{
		// Returns the live list, so edits go straight into what saveRingSettings sends.
		return ringSettings.getItems();
	}


	/** Creates a deep copy of our ringing configuration */
	private static ArrayList<ListingEntry> cloneNumbers(ArrayList<ListingEntry> numbers) throws CloneNotSupportedException
	{
		// numbers must be non-null; order is kept.
		ArrayList<ListingEntry> numNumbers = new ArrayList<ListingEntry>();
		for(ListingEntry listingEntry : numbers)
		{
			numNumbers.add((ListingEntry)listingEntry.clone());
		}
		return numNumbers;
	}

	/** Sets enabling status of the simultaneous ring feature */
	public final void setRingEnabled(boolean flag)
	{
		// Enabled is stored in hasMore and ring-all in complete. Accessors need the settings
		// loaded; see isLoaded.
		ringSettings.setHasMore(flag);
	}

	/** Sets whether all ring numbers will be rung at the same time. */
	public final void setRingAll(boolean ringAll)
	{
		ringSettings.setComplete(ringAll);
	}

	/** Returns whether or not the simultaneous ring feature is enabled. */
	public final boolean isRingEnabled()
	{
		return ringSettings.getHasMore();
	}

	/** Returns whether all the numbers in the simultaneous ring list will be rung at the same time. */
	public final boolean isRingAllEnabled()
	{
		return ringSettings.getComplete();
	}

	public final boolean isLoaded()
	{
		return ringSettings != null;
	}

}
