/*
 * Holds one account's configuration as mutable fields with built-in defaults, filled through
 * setters and read through getters and derived predicates. Most setters store their argument as
 * given, but a few normalize it: the server domain and IM address are lower-cased, the conference
 * type is mapped to one of three labels, and the first weekday is stored minus one. Derived checks
 * combine fields, for example line and readiness checks that also require accountEnabled, and XMPP
 * options that also require xmppEnabled. The lower half adds setters and getters under the names
 * of config elements and screens, most of which write or read a field from the upper half, so one
 * field is often reachable through several names. setShowMyNumber also copies its value into the
 * CallSettings singleton.
 */
package com.belrito.android.common.config;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.xsilibrary.core.DirectoryType;

import java.util.ArrayList;
import java.util.List;

/**
 * Declared final, so no subclass can override the derived predicates. A fresh instance answers
 * every query from the initializers below until a setter runs.
 */
public final class AccountSettings {

	/**
	 * Read both by isIpv6Enabled and by isVoipEnabled, so one stored value answers two different
	 * questions.
	 */
	private boolean ipv6Enabled = true;
	/**
	 * Read both by isWifiOnly and by isCallsEnabled.
	 */
	private boolean wifiOnly = true;
	private boolean ringOnHold = true;
	private String protocol = "xmpp";
	/**
	 * Read by isHideNumber, isTypingEnabled and isTypingNotificationEnabled, so setHideNumber
	 * changes all three answers at once.
	 */
	private boolean hideNumber = false;
	private boolean sendReports = true;
	private boolean missedCallNotify = false;
	private boolean anonymousCalls = false;
	private String outboundProxy;
	private String registrar;
	private String domain;
	private String username;
	private String password;
	private String displayName;
	private String authUser;
	/**
	 * Also returned by getVoicemailNumber, and its emptiness decides isVoicemailSettingsEnabled.
	 */
	private String callerId;
	/**
	 * Also read by isPullCallEnabled.
	 */
	private boolean dialingEnabled = true;
	private boolean voipEnabled = true;
	private boolean transferEnabled = true;
	/**
	 * Compared ignoring case by isBlindOrFullTransfer and isTalkFirstOrFullTransfer; the default
	 * "full" satisfies both.
	 */
	private String transferMode = "full"; // blind / talk-first / full
	private boolean scfEnabled = false;
	private boolean scaEnabled = false;
	/**
	 * isDialable treats a null, empty or "sip:" prefix (any case) as no usable prefix.
	 */
	private String sipPrefix;
	private boolean conferenceEnabled = false;
	private boolean holdEnabled = false;
	private String fallbackDomain;
	private String proxyHost;
	/**
	 * Also read by isXsiEnabled.
	 */
	private boolean ipDialing = false;
	/**
	 * The only directory flag that defaults to true, so getAccountScopes on a fresh instance
	 * returns just ENTERPRISE.
	 */
	private boolean enterpriseEnabled = true;
	private boolean enterpriseCommonEnabled = false;
	private boolean personalEnabled = false;
	private boolean groupCommonEnabled = false;
	private int mtuSize = 1500;
	private int retryCount = 3;
	private boolean sortOrderVisible = false;
	private String defaultSortOrder = "first";
	private boolean displayNameOrderVisible = false;
	private String defaultDisplayNameOrder = "first";
	/**
	 * Backs setShortNamesVisible, isShortNamesVisible and isShortNameOrderEditable, all of which
	 * share this one field.
	 */
	private boolean contactsSynced = false;
	/**
	 * Also returned by getShortNameOrder.
	 */
	private String nameFormat = "fullname";
	/**
	 * Only the exact lower-case value "automatic" makes isCodecAutomatic true, and through it
	 * isDisplayNameLookupEnabled.
	 */
	private String codecMode = "automatic";
	/**
	 * Consulted only when a non-empty trusted list exists and the number matched no entry of it.
	 */
	private boolean emergencyAllowed = true;
	/**
	 * Null until setTrustedNumbers runs. The list is stored as passed, and entries are compared as
	 * stored, without separator stripping.
	 */
	private ArrayList<String> trustedNumbers;
	private ArrayList<String> blockedNumbers;
	private ArrayList<String> allowedNumbers;
	/**
	 * Null until set. isDndActive treats null and empty alike as DND off.
	 */
	private String dndMode;
	/**
	 * Also returned by getEmergencyDialerType.
	 */
	private String forwardTarget;
	private String keepAliveHost;
	private String proxyAddress;
	private int serverPort;
	private boolean sipEnabled;
	private String contactAddress;
	private String transportHost;
	private int defaultPort;
	private int keepAliveInterval;
	private String proxyUri;
	private String transportType = "udp";
	private boolean autoRegister = false;
	private String realm;
	private String imAddress;
	private String imDomain;
	private boolean imEnabled;
	private int xmppPort = 5222;
	private String imServer;
	private String xmppResource = "";
	private boolean readReceipts = false;
	private String presenceNote;
	private boolean typingNotify = false;
	private boolean deliveryReceipts = true;
	private boolean offlineStore = true;
	private boolean imNotify = true;
	private int sessionLimit;
	private int maxSessions = 10;
	private boolean xmppEnabled = true;
	private boolean xmppAutoConnect = true;
	private boolean xmppAlways = false;
	private boolean xmppRoster = true;
	private boolean xmppPresence = false;
	/**
	 * isAudioMedia compares case-sensitively, so "Audio" counts as non-audio, and
	 * canSeeMyRoomVideo then returns true.
	 */
	private String mediaType = "audio";
	/**
	 * The initializer "meetme" is not one of the labels setConferenceType produces ("UVS",
	 * "Meet-me", "Other"). getMyRoomType returns "meetme" until the setter runs once.
	 */
	private String conferenceType = "meetme";
	/**
	 * The empty default makes isMyRoomBridgeEnabled false until a non-empty id is set.
	 */
	private String conferenceId = "";
	private String roomName = "MyRoom";
	private boolean meetmeEnabled = false;
	private boolean meetmeActive = false;
	private String conferenceHost;
	private String conferenceUrl;
	/**
	 * Also read by isCallCenterEnabled.
	 */
	private boolean recordingEnabled = false;
	private boolean reconnectEnabled = false;
	private int expirySeconds = 900;
	private boolean sessionTimerEnabled = false;
	private boolean debugLogging = false;
	private String videoMode = "always";
	/**
	 * Null until set. Both isCsFirst and isVoipOnly then return false, because equalsIgnoreCase
	 * with null yields false.
	 */
	private String callRoutingMode;
	private boolean redialEnabled = false;
	private String userAgent;
	private long lastUpdateTime;
	private boolean pickupEnabled = false;
	private boolean transferAttended = true;
	private boolean dialerEnabled = true;
	private boolean historyEnabled = true;
	private boolean faxEnabled = true;
	private boolean dtmfEnabled = true;
	private boolean muteEnabled = true;
	private boolean recordEnabled = false;
	private boolean speedDial = false;
	private boolean callerIdBlock = false;
	private boolean secureCalls = true;
	private boolean autoHold = true;
	private boolean autoTransfer = true;
	private boolean bargeIn = true;
	private boolean whisper = true;
	private boolean monitor = true;
	private boolean paging = true;
	private boolean intercom = true;
	private boolean callBack = true;
	private boolean lockedSettings = false;
	private boolean showMyNumber = true;
	private boolean webRtc = true;
	private boolean chatEnabled = true;
	private boolean fileShare = true;
	private boolean groupChat = true;
	private boolean presenceAlerts = true;
	private boolean sipMessage = true;
	private boolean presenceSupported = false;
	private boolean subscribeEnabled = true;
	private boolean pushNotify = true;
	private boolean silentMode = false;
	private boolean vibrateMode = false;
	private boolean fallbackEnabled = false;
	private boolean ringAllow = true;
	private String declineMode = "decline_false";
	/**
	 * Starts at 1, and markRegistered moves it to 2. No method in this class lowers it again.
	 */
	private int registerState = 1;
	private boolean retryOnFail = false;
	private boolean sendLocation = false;
	private boolean sessionTrack = false;
	/**
	 * Also read by isVoipModeSwitchable and isVoipModeSwitchEnabled.
	 */
	private boolean tlsEnabled = false;
	private boolean srtpRequired = false;
	private String registrationMode = "always-on";
	private boolean bridgeEnabled = false;
	/**
	 * Together with bridgeCode, the empty default keeps isUmsEnabled false until either one is set
	 * to a non-empty value.
	 */
	private String bridgeNumber = "";
	private String bridgeCode = "";
	private String bridgeName = "";
	private boolean bridgeActive = true;
	/**
	 * The initializer 7 is returned as is, but any value passed to setFirstWeekday is stored one
	 * lower. getChatHistoryRetention returns this same field.
	 */
	private int firstWeekday = 7;
	/**
	 * Also returned by getDefaultSearchFilter.
	 */
	private String ringtone;
	private String voicemailUri;
	private String serviceUri;
	private String serviceName;
	private boolean tlsOnly = false;
	private boolean dtlsEnabled = false;
	private boolean dnsSrv = false;
	private boolean ipsecEnabled = false;
	private boolean presenceEnabled;
	private String sipsHost = "";
	private boolean sipsEnabled = false;
	/**
	 * Also read by isWelcomeScreenEnabled.
	 */
	private boolean pushEnabled;
	private boolean secureTransport = false;
	private boolean srtpEnabled = false;
	/**
	 * Null until setServerDomain runs, and lower-cased after that. getInitialTab returns the same
	 * value.
	 */
	private String serverDomain;
	/**
	 * Null until set. getTabs returns the same list reference.
	 */
	private ArrayList<PrioritizedEntry> callForwardRules;
	/**
	 * Gates hasLines and isAccountReady, and is returned directly by isMobilityEnabled.
	 */
	private boolean accountEnabled = false;
	private boolean accountReady = false;
	/**
	 * Never null, since it is created here and only appended to. getTestNumbers exposes this same
	 * list.
	 */
	private ArrayList<StringPair> lines = new ArrayList<>();
	/**
	 * Also returned by getScreenShareInstructionsUrl, and its emptiness decides
	 * isScreenShareInstructionsEnabled.
	 */
	private String displayText = "";
	/**
	 * Besides its own getter, it acts as a gate inside isCallbackEnabled and is returned by
	 * isDirectorySearchEnabled.
	 */
	private boolean voicemailEnabled = true;
	private boolean callbackEnabled = true;
	private boolean mwiEnabled = true;
	private boolean blfEnabled = false;
	private boolean ccEnabled = true;
	private boolean notifyEnabled = true;
	private boolean parkEnabled = true;
	private boolean lineStatusEnabled = true;
	private boolean mobileNotify = true;
	private boolean ipv4Only = false;
	private boolean keepAliveEnabled = false;
	private boolean rtpPriority = false;
	private boolean ringbackEnabled = true;
	private boolean sendDtmf = false;
	/**
	 * The default "ott" matches neither "mno_scf" nor "mno_sca", so both service checks start out
	 * false.
	 */
	private String serviceMode = "ott";
	private String carrierCode = "";
	private String carrierToken = "";
	private int pollInterval = 10000;
	private int roomMaxUsers = 1;
	private int roomMinUsers = 1;
	private boolean roomLocked = false;
	private boolean roomRecord = false;
	private boolean uvsEnabled = false;

