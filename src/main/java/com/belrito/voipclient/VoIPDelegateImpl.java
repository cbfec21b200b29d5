/*
 * Delivers VoIP client events to registered listener objects on the thread of one Looper. Each
 * notification method captures its arguments in a Runnable and posts it to a Handler built from
 * the constructor's Looper. The calling thread returns at once, and listeners run later on that
 * Looper's thread, in the order the events were posted. Registration and dispatch share one
 * copy-on-write listener list. Each Runnable walks that list and calls only the listeners whose
 * runtime type implements the callback interface for that event. Most per-call events skip
 * dispatch when the call or participant is null, but they still log their begin and end lines.
 */
package com.belrito.voipclient;

import android.os.Handler;
import android.os.Looper;

import com.belrito.core.Logger;

import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listeners register as IBaseHandler and opt into events by also implementing narrower callback
 * interfaces. A single object can implement several interfaces and will then receive every
 * matching event.
 */
class VoIPDelegateImpl implements IVoIPDelegate
{
	/**
	 * Tag on every begin and end debug line written by the dispatch Runnables.
	 */
	private final static String TAG = "BSVoIPDelegate";
	
	/**
	 * Copy-on-write means each for-each loop iterates a snapshot taken when the loop starts. A
	 * listener can therefore register or unregister from inside a callback without a
	 * ConcurrentModificationException. That change affects the next dispatch, not the one in
	 * progress.
	 */
	private CopyOnWriteArrayList<IBaseHandler> m_delegateList = new CopyOnWriteArrayList<IBaseHandler>();
	/**
	 * Assigned once in the constructor. Every post goes through this Handler, so all callbacks run
	 * serially on the one Looper thread.
	 */
	private Handler m_handler;

	/**
	 * The Looper passed here fixes the thread for every callback. For example, the main Looper
	 * makes all listener calls run on the UI thread, so a slow listener delays every event queued
	 * after it.
	 */
	VoIPDelegateImpl(Looper handlerLooper)
	{
		m_handler = new Handler(handlerLooper);
	}

	/**
	 * Returns true whether the listener was just added or was already present, so callers cannot
	 * tell the two cases apart. The contains check, which uses equals, keeps one entry per
	 * listener, so each event reaches it once. Only events whose Runnable starts running after the
	 * add is made can reach the new listener.
	 */
	public boolean registerHandler(IBaseHandler sHandler)
	{
		if (!m_delegateList.contains(sHandler))
			return m_delegateList.add(sHandler);
		else
			return true;
	}

	/**
	 * Returns false if the listener was not in the list. Runnables that were already posted but
	 * had not started iterating will skip the removed listener. A loop already in progress still
	 * holds its snapshot and may still call it.
	 */
	public boolean unregisterHandler(IBaseHandler sHandler)
	{
		return m_delegateList.remove(sHandler);
	}

	/**
	 * The client reference, null included, is passed to listeners unchanged. This event has no
	 * null guard, unlike the per-call events further down.
	 */
	void onSignIn(final IVoIPClient client)
	{
		m_handler.post(new Runnable()
		{
			public void run()
			{
				Logger.d(TAG, "onSignIn begin");
				// Same dispatch pattern as every method below: an instanceof filter on each entry,
				// then a cast to the matching interface.
				for (IBaseHandler handler : m_delegateList)
				{
					if (handler instanceof SignInHandler)
						((SignInHandler)handler).onSignIn(client);
				}
				Logger.d(TAG, "onSignIn end");
			}
		});
	}

	/**
	 * The reason code is forwarded to listeners unchanged, and this class never reads it.
	 */
	void onSignInFailed(final IVoIPClient client, final int reason)
	{
		m_handler.post(new Runnable()
		{
			public void run()
			{
				Logger.d(TAG, "onSignInFailed begin");
				for (IBaseHandler handler : m_delegateList)
				{
					if (handler instanceof SignInFailedHandler)
						((SignInFailedHandler)handler).onSignInFailed(client, reason);
				}
				Logger.d(TAG, "onSignInFailed end");
			}
		});
	}

	/**
	 * Sign-out event with no extra data. It reaches only SignOutHandler listeners, not the forced
	 * sign-out ones.
	 */
	void onSignOut(final IVoIPClient client)
	{
		m_handler.post(new Runnable()
		{
			public void run()
			{
				Logger.d(TAG, "onSignOut begin");
				for (IBaseHandler handler : m_delegateList)
				{
					if (handler instanceof SignOutHandler)
						((SignOutHandler)handler).onSignOut(client);
				}
				Logger.d(TAG, "onSignOut end");
			}
		});
	}

