/*
 * Holds a party's identity as mutable strings that start empty rather than null. Equality and
 * hashing look only at the phone number, so identities with different names but the same number
 * are equal and land in the same hash bucket.
 */
package com.belrito.android.common.callfeatures;

import android.text.TextUtils;

public final class PhoneIdentity
{
	private String displayName = "";
	private String userId = "";
	private String phoneNumber = "";
	private String extension = "";
	private String sipUri = "";
	private boolean fromDirectory;

	public final String getDisplayName()
	{
		return this.displayName;
	}

	public final void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}

	public final String getUserId()
	{
		return this.userId;
	}

	public final void setUserId(String userId)
	{
		this.userId = userId;
	}

	public final String getPhoneNumber()
	{
		return this.phoneNumber;
	}

	public final void setPhoneNumber(String phoneNumber)
	{
		this.phoneNumber = phoneNumber;
	}

	public final String getExtension()
	{
		return this.extension;
	}

	public final void setExtension(String extension)
	{
		this.extension = extension;
	}

	public final String getSipUri()
	{
		return this.sipUri;
	}

	public final void setSipUri(String sipUri)
	{
		this.sipUri = sipUri;
	}

	public final boolean isFromDirectory()
	{
		return this.fromDirectory;
	}

	public final void setFromDirectory(boolean fromDirectory)
	{
		this.fromDirectory = fromDirectory;
	}

	@Override
	public final boolean equals(Object other)
	{
		if(other == null || !(other instanceof PhoneIdentity))
			return false;

		PhoneIdentity otherIdentity = (PhoneIdentity) other;
		// A null number only arises through setPhoneNumber(null); two such identities are treated
		// as equal.
		if(this.phoneNumber == null && otherIdentity.phoneNumber == null)
			return true;

		if(this.phoneNumber != null && this.phoneNumber.equals(otherIdentity.phoneNumber))
			return true;
		else
			return false;
	}

	@Override
	public final int hashCode()
	{
		// Returning 0 for a null number keeps hashCode consistent with equals treating two null
		// numbers as equal.
		if(phoneNumber != null)
			return phoneNumber.hashCode();
		return 0;
	}


	public final boolean hasIdentity()
	{
		// A directory entry counts as identified even with empty fields; otherwise both userId and
		// phoneNumber must be non-empty, so userId "alice" with phoneNumber "" gives false.
		if(fromDirectory)
		{
			return true;
		}
		return !TextUtils.isEmpty(userId) && !TextUtils.isEmpty(phoneNumber);
	}
}
