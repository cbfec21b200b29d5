package com.belrito.android.common.callfeatures;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.config.AccountSettings;
import com.belrito.android.common.permissions.PermissionChecks;
import com.belrito.android.xsilibrary.core.CallSettings2;
import com.welmelin.android.common.display.CommonUtils;
import com.belrito.android.support.Logger2;
import com.belrito.android.helpers.StringUtils;

import org.belrito.common.application.ClientCommonApplication;

/**
 * A class for license-dependent resources such as Mobile Client, Collaborate.
 */
public class LicenseManager
{
	private static final String TAG = Logger2.getTag(LicenseManager.class);

	/**
	 * Created lazily by the first getInstance call.
	 */
	private static LicenseManager instance;

	private LicenseFlags flags = new LicenseFlags();


	private LicenseManager()
	{
		Logger2.log(TAG, "LicenseManager()#");
	}


	public static LicenseManager getInstance()
	{
		if(instance == null)
		{
			instance = new LicenseManager();
		}
		return instance;
	}

	private void setCallCenterType(String licenseName)
	{
		// Only these three names, ignoring case, count as agent licenses. Any other value,
		// including null, stores "", so hasLicenseName returns false.
		boolean isLicensedAgent = "Call Center - Basic".equalsIgnoreCase(licenseName)
				|| "Call Center - Standard".equalsIgnoreCase(licenseName)
				|| "Call Center - Premium".equalsIgnoreCase(licenseName);

		flags.setLicenseName(isLicensedAgent ? licenseName : "");
	}

	/**
	 * A video license implies audio. An unknown or null name clears both.
	 */
	public final void setMobileClientMode(String name)
	{
		if("broadtouch business communicator mobile - audio".equalsIgnoreCase(name))
		{
			flags.setAudioLicensed(true);
			flags.setVideoLicensed(false);
		}
		else if("broadtouch business communicator mobile - video".equalsIgnoreCase(name))
		{
			flags.setAudioLicensed(true);
			flags.setVideoLicensed(true);
		}
		else
		{
			flags.setAudioLicensed(false);
			flags.setVideoLicensed(false);
		}
	}

	/**
	 * Collaborate video implies collaborate audio. An unknown or null name clears both.
	 */
	private void setCollaborateMode(String name)
	{
		if("Collaborate-Audio".equalsIgnoreCase(name))
		{
			flags.setCollaborateAudio(true);
			flags.setCollaborateVideo(false);
		}
		else if("Collaborate-Video".equalsIgnoreCase(name))
		{
			flags.setCollaborateAudio(true);
			flags.setCollaborateVideo(true);
		}
		else
		{
			flags.setCollaborateAudio(false);
			flags.setCollaborateVideo(false);
		}
	}

	private void applyUcEnabled(boolean enabled)
	{
		flags.setUcEnabled(enabled);
	}

	private void applyXmppEnabled(boolean enabled)
	{
		flags.setXmppEnabled(enabled);
	}

	private void applyOutboundEnabled(boolean enabled)
	{
		flags.setOutboundEnabled(enabled);
	}

	/**
	 * True if UVS conferencing is configured and a Collaborate license is present.
	 */
	public final boolean isUvsCallingAllowed()
	{
		AccountSettings config = ClientCommonApplication.getInstance().getUserConfig();
		// A null user config always yields false.
		return config != null && "UVS".equalsIgnoreCase(config.getConferenceType())
				&& (flags.getCollaborateAudio() || flags.getCollaborateVideo());
	}

	/**
	 * True if the Collaborate license includes video.
	 */
	public final boolean isCollaborateVideo()
	{
		return flags.getCollaborateVideo();
	}

	/**
	 * Whether UC is enabled by both the configuration and the license
	 */
	public final boolean isUcEnabled()
	{
		AccountSettings config = ClientCommonApplication.getInstance().getUserConfig();
		// Needs both the config switch and the license flag; a null config yields false.
		return config != null && config.isRedialEnabled() && flags.getUcEnabled();
	}

	/**
	 * A method to determine if Mobile Client features should be allowed
	 * @return TRUE if this client has either audio or video capability or both
	 */
	public final boolean hasMobileClientAccess()
	{
		return flags.getAudioLicensed() || flags.getVideoLicensed();
	}

	public final boolean hasVideoLicense()
	{
		return flags.getVideoLicensed();
	}

	/**
	 * Whether UC features are allowed
	 */
	public static boolean canUseMobileUc()
	{
		AccountSettings config = ClientCommonApplication.getInstance().getUserConfig();
		return config != null && config.isRingOnHold() && isXmppSignaling();
	}

	/**
	 * A method to determine whether Xmpp Signaling is currently in use.
	 */
	public static boolean isXmppSignaling()
	{
		AccountSettings config = ClientCommonApplication.getInstance().getUserConfig();
		// Expects a non-null protocol; "xmpp" is compared case-sensitively.
		return config != null && config.getProtocol().equals("xmpp") && config.hasImCredentials();
	}