	/**
	 * Kept apart from onSignOut so that only ForcedSignOutHandler listeners get the reason code,
	 * which also appears in the begin log line.
	 */
	void onForcedSignOut(final IVoIPClient client, final int reason)
	{
		m_handler.post(new Runnable()
		{
			public void run()
			{
				Logger.d(TAG, "onForcedSignOut(reason=" + reason + ") begin");
				for (IBaseHandler handler : m_delegateList)
				{
					if (handler instanceof ForcedSignOutHandler)
						((ForcedSignOutHandler)handler).onForcedSignOut(client, reason);
				}
				Logger.d(TAG, "onForcedSignOut end");
			}
		});
	}

	/**
	 * Plain broadcast of the client to UpdatePushRegistrationHandler listeners, with no null check
	 * on the client.
	 */
	void onUpdatePushRegistration(final IVoIPClient client)
	{
		m_handler.post(new Runnable()
		{
			public void run()
			{
				Logger.d(TAG, "onUpdatePushRegistration begin");
				for (IBaseHandler handler : m_delegateList)
				{
					if (handler instanceof UpdatePushRegistrationHandler)
						((UpdatePushRegistrationHandler)handler).onUpdatePushRegistration(client);
				}
				Logger.d(TAG, "onUpdatePushRegistration end");
			}
		});
	}

	/**
	 * Availability is read inside the Runnable, not when the event is posted, so it reflects the
	 * client's state at dispatch time. The event is delivered through
	 * ConnectivityChangedHandler.onConnectivityChanged.
	 */
	void onCallsAvailabilityChanged(final IVoIPClient client)
	{
		m_handler.post(new Runnable()
		{
			public void run()
			{
				// Evaluated once per dispatch, so every listener sees the same value. A null
				// client yields false instead of throwing.
				boolean isAvailable = (client != null) && client.callsAvailable();
				Logger.d(TAG, "onCallsAvailabilityChanged begin");
				for (IBaseHandler handler : m_delegateList)
				{
					if (handler instanceof ConnectivityChangedHandler)
						((ConnectivityChangedHandler)handler).onConnectivityChanged(client, isAvailable);
				}
				Logger.d(TAG, "onCallsAvailabilityChanged end");
			}
		});
	}

	/**
	 * The type is passed separately, while the four counts are bundled into one object inside the
	 * Runnable before the listeners are called.
	 */
	void onMessageWaitingIndicationReceived(final IVoIPClient client, final int type, final int newMessages, final int oldMessages, final int newUrgentMessages, final int oldUrgentMessages)
	{
		m_handler.post(new Runnable()
		{
			public void run()
			{
				// One info object is built per dispatch on the Handler thread and handed to every
				// listener. For example, counts 3, 10, 1, 0 produce one MWIMessagesInfo with those
				// values shared by all of them.
				MWIMessagesInfo mwiMessagesInfo = new MWIMessagesInfo(newMessages, oldMessages, newUrgentMessages, oldUrgentMessages);
				Logger.d(TAG, "onMessageWaitingIndicationReceived(type=" + type + ",newMessages=" + newMessages + ",oldMessages=" + oldMessages + ",newUrgentMessages=" + newUrgentMessages + ",oldUrgentMessages=" + oldUrgentMessages + ")  begin");
				for (IBaseHandler handler : m_delegateList)
				{
					if (handler instanceof MessageWaitingIndicationHandler)
						((MessageWaitingIndicationHandler)handler).onMessageWaitingIndication(client, type, mwiMessagesInfo);
				}
				Logger.d(TAG, "onMessageWaitingIndicationReceived end");
			}
		});
	}

	/**
	 * Unlike the message-waiting event, the info object is built on the caller's thread before
	 * posting. Only the finished RingSplashInfo and the client reach the listeners.
	 */
	void onRingSplashReceived(final IVoIPClient client, final String user, final boolean isAnonymous, final String fromName, final String fromNumber, final IUri fromUri)
	{
		final RingSplashInfo ringSplashInfo = new RingSplashInfo(user, isAnonymous, fromName, fromNumber, fromUri);

		m_handler.post(new Runnable()
		{
			public void run()
			{
				// Only user and fromName are logged. The anonymity flag, number and URI are left
				// out of the log.
				Logger.d(TAG, "onRingSplashReceived(user=" + user + ",from=" + fromName + ") begin");
				for (IBaseHandler handler : m_delegateList)
				{
					if (handler instanceof RingSplashHandler)
						((RingSplashHandler)handler).onRingSplashReceived(client, ringSplashInfo);
				}
				Logger.d(TAG, "onRingSplashReceived end");
			}
		});
	}

