package com.belrito.android.common.callfeatures;

import android.content.Context;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.push.PushNotificationHelper;
import com.belrito.android.support.Logger2;
import com.belrito.android.support.ToastHelper;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.core.MobileIdentity;
import com.belrito.android.xsilibrary.core.UserProfile;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.welmelin.android.common.display.XsiErrors;

import org.belrito.common.application.ClientCommonApplication;

import uk.co.hihi.connect.R;

/**
 * Holds the mobility profile read from the server plus a backup restored after a failed write.
 * Accessors dereference mobilityData, so a successful registerMobility must come first;
 * hasMobilityData reports this.
 */
public class MobilityRegistry
{
	/** The main data tag */
	private UserProfile mobilityData;
	/** A backup data tag, used to recover from a failed update */
	private UserProfile backupData;

	private static final String TAG = "n";


	/**
	 * Read the mobility registration data.
	 *
	 * @return a boolean indicating success or failure of the operation
	 */
	public final boolean registerMobility(Context context)
	{
		try
		{
			XsiClient manager = ClientCommonApplication.getInstance().getXsiManager();

			if(CallSettings.getInstance().isBroadWorksVersionAbove21())
			{
				// On newer servers the profile is fetched for the identity matching our own
				// number. With no match, a toast is shown and existing data is kept.
				MobileIdentity number = PushNotificationHelper.findMatchingIdentity(CallSettings.getInstance().getOwnPhoneNumber());

				if(number == null)
				{
					ToastHelper.showToast(context, context.getString(R.string.incorrect_my_telephone_number));
					return false;
				}

				mobilityData = manager.getCallPreferencesFor(number.getNumberId());
				// The matched identity's settings go into the fetched profile, and its
				// identity-enabled flag is pushed to CallSettings.
				mobilityData.setSettings(number);

				CallSettings.getInstance().setIdentityEnabled(number.isIdentityEnabled());
			}
			else
			{
				// Older servers take a flag saying whether the version is above 20.
				mobilityData = manager.getCallPreferences(CallSettings.getInstance().isBroadWorksVersionAbove20());
			}

			// Backup first, so a failing update can restore exactly what the server returned, then
			// publish to CallSettings.
			backupMobilityData();
			CallSettings.getInstance().setMobilityData(mobilityData);

			return true;
		}
		catch(XsiException e)
		{
			XsiErrors.showXsiError(context, e);
			Logger2.log(TAG, "", e);
			return false;
		}
	}

	/** Write the mobility registration data.
	 *
	 * @return a boolean indicating success or failure of the operation
	 */
	public final boolean updateMobility(Context context) {

		try
		{
			XsiClient manager = ClientCommonApplication.getInstance().getXsiManager();

			// Writes use the same version split as the read.
			if(CallSettings.getInstance().isBroadWorksVersionAbove21())
			{
				manager.updateCallPreferences(mobilityData);
			}
			else
			{
				manager.updateCallPreferencesWithFlag(mobilityData, CallSettings.getInstance().isBroadWorksVersionAbove20());
			}

			// After a successful write, the backup becomes the saved state.
			backupMobilityData();

			return true;
		}
		catch(XsiException e)
		{
			XsiErrors.showXsiError(context, e);
			Logger2.log(TAG, "", e);

			try
			{
				// Recreate the stored profile that was read before the failed attempt
				mobilityData = (UserProfile) backupData.clone();
				CallSettings.getInstance().setMobilityData(mobilityData);
			}
			catch(CloneNotSupportedException ce)
			{
				Logger2.log(TAG, "", ce);
			}

			return false;
		}
	}

	/** Backup the mobility profile data so that if the next update attempt fails we can recover */
	private void backupMobilityData()
	{
		try
		{
			backupData = (UserProfile) mobilityData.clone();
		}
		catch(CloneNotSupportedException ce)
		{
			Logger2.log(TAG, "", ce);
		}
	}

	/////////////////
	// Accessors

	/** Get the local number used for call back calls.
	 * @return the local number */
	public final String getLocalNumber()
	{
		// Profile fields are reused: local number in id, remote number in name, call back in
		// enabled, call through in locked, identity in hidden, audio in voiceMail, subscribed in
		// sharing, registered in roaming.
		return mobilityData.getId();
	}

	/** Set the local number used for call back calls.
	 *
	 * @param number */
	public final void setLocalNumber(String number)
	{
		mobilityData.setId(number);
	}

	/**
	 * Returns the remote number used for call back calls.
	 * @return the remote number
	 */
	public final String getRemoteNumber()
	{
		return mobilityData.getName();
	}

	/**
	 * Sets the remote number used for call back calls.
	 * @param number
	 */
	public final void setRemoteNumber(String number)
	{
		mobilityData.setName(number);
	}

	/**
	 * Returns true if call back calls are enabled.
	 *
	 * @return boolean value
	 */
	public final boolean isCallBackEnabled()
	{
		return mobilityData.isEnabled();
	}

	/**
	 * Sets the callback enabled value.
	 *
	 * @param flag boolean
	 */
	public final void setCallBackEnabled(boolean flag)
	{
		mobilityData.setEnabled(flag);
	}

	/**
	 * Returns true if call throughs are enabled.
	 *
	 * @return boolean value
	 */
	public final boolean isCallThroughEnabled()
	{
		return mobilityData.isLocked();
	}

	/**
	 * Sets the call through enabled value.
	 *
	 * @param flag boolean
	 */
	public final void setCallThroughEnabled(boolean flag)
	{
		mobilityData.setLocked(flag);
	}

	/**
	 * Returns the enable hidden identity feature.
	 *
	 * @return hidden identity status
	 */
	public final boolean isIdentityEnabled()
	{
		return mobilityData.isHidden();
	}

	/**
	 * Sets the enable hidden identity feature.
	 *
	 * @param flag
	 *            boolean
	 */
	public final void setIdentityEnabled2(boolean flag)
	{
		mobilityData.setHidden(flag);
	}

	/**
	 * Returns the audio enabled status.
	 *
	 * @return boolean
	 */
	public final boolean isAudioEnabled()
	{
		return mobilityData.isVoiceMail();
	}

	/**
	 * Sets the audio enabled status.
	 *
	 * @param flag
	 *            boolean
	 */
	public final void setAudioEnabled(boolean flag)
	{
		mobilityData.setVoiceMail(flag);
	}

	/**
	 * Returns the video enabled status.
	 *
	 * @return boolean
	 */
	public final boolean isVideoEnabled()
	{
		return mobilityData.isVideo();
	}

	/**
	 * Sets the video enabled status.
	 *
	 * @param flag
	 *            boolean
	 */
	public final void setVideoEnabled(boolean flag)
	{
		mobilityData.setVideo(flag);
	}

	/**
	 * Returns the subscribed status.
	 *
	 * @return boolean
	 */
	public final boolean isSubscribed()
	{
		return mobilityData.isSharing();
	}

	/**
	 * Sets the subscribed status.
	 *
	 * @param flag
	 *            boolean
	 */
	public final void setSubscribed(boolean flag)
	{
		mobilityData.setSharing(flag);
	}

	/**
	 * Returns true if this account is registered in mobility.
	 *
	 * @return boolean
	 */
	public final boolean isRegistered()
	{
		return mobilityData.isRoaming();
	}

	/**
	 * Sets the status of whether this account is registered
	 *
	 * @param flag
	 *            boolean
	 */
	public final void setRegistered(boolean flag)
	{
		mobilityData.setRoaming(flag);
	}

	public final boolean hasMobilityData()
	{
		return mobilityData != null;
	}
}
