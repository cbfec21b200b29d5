/*
 * Stand-in for the native VoIP engine (the SIP user agent behind com.belrito.voipclient), not
 * rebuilt: no SIP traffic, no audio, no video. Written from this project's callers (VoipManager,
 * SipCallManager, VoipDelegate, VoipDelegateHandler, VoIPDelegateImpl, BSVoIPCall). It is the
 * IVoIPClient that VoIPFactory creates. Sign-in reports connected; an outgoing call rings back and
 * is answered by the far end after ANSWER_DELAY_MS; an incoming call is sent in with
 * injectIncomingCall, as a SIP peer's INVITE would arrive, and its caller may give up before it is
 * answered (cancelIncomingCall). Calls in progress join conference calls of their own ID; a call
 * reports its recording state when it starts; feature access codes are those the configuration
 * document names. Calls are the project's BSVoIPCall
 * objects; their native side is EngineCall, reached through ShadowBSVoIPCall. Every event is raised
 * on the engine's callback thread (BSVoIPClient.getHandler(), the main looper) by calling the
 * package-private event methods of VoIPDelegateImpl and BSVoIPCall, as the native engine does
 * through JNI.
 */
package stubs.voip;

import com.belrito.voipclient.BSVoIPClient;
import com.belrito.voipclient.BSVoIPConfig;
import com.belrito.voipclient.IExternalStorage;
import com.belrito.voipclient.IUri;
import com.belrito.voipclient.IVoIPCall;
import com.belrito.voipclient.IVoIPClient;
import com.belrito.voipclient.IVoIPConferenceCall;
import com.belrito.voipclient.IVoIPDelegate;
import com.belrito.voipclient.URI;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class VoIPEngineClient implements IVoIPClient {

	/** Time the far end takes to answer an outgoing call. */
	public static final long ANSWER_DELAY_MS = 1000;

	// connection states, as VoipManager reads them
	static final int DISCONNECTED = 0;
	static final int CONNECTING = 1;
	static final int CONNECTED = 2;
	static final int DISCONNECTING = 4;

	private static final Map<Integer, EngineCall> s_allCalls = new ConcurrentHashMap<Integer, EngineCall>();
	private static final AtomicInteger s_nextCallId = new AtomicInteger(1);
	private static volatile VoIPEngineClient s_lastSignedIn;

	private final IVoIPDelegate delegate;
	private final boolean pushEnabled;
	private final Map<Integer, EngineCall> calls = new LinkedHashMap<Integer, EngineCall>();
	private BSVoIPConfig config;
	private int connectionState = DISCONNECTED;

	// settings the application hands in; kept, no media to apply them to
	boolean startVideoCallMuted;
	private boolean callsOnWiFiOnly;
	private int reglessInvites;
	private boolean nextCallIsEcho;
	private String lmAuthToken;
	private String securityClassificationLevel;

	public VoIPEngineClient(BSVoIPConfig config, boolean pushEnabled, IVoIPDelegate delegate, IExternalStorage storage) {
		this.config = config;
		this.pushEnabled = pushEnabled;
		this.delegate = delegate;
	}

	/**
	 * The stand-in's crypto module takes either mode.
	 */
	public static boolean enableFIPS(boolean enable) {
		return true;
	}

	public static String getVersion() {
		return "voip-engine-stand-in";
	}

	/**
	 * Sends an INVITE from fromUri ("sip:bob@example.com", "bob@example.com" or "1234") to the
	 * client that signed in last. Returns the new call's ID, or -1 when no client is connected.
	 */
	public static int injectIncomingCall(String fromUri, String displayName, boolean video) {
		final VoIPEngineClient client = s_lastSignedIn;
		if (client == null) {
			return -1;
		}
		synchronized (client) {
			if (client.connectionState != CONNECTED) {
				return -1;
			}
			URI remote = parseUri(fromUri, displayName);
			if (remote == null) {
				return -1;
			}
			final EngineCall call = client.newCall(false, remote, video ? 1 : 0);
			final boolean videoOffered = video;
			post(new Runnable() {
				public void run() {
					client.fire("onStartRing", client);
					client.fire("onCallReceived", call.javaCall, videoOffered);
				}
			});
			return call.id;
		}
	}

	/**
	 * The caller of a call ringing here gives up before it is answered (its CANCEL arrives): the
	 * ringing stops, the call closes and the engine reports the missed call. False when the call
	 * is not an incoming call that still rings.
	 */
	public static boolean cancelIncomingCall(int callID) {
		EngineCall call = s_allCalls.get(callID);
		return call != null && call.cancelledByCaller();
	}

	/**
	 * The far end of an audio call in progress here asks to add video. False when the call is not
	 * such a call.
	 */
	public static boolean requestVideo(int callID) {
		EngineCall call = s_allCalls.get(callID);
		return call != null && call.videoRequestedByFarEnd();
	}

	/**
	 * Inspection for tests: the DTMF symbols sent on a call so far, in order, or null for an
	 * unknown call.
	 */
	public static String dtmfSent(int callID) {
		EngineCall call = s_allCalls.get(callID);
		return call == null ? null : call.dtmfSent();
	}

	static EngineCall engineCall(int callID) {
		return s_allCalls.get(callID);
	}

	// registration

	@Override
	public synchronized boolean signIn() {
		if (config == null) {
			return false;
		}
		connectionState = CONNECTING;
		post(new Runnable() {
			public void run() {
				synchronized (VoIPEngineClient.this) {
					if (connectionState != CONNECTING) {
						return;
					}
					connectionState = CONNECTED;
				}
				s_lastSignedIn = VoIPEngineClient.this;
				fire("onSignIn", VoIPEngineClient.this);
			}
		});
		return true;
	}

	@Override
	public synchronized boolean signOut() {
		if (connectionState == DISCONNECTED) {
			return false;
		}
		connectionState = DISCONNECTING;
		post(new Runnable() {
			public void run() {
				synchronized (VoIPEngineClient.this) {
					if (connectionState != DISCONNECTING) {
						return;
					}
					connectionState = DISCONNECTED;
				}
				fire("onSignOut", VoIPEngineClient.this);
			}
		});
		return true;
	}

	@Override
	public void release() {
		ArrayList<EngineCall> dropped;
		synchronized (this) {
			connectionState = DISCONNECTED;
			dropped = new ArrayList<EngineCall>(calls.values());
			calls.clear();
			if (s_lastSignedIn == this) {
				s_lastSignedIn = null;
			}
		}
		for (EngineCall call : dropped) {
			call.release();
		}
	}

	@Override
	public synchronized int getConnectionState() {
		return connectionState;
	}

	@Override
	public synchronized boolean callsAvailable() {
		return connectionState == CONNECTED;
	}

	@Override
	public synchronized void updateConfig(BSVoIPConfig config) {
		this.config = config;
	}

	/**
	 * The network is always there; the current call availability is reported again.
	 */
	@Override
	public void forceUpdateNetworkState() {
		post(new Runnable() {
			public void run() {
				fire("onCallsAvailabilityChanged", VoIPEngineClient.this);
			}
		});
	}

	/**
	 * A call push wakes the client: it signs in, if it is not already, to receive the call.
	 */
	@Override
	public synchronized boolean handlePushNotification(HashMap<String, String> data) {
		if (!pushEnabled || data == null || data.isEmpty()) {
			return false;
		}
		if (connectionState == CONNECTED || connectionState == CONNECTING) {
			return true;
		}
		return signIn();
	}

	// calls

	@Override
	public synchronized IVoIPCall startCallWithUri(String uri, int type) {
		if (connectionState != CONNECTED) {
			return null;
		}
		URI remote = parseUri(uri, null);
		if (remote == null) {
			return null;
		}
		final EngineCall call = newCall(true, remote, type);
		post(new Runnable() {
			public void run() {
				fire("onStartRingBack", VoIPEngineClient.this);
			}
		});
		BSVoIPClient.getHandler().postDelayed(new Runnable() {
			public void run() {
				call.answeredByFarEnd();
			}
		}, ANSWER_DELAY_MS);
		return call.javaCall;
	}

	@Override
	public synchronized IVoIPCall getCall(int callID) {
		EngineCall call = calls.get(callID);
		return call == null ? null : call.javaCall;
	}

	/**
	 * The host's call becomes a conference call (an engine call of its own ID) with the addresses,
	 * which the conference calls; fails when the host's call is not in progress.
	 */
	@Override
	public IVoIPConferenceCall startConferenceCallWithUris(IVoIPCall call, IUri[] uris, boolean video) {
		return startConference(call, null, uris, video);
	}

	/**
	 * The host's call and the other calls are joined in a conference call (an engine call of its
	 * own ID); the other calls end as they join. Fails when any of them is not in progress.
	 */
	@Override
	public IVoIPConferenceCall startConferenceCallWithCalls(IVoIPCall call, IVoIPCall[] calls, boolean video) {
		return startConference(call, calls, null, video);
	}

	private IVoIPConferenceCall startConference(IVoIPCall host, IVoIPCall[] calls, IUri[] uris, boolean video) {
		EngineCall hostCall = host == null ? null : engineCall(host.getCallID());
		if (hostCall == null || !hostCall.isInCall() || !EngineConference.allInCall(calls)) {
			return failedConference();
		}
		EngineCall bridge;
		synchronized (this) {
			if (connectionState != CONNECTED) {
				return failedConference();
			}
			bridge = newCall(true, new URI("conference", null, null), video ? 1 : 0);
		}
		bridge.startedAsConference();
		hostCall.continuedAsConference();
		final EngineConference conference = new EngineConference(this, bridge.id);
		post(new Runnable() {
			public void run() {
				fire("onConferenceCallHasBeenCreated", conference);
			}
		});
		if (calls != null) {
			conference.addParticipantToConferenceWithCalls(calls);
		}
		if (uris != null) {
			conference.addParticipantToConferenceWithUris(uris);
		}
		return conference;
	}

	@Override
	public IUri createUri(String uri) {
		return parseUri(uri, null);
	}

	/**
	 * The code the configuration document gives the feature (its sip section's
	 * feature-access-code elements: name, code), or null when it names none.
	 */
	@Override
	public String getFACNumber(String featureName) {
		BSVoIPConfig current;
		synchronized (this) {
			current = config;
		}
		String xml = current == null ? null : ((ShadowBSVoIPConfig) org.robolectric.shadow.api.Shadow.extract(current)).getRawXml();
		if (xml == null || featureName == null) {
			return null;
		}
		try {
			org.w3c.dom.NodeList codes = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new org.xml.sax.InputSource(new java.io.StringReader(xml)))
					.getElementsByTagName("feature-access-code");
			for (int i = 0; i < codes.getLength(); i++) {
				org.w3c.dom.Element code = (org.w3c.dom.Element) codes.item(i);
				if (featureName.equals(code.getAttribute("name")) && code.getAttribute("code").length() > 0) {
					return code.getAttribute("code");
				}
			}
		} catch (Exception e) {
			// a document the engine cannot read names no codes
		}
		return null;
	}

	@Override
	public void refreshRenderers() {
	}

	@Override
	public synchronized void setCallsOnWiFiOnly(boolean wifiOnly) {
		callsOnWiFiOnly = wifiOnly;
	}

	@Override
	public synchronized void setReglessInvites(int mode) {
		reglessInvites = mode;
	}

	@Override
	public synchronized void setNextCallIsEcho(boolean echo) {
		nextCallIsEcho = echo;
	}

	@Override
	public synchronized void setStartVideoCallMuted(boolean muted) {
		startVideoCallMuted = muted;
	}

	@Override
	public synchronized void setLMAuthToken(String token) {
		lmAuthToken = token;
	}

	@Override
	public synchronized void changeSecurityClassificationLevel(String level) {
		securityClassificationLevel = level;
	}

	@Override
	public synchronized String getSecurityClassificationLevel() {
		return securityClassificationLevel;
	}

	@Override
	public String[] getSecurityClassificationAllowedLevels() {
		return new String[0];
	}

	// engine side

	private EngineCall newCall(boolean outgoing, URI remote, int type) {
		int id = s_nextCallId.getAndIncrement();
		EngineCall call = new EngineCall(this, id, createJavaCall(id), outgoing, remote, type);
		s_allCalls.put(id, call);
		calls.put(id, call);
		return call;
	}

	synchronized void removeCall(EngineCall call) {
		calls.remove(call.id);
	}

	private IVoIPConferenceCall failedConference() {
		final IVoIPConferenceCall conference = new EngineConference(this, s_nextCallId.getAndIncrement());
		post(new Runnable() {
			public void run() {
				fire("onConferenceCallHasFailed", conference);
			}
		});
		return conference;
	}

	/**
	 * "sip:user@host", "sips:user@host", "tel:user", "user@host" or "user". Null for empty text.
	 */
	static URI parseUri(String uri, String displayName) {
		if (uri == null) {
			return null;
		}
		String rest = uri.trim();
		for (String scheme : new String[] { "sip:", "sips:", "tel:" }) {
			if (rest.startsWith(scheme)) {
				rest = rest.substring(scheme.length());
				break;
			}
		}
		int params = rest.indexOf(';');
		if (params >= 0) {
			rest = rest.substring(0, params);
		}
		int at = rest.indexOf('@');
		String user = at >= 0 ? rest.substring(0, at) : rest;
		String domain = at >= 0 ? rest.substring(at + 1) : null;
		if (user.length() == 0) {
			return null;
		}
		return new URI(user, displayName, domain);
	}

	/**
	 * Creates the Java object of a native call, as the engine does through JNI: BSVoIPCall is
	 * package-private, and its handle is the engine's.
	 */
	private static IVoIPCall createJavaCall(int id) {
		try {
			Class<?> type = Class.forName("com.belrito.voipclient.BSVoIPCall", true, IVoIPCall.class.getClassLoader());
			java.lang.reflect.Constructor<?> constructor = type.getDeclaredConstructor(int.class);
			constructor.setAccessible(true);
			Object call = constructor.newInstance(id);
			Field handle = type.getDeclaredField("m_handle");
			handle.setAccessible(true);
			handle.setLong(call, id);
			return (IVoIPCall) call;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create BSVoIPCall", e);
		}
	}

	static void post(Runnable task) {
		BSVoIPClient.getHandler().post(task);
	}

	/**
	 * Raises an event on the delegate (a package-private method of VoIPDelegateImpl, by name).
	 */
	void fire(String event, Object... args) {
		upcall(delegate, event, args);
	}

	/**
	 * Calls a package-private method of the Java side by name and argument count, as the native
	 * engine does through JNI.
	 */
	static void upcall(Object target, String method, Object... args) {
		for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
			for (Method m : type.getDeclaredMethods()) {
				if (m.getName().equals(method) && m.getParameterCount() == args.length) {
					try {
						m.setAccessible(true);
						m.invoke(target, args);
						return;
					} catch (InvocationTargetException e) {
						throw new RuntimeException(e.getCause());
					} catch (IllegalAccessException e) {
						throw new IllegalStateException(e);
					}
				}
			}
		}
		throw new IllegalStateException("No " + method + " on " + target.getClass().getName());
	}

	/**
	 * A conference call: the engine call of its ID carries it; participants join it.
	 */
	private static final class EngineConference implements IVoIPConferenceCall {

		private final VoIPEngineClient client;
		private final int id;

		EngineConference(VoIPEngineClient client, int id) {
			this.client = client;
			this.id = id;
		}

		static boolean allInCall(IVoIPCall[] calls) {
			for (int i = 0; calls != null && i < calls.length; i++) {
				EngineCall call = calls[i] == null ? null : engineCall(calls[i].getCallID());
				if (call == null || !call.isInCall()) {
					return false;
				}
			}
			return true;
		}

		@Override
		public int getCallID() {
			return id;
		}

		/** Each call joins the conference: it ends here, and its party is reported added. */
		@Override
		public boolean addParticipantToConferenceWithCalls(IVoIPCall[] calls) {
			if (calls == null || !allInCall(calls)) {
				return false;
			}
			for (IVoIPCall javaCall : calls) {
				final EngineCall call = engineCall(javaCall.getCallID());
				call.closeJoined();
				added(call.getRemote());
			}
			return true;
		}

		/** The conference calls each address, and each party that answers is reported added. */
		@Override
		public boolean addParticipantToConferenceWithUris(IUri[] uris) {
			EngineCall bridge = engineCall(id);
			if (uris == null || bridge == null || !bridge.isInCall()) {
				return false;
			}
			for (IUri uri : uris) {
				added(uri);
			}
			return true;
		}

		private void added(final IUri party) {
			final EngineConference conference = this;
			post(new Runnable() {
				public void run() {
					client.fire("onConferenceCallParticipantHasBeenAdded", conference, party);
				}
			});
		}
	}
}