	/**
	 * This event carries no client, only a URI. A null URI is logged as the text null, and no
	 * listener is called.
	 */
	void onMissedCall(final IUri npdiUri)
	{
		m_handler.post(new Runnable()
		{
			public void run()
			{
				Logger.d(TAG, "onMissedCall(uri=" + (npdiUri == null ? "null" : npdiUri.getUriString()) + ") begin");
				
				if (npdiUri != null)
				{
					for (IBaseHandler handler : m_delegateList)
					{
						if (handler instanceof MissedCallHandler)
							((MissedCallHandler)handler).onMissedCall(npdiUri);
					}
				}
				Logger.d(TAG, "onMissedCall end");
			}
		});
	}

	/**
	 * Handover start and completion both go to CallHandoverHandler. Because both are posted to the
	 * same Handler, a completion posted after a start is delivered after it.
	 */
	void onCallHandoverStarted(final IVoIPClient client)
	{
		m_handler.post(new Runnable()
		{
			public void run()
			{
				Logger.d(TAG, "onCallHandoverStarted begin");
				for (IBaseHandler handler : m_delegateList)
				{
					if (handler instanceof CallHandoverHandler)
						((CallHandoverHandler)handler).onCallHandoverStarted(client);
				}
				Logger.d(TAG, "onCallHandoverStarted end");
			}
		});
	}

	/**
	 * The result flag is logged as success and forwarded unchanged.
	 */
	void onCallHandoverCompleted(final IVoIPClient client, final boolean result)
	{
		m_handler.post(new Runnable()
		{
			public void run()
			{
				Logger.d(TAG, "onCallHandoverCompleted(success=" + result + ") begin");
				for (IBaseHandler handler : m_delegateList)
				{
					if (handler instanceof CallHandoverHandler)
						((CallHandoverHandler)handler).onCallHandoverCompleted(client, result);
				}
				Logger.d(TAG, "onCallHandoverCompleted end");
			}
		});
	}

	/**
	 * Start and stop ring both target RingHandler. The FIFO Handler queue keeps a stop posted
	 * after a start arriving after that start.
	 */
	void onStartRing(final IVoIPClient client)
	{
		m_handler.post(new Runnable()
		{
			public void run()
			{
				Logger.d(TAG, "onStartRing begin");
				for (IBaseHandler handler : m_delegateList)
				{
					if (handler instanceof RingHandler)
						((RingHandler)handler).onStartRing(client);
				}
				Logger.d(TAG, "onStartRing end");
			}
		});
	}

	/**
	 * Same pairing as onStartRing, with the same client passthrough and no null check.
	 */
	void onStopRing(final IVoIPClient client)
	{
		m_handler.post(new Runnable()
		{
			public void run()
			{
				Logger.d(TAG, "onStopRing begin");
				for (IBaseHandler handler : m_delegateList)
				{
					if (handler instanceof RingHandler)
						((RingHandler)handler).onStopRing(client);
				}
				Logger.d(TAG, "onStopRing end");
			}
		});
	}

	/**
	 * Ring-back start and stop share RingBackHandler, mirroring the ring pair above.
	 */
	void onStartRingBack(final IVoIPClient client)
	{
		m_handler.post(new Runnable()
		{
			public void run()
			{
				Logger.d(TAG, "onStartRingBack begin");
				for (IBaseHandler handler : m_delegateList)
				{
					if (handler instanceof RingBackHandler)
						((RingBackHandler)handler).onStartRingBack(client);
				}
				Logger.d(TAG, "onStartRingBack end");
			}
		});
	}

	/**
	 * Counterpart of onStartRingBack. Listeners see the two events in posting order.
	 */
	void onStopRingBack(final IVoIPClient client)
	{
		m_handler.post(new Runnable()
		{
			public void run()
			{
				Logger.d(TAG, "onStopRingBack begin");
				for (IBaseHandler handler : m_delegateList)
				{
					if (handler instanceof RingBackHandler)
						((RingBackHandler)handler).onStopRingBack(client);
				}
				Logger.d(TAG, "onStopRingBack end");
			}
		});
	}

	/**
	 * The second flag is forwarded to CallReceivedHandler unchanged. A null call is logged as null
	 * and nothing is dispatched.
	 */
	void onCallReceived(final IVoIPCall incommingCall, final boolean isBeingDiverted)
	{
		m_handler.post(new Runnable()
		{
			public void run()
			{
				Logger.d(TAG, "onCallReceived(callid=" + (incommingCall != null ? incommingCall.getCallID() : "null") + ",isVideo=" + isBeingDiverted + ") begin");
				
				if (incommingCall != null)
				{
					for (IBaseHandler handler : m_delegateList)
					{
						if (handler instanceof CallReceivedHandler)
						{
							((CallReceivedHandler)handler).onCallReceived(incommingCall, isBeingDiverted);
						}
					}
			    }
				Logger.d(TAG, "onCallReceived end");
			}
		});
	}