	public boolean hasLines() {
		// True only if the account flag is on and at least one line was added. Lines added while
		// the account is disabled stay stored but are not reported.
		return accountEnabled && !lines.isEmpty();
	}

	public boolean hasDisplayText() {
		// TextUtils.isEmpty treats null and "" alike, so a null text counts as absent.
		return !TextUtils.isEmpty(displayText);
	}

	public String getDisplayText() {
		return displayText;
	}

	public void setDisplayText(String text) {
		displayText = text;
	}

	public void setAccountEnabled(boolean enabled) {
		accountEnabled = enabled;
	}

	public boolean isAccountReady() {
		// Both flags must be set, so setAccountReady(true) has no visible effect while
		// accountEnabled is false.
		return accountEnabled && accountReady;
	}

	public void setAccountReady(boolean ready) {
		accountReady = ready;
	}

	public void addLine(StringPair line) {
		// Appends without checking for duplicates or null, so the same pair can appear more than
		// once.
		lines.add(line);
	}

	public ArrayList<StringPair> getLines() {
		// Returns the live list rather than a copy, so callers' changes show up in hasLines and
		// getTestNumbers.
		return lines;
	}

	public boolean isPushEnabled() {
		return pushEnabled;
	}

	public void setPushEnabled(boolean pushEnabled) {
		this.pushEnabled = pushEnabled;
	}

	public boolean isSecureTransport() {
		return secureTransport;
	}

	public void setSecureTransport(boolean secureTransport) {
		this.secureTransport = secureTransport;
	}

	public boolean isSrtpEnabled() {
		return srtpEnabled;
	}

	public void setSrtpEnabled(boolean srtpEnabled) {
		this.srtpEnabled = srtpEnabled;
	}

	public String getServerDomain() {
		return serverDomain;
	}

	public void setServerDomain(String serverDomain) {
		// Lower-cases before storing, for example "Example.ORG" becomes "example.org". A null
		// argument throws NullPointerException here.
		this.serverDomain = serverDomain.toLowerCase();
	}

	public ArrayList<PrioritizedEntry> getCallForwardRules() {
		return callForwardRules;
	}

	public void setCallForwardRules(ArrayList<PrioritizedEntry> callForwardRules) {
		this.callForwardRules = callForwardRules;
	}

	public boolean isVoicemailEnabled() {
		return voicemailEnabled;
	}

	public void setVoicemailEnabled(boolean voicemailEnabled) {
		this.voicemailEnabled = voicemailEnabled;
	}

	public boolean isCallbackEnabled() {
		// Voicemail acts as a gate: with voicemailEnabled false this returns false whatever
		// callbackEnabled holds. isServerSearchEnabled reads callbackEnabled without that gate.
		return callbackEnabled && voicemailEnabled;
	}

	public void setCallbackEnabled(boolean callbackEnabled) {
		this.callbackEnabled = callbackEnabled;
	}

	public boolean isPresenceSupported() {
		return presenceSupported;
	}

	public void setPresenceSupported(boolean presenceSupported) {
		this.presenceSupported = presenceSupported;
	}

	public boolean isMwiEnabled() {
		return mwiEnabled;
	}

	public void setMwiEnabled(boolean mwiEnabled) {
		this.mwiEnabled = mwiEnabled;
	}

	public boolean isBlfEnabled() {
		return blfEnabled;
	}

	public void setBlfEnabled(boolean blfEnabled) {
		this.blfEnabled = blfEnabled;
	}

	public boolean isCcEnabled() {
		return ccEnabled;
	}

	public void setCcEnabled(boolean ccEnabled) {
		this.ccEnabled = ccEnabled;
	}

	public boolean isNotifyEnabled() {
		return notifyEnabled;
	}

	public void setNotifyEnabled(boolean notifyEnabled) {
		this.notifyEnabled = notifyEnabled;
	}

	public boolean isSubscribeEnabled() {
		return subscribeEnabled;
	}

	public void setSubscribeEnabled(boolean subscribeEnabled) {
		this.subscribeEnabled = subscribeEnabled;
	}

	public boolean isParkEnabled() {
		return parkEnabled;
	}

	public void setParkEnabled(boolean parkEnabled) {
		this.parkEnabled = parkEnabled;
	}

	public boolean isTransferAttended() {
		return transferAttended;
	}

	public void setTransferAttended(boolean transferAttended) {
		this.transferAttended = transferAttended;
	}

	public boolean isPushNotify() {
		return pushNotify;
	}

	public void setPushNotify(boolean pushNotify) {
		this.pushNotify = pushNotify;
	}

	public boolean isDialerEnabled() {
		return dialerEnabled;
	}

	public void setDialerEnabled(boolean dialerEnabled) {
		this.dialerEnabled = dialerEnabled;
	}

	public boolean isHistoryEnabled() {
		return historyEnabled;
	}

	public void setHistoryEnabled(boolean historyEnabled) {
		this.historyEnabled = historyEnabled;
	}

	public int getPollInterval() {
		return pollInterval;
	}

	public void setPollInterval(int pollInterval) {
		this.pollInterval = pollInterval;
	}

	public boolean isSilentMode() {
		return silentMode;
	}

	public void setSilentMode(boolean silentMode) {
		this.silentMode = silentMode;
	}