	/**
	 * A method to check if you can use XMPP presence
	 * @return TRUE if isXmppSignaling and XmppEnabled
	 */
	public static boolean hasXmppPresence()
	{
		AccountSettings config = ClientCommonApplication.getInstance().getUserConfig();
		// isXmppSignaling already returns false for a null config, so the null check here only
		// guards the last call.
		return isXmppSignaling() && config != null && config.isXmppEnabled();
	}

	/**
	 * A method to check if you can launch collaborate
	 * @return TRUE if send-reports and XmppEnabled
	 */
	public final boolean canCollaborate()
	{
		AccountSettings config = ClientCommonApplication.getInstance().getUserConfig();
		return config != null && config.isSendReports() && flags.getXmppEnabled();
	}

	/**
	 * @return TRUE if send-reports and missed call notify and OutboundEnabled
	 */
	public final boolean canXmppOutbound()
	{
		AccountSettings config = ClientCommonApplication.getInstance().getUserConfig();
		return config != null && config.isSendReports() && config.isMissedCallNotify() && flags.getOutboundEnabled();
	}

	/** True if we have an agent license name */
	public final boolean hasLicenseName()
	{
		return !StringUtils.isEmpty(flags.getLicenseName());
	}

	/** Get the agent license name */
	public final String getLicenseName()
	{
		return flags.getLicenseName();
	}

	/**
	 * Determine if we are allowed to make outgoing calls.
	 * Check all call types that are enabled in the UI.
	 */
	public static boolean canPlaceCalls()
	{
		// Expects a non-null user config. Each fallback is tried only when the ones before it
		// failed; the first that passes decides.
		AccountSettings config = ClientCommonApplication.getInstance().getUserConfig();

		boolean canPlace = PermissionChecks.hasAudioPermission() && ClientCommonApplication.getInstance().getCallController().isAudioEnabled() && config.isFileShare();

		if(!canPlace)
		{
			canPlace = ClientCommonApplication.getInstance().getCallController().isVideoEnabled();
		}
		if(!canPlace)
		{
			canPlace = CallSettings.getInstance().canCallBack() && config.isGroupChat();
		}
		if(!canPlace)
		{
			// a shortcut method to check if call through is present and allowed
			canPlace = PermissionChecks.hasPhonePermissions() && CallSettings.getInstance().canCallThrough()
					&& config.isPresenceAlerts();
		}
		if(!canPlace)
		{
			// a shortcut method to check if phone dialing is present and allowed
			canPlace = PermissionChecks.hasPhonePermissions()
					&& CommonUtils.hasPhone(ClientCommonApplication.getInstance()) && config.isMobileNotify()
					&& config.isChatEnabled();
		}
		return canPlace;
	}

	/**
	 * Presence editing needs XMPP presence, which needs the XMPP signalling of a chat licence.
	 */
	public static boolean isPresenceLicensed()
	{
		return hasXmppPresence();
	}

	/** True if the service list holds a call center agent licence. */
	public final boolean isCallCenterLicensed()
	{
		return hasLicenseName();
	}

	/** True if the service list holds "Basic Call Logs". */
	public final boolean isBasicCallLogLicensed()
	{
		return flags.getXmppEnabled();
	}

	/** True if the service list holds "Enhanced Call Logs". */
	public final boolean isEnhancedCallLogLicensed()
	{
		return flags.getOutboundEnabled();
	}

	/** Chat needs the UC configuration and XMPP signalling. */
	public final boolean isChatEnabled()
	{
		return canUseMobileUc() && isXmppSignaling();
	}

	/** UVS conferencing: configured and covered by a Collaborate licence. */
	public final boolean isUvsEnabled()
	{
		return isUvsCallingAllowed();
	}

	/** VoIP voice calls need the mobile client audio (or video) licence. */
	public final boolean isVoiceCallEnabled()
	{
		return hasMobileClientAccess();
	}

	/** Configure all features based on license data. */
	public final void applyLicenseInfo(CallSettings2 callSettings)
	{
		if(callSettings != null)
		{
			// UC, XMPP and outbound flags come from collaborate sharing, basic call logs and
			// enhanced call logs respectively.
			setCollaborateMode(callSettings.getCollaborateLicense());
			applyUcEnabled(callSettings.hasCollaborateSharing());
			applyXmppEnabled(callSettings.hasBasicCallLogs());
			applyOutboundEnabled(callSettings.hasEnhancedCallLogs());
			setCallCenterType(callSettings.getCallCenterLicense());
		}
		else
		{
			// Without settings, every license-driven feature here is reset to unlicensed and the
			// agent name to "".
			setCollaborateMode(null);
			applyUcEnabled(false);
			applyXmppEnabled(false);
			applyOutboundEnabled(false);
			setCallCenterType(null);
		}
	}
}