	/**
	 * Accepted incoming calls, accepted outgoing calls and started calls all go to
	 * CallStartedHandler, each through its own callback method.
	 */
	void onIncomingCallAccepted(final IVoIPCall incommingCall)
	{
		m_handler.post(new Runnable()
		{
			public void run()
			{
				Logger.d(TAG, "onIncomingCallAccepted(callid=" + (incommingCall != null ? incommingCall.getCallID() : "null") + ") begin");
				
				if (incommingCall != null)
				{
					for (IBaseHandler handler : m_delegateList)
					{
						if (handler instanceof CallStartedHandler)
						{
							((CallStartedHandler)handler).onIncomingCallAccepted(incommingCall);
						}
					}
			    }
				Logger.d(TAG, "onIncomingCallAccepted end");
			}
		});
	}

	/**
	 * Same null guard and target interface as onIncomingCallAccepted, but the outgoing-accept
	 * callback is called.
	 */
	void onOutgoingCallAccepted(final IVoIPCall incommingCall)
	{
		m_handler.post(new Runnable()
		{
			public void run()
			{
				Logger.d(TAG, "onOutgoingCallAccepted(callid=" + (incommingCall != null ? incommingCall.getCallID() : "null") + ") begin");
				
				if (incommingCall != null)
				{
					for (IBaseHandler handler : m_delegateList)
					{
						if (handler instanceof CallStartedHandler)
						{
							((CallStartedHandler)handler).onOutgoingCallAccepted(incommingCall);
						}
					}
			    }
				Logger.d(TAG, "onOutgoingCallAccepted end");
			}
		});
	}

	/**
	 * Third CallStartedHandler event. Listeners receive it only for a non-null call.
	 */
	void onCallStarted(final IVoIPCall call)
	{
		m_handler.post(new Runnable()
		{
			public void run()
			{
				Logger.d(TAG, "onCallStarted(callid=" + (call != null ? call.getCallID() : "null") + ") begin");
				
				if (call != null)
				{
					for (IBaseHandler handler : m_delegateList)
					{
						if (handler instanceof CallStartedHandler)
						{
							((CallStartedHandler)handler).onCallStarted(call);
						}
					}
			    }
				
				Logger.d(TAG, "onCallStarted end");
			}
		});
	}

	/**
	 * The reason code is logged and forwarded. A null call suppresses dispatch, so closed-call
	 * listeners never see a null call.
	 */
	void onCallClosed(final IVoIPCall call, final int reason)
	{
		m_handler.post(new Runnable()
		{
			public void run()
			{
				Logger.d(TAG, "onCallClosed(callid=" + (call != null ? call.getCallID() : "null") + ",reason=" + reason + ") begin");
				
				if (call != null)
				{
					for (IBaseHandler handler : m_delegateList)
					{
						if (handler instanceof CallClosedHandler)
						{
							((CallClosedHandler)handler).onCallClosed(call, reason);
						}
					}
			    }
				Logger.d(TAG, "onCallClosed end");
			}
		});
	}

	/**
	 * The float ratio and the isLocalVideo flag, which marks local or remote video, are passed
	 * through as received. For example, (call, true, 1.5f) reaches every VideoRatioChangedHandler
	 * unchanged.
	 */
	void onVideoRatioChanged(final IVoIPCall call, final boolean isLocalVideo, final float ratio)
	{
		m_handler.post(new Runnable()
		{
			public void run()
			{
				Logger.d(TAG, "onVideoRatioChanged(callid=" + (call != null ? call.getCallID() : "null") + ",isLocal=" + isLocalVideo + ",ratio=" + ratio + ") begin");
				
				if (call != null)
				{
					for (IBaseHandler handler : m_delegateList)
					{
						if (handler instanceof VideoRatioChangedHandler)
						{
							((VideoRatioChangedHandler)handler).onVideoRatioChanged(call, isLocalVideo, ratio);
						}
					}
				}
				Logger.d(TAG, "onVideoRatioChanged end");
			}
		});
	}

	/**
	 * The request, the completed upgrade and the downgrade each have their own interface, so a
	 * listener can subscribe to any subset.
	 */
	void onUpgradeToVideoRequested(final IVoIPCall call)
	{
		m_handler.post(new Runnable()
		{
			public void run()
			{
				Logger.d(TAG, "onUpgradeToVideoRequested(callid=" + (call != null ? call.getCallID() : "null") + ") begin");
				
				if (call != null)
				{
					for (IBaseHandler handler : m_delegateList)
					{
						if (handler instanceof UpgradeToVideoRequestedHandler)
						{
							((UpgradeToVideoRequestedHandler)handler).onUpgradeToVideoRequested(call);
				        }
					}
				}
				Logger.d(TAG, "onUpgradeToVideoRequested end");
			}
		});
	}

