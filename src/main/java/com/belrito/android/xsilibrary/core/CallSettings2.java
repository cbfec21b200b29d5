/*
 * Keeps per-feature call settings, each an enabled flag, a dirty flag and a value, addressed by
 * integer codes, together with the list of licence names assigned to the user. Callers read and
 * change a feature through isEnabled, setEnabled, isDirty, markDirty, getValue and setValue, which
 * all look the feature up with getSettingByCode. The licence queries test the stored list for
 * fixed names and turn matches into tier strings; setLicenses must run before any of them, since
 * the list starts null.
 */
package com.belrito.android.xsilibrary.core;

import java.io.Serializable;
import java.util.ArrayList;

public final class CallSettings2 implements Serializable {

	/**
	 * volatile makes each field's reference visible across threads, but the FeatureSetting members
	 * themselves are read and written without synchronisation.
	 */
	private volatile FeatureSetting doNotDisturb = new FeatureSetting();
	private volatile FeatureSetting callFwdAlways = new FeatureSetting();
	private volatile FeatureSetting callFwdNoAnswer = new FeatureSetting();
	private volatile FeatureSetting callFwdBusy = new FeatureSetting();
	private volatile FeatureSetting callFwdNotReachable = new FeatureSetting();
	private volatile FeatureSetting remoteOffice = new FeatureSetting();
	private volatile FeatureSetting hideNumber = new FeatureSetting();
	private volatile FeatureSetting broadworksAnywhere = new FeatureSetting();
	private volatile FeatureSetting broadworksMobility = new FeatureSetting();
	private volatile FeatureSetting collaborate = new FeatureSetting();
	private volatile FeatureSetting callCenter = new FeatureSetting();
	private volatile FeatureSetting voiceManage = new FeatureSetting();
	private volatile FeatureSetting voiceMessaging = new FeatureSetting();
	private volatile FeatureSetting voiceMailNotify = new FeatureSetting();
	private volatile FeatureSetting voiceThirdParty = new FeatureSetting();
	private volatile FeatureSetting sharedCallAppearance = new FeatureSetting();
	private volatile FeatureSetting license19 = new FeatureSetting();
	private volatile FeatureSetting callRecording = new FeatureSetting();
	private volatile FeatureSetting preferredLine = new FeatureSetting();
	private volatile FeatureSetting anonymousCallReject = new FeatureSetting();
	private volatile FeatureSetting selectiveAccept = new FeatureSetting();
	private volatile FeatureSetting broadworksImrn = new FeatureSetting();
	private volatile FeatureSetting personalAssistant = new FeatureSetting();
	private volatile FeatureSetting callScreening = new FeatureSetting();

	/**
	 * Null until setLicenses; every licence query calls contains on it.
	 */
	private ArrayList<String> licenses;

	// Setting codes 200-223 select the individual features.
	private FeatureSetting getSettingByCode(int code) {
		// The codes do not follow field order, for example 209 is broadworksImrn and 210 is
		// license19; any code outside 200 to 223 returns null, so the public accessors then throw
		// NullPointerException.
		switch (code) {
		case 200: {
			return doNotDisturb;
		}
		case 201: {
			return callFwdAlways;
		}
		case 202: {
			return callFwdNoAnswer;
		}
		case 203: {
			return callFwdBusy;
		}
		case 204: {
			return callFwdNotReachable;
		}
		case 205: {
			return remoteOffice;
		}
		case 206: {
			return hideNumber;
		}
		case 207: {
			return broadworksAnywhere;
		}
		case 208: {
			return broadworksMobility;
		}
		case 209: {
			return broadworksImrn;
		}
		case 210: {
			return license19;
		}
		case 211: {
			return collaborate;
		}
		case 212: {
			return callCenter;
		}
		case 213: {
			return callRecording;
		}
		case 214: {
			return voiceManage;
		}
		case 215: {
			return voiceThirdParty;
		}
		case 216: {
			return preferredLine;
		}
		case 217: {
			return anonymousCallReject;
		}
		case 218: {
			return selectiveAccept;
		}
		case 219: {
			return sharedCallAppearance;
		}
		case 220: {
			return voiceMessaging;
		}
		case 221: {
			return voiceMailNotify;
		}
		case 222: {
			return personalAssistant;
		}
		case 223: {
			return callScreening;
		}
		default: {
			return null;
		}
		}
	}

	public final boolean isEnabled(int code) {
		return getSettingByCode(code).enabled;
	}

	public final void setEnabled(int code, boolean enabled) {
		getSettingByCode(code).enabled = enabled;
	}

	public final boolean isDirty(int code) {
		return getSettingByCode(code).dirty;
	}

	public final void markDirty(int code) {
		getSettingByCode(code).dirty = true;
		// Code 214 (voiceManage) also flags 220 (voiceMessaging) and 221 (voiceMailNotify) as
		// dirty; no method here clears a dirty flag once set.
		if (code == 214) {
			getSettingByCode(220).dirty = true;
			getSettingByCode(221).dirty = true;
		}
	}

