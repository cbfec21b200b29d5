/*
 * Mirrors the server-side calls behind the device's native cellular call and drives call-control
 * requests (hold, swap, transfer, merge, end) for them through an XsiManager. A phone-state
 * listener starts the flow: ringing or off-hook calls initXsiCallLogic, which asks for the current
 * calls and opens the event channel, while idle clears everything. Incoming events and request
 * results are re-posted onto eventsPool, where handlers rebuild XsiCall objects in xsiCallsMap and
 * fill the currentCall and backgroundCall slots. Each handler then calls updateCallsOnUi, which
 * restarts the call clock and pushes both slots to the UI listener. xsiCallsMap is keyed by call
 * id, with one extra "XSI_CONFERENCE" key for an XsiConference.
 */
package com.belrito.android.common.calls.xsi;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.CallTimerListener;
import com.belrito.android.common.calls.CallTimerTask;
import com.belrito.android.common.calls.PhoneCallStateHandler;
import com.belrito.android.common.calls.TelephonyStateListener;
import com.belrito.android.common.calls.TriggerXsiCallControlUiListener;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.controller.CommunicationEventsListener;
import com.belrito.android.common.config.AccountSettings;
import com.belrito.android.common.notification.CallNotificationManager;
import com.belrito.android.helpers.AppInfo;
import com.belrito.android.support.Logger2;
import com.belrito.android.support.ToastHelper;
import com.belrito.rest.IResultCallback;
import com.belrito.rest.Variant;
import com.belrito.xsicore.IXsiEventCallback;
import com.belrito.xsicore.XsiManager;
import com.belrito.xsicore.XsiSettings;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.belrito.common.resources.ResourceIds;

/**
 * Registered with XsiManager in the constructor, so event-channel callbacks and events arrive
 * through the IXsiEventCallback methods below.
 */
public class XsiCallManager implements IXsiEventCallback {

	/**
	 * Error codes compared against the ErrorInfo/errorCode value of failed responses in
	 * handleResumeError, onEndCallFinished and handleErrorCode; NO_CALL_PRESENT and CALL_NOT_FOUND
	 * share one value.
	 */
	private static final int NO_CALL_PRESENT = 101002;
	private static final int CALL_NOT_FOUND = 101002;
	private static final int ENDPOINT_STATE_FOR_CALL_NOT_VALID = 100021;
	private static final int BLOCKED_BY_SESSION_ADMIN = 100026;
	private static final int BLOCKED_BY_ZONE_CALLING_RESTRICTIONS = 100022;
	private static final int EMERGENCY_CALL_PRESENT = 110581;
	private static final int NO_CONFERENCE_PRESENT = 110640;
	private static final int ALREADY_AT_MAX_PARTICIPANTS = 110649;
	private static final int CALL_ALREADY_IN_CONFERENCE = 110648;
	
	/**
	 * Event names are matched case-insensitively against the eventName passed to onEventReceived;
	 * names not listed here fall through and are ignored.
	 */
	private static final String XSI_CALL_SUBSCRIPTION_EVENT = "xsi:CallSubscriptionEvent";
	private static final String XSI_CALL_SUBSCRIPTION_RESYNC_EVENT = "xsi:CallSubscriptionResyncEvent";
	
	private static final String XSI_CALL_HELD_EVENT = "xsi:CallHeldEvent";
	private static final String XSI_CALL_RETRIEVED_EVENT = "xsi:CallRetrievedEvent";
	private static final String XSI_CALL_RELEASED_EVENT = "xsi:CallReleasedEvent";
	private static final String XSI_CONFERENCE_STARTED_EVENT = "xsi:ConferenceStartedEvent";
	private static final String XSI_CONFERENCE_HELD_EVENT = "xsi:ConferenceHeldEvent";
	private static final String XSI_CONFERENCE_UPDATED_EVENT = "xsi:ConferenceUpdatedEvent";
	private static final String XSI_CONFERENCE_RELEASED_EVENT = "xsi:ConferenceReleasedEvent";
	private static final String XSI_CONFERENCE_RETRIEVED_EVENT = "xsi:ConferenceRetrievedEvent";
	private static final String XSI_CALL_REDIRECTED_EVENT = "xsi:CallRedirectedEvent";
	
	private static final String XSI_CALL_ANSWERED_EVENT = "xsi:CallAnsweredEvent";
	
	private static final String XSI_CALL_RECEIVED_EVENT = "xsi:CallReceivedEvent";
	private static final String XSI_CALL_ORIGINATED_EVENT = "xsi:CallOriginatedEvent";
	private static final String XSI_CALL_TRANSFERRED_EVENT = "xsi:CallTransferredEvent";
	
	private static final String ENDPOINT_ANYWHERE = "xsi:BroadWorksAnywhereEndpoint";
	private static final String ENDPOINT_MOBILITY = "xsi:BroadWorksMobilityEndpoint";
	
	private static final String TAG = Logger2.getTag(XsiCallManager.class);
	private static final String SUB_TAG = "[xsi-call-manager] ";
	
	private Context ctx;
	private XsiPhoneStateListener xsiPhoneStateListener;
	private CommunicationEventsListener communicationEventsListener;
	private XsiCallEventsListener uiListener;
	private TriggerXsiCallControlUiListener triggerUiListener;
	
	private XsiManager xsiManager;
	
	/**
	 * Shared by pool threads and UI-thread request methods, hence the concurrent map. Real calls
	 * are keyed by callId; a conference sits under the fixed key "XSI_CONFERENCE", and its
	 * participants keep their own entries as well.
	 */
	private ConcurrentHashMap<String, XsiCall> xsiCallsMap = new ConcurrentHashMap<String, XsiCall>();
	/**
	 * Up to 10 core threads, then 10 queued tasks, then up to 30 threads; beyond that execute
	 * throws RejectedExecutionException under the default policy. Because several threads run
	 * tasks at once, two events or results can be handled in parallel and out of arrival order.
	 */
	private ThreadPoolExecutor eventsPool = new ThreadPoolExecutor(10, 30, 1, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(10));
	/**
	 * Held while an event or request handler reassigns the currentCall and backgroundCall slots
	 * (answering, swapping, conferencing or ending a call), not only while ending a call.
	 */
	private ReentrantLock callSlotLock = new ReentrantLock();

	/**
	 * A cancelled Timer cannot take new tasks, so cancelCallTimer nulls it and initCallTimer
	 * creates a fresh one for the next call.
	 */
	private Timer callTimer = new Timer();
	private CallTimerTask callTimerTask;
	/**
	 * Receives the formatted elapsed time from CallTimerTask each second and forwards it to the UI
	 * listener, if one is set.
	 */
	private CallTimerListener callClockListener = new CallTimerListener() {
		
		@Override
		public void onTimeChanged(String time) {
			if (null != uiListener){
				uiListener.onTimeChanged(time);
			}
		}
	};

	/**
	 * The two calls the UI shows; a conference can sit in either slot, and calls in the map that
	 * are in neither slot (such as a waiting call) are not shown as active.
	 */
	private XsiCall currentCall;
	private XsiCall backgroundCall;

	/**
	 * Result of matching a call's endpoint with this device. endPointNumber stays null when the
	 * match comes from the isEndpointOnMobile shortcut, and extractCallDetails then grants full
	 * call control.
	 */
	private static class Endpoint {
		boolean endpointMatch = false;
		String endPointNumber = null;
	}

	
	/**
	 * Builds the XsiManager only when a CallController instance exists; on any exception
	 * xsiManager stays null and every request method below returns early because of that.
	 */
	public XsiCallManager(Context context, PhoneCallStateHandler phoneStateHandler){
		// Lets idle core threads end after the one-second keep-alive, so the pool holds no threads
		// between calls.
		eventsPool.allowCoreThreadTimeOut(true);
		try{
			if (CallController.getInstance() != null) {
				XsiSettings settings = createXsiSettings();
				xsiManager = new com.belrito.xsicore.XsiManager(settings);
				xsiManager.registerEventChannelCallback(this);
			}
		}catch(Exception e){
			Logger2.logException(TAG, "", e);
		}
		ctx = context;
		xsiPhoneStateListener = new XsiPhoneStateListener();
		phoneStateHandler.addListener(xsiPhoneStateListener);
	}
	
	/**
	 * Schedules one tick per second the first time, then aligns the count with the call's real
	 * duration. Example: answerTime 65,000 ms before now gives 65,000 / 1000 = 65, so the clock
	 * shows 65 seconds.
	 */
	private void initCallTimer(long answerTime){
		if (null == callTimer)
			callTimer = new Timer();

		if (null == callTimerTask){ 
			callTimerTask = new CallTimerTask(callClockListener);
			callTimer.schedule(callTimerTask, 0, 1000);
		}
		
		Date current = new Date();
		// An answerTime of 0, the value of a call whose event carried none, skips the reset and
		// the count keeps running from its current value.
		boolean isValidAnswerTime = answerTime > 0 && answerTime < Long.MAX_VALUE;
		if (isValidAnswerTime) {
			// Converting to secs
			int existingCallDurationSecs = (int)(current.getTime() - answerTime) / 1000;
			callTimerTask.resetCurrentCount(existingCallDurationSecs);
		}
	}
	