	/**
	 * Delivered only to UpgradedToVideoHandler, and only for a non-null call.
	 */
	void onUpgradedToVideo(final IVoIPCall call)
	{
		m_handler.post(new Runnable()
		{
			public void run()
			{
				Logger.d(TAG, "onUpgradedToVideo(callid=" + (call != null ? call.getCallID() : "null") + ") begin");
				
				if (call != null)
				{
					for (IBaseHandler handler : m_delegateList)
					{
						if (handler instanceof UpgradedToVideoHandler)
						{
							((UpgradedToVideoHandler)handler).onUpgradedToVideo(call);
						}
					}
				}
				Logger.d(TAG, "onUpgradedToVideo end");
			}
		});
	}

	/**
	 * Audio downgrade notice, using the same null-guarded pattern as the video upgrade events.
	 */
	void onDowngradedToAudio(final IVoIPCall call)
	{
		m_handler.post(new Runnable()
		{
			public void run()
			{
				Logger.d(TAG, "onDowngradedToAudio(callid=" + (call != null ? call.getCallID() : "null") + ") begin");
				
				if (call != null)
				{
					for (IBaseHandler handler : m_delegateList)
					{
						if (handler instanceof DowngradedToAudioHandler)
						{
							((DowngradedToAudioHandler)handler).onDowngradedToAudio(call);
						}
					}
				}
				Logger.d(TAG, "onDowngradedToAudio end");
			}
		});
	}

	/**
	 * The success flag of the local hold attempt is forwarded to CallHoldStatusHandler.
	 */
	void onCallHoldStatus(final IVoIPCall call, final boolean isSuccessful)
	{
		m_handler.post(new Runnable()
		{
			public void run()
			{
				Logger.d(TAG, "onCallHoldStatus(callid=" + (call != null ? call.getCallID() : "null") + "isSuccessful=" + isSuccessful + ") begin");
				
				if (call != null)
				{
					for (IBaseHandler handler : m_delegateList)
					{
						if (handler instanceof CallHoldStatusHandler)
						{
							((CallHoldStatusHandler)handler).onCallHoldStatus(call, isSuccessful);
						}
					}
				}
				Logger.d(TAG, "onCallHoldStatus end");
			}
		});
	}

	/**
	 * Resume counterpart of onCallHoldStatus, with the same flag passthrough and null guard.
	 */
	void onCallResumeStatus(final IVoIPCall call, final boolean isSuccessful)
	{
		m_handler.post(new Runnable()
		{
			public void run()
			{
				Logger.d(TAG, "onCallResumeStatus(callid=" + (call != null ? call.getCallID() : "null") + "isSuccessful=" + isSuccessful + ") begin");
				
				if (call != null)
				{
					for (IBaseHandler handler : m_delegateList)
					{
						if (handler instanceof CallResumeStatusHandler)
						{
							((CallResumeStatusHandler)handler).onCallResumeStatus(call, isSuccessful);
						}
					}
				}
				Logger.d(TAG, "onCallResumeStatus end");
			}
		});
	}

	/**
	 * Remote hold and resume, as opposed to the local hold and resume results above, use their own
	 * pair of interfaces.
	 */
	void onCallHasBeenHeldByTheOtherSide(final IVoIPCall call)
	{
		m_handler.post(new Runnable()
		{
			public void run()
			{
				Logger.d(TAG, "onCallHasBeenHeldByTheOtherSide(callid=" + (call != null ? call.getCallID() : "null") + ") begin");
				
				if (call != null)
				{
					for (IBaseHandler handler : m_delegateList)
					{
						if (handler instanceof CallHasBeenHeldByTheOtherSideHandler)
						{
							((CallHasBeenHeldByTheOtherSideHandler)handler).onCallHasBeenHeldByTheOtherSide(call);
						}
					}
				}
				Logger.d(TAG, "onCallHasBeenHeldByTheOtherSide end");
			}
		});
	}

	/**
	 * Same shape as onCallHasBeenHeldByTheOtherSide, aimed at the resume interface.
	 */
	void onCallHasBeenResumedByTheOtherSide(final IVoIPCall call)
	{
		m_handler.post(new Runnable()
		{
			public void run()
			{
				Logger.d(TAG, "onCallHasBeenResumedByTheOtherSide(callid=" + (call != null ? call.getCallID() : "null") + ") begin");
				
				if (call != null)
				{
					for (IBaseHandler handler : m_delegateList)
					{
						if (handler instanceof CallHasBeenResumedByTheOtherSideHandler)
						{
							((CallHasBeenResumedByTheOtherSideHandler)handler).onCallHasBeenResumedByTheOtherSide(call);
						}
					}
				}
				Logger.d(TAG, "onCallHasBeenResumedByTheOtherSide end");
			}
		});
	}