	public final Object getValue(int code) {
		return getSettingByCode(code).value;
	}

	/**
	 * The value is stored as a plain Object, so callers must cast it back to the type they stored.
	 */
	public final void setValue(int code, Object value) {
		getSettingByCode(code).value = value;
	}

	public final void setLicenses(final ArrayList<String> licenses) {
		this.licenses = licenses;
	}

	public final String getCallCenterLicense() {
		// Highest tier wins: Premium is checked, then Standard, then Basic, returning the licence
		// name itself or null when none is present.
		if (licenses.contains("Call Center - Premium")) {
			return "Call Center - Premium";
		} else if (licenses.contains("Call Center - Standard")) {
			return "Call Center - Standard";
		} else if (licenses.contains("Call Center - Basic")) {
			return "Call Center - Basic";
		} else {
			return null;
		}
	}

	public final String getBroadTouchMobileLicense() {
		// Client License 17 counts as the video tier; tiers are checked from video down to the
		// plain licence, and the result is a lowercase name, or null.
		if (licenses.contains("Client License 17")
				|| licenses
						.contains("BroadTouch Business Communicator Mobile - Video")) {
			return "broadtouch business communicator mobile - video";
		} else if (licenses
				.contains("BroadTouch Business Communicator Mobile - Audio")) {
			return "broadtouch business communicator mobile - audio";
		} else if (licenses.contains("BroadTouch Business Communicator Mobile")) {
			return "broadtouch business communicator mobile";
		} else {
			return null;
		}

	}

	public final String getBroadTouchTabletLicense() {
		// Checked from video down to the plain tablet licence; null when none is held.
		if (licenses.contains("BroadTouch Business Communicator Tablet - Video")) {
			return "broadtouch business communicator mobile - video";
		} else if (licenses
				.contains("BroadTouch Business Communicator Tablet - Audio")) {
			return "broadtouch business communicator mobile - audio";
		} else if (licenses.contains("BroadTouch Business Communicator Tablet")) {
			return "broadtouch business communicator mobile";
		} else {
			return null;
		}
	}

	public final String getCollaborateLicense() {
		// Video needs audio as well: audio plus video gives Collaborate-Video, audio alone gives
		// Collaborate-Audio, and video without audio falls to Collaborate-None.
		if (licenses.contains("Collaborate - Audio")) {
			if (licenses.contains("Collaborate - Video")) {
				return "Collaborate-Video";
			} else {
				return "Collaborate-Audio";
			}
		} else {
			return "Collaborate-None";
		}
	}

	public final boolean hasCollaborateSharing() {
		return licenses.contains("Collaborate - Sharing");
	}

	public final boolean hasBasicCallLogs() {
		return licenses.contains("Basic Call Logs");
	}

	public final boolean hasEnhancedCallLogs() {
		return licenses.contains("Enhanced Call Logs");
	}

	public final boolean hasVoicemailService() {
		return hasVoiceMessaging();
	}

	/**
	 * Either licence counts, so third-party voice mail support alone makes this true.
	 */
	public final boolean hasVoiceMessaging() {
		return licenses.contains("Voice Messaging User")
				|| licenses.contains("Third-Party Voice Mail Support");
	}

	@Override
	public final String toString() {
		// Lists only a subset of the features, and for most of them just the enabled flag; the
		// forwarding entries and remote office also show their value.
		return "CallSettingsData [dndEnable=" + doNotDisturb.enabled
				+ ", callFwdAlwaysEnable=" + callFwdAlways.enabled
				+ ", callFwdAlwaysTn=" + callFwdAlways.value
				+ ", callFwdNoAnswerEnable=" + callFwdNoAnswer.enabled + ", "
				+ "callFwdNoAnswerTn=" + callFwdNoAnswer.value
				+ ", callFwdBusyEnable=" + callFwdBusy.enabled
				+ ", callFwdBusyTn=" + callFwdBusy.value + ", "
				+ "callFwdNotReachableEnable=" + callFwdNotReachable.enabled
				+ ", callFwdNotReachableTn=" + callFwdNotReachable.value + ", "
				+ "remoteOfficeEnable=" + remoteOffice.enabled
				+ ", remoteOffice-Tn=" + remoteOffice.value
				+ ", hideNumber=" + hideNumber.enabled + ", "
				+ "voiceManageEnable=" + voiceManage.enabled
				+ ", voiceThirdPartyEnable=" + voiceThirdParty.enabled
				+ ", broadworksAnywhere=" + broadworksAnywhere.enabled
				+ ", broadworksMobility=" + broadworksMobility.enabled
				+ ", broadworksImrn="+broadworksImrn.enabled
				+ ", license19=" + license19.enabled
				+ " , personalAssistant=" + personalAssistant.enabled + "]";
	}

	/**
	 * Mutable holder with public fields that the outer class reads and writes directly; it is
	 * Serializable so the outer class can be serialised along with it.
	 */
	static final class FeatureSetting implements Serializable {
		public boolean enabled;
		public boolean dirty;
		public Object value;
	}

}