	/**
	 * Stops both timer and task and nulls them so the next initCallTimer starts from zero;
	 * cancellation failures are ignored.
	 */
	private void cancelCallTimer(){
		if (null != callTimer){	
			try {
				callTimer.cancel();
				callTimer = null;
			} catch (Exception e) {}
		}
		
		if (null != callTimerTask){ 	
			try {
				callTimerTask.cancel();
				callTimerTask = null;
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Picks the server location three ways: with a UC configuration that has a voicemail URI, that
	 * URI becomes the domain and the service URI and service name become the actions and events
	 * paths; under the old login procedure the auth user becomes the domain; otherwise the
	 * controller's current domain and actions path are used. Credentials, user agent, heartbeat
	 * and certificate handling follow in every case.
	 */
	public static XsiSettings createXsiSettings() {
		CallController ctrl = CallController.getInstance();
		XsiSettings xsi = new XsiSettings();
		AccountSettings config = ctrl.getUCConfiguration();
		
		if (ctrl.hasUCConfiguration() && !TextUtils.isEmpty(config.getVoicemailUri())) {
			xsi.setXsiDomain(config.getVoicemailUri());
			String path = config.getServiceUri();
			if (!TextUtils.isEmpty(path))
				xsi.setXsiActionsPath(path);
			
			String eventsPath = config.getServiceName();
			if (!TextUtils.isEmpty(eventsPath)){
				xsi.setXsiEventsPath(eventsPath);
			}
		} else if (ctrl.isOldLoginProcedure()) {
			if (ctrl.hasUCConfiguration()) {
				String authUser = config.getAuthUser();
				xsi.setXsiDomain(authUser);
			}
		} else {
			xsi.setXsiDomain(ctrl.getCurrentDomain());
			xsi.setXsiActionsPath(ctrl.getCurrentActionsPath());
		}
		
		xsi.setUserName(ctrl.getCurrentUsername());
		xsi.setPassword(ctrl.getCurrentPassword());
		// A token type of -1 selects authentication mode 0; any other token type selects mode 2.
		boolean enableOauth = (ctrl.getTokenType() != -1);
		xsi.setAuthentication(enableOauth ? 2 : 0);
		xsi.setUserAgent(AppInfo.getUserAgent(ctrl.getContext()));
		xsi.setHeartbeatTimeout(config.getPollInterval());
		xsi.setIgnoreSslErrors(ctrl.areAllHTTPCertificatesAllowed());
		xsi.setRequestTimeout(30000);
		return xsi;
	}

	/**
	 * UI listener setters are plain field writes; pool threads read uiListener and check it for
	 * null before each call.
	 */
	public void setUIListener(XsiCallEventsListener listener){
		this.uiListener = listener; 
	}

	public void removeUIListener(){
		uiListener = null;
	}
	
	public void setTriggerUIListener(TriggerXsiCallControlUiListener xsiUiController){
		this.triggerUiListener = xsiUiController;
	}
	
	public void removeTriggerUIListener(){
		this.triggerUiListener = null;
	}

	/**
	 * Synchronized together with onCallEnded() so the listener is not swapped while it is being
	 * notified.
	 */
	public synchronized void setCommunicationEventsListener(CommunicationEventsListener listener) {
		this.communicationEventsListener = listener;
	}

	/**
	 * Clears the listener only when the caller still owns it, so a late removal from an old screen
	 * does not drop a newer listener.
	 */
	public synchronized void removeCommunicationEventsListener(CommunicationEventsListener listener) {
		if (this.communicationEventsListener == listener) {
			this.communicationEventsListener = null;
		}
	}

	/**
	 * Channel state callbacks only log; call state changes arrive through onEventReceived.
	 */
	@Override
	public void onEventChannelOpened() {
		Logger2.log(TAG, SUB_TAG + "onEventChannelOpened class:" + this.toString() + " hash: " + this.hashCode());
	}

	@Override
	public void onEventChannelClosed() {
		Logger2.log(TAG, SUB_TAG + "onEventChannelClosed");
	}

	@Override
	public void onEventChannelOpenFailed() {
		Logger2.log(TAG, SUB_TAG + "onEventChannelOpenFailed");
	}

	public XsiCall getCurrentCall() {
		return currentCall;
	}

	public XsiCall getBackgroundCall() {
		return backgroundCall;
	}

	/**
	 * Returns the first call flagged waiting; ConcurrentHashMap gives no iteration order, so with
	 * several waiting calls any one of them may come back.
	 */
	public XsiCall getWaitingCall() {
		XsiCall waitingCall = null;
		Collection<XsiCall> values = xsiCallsMap.values();
		for (XsiCall xsiCall : values) {
			if (xsiCall.isWaiting()) {
				waitingCall = xsiCall;
				break;
			}
		}
		return waitingCall;
	}

	
	/**
	 * Hands each event to eventsPool so XsiManager's callback thread returns at once. Each task
	 * first checks for a native call, then runs the branch whose event name matches; a
	 * Variant.TypeException from a malformed field is logged and the event is dropped.
	 */
	@Override
	public void onEventReceived(final String eventName, final Variant eventData) {
		eventsPool.execute(new Runnable() {
			
			@Override
			public void run() {
				Logger2.log(TAG, SUB_TAG + "onEventReceived " + eventName + " " + eventData);
				// Without a native cellular call no server-side call is shown, so all state is
				// released even though an event arrived.
				if (!CallController.getInstance().isNativeCallInProgress()){
					Logger2.log(TAG, SUB_TAG + "close CCView - no CS calls ");
					releaseXsiCallLogic();
					return;
				}
				
				try {
					// Held and retrieved events only copy the new state string onto the known
					// call; ids not in the map are ignored.
					if (XSI_CALL_HELD_EVENT.equalsIgnoreCase(eventName) || XSI_CALL_RETRIEVED_EVENT.equalsIgnoreCase(eventName)){
						String callId = eventData.getSubValue("call/callId").getString();
						String state = eventData.getSubValue("call/state").getString();
						Logger2.log(TAG, SUB_TAG + "state " + state);
						XsiCall xsiCall = xsiCallsMap.get(callId);
						if (xsiCall != null){
							xsiCall.setState(state);
							if (null != uiListener){
								uiListener.onHoldStateChanged(xsiCall);
							}
						}
						return;
					}
					
					if (XSI_CALL_RELEASED_EVENT.equalsIgnoreCase(eventName)){
						String callId = eventData.getSubValue("call/callId").getString();
						onCallEnded(callId);
						return;
					}
					
					// A redirected call has left this device, so every call listed in the event
					// goes through the same removal as a released call.
					if (XSI_CALL_REDIRECTED_EVENT.equalsIgnoreCase(eventName)){
						Variant callsVar = eventData.getSubValue("calls/call*", 4);
						if (callsVar != null){
							List<Variant> callVariants = callsVar.getList();
							for (Variant callVar : callVariants) {
								String callId =  callVar.getSubValue("callId").getString();
								onCallEnded(callId);
							}
						}
						return;
					}
					
					if (XSI_CALL_ORIGINATED_EVENT.equalsIgnoreCase(eventName)){
						Variant call = eventData.getSubValue("call");
						handleOriginatedCall(call);
						return;
					}
					
					// updateCall rebuilds and stores the call; null means the endpoint is not this
					// device, and the event is dropped.
					if (XSI_CALL_ANSWERED_EVENT.equalsIgnoreCase(eventName)){
						Variant call = eventData.getSubValue("call");
						XsiCall xsiCall = updateCall(call);
						if (xsiCall == null) return;
						
						Variant answerTimeVar = eventData.getSubValue("call/answerTime");
						
						// Without an answerTime in the event, the time of handling becomes the
						// answer time, so the clock starts from zero.
						if (answerTimeVar == null) {
							xsiCall.setAnswerTime(System.currentTimeMillis());
						} else {
							xsiCall.setAnswerTime(answerTimeVar.getInt());
						}
						
						// No current call: the answered call takes the slot. A different current
						// call: it moves to the background, and a previous background call leaves
						// its slot but stays in the map.
						callSlotLock.lock();
						try {
							if (currentCall == null){
								currentCall = xsiCall;
							} else if (!currentCall.equals(xsiCall)){
								backgroundCall = currentCall;
								currentCall = xsiCall;
							}
						} finally {
							callSlotLock.unlock();
						}
						
						updateCallsOnUi();
						return;
					}
					
					// Same refresh and answer-time rule as an answer, but the slots are left as
					// they are.
					if (XSI_CALL_TRANSFERRED_EVENT.equalsIgnoreCase(eventName)){
						Variant call = eventData.getSubValue("call");
						XsiCall xsiCall = updateCall(call);
						if (xsiCall == null) return;
						
						Variant answerTimeVar = eventData.getSubValue("call/answerTime");
						if (answerTimeVar == null) {
							xsiCall.setAnswerTime(System.currentTimeMillis());
						} else {
							xsiCall.setAnswerTime(answerTimeVar.getInt());
						}
						
						updateCallsOnUi();
						return;
					}

					
					// Incoming calls are only offered when the current call has call control.
					if (XSI_CALL_RECEIVED_EVENT.equalsIgnoreCase(eventName)){
						if (!isCallControlEnabled()){
							return;
						}
						
						Variant call = eventData.getSubValue("call");
						XsiCall waitingCall = getWaitingCall();
						// With a background call or a waiting call already present, a further
						// incoming call is declined, which caps the state at two slotted calls
						// plus one waiting call.
						if (backgroundCall != null || waitingCall != null){
							String callId = call.getSubValue("callId").getString();
							declineIncomingCall(callId);
						} else {
							handleReceivedCall(call);
						}
						return;
					}
					
					// Subscription and resync events carry a full snapshot and rebuild state from
					// it.
					if (XSI_CALL_SUBSCRIPTION_EVENT.equalsIgnoreCase(eventName) || XSI_CALL_SUBSCRIPTION_RESYNC_EVENT.equalsIgnoreCase(eventName)){
						handleSubscriptionEvent(eventData);
						return;
					}
					
					if (XSI_CONFERENCE_STARTED_EVENT.equalsIgnoreCase(eventName)){
						onConferenceStarted(eventData);
						return;
					}

					// Server hold and retrieve events reuse the request-result handlers with code
					// 0, so they apply the state change the same way a successful request does.
					if (XSI_CONFERENCE_HELD_EVENT.equalsIgnoreCase(eventName)){
						onConferenceHeld(0);
						return;
					}

					if (XSI_CONFERENCE_RETRIEVED_EVENT.equalsIgnoreCase(eventName)){
						onConferenceResumed(0);
						return;
					}

					if (XSI_CONFERENCE_UPDATED_EVENT.equalsIgnoreCase(eventName)){
						onConferenceUpdated(eventData);
						return;
					}
					
					if (XSI_CONFERENCE_RELEASED_EVENT.equalsIgnoreCase(eventName)){
						onConferenceReleased();
						return;
					}

				} catch (Variant.TypeException e) {
					Logger2.logException(TAG, "onEventReceived exception", e);
				}
				
			}
		});
		
	}

	/**
	 * The clock and the ongoing notification refresh only when a current call exists; the spinner
	 * is hidden and the listener updated in every case.
	 */
	private void updateCallsOnUi() {
		if (currentCall != null){
			initCallTimer(currentCall.getAnswerTime());
			CallController.getInstance().getAppNotificationManager().showXsiCallingNotification();
		}
			
		onCallsUpdated();
	}

	private void onCallsUpdated() {
		hideBlockingSpinner();
		if (uiListener != null){
			uiListener.onCallsUpdated(currentCall, backgroundCall);
		}
	}
	
	/**
	 * Only calls placed from this device are taken, and an id already in the map is ignored so a
	 * repeated event does not move slots. The new call becomes current and the previous current
	 * call becomes background.
	 */
	private void handleOriginatedCall(Variant call) throws Variant.TypeException {
		Endpoint endpointInfo = getEndpoint(call);
		if (!endpointInfo.endpointMatch){
			return;
		}
		
		String callId = call.getSubValue("callId").getString();
		XsiCall xsiCall = xsiCallsMap.get(callId);
		if (xsiCall != null) {
			return;
		}
		
		xsiCall = extractCallDetails(call, endpointInfo.endPointNumber, callId); 		
		makeCurrent(xsiCall);
		updateCallsOnUi();
	}

	/**
	 * Under callSlotLock the call takes the current slot and the previous current call, which is
	 * returned (null if none), the background slot.
	 */
	private XsiCall makeCurrent(XsiCall call) {
		callSlotLock.lock();
		try {
			XsiCall previous = currentCall;
			backgroundCall = previous;
			currentCall = call;
			return previous;
		} finally {
			callSlotLock.unlock();
		}
	}

	/** Under callSlotLock the conference takes the current slot and the background slot empties. */
	private void makeConferenceCurrent(XsiConference conference) {
		callSlotLock.lock();
		try {
			backgroundCall = null;
			currentCall = conference;
		} finally {
			callSlotLock.unlock();
		}
	}
	
	/**
	 * Rebuilds the call from the event and stores it in place of the old entry; returns null when
	 * the endpoint is not this device.
	 */
	private XsiCall updateCall(Variant call) throws Variant.TypeException {
		Endpoint endpointInfo = getEndpoint(call);
		if (!endpointInfo.endpointMatch){
			return null;
		}
		
		String callId = call.getSubValue("callId").getString();
		return extractCallDetails(call, endpointInfo.endPointNumber, callId);
	}
	
	/**
	 * True once any tracked call has call control; getEndpoint then accepts every further call
	 * without checking its endpoint.
	 */
	private boolean isEndpointOnMobile() {
		Collection<XsiCall> xsiCalls = xsiCallsMap.values();
		for (XsiCall xsiCall : xsiCalls) {
			if (xsiCall.hasCallControl()){
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * A new incoming call is stored and flagged waiting, but no slot changes; the call intent
	 * opens the call screen, and acceptWaitingCall later moves it into a slot.
	 */
	private void handleReceivedCall(Variant call) throws Variant.TypeException {
		Endpoint endpointInfo = getEndpoint(call);
		if (!endpointInfo.endpointMatch){
			return;
		}

		String callId = call.getSubValue("callId").getString();
		XsiCall xsiCall = xsiCallsMap.get(callId);
		if (xsiCall != null){
			return;
		}
		
		xsiCall = extractCallDetails(call, endpointInfo.endPointNumber, callId); 		
		xsiCall.waiting();

		CallController ctrl = CallController.getInstance();
		ctrl.getCallIntentHelper().sendXsiCallIntent();
	}

	/**
	 * Takes the isEndpointOnMobile shortcut when possible; the resulting null endPointNumber makes
	 * extractCallDetails grant full call control.
	 */
	private Endpoint getEndpoint(Variant calVar) throws Variant.TypeException {
		Endpoint endpointInfo;
		if (isEndpointOnMobile()) {
			endpointInfo = new Endpoint();
			endpointInfo.endpointMatch = true;
		} else {
			endpointInfo = getEndpointInfo(calVar);
		}
		return endpointInfo;
	}
	
	/**
	 * When isServiceSca() is true, the endpoint's addressOfRecord must equal the controller's
	 * incoming or outgoing line port. Otherwise libphonenumber compares the endpoint address with
	 * the device's own number, and any result except NO_MATCH or NOT_A_NUMBER counts (exact,
	 * national or short national matches). A missing address returns no match.
	 */
	private Endpoint getEndpointInfo(Variant callVar) throws Variant.TypeException {
		Endpoint endpointInfo = new Endpoint();

		CallController ctrl = CallController.getInstance();
		boolean isSCA = ctrl.getUCConfiguration().isServiceSca();
		if (isSCA) {
			Variant addressOfRecordVar = callVar.getSubValue("endpoint/addressOfRecord");
			if (addressOfRecordVar == null) return endpointInfo;
			
			String addressOfRecord = addressOfRecordVar.getString();
			String scaIncomingLinePort = ctrl.getScaIncomingLinePort();
			String scaOutgoingLinePort = ctrl.getScaOutgoingLinePort();
			boolean match = scaIncomingLinePort.equals(addressOfRecord)
					|| scaOutgoingLinePort.equals(addressOfRecord);
			if (match) {
				endpointInfo.endPointNumber = addressOfRecord;
				endpointInfo.endpointMatch = true;
			}
			
		} else {
			Variant addressVar = callVar.getSubValue("endpoint/address");
			if (addressVar == null) return endpointInfo;
			
			String address = addressVar.getString();
			// The address is kept even when it does not match, though callers ignore it on a
			// non-match.
			endpointInfo.endPointNumber = address;
			CallSettings settings = CallSettings.getInstance();
			String ownPhoneNumber = settings.getOwnPhoneNumber();
			PhoneNumberUtil pu = PhoneNumberUtil.getInstance();
			PhoneNumberUtil.MatchType match = pu.isNumberMatch(ownPhoneNumber, address);
			endpointInfo.endpointMatch = !PhoneNumberUtil.MatchType.NO_MATCH.equals(match)
					&& !PhoneNumberUtil.MatchType.NOT_A_NUMBER.equals(match);
		}

		return endpointInfo;
	}
	
	/**
	 * Rebuilds state from a snapshot. A conference block matching this device yields an
	 * XsiConference with bare participant calls under the conference key. Calls without an
	 * endpoint element are remote legs: conference participants are refreshed and stored, and the
	 * rest wait in a local list. Calls with a matching endpoint are stored, and any one with call
	 * control turns hasCallControl on.
	 */
	private void handleSubscriptionEvent(Variant eventData) throws Variant.TypeException {
		Variant conferenceParticipantsVar = null;
		XsiConference xsiConference = null;
		boolean hasCallControl = false;
		Variant conferenceVar = eventData.getSubValue("conference");
		
		if (null != conferenceVar){
			Endpoint endpointInfo = getEndpointInfo(conferenceVar);
			if (endpointInfo.endpointMatch){
				String type = conferenceVar.getSubValue("endpoint").getSubValue("@args/type").getString();
				
				if (ENDPOINT_MOBILITY.equals(type)){
					hasCallControl = CallSettings.getInstance().hasMobilityCallControl();
				} else if (ENDPOINT_ANYWHERE.equals(type)){
					hasCallControl = CallSettings.getInstance().hasAnywhereCallControl(endpointInfo.endPointNumber);
				}
				
				conferenceParticipantsVar = conferenceVar.getSubValue("conferenceParticipantList/conferenceParticipant*", 4);
				if (conferenceParticipantsVar != null){
					xsiConference = new XsiConference();
					xsiCallsMap.put("XSI_CONFERENCE", xsiConference);
					List<Variant> conferenceParticipants = conferenceParticipantsVar.getList();
					for (Variant participant : conferenceParticipants) {
						String callId =  participant.getSubValue("callId").getString();
						XsiCall xsiCall = new XsiCall(callId);
						xsiCall.setCallControl(hasCallControl);
						xsiConference.addParticipant(xsiCall);
					}
				}
			}
		}
		
		Variant callsVar = eventData.getSubValue("calls/call*", 4);
		// A snapshot without a calls list means no calls remain, so everything is released.
		if (callsVar == null){
			releaseXsiCallLogic();
			return;
		}
		
		List<Variant> callVariants = callsVar.getList();
		ArrayList<XsiCall> xsiCalls = new ArrayList<XsiCall>();
		for (Variant callVar : callVariants) {
			String callId =  callVar.getSubValue("callId").getString();
			Variant endpointVar = callVar.getSubValue("endpoint");

			if (null == endpointVar){
				XsiCall xsiCall = extractCallDetails(callVar, callId);
				if (null != xsiConference && xsiConference.hasParticipant(xsiCall)){
					xsiCall.setCallControl(hasCallControl);
					xsiConference.updateParticipant(xsiCall);
					
					long conferenceAnswerTime = xsiConference.getAnswerTime();
					long callAnswerTime = xsiCall.getAnswerTime();

					// The conference clock starts at its earliest participant; for example, a
					// conference at 1000 and a call answered at 800 leaves 800.
					conferenceAnswerTime = conferenceAnswerTime <= callAnswerTime ? conferenceAnswerTime : callAnswerTime;
					xsiConference.setAnswerTime(conferenceAnswerTime);
					
					xsiCallsMap.put(callId, xsiCall);
				} else {
					xsiCalls.add(xsiCall);
				}
			} else {
				Endpoint endpointInfo = getEndpointInfo(callVar);
				if (endpointInfo.endpointMatch){
					XsiCall xsiCall = extractCallDetails(callVar, endpointInfo.endPointNumber, callId);
					if (xsiCall.hasCallControl()){
						hasCallControl = true; 
					}
				}
			}
		}
		
		// Remote-leg calls outside the conference are stored only when some call in the snapshot
		// has call control; otherwise they are dropped.
		if (hasCallControl) {
			for (XsiCall xsiCall : xsiCalls) {
				xsiCall.setCallControl(true);
				xsiCallsMap.put(xsiCall.getCallId(), xsiCall);
			}
		}
		
		// An empty map after the snapshot means nothing on this device is tracked, so all state is
		// released.
		if (xsiCallsMap.isEmpty()) {
			releaseXsiCallLogic();
			return;
		}
		
		setInitialCurrentAndBackgroundCall(xsiConference);
		onActiveXsiCall();
	}
	
	/**
	 * With a conference, the conference takes the current slot, and a call outside it, if any,
	 * becomes current with the conference in the background. Without one, the first call becomes
	 * current. A second call becomes current when the current call is held or was answered no
	 * later; otherwise it goes to the background.
	 */
	private void setInitialCurrentAndBackgroundCall(XsiConference conference){
		boolean hasConference = conference != null;
		if (hasConference){
			currentCall = conference;
		} 

		Collection<XsiCall> xsiCalls = xsiCallsMap.values();
		for (XsiCall xsiCall : xsiCalls) {
			// Calls already in a slot and waiting calls keep their place and are not reassigned.
			if (xsiCall.equals(currentCall) || xsiCall.equals(backgroundCall) || xsiCall.isWaiting()){
				continue;
			}

			if (hasConference){
				if (conference.hasParticipant(xsiCall) || xsiCall.isConference()) {
					continue;
				}
				currentCall = xsiCall;
				backgroundCall = conference;
				continue;
			}
			
			if (currentCall == null){
				currentCall = xsiCall;
				continue;
			}
			
			// Once both slots are filled, further calls stay in the map but are not shown.
			if (backgroundCall != null){
				Logger2.log(TAG, SUB_TAG + "already have two calls - call is lost ");
				continue;
			}
			
			boolean xsiCallIsActive = !currentCall.isHeld();
			long currentCallAnswerTime = currentCall.getAnswerTime();
			long xsiCallAnwerTime = xsiCall.getAnswerTime();
			
			// Example: an active current call answered at 1000 and a candidate answered at 2000
			// makes the candidate current; with the current call answered at 3000 instead, the
			// candidate goes to the background.
			if (!xsiCallIsActive || currentCallAnswerTime <= xsiCallAnwerTime){
				backgroundCall = currentCall;
				currentCall = xsiCall;
			} else {
				backgroundCall = xsiCall;
			}
		}
		
		// An alerting current call has not been answered yet, so its clock is not started.
		if (currentCall != null && !currentCall.isAlerting()) {
			initCallTimer(currentCall.getAnswerTime());
		}
	}

	/**
	 * Builds and stores the call, then sets call control from the endpoint. The call is stored
	 * under its id in place of any older object, and a slot holding an equal call is pointed at
	 * the new object so the slots see the fresh state.
	 */
	private XsiCall extractCallDetails(Variant calVar, String endpointNumber, String callId) throws Variant.TypeException {
		XsiCall xsiCall = extractCallDetails(calVar, callId);
		
		if (endpointNumber == null){
			xsiCall.setCallControl(true);
		} else {
			String type = calVar.getSubValue("endpoint").getSubValue("@args/type").getString();
			if (ENDPOINT_MOBILITY.equals(type)){
				xsiCall.setCallControl(CallSettings.getInstance().hasMobilityCallControl());
			} else if (ENDPOINT_ANYWHERE.equals(type)){
				xsiCall.setCallControl(CallSettings.getInstance().hasAnywhereCallControl(endpointNumber));
			}
		}

		xsiCallsMap.put(callId, xsiCall);
		
		if (currentCall != null && currentCall.equals(xsiCall)){
			currentCall = xsiCall;
		} else if (backgroundCall != null && backgroundCall.equals(xsiCall)){
			backgroundCall = xsiCall;
		}
		
		return xsiCall;
	}
	
	/**
	 * Builds a fresh call from the event fields; a missing name or address becomes an empty
	 * string, while the state field is read unconditionally and answerTime only when present.
	 */
	private XsiCall extractCallDetails(Variant calVar, String callId) throws Variant.TypeException {
		XsiCall xsiCall = new XsiCall(callId);

		Variant remoteNameVar = calVar.getSubValue("remoteParty/name");
		if (remoteNameVar == null){
			xsiCall.setName("");
		} else {
			xsiCall.setName(remoteNameVar.getString());
		}

		Variant addressVar = calVar.getSubValue("remoteParty/address");
		if (addressVar == null){
			xsiCall.setAddress("");
		} else {
			xsiCall.setAddress(addressVar.getString());
		}
		
		xsiCall.setState(calVar.getSubValue("state").getString());
		
		Variant answerTimeVar = calVar.getSubValue("answerTime");
		if (answerTimeVar != null) {
			xsiCall.setAnswerTime(answerTimeVar.getInt());
		}

		return xsiCall; 
	}

	/**
	 * Without a current call there is nothing to hold, so all state is released.
	 */
	public void toggleHold() {
		Logger2.log(TAG, SUB_TAG + "toggleHold");
		if (currentCall == null){
			releaseXsiCallLogic();
		} else if (currentCall.isConference()){
			toggleConferenceHold();
		} else {
			toggleCallHold();
		}
	}

	/**
	 * The request result goes to onConferenceResumed or onConferenceHeld, which change state only
	 * on code 0 but refresh the listener either way so the UI reflects the outcome.
	 */
	private void toggleConferenceHold() {
		if (xsiManager == null){
			return;
		}
		
		if (currentCall.isHeld()){
			xsiManager.unholdConference(new IResultCallback() {
				
				@Override
				public void onRequestFinished(final int code, final Variant data, int arg2, Map<String, String> arg3) {
					eventsPool.execute(new Runnable() {
						
						@Override
						public void run() {
							onConferenceResumed(code);
						}
					});
				}
			});
		} else {
			xsiManager.holdConference(new IResultCallback() {
				
				@Override
				public void onRequestFinished(final int code, final Variant data, int arg2, Map<String, String> arg3) {
					eventsPool.execute(new Runnable() {
						
						@Override
						public void run() {
							onConferenceHeld(code);
						}
					});
				}
			});
		}
	}

	/**
	 * A held current call is resumed with talk, and any other call is held. Each callback acts on
	 * whatever call is in currentCall when it runs.
	 */
	private void toggleCallHold() {
		if (xsiManager == null){
			return;
		}
		
		if (currentCall.isHeld()){
			xsiManager.talk(currentCall.getCallId(), new IResultCallback() {
				
				@Override
				public void onRequestFinished(final int code, final Variant data, int arg2,	Map<String, String> arg3) {
					
					eventsPool.execute(new Runnable() {
						
						@Override
						public void run() {
							Logger2.log(TAG, SUB_TAG + "resume onRequestFinished " + code + " " + data);
							if (code == 0){
								currentCall.resume();
								if (uiListener != null){
									uiListener.onHoldStateChanged(currentCall);
								}
							} else if (code == 4){
								handleResumeError(data);
							}
						}
					});
					
				}
			});
		} else {
			xsiManager.hold(currentCall.getCallId(), new IResultCallback() {
				
				@Override
				public void onRequestFinished(final int code, final Variant data, int arg2, Map<String, String> arg3) {
					eventsPool.execute(new Runnable() {
						
						@Override
						public void run() {
							Logger2.log(TAG, SUB_TAG + "hold onRequestFinished " + code + " " + data);
							if (code == 0){
								currentCall.hold();
								if (uiListener != null){
									uiListener.onHoldStateChanged(currentCall);
								}
							}
						}
					});
				}
			});
		}
	}
	
	/**
	 * ENDPOINT_STATE_FOR_CALL_NOT_VALID gets a long toast and a hold-state refresh so the UI shows
	 * the call as still held; a missing code or any other code gets the generic failure toast.
	 */
	private void handleResumeError(Variant data) {
		Variant errorCodeVar = data.getSubValue("ErrorInfo/errorCode", 1);
		if (errorCodeVar == null) {
			ToastHelper.showToast(ctx, ctx.getResources().getString(ResourceIds.String.operation_failed));
			return;
		}
		
		long errorCode = 0;
		try {
			errorCode = errorCodeVar.getInt();
		} catch (Variant.TypeException e) {
			ToastHelper.showToast(ctx, ctx.getResources().getString(ResourceIds.String.operation_failed));
		}
		
		if (errorCode == ENDPOINT_STATE_FOR_CALL_NOT_VALID){
			ToastHelper.showLongToast(ctx, ctx.getResources().getString(ResourceIds.String.bw_error_100021));
			if (uiListener != null){
				uiListener.onHoldStateChanged(currentCall);
			}
		} else {
			ToastHelper.showToast(ctx, ctx.getResources().getString(ResourceIds.String.operation_failed));
		}
	}

	/**
	 * Shows the spinner first, then chooses a path: a conference adds a participant; a held
	 * current call, or one without call control, dials at once; otherwise the current call is held
	 * first and dialling continues in startNewCallHoldFinished.
	 */
	public void startNewCall(Activity activity, final String number) {
		Logger2.log(TAG, SUB_TAG + "startNewCall");
		if (xsiManager == null){
			return;
		}
		
		showBlockingSpinner(activity, ResourceIds.String.dialing);
		if (currentCall == null){
			releaseXsiCallLogic();
			return;
		}
		
		if (currentCall.isConference()){
			startAddParticipantCall(activity, number);
			return;
		}
		
		if (currentCall.isHeld() || !isCallControlEnabled()){
			startNewCallAfterHold(number);
			return;
		}
		
		xsiManager.hold(currentCall.getCallId(), new IResultCallback() {
			
			@Override
			public void onRequestFinished(final int code, final Variant data, int arg2, Map<String, String> arg3) {
				eventsPool.execute(new Runnable() {
					
					@Override
					public void run() {
						startNewCallHoldFinished(number, code, data);
					}
				});
			}
		});
	}

	
	/**
	 * Both spinner helpers are synchronized on this manager so show and hide calls from different
	 * threads do not overlap.
	 */
	private synchronized void showBlockingSpinner(Activity activity, int msgResId){
		CallController.getInstance().showBlockingSpinner(activity, msgResId);
	}
	
	private synchronized void hideBlockingSpinner(){
		CallController.getInstance().hideBlockingSpinner();
	}

	/**
	 * Holds the conference before dialling; the new call arrives later as an originated event,
	 * becomes current with the conference in the background, and addParticipant can then join it.
	 */
	public void startAddParticipantCall(Activity activity, final String number) {
		if (xsiManager == null){
			return;
		}
		
		showBlockingSpinner(activity, ResourceIds.String.conferencing);
		Logger2.log(TAG, SUB_TAG + "startAddParticipantCall");
		if (currentCall == null){
			releaseXsiCallLogic();
			return;
		}
		
		if (currentCall.isHeld()){
			startNewCallAfterHold(number);
			return;
		}

		xsiManager.holdConference(new IResultCallback() {
			
			@Override
			public void onRequestFinished(final int code, final Variant data, int arg2, Map<String, String> arg3) {
				eventsPool.execute(new Runnable() {
					
					@Override
					public void run() {
						startNewCallHoldFinished(number, code, data);
					}
				});
			}
		});
		
	}

	/**
	 * Only failure is handled here; a successful dial shows up as an originated event, which
	 * handleOriginatedCall turns into the current call.
	 */
	private void startNewCallAfterHold(final String number) {
		Logger2.log(TAG, SUB_TAG + "startNewCallAfterHold");
		if (xsiManager == null){
			return;
		}
		
		xsiManager.newCall(number, null, null, null, null, null, null, new IResultCallback() {
			
			@Override
			public void onRequestFinished(final int code, final Variant data, int arg2, Map<String, String> arg3) {
				eventsPool.execute(new Runnable() {
					
					@Override
					public void run() {
						Logger2.log(TAG, SUB_TAG + "startNewCall onRequestFinished " + code + " " + data);
						if (code != 0){
							ToastHelper.showToast(ctx, ctx.getResources().getString(ResourceIds.String.operation_failed));
							updateCallsOnUi();
						}
					}
				});
			}
		});		
	}

	/**
	 * Needs both slots: without a background call the spinner is just cleared. A current call that
	 * is already held skips the hold request; otherwise it is held first, and
	 * swapResumeBackgroundCall then resumes the other call and exchanges the slots.
	 */
	public void swap(Activity activity) {
		if (xsiManager == null){
			return;
		}
		
		showBlockingSpinner(activity, ResourceIds.String.swapping);
		Logger2.log(TAG, SUB_TAG + "swap");
		
		if (currentCall == null){
			releaseXsiCallLogic();
			return;
		}
		
		if (backgroundCall == null){
			onCallsUpdated();
			return;
		}
		
		if (currentCall.isHeld()){
			swapResumeBackgroundCall();
			return;
		}
		
		xsiManager.hold(currentCall.getCallId(), new IResultCallback() {
			
			@Override
			public void onRequestFinished(final int code, final Variant data, int arg2, Map<String, String> arg3) {
				eventsPool.execute(new Runnable() {
					
					@Override
					public void run() {
						Logger2.log(TAG, SUB_TAG + "swap hold currentCall onRequestFinished " + code + " " + data);
						if (code == 0){
							currentCall.hold();
							if (uiListener != null){
								uiListener.onHoldStateChanged(currentCall);
							}
							swapResumeBackgroundCall();
						} else{
							ToastHelper.showToast(ctx, ctx.getString(ResourceIds.String.operation_failed));
							onCallsUpdated();
						}
						
					}
				});
			}
		});
	}

	/**
	 * Joins the current call to the call held in the background; when the background is a
	 * conference, the current call is added to it instead. On success all tracking is released.
	 */
	public void startTransferToBackgroundCall(Activity activity) {
		if (xsiManager == null){
			return;
		}
		
		showBlockingSpinner(activity, ResourceIds.String.transferring);
		Logger2.log(TAG, SUB_TAG + "startTransferToBackgroundCall");
		
		if (currentCall == null){
			releaseXsiCallLogic();
			return;
		}
		
		if (backgroundCall.isConference()){
			addParticipant(activity);
			return;
		}
		
		String focusedCallId = currentCall.getCallId();
		String heldCallId = backgroundCall.getCallId();
		xsiManager.consultTransfer(focusedCallId, heldCallId, new IResultCallback() {
			
			@Override
			public void onRequestFinished(final int code, final Variant data, int arg2, Map<String, String> arg3) {
				eventsPool.execute(new Runnable() {
					
					@Override
					public void run() {
						Logger2.log(TAG, SUB_TAG + "attendedTransfer onRequestFinished " + code + " " + data);
						onTransferToBackgroundCallCompleted(code);
					}
				});
			}
		});
	}

	/**
	 * The transferred call id is captured before the request so the completion ends that call even
	 * if the slots change in the meantime.
	 */
	public void startDirectTransfer(Activity activity, final String number) {
		Logger2.log(TAG, SUB_TAG + "startDirectTransfer");
		if (xsiManager == null){
			return;
		}
		
		showBlockingSpinner(activity, ResourceIds.String.transferring);
		if (currentCall == null){
			releaseXsiCallLogic();
			return;
		}
		
		final String transferredCallId = currentCall.getCallId();
		xsiManager.blindTransfer(transferredCallId, number, false, new IResultCallback() {
			
			@Override
			public void onRequestFinished(final int code, final Variant data, int arg2, Map<String, String> arg3) {
				eventsPool.execute(new Runnable() {
					
					@Override
					public void run() {
						Logger2.log(TAG, SUB_TAG + "blindTransfer onRequestFinished " + code + " " + data);
						onTransferCompleted(transferredCallId, code);
					}
				});
			}
		});
		
	}

	/**
	 * Merging needs both slots. On success a local conference is built from the two calls, with
	 * the earlier answer time: 5000 and 3000 give 3000. The conference becomes current and the
	 * background empties, while both calls keep their own map entries as participants.
	 */
	public void merge(Activity activity) {
		if (xsiManager == null){
			return;
		}
		
		showBlockingSpinner(activity, ResourceIds.String.merging);
		Logger2.log(TAG, SUB_TAG + "merge");
		
		if (currentCall == null){
			releaseXsiCallLogic();
			return;
		}
		
		if (backgroundCall == null){
			onCallsUpdated();
			return;
		}
		
		String[] callIds = {currentCall.getCallId(), backgroundCall.getCallId()};
		xsiManager.startConference(callIds, new IResultCallback() {
			
			@Override
			public void onRequestFinished(final int code, final Variant data, int arg2, Map<String, String> arg3) {
				eventsPool.execute(new Runnable() {
					
					@Override
					public void run() {
						Logger2.log(TAG, SUB_TAG + "startConference onRequestFinished " + code + " " + data);
						
						if (code == 0){
							XsiConference xsiConference = new XsiConference();
							xsiConference.addParticipant(currentCall);
							xsiConference.addParticipant(backgroundCall);
							long currentCallAnswerTime = currentCall.getAnswerTime();
							long backgroundCallAnswerTime = backgroundCall.getAnswerTime();
							currentCallAnswerTime = currentCallAnswerTime <= backgroundCallAnswerTime ? currentCallAnswerTime : backgroundCallAnswerTime;
							xsiConference.setAnswerTime(currentCallAnswerTime);
							xsiCallsMap.put("XSI_CONFERENCE", xsiConference);
							makeConferenceCurrent(xsiConference);
							updateCallsOnUi();
						} else {
							handleErrorCode(data);
							onCallsUpdated();
						}
					}
				});
			}
		});
	}

	/**
	 * On success the current call joins the stored conference, and the background entry, which
	 * holds the conference in this flow, moves to the current slot.
	 */
	public void addParticipant(Activity activity) {
		if (xsiManager == null){
			return;
		}
		
		showBlockingSpinner(activity, ResourceIds.String.conferencing);
		Logger2.log(TAG, SUB_TAG + "addParticipant");
		
		if (currentCall == null){
			releaseXsiCallLogic();
			return;
		}
		
		xsiManager.addParticipantToConference(currentCall.getCallId(), new IResultCallback() {
			
			@Override
			public void onRequestFinished(final int code, final Variant data, int arg2, Map<String, String> arg3) {
				eventsPool.execute(new Runnable() {
					
					@Override
					public void run() {
						Logger2.log(TAG, SUB_TAG + "addParticipant onRequestFinished " + code + " " + data);
						if (code == 0){
							XsiConference xsiConference = (XsiConference) xsiCallsMap.get("XSI_CONFERENCE");
							callSlotLock.lock();
							try {
								xsiConference.addParticipant(currentCall);
								currentCall = backgroundCall;
								backgroundCall = null;
							} finally {
								callSlotLock.unlock();
							}
							updateCallsOnUi();
						} else {
							handleErrorCode(data);
							onCallsUpdated();
						}
						
					}
				});
			}
		});
	}

	/**
	 * Without a current call, a waiting call is left alone and only the spinner is hidden; with
	 * nothing waiting, all state is released. A conference is ended as a whole, and its completion
	 * uses the conference key so onCallEnded also drops its participants.
	 */
	public void endCall(Activity activity) {
		if (xsiManager == null){
			return;
		}
		
		showBlockingSpinner(activity, ResourceIds.String.ending);
		Logger2.log(TAG, SUB_TAG + "endCall");
		
		if (currentCall == null){
			if (getWaitingCall() == null){
				releaseXsiCallLogic();
			} else {
				hideBlockingSpinner();
			}
			return;
		}
		
		if (currentCall.isConference()){
			xsiManager.endConference(new IResultCallback() {
				
				@Override
				public void onRequestFinished(final int code, final Variant data, int arg2, Map<String, String> arg3) {
					eventsPool.execute(new Runnable() {
						
						@Override
						public void run() {
							onEndCallFinished("XSI_CONFERENCE", code, data);
						}
					});
				}
			});
			return;
		}
		
		final String endedCallId = currentCall.getCallId();
		xsiManager.releaseCall(endedCallId, false, 0, new IResultCallback() {
			
			@Override
			public void onRequestFinished(final int code, final Variant data, int arg2, Map<String, String> arg3) {
				eventsPool.execute(new Runnable() {
					
					@Override
					public void run() {
						onEndCallFinished(endedCallId, code, data);
					}
				});
			}
		});
	}

	/**
	 * Only the current call's flag counts; the background and waiting calls are not consulted.
	 */
	public boolean isCallControlEnabled() {
		return currentCall != null && currentCall.hasCallControl();
	}

	public boolean hasCall() {
		return currentCall != null;
	}
	
	public boolean hasBackgroundCall() {
		return backgroundCall != null;
	}
	
	/**
	 * True only while a conference entry exists in the map, whichever slot holds it.
	 */
	public boolean hasConference() {
		return xsiCallsMap.get("XSI_CONFERENCE") != null;
	}
	
	/**
	 * Asks the server for calls only while a native call runs and no call is tracked yet, so
	 * repeated phone-state changes do not repeat the request.
	 */
	private void getCalls() {
		if (xsiManager == null){
			return;
		}
		CallController ctrl = CallController.getInstance();
		boolean hasNativeCall = ctrl.isNativeCallInProgress();
		boolean doGetCalls = hasNativeCall && !hasCall();
		if (!doGetCalls){
			Logger2.log(TAG, SUB_TAG + "getCalls return - no CS calls or already in xsi call class:" + this.toString() + " hash: " + this.hashCode());
			return;
		}
		
		Logger2.log(TAG, SUB_TAG + "getCalls " + " class:" + this.toString() + " hash: " + this.hashCode());
		xsiManager.getCalls(new IResultCallback() {
			
			@Override
			public void onRequestFinished(final int code, final Variant data, int arg2, Map<String, String> arg3) {
				eventsPool.execute(new Runnable() {
					
					@Override
					public void run() {
						Logger2.log(TAG, SUB_TAG + "getCalls onRequestFinished " + data);
						if (code == 0){
							handleCalls(data);
						} 
					}
				});
			}
		});

	}
	
	/**
	 * The trigger listener fires once and is then cleared, so later snapshots do not open the
	 * call-control screen again.
	 */
	private void onActiveXsiCall(){
		Logger2.log(TAG, SUB_TAG + "onActiveXsiCall");
		if (triggerUiListener != null){
			Logger2.log(TAG, SUB_TAG + "notifyUI");
			triggerUiListener.onExistingXsiCalls();
			triggerUiListener = null;
		} 
		updateCallsOnUi();
	}
	
	/**
	 * Existing calls with a trigger listener waiting are reported at once; otherwise calls are
	 * fetched, but only when isSendDtmf() is true in the UC configuration.
	 */
	public void initXsiCallLogic() {
		Logger2.log(TAG, SUB_TAG + "initXsiCallLogic");
		
		if (hasCall() && triggerUiListener != null){
			triggerUiListener.onExistingXsiCalls();
			return;
		}
		CallController ctrl = CallController.getInstance();
		if (ctrl.getUCConfiguration().isSendDtmf()){
			getCalls();
		}
	}

	/**
	 * Network availability changes are passed on to the XsiManager, when one exists.
	 */
	public void internetAvailable() {
		if (xsiManager == null){
			return;
		}
		xsiManager.networkAvailable();
	}
	
	public void internetUnavailable() {
		if (xsiManager == null){
			return;
		}
		xsiManager.networkUnavailable();
	}
	
	/**
	 * On success the resumed background call and the current call exchange slots under the lock;
	 * on failure the slots stay as they are.
	 */
	private void swapResumeBackgroundCall(){
		if (xsiManager == null){
			return;
		}
		xsiManager.talk(backgroundCall.getCallId(), new IResultCallback() {
			
			@Override
			public void onRequestFinished(final int code, final Variant data, int arg2, Map<String, String> arg3) {
				eventsPool.execute(new Runnable() {
					
					@Override
					public void run() {
						Logger2.log(TAG, SUB_TAG + "swap resume backgroundCall onRequestFinished " + code + " " + data);
						if (code == 0){
							callSlotLock.lock();
							try {
								backgroundCall.resume();
								XsiCall tmp = currentCall;
								currentCall = backgroundCall;
								backgroundCall = tmp;
							} finally {
								callSlotLock.unlock();
							}
							updateCallsOnUi();
						} else {
							ToastHelper.showToast(ctx, ctx.getString(ResourceIds.String.operation_failed));
							onCallsUpdated();
						}
					}
				});
				
			}
		});
	}
	
	/**
	 * Runs under callSlotLock so concurrent release events cannot interleave map removals with
	 * current/background reassignment. Ending the conference key also drops its participants from
	 * the map. An ended participant leaves the conference but keeps the current and background
	 * slots. If the current call ended, the background call is promoted. An id matching neither
	 * slot is reported as a terminated waiting call.
	 */
	private void onCallEnded(String endedCallId){
		Logger2.log(TAG, SUB_TAG + "callEnded " + endedCallId);
		callSlotLock.lock();
		try {
			XsiConference conference = (XsiConference) xsiCallsMap.get("XSI_CONFERENCE");

			XsiCall endedCall = xsiCallsMap.remove(endedCallId);

			// Ending the conference key also drops every participant's entry, so the map can empty
			// and trigger a full release below.
			if (conference != null && endedCallId.equals("XSI_CONFERENCE")){
				List<XsiCall> participants = conference.getParticipants();
				for (XsiCall participant : participants) {
					xsiCallsMap.remove(participant.getCallId());
				}
			}			
			
			if (conference != null && conference.hasParticipant(endedCall)){
				Logger2.log(TAG, SUB_TAG + "callEnded confernece participant removed");
				conference.removeParticipant(endedCall);
			} else if (currentCall != null && endedCallId.equals(currentCall.getCallId())) {
				currentCall = backgroundCall;
				backgroundCall = null;
				if (currentCall != null){
					Logger2.log(TAG, SUB_TAG + "callEnded currentCall ended, backgroundCall set to current");
					unholdBackgroundCallOnCallEnd();
				}
			} else if (backgroundCall != null && endedCallId.equals(backgroundCall.getCallId())){
				Logger2.log(TAG, SUB_TAG + "callEnded backgroundCall ended");
				backgroundCall = null;
			}  else if (null != uiListener){
				uiListener.onWaitingCallTerminated();
			}

			// An empty map releases everything. A remaining waiting call with no current call
			// hides the spinner and tells the communication listener that the calls ended.
			// Otherwise the display is refreshed.
			if (xsiCallsMap.isEmpty()){
				releaseXsiCallLogic();
			} else if (currentCall == null){
				hideBlockingSpinner();
				onCallEnded();	
			} else {
				updateCallsOnUi();
			}

		} catch (Exception e) {
			Logger2.logException(TAG, "onCallEnded - unexpected exception", e);
		} finally {
			callSlotLock.unlock();
		}
	}

	/**
	 * Cancels the notification and spinner, empties the map and both slots, and stops the clock.
	 * The event package unregistered here (2) is the one handleCalls registered, and only while
	 * the channel status is not 0. The communication listener is always notified at the end.
	 */
	public void releaseXsiCallLogic() {
		Logger2.log(TAG, SUB_TAG + "releaseXsiCallLogic");
		CallController ctrl = CallController.getInstance();

		if (null != ctrl){
			CallNotificationManager notificationMgr = ctrl.getAppNotificationManager();
			if (notificationMgr != null) {
				notificationMgr.cancelXsiCallingNotification();
			}

			hideBlockingSpinner();
		}
		
		xsiCallsMap.clear();
		currentCall = null;
		backgroundCall = null;
		
		cancelCallTimer();

		if (xsiManager != null && xsiManager.getEventChannelStatus() != 0){
			Logger2.log(TAG, SUB_TAG + "close event channel");
			xsiManager.unregisterForEventPackage(2);
		}
		onCallEnded();

	}

	/**
	 * Synchronized with the listener setter and remover so the listener read here is not swapped
	 * mid-notification.
	 */
	private synchronized void onCallEnded(){
		if (communicationEventsListener != null) {
			Logger2.log(TAG, SUB_TAG + "onAllCallsEnded close UI ");
			communicationEventsListener.onCallEnded();
		}
	}
	
	/**
	 * Full teardown: removing the phone-state listener first means later state changes no longer
	 * reach this manager, then state is released and the XsiManager logged out.
	 */
	public void clearXsiCallLogic() {
		CallController ctrl = CallController.getInstance();
		ctrl.removePhoneStateListener(xsiPhoneStateListener);
		releaseXsiCallLogic();
		clearXsiManager();
	}
	
	/**
	 * The field is nulled under the class lock before logout so new requests see null and return;
	 * release runs in the logout callback whatever its result.
	 */
	private void clearXsiManager() {
		synchronized (XsiCallManager.class) {
			if (xsiManager != null) {
				final XsiManager oldXsiManager = xsiManager;
				xsiManager = null;
				oldXsiManager.jLogout(new IResultCallback() {
					
					@Override
					public void onRequestFinished(int arg0, Variant arg1, int arg2, Map<String, String> arg3) {
						oldXsiManager.release();
					}
				});
			}
		}
	}

	/**
	 * A successful blind transfer removes the transferred call as if it had been released; a
	 * failure keeps it and refreshes the UI.
	 */
	private void onTransferCompleted(String endedCallId, int code){
		if (code == 0) {
			onCallEnded(endedCallId);
		} else {
			ToastHelper.showToast(ctx, ctx.getString(ResourceIds.String.operation_failed));
			onCallsUpdated();
		}
	}

	/**
	 * The promoted background call is usually held, so it is resumed when the device has call
	 * control over it.
	 */
	private void unholdBackgroundCallOnCallEnd() {
		if (isCallControlEnabled() && currentCall.isHeld()){
			toggleCallHold();
		}
	}
	
	/**
	 * A successful consult transfer releases all state; a failure shows a toast and restores the
	 * display.
	 */
	private void onTransferToBackgroundCallCompleted(int code){
		if (code == 0) {
			releaseXsiCallLogic();
		}  else {
			ToastHelper.showToast(ctx, ctx.getString(ResourceIds.String.operation_failed));
			onCallsUpdated();
		}
	}
	
	/**
	 * Success removes the call. On failure, a missing or unreadable code stays -1 and shows the
	 * ending-failed toast. CALL_NOT_FOUND or NO_CONFERENCE_PRESENT means the server no longer has
	 * the call, so it is removed locally as if it had ended.
	 */
	private void onEndCallFinished(String endedCallId, int code, Variant data){
		Logger2.log(TAG, SUB_TAG + "onEndCallFinished onRequestFinished " + code + " " + data);
		if (code == 0){
			onCallEnded(endedCallId);
		} else {
			long errorCode = -1;
			try {
				Variant vErrorCode = data.getSubValue("ErrorInfo/errorCode", 1);
				errorCode = vErrorCode.getInt();
			} catch (Exception e) {
				Logger2.logException(TAG, "onEndCallFinished exception", e);
			}
			
			if (errorCode == CALL_NOT_FOUND || errorCode == NO_CONFERENCE_PRESENT){
				onCallEnded(endedCallId);
			} else {
				ToastHelper.showToast(ctx, ctx.getString(ResourceIds.String.ending_failed));
				hideBlockingSpinner();
			}
		}
	}
	
	/**
	 * Completes the hold that precedes dialling; a failed hold cancels the dial and restores the
	 * display.
	 */
	private void startNewCallHoldFinished(String number, int code, Variant data){
		Logger2.log(TAG, SUB_TAG + "startNewCall hold currentCall onRequestFinished " + code + " " + data);
		if (code == 0){
			currentCall.hold();

			if (uiListener != null){
				uiListener.onHoldStateChanged(currentCall);
			}
			startNewCallAfterHold(number);
		} else {
			ToastHelper.showToast(ctx, ctx.getResources().getString(ResourceIds.String.operation_failed));
			updateCallsOnUi();
		}
	}

	/**
	 * The response only confirms that calls exist; the calls list is not read beyond that check.
	 * Call objects come from later events once the event channel is open, and registration happens
	 * only while the channel status is 0.
	 */
	private void handleCalls(Variant data) {
		if (xsiManager == null){
			return;
		}
		
		Variant callsList = data.getSubValue("Calls/call*", 4);
		if (callsList == null){
			return;
		}

		if (xsiManager.getEventChannelStatus() == 0) {
			Logger2.log(TAG, SUB_TAG + "open event channel ");
			xsiManager.registerForEventPackage(2);
		}
		
	}

	/**
	 * An unknown id only refreshes the display. The call is marked alerting before the talk
	 * request. On success it takes the current slot, and when no call was current before, the call
	 * intent opens the call screen. The display refreshes on success and on failure.
	 */
	public void acceptWaitingCall(Activity activity, String callId) {
		if (xsiManager == null){
			return;
		}

		final XsiCall callToAnswer = xsiCallsMap.get(callId);
		if (callToAnswer == null){
			updateCallsOnUi();
			return;
		}
		
		showBlockingSpinner(activity, ResourceIds.String.answering);
		callToAnswer.alerting();
		xsiManager.talk(callId, new IResultCallback() {
			
			@Override
			public void onRequestFinished(final int code, final Variant data, int arg2, Map<String, String> arg3) {
				eventsPool.execute(new Runnable() {
					
					@Override
					public void run() {
						Logger2.log(TAG, SUB_TAG + "acceptWaitingCall onRequestFinished " + code + " " + data);
						if (code == 0){
							if (makeCurrent(callToAnswer) == null){
								CallController ctrl = CallController.getInstance();
								ctrl.getCallIntentHelper().sendXsiCallIntent();
							}
						} else {
							ToastHelper.showToast(ctx, ctx.getResources().getString(ResourceIds.String.operation_failed));
						}
						updateCallsOnUi();
					}
				});
			}
		});
	}

	/**
	 * The call leaves the map before the request, so it is forgotten whatever the server answers.
	 * With no current call, state is released right away without waiting for the result.
	 */
	public void declineIncomingCall(final String callId) {
		if (xsiManager == null){
			return;
		}

		xsiCallsMap.remove(callId);
		xsiManager.releaseCall(callId, true, 0, new IResultCallback() {
			
			@Override
			public void onRequestFinished(int arg0, Variant arg1, int arg2, Map<String, String> arg3) {
				eventsPool.execute(new Runnable() {
					
					@Override
					public void run() {
						updateCallsOnUi();
					}
				});
			}
		});

		if (currentCall == null){
			releaseXsiCallLogic();
		}
	}

	/**
	 * Each known error code maps to its own toast; a null response, a missing code, an unknown
	 * code or a parse failure shows the generic failure toast.
	 */
	private void handleErrorCode(Variant data) {
		Logger2.log(TAG, SUB_TAG + "handleErrorCode " + "data " + data);
		if (data == null) {
			ToastHelper.showToast(ctx, ctx.getResources().getString(ResourceIds.String.operation_failed));
			return;
		}
		
		try {
			Variant vErrorCode = data.getSubValue("ErrorInfo/errorCode", 1);
			if (vErrorCode == null){
				ToastHelper.showToast(ctx, ctx.getResources().getString(ResourceIds.String.operation_failed));
				return;
			}
			
			long errorCode = vErrorCode.getInt();
	
			if (errorCode == ALREADY_AT_MAX_PARTICIPANTS){
				ToastHelper.showToast(ctx, ctx.getResources().getString(ResourceIds.String.bw_error_110649));
			} else if (errorCode == BLOCKED_BY_SESSION_ADMIN){
				ToastHelper.showToast(ctx, ctx.getResources().getString(ResourceIds.String.bw_error_100026));
			} else if (errorCode == BLOCKED_BY_ZONE_CALLING_RESTRICTIONS){
				ToastHelper.showToast(ctx, ctx.getResources().getString(ResourceIds.String.bw_error_100022));
			} else if (errorCode == EMERGENCY_CALL_PRESENT){
				ToastHelper.showToast(ctx, ctx.getResources().getString(ResourceIds.String.bw_error_110581));
			} else if (errorCode == NO_CONFERENCE_PRESENT){
				ToastHelper.showToast(ctx, ctx.getResources().getString(ResourceIds.String.bw_error_110640));
			} else if (errorCode == CALL_NOT_FOUND){
				ToastHelper.showToast(ctx, ctx.getResources().getString(ResourceIds.String.bw_error_101002));
			} else if (errorCode == CALL_ALREADY_IN_CONFERENCE){
				ToastHelper.showToast(ctx, ctx.getResources().getString(ResourceIds.String.bw_error_110648));
			} else {
				ToastHelper.showToast(ctx, ctx.getResources().getString(ResourceIds.String.operation_failed));
			}
		} catch (Exception e) {
			ToastHelper.showToast(ctx, ctx.getResources().getString(ResourceIds.String.operation_failed));
			Logger2.logException(TAG, "handleErrorCode exception", e);
		}
	}

	/**
	 * Ignored when a conference already exists, such as one built by merge. Participants are
	 * looked up in the map and unknown ids are skipped. The answer time starts at the time of
	 * handling and takes the earliest participant: now 9000 with calls at 4000 and 6000 gives
	 * 4000.
	 */
	private void onConferenceStarted(Variant eventData)	throws Variant.TypeException {
		
		if (xsiCallsMap.get("XSI_CONFERENCE") != null){
			return;
		}
		
		Variant conferenceVar = eventData.getSubValue("conference");
		boolean hasCallControl = false;
		if (null != conferenceVar){
			Endpoint endpointInfo = getEndpointInfo(conferenceVar);
			if (endpointInfo.endpointMatch){
				String type = conferenceVar.getSubValue("endpoint").getSubValue("@args/type").getString();
				if (ENDPOINT_MOBILITY.equals(type)){
					hasCallControl = CallSettings.getInstance().hasMobilityCallControl();
				} else if (ENDPOINT_ANYWHERE.equals(type)){
					hasCallControl = CallSettings.getInstance().hasAnywhereCallControl(endpointInfo.endPointNumber);
				}

				Variant conferenceParticipantsVar = conferenceVar.getSubValue("conferenceParticipantList/conferenceParticipant*", 4);
				if (conferenceParticipantsVar != null){
					XsiConference xsiConference = new XsiConference();
					List<Variant> conferenceParticipants = conferenceParticipantsVar.getList();
					long conferenceAnswerTime = System.currentTimeMillis();
					for (Variant participant : conferenceParticipants) {
						String callId =  participant.getSubValue("callId").getString();
						XsiCall xsiCall = xsiCallsMap.get(callId);
						if (xsiCall != null) {
							long callAnwerTime = xsiCall.getAnswerTime();
							conferenceAnswerTime = conferenceAnswerTime <= callAnwerTime ? conferenceAnswerTime : callAnwerTime;
							xsiCall.setCallControl(hasCallControl);
							xsiConference.addParticipant(xsiCall);
						}
					}
					
					xsiConference.setAnswerTime(conferenceAnswerTime);
					xsiCallsMap.put("XSI_CONFERENCE", xsiConference);
					makeConferenceCurrent(xsiConference);
					updateCallsOnUi();
				}
			}
		}
	}
	
	/**
	 * A failed code leaves the state unchanged, but the listener is still refreshed so the UI can
	 * reflect the real state.
	 */
	private void onConferenceResumed(int code){
		Logger2.log(TAG, SUB_TAG + "onConferenceResumed " + code);
		if (code == 0) {
			currentCall.resume();
		}
		
		if (uiListener != null){
			uiListener.onHoldStateChanged(currentCall);
		}
	}
	
	/**
	 * Mirrors onConferenceResumed for a hold.
	 */
	private void onConferenceHeld(int code){
		Logger2.log(TAG, SUB_TAG + "onConferenceHeld " + code);
		if (code == 0) {
			currentCall.hold();
		}
		
		if (uiListener != null){
			uiListener.onHoldStateChanged(currentCall);
		}
	}
	
	/**
	 * A conference whose endpoint no longer matches this device is ended. Otherwise local
	 * participants missing from the event are removed, and listed ids not yet in the conference
	 * are added from the map.
	 */
	private void onConferenceUpdated(Variant eventData) throws Variant.TypeException {
		XsiConference conference = (XsiConference) xsiCallsMap.get("XSI_CONFERENCE");
		if (conference == null){
			return;
		}
		
		Variant conferenceVar = eventData.getSubValue("conference");
		
		if (null != conferenceVar){
			Endpoint endpointInfo = getEndpointInfo(conferenceVar);
			if (!endpointInfo.endpointMatch){
				onCallEnded("XSI_CONFERENCE");
				return;
			}
			
			Variant conferenceParticipantsVar = conferenceVar.getSubValue("conferenceParticipantList/conferenceParticipant*", 4);
			if (conferenceParticipantsVar != null){
				List<Variant> conferenceParticipants = conferenceParticipantsVar.getList();
				ArrayList<String> xsiConferenceParticipantCallIds = new ArrayList<String>();
				for (Variant participant : conferenceParticipants) {
					xsiConferenceParticipantCallIds.add(participant.getSubValue("callId").getString());
				}
				
				List<XsiCall> localCalls = conference.getParticipants();
				for (XsiCall xsiCall : localCalls) {
					if (!xsiConferenceParticipantCallIds.contains(xsiCall.getCallId())){
						conference.removeParticipant(xsiCall);
					}
				}
				
				for (String callId : xsiConferenceParticipantCallIds) {
					XsiCall xsiCall = xsiCallsMap.get(callId);
					if (!conference.hasParticipant(xsiCall)){
						conference.addParticipant(xsiCall);
					}
				}
				
				updateCallsOnUi();
			}
		}
	}
	
	/**
	 * With one participant left, that call replaces the conference in whichever slot held it, and
	 * its map entry stays. With any other count the conference ends, and its participants are
	 * dropped through onCallEnded.
	 */
	private void onConferenceReleased(){
		XsiConference conference = (XsiConference) xsiCallsMap.get("XSI_CONFERENCE");
		if (conference == null){
			return;
		}
		
		List<XsiCall> participants = conference.getParticipants();
		if (participants.size() == 1){
			xsiCallsMap.remove("XSI_CONFERENCE");			
			callSlotLock.lock();
			try {
				if (conference.equals(currentCall)) {
					currentCall = participants.get(0);
				} else {
					backgroundCall = participants.get(0);
				}
			} finally {
				callSlotLock.unlock();
			}

			updateCallsOnUi();			
		} else {
			onCallEnded("XSI_CONFERENCE");
		}
	}

	
	/**
	 * Maps the telephony states: idle releases all state, and ringing or off-hook start or report
	 * the calls; other values are ignored.
	 */
	private class XsiPhoneStateListener implements TelephonyStateListener{

		@Override
		public void onCallStateChanged(int state, String callerId) {

			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				releaseXsiCallLogic();
				break;
			case TelephonyManager.CALL_STATE_RINGING:
			case TelephonyManager.CALL_STATE_OFFHOOK:
				initXsiCallLogic();
				break;
			default:
				break;
			}
		}

	}
}