	/**
	 * Per-call classification change. It is guarded by a call null check, unlike the three
	 * argument-free classification events that follow.
	 */
	void onInCallSecurityClassificationChanged(final IVoIPCall call)
	{
		m_handler.post(new Runnable()
		{
			public void run()
			{
				Logger.d(TAG, "onInCallSecurityClassificationChanged(callid=" + (call != null ? call.getCallID() : "null") + ") begin");
				
				if (call != null)
				{
					for (IBaseHandler handler : m_delegateList)
					{
						if (handler instanceof InCallSecurityClassificationChangedHandler)
						{
							((InCallSecurityClassificationChangedHandler)handler).onInCallSecurityClassificationChanged(call);
						}
					}
				}
				Logger.d(TAG, "onInCallSecurityClassificationChanged end");
			}
		});
	}

	/**
	 * No arguments and no guard, so every SecurityClassificationIndicationFailedHandler is always
	 * called once per post.
	 */
	void onSecurityClassificationIndicationFailed()
	{
		m_handler.post(new Runnable()
		{
			public void run()
			{
				Logger.d(TAG, "onSecurityClassificationIndicationFailed begin");
				for (IBaseHandler handler : m_delegateList)
				{
					if (handler instanceof SecurityClassificationIndicationFailedHandler)
						((SecurityClassificationIndicationFailedHandler)handler).onSecurityClassificationIndicationFailed();
				}
				Logger.d(TAG, "onSecurityClassificationIndicationFailed end");
			}
		});
	}

	/**
	 * Argument-free broadcast with the same shape as onSecurityClassificationIndicationFailed.
	 */
	void onSecurityClassificationUpdated()
	{
		m_handler.post(new Runnable()
		{
			public void run()
			{
				Logger.d(TAG, "onSecurityClassificationUpdated begin");
				for (IBaseHandler handler : m_delegateList)
				{
					if (handler instanceof SecurityClassificationUpdatedHandler)
						((SecurityClassificationUpdatedHandler)handler).onSecurityClassificationUpdated();
				}
				Logger.d(TAG, "onSecurityClassificationUpdated end");
			}
		});
	}

	/**
	 * Argument-free broadcast to SecurityClassificationDisabledHandler listeners.
	 */
	void onSecurityClassificationDisabled()
	{
		m_handler.post(new Runnable()
		{
			public void run()
			{
				Logger.d(TAG, "onSecurityClassificationDisabled begin");
				for (IBaseHandler handler : m_delegateList)
				{
					if (handler instanceof SecurityClassificationDisabledHandler)
						((SecurityClassificationDisabledHandler)handler).onSecurityClassificationDisabled();
				}
				Logger.d(TAG, "onSecurityClassificationDisabled end");
			}
		});
	}

	/**
	 * The mode value is forwarded as received. The listener method drops the Received suffix from
	 * this method's name.
	 */
	void onCallRecordingModeChangedReceived(final int mode)
	{
		m_handler.post(new Runnable()
		{
			public void run()
			{
				Logger.d(TAG, "onCallRecordingModeChangedReceived(mode=" + mode + ") begin");
				for (IBaseHandler handler : m_delegateList)
				{
					if (handler instanceof CallRecordingModeChangedHandler)
						((CallRecordingModeChangedHandler)handler).onCallRecordingModeChanged(mode);
				}
				Logger.d(TAG, "onCallRecordingModeChangedReceived end");
			}
		});
	}

	/**
	 * Per-call recording state change, null-guarded like the other call events.
	 */
	void onInCallRecordingStateChanged(final IVoIPCall call)
	{
		m_handler.post(new Runnable()
		{
			public void run()
			{
				Logger.d(TAG, "onInCallRecordingStateChanged(callid=" + (call != null ? call.getCallID() : "null") + ") begin");
				
				if (call != null)
				{
					for (IBaseHandler handler : m_delegateList)
					{
						if (handler instanceof InCallRecordingStateChangedHandler)
						{
							((InCallRecordingStateChangedHandler)handler).onInCallRecordingStateChanged(call);
						}
					}
				}
				Logger.d(TAG, "onInCallRecordingStateChanged end");
			}
		});
	}

	/**
	 * Created, failed and both participant events all go to ConferenceHandler, so one listener
	 * covers the whole conference lifecycle.
	 */
	void onConferenceCallHasBeenCreated(final IVoIPConferenceCall call)
	{
		m_handler.post(new Runnable()
		{
			public void run()
			{
				Logger.d(TAG, "onConferenceCallHasBeenCreated(callid=" + (call != null ? call.getCallID() : "null") + ") begin");
				
				if (call != null)
				{
					for (IBaseHandler handler : m_delegateList)
					{
						if (handler instanceof ConferenceHandler)
						{
							((ConferenceHandler)handler).onConferenceCallHasBeenCreated(call);
						}
					}
				}
				Logger.d(TAG, "onConferenceCallHasBeenCreated end");
			}
		});
	}