	public boolean isVibrateMode() {
		return vibrateMode;
	}

	public void setVibrateMode(boolean vibrateMode) {
		this.vibrateMode = vibrateMode;
	}

	public boolean isFaxEnabled() {
		return faxEnabled;
	}

	public void setFaxEnabled(boolean faxEnabled) {
		this.faxEnabled = faxEnabled;
	}

	public boolean isDtmfEnabled() {
		return dtmfEnabled;
	}

	public void setDtmfEnabled(boolean dtmfEnabled) {
		this.dtmfEnabled = dtmfEnabled;
	}

	public boolean isMuteEnabled() {
		return muteEnabled;
	}

	public void setMuteEnabled(boolean muteEnabled) {
		this.muteEnabled = muteEnabled;
	}

	public boolean isRecordEnabled() {
		return recordEnabled;
	}

	public void setRecordEnabled(boolean recordEnabled) {
		this.recordEnabled = recordEnabled;
	}

	public boolean isSpeedDial() {
		return speedDial;
	}

	public void setSpeedDial(boolean speedDial) {
		this.speedDial = speedDial;
	}

	public boolean isCallerIdBlock() {
		return callerIdBlock;
	}

	public void setCallerIdBlock(boolean callerIdBlock) {
		this.callerIdBlock = callerIdBlock;
	}

	public boolean isLineStatusEnabled() {
		return lineStatusEnabled;
	}

	public void setLineStatusEnabled(boolean lineStatusEnabled) {
		this.lineStatusEnabled = lineStatusEnabled;
	}

	public boolean isSecureCalls() {
		return secureCalls;
	}

	public void setSecureCalls(boolean secureCalls) {
		this.secureCalls = secureCalls;
	}

	public boolean isLockedSettings() {
		return lockedSettings;
	}

	public void setLockedSettings(boolean lockedSettings) {
		this.lockedSettings = lockedSettings;
	}

	public boolean isShowMyNumber() {
		return showMyNumber;
	}

	public void setShowMyNumber(boolean showMyNumber) {
		this.showMyNumber = showMyNumber;
		// Also pushes the value into the CallSettings singleton. Both places therefore change
		// together only when this setter (or setMyTelephoneNumber) is used.
		CallSettings.getInstance().setMyTelephoneNumberShown(showMyNumber);
	}

	public boolean isAutoHold() {
		return autoHold;
	}

	public void setAutoHold(boolean autoHold) {
		this.autoHold = autoHold;
	}

	public boolean isAutoTransfer() {
		return autoTransfer;
	}

	public void setAutoTransfer(boolean autoTransfer) {
		this.autoTransfer = autoTransfer;
	}

	public boolean isBargeIn() {
		return bargeIn;
	}

	public void setBargeIn(boolean bargeIn) {
		this.bargeIn = bargeIn;
	}

	public boolean isWhisper() {
		return whisper;
	}

	public void setWhisper(boolean whisper) {
		this.whisper = whisper;
	}

	public boolean isMonitor() {
		return monitor;
	}

	public void setMonitor(boolean monitor) {
		this.monitor = monitor;
	}

	public boolean isPaging() {
		return paging;
	}

	public void setPaging(boolean paging) {
		this.paging = paging;
	}

	public boolean isIntercom() {
		return intercom;
	}

	public void setIntercom(boolean intercom) {
		this.intercom = intercom;
	}

	public boolean isCallBack() {
		return callBack;
	}

	public void setCallBack(boolean callBack) {
		this.callBack = callBack;
	}

	public boolean isRingbackEnabled() {
		return ringbackEnabled;
	}

	public void setRingbackEnabled(boolean ringbackEnabled) {
		this.ringbackEnabled = ringbackEnabled;
	}

	public boolean isSendDtmf() {
		return sendDtmf;
	}

	public void setSendDtmf(boolean sendDtmf) {
		this.sendDtmf = sendDtmf;
	}

	public boolean isServiceScf() {
		// The literal comes first, so a null serviceMode gives false instead of throwing. The
		// comparison is case-sensitive.
		return "mno_scf".equals(serviceMode);
	}

	public boolean isServiceSca() {
		// Same rule as isServiceScf, for the "mno_sca" value. The two checks cannot both be true
		// at once.
		return "mno_sca".equals(serviceMode);
	}

	public void setServiceMode(String serviceMode) {
		this.serviceMode = serviceMode;
	}

	public String getCarrierCode() {
		return carrierCode;
	}

	public void setCarrierCode(String carrierCode) {
		this.carrierCode = carrierCode;
	}

	public String getCarrierToken() {
		return carrierToken;
	}

	public void setCarrierToken(String carrierToken) {
		this.carrierToken = carrierToken;
	}

	public boolean isWebRtc() {
		return webRtc;
	}

	public void setWebRtc(boolean webRtc) {
		this.webRtc = webRtc;
	}

	public boolean isChatEnabled() {
		return chatEnabled;
	}

	public void setChatEnabled(boolean chatEnabled) {
		this.chatEnabled = chatEnabled;
	}

	public boolean isFileShare() {
		return fileShare;
	}

	public void setFileShare(boolean fileShare) {
		this.fileShare = fileShare;
	}

	public boolean isGroupChat() {
		return groupChat;
	}

	public void setGroupChat(boolean groupChat) {
		this.groupChat = groupChat;
	}

	public boolean isPresenceAlerts() {
		return presenceAlerts;
	}

	public void setPresenceAlerts(boolean presenceAlerts) {
		this.presenceAlerts = presenceAlerts;
	}

	public boolean isSipMessage() {
		return sipMessage;
	}

	public void setSipMessage(boolean sipMessage) {
		this.sipMessage = sipMessage;
	}

	public boolean isMobileNotify() {
		return mobileNotify;
	}

	public void setMobileNotify(boolean mobileNotify) {
		this.mobileNotify = mobileNotify;
	}

	public void setBlockedNumbers(ArrayList<String> blockedNumbers) {
		this.blockedNumbers = blockedNumbers;
	}

	public void setAllowedNumbers(ArrayList<String> allowedNumbers) {
		this.allowedNumbers = allowedNumbers;
	}

	public boolean isIpDialing() {
		return ipDialing;
	}

	public void setIpDialing(boolean ipDialing) {
		this.ipDialing = ipDialing;
	}

	public void setEnterpriseEnabled(boolean enterpriseEnabled) {
		this.enterpriseEnabled = enterpriseEnabled;
	}

	public void setEnterpriseCommonEnabled(boolean enterpriseCommonEnabled) {
		this.enterpriseCommonEnabled = enterpriseCommonEnabled;
	}

	public void setPersonalEnabled(boolean personalEnabled) {
		this.personalEnabled = personalEnabled;
	}

	public void setGroupCommonEnabled(boolean groupCommonEnabled) {
		this.groupCommonEnabled = groupCommonEnabled;
	}

	public List<DirectoryType> getAccountScopes() {
		List<DirectoryType> scopes = new ArrayList<>();
		// Builds a new list on each call, in a fixed order: ENTERPRISE, PERSONAL,
		// ENTERPRISE_COMMON, GROUP_COMMON. For example, enterprise off with personal and
		// group-common on gives [PERSONAL, GROUP_COMMON]. With all four off the list is empty, not
		// null.
		if (enterpriseEnabled) scopes.add(DirectoryType.ENTERPRISE);
		if (personalEnabled) scopes.add(DirectoryType.PERSONAL);
		if (enterpriseCommonEnabled) scopes.add(DirectoryType.ENTERPRISE_COMMON);
		if (groupCommonEnabled) scopes.add(DirectoryType.GROUP_COMMON);
		return scopes;
	}

	public int getMtuSize() {
		return mtuSize;
	}

