/*
 * Wraps the REST manager for a gateway's message, device registration, presence and feature
 * endpoints. Each public method checks and URL-encodes its ids, builds a path under /gateway and,
 * where needed, a JSON body, and hands them to sendRequest with the shared content-type header.
 * The manager later calls the anonymous IResultCallback on one of its threads. That callback turns
 * the Variant response into a UmsStatus and, for features and the change log, into a
 * FeatureResponse or a UmsMessage list, then passes the error code on to UmsCallback. Every method
 * but requestFeatures catches what its checks or JSON building throw, logs it and returns false
 * without calling the callback.
 */
package com.belrito.ums;

import android.text.TextUtils;

import com.belrito.android.support.Logger2;
import com.belrito.rest.IResultCallback;
import com.belrito.rest.Manager;
import com.belrito.rest.Settings;
import com.belrito.rest.Variant;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UmsClient extends Manager 
{
	/**
	 * Content type sent with every request of this client, since bodies are built as JSON text;
	 * the same map instance is passed to each sendRequest call.
	 */
	private static final Map<String, String> headers;
	static 
	{
		headers = new HashMap<String, String>();
		headers.put("content-type", "application/json; charset=utf-8");
	}
	
	public static final String[] MESSAGE_TYPES = {
		"chat", 
		"groupchat", 
		"groupalias", 
		"groupbroadcast", 
		"groupalert"
	};

	/**
	 * Settings must be complete before this call, because the manager reads them only at creation;
	 * message logging is switched off right after.
	 */
	public UmsClient(final Settings settings) throws Exception 
	{
		super(settings);
		
		enableMessageLogging(false);
	}
	
	/**
	 * The status the server reports with a response, filled by parseStatus; a null field means the
	 * key was absent or not readable as a string.
	 */
	public static final class UmsStatus 
	{
		public String type;
		public String code;
		public String message;
	}
	
	/**
	 * The answer to requestFeatures: the version string and, for each group key of the response's
	 * "features" map, the features listed under it.
	 */
	public static final class FeatureResponse 
	{
		public String version;
		public HashMap<String, List<Feature>> features;
		
		public static final class Feature 
		{
			public String name;
			/**
			 * True only when the entry's "enabled" value reads as the exact string "true".
			 */
			public boolean enabled;
		}
	}
	
	public static final class UmsMessage implements Comparable 
	{
		/**
		 * Marks a timestamp that getSubTimestamp could not read.
		 */
		public static long UNSET = -1;
		
		public String msgId;
		public String to;
		public String from;
		public String type;
		public String lang;
		public String body;
		public long stamp;
		public boolean sender;
		public String participant;
		public String guestFirstName;
		public String guestLastName;
		public boolean read;
		/**
		 * The jids listed under members; null when the entry lists none.
		 */
		public List<String> members;
		public String threadId;
		public long createdTime;
		public long updatedTime;

		/**
		 * Orders by last activity, oldest first. Created 100 and updated 250 gives 250, which
		 * sorts before a message created 300 whose updatedTime is UNSET (-1). Anything that is not
		 * a UmsMessage throws ClassCastException.
		 */
		public int compareTo(final Object o) 
		{
			final UmsMessage c = (UmsMessage)o;
			if (getLastActivity() > c.getLastActivity()) {
				return 1;
			}
			if (getLastActivity() < c.getLastActivity()) {
				return -1;
			}
			return 0;
		}
		
		public long getLastActivity() 
		{
			// A missing updatedTs is UNSET (-1), so the created time is used then.
			return updatedTime > createdTime  ? updatedTime : createdTime; 
		}
		
		public boolean equals(final Object o) 
		{
			// Equality is Object identity: two instances with the same msgId are not equal, so a
			// freshly parsed copy won't find its twin in a set or map.
			return super.equals(o);
		}
		
		public int hashCode() 
		{
			return super.hashCode();
		}
	}
	
	// Uses the nested "status" map when present, otherwise the response itself
	private static UmsStatus parseStatus(final Variant u) 
	{
		UmsStatus status = null;
		// The "status" entry is used only if it is of type 5, the type parseFeatures reads as a
		// property map. {"status":{"code":"200"}} gives code "200"; a flat {"code":"200"} is read
		// from the response itself.
		Variant t = (u != null) ? u.getSubValue("status", -1) : null;
		if (t == null || t.getType() != 5) {
			t = u;
		}
		if (t != null) {
			status = new UmsStatus();
			status.type = getSubString(t, "type");
			status.code = getSubString(t, "code");
			status.message = getSubString(t, "message");
			// A response with none of the three keys yields null rather than an empty status.
			if (status.type == null && status.code == null && status.message == null) {
				status = null;
			}
		}
		return status;
	}
	
	private static String getSubString(final Variant u, final String name) 
	{
		// Any failure, such as a missing key or a value not readable as a string, returns null.
		if (u != null && name != null) {
			try {
				return u.getSubValue(name, 2).getString();
			}
			catch (final Exception e) {}
		}
		return null;
	}
	
	private static long getSubLong(final Variant u, final String name) 
	{
		// The int read is widened to long; a failure gives 0, which getSubTimestamp treats as
		// absent.
		if (u != null && name != null) {
			try {
				return u.getSubValue(name, 1).getInt();
			}
			catch (final Exception e) {}
		}
		return 0;
	}
	
	static boolean getSubBoolean(final Variant u, final String name) 
	{
		// Only the exact string "true" gives true; "TRUE", a missing key or a read failure give
		// false.
		if (u != null) {
			try {
				final String s = u.getSubValue(name, 2).getString();
				return s != null && s.equals("true");
			}
			catch (final Exception e) {}
		}
		return false;
	}
	
	static List<Variant> getSubList(final Variant u, final String name) 
	{
		// Null when the value is missing or not readable as a list.
		if (u != null && name != null) {
			try {
				return u.getSubValue(name, 4).getList();
			}
			catch (final Exception e) {}
		}
		return null;
	}
	
	// Reads a numeric value, falling back to a numeric string; UNSET if neither is present
	static long getSubTimestamp(final Variant u, final String name) 
	{
		// Example: "stamp":"1700" as a string fails the numeric read and leaves 0, so it is then
		// parsed to 1700. A missing or unparsable value ends as UNSET. A stored numeric 0 is also
		// treated as absent.
		long n = getSubLong(u, name);
		if (n == 0) {
			n = UmsMessage.UNSET;
			final String s = getSubString(u, name);
			if (!TextUtils.isEmpty(s)) {
				try {
					n = Long.parseLong(s);
				}
				catch (final Exception ex) {}
			}
		}
		return n;
	}
	
	private static FeatureResponse parseFeatures(final Variant u) 
	{
		FeatureResponse ret = null;
		// Null unless the response is of type 5; version is read before the features, so it
		// survives a failure there.
		if (u != null && u.getType() == 5) {
			ret = new FeatureResponse();
			ret.version = getSubString(u, "version");
			try {
				// If any read here throws, the rest is skipped: features stays null, or keeps the
				// groups already put if the throw came partway through.
				final HashMap<String, List<Variant>> vapi = u.getSubValue("features", 5).getPropertyMap();
				// An absent or empty map leaves features null.
				if (vapi != null && !vapi.isEmpty()) {
					ret.features = new HashMap<String, List<FeatureResponse.Feature>>();
					for (final Map.Entry<String, List<Variant>> e : vapi.entrySet()) {
						final String key = e.getKey();
						final List<Variant> value = e.getValue();
						final List<FeatureResponse.Feature> list = new ArrayList<FeatureResponse.Feature>();
						for (final Variant v : value) {
							final FeatureResponse.Feature feat = new FeatureResponse.Feature();
							feat.name = getSubString(v, "feature");
							feat.enabled = getSubBoolean(v, "enabled");
							list.add(feat);
						}
						ret.features.put(key, list);
					}
				}
			}
			catch (final Exception ex) {}
		}
		return ret;
	}
	
	private static void requireNonEmpty(final String s, final String val) 
	{
		// The calling method catches this, logs it and returns false without calling its callback.
		if (TextUtils.isEmpty(s)) {
			throw new IllegalArgumentException("The argument '" + val + "' should not be empty!");
		}
	}

	/**
	 * Sends read receipts for device id to /gateway/v2/msg/read/{id} with method code 3. Null or
	 * empty ids are skipped, so ["a", "", null] sends only {"msgid":"a"}.
	 */
	public boolean markMessagesAsRead(final String id, final String remoteId, final List<String> messageIds, final UmsCallback cb) 
	{
		boolean b = false;
		try {
			requireNonEmpty(id, "udid");
			final StringBuilder url = new StringBuilder("/gateway/v2/msg/read/");
			url.append(URLEncoder.encode(id, "UTF-8"));
			final JSONObject root = new JSONObject();
			final JSONArray read = new JSONArray();
			if (messageIds != null) {
				for (final String msgId : messageIds) {
					if (!TextUtils.isEmpty(msgId)) {
						final JSONObject jo = new JSONObject();
						jo.put("msgid", msgId);
						read.put(jo);
					}
				}
			}
			// No explicit ids: mark everything from the given sender as read
			if (read.length() == 0) {
				final JSONObject jo = new JSONObject();
				// msgid "0" with a top-level "from" is the form sent when no id is left; remoteId
				// is used only in this case.
				jo.put("msgid", "0");
				read.put(jo);
				root.put("from", remoteId);
			}
			root.put("readMessages", read);
			// toString(2) indents the JSON by two spaces. The status handed to the callback is the
			// manager's error code (0 on success), passed on unchanged.
			b = this.sendRequest(url.toString(), headers, root.toString(2), null, 3, new IResultCallback() {
				// The third parameter is the HTTP status code, per IResultCallback; it is not
				// passed on.
				public void onRequestFinished(int status, Variant resp, int len, Map<String, String> headers) {
					if (cb != null) {
						cb.onResult(status, parseStatus(resp), null);
					}
				}
			});
		}
		catch (final Exception e) {
			Logger2.error("UmsManager", "markMessagesAsRead", e);
		}
		return b;
	}

	/**
	 * Registers the push token and client details for jid and udid at
	 * /gateway/v2/registration/{jid}/{udid}, with method code 4.
	 */
	public boolean registerDevice(String jid, String udid, final String appId, final String deviceType, final String deviceVersion, final String clientVersion, final String pushToken, final UmsCallback cb) 
	{
		boolean b = false;
		try {
			requireNonEmpty(jid, "jid");
			requireNonEmpty(udid, "udid");
			// Encoding keeps each id within one path segment: "user@host" becomes "user%40host",
			// "/" becomes "%2F" and a space becomes "+".
			jid = URLEncoder.encode(jid, "UTF-8");
			udid = URLEncoder.encode(udid, "UTF-8");
			final JSONObject req = new JSONObject();
			final JSONObject reg = new JSONObject();
			reg.put("token", pushToken);
			reg.put("app-id", appId);
			reg.put("device-type", deviceType);
			reg.put("device-version", deviceVersion);
			reg.put("client-version", clientVersion);
			// The fields go under the server's hyphenated names, wrapped in a "registration"
			// object.
			req.put("registration", reg);
			final String body = req.toString(2);
			b = this.sendRequest("/gateway/v2/registration/" + jid + "/" + udid, headers, body, null, 4, new IResultCallback() {
				public void onRequestFinished(final int status, final Variant resp, final int len, final Map<String, String> headers) {
					if (cb != null) {
						cb.onResult(status, parseStatus(resp), null);
					}
				}
			});
		}
		catch (final Exception e) {
			Logger2.error("UmsManager", "registerDeviceV2", e);
		}
		return b;
	}

	/**
	 * Removes the registration at the same path registerDevice writes, with method code 5 and no
	 * body.
	 */
	public boolean unregisterDevice(String jid, String udid, final UmsCallback cb) 
	{
		boolean b = false;
		try {
			requireNonEmpty(jid, "jid");
			requireNonEmpty(udid, "udid");
			jid = URLEncoder.encode(jid, "UTF-8");
			udid = URLEncoder.encode(udid, "UTF-8");
			b = this.sendRequest("/gateway/v2/registration/" + jid + "/" + udid, headers, null, null, 5, new IResultCallback() {
				public void onRequestFinished(final int status, final Variant resp, final int len, final Map<String, String> headers) {
					if (cb != null) {
						cb.onResult(status, parseStatus(resp), null);
					}
				}
			});
		}
		catch (final Exception e) {
			Logger2.error("UmsManager", "unregisterDevice", e);
		}
		return b;
	}

	/**
	 * Reads /gateway/version without a body. This method has no try block, so an exception from
	 * sendRequest reaches the caller.
	 */
	public boolean requestFeatures(final UmsCallback cb) 
	{
		final boolean b = this.sendRequest("/gateway/version", headers, null, null, 1, new IResultCallback() {
			public void onRequestFinished(final int status, final Variant resp, final int len, final Map<String, String> headers) {
				if (cb != null) {
					// obj is the FeatureResponse, or null when the response is not of type 5.
					cb.onResult(status, parseStatus(resp), parseFeatures(resp));
				}
			}
		});
		return b;
	}
	
	public boolean setShow(final String id, final int show, final int priority, final UmsCallback cb) 
	{
		boolean b = false;
		try {
			requireNonEmpty(id, "resource");
			// An out-of-range show or priority, such as priority 200, throws here, so nothing is
			// sent and false is returned.
			if (show < 0 || show > 2) {
				throw new IllegalArgumentException("Allowed values for 'show' are: AWAY/DND/AVAILABLE");
			}
			if (priority < -128 || priority > 127) {
				throw new IllegalArgumentException("Allowed values for 'priority' are between -128 and +127");
			}
			final String encodedId = URLEncoder.encode(id, "UTF-8");
			final JSONObject root = new JSONObject();
			// show indexes this array: 0 gives "away", 1 gives "dnd", 2 gives "available".
			root.put("show", new String[] { "away", "dnd", "available" }[show]);
			root.put("priority", priority);
			final String body = root.toString(2);
			b = this.sendRequest("/gateway/superpresence/show/" + encodedId, headers, body, null, 3, new IResultCallback() {
				public void onRequestFinished(final int status, final Variant resp, final int len, final Map<String, String> headers) {
					if (cb != null) {
						cb.onResult(status, parseStatus(resp), null);
					}
				}
			});
		}
		catch (final Exception e) {
			Logger2.error("UmsManager", "setShow", e);
		}
		return b;
	}
	
	/**
	 * Deletes the show of the resource id at the path setShow writes, with method code 5 and no
	 * body.
	 */
	public boolean deleteShow(final String id, final UmsCallback cb) 
	{
		boolean b = false;
		try {
			requireNonEmpty(id, "resource");
			b = this.sendRequest("/gateway/superpresence/show/" + URLEncoder.encode(id, "UTF-8"), headers, null, null, 5, new IResultCallback() {
				public void onRequestFinished(final int status, final Variant resp, final int len, final Map<String, String> headers) {
					if (cb != null) {
						cb.onResult(status, parseStatus(resp), null);
					}
				}
			});
		}
		catch (final Exception e) {
			Logger2.error("UmsManager", "deleteShow", e);
		}
		return b;
	}
	
	public boolean setFreeText(final String id, final String freeText, final UmsCallback cb) 
	{
		boolean b = false;
		try {
			requireNonEmpty(id, "resource");
			final StringBuilder url = new StringBuilder("/gateway/superpresence/freetext/");
			url.append(URLEncoder.encode(id, "UTF-8"));
			final JSONObject root = new JSONObject();
			// A null text is sent as "", so the key is always present.
			root.put("freeText", (freeText != null) ? freeText : "");
			final String body = root.toString(2);
			b = this.sendRequest(url.toString(), headers, body, null, 3, new IResultCallback() {
				public void onRequestFinished(final int status, final Variant resp, final int len, final Map<String, String> headers) {
					if (cb != null) {
						cb.onResult(status, parseStatus(resp), null);
					}
				}
			});
		}
		catch (final Exception e) {
			Logger2.error("UmsManager", "setFreeText", e);
		}
		return b;
	}
	
	/**
	 * Removes the free text at the path setFreeText writes, with method code 5.
	 */
	public boolean deleteFreeText(final String id, final UmsCallback cb) 
	{
		boolean b = false;
		try {
			requireNonEmpty(id, "resource");
			b = this.sendRequest("/gateway/superpresence/freetext/" + URLEncoder.encode(id, "UTF-8"), headers, null, null, 5, new IResultCallback() {
				public void onRequestFinished(final int status, final Variant resp, final int len, final Map<String, String> headers) {
					if (cb != null) {
						cb.onResult(status, parseStatus(resp), null);
					}
				}
			});
		}
		catch (final Exception e) {
			Logger2.error("UmsManager", "deleteFreeText", e);
		}
		return b;
	}
	
	public boolean getMessageChangeLog(final String id, final long timestamp, final UmsCallback cb) 
	{
		boolean b = false;
		try {
			requireNonEmpty(id, "udid");
			final StringBuilder url = new StringBuilder("/gateway/v2/msg/changelog/");
			// The timestamp is appended as a decimal number: id "d1" and 0 give
			// /gateway/v2/msg/changelog/d1/0.
			url.append(URLEncoder.encode(id, "UTF-8")).append("/").append(timestamp);
			b = this.sendRequest(url.toString(), headers, null, null, 1, new IResultCallback() {
				public void onRequestFinished(final int status, final Variant resp, final int len, final Map<String, String> headers) {
					if (cb != null) {
						// A list is always passed on, empty when no readable message arrived, also
						// on error.
						final List<UmsMessage> messages = new ArrayList<UmsMessage>();
						final List<Variant> list = getSubList(resp, "messages*");
						if (list != null) {
							for (final Variant v : list) {
								UmsMessage message = null;
								// Entries not of type 5 are left out instead of being added as
								// null.
								if (v != null && v.getType() == 5) {
									message = new UmsMessage();
									message.msgId = getSubString(v, "msgid");
									message.to = getSubString(v, "to");
									message.from = getSubString(v, "from");
									message.type = getSubString(v, "type");
									message.lang = getSubString(v, "lang");
									message.body = getSubString(v, "body");
									// Timestamps may come as numbers or numeric strings;
									// getSubTimestamp handles both.
									message.stamp = getSubTimestamp(v, "stamp");
									message.sender = getSubBoolean(v, "isSender");
									message.participant = getSubString(v, "participant");
									message.guestFirstName = getSubString(v, "guestFirst");
									message.guestLastName = getSubString(v, "guestLast");
									message.read = getSubBoolean(v, "read");
									message.threadId = getSubString(v, "thread_id");
									message.createdTime = getSubTimestamp(v, "createdTs");
									message.updatedTime = getSubTimestamp(v, "updatedTs");
									// members stays null unless at least one entry is listed;
									// entries whose asString is null are skipped.
									final List<Variant> members = getSubList(v, "members/jid*");
									if (members != null && !members.isEmpty()) {
										message.members = new ArrayList<String>();
										for (final Variant vj : members) {
											final String jid = vj.asString();
											if (jid != null) {
												message.members.add(jid);
											}
										}
									}
								}
								if (message != null) {
									messages.add(message);
								}
							}
						}
						cb.onResult(status, parseStatus(resp), messages);
					}
				}
			});
		}
		catch (final Exception e) {
			Logger2.error("UmsManager", "getMessageChangeLog", e);
		}
		return b;
	}
	
	/**
	 * Gets the manager's error code (0 on success), the parsed status or null, and obj: null, the
	 * FeatureResponse from requestFeatures or the List of UmsMessage from getMessageChangeLog.
	 */
	public interface UmsCallback 
	{
		void onResult(int status, UmsStatus umsStatus, Object obj);
	}
}