	/**
	 * The failure notice carries only the conference call object and no reason.
	 */
	void onConferenceCallHasFailed(final IVoIPConferenceCall call)
	{
		m_handler.post(new Runnable()
		{
			public void run()
			{
				Logger.d(TAG, "onConferenceCallHasFailed(callid=" + (call != null ? call.getCallID() : "null") + ") begin");
				
				if (call != null)
				{
					for (IBaseHandler handler : m_delegateList)
					{
						if (handler instanceof ConferenceHandler)
						{
							((ConferenceHandler)handler).onConferenceCallHasFailed(call);
						}
					}
				}
				Logger.d(TAG, "onConferenceCallHasFailed end");
			}
		});
	}

	/**
	 * Both the call and the participant must be non-null. If either is null, the event is logged
	 * but not dispatched.
	 */
	void onConferenceCallParticipantHasBeenAdded(final IVoIPConferenceCall call, final IUri participant)
	{
		m_handler.post(new Runnable()
		{
			public void run()
			{
				Logger.d(TAG, "onConferenceCallParticipantHasBeenAdded(callid=" + (call != null ? call.getCallID() : "null") + ",uri=" + (participant != null ? participant.getUriString() : "null") + ") begin");
				
				if ((call != null) && (participant != null))
				{
					for (IBaseHandler handler : m_delegateList)
					{
						if (handler instanceof ConferenceHandler)
						{
							((ConferenceHandler)handler).onConferenceCallParticipantHasBeenAdded(call, participant);
						}
					}
				}
				Logger.d(TAG, "onConferenceCallParticipantHasBeenAdded end");
			}
		});
	}

	/**
	 * Same double null guard as the participant-added event, aimed at the failure callback.
	 */
	void onConferenceCallParticipantHasFailedToBeAdded(final IVoIPConferenceCall call, final IUri participant)
	{
		m_handler.post(new Runnable()
		{
			public void run()
			{
				Logger.d(TAG, "onConferenceCallParticipantHasFailedToBeAdded(callid=" + (call != null ? call.getCallID() : "null") + ",uri=" + (participant != null ? participant.getUriString() : "null") + ") begin");
				
				if ((call != null) && (participant != null))
				{
					for (IBaseHandler handler : m_delegateList)
					{
						if (handler instanceof ConferenceHandler)
						{
							((ConferenceHandler)handler).onConferenceCallParticipantHasFailedToBeAdded(call, participant);
						}
					}
				}
				Logger.d(TAG, "onConferenceCallParticipantHasFailedToBeAdded end");
			}
		});
	}

	/**
	 * Transfer success and failure both go to TransferHandler. The listener method names add an on
	 * prefix to this method's name.
	 */
	void voipCallHasBeenTransferred(final IVoIPCall call)
	{
		m_handler.post(new Runnable()
		{
			public void run()
			{
				Logger.d(TAG, "voipCallHasBeenTransferred(callid=" + (call != null ? call.getCallID() : "null") + ") begin");
				
				if (call != null)
				{
					for (IBaseHandler handler : m_delegateList)
					{
						if (handler instanceof TransferHandler)
						{
							((TransferHandler)handler).onVoipCallHasBeenTransferred(call);
						}
					}
				}
				Logger.d(TAG, "voipCallHasBeenTransferred end");
			}
		});
	}

	/**
	 * Failure counterpart of voipCallHasBeenTransferred, with the same call null guard.
	 */
	void voipCallHasNotBeenTransferred(final IVoIPCall call)
	{
		m_handler.post(new Runnable()
		{
			public void run()
			{
				Logger.d(TAG, "voipCallHasNotBeenTransferred(callid=" + (call != null ? call.getCallID() : "null") + ") begin");
				
				if (call != null)
				{
					for (IBaseHandler handler : m_delegateList)
					{
						if (handler instanceof TransferHandler)
						{
							((TransferHandler)handler).onVoipCallHasNotBeenTransferred(call);
						}
					}
				}
				Logger.d(TAG, "voipCallHasNotBeenTransferred end");
			}
		});
	}

	/**
	 * Forwards the early-media notice for a non-null call to EarlyMediaHandler.
	 */
	void onEarlyMediaReceived(final IVoIPCall call)
	{
		m_handler.post(new Runnable()
		{
			public void run()
			{
				Logger.d(TAG, "onEarlyMediaReceived(callid=" + (call != null ? call.getCallID() : "null") + ") begin");
				
				if (call != null)
				{
					for (IBaseHandler handler : m_delegateList)
					{
						if (handler instanceof EarlyMediaHandler)
						{
							((EarlyMediaHandler)handler).onEarlyMediaReceived(call);
						}
					}
				}
				Logger.d(TAG, "onEarlyMediaReceived end");
			}
		});
	}

