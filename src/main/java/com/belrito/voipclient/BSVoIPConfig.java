/*
 * Holds a VoIP configuration whose values live in native state parsed from raw XML. The XSI
 * settings are also kept on the Java side. serialize writes the raw XML, user agent, device line
 * port and XSI settings in that order. deserialize reads them back in the same order and rebuilds
 * the object through the constructor, which parses the XML again.
 */
package com.belrito.voipclient;

import com.belrito.core.Logger;
import com.belrito.xsicore.XsiSettings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class BSVoIPConfig implements IVoIPConfig {

	private static final String TAG = "BSVoIPConfig";

	private long m_handle;

	private XsiSettings m_xsiSettings;

	public BSVoIPConfig(String rawXml, String userAgent, String deviceLinePort, XsiSettings xsiSettings) throws Exception {
		m_xsiSettings = xsiSettings;
		// The settings are stored before native parsing. A false result from the parse becomes an
		// Exception, so no instance exists with failed native state.
		if (!initWithConfigData(rawXml, userAgent, deviceLinePort, xsiSettings)) {
			throw new Exception("Failed to parse configuration");
		}
	}

	/**
	 * Returns true if Push Notifications are enabled, false otherwise
	 */
	public native boolean isVoIPPushNotificationsEnabled();

	/**
	 * Returns the User-Agent.
	 */
	public native String getUserAgent();

	/**
	 * Returns the device line port.
	 */
	public native String getDeviceLinePort();

	/**
	 * Returns the XSI settings.
	 */
	public XsiSettings getXsiConfig() {
		return m_xsiSettings;
	}

	public void release() {
		releaseNative();
	}

	public byte[] serialize() {
		try {
			ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
			ObjectOutputStream objectOutputStream = new ObjectOutputStream(arrayOutputStream);
			// Write order must match the read order in deserialize. Any failure, such as settings
			// that cannot be serialized, is logged and yields null.
			objectOutputStream.writeObject(getRawXml());
			objectOutputStream.writeObject(getUserAgent());
			objectOutputStream.writeObject(getDeviceLinePort());
			objectOutputStream.writeObject(getXsiConfig());
			return arrayOutputStream.toByteArray();
		} catch (Exception e) {
			Logger.e(TAG, "Error serializing config", e);
			return null;
		}

	}

	/**
	 * Returns null for null input, for any read or cast failure, and when the rebuilt config fails
	 * to parse.
	 */
	public static BSVoIPConfig deserialize(byte[] bytes) {
		if (bytes != null) {
			try {
				ByteArrayInputStream arrayInputStream = new ByteArrayInputStream(bytes);
				ObjectInputStream objectOutputStream = new ObjectInputStream(arrayInputStream);
				String rawXml = (String) objectOutputStream.readObject();
				String userAgent = (String) objectOutputStream.readObject();
				String deviceLinePort = (String) objectOutputStream.readObject();
				XsiSettings xsiSettings = (XsiSettings) objectOutputStream.readObject();
				return new BSVoIPConfig(rawXml, userAgent, deviceLinePort, xsiSettings);
			} catch (Exception e) {
				Logger.e(TAG, "Error de-serializing config", e);
				return null;
			}
		}
		return null;
	}

	@Override
	protected void finalize() throws Throwable {
		// Runs the native release when the object is collected, whether or not release was called
		// earlier.
		releaseNative();
		super.finalize();
	}

	private native String getRawXml();

	private native boolean initWithConfigData(String rawXml, String userAgent, String deviceLinePort, XsiSettings xsiSettings);

	private native void releaseNative();

}
