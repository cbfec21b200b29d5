/*
 * Stand-in for the native methods of com.belrito.voipclient.BSVoIPConfig (the VoIP engine's
 * configuration parser, not rebuilt): a Robolectric shadow that parses the device configuration
 * document with the JDK and keeps what the constructor hands in.
 */
package stubs.voip;

import com.belrito.voipclient.BSVoIPConfig;
import com.belrito.xsicore.XsiSettings;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

@Implements(value = BSVoIPConfig.class, isInAndroidSdk = false)
public class ShadowBSVoIPConfig {

	private String rawXml;
	private String userAgent;
	private String deviceLinePort;
	private boolean pushNotificationsEnabled;

	/**
	 * False when rawXml is not an XML document. Push for calls is on when the document has
	 * push-notifications-for-calls with enabled="true".
	 */
	@Implementation
	protected boolean initWithConfigData(String rawXml, String userAgent, String deviceLinePort, XsiSettings xsiSettings) {
		if (rawXml == null) {
			return false;
		}
		Document document;
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			builder.setErrorHandler(new DefaultHandler()); // a parse error is the result, not a log line
			document = builder.parse(new InputSource(new StringReader(rawXml)));
		} catch (Exception e) {
			return false;
		}
		NodeList push = document.getElementsByTagName("push-notifications-for-calls");
		this.pushNotificationsEnabled = push.getLength() > 0 && "true".equalsIgnoreCase(((Element) push.item(0)).getAttribute("enabled"));
		this.rawXml = rawXml;
		this.userAgent = userAgent;
		this.deviceLinePort = deviceLinePort;
		return true;
	}

	@Implementation
	protected String getRawXml() {
		return rawXml;
	}

	@Implementation
	protected boolean isVoIPPushNotificationsEnabled() {
		return pushNotificationsEnabled;
	}

	@Implementation
	protected String getUserAgent() {
		return userAgent;
	}

	@Implementation
	protected String getDeviceLinePort() {
		return deviceLinePort;
	}

	@Implementation
	protected void releaseNative() {
	}
}
