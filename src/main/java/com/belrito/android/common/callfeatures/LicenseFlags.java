/*
 * Holds the license state that LicenseManager derives from server call settings and later reads
 * back, as plain fields with getters and setters and no checks or locking. Every boolean starts
 * false and licenseName starts null until LicenseManager.applyLicenseInfo or setMobileClientMode
 * writes them.
 */
package com.belrito.android.common.callfeatures;

public final class LicenseFlags
{
	private boolean audioLicensed;
	private boolean videoLicensed;
	/**
	 * Written in pairs by LicenseManager.setCollaborateMode: "Collaborate-Video" sets both true,
	 * "Collaborate-Audio" sets only audio, and any other name, null included, clears both.
	 */
	private boolean collaborateAudio;
	private boolean collaborateVideo;

	/** Our call center agent license */
	private String licenseName;

	/** Whether UC is enabled (license) */
	private boolean ucEnabled;

	/**
	 * LicenseManager fills this from the basic call logs entry and reads it for canCollaborate and
	 * isBasicCallLogLicensed.
	 */
	private boolean xmppEnabled;

	private boolean outboundEnabled;

	public final boolean getAudioLicensed()
	{
		return audioLicensed;
	}

	public final void setAudioLicensed(boolean audioLicensed)
	{
		this.audioLicensed = audioLicensed;
	}

	public final boolean getVideoLicensed()
	{
		return videoLicensed;
	}

	public final void setVideoLicensed(boolean videoLicensed)
	{
		this.videoLicensed = videoLicensed;
	}

	public final boolean getCollaborateAudio()
	{
		return collaborateAudio;
	}

	public final void setCollaborateAudio(boolean collaborateAudio)
	{
		this.collaborateAudio = collaborateAudio;
	}

	public final boolean getCollaborateVideo()
	{
		return collaborateVideo;
	}

	public final void setCollaborateVideo(boolean collaborateVideo)
	{
		this.collaborateVideo = collaborateVideo;
	}

	public final String getLicenseName()
	{
		return this.licenseName;
	}

	public final void setLicenseName(String licenseName)
	{
		this.licenseName = licenseName;
	}

	public final boolean getUcEnabled()
	{
		return ucEnabled;
	}

	public final void setUcEnabled(boolean ucEnabled)
	{
		this.ucEnabled = ucEnabled;
	}

	public final boolean getXmppEnabled()
	{
		return xmppEnabled;
	}

	public final void setXmppEnabled(boolean xmppEnabled)
	{
		this.xmppEnabled = xmppEnabled;
	}

	public final boolean getOutboundEnabled()
	{
		return outboundEnabled;
	}

	public final void setOutboundEnabled(boolean outboundEnabled)
	{
		this.outboundEnabled = outboundEnabled;
	}
}