	public void setMtuSize(int mtuSize) {
		this.mtuSize = mtuSize;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	public boolean isSortOrderVisible() {
		return sortOrderVisible;
	}

	public void setSortOrderVisible(boolean sortOrderVisible) {
		this.sortOrderVisible = sortOrderVisible;
	}

	public String getDefaultSortOrder() {
		return defaultSortOrder;
	}

	public void setDefaultSortOrder(String defaultSortOrder) {
		this.defaultSortOrder = defaultSortOrder;
	}

	public boolean isDisplayNameOrderVisible() {
		return displayNameOrderVisible;
	}

	public void setDisplayNameOrderVisible(boolean displayNameOrderVisible) {
		this.displayNameOrderVisible = displayNameOrderVisible;
	}

	public String getDefaultDisplayNameOrder() {
		return defaultDisplayNameOrder;
	}

	public void setDefaultDisplayNameOrder(String defaultDisplayNameOrder) {
		this.defaultDisplayNameOrder = defaultDisplayNameOrder;
	}

	public boolean isShortNamesVisible() {
		// Reads contactsSynced, the same field setShortNamesVisible writes and
		// isShortNameOrderEditable returns.
		return contactsSynced;
	}

	public void setShortNamesVisible(boolean shortNamesVisible) {
		this.contactsSynced = shortNamesVisible;
	}

	public String getNameFormat() {
		return nameFormat;
	}

	public void setNameFormat(String nameFormat) {
		this.nameFormat = nameFormat;
	}

	public boolean isCodecAutomatic() {
		// Null-safe because the literal comes first. The default "automatic" makes this true on a
		// fresh instance.
		return "automatic".equals(codecMode);
	}

	public void setCodecMode(String codecMode) {
		this.codecMode = codecMode;
	}

	public void setEmergencyAllowed(boolean emergencyAllowed) {
		this.emergencyAllowed = emergencyAllowed;
	}

	public boolean matchesTrustedNumber(String number) {
		// With no number or no trusted list, only the emergency check decides, and
		// emergencyAllowed is not consulted on this path.
		if (TextUtils.isEmpty(number) || trustedNumbers == null || trustedNumbers.isEmpty()) {
			return PhoneNumberUtils.isEmergencyNumber(number);
		}
		// Separators are stripped from the dialed number only, so "555-0100" matches a trusted
		// entry "5550100". A trusted entry stored as "555-0100" would not match.
		String clean = PhoneNumberUtils.stripSeparators(number);
		// The first case-insensitive match returns true at once, and the list order does not
		// matter.
		for (String trusted : trustedNumbers) {
			if (clean.equalsIgnoreCase(trusted)) return true;
		}
		// Reached only when a trusted list exists and nothing matched. Here a known emergency
		// number counts only while emergencyAllowed is true.
		return emergencyAllowed && PhoneNumberUtils.isEmergencyNumber(number);
	}

	public void setTrustedNumbers(ArrayList<String> trustedNumbers) {
		this.trustedNumbers = trustedNumbers;
	}

	public boolean isDndActive(boolean mode) {
		// Null or empty mode means DND is off.
		if (TextUtils.isEmpty(dndMode)) return false;
		// The comparisons are case-sensitive, so "Always" is not treated as "always" and falls
		// through to the one-time check.
		if ("always".equals(dndMode)) return true;
		// In "one-time" mode DND is active only when the caller passes false. For example,
		// isDndActive(false) gives true and isDndActive(true) gives false. Any other mode string
		// gives false.
		return "one-time".equals(dndMode) && !mode;
	}

	public String getForwardTarget() {
		return forwardTarget;
	}

	public void setDndMode(String dndMode) {
		this.dndMode = dndMode;
	}

	public void setForwardTarget(String forwardTarget) {
		this.forwardTarget = forwardTarget;
	}

	public void setKeepAliveHost(String keepAliveHost) {
		this.keepAliveHost = keepAliveHost;
	}

	public void setProxyAddress(String proxyAddress) {
		this.proxyAddress = proxyAddress;
	}

	public void setServerPort(int port) {
		this.serverPort = port;
	}

	public void setSipEnabled(boolean sipEnabled) {
		this.sipEnabled = sipEnabled;
	}

	public void setContactAddress(String contactAddress) {
		this.contactAddress = contactAddress;
	}

	public void setTransportHost(String transportHost) {
		this.transportHost = transportHost;
	}

	public void resetDefaultPort() {
		// Sets defaultPort to 5060 whatever it held before. No other method in this class writes
		// defaultPort.
		this.defaultPort = 5060;
	}

	public void setKeepAliveInterval(int interval) {
		this.keepAliveInterval = interval;
	}

	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	public void setTransportType(String transportType) {
		this.transportType = transportType;
	}

	public void setAutoRegister(boolean autoRegister) {
		this.autoRegister = autoRegister;
	}

	public void setProxyUri(String proxyUri) {
		this.proxyUri = proxyUri;
	}

	public void setRealm(String realm) {
		this.realm = realm;
	}

	public void setIpv6Enabled(boolean ipv6Enabled) {
		this.ipv6Enabled = ipv6Enabled;
	}

	public void setWifiOnly(boolean wifiOnly) {
		this.wifiOnly = wifiOnly;
	}

	public void setDialingEnabled(boolean dialingEnabled) {
		this.dialingEnabled = dialingEnabled;
	}

	public void setRingOnHold(boolean ringOnHold) {
		this.ringOnHold = ringOnHold;
	}

	public void setHideNumber(boolean hideNumber) {
		this.hideNumber = hideNumber;
	}

	public void setSendReports(boolean sendReports) {
		this.sendReports = sendReports;
	}

	public void setMissedCallNotify(boolean missedCallNotify) {
		this.missedCallNotify = missedCallNotify;
	}

	public void setAnonymousCalls(boolean anonymousCalls) {
		this.anonymousCalls = anonymousCalls;
	}

	public void setOutboundProxy(String outboundProxy) {
		this.outboundProxy = outboundProxy;
	}

	public void setRegistrar(String registrar) {
		this.registrar = registrar;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setAuthUser(String authUser) {
		this.authUser = authUser;
	}

	public void setCallerId(String callerId) {
		this.callerId = callerId;
	}

	public void setTransferEnabled(boolean transferEnabled) {
		this.transferEnabled = transferEnabled;
	}

	public void setTransferMode(String transferMode) {
		this.transferMode = transferMode;
	}

	public void setScfEnabled(boolean scfEnabled) {
		this.scfEnabled = scfEnabled;
	}

	public void setScaEnabled(boolean scaEnabled) {
		this.scaEnabled = scaEnabled;
	}

	public void setSipPrefix(String sipPrefix) {
		this.sipPrefix = sipPrefix;
	}

	public String getProxyHost() {
		return proxyHost;
	}

	public String getProxyUri() {
		return proxyUri;
	}

	public boolean isIpv6Enabled() {
		return ipv6Enabled;
	}

	public boolean isWifiOnly() {
		return wifiOnly;
	}

	public boolean isDialingEnabled() {
		return dialingEnabled;
	}

	public boolean isRingOnHold() {
		return ringOnHold;
	}

	public boolean isHideNumber() {
		return hideNumber;
	}

	public boolean isSendReports() {
		return sendReports;
	}

	public boolean isMissedCallNotify() {
		return missedCallNotify;
	}

	public String getUsername() {
		return username;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getAuthUser() {
		return authUser;
	}

	public String getCallerId() {
		return callerId;
	}

	public boolean isTransferEnabled() {
		return transferEnabled;
	}

	public boolean isBlindOrFullTransfer() {
		// Requires transferEnabled, then accepts "blind" or "full" in any case. For example,
		// "Blind" gives true here and false in isTalkFirstOrFullTransfer, while "full" gives true
		// in both.
		return transferEnabled && ("blind".equalsIgnoreCase(transferMode) || "full".equalsIgnoreCase(transferMode));
	}

	public boolean isTalkFirstOrFullTransfer() {
		// Counterpart of isBlindOrFullTransfer for "talk-first". It uses the same transferEnabled
		// gate and the same case-insensitive comparison.
		return transferEnabled && ("talk-first".equalsIgnoreCase(transferMode) || "full".equalsIgnoreCase(transferMode));
	}

	public boolean isScfEnabled() {
		return scfEnabled;
	}

	public boolean isScaEnabled() {
		return scaEnabled;
	}

	public boolean isConferenceEnabled() {
		return conferenceEnabled;
	}

	public void setConferenceEnabled(boolean conferenceEnabled) {
		this.conferenceEnabled = conferenceEnabled;
	}

	public boolean isHoldEnabled() {
		return holdEnabled;
	}

	public void setHoldEnabled(boolean holdEnabled) {
		this.holdEnabled = holdEnabled;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public boolean isIpv4Only() {
		return ipv4Only;
	}

	public void setIpv4Only(boolean ipv4Only) {
		this.ipv4Only = ipv4Only;
	}

	public boolean isKeepAliveEnabled() {
		return keepAliveEnabled;
	}

	public void setKeepAliveEnabled(boolean keepAliveEnabled) {
		this.keepAliveEnabled = keepAliveEnabled;
	}

	public boolean isRtpPriority() {
		return rtpPriority;
	}

	public void setRtpPriority(boolean rtpPriority) {
		this.rtpPriority = rtpPriority;
	}

	public boolean hasCredentials() {
		// Both username and password must be non-null and non-empty.
		return !TextUtils.isEmpty(username) && !TextUtils.isEmpty(password);
	}

	public boolean hasImCredentials() {
		// Requires both the IM address and the IM domain. imServer is not consulted here.
		return !TextUtils.isEmpty(imAddress) && !TextUtils.isEmpty(imDomain);
	}

	public void setImAddress(String imAddress) {
		// Null or empty input is ignored, so the previous address stays in place and this setter
		// cannot clear it. Any other value is stored lower-cased.
		if (!TextUtils.isEmpty(imAddress)) {
			this.imAddress = imAddress.toLowerCase();
		}
	}

	public void setImDomain(String imDomain) {
		this.imDomain = imDomain;
	}

	// Completes the IM address from the new server, or the server from the address, when one side is missing
	public void setImServerUpdatingAddress(String newServer) {
		// The new server is stored first and unconditionally, even when null or empty. The last
		// branch below may then overwrite it.
		imServer = newServer;
		String userPart = null;
		String domainPart = null;

		if (imAddress != null) {
			int atIndex = imAddress.lastIndexOf("@");
			// The user part is everything before the last '@'. If there is no '@', or the '@' is
			// the first character, the user part becomes "" rather than null; it stays null only
			// when there is no address.
			userPart = (atIndex > 0) ? imAddress.substring(0, atIndex) : "";
		}

		if (imAddress != null) {
			int atIndex = imAddress.lastIndexOf("@");
			// With no '@', atIndex is -1 and splitPoint is 0, so the whole address becomes the
			// domain candidate.
			int splitPoint = atIndex + 1;

			if (splitPoint <= imAddress.length()) {
				int slashIndex = imAddress.indexOf("/");
				if (slashIndex > 0 && slashIndex > atIndex) {
					domainPart = imAddress.substring(splitPoint, slashIndex);
				} else {
					// Without a qualifying slash the domain runs to the end. For example, "bob"
					// with no '@' gives the domain "bob".
					domainPart = imAddress.substring(splitPoint);
				}
			} else {
				domainPart = "";
			}
		}

		if (!TextUtils.isEmpty(newServer)) {
			if (TextUtils.isEmpty(userPart) && domainPart != null) {
				imAddress = domainPart + "@" + newServer;
			}
		} else if (!TextUtils.isEmpty(userPart)) {
			imServer = domainPart;
		}
	}

	public void setXmppResource(String xmppResource) {
		this.xmppResource = xmppResource;
	}

	public void setReadReceipts(boolean readReceipts) {
		this.readReceipts = readReceipts;
	}

	public void setPresenceNote(String presenceNote) {
		this.presenceNote = presenceNote;
	}

	public void setTypingNotify(boolean typingNotify) {
		this.typingNotify = typingNotify;
	}

	public void setDeliveryReceipts(boolean deliveryReceipts) {
		this.deliveryReceipts = deliveryReceipts;
	}

	public void setOfflineStore(boolean offlineStore) {
		this.offlineStore = offlineStore;
	}

	public void setImNotify(boolean imNotify) {
		this.imNotify = imNotify;
	}

	public boolean isRetryOnFail() {
		return retryOnFail;
	}

	public void setRetryOnFail(boolean retryOnFail) {
		this.retryOnFail = retryOnFail;
	}

	public boolean isSendLocation() {
		return sendLocation;
	}

	public void setSendLocation(boolean sendLocation) {
		this.sendLocation = sendLocation;
	}

	public void setSessionTrack(boolean sessionTrack) {
		this.sessionTrack = sessionTrack;
	}

	public void setSessionLimit(int sessionLimit) {
		this.sessionLimit = sessionLimit;
	}

	public String getImAddress() {
		return imAddress;
	}

	public String getImDomain() {
		return imDomain;
	}

	public int getXmppPort() {
		return xmppPort;
	}

	public String getImServer() {
		return imServer;
	}

	public String getXmppResource() {
		return xmppResource;
	}

	public boolean isReadReceipts() {
		return readReceipts;
	}

	public String getPresenceNote() {
		return presenceNote;
	}

	public boolean isTypingNotify() {
		return typingNotify;
	}

	public boolean isDeliveryReceipts() {
		return deliveryReceipts;
	}

	public boolean isOfflineStore() {
		return offlineStore;
	}

	public boolean isImNotify() {
		return imNotify;
	}

	public boolean isDialable() {
		// && binds tighter than ||, so this needs voipEnabled plus either a "UVS" conference type
		// or a prefix that is non-empty and not "sip:". For example, type "Other" with prefix
		// "tel:" gives true, and with prefix "SIP:" gives false.
		return voipEnabled && ("UVS".equalsIgnoreCase(conferenceType) || !TextUtils.isEmpty(sipPrefix) && !"sip:".equalsIgnoreCase(sipPrefix));
	}

	public boolean isImEnabled() {
		return imEnabled;
	}

	public void setImEnabled(boolean imEnabled) {
		this.imEnabled = imEnabled;
	}

	public boolean isXmppEnabled() {
		return xmppEnabled;
	}

	public void setXmppEnabled(boolean xmppEnabled) {
		this.xmppEnabled = xmppEnabled;
	}

	public boolean isXmppAutoConnect() {
		// Requires xmppEnabled as well, so turning XMPP off also makes isMyRoomEnabled and
		// canCallMyRoom false.
		return xmppAutoConnect && xmppEnabled;
	}

	public void setXmppAutoConnect(boolean xmppAutoConnect) {
		this.xmppAutoConnect = xmppAutoConnect;
	}

	public int getMaxSessions() {
		return maxSessions;
	}

	public void setMaxSessions(int maxSessions) {
		this.maxSessions = maxSessions;
	}

	public boolean isXmppAlways() {
		// Requires xmppEnabled as well. isChatRoomSearchEnabled inherits this gate.
		return xmppAlways && xmppEnabled;
	}

	public void setXmppAlways(boolean xmppAlways) {
		this.xmppAlways = xmppAlways;
	}

	public void setXmppRoster(boolean xmppRoster) {
		this.xmppRoster = xmppRoster;
	}

	public boolean isXmppPresence() {
		return xmppPresence;
	}

	public void setXmppPresence(boolean xmppPresence) {
		this.xmppPresence = xmppPresence;
	}

	public boolean isAudioMedia() {
		// Case-sensitive, and null-safe because the literal comes first.
		return "audio".equals(mediaType);
	}

	public void setMediaType(String mediaType) {
		this.mediaType = mediaType;
	}

	public String getConferenceType() {
		return conferenceType;
	}

	public void setConferenceType(String type) {
		// Normalizes the input ignoring case: "uvs" becomes "UVS" and "MEETME" becomes "Meet-me".
		// Null and every other value become "Other", so after this call isDialable's "UVS" check
		// sees only these three labels.
		if ("UVS".equalsIgnoreCase(type)) {
			this.conferenceType = "UVS";
		} else if ("meetme".equalsIgnoreCase(type)) {
			this.conferenceType = "Meet-me";
		} else {
			this.conferenceType = "Other";
		}
	}

	public String getConferenceId() {
		return conferenceId;
	}

	public void setConferenceId(String conferenceId) {
		this.conferenceId = conferenceId;
	}

	public String getRoomName() {
		return roomName;
	}

	public void setRoomName(String roomName) {
		this.roomName = roomName;
	}

	public boolean isMeetmeEnabled() {
		return meetmeEnabled;
	}

	public void setMeetmeEnabled(boolean meetmeEnabled) {
		this.meetmeEnabled = meetmeEnabled;
	}

	public String getConferenceHost() {
		return conferenceHost;
	}

	public void setConferenceHost(String conferenceHost) {
		this.conferenceHost = conferenceHost;
	}

	public String getConferenceUrl() {
		return conferenceUrl;
	}

	public void setConferenceUrl(String conferenceUrl) {
		this.conferenceUrl = conferenceUrl;
	}

	public boolean isRecordingEnabled() {
		return recordingEnabled;
	}

	public void setRecordingEnabled(boolean recordingEnabled) {
		this.recordingEnabled = recordingEnabled;
	}

	public boolean isReconnectEnabled() {
		return reconnectEnabled;
	}

	public void setReconnectEnabled(boolean reconnectEnabled) {
		this.reconnectEnabled = reconnectEnabled;
	}

	public int getExpirySeconds() {
		return expirySeconds;
	}

	public void setExpirySeconds(int expirySeconds) {
		this.expirySeconds = expirySeconds;
	}

	public String getFallbackDomain() {
		return fallbackDomain;
	}

	public void setFallbackDomain(String fallbackDomain) {
		this.fallbackDomain = fallbackDomain;
	}

	public boolean isSessionTimerEnabled() {
		return sessionTimerEnabled;
	}

	public void setSessionTimerEnabled(boolean sessionTimerEnabled) {
		this.sessionTimerEnabled = sessionTimerEnabled;
	}

	public boolean isDebugLogging() {
		return debugLogging;
	}

	public void setDebugLogging(boolean debugLogging) {
		this.debugLogging = debugLogging;
	}

	public String getVideoMode() {
		return videoMode;
	}

	public void setVideoMode(String videoMode) {
		this.videoMode = videoMode;
	}

	public boolean isCsFirst() {
		// Null-safe and case-insensitive. isEmergencyVoipFallback delegates here.
		return "cs-first".equalsIgnoreCase(callRoutingMode);
	}

	public boolean isVoipOnly() {
		// Null-safe and case-insensitive. isEmergencyVoipFirst delegates here.
		return "voip-only".equalsIgnoreCase(callRoutingMode);
	}

	public void setCallRoutingMode(String callRoutingMode) {
		this.callRoutingMode = callRoutingMode;
	}

	public boolean isRedialEnabled() {
		return redialEnabled;
	}

	public void setRedialEnabled(boolean redialEnabled) {
		this.redialEnabled = redialEnabled;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public void setLastUpdateTime(long lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}

	public long getLastUpdateTime() {
		return lastUpdateTime;
	}

	public void setPickupEnabled(boolean pickupEnabled) {
		this.pickupEnabled = pickupEnabled;
	}

	public boolean isPickupEnabled() {
		return pickupEnabled;
	}

	public void setUvsEnabled(boolean uvsEnabled) {
		this.uvsEnabled = uvsEnabled;
	}

	public boolean isUvsEnabled() {
		return uvsEnabled;
	}

	public void setFallbackEnabled(boolean fallbackEnabled) {
		this.fallbackEnabled = fallbackEnabled;
	}

	public boolean isFallbackEnabled() {
		return fallbackEnabled;
	}

	public void setRingAllow(boolean ringAllow) {
		this.ringAllow = ringAllow;
	}

	public boolean isRingAllow() {
		return ringAllow;
	}

	public void setDeclineMode(String declineMode) {
		this.declineMode = declineMode;
	}

	public void markRegistered() {
		// One-way: it sets the value 2, and nothing in this class resets it.
		this.registerState = 2;
	}

	public boolean isTlsEnabled() {
		return tlsEnabled;
	}

	public void setTlsEnabled(boolean tlsEnabled) {
		this.tlsEnabled = tlsEnabled;
	}

	public boolean isSrtpRequired() {
		return srtpRequired;
	}

	public void setSrtpRequired(boolean srtpRequired) {
		this.srtpRequired = srtpRequired;
	}

	public String getRegistrationMode() {
		return registrationMode;
	}

	public void setRegistrationMode(String registrationMode) {
		this.registrationMode = registrationMode;
	}

	public void setBridgeEnabled(boolean bridgeEnabled) {
		this.bridgeEnabled = bridgeEnabled;
	}

	public boolean isBridgeEnabled() {
		return bridgeEnabled;
	}

	public String getBridgeNumber() {
		return bridgeNumber;
	}

	public void setBridgeNumber(String bridgeNumber) {
		this.bridgeNumber = bridgeNumber;
	}

	public String getBridgeCode() {
		return bridgeCode;
	}

	public void setBridgeCode(String bridgeCode) {
		this.bridgeCode = bridgeCode;
	}

	public boolean isBridgeActive() {
		return bridgeActive;
	}

	public void setBridgeActive(boolean bridgeActive) {
		this.bridgeActive = bridgeActive;
	}

	public String getBridgeName() {
		return bridgeName;
	}

	public void setBridgeName(String bridgeName) {
		this.bridgeName = bridgeName;
	}

	public int getFirstWeekday() {
		return firstWeekday;
	}

	public void setFirstWeekday(int firstWeekday) {
		// Stores the argument minus one, for example 1 becomes 0 and 7 becomes 6. getFirstWeekday
		// and getChatHistoryRetention both return the stored value.
		this.firstWeekday = firstWeekday - 1;
	}

	public String getRingtone() {
		return ringtone;
	}

	public void setRingtone(String ringtone) {
		this.ringtone = ringtone;
	}

	public String getVoicemailUri() {
		return voicemailUri;
	}

	public void setVoicemailUri(String voicemailUri) {
		this.voicemailUri = voicemailUri;
	}

	public String getServiceUri() {
		return serviceUri;
	}

	public void setServiceUri(String serviceUri) {
		this.serviceUri = serviceUri;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public void setTlsOnly(boolean tlsOnly) {
		this.tlsOnly = tlsOnly;
	}

	public boolean isTlsOnly() {
		return tlsOnly;
	}

	public void setDtlsEnabled(boolean dtlsEnabled) {
		this.dtlsEnabled = dtlsEnabled;
	}

	public boolean isDtlsEnabled() {
		return dtlsEnabled;
	}

	public void setIpsecEnabled(boolean ipsecEnabled) {
		this.ipsecEnabled = ipsecEnabled;
	}

	public boolean isIpsecEnabled() {
		return ipsecEnabled;
	}

	public void setDnsSrv(boolean dnsSrv) {
		this.dnsSrv = dnsSrv;
	}

	public boolean isDnsSrv() {
		return dnsSrv;
	}

	public boolean isPresenceEnabled() {
		return presenceEnabled;
	}

	public void setPresenceEnabled(boolean presenceEnabled) {
		this.presenceEnabled = presenceEnabled;
	}

	public String getSipsHost() {
		return sipsHost;
	}

	public void setSipsHost(String sipsHost) {
		this.sipsHost = sipsHost;
	}

	public boolean isSipsEnabled() {
		return sipsEnabled;
	}

	// ---------------------------------------------------------------------------------------
	// Setters under the names ConfigParser uses, writing the fields the settings screens read
	// (CallSettingsFragment), and the few config values that had no field yet.
	// ---------------------------------------------------------------------------------------

	private boolean hiraganaNames = false;
	/**
	 * Fields used only by the config-named setters and screen-named getters below. Each defaults
	 * to the value a fresh instance reports.
	 */
	private boolean titleEnabled = false;
	private boolean departmentEnabled = false;
	private boolean groupIdEnabled = false;
	private String locationRecurring = "always";
	/**
	 * Distinct from the callBack field: this one feeds isCallBackEnabled, while callBack is
	 * written by setConnectedLineIdentificationRestriction.
	 */
	private boolean callBackDefault = true;
	private boolean testCallsEnabled = false;
	private boolean addRemoveVideo = false;
	private String ussAddress;
	/**
	 * Final and created empty, and nothing in this class adds to it. getEntries hands out this
	 * same list, so callers' additions persist here.
	 */
	private final ArrayList<StringPair> entries = new ArrayList<>();

	public void setHiraganaNames(boolean enabled) {
		this.hiraganaNames = enabled;
	}

	public void setTitle(boolean enabled) {
		this.titleEnabled = enabled;
	}

	public void setDepartment(boolean enabled) {
		this.departmentEnabled = enabled;
	}

	public void setGroupId(boolean enabled) {
		this.groupIdEnabled = enabled;
	}

	/** update-location-at-login@recurring */
	public void setLocationRecurring(String recurring) {
		this.locationRecurring = recurring;
	}

	/** default-call-type/call-back@enabled */
	public void setCallBackDefault(boolean enabled) {
		this.callBackDefault = enabled;
	}

	public void setRemoteOffice(boolean enabled) {
		// Each setter in this group forwards to an upper-half setter, so its value lands in that
		// field and is read back by the matching getter in the block below. Here lineStatusEnabled
		// is later read by isRemoteOfficeEnabled.
		setLineStatusEnabled(enabled);
	}

	public void setCallForwardingAlways(boolean enabled) {
		// Writes secureCalls, which is read back by isCallForwardingAlwaysEnabled as well as
		// isSecureCalls.
		setSecureCalls(enabled);
	}

	public void setCallForwardingBusy(boolean enabled) {
		// Writes autoHold, which is read back by isCallForwardingBusyEnabled.
		setAutoHold(enabled);
	}

	public void setCallForwardingNotReachable(boolean enabled) {
		// Writes autoTransfer, which is read back by isCallForwardingNotReachableEnabled.
		setAutoTransfer(enabled);
	}

	public void setCallForwardingNoAnswer(boolean enabled) {
		// Writes bargeIn, which is read back by isCallForwardingNoAnswerEnabled.
		setBargeIn(enabled);
	}

	public void setCallingLineIdDeliveryBlocking(boolean enabled) {
		// Writes whisper, which is read back by both isHideNumberEnabled and
		// isHiddenNumberAvailable.
		setWhisper(enabled);
	}

	public void setDoNotDisturb(boolean enabled) {
		// Writes monitor, which is read back by isDoNotDisturbEnabled. It does not touch dndMode,
		// which isDndActive uses.
		setMonitor(enabled);
	}

	public void setSimultaneousRingPersonal(boolean enabled) {
		// Writes paging, which is read back by isSimultaneousRingEnabled.
		setPaging(enabled);
	}

	public void setConnectedLineIdentificationPresentation(boolean enabled) {
		setIntercom(enabled);
	}

	public void setConnectedLineIdentificationRestriction(boolean enabled) {
		setCallBack(enabled);
	}

	public void setCallWaitingCallerIdBlock(boolean enabled) {
		// Writes the boolean callerIdBlock, which is read back by isCallWaitingEnabled.
		setCallerIdBlock(enabled);
	}

	public void setPersonalAssistant(boolean enabled) {
		setLockedSettings(enabled);
	}

	public void setMyTelephoneNumber(boolean enabled) {
		// Goes through setShowMyNumber, so the CallSettings singleton is updated too.
		setShowMyNumber(enabled);
	}

	/** test-services/test-calls@enabled */
	public void setTestCallsEnabled(boolean enabled) {
		this.testCallsEnabled = enabled;
	}

	/** test-services/test-calls@enable-add-remove-video */
	public void setAccountConnected(boolean enabled) {
		// Writes addRemoveVideo, which is read by both isAddVideoEnabled and
		// isTestCallMediaEnabled.
		this.addRemoveVideo = enabled;
	}

	/** webcollab@uss-address */
	public void setCallerIdBlock(String ussAddress) {
		// Overloads the boolean setCallerIdBlock. Java picks this one for a String argument, and
		// it stores the value in ussAddress without touching the callerIdBlock flag.
		this.ussAddress = ussAddress;
	}

	// ---------------------------------------------------------------------------------------
	// Getters under the names the screens and managers use, each reading the field that holds
	// the config element of that meaning.
	// ---------------------------------------------------------------------------------------

	/** settings/tabs@selected-tab */
	public String getInitialTab() {
		// Returns serverDomain, which is null until set and lower-cased by setServerDomain.
		return serverDomain;
	}

	/** settings/tabs order */
	public ArrayList<PrioritizedEntry> getTabs() {
		// Same reference as getCallForwardRules, and null until setCallForwardRules runs.
		return callForwardRules;
	}

	/** contacts-tab@default-subtab */
	public String getDefaultSearchFilter() {
		return ringtone;
	}

	/** settings/show-welcome-dialog@enabled */
	public boolean isWelcomeScreenEnabled() {
		return pushEnabled;
	}

	/** settings/external-link@url */
	public String getScreenShareInstructionsUrl() {
		return displayText;
	}

	public boolean isScreenShareInstructionsEnabled() {
		// True when displayText is neither null nor empty.
		return hasDisplayText();
	}

	/** protocols/xmpp/keep-alive-interval-sec */
	public int getXmppKeepAliveInterval() {
		// sessionLimit has no initializer, so this is 0 until setSessionLimit runs.
		return sessionLimit;
	}

	/** chat/message-retention-time-days */
	public int getChatHistoryRetention() {
		// Inherits the minus-one rule of setFirstWeekday: a configured 30 is returned as 29, while
		// the untouched default is returned as 7.
		return getFirstWeekday();
	}

	/** is-composing/chat@enabled */
	public boolean isTypingEnabled() {
		return hideNumber;
	}

	/** call-center-agent@enabled */
	public boolean isCallCenterEnabled() {
		return recordingEnabled;
	}

	/** rooms/myroom@enabled */
	public boolean isMyRoomEnabled() {
		// Through isXmppAutoConnect this needs both xmppAutoConnect and xmppEnabled. canCallMyRoom
		// below answers identically.
		return isXmppAutoConnect();
	}

	public boolean canCallMyRoom() {
		return isXmppAutoConnect();
	}

	/** rooms/projectrooms@enabled */
	public boolean isChatRoomSearchEnabled() {
		return isXmppAlways();
	}

	/** rooms/projectrooms@create */
	public boolean canInviteParticipants() {
		// Reads xmppRoster directly, without the xmppEnabled gate used by the room checks above.
		return xmppRoster;
	}

	/** myroom/guest-client-support@enabled */
	public boolean isGuestLinkEnabled() {
		return meetmeEnabled;
	}

	/** myroom/guest-client-support/guest-client-domain */
	public String getGuestClientDomain() {
		return conferenceUrl;
	}

	/** conference-bridge@type */
	public String getMyRoomType() {
		// After setConferenceType this is "UVS", "Meet-me" or "Other". Before it, this is the
		// initializer "meetme".
		return conferenceType;
	}

	/** conference-bridge@default-bridge */
	public String getMyRoomBridgeId() {
		return conferenceId;
	}

	/** conference-bridge@title */
	public String getMyRoomBridgeName() {
		return roomName;
	}

	public boolean isMyRoomBridgeEnabled() {
		// True once any non-empty bridge id is stored. The default "" and null both give false.
		return !TextUtils.isEmpty(conferenceId);
	}

	/** conference-bridge@autodetect */
	public boolean isConferenceNumberSearchEnabled() {
		return xmppPresence;
	}

	/** conference-bridge@media "audio" keeps video off in the own room */
	public boolean canSeeMyRoomVideo() {
		// False by default, since mediaType starts as "audio". Any other value, including null,
		// gives true.
		return !isAudioMedia();
	}

	/** calls/video@enabled */
	public boolean isCallsEnabled() {
		return wifiOnly;
	}

	/** calls/audio@enabled */
	public boolean isVoipEnabled() {
		// Returns ipv6Enabled, the same field isIpv6Enabled reads.
		return ipv6Enabled;
	}

	/** calls/voip-mode@enabled */
	public boolean isVoipModeSwitchable() {
		return tlsEnabled;
	}

	public boolean isVoipModeSwitchEnabled() {
		return tlsEnabled;
	}

	/** calls/call-pull@enabled */
	public boolean isPullCallEnabled() {
		return dialingEnabled;
	}

	/** calls-circuit-switched@enabled */
	public boolean isMobileEnabled() {
		// Both this and isNonVoipCallingEnabled return mobileNotify, the same field isMobileNotify
		// reads.
		return mobileNotify;
	}

	public boolean isNonVoipCallingEnabled() {
		return mobileNotify;
	}

	/** push-notifications-for-calls@enabled */
	public boolean isPushCallsEnabled() {
		// Both this and isPushNotificationEnabled return fallbackEnabled.
		return fallbackEnabled;
	}

	public boolean isPushNotificationEnabled() {
		return fallbackEnabled;
	}

	/** No config element lets the user choose call push, so it is never user-selectable. */
	public boolean isPushNotificationUserSelectable() {
		return false;
	}

	/** push-notifications-for-chat@enabled */
	public boolean isChatPushEnabled() {
		return bridgeEnabled;
	}

	/** mwi@enabled */
	public boolean isVoicemailPushEnabled() {
		return ringAllow;
	}

	/** record@enabled */
	public boolean isCallRecordingEnabled() {
		return holdEnabled;
	}

	/** protocols/ums-http (srv name or domain address) */
	public boolean isUmsEnabled() {
		// Either value being non-null and non-empty is enough; both must be empty for false.
		return !TextUtils.isEmpty(bridgeNumber) || !TextUtils.isEmpty(bridgeCode);
	}

	/** protocols/voice-mail/center-number */
	public String getVoicemailNumber() {
		return callerId;
	}

	public boolean isVoicemailSettingsEnabled() {
		// Follows getVoicemailNumber: true exactly when callerId is non-null and non-empty.
		return !TextUtils.isEmpty(callerId);
	}

	/** emergency numbers from the config, or the device's own list */
	public boolean isEmergencyNumber(String number) {
		// Delegates to matchesTrustedNumber, so configured trusted numbers also count as emergency
		// numbers here.
		return matchesTrustedNumber(number);
	}

	/** dial-sequence@mode "voip-only" */
	public boolean isEmergencyVoipFirst() {
		return isVoipOnly();
	}

	/** dial-sequence@mode "cs-first": the cellular network first, VoIP as fall-back */
	public boolean isEmergencyVoipFallback() {
		return isCsFirst();
	}

	/** non-phones/dialing-behavior */
	public String getEmergencyDialerType() {
		return forwardTarget;
	}

	/** Number patterns that identify UC contacts; the config document carries none. */
	public ArrayList<StringPair> getEntries() {
		return entries;
	}

	/** test-services/test-calls@enabled */
	public boolean isTestCallEnabled() {
		return testCallsEnabled;
	}

	/** test-services/test-calls@enable-add-remove-video */
	public boolean isAddVideoEnabled() {
		return addRemoveVideo;
	}

	public boolean isTestCallMediaEnabled() {
		// Reads the same field as isAddVideoEnabled, so the two always agree.
		return addRemoveVideo;
	}

	/** test-services/test-number entries (number, language) */
	public ArrayList<StringPair> getTestNumbers() {
		// Returns the same list as getLines, so test numbers and lines are one collection.
		return lines;
	}

	/** supplementary-services/xsi entries */
	public boolean isRemoteOfficeEnabled() {
		// Reads lineStatusEnabled, which setRemoteOffice and setLineStatusEnabled both write.
		return lineStatusEnabled;
	}

	public boolean isCallForwardingAlwaysEnabled() {
		return secureCalls;
	}

	public boolean isCallForwardingBusyEnabled() {
		return autoHold;
	}

	public boolean isCallForwardingNotReachableEnabled() {
		return autoTransfer;
	}

	public boolean isCallForwardingNoAnswerEnabled() {
		return bargeIn;
	}

	public boolean isHideNumberEnabled() {
		return whisper;
	}

	public boolean isHiddenNumberAvailable() {
		// Reads the same whisper field as isHideNumberEnabled, so the two always agree.
		return whisper;
	}

	public boolean isDoNotDisturbEnabled() {
		return monitor;
	}

	public boolean isSimultaneousRingEnabled() {
		return paging;
	}

	/** The config document has no sequential-ring element. */
	public boolean isSequentialRingEnabled() {
		return false;
	}

	public boolean isCallWaitingEnabled() {
		// Reads the boolean callerIdBlock field, written by setCallWaitingCallerIdBlock and
		// setCallerIdBlock(boolean), not by the String overload.
		return callerIdBlock;
	}

	public boolean isOwnNumberStorable() {
		// Reads showMyNumber, the same field setMyTelephoneNumber writes.
		return showMyNumber;
	}

	/** broadworks-anywhere@enabled */
	public boolean isAnywhereEnabled() {
		// Returns mwiEnabled, the same field isMwiEnabled reads.
		return mwiEnabled;
	}

	/** broadworks-anywhere/call-control, diversion-inhibitor, answer-confirmation (text) */
	public boolean isLocationCallControlDefault() {
		return ipv4Only;
	}

	public boolean isLocationDiversionInhibitorDefault() {
		return keepAliveEnabled;
	}

	public boolean isLocationAnswerConfirmationDefault() {
		return rtpPriority;
	}

	/** broadworks-mobility@enabled */
	public boolean isMobilityEnabled() {
		// Returns accountEnabled, so this flag also gates hasLines and isAccountReady.
		return accountEnabled;
	}

	/** broadworks-mobility/persona-management@enabled */
	public boolean isDualPersonaEnabled() {
		return recordEnabled;
	}

	/** default-call-type entries */
	public boolean isMobileCallOptionEnabled() {
		return chatEnabled;
	}

	public boolean isCallBackEnabled() {
		// Reads callBackDefault, not the callBack field behind isCallBack.
		return callBackDefault;
	}

	public boolean isCallThroughEnabled() {
		return presenceAlerts;
	}

	/** contacts/xsi@enabled */
	public boolean isXsiEnabled() {
		return ipDialing;
	}

	/** contacts/contact-card@sync-from "automatic" */
	public boolean isDisplayNameLookupEnabled() {
		// True exactly when isCodecAutomatic is true, so setCodecMode controls this answer.
		return isCodecAutomatic();
	}

	/** directory-integration@enabled */
	public boolean isDirectorySearchEnabled() {
		// Returns voicemailEnabled, which also gates isCallbackEnabled.
		return voicemailEnabled;
	}

	/** directory-integration@search-enabled */
	public boolean isServerSearchEnabled() {
		// Reads callbackEnabled directly, so it can be true while isCallbackEnabled is false
		// because voicemail is off.
		return callbackEnabled;
	}

	/** contacts/hiragana-names, title, department, group_id */
	public boolean isFuriganaEnabled() {
		return hiraganaNames;
	}

	public boolean isHiraganaSearchEnabled() {
		// Reads the same hiraganaNames field as isFuriganaEnabled, so the two always agree.
		return hiraganaNames;
	}

	public boolean isTitleEnabled() {
		return titleEnabled;
	}

	public boolean isDepartmentEnabled() {
		return departmentEnabled;
	}

	public boolean isGroupIdEnabled() {
		return groupIdEnabled;
	}

	/** The config document has no hunt-group element. */
	public boolean isHuntGroupNameEnabled() {
		return false;
	}

	/** contacts-short-names@visible and @default */
	public boolean isShortNameOrderEditable() {
		// Same contactsSynced field as isShortNamesVisible.
		return contactsSynced;
	}

	public String getShortNameOrder() {
		return nameFormat;
	}

	/** The config document has no element for these; they stay off. */
	public boolean isOfflinePresenceHidden() {
		return false;
	}

	public boolean isSelfContactEnabled() {
		return false;
	}

	public boolean isIdleDisconnectEnabled() {
		return false;
	}

	public boolean isSuspendEnabled() {
		return false;
	}

	/** protocols/sip credentials and domain */
	public String getSipUsername() {
		return username;
	}

	public String getDomain() {
		return domain;
	}

	/** protocols/xmpp credentials and domain */
	public String getXmppUsername() {
		// These four getters, together with getOwnJid, all return imAddress, so they share its
		// lower-casing and the completion done by setImServerUpdatingAddress.
		return imAddress;
	}

	public String getXmppJid() {
		return imAddress;
	}

	public String getUserJid() {
		return imAddress;
	}

	public String getUserId() {
		return imAddress;
	}

	public String getXmppDomain() {
		// Returns imServer, which setImServerUpdatingAddress may fill from the address when no
		// server is given.
		return imServer;
	}

	public String getOwnJid() {
		return imAddress;
	}

	public String getSipDomain() {
		return domain;
	}

	/** myroom/guest-client-support */
	public boolean isGuestAccessEnabled() {
		return meetmeEnabled;
	}

	/** myroom/guest-client-support/guest-client-url */
	public String getJoinUrl() {
		// Returns conferenceHost. getGuestClientDomain returns conferenceUrl instead.
		return conferenceHost;
	}

	public boolean isTypingNotificationEnabled() {
		return hideNumber;
	}

	/** presence/server-presence-aggregation@enabled */
	public boolean isSipPresenceEnabled() {
		// Reads presenceEnabled, which has no initializer and so starts false. It is separate from
		// presenceSupported and presenceAlerts.
		return presenceEnabled;
	}
}
