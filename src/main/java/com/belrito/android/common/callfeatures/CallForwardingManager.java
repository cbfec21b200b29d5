package com.belrito.android.common.callfeatures;

import com.belrito.android.support.Logger2;
import com.belrito.android.xsilibrary.core.Attribute;
import com.belrito.android.xsilibrary.exception.XsiException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Singleton holding the forwarding settings read from the server and a backup used to roll back a
 * failed save.
 */
public class CallForwardingManager
{
	private static CallForwardingManager instance;
	/** The call forwarding data */
	private Attribute settings;
	/** A backup of the data, in case we need to restore it */
	private Attribute backupSettings;
	/** A helper class tag */
	private static final String TAG = CallForwardingManager.class.getSimpleName();

	/**
	 * SimpleDateFormat keeps mutable state, so this shared instance is used only inside the
	 * synchronized formatDate; parseDate builds its own.
	 */
	private static final SimpleDateFormat ISO_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.US);


	private CallForwardingManager()
	{
	}


	/** Create or get an instance */
	public static CallForwardingManager getInstance()
	{
		if(instance == null)
			instance = new CallForwardingManager();
		return instance;
	}


	/** Load all settings from the server.
	 *
	 * @return true if successful, otherwise false */
	public final boolean loadSettings()
	{
		try
		{
			settings = ClientCommonApplication.getInstance().getXsiManager().getPhoneLines();
			// Loading also refreshes the backup.
			backupCurrentSettings();
			return true;
		}
		catch(XsiException e)
		{
			Logger2.log(TAG, "", e);
			return false;
		}
	}

	/** Save all settings to the server.
	 *
	 * @return true if successful, otherwise false */
	public final boolean saveSettings()
	{
		try
		{
			ClientCommonApplication.getInstance().getXsiManager().updatePhoneLines(settings);
			backupCurrentSettings();
			return true;
		}
		catch(XsiException e)
		{
			Logger2.log(TAG, "", e);
			// Recreate the stored profile that was read before the failed attempt
			try
			{
				// A failed save reverts local edits to a copy of the last loaded or saved data.
				settings = (Attribute) backupSettings.clone();
			}
			catch(CloneNotSupportedException ce)
			{
				Logger2.log(TAG, "", ce);
			}
			return false;
		}
	}

	/** Backup the data.  This can be restored if an update is unsuccessful */
	private void backupCurrentSettings()
	{
		try
		{
			backupSettings = (Attribute) settings.clone();
		}
		catch(CloneNotSupportedException e)
		{
			Logger2.log(TAG, "", e);
		}
	}

	/**
	 * The mode is stored in the name field; "None" means no forwarding.
	 */
	public final String getMode()
	{
		return settings.getName();
	}


	public final void setMode(String modeName)
	{
		settings.setName(modeName);
	}


	/** True if enabled */
	public final boolean isEnabled()
	{
		return settings.isEnabled();
	}


	/** Set enabled states */
	public final void setEnabled(boolean enable)
	{
		settings.setEnabled(enable);
	}


	/** A number to forward calls to */
	public final void setTarget(String number)
	{
		settings.setCurrentValue(number);
	}


	/** A number to forward calls to */
	public final String getTarget()
	{
		return settings.getCurrentValue();
	}

	/**
	 * Active maps to required, ringing/busy to visible, target to current value and number to
	 * default value.
	 */
	public final boolean isActive()
	{
		return settings.isRequired();
	}


	public final void setActive(boolean active)
	{
		settings.setRequired(active);
	}

	public final boolean isRingingBusy()
	{
		return settings.isVisible();
	}


	public final String getNumber()
	{
		return settings.getDefaultValue();
	}


	public final void setNumber(String number)
	{
		settings.setDefaultValue(number);
	}


	/** Toggle the ringing/busy forward option */
	public final void toggleMode()
	{
		settings.setVisible(!settings.isVisible());
	}


	/** Checks if setting are set up to forward calls */
	public final boolean hasForwarding()
	{
		// Unlike the other accessors, this tolerates settings not yet loaded and returns false.
		if(settings != null)
			return !"None".equals(settings.getName());//$NON-NLS-1$
		return false;
	}

	/**
	 * Thread-safe ISO date formatting
	 *
	 */
	public static synchronized String formatDate(Calendar date)
	{
		return ISO_DATE_FORMAT.format(date.getTime());
	}

	/**
	 * Safe ISO date-format parsing
	 *
	 */
	public static Calendar parseDate(String date) throws ParseException
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.US);
		Date d = sdf.parse(date);

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(d);
		return calendar;
	}
}