	/**
	 * Only the call is null-checked. The number, display name and domain may each be null and
	 * reach listeners as null, while the log prints them as the text null.
	 */
	void onCallInfoUpdated(final IVoIPCall call, final String newNumber, final String newDisplayName, final String domain)
	{
		m_handler.post(new Runnable()
		{
			public void run()
			{
				Logger.d(TAG, "onCallInfoUpdated(callid=" + (call != null ? call.getCallID() : "null") + ",newName=" + (newNumber == null ? "null" : newNumber) + 
						",newDisplayName=" + (newDisplayName == null ? "null" : newDisplayName) + ",domain=" + (domain == null ? "null" : domain) + ") begin");
				
				if (call != null)
				{
					for (IBaseHandler handler : m_delegateList)
					{
						if (handler instanceof CallInfoUpdatedHandler)
						{
							((CallInfoUpdatedHandler)handler).onCallInfoUpdated(call, newNumber, newDisplayName, domain);
						}
					}
				}
				Logger.d(TAG, "onCallInfoUpdated end");
			}
		});
	}

	/**
	 * Dispatched with no begin or end logging and no null check. The text reaches DebugHandler
	 * listeners as given.
	 */
	void onVideoCallDebugTextChanged(final String debugText)
	{
		m_handler.post(new Runnable()
		{
			public void run()
			{
				for (IBaseHandler handler : m_delegateList)
				{
					if (handler instanceof DebugHandler)
					{
						((DebugHandler)handler).onVideoCallDebugTextChanged(debugText);
					}
				}
			}
		});
	}

	/**
	 * Also routed to DebugHandler, but with logging and a call null guard that the debug-text
	 * event lacks.
	 */
	void onSignalLevelChanged(final IVoIPCall call, final int signalLevel)
	{
		m_handler.post(new Runnable()
		{
			public void run()
			{
				Logger.d(TAG, "onSignalLevelChanged(callid=" + (call != null ? call.getCallID() : "null") + ",level=" + signalLevel + ") begin");
				
				if (call != null)
				{
					for (IBaseHandler handler : m_delegateList)
					{
						if (handler instanceof DebugHandler)
						{
							((DebugHandler)handler).onSignalLevelChanged(call, signalLevel);
						}
					}
				}
				Logger.d(TAG, "onSignalLevelChanged end");
			}
		});
	}
	
	/**
	 * Incoming video start and stop share IncomingVideoStreamHandler and keep their posting order
	 * on the Handler queue.
	 */
	void onIncomingVideoStreamStarted(final IVoIPCall call)
	{
		m_handler.post(new Runnable()
		{
			public void run()
			{
				Logger.d(TAG, "onIncomingVideoStreamStarted(callid=" + (call != null ? call.getCallID() : "null") + ") begin");
				
				if (call != null)
				{
					for (IBaseHandler handler : m_delegateList)
					{
						if (handler instanceof IncomingVideoStreamHandler)
						{
							((IncomingVideoStreamHandler)handler).onIncomingVideoStreamStarted(call);
						}
					}
				}
				Logger.d(TAG, "onIncomingVideoStreamStarted end");
			}
		});
	}
	
	/**
	 * Stop counterpart of onIncomingVideoStreamStarted.
	 */
	void onIncomingVideoStreamStopped(final IVoIPCall call)
	{
		m_handler.post(new Runnable()
		{
			public void run()
			{
				Logger.d(TAG, "onIncomingVideoStreamStopped(callid=" + (call != null ? call.getCallID() : "null") + ") begin");
				
				if (call != null)
				{
					for (IBaseHandler handler : m_delegateList)
					{
						if (handler instanceof IncomingVideoStreamHandler)
						{
							((IncomingVideoStreamHandler)handler).onIncomingVideoStreamStopped(call);
						}
					}
				}
				Logger.d(TAG, "onIncomingVideoStreamStopped end");
			}
		});
	}
	
	/**
	 * The two arrays are captured by reference and not copied here. If the caller changes them
	 * after this call but before the Runnable runs, listeners see the changed contents.
	 */
	void notifyNetworkAvailabilityChanged(final int[] networkTypes, final String[] networkIDs)
	{
		m_handler.post(new Runnable()
		{
			public void run()
			{
				// Only the IDs are logged. Arrays.toString prints a null array as the text null
				// rather than throwing.
				Logger.d(TAG, "onNetworkAvailabilityChanged(networkIDs="+ Arrays.toString(networkIDs) + ") begin");
				
				for (IBaseHandler handler : m_delegateList)
				{
					if (handler instanceof NetworkChangeHandler)
					{
						((NetworkChangeHandler)handler).onNetworkAvailabilityChanged(networkTypes, networkIDs);
					}
				}
				Logger.d(TAG, "onNetworkAvailabilityChanged end");
			}
		});
	}
}
