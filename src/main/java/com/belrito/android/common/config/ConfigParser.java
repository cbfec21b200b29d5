/*
 * Builds an AccountSettings object from a provisioning XML string. parse reads the document in
 * three passes. First, the protocols section (sip, xmpp, xsi, voice-mail and ums-http) creates the
 * settings object and fills its connection fields. Next, parseServices copies feature flags from
 * the services section, and last the settings section supplies dialog and tab options. Each lookup
 * goes through small helpers that take the first matching descendant element and fall back to a
 * caller-supplied default when the element or attribute is absent or empty; the result is null
 * unless config, name and protocols elements exist. Parsing also reads the CallController
 * singleton and can write the default outgoing call option into the CallSettings singleton.
 */
package com.belrito.android.common.config;

import android.content.Context;
import android.text.TextUtils;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.helpers.AppInfo;
import com.belrito.android.helpers.XmlUtils;
import com.belrito.android.support.DeviceInfo;
import com.belrito.android.support.Logger2;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parses subscriber provisioning data
 */
@SuppressWarnings("javadoc")
public class ConfigParser {
    private static final String TAG = Logger2.getTag(ConfigParser.class);

    /**
     * Returns a new AccountSettings per call, or null when a required element is missing. Sections
     * are independent: an absent element leaves the matching setters uncalled, so the object keeps
     * whatever its constructor set. Several numeric fields go through Integer.parseInt without a
     * guard, so a non-numeric value there throws the unchecked NumberFormatException out of this
     * method instead of being skipped.
     */
    public static AccountSettings parse(final String xml) throws IOException {
        final Document document = XmlUtils.parseDocument(xml);
        // provisioning file is required
    	final NodeList nodes = document.getElementsByTagName("config");
    	// Document.getElementsByTagName searches the whole tree, so the config element only has to
    	// occur somewhere, not necessarily as the root.
    	if (nodes == null || nodes.getLength() == 0) {
    		return null;
    	}
    	
    	// name is required
        final NodeList names = document.getElementsByTagName("name");
        // The same whole-document search applies here: the first name element in document order is
        // used, wherever it sits.
        if (names == null || names.getLength() == 0){
        	return null;
        }
        // Kept until the end of the protocols block, where it becomes the keep-alive host.
        final String recordName = names.item(0).getTextContent();
        
        // try to parse out protocols before we look at services
        AccountSettings settings = null;
        // Only the first protocols element is read; any later ones are ignored.
        final NodeList protocols = document.getElementsByTagName("protocols");
        if ((protocols != null) && (protocols.getLength() > 0)) {
        	final Node protonode = protocols.item(0);
        	// settings is only created here, so a missing or non-element protocols node leaves it
        	// null, skips the services and settings passes below and makes parse return null.
        	if (protonode instanceof Element) {
        		final Element protocol = (Element)protonode;
        		settings = new AccountSettings();
        		// Element.getElementsByTagName matches descendants at any depth, not just direct
        		// children; this holds for every lookup in this class, including those inside the
        		// helper methods.
        		final NodeList sipNodes = protocol.getElementsByTagName("sip");
        		if (sipNodes != null && sipNodes.getLength() > 0){
        			final Element sip = (Element)sipNodes.item(0);
        			// The first domain descendant of sip becomes the proxy host; the realm is then
        			// copied from whatever getProxyHost returns, so without a domain it copies the
        			// object's existing value.
        			final NodeList domains = sip.getElementsByTagName("domain");
        			if (domains != null && domains.getLength() > 0){
        				final Node domain = domains.item(0);
        				final String domainName = domain.getTextContent();
        				settings.setProxyHost(domainName);
        			}
        			
        			// realm defaults to the domain
        			settings.setRealm(settings.getProxyHost());

        			// Called before any port from the document is applied, so the values set below
        			// override whatever it establishes.
        			settings.resetDefaultPort();
        			
        			// registrar URI, defaulting to the domain
        			final String domain = getChildStringAttribute(sip, "registrar", "uri", settings.getProxyHost());
        			
        			// The registrar uri attribute is used when present and non-empty; otherwise
        			// the transport host equals the proxy host read above.
        			settings.setTransportHost(domain);
        			
        			// The preferred-port text is stored through setKeepAliveInterval, not through
        			// a port setter.
        			final NodeList ports = sip.getElementsByTagName("preferred-port");
        			if (ports != null && ports.getLength() > 0) {
        				final Node port = ports.item(0);
        				final String portStr = port.getTextContent();
        				// 5060 is kept when the text is empty or not a number, because the parse
        				// exception is swallowed; for example "abc" yields 5060 and "5070" yields
        				// 5070.
        				int num = 5060;
            			try {
            				num = Integer.parseInt(portStr);
            			} catch (final Exception e) { }
            			settings.setKeepAliveInterval(num);
        			}
        			
            		settings.setUsername(getTextByPath(sip, new String[] { "credentials", "username" } ));
            		settings.setPassword(getTextByPath(sip, new String[] { "credentials", "password" } ));
            		settings.setDisplayName(getTextByPath(sip, new String[] { "credentials", "phone-number" } ));
            		
            		// Set first so that 5060 remains when there is no proxy element or it has no
            		// port attribute; a non-numeric port attribute throws NumberFormatException
            		// out of parse.
            		settings.setServerPort(5060);
            		final NodeList servers = sip.getElementsByTagName("proxy");
            		if (servers != null && servers.getLength() > 0){
            			final Node server = servers.item(0);
            			// The address is stored as null when the attribute is missing or empty,
            			// since getStringAttribute then returns the null default.
            			settings.setProxyAddress(getStringAttribute(server, "address", null));

            			final String port = getStringAttribute(server, "port", null);
            			if (!TextUtils.isEmpty(port)) {
            				settings.setServerPort(Integer.parseInt(port));
            			}
            		}

            		// setSipEnabled is only called when a proxy-discovery element exists, so
            		// without one the object's existing value is kept rather than being set to
            		// false.
            		boolean status = false;
            		final NodeList proxies = sip.getElementsByTagName("proxy-discovery");
            		if (proxies != null && proxies.getLength() > 0){
            			final Node proxy = proxies.item(0);
                		// getBooleanAttribute returns true only for the text "true" in any case;
                		// any other non-empty value such as "yes" gives false, and only a missing
                		// or empty attribute gives the default.
                		status = getBooleanAttribute(proxy, "enabled", false);
                		if (status) {
                			final Element item = (Element)proxies.item(0);
                			// record-name is read only when discovery is enabled, and its text
                			// becomes the contact address.
                			final NodeList names2 = item.getElementsByTagName("record-name");
                		   	if (names2 != null && names2.getLength() > 0){
                		   		final String recordName2 = names2.item(0).getTextContent();
                		   		Logger2.debug(TAG, "recordName:" + recordName2);
                		   		settings.setContactAddress(recordName2);
                		    }
            		   		final NodeList names3 = item.getElementsByTagName("domain-override");
                		   	if (names3 != null && names3.getLength() > 0){
                		   		final String recordName3 = names3.item(0).getTextContent();
                		   		Logger2.debug(TAG, "domain-override" + recordName3);
                		    }
                		}
            			settings.setSipEnabled(status);
            		}
            		
            		// The proxy URI comes from the app's user agent string, built from the
            		// CallController singleton's context, not from the XML, so parse depends on
            		// that singleton being available.
            		settings.setProxyUri(AppInfo.getUserAgent(CallController.getInstance().getContext()));
            		
            		final String q;
            		// q holds the first q-value text, or null; it is only used when feature-tags
            		// exists and has child nodes, so a q-value on its own sets nothing.
            		final NodeList qvalues = sip.getElementsByTagName("q-value");
            		if (qvalues != null && qvalues.getLength() > 0){
            			q = qvalues.item(0).getTextContent();
            		} else {
            			q = null;
            		}
            		
            		// Builds a semicolon-joined tag string from the feature-tags children. voice
            		// and imageshare are pulled out into their own setters, the text of every
            		// other child is appended in document order, and the q-value goes last.
            		final NodeList features = sip.getElementsByTagName("feature-tags");
            		if (features != null && features.getLength() > 0){
            			final NodeList tags = features.item(0).getChildNodes();
            			if (tags != null && tags.getLength() > 0){
            				final StringBuilder sb = new StringBuilder();
                			for (int j = 0; j < tags.getLength(); j++){
                				final Node tag = tags.item(j);
                				// getChildNodes also returns text and comment nodes, whose names
                				// start with '#' (such as #text); the check below skips them so
                				// that text between elements is not appended.
                				final String name = tag.getNodeName();
                				final String value = tag.getTextContent();
                				// Text elements
                				if ((name.length() > 0) && (name.charAt(0) == '#'))
                					continue;
                				if (value == null)
                					continue;
                				
                				// For voice text of the form +g.3gpp.icsi-ref="value",
                				// stripAffixes removes the prefix, the separator and both quotes,
                				// leaving value; imageshare is handled the same way with its own
                				// prefix.
                				if (name.equals("voice")){
                					settings.setOutboundProxy(stripAffixes(value, "+g.3gpp.icsi-ref", "\""));                					
                				} else if (name.equals("imageshare")) {
                					settings.setRegistrar(stripAffixes(value, "+g.3gpp.iari-ref", "\""));
                				} else {
                					// The separator goes before every value except the first, so
                					// no leading or trailing semicolon is produced.
                					if (sb.length() > 0) {
                						sb.append(';');
                					}
                					sb.append(value);
                				}
                			}
                			
                			// Example: other tags "a" and "b" with q-value "0.5" give "a;b;q=0.5".
                			// A q-value already written as "q=0.5" is appended unchanged, and with
                			// no other tags the result is just "q=0.5".
                			if (q != null) {
                				if (sb.length() > 0) {
                					sb.append(';');
                				}
                				
                				if (!q.startsWith("q=")) {
                					sb.append("q=");
                				}
                				sb.append(q);
                			}
                			
                			// An empty builder means only voice or imageshare tags and no q-value
                			// were found; setDomain is then not called and the old value stays.
                			if (sb.length() > 0) {
                				settings.setDomain(sb.toString());
                			}
            			}
            		}

            		// A missing element or attribute yields false, which is stored through
            		// setAutoRegister.
            		final boolean alternate = getChildBooleanAttribute(sip, "use-alternative-idendities", "enabled",  false);
            		settings.setAutoRegister(alternate);
            		
            		final String type = getChildStringAttribute(sip, "transports", "type", null);
            		// Only exact lower-case "udp" or "tcp" change the transport type; any other
            		// value, including "UDP", leaves it unchanged.
            		if (!TextUtils.isEmpty(type)) {
            			if (type.equals("udp")) {
                			settings.setTransportType("udp");
                		} else if (type.equals("tcp")) {
                			settings.setTransportType("tcp");
                		}
            		}
            	}
            	
            	// Runs whenever protocols exists, whether or not a sip element was found; settings
            	// is already non-null at this point.
            	final NodeList xmppNodes = protocol.getElementsByTagName("xmpp");
        		if (xmppNodes != null && xmppNodes.getLength() > 0){
        			final Element xmpp = (Element)xmppNodes.item(0);
        			final NodeList credentialNodes = xmpp.getElementsByTagName("credentials");
        			if (credentialNodes != null && credentialNodes.getLength() > 0){
        				// Credentials are only read when a credentials element exists; the
        				// username goes to setImAddress and the password to setImDomain.
        				final Element credentials = (Element)credentialNodes.item(0);
        				final NodeList usernames = credentials.getElementsByTagName("username");
            			if (usernames != null && usernames.getLength() > 0){
            				final String username = usernames.item(0).getTextContent();
            				settings.setImAddress(username);
            			}
            		
            			final NodeList passwords = credentials.getElementsByTagName("password");
            			if (passwords != null && passwords.getLength() > 0){
            				final String password = passwords.item(0).getTextContent();
            				settings.setImDomain(password);
            			}
        			}

        			final NodeList domains = xmpp.getElementsByTagName("domain");
        			if (domains != null && domains.getLength() > 0){
        				final String address = domains.item(0).getTextContent();
        				settings.setImServerUpdatingAddress(address);
        				// srv-enabled defaults to true and use-for-ssl-verification to false when
        				// absent or empty; both come from the same domain element whose text
        				// became the server updating address.
        				final boolean srvEnabled = getBooleanAttribute(domains.item(0), "srv-enabled", true);
        				settings.setImNotify(srvEnabled);
        				final boolean sslVerify = getBooleanAttribute(domains.item(0), "use-for-ssl-verification", false);
        				settings.setSendLocation(sslVerify);
        			}
        			
        			// setReadReceipts and setPresenceNote run only when security-classification
        			// exists; the note is the element's full text content.
        			String note = null;
        			boolean security = false;
        			final NodeList securities = xmpp.getElementsByTagName("security-classification");
        			if (securities != null && securities.getLength() > 0){
        				security = getBooleanAttribute(securities.item(0), "enabled", false);
        				note = securities.item(0).getTextContent();
        				settings.setReadReceipts(security);
        				settings.setPresenceNote(note);
        			}
        			
        			// chat-recording enabled defaults to false and is stored through
        			// setTypingNotify.
        			final boolean chatRecordEnabled = getChildBooleanAttribute(xmpp, "chat-recording", "enabled",  false);
        			settings.setTypingNotify(chatRecordEnabled);
        			
        			final NodeList sslNodes = xmpp.getElementsByTagName("ssl");
                	if (sslNodes != null && sslNodes.getLength() > 0){
                		// ssl enabled defaults to true, while allow-self-signed-certificates
                		// defaults to false; neither setter runs without an ssl element.
                		final boolean deliveryEnabled = getBooleanAttribute(sslNodes.item(0), "enabled", true);
        				settings.setDeliveryReceipts(deliveryEnabled);
        				final boolean isSelfSigned = getBooleanAttribute(sslNodes.item(0), "allow-self-signed-certificates", false);
        				settings.setRetryOnFail(isSelfSigned);
                	}

                	// Unlike most nearby flags, sasl enabled defaults to true when the element or
                	// attribute is missing.
                	final boolean offlineStoreEnabled = getChildBooleanAttribute(xmpp, "sasl", "enabled",  true);
                	settings.setOfflineStore(offlineStoreEnabled);

        			final boolean sessionTrackEnabled = getChildBooleanAttribute(xmpp, "auto-subscribe", "enabled",  false);
        			settings.setSessionTrack(sessionTrackEnabled);

        			// A non-numeric keep-alive interval throws NumberFormatException; an empty or
        			// missing one leaves the session limit unchanged.
        			final NodeList keepAlives = xmpp.getElementsByTagName("keep-alive-interval-sec");
                	if (keepAlives != null && keepAlives.getLength() > 0){
                		final String interval = keepAlives.item(0).getTextContent();
                		if (!TextUtils.isEmpty(interval)) {
                			settings.setSessionLimit(Integer.parseInt(interval));
                		}
                	}
                	
                	// The resource string built below takes its parts from the CallController
                	// singleton and DeviceInfo, not from the XML, so it is set whenever an xmpp
                	// element exists.
                	final Context ctx = CallController.getInstance().getContext(); 

                	// Create the XMPP Resource String
                	final StringBuilder sbXmppResource = new StringBuilder();                	
                	sbXmppResource.append("bc-uc - ");
                	sbXmppResource.append(CallController.getInstance().getApplicationName());
                	sbXmppResource.append(" (");
                	sbXmppResource.append(DeviceInfo.getModel(ctx));
                	sbXmppResource.append(" ");
                	// Example shape: "bc-uc - App (Model  Android Mobile) 123456789". The space
                	// appended before this suffix plus the suffix's own leading space give two
                	// spaces after the model.
                	if (CallController.getInstance().isTablet()) {
                		sbXmppResource.append(" Android Tablet");
                	} else {
                		sbXmppResource.append(" Android Mobile");
                	}                	
                	sbXmppResource.append(")");
                	// A fresh random suffix is drawn on each parse, so the resource differs
                	// between calls even for identical XML.
                	SecureRandom random = new SecureRandom();
                	// nextDouble lies in [0,1), so the product stays below 899999999 and the cast
                	// truncates it; the result ranges from 100000000 to 999999998 and always has
                	// nine digits.
                	long randomLong = 100000000 + (long)(random.nextDouble() * (999999999 - 100000000));
                	sbXmppResource.append(" ");
                	sbXmppResource.append(randomLong);
                	
                	settings.setXmppResource(sbXmppResource.toString());
        		}

        		// Read independently of the sip and xmpp sections; settings is non-null inside
        		// this block.
        		final NodeList xsiNodes = protocol.getElementsByTagName("xsi");
                if (xsiNodes != null && xsiNodes.getLength() > 0){
                 	final Element xsi = (Element)xsiNodes.item(0);
                 	
                 	// The first root descendant of xsi in document order is used, at any depth.
                 	final NodeList roots = xsi.getElementsByTagName("root");
                 	if (roots != null && roots.getLength() > 0){
                 		final String username = roots.item(0).getTextContent();
                 		settings.setAuthUser(username);
                 	}
                 	
                 	final NodeList paths = xsi.getElementsByTagName("paths");
                 	if (paths != null && paths.getLength() > 0){
                 		// Each path is stored only when non-empty, so empty elements keep the
                 		// object's existing values; root, actions and events map to the voicemail
                 		// URI, service URI and service name.
                 		String value = getChildText(paths.item(0), "root");
                 		if (!TextUtils.isEmpty(value)) {
                 			settings.setVoicemailUri(value);
                 		}
                 		value = getChildText(paths.item(0), "actions");
                 		if (!TextUtils.isEmpty(value)) {
                 			settings.setServiceUri(value);
                 		}
                 		value = getChildText(paths.item(0), "events");
                 		if (!TextUtils.isEmpty(value)) {
                 			settings.setServiceName(value);
                 		}
                 	}
                 	
                 	final NodeList events = xsi.getElementsByTagName("event-channel");
                 	if (events != null && events.getLength() > 0){
                 		// heartbeat text must be numeric when present; it becomes the poll
                 		// interval, and empty text leaves the interval unchanged.
                 		final String interval = getChildText(events.item(0), "heartbeat");
                 		if (!TextUtils.isEmpty(interval)) {
                 			settings.setPollInterval(Integer.parseInt(interval));
                 		}
                 	}
                }
                
            	// Only center-number is read here, and its text is stored as the caller id.
            	final NodeList voiceNodes = protocol.getElementsByTagName("voice-mail");
                if (voiceNodes != null && voiceNodes.getLength() > 0){
                 	final Element voiceMail = (Element)voiceNodes.item(0);
                 	final NodeList callerNodes = voiceMail.getElementsByTagName("center-number");
                 	if (callerNodes != null && callerNodes.getLength() > 0){
                 		final String callerId = callerNodes.item(0).getTextContent();
                 		settings.setCallerId(callerId);
                 	}
                }
                // All four ums-http values have fallbacks (empty strings for text and true for ssl
                // enabled), so each setter runs whenever ums-http exists, even when its children
                // are missing.
                final NodeList umsNodes = protocol.getElementsByTagName("ums-http");
        		if (umsNodes != null && umsNodes.getLength() > 0){
        			final Node ums = umsNodes.item(0);
        			if (ums != null){
            			final String srv = getChildStringAttribute(ums, "srv", "name", "");
            			settings.setBridgeNumber(srv);
            			final String domainName = getChildStringAttribute(ums, "domain", "address", "");
            			settings.setBridgeCode(domainName);
            			final boolean status = getChildBooleanAttribute(ums, "ssl", "enabled",  true);
            			settings.setBridgeActive(status);
            			final String peer = getChildStringAttribute(ums, "ssl", "peer-verify-name", "");
            			settings.setBridgeName(peer);
        			}
        		}
            	
        		// The top-level name text checked at the start of parse ends up here.
        		settings.setKeepAliveHost(recordName);
        	}
    	}
    	
		// Services are only parsed when the protocols pass created settings.
		if (settings != null) {
			final NodeList serviceNodes = document.getElementsByTagName("services");
			if ((serviceNodes != null) && (serviceNodes.getLength() > 0)) {
				final Node servnode = serviceNodes.item(0);
				if (servnode instanceof Element) {
					parseServices((Element)servnode, settings);
				}
			}
		}
		
		// Reads the first settings element anywhere in the document; the welcome dialog and
		// external link use the defaults false and "", so those two setters always run when the
		// element exists.
		if (settings != null) {
			final NodeList globalNodes = document.getElementsByTagName("settings");
			if ((globalNodes != null) && (globalNodes.getLength() > 0)) {
				final Node globalnode = globalNodes.item(0);
				if (globalnode instanceof Element) {
					final Element global = (Element)globalnode;
					settings.setPushEnabled(getChildBooleanAttribute(global, "show-welcome-dialog", "enabled",  false));
					final String url = getChildStringAttribute(global, "external-link", "url", "");
	        		settings.setDisplayText(url);

	        		final NodeList loginDialogs = global.getElementsByTagName("login-informational-dialog");
	        		if ((loginDialogs != null) && (loginDialogs.getLength() != 0)) {
	        			final Node loginDialog = loginDialogs.item(0);
	        			// The attribute-count guard means an attribute-less
	        			// login-informational-dialog leaves both setters uncalled, rather than
	        			// writing the false defaults.
	        			if (loginDialog != null && loginDialog.getAttributes() != null && loginDialog.getAttributes().getLength() > 0) {
	        				boolean enabled = getBooleanAttribute(loginDialog, "enabled", false);
	        				settings.setSecureTransport(enabled);
	        				enabled = getBooleanAttribute(loginDialog, "recurring", false);
	        				settings.setSrtpEnabled(enabled);
	        			}
	        		}

	        		final NodeList tabsNodes = global.getElementsByTagName("tabs");
	        		if ((tabsNodes != null) && (tabsNodes.getLength() != 0)) {
	        			final Node tabsNode = tabsNodes.item(0);
	        			if (tabsNode != null) {
	        				// selected-tab is passed to setServerDomain only when non-empty.
	        				String value = getStringAttribute(tabsNode, "selected-tab", null);
	                		if (!TextUtils.isEmpty(value)) {
	                			settings.setServerDomain(value);
	                		}

	                		// Tab order is only collected when reordering-enabled is the text
	                		// "true" in any case.
	                		if (getBooleanAttribute(tabsNode, "reordering-enabled", false)) {
	                			final ArrayList<PrioritizedEntry> tabs = new ArrayList<PrioritizedEntry>();
	                			
	                			// Each of the five tab kinds is handled the same way: the first
	                			// matching element becomes a PrioritizedEntry carrying its
	                			// position. The contacts tab also supplies default-subtab.
	                			NodeList tabNodes = ((Element)tabsNode).getElementsByTagName("contacts-tab");
	        	        		if ((tabNodes != null) && (tabNodes.getLength() != 0)) {
	        	        			final PrioritizedEntry tab = new PrioritizedEntry("contacts");
	        	        			final Node node = tabNodes.item(0);
	        	        			parseTabPosition(tab, node);
	        	        			value = getStringAttribute(node, "default-subtab", null);
	        	        			if (!TextUtils.isEmpty(value)) {
	        	        				settings.setRingtone(value);
	        	        			}
	        	        			tabs.add(tab);
	        	        		}

	        	        		tabNodes = ((Element)tabsNode).getElementsByTagName("call-tab");
	        	        		if ((tabNodes != null) && (tabNodes.getLength() != 0)) {
	        	        			final PrioritizedEntry tab = new PrioritizedEntry("call");
	        	        			final Node node = tabNodes.item(0);
	        	        			parseTabPosition(tab, node);
	        	        			tabs.add(tab);
	        	        		}

	        	        		tabNodes = ((Element)tabsNode).getElementsByTagName("im-tab");
	        	        		if ((tabNodes != null) && (tabNodes.getLength() != 0)) {
	        	        			final PrioritizedEntry tab = new PrioritizedEntry("im");
	        	        			final Node node = tabNodes.item(0);
	        	        			parseTabPosition(tab, node);
	        	        			tabs.add(tab);
	        	        		}

	        	        		tabNodes = ((Element)tabsNode).getElementsByTagName("history-tab");
	        	        		if ((tabNodes != null) && (tabNodes.getLength() != 0)) {
	        	        			final PrioritizedEntry tab = new PrioritizedEntry("history");
	        	        			final Node node = tabNodes.item(0);
	        	        			parseTabPosition(tab, node);
	        	        			tabs.add(tab);
	        	        		}

	        	        		tabNodes = ((Element)tabsNode).getElementsByTagName("myroom-tab");
	        	        		if ((tabNodes != null) && (tabNodes.getLength() != 0)) {
	        	        			final PrioritizedEntry tab = new PrioritizedEntry("rooms");
	        	        			final Node node = tabNodes.item(0);
	        	        			parseTabPosition(tab, node);
	        	        			tabs.add(tab);
	        	        		}
	        	        		
	        	        		// only apply the order when all five tabs are configured
	        	        		if (tabs.size() == 5) {
	        	        			// Sorting uses PrioritizedEntry's natural ordering; with fewer
	        	        			// than five tabs found, the list is discarded and
	        	        			// setCallForwardRules is not called.
	        	        			Collections.sort(tabs);
	        	        			settings.setCallForwardRules(tabs);
	        	        		}
	                		}
	        			}
	        		}
				}
			}
		}
		
        return settings;
    }
    
    /**
     * Sets the tab's priority from its position attribute. A missing, empty or non-numeric
     * position leaves the priority as the PrioritizedEntry constructor set it, because the parse
     * exception is swallowed.
     */
    private static void parseTabPosition(final PrioritizedEntry tab, final Node tabNode) {
    	final String position = getStringAttribute(tabNode, "position", null);
		if (!TextUtils.isEmpty(position)) {
			try {
				tab.setPriority(Integer.parseInt(position));
			} catch (final Exception e) {
				// continue
			}
		}
    }
    
    /**
     * Copies service flags from the first services element into settings; each section is optional
     * and only touches settings when its element exists. Everything from the calls section onward
     * sits inside the calls block, including contacts, supplementary services, test services,
     * directory integration and webcollab, so none of it is read when services has no calls
     * element.
     */
    private static void parseServices(final Element services, final AccountSettings settings) {
    	// Call Log Service
		NodeList callLogNodes = services.getElementsByTagName("call-history");
		// call-history values are applied only when the element has at least one attribute, so an
		// attribute-less element keeps the existing values instead of writing the defaults.
		if ((callLogNodes != null) && (callLogNodes.getLength() != 0)) {
			final Node callLogNode = callLogNodes.item(0);
			if (callLogNode != null && callLogNode.getAttributes() != null && callLogNode.getAttributes().getLength() > 0) {
				// call-history enabled defaults to true and enhanced to false; add-to-buddies is a
				// child element searched below call-history.
				boolean enabled = getBooleanAttribute(callLogNode, "enabled", true);
				settings.setSendReports(enabled);
				enabled = getBooleanAttribute(callLogNode, "enhanced", false);
				settings.setMissedCallNotify(enabled);
				enabled = getChildBooleanAttribute(callLogNode, "add-to-buddies", "enabled", false);
				settings.setAnonymousCalls(enabled);
			}
		}
		
    	// Call Center Agent Service
		final NodeList centers = services.getElementsByTagName("call-center-agent");
		// call-center-agent has no attribute guard; a missing enabled attribute simply yields
		// false.
		if ((centers != null) && (centers.getLength() > 0)) {
			final Node center = centers.item(0);
			final boolean callCenterEnabled = getBooleanAttribute(center, "enabled", false);
			settings.setRecordingEnabled(callCenterEnabled);
		}
		
    	// IM Service
		final NodeList chatNodes = services.getElementsByTagName("chat");
		if ((chatNodes != null) && (chatNodes.getLength() != 0)) {
			final Node chatNode = chatNodes.item(0);
			// The guard lets an attribute-less chat element keep the object's ring-on-hold and
			// protocol values instead of taking the true default.
			if (chatNode.getAttributes() != null && chatNode.getAttributes().getLength() > 0) {
				final boolean holdEnabled = getBooleanAttribute(chatNode, "enabled", true);
				settings.setRingOnHold(holdEnabled);
				final String type = getStringAttribute(chatNode, "type", null);
				if (!TextUtils.isEmpty(type)) {
					settings.setProtocol(type);
				}
			}
			
			// Searched across all of services, not only under chat, but evaluated only when a chat
			// element exists.
			NodeList imNodes = services.getElementsByTagName("is-composing");
	        if ((imNodes != null) && (imNodes.getLength() != 0)) {
	        	final boolean hideEnabled = getChildBooleanAttribute(imNodes.item(0), "chat", "enabled", false);
	        	settings.setHideNumber(hideEnabled);
	        }

			// Retention is read even when chat has no attributes; see the clamping below.
			final String retentionTime = getChildText(chatNode, "message-retention-time-days");
			// The default of 7 applies when the element is missing or its text is empty.
			int days = 7;
			try {
				if (!TextUtils.isEmpty(retentionTime)) {
					days = Integer.parseInt(retentionTime);
				}
				// The value is clamped to 1..4000: "0" or "-3" becomes 1, "5000" becomes 4000, and
				// "30" stays 30.
				if (days <= 0) {
					days = 1;
				} else if (days > 4000) {
					days = 4000;
				}
				settings.setFirstWeekday(days);
			} catch (final Exception e) {
				// A non-numeric value such as "week" lands here and stores 7 instead of letting
				// the exception escape.
				settings.setFirstWeekday(7);
			}
		}
		
    	// Presence Service
		final NodeList presence = services.getElementsByTagName("presence");
		if ((presence != null) && (presence.getLength() != 0)) {
			final Node presenceNode = presence.item(0);
			// Both presence flags default to false when their child element or attribute is
			// absent.
			boolean status = getChildBooleanAttribute(presenceNode, "presence-rules", "enabled", false);
			settings.setImEnabled(status);
			status = getChildBooleanAttribute(presenceNode, "server-presence-aggregation", "enabled", false);
			settings.setPresenceEnabled(status);
		}
		
    	// Rooms
		final NodeList rooms = services.getElementsByTagName("rooms");
		if ((rooms != null) && (rooms.getLength() != 0)) {
			final Node roomsNode = rooms.item(0);

			// rooms enabled defaults to true, so setXmppEnabled runs whenever a rooms element
			// exists.
			boolean status = getBooleanAttribute(roomsNode, "enabled", true);
			settings.setXmppEnabled(status);
			
			NodeList maxNodes = ((Element)roomsNode).getElementsByTagName("default-room-history-size");
	        if ((maxNodes != null) && (maxNodes.getLength() > 0)) {
	        	final Node maxNode = maxNodes.item(0);
	        	if (maxNode != null) {
	        		final String maxString = maxNode.getTextContent();
	        		if (!TextUtils.isEmpty(maxString)) {
	        			// default-room-history-size must be numeric if present; empty text leaves
	        			// the maximum unchanged.
	        			settings.setMaxSessions(Integer.parseInt(maxString));
	        		}
	        	}
	        }
			
			maxNodes = ((Element)roomsNode).getElementsByTagName("myroom");
	        if ((maxNodes != null) && (maxNodes.getLength() > 0)) {
	        	final Node maxNode = maxNodes.item(0);
	        	
	        	// myroom enabled defaults to true.
	        	status = getBooleanAttribute(maxNode, "enabled", true);
				settings.setXmppAutoConnect(status);
				
				final NodeList conferenceNodes = ((Element)maxNode).getElementsByTagName("guest-client-support");
		        if ((conferenceNodes != null) && (conferenceNodes.getLength() > 0)) {
		        	final Node conferenceNode = conferenceNodes.item(0);
		        	
		        	final boolean enabled = getBooleanAttribute(conferenceNode, "enabled", false);
					settings.setMeetmeEnabled(enabled);
					
					// guest-client-domain is stored whatever the enabled flag says, but only when
					// non-empty.
					NodeList conferenceValues = ((Element)conferenceNode).getElementsByTagName("guest-client-domain");
			        if ((conferenceValues != null) && (conferenceValues.getLength() > 0)) {
			        	final Node conferenceValue = conferenceValues.item(0);
			        	if (conferenceValue != null) {
			        		final String hostString = conferenceValue.getTextContent();
			        		if (!TextUtils.isEmpty(hostString)) {
			        			settings.setConferenceUrl(hostString);
			        		}
			        	}
			        }
			        
					// Checks isMeetmeEnabled after the setMeetmeEnabled call above, so
					// guest-client-url is only considered once that flag has been written from
					// this element.
					if (settings.isMeetmeEnabled()) {
						conferenceValues = ((Element)conferenceNode).getElementsByTagName("guest-client-url");
				        if ((conferenceValues != null) && (conferenceValues.getLength() > 0)) {
				        	final Node conferenceValue = conferenceValues.item(0);
				        	if (conferenceValue != null) {
				        		final String hostString = conferenceValue.getTextContent();
				        		if (!TextUtils.isEmpty(hostString)) {
				        			settings.setConferenceHost(hostString);
				        		}
				        	}
				        }
					}
					
		        }

	        }
	        
			maxNodes = ((Element)roomsNode).getElementsByTagName("projectrooms");
	        if ((maxNodes != null) && (maxNodes.getLength() > 0)) {
	        	final Node maxNode = maxNodes.item(0);
	        	
	        	// projectrooms enabled defaults to false and create to true.
	        	final boolean enabled = getBooleanAttribute(maxNode, "enabled", false);
				settings.setXmppAlways(enabled);
                
                final boolean create = getBooleanAttribute(maxNode, "create", true);
                settings.setXmppRoster(create);
	        }
	        
			maxNodes = ((Element)roomsNode).getElementsByTagName("conference-bridge");
	        if ((maxNodes != null) && (maxNodes.getLength() > 0)) {
	        	final Node maxNode = maxNodes.item(0);
	        	// Without attributes, none of the conference-bridge values are applied; each
	        	// string attribute is stored only when non-empty.
	        	if (maxNode != null && maxNode.getAttributes() != null && maxNode.getAttributes().getLength() > 0) {
	        		status = getBooleanAttribute(maxNode, "autodetect", false);
					settings.setXmppPresence(status);
					
					String value = getStringAttribute(maxNode, "media", null);
	        		if (!TextUtils.isEmpty(value)) {
	        			settings.setMediaType(value);
	        		}
					
					value = getStringAttribute(maxNode, "type", null);
	        		if (!TextUtils.isEmpty(value)) {
	        			settings.setConferenceType(value);
	        		}
					
					value = getStringAttribute(maxNode, "title", null);
	        		if (!TextUtils.isEmpty(value)) {
	        			settings.setRoomName(value);
	        		}
					
					value = getStringAttribute(maxNode, "default-bridge", null);
	        		if (!TextUtils.isEmpty(value)) {
	        			settings.setConferenceId(value);
	        		}
	        	}
	        }
		}

   		// Call Manager
		final NodeList calls = services.getElementsByTagName("calls");
		// Entry to the calls section. All remaining parsing in this method depends on this element
		// being present, including sections that sit beside calls under services.
		if ((calls != null) && (calls.getLength() != 0)) {
			final Node callsNode = calls.item(0);
			
			boolean status = getChildBooleanAttribute(callsNode, "voip-mode", "enabled", false);
			settings.setTlsEnabled(status);
			status = getChildBooleanAttribute(callsNode, "one-time-voip", "enabled", false);
			settings.setSrtpRequired(status);
			
			// The defaults apply when the element or attribute is missing: state "always-on" and
			// mode "decline_false".
			final String registrationMode = getChildStringAttribute(callsNode, "cellular-data-voip-calls", "state", "always-on");
        	settings.setRegistrationMode(registrationMode);
        	final String declineMode = getChildStringAttribute(callsNode, "reject-with-xsi", "mode", "decline_false");
        	settings.setDeclineMode(declineMode);
			final String declineReason = getChildStringAttribute(callsNode, "reject-with-xsi", "declineReason", "busy");
			// markRegistered is called only for a declineReason other than "busy"; a missing
			// attribute yields "busy" and so never triggers it.
			if (!"busy".equals(declineReason)) {
				settings.markRegistered();
			}
			
			// For extended-call-control, enabled defaults to true and call-control-window to
			// false; both are read only when the element has attributes.
			NodeList values = ((Element)callsNode).getElementsByTagName("extended-call-control");
	        if ((values != null) && (values.getLength() > 0)) {
	        	final Node valueNode = values.item(0);
	        	if (valueNode != null && valueNode.getAttributes() != null && valueNode.getAttributes().getLength() > 0) {
	        		status = getBooleanAttribute(valueNode, "enabled", true);
	        		settings.setRingbackEnabled(status);
	        		status = getBooleanAttribute(valueNode, "call-control-window", false);
	        		settings.setSendDtmf(status);
	        	}
	        }
			
			// For video and audio, the enabled flag needs at least one attribute to be present,
			// but codecs are read regardless. Video codecs go to setAllowedNumbers and audio
			// codecs to setBlockedNumbers.
			values = ((Element)callsNode).getElementsByTagName("video");
	        if ((values != null) && (values.getLength() > 0)) {
	        	final Node valueNode = values.item(0);
	        	if (valueNode != null) {
	        		if (valueNode.getAttributes() != null && valueNode.getAttributes().getLength() > 0) {
		        		status = getBooleanAttribute(valueNode, "enabled", true);
		        		settings.setWifiOnly(status);
	        		}
	        		// A null from getCodecs (no codec descendants) skips the setter, while a list
	        		// emptied by filtering is still stored.
	        		final ArrayList<String> codecs = getCodecs(valueNode);
	        		if (codecs != null) {
	        			settings.setAllowedNumbers(codecs);
	        		}
	        	}
	        }
			
			values = ((Element)callsNode).getElementsByTagName("audio");
	        if ((values != null) && (values.getLength() > 0)) {
	        	final Node valueNode = values.item(0);
	        	if (valueNode != null) {
	        		if (valueNode.getAttributes() != null && valueNode.getAttributes().getLength() > 0) {
		        		status = getBooleanAttribute(valueNode, "enabled", true);
		        		settings.setIpv6Enabled(status);
	        		}
	        		final ArrayList<String> codecs = getCodecs(valueNode);
	        		if (codecs != null) {
	        			settings.setBlockedNumbers(codecs);
	        		}
	        	}
	        }
			
			// call-pull is searched below calls and defaults to true.
			status = getChildBooleanAttribute(callsNode, "call-pull", "enabled", true);
			settings.setDialingEnabled(status);
			
			// Searched on services rather than calls, so the element may sit anywhere in the
			// services section.
			status = getChildBooleanAttribute(services, "calls-circuit-switched", "enabled", true);
			settings.setMobileNotify(status);
			
			values = services.getElementsByTagName("deployment");
	        if ((values != null) && (values.getLength() > 0)) {
	        	final Node valueNode = values.item(0);
	        	if (valueNode != null) {
	        		// type defaults to "ott"; setServiceMode runs before isServiceSca is checked,
	        		// so the check sees the value just read.
	        		final String mode = getStringAttribute(valueNode, "type", "ott");
	        		settings.setServiceMode(mode);
	        		
	        		// Only in that mode are the incoming and outgoing device types read; either
	        		// may be stored as null when its child is absent.
	        		if (settings.isServiceSca()) {
	        			final String code = getChildText(valueNode, "deviceTypeIncomingCalls");
	        			settings.setCarrierCode(code);
	        			
	        			final String token = getChildText(valueNode, "deviceTypeOutgoingCalls");
	        			settings.setCarrierToken(token);
	        		}
	        	}
	        }
			
			// Collects numbers from two sources: each emergency-number element under services, and
			// the element children of numbers. Duplicates are kept and the order follows the
			// document.
			final ArrayList<String> trustedNumbers = new ArrayList<String>();
			
			// All emergency-number elements count, not just the first, and they are gathered even
			// when emergency-dialing is absent.
			values = services.getElementsByTagName("emergency-number");
	        if ((values != null) && (values.getLength() > 0)) {
	        	for (int i = 0; i < values.getLength(); i++) {
		        	final String value = values.item(i).getTextContent();
		        	if (!TextUtils.isEmpty(value)) {
		        		trustedNumbers.add(value);
		        	}
	        	}
	        }

	        // The rest of the emergency handling runs only when emergency-dialing has at least one
	        // child node of any kind.
	        final NodeList emergencyNodes = services.getElementsByTagName("emergency-dialing");
	        if ((emergencyNodes != null) && (emergencyNodes.getLength() > 0)) {
	        	final Node emergency = emergencyNodes.item(0);
	        	if (emergency != null) {
	        		final NodeList childNodes = emergency.getChildNodes();
	        		if ((childNodes != null) && (childNodes.getLength() > 0)) {
	        		
	        			boolean reconnectMode = false;
	        			
	        			// update-emergency-location is looked up across all of services, not
	        			// within emergency-dialing.
	        			final NodeList locationNodes = services.getElementsByTagName("update-emergency-location");
	        			if ((locationNodes != null) && (locationNodes.getLength() > 0)) {
	        				final Node locationNode = locationNodes.item(0);
	        				
	        				// reconnectMode also decides below whether non-phones is read, so it
	        				// is kept in a local rather than read back from settings.
	        				reconnectMode = getBooleanAttribute(locationNode, "enabled", false);
	        				settings.setReconnectEnabled(reconnectMode);
	        				
	        				if (reconnectMode) {
	        					final Element locationElement = (Element)locationNode;
	        					
	        					final NodeList uvsNodes = locationElement.getElementsByTagName("url");
		        				if ((uvsNodes != null) && (uvsNodes.getLength() > 0)) {
		        					final Node uvsNode = uvsNodes.item(0);
		        					// verification-timeout defaults to "900", and a non-numeric
		        					// value throws NumberFormatException; the url element's text
		        					// becomes the fallback domain.
		        					String value = getStringAttribute(uvsNode, "verification-timeout", "900");
		        					settings.setExpirySeconds(Integer.parseInt(value));
		        					status = getBooleanAttribute(uvsNode, "use-basic-auth", false);
		        					settings.setUvsEnabled(status);
		        					value = uvsNode.getTextContent();
		        		        	settings.setFallbackDomain(value);
		        				}
		        				
		        				final NodeList intervalNodes = locationElement.getElementsByTagName("update-location-at-login");
		        				if ((intervalNodes != null) && (intervalNodes.getLength() > 0)) {
		        					final Node intervalNode = intervalNodes.item(0);
		        					status = getBooleanAttribute(intervalNode, "enabled", false);
			        				settings.setSessionTimerEnabled(status);
			        				status = getBooleanAttribute(intervalNode, "required", false);
			        				settings.setDebugLogging(status);
			        				// recurring defaults to "always".
			        				final String value = getStringAttribute(intervalNode, "recurring", "always");
		        		        	settings.setLocationRecurring(value);
		        				}
		        				
		        				status = getChildBooleanAttribute(locationNode, "update-location-at-will", "enabled", false);
		        				settings.setPickupEnabled(status);
		        			}
	        			}
		        			
	        			// dial-sequence mode is stored even when absent, as null.
	        			final String callRoutingMode = getChildStringAttribute(services, "dial-sequence", "mode", null);
	        			settings.setCallRoutingMode(callRoutingMode);
	        			
	        			// non-phones data is only considered when emergency location updating is
	        			// off or its element is missing.
	        			if (!reconnectMode) {
	        				final NodeList phoneNodes = services.getElementsByTagName("non-phones");
		        			if ((phoneNodes != null) && (phoneNodes.getLength() > 0)) {
		        				final Node phoneNode = phoneNodes.item(0);
		        				final NodeList phoneChildNodes = phoneNode.getChildNodes();
		        				
		        				if ((phoneChildNodes != null) && (phoneChildNodes.getLength() > 0)) {
		    	        			// Both values are taken from anywhere in services, only when
		    	        			// non-phones has child nodes, and each is stored only if
		    	        			// non-empty.
		    	        			NodeList voiceMailNodes = services.getElementsByTagName("show-warning-dialog");
		            		        if ((voiceMailNodes != null) && (voiceMailNodes.getLength() > 0)) {
		            		        	final String voiceMailNumber = voiceMailNodes.item(0).getTextContent();
		            		        	if (!TextUtils.isEmpty(voiceMailNumber)) {
		            		        		settings.setDndMode(voiceMailNumber);
		            		        	}
		            		        }
		            		        
		            		        voiceMailNodes = services.getElementsByTagName("dialing-behavior");
		            		        if ((voiceMailNodes != null) && (voiceMailNodes.getLength() > 0)) {
		            		        	final String voiceMailNumber = voiceMailNodes.item(0).getTextContent();
		            		        	if (!TextUtils.isEmpty(voiceMailNumber)) {
		            		        		settings.setForwardTarget(voiceMailNumber);
		            		        	}
		            		        }
		    	        		}
		    	        	}
	        			}
	        			
	        			// check-device-emergency-numbers defaults to true.
	        			values = services.getElementsByTagName("numbers");
	        	        if ((values != null) && (values.getLength() > 0)) {
	        	        	final Node valuesNode = values.item(0);
	        	        	status = getBooleanAttribute(valuesNode, "check-device-emergency-numbers", true);
	        	        	settings.setEmergencyAllowed(status);
	        	        	
	        	        	final NodeList valueNodes = valuesNode.getChildNodes();
	        	        	if ((valueNodes != null) && (valueNodes.getLength() > 0)) {
	        	        		for (int i = 0; i < valueNodes.getLength(); i++) {
	        	        			final Node valueNode = valueNodes.item(i);
	        	        			
	        	        			// Only element children contribute, so text nodes between them
	        	        			// are skipped; each element's text is added when non-empty.
	        	        			if (valueNode instanceof Element) {
		        	        			final String value = valueNodes.item(i).getTextContent();
		        		        		if (!TextUtils.isEmpty(value)) {
		        		        			trustedNumbers.add(value);
		        		        		}
	        	        			}
	        	        		}
	        	        	}
	        	        }
	        		}
	        	}
	        }
	        
	        // The list replaces the trusted numbers only when at least one number was found;
	        // otherwise the previous value remains.
	        if (!trustedNumbers.isEmpty()) {
	        	settings.setTrustedNumbers(trustedNumbers);
	        }
			
			// For transfer-call, enabled defaults to true and xsi-enabled to false; type is stored
			// only when non-empty.
			final NodeList transferNodes = ((Element)callsNode).getElementsByTagName("transfer-call");
			if ((transferNodes != null) && (transferNodes.getLength() > 0)) {
				final Node transferNode = transferNodes.item(0);
				if (transferNode != null) {
		        	
		        	final boolean transferEnabled = getBooleanAttribute(transferNode, "enabled", true);
		        	settings.setTransferEnabled(transferEnabled);
		        	
		        	final boolean silentEnabled = getBooleanAttribute(transferNode, "xsi-enabled", false);
	        		settings.setSilentMode(silentEnabled);
		        	
		        	final String value = getStringAttribute(transferNode, "type", null);
	        		if (!TextUtils.isEmpty(value)) {
	        			settings.setTransferMode(value);
	        		}
				}
			}
			
			status = getChildBooleanAttribute(callsNode, "transfer-to-circuit-switch", "enabled", false);
			settings.setScfEnabled(status);
			
			status = getChildBooleanAttribute(callsNode, "call-park", "enabled", false);
			settings.setScaEnabled(status);
			
			status = getChildBooleanAttribute(services, "security-classification", "enabled", false);
			settings.setConferenceEnabled(status);
			
			status = getChildBooleanAttribute(services, "record", "enabled", false);
			settings.setHoldEnabled(status);
			
			status = getChildBooleanAttribute(services, "push-notifications-for-calls", "enabled", false);
			settings.setFallbackEnabled(status);

			status = getChildBooleanAttribute(services, "push-notifications-for-chat", "enabled", false);
			settings.setBridgeEnabled(status);

			status = getChildBooleanAttribute(services, "mwi", "enabled", true);
			settings.setRingAllow(status);
			
			final NodeList bridges = ((Element)callsNode).getElementsByTagName("conference");
	        if ((bridges != null) && (bridges.getLength() > 0)) {
	        	final Node bridge = bridges.item(0);
	        	// The conference element is used only when it has attributes. enabled defaults to
	        	// true, so service-uri is read unless enabled holds a non-empty value other than
	        	// "true".
	        	if (bridge.getAttributes() != null && bridge.getAttributes().getLength() > 0) {
		        	boolean enabled = getBooleanAttribute(bridge, "enabled", true);
		        	
		        	status = getBooleanAttribute(bridge, "xsi-enabled", false);
					settings.setVibrateMode(status);

					// The service-uri text is stored as it is, even when empty.
					if (enabled) {
						final NodeList uris = ((Element)bridge).getElementsByTagName("service-uri");
						if ((uris != null) && (uris.getLength() > 0)) {
							final Node uri = uris.item(0);
							if (uri != null) {
								final String value = uri.getTextContent();
								settings.setSipPrefix(value);
							}
						}
					}
	        	}
	        }
	        
	        // The cast relies on getElementsByTagName returning only element nodes.
	        final NodeList config = services.getElementsByTagName("service-settings");
	        if ((config != null) && (config.getLength() > 0)) {
	        	final Node configNode = config.item(0);
	        	final Element element = (Element)configNode;
	        	values = element.getElementsByTagName("help-url");
		        if ((values != null) && (values.getLength() > 0)) {
		        	final Node valueNode = values.item(0);
		        	if (valueNode != null) {
		        		final String value = valueNode.getTextContent();
		        		if (!TextUtils.isEmpty(value)) {
		        			settings.setSipsHost(value);
		        		}
		        	}
		        }
	        }
	        
        	// The contacts section; the nodes variable is reused for the lookups that follow.
        	NodeList nodes = services.getElementsByTagName("contacts");
            if ((nodes != null) && (nodes.getLength() != 0)) {
            	final Node node = nodes.item(0);
            	// sync-from defaults to "automatic".
            	final String mode = getChildStringAttribute(node, "contact-card", "sync-from", "automatic");
            	settings.setCodecMode(mode);

        		// The timeout is in minutes and is converted to milliseconds below; for example,
        		// "5" becomes 300000. The product is computed in long arithmetic, and a
        		// non-numeric value throws NumberFormatException out of parse.
        		final String time = getChildStringAttribute(node, "vcard-expiration", "timeout", "0");
        		// All four contact field flags default to false.
        		final boolean pronunciation = getChildBooleanAttribute(node, "hiragana-names", "enabled", false);
        		final boolean title = getChildBooleanAttribute(node, "title", "enabled", false);
        		final boolean department = getChildBooleanAttribute(node, "department", "enabled", false);
        		final boolean group = getChildBooleanAttribute(node, "group_id", "enabled", false);
        		
        		settings.setHiraganaNames(pronunciation);
        		settings.setTitle(title);
        		settings.setDepartment(department);
        		settings.setGroupId(group);
        		// timeout is given in minutes
        		settings.setLastUpdateTime(Integer.parseInt(time) * 60L * 1000L);

        		// Searches all of services for xsi, so the first xsi in document order is used,
        		// whichever section contains it; enabled defaults to false. Because it sits inside
        		// the contacts block, a contacts element is also required.
        		nodes = services.getElementsByTagName("xsi");
        		if ((nodes != null) && (nodes.getLength() != 0)) {
                	final Node node2 = nodes.item(0);
        			
                	status = getBooleanAttribute(node2, "enabled", false);
                	settings.setIpDialing(status);
                	
            		nodes = services.getElementsByTagName("search-sources");
            		if ((nodes != null) && (nodes.getLength() != 0)) {
                    	final Node node3 = nodes.item(0);
                		
                    	status = getChildBooleanAttribute(node3, "enterprise", "enabled", true);
                    	settings.setEnterpriseEnabled(status);
                    	status = getChildBooleanAttribute(node3, "enterprise-common", "enabled", false);
                    	settings.setEnterpriseCommonEnabled(status);
                    	status = getChildBooleanAttribute(node3, "personal", "enabled", false);
                    	settings.setPersonalEnabled(status);
                    	status = getChildBooleanAttribute(node3, "group-common", "enabled", false);
                    	settings.setGroupCommonEnabled(status);
            		}

            		// defer-period and min-size are descendants of that xsi element; non-numeric
            		// text throws NumberFormatException, and empty text leaves the values
            		// unchanged.
            		String value = getChildText(node2, "defer-period");
            		if (!TextUtils.isEmpty(value)) {
            			settings.setMtuSize(Integer.parseInt(value));
            		}
            		
            		value = getChildText(node2, "min-size");
            		if (!TextUtils.isEmpty(value)) {
            			settings.setRetryCount(Integer.parseInt(value));
            		}
            	}
        		
        		// For the three ordering options, visible defaults to false, and the default
        		// attribute falls back to "first", "first" and "fullname" respectively.
        		nodes = services.getElementsByTagName("contacts-sort-order");
        		if ((nodes != null) && (nodes.getLength() != 0)) {
                	final Node node2 = nodes.item(0);
                	final boolean visible = getBooleanAttribute(node2, "visible", false);
                	settings.setSortOrderVisible(visible);
                	final String def = getStringAttribute(node2, "default", "first");
                	settings.setDefaultSortOrder(def);
        		}

        		nodes = services.getElementsByTagName("contacts-display-name-order");
        		if ((nodes != null) && (nodes.getLength() != 0)) {
                	final Node node2 = nodes.item(0);
                	final boolean visible = getBooleanAttribute(node2, "visible", false);
                	settings.setDisplayNameOrderVisible(visible);
                	final String def = getStringAttribute(node2, "default", "first");
                	settings.setDefaultDisplayNameOrder(def);
        		}

        		nodes = services.getElementsByTagName("contacts-short-names");
        		if ((nodes != null) && (nodes.getLength() != 0)) {
                	final Node node2 = nodes.item(0);
                	final boolean visible = getBooleanAttribute(node2, "visible", false);
                	settings.setShortNamesVisible(visible);
                	final String def = getStringAttribute(node2, "default", "fullname");
                	settings.setNameFormat(def);
        		}
            }
            
            // Sits outside the contacts block but still inside the calls block.
            final NodeList supplementary = services.getElementsByTagName("supplementary-services");
	        if ((supplementary != null) && (supplementary.getLength() > 0)) {
	        	final Node supplementaryNode = supplementary.item(0);
	        	if (supplementaryNode != null) {
	        		// Both blocks below use the first xsi descendant of supplementary-services.
	        		// The second block repeats the length check and reads service-level flags.
	        		final NodeList xsiNodes = ((Element)supplementaryNode).getElementsByTagName("xsi");
	    	        if ((xsiNodes != null) && (xsiNodes.getLength() > 0)) {
	    	        	final Element xsiNode = (Element)xsiNodes.item(0);
	    	        	
	    	        	values = xsiNode.getElementsByTagName("broadworks-anywhere");
	    		        if ((values != null) && (values.getLength() > 0)) {
	    		        	final Node valueNode = values.item(0);
	    		        	if (valueNode != null) {
	    		        		// broadworks-anywhere enabled defaults to true.
	    		        		status = getBooleanAttribute(valueNode, "enabled", true);
	    		        		settings.setMwiEnabled(status);
	    		        		
	    		        		// "mandatory" in any case sets the flag to true, any other
	    		        		// non-empty type sets it to false, and a missing type leaves it
	    		        		// unchanged.
	    		        		final String type = getStringAttribute(valueNode, "type", null);
	    		        		if (!TextUtils.isEmpty(type)) {
		    		        		if (type.equalsIgnoreCase("mandatory")) {
		    		        			settings.setBlfEnabled(true);
		    		        		} else {
		    		        			settings.setBlfEnabled(false);
		    		        		}
	    		        		}
	    		        		
	    		        		status = getChildBooleanAttribute(valueNode, "description", "enabled", true);
	    		        		settings.setCcEnabled(status);
	    		        		
	    		        		status = getChildBooleanAttribute(valueNode, "call-control", "enabled", true);
	    		        		settings.setNotifyEnabled(status);
	    		        		
	    		        		// Boolean.parseBoolean is true only for "true" in any case and
	    		        		// false for null, so a missing call-control element gives false
	    		        		// even though the enabled flag above defaults to true. The text is
	    		        		// the element's whole text content, so nested text is included.
	    		        		status = Boolean.parseBoolean(getChildText(valueNode, "call-control"));
	    		        		settings.setIpv4Only(status);
	    		        		
	    		        		status = getChildBooleanAttribute(valueNode, "diversion-inhibitor", "enabled", true);
	    		        		settings.setSubscribeEnabled(status);
	    		        		
	    		        		status = Boolean.parseBoolean(getChildText(valueNode, "diversion-inhibitor"));
	    		        		settings.setKeepAliveEnabled(status);
	    		        		
	    		        		status = getChildBooleanAttribute(valueNode, "answer-confirmation", "enabled", true);
	    		        		settings.setParkEnabled(status);
	    		        		
	    		        		status = Boolean.parseBoolean(getChildText(valueNode, "answer-confirmation"));
	    		        		settings.setRtpPriority(status); 		
	    		        	}
	    		        }
	    	        	
	    	        	// broadworks-mobility flags all default to true except persona-management
	    	        	// and call-anchoring, which default to false.
	    	        	values = xsiNode.getElementsByTagName("broadworks-mobility");
	    		        if ((values != null) && (values.getLength() > 0)) {
	    		        	final Node valueNode = values.item(0);
	    		        	if (valueNode != null) {
	    		        		status = getBooleanAttribute(valueNode, "enabled", true);
	    		        		settings.setAccountEnabled(status);
	    		        		
	    		        		status = getChildBooleanAttribute(valueNode, "call-control", "enabled", true);
	    		        		settings.setPushNotify(status);
	    		        		
	    		        		status = getChildBooleanAttribute(valueNode, "diversion-inhibitor", "enabled", true);
	    		        		settings.setDialerEnabled(status);
	    		        		
	    		        		status = getChildBooleanAttribute(valueNode, "answer-confirmation", "enabled", true);
	    		        		settings.setHistoryEnabled(status);
	    		        		
	    		        		status = getChildBooleanAttribute(valueNode, "group-paging-calls", "enabled", true);
	    		        		settings.setFaxEnabled(status);
	    		        		
	    		        		status = getChildBooleanAttribute(valueNode, "click-to-dial-calls", "enabled", true);
	    		        		settings.setDtmfEnabled(status);
	    		        		
	    		        		status = getChildBooleanAttribute(valueNode, "phones-to-ring", "enabled", true);
	    		        		settings.setMuteEnabled(status);
	    		        		
	    		        		status = getChildBooleanAttribute(valueNode, "persona-management", "enabled", false);
	    		        		settings.setRecordEnabled(status);
	    		        		
	    		        		status = getChildBooleanAttribute(valueNode, "call-anchoring", "enabled", false);
	    		        		settings.setSpeedDial(status);
	    		        	}
	    		        }
	    	        	
	    	        	// default-call-type enabled defaults to true.
	    	        	values = xsiNode.getElementsByTagName("default-call-type");
	    		        if ((values != null) && (values.getLength() > 0)) {
	    		        	final Node valueNode = values.item(0);
	    		        	if (valueNode != null) {
	    		        		status = getBooleanAttribute(valueNode, "enabled", true);
	    		        		settings.setWebRtc(status);
	    		        		
	    		        		final String type = getStringAttribute(valueNode, "type", null);
	    		        		if (!TextUtils.isEmpty(type)) {
		    		        		// Maps the type to an option number: call-through 0, call-back
		    		        		// 1, mobile-call 2, sip-call 3, always-ask 4. An unrecognized
		    		        		// value such as "video" also gives 4.
		    		        		int option = 4;
		    		        		if (type.equalsIgnoreCase("mobile-call")) {
		    		        			option = 2;
		    		        		} else if (type.equalsIgnoreCase("call-back")) {
		    		        			option = 1;
		    		        		} else if (type.equalsIgnoreCase("sip-call")) {
		    		        			option = 3;
		    		        		} else if (type.equalsIgnoreCase("call-through")) {
		    		        			option = 0;
		    		        		} else if (type.equalsIgnoreCase("always-ask")) {
		    		        			option = 4;
		    		        		}
		    		        		// Written to the CallSettings singleton rather than to
		    		        		// settings, so it takes effect during parse even if the caller
		    		        		// discards the returned object.
		    		        		CallSettings.getInstance().setOutgoingCallOptionDefault(option);
	    		        		}
	    		        		
	    		        		status = getChildBooleanAttribute(valueNode, "mobile-call", "enabled", true);
	    		        		settings.setChatEnabled(status);
	    		        		
	    		        		status = getChildBooleanAttribute(valueNode, "sip-call", "enabled", true);
	    		        		settings.setFileShare(status);
	    		        		
	    		        		status = getChildBooleanAttribute(valueNode, "call-back", "enabled", true);
	    		        		settings.setCallBackDefault(status);
	    		        		
	    		        		status = getChildBooleanAttribute(valueNode, "call-through", "enabled", true);
	    		        		settings.setPresenceAlerts(status);
	    		        		
	    		        		status = getChildBooleanAttribute(valueNode, "always-ask", "enabled", true);
	    		        		settings.setSipMessage(status);
	    		        	}
	    		        }
	    	        }
	    	        
	    	        // This is true here whenever the block above ran. These flags are read from
	    	        // the first xsi of supplementary-services and mostly default to true;
	    	        // call-waiting, personal-assistant and prevent-phone-number-duplication
	    	        // default to false.
	    	        if ((xsiNodes != null) && (xsiNodes.getLength() > 0)) {
	    	        	final Node xsiNode = xsiNodes.item(0);
	    	        	
	    	        	status = getChildBooleanAttribute(xsiNode, "prevent-phone-number-duplication", "enabled", false);
	    		        settings.setPresenceSupported(status);
	    		        
		    	        status = getChildBooleanAttribute(xsiNode, "remote-office", "enabled", true);
	    	        	settings.setRemoteOffice(status);
	    	        	status = getChildBooleanAttribute(xsiNode, "call-forwarding-always", "enabled", true);
	    	        	settings.setCallForwardingAlways(status);
	    	        	status = getChildBooleanAttribute(xsiNode, "call-forwarding-busy", "enabled", true);
	    	        	settings.setCallForwardingBusy(status);
	    	        	status = getChildBooleanAttribute(xsiNode, "call-forwarding-not-reachable", "enabled", true);
	    	        	settings.setCallForwardingNotReachable(status);
	    	        	status = getChildBooleanAttribute(xsiNode, "call-forwarding-no-answer", "enabled", true);
	    	        	settings.setCallForwardingNoAnswer(status);
	    	        	status = getChildBooleanAttribute(xsiNode, "calling-line-id-delivery-blocking", "enabled", true);
	    	        	settings.setCallingLineIdDeliveryBlocking(status);
	    	        	status = getChildBooleanAttribute(xsiNode, "do-not-disturb", "enabled", true);
	    	        	settings.setDoNotDisturb(status);
	    	        	status = getChildBooleanAttribute(xsiNode, "simultaneous-ring-personal", "enabled", true);
	    	        	settings.setSimultaneousRingPersonal(status);
	    	        	status = getChildBooleanAttribute(xsiNode, "connected-line-identification-presentation", "enabled", true);
	    	        	settings.setConnectedLineIdentificationPresentation(status);
	    	        	status = getChildBooleanAttribute(xsiNode, "connected-line-identification-restriction", "enabled", true);
	    	        	settings.setConnectedLineIdentificationRestriction(status);
	    	        	status = getChildBooleanAttribute(xsiNode, "call-waiting", "enabled", false);
	    	        	settings.setCallWaitingCallerIdBlock(status);
	    	        	status = getChildBooleanAttribute(xsiNode, "personal-assistant", "enabled", false);
	    	        	settings.setPersonalAssistant(status);
	    	        	status = getChildBooleanAttribute(xsiNode, "my-telephone-number", "enabled", true);
	    	        	settings.setMyTelephoneNumber(status);
	    	        }
	        	}
	        }
	        
	        nodes = services.getElementsByTagName("test-services");
	        if ((nodes != null) && (nodes.getLength() > 0)) {
	        	final Node node = nodes.item(0);
	        	
	        	// Test services are only read when enabled is "true"; the null check comes before
	        	// getBooleanAttribute touches the node.
	        	if (node != null && getBooleanAttribute(node, "enabled", false)) {
	        		final Element service = (Element)node;
	        		
	        		values = service.getElementsByTagName("test-calls");
			        if ((values != null) && (values.getLength() > 0)) {
			        	final Node valueNode = values.item(0);
			        	if (valueNode != null) {
			        		status = getBooleanAttribute(valueNode, "enabled", false);
			        		settings.setTestCallsEnabled(status);
			        		status = getBooleanAttribute(valueNode, "enable-add-remove-video", false);
			        		settings.setAccountConnected(status);
			        	}
			        }
			        
	        		// Each test-number with both language and number non-empty adds a StringPair
	        		// of number then language. Entries missing either are skipped, and duplicates
	        		// are added again.
	        		final NodeList numbers = service.getElementsByTagName("test-number");
			        if ((numbers != null) && (numbers.getLength() > 0)) {
			        	for (int i = 0; i < numbers.getLength(); i++) {
			        		final Node numberNode = numbers.item(i);
			        		final String language = getStringAttribute(numberNode, "language", null);
			        		final String value = getStringAttribute(numberNode, "number", null);
			        		if (!TextUtils.isEmpty(language) && !TextUtils.isEmpty(value)) {
			        			settings.addLine(new StringPair(value, language));			        			
			        		}
			        	}
			        }
	        	}
	        }
	        
	        // Both directory-integration flags default to true.
	        nodes = services.getElementsByTagName("directory-integration");
	        if ((nodes != null) && (nodes.getLength() > 0)) {
	        	final Node node = nodes.item(0);
	        	if (node != null) {
	        		final boolean enabled = getBooleanAttribute(node, "enabled", true);
					settings.setVoicemailEnabled(enabled);
					final boolean search = getBooleanAttribute(node, "search-enabled", true);
					settings.setCallbackEnabled(search);
	        	}
	        }
	        
	        // uss-address is stored as null when absent or empty; enabled defaults to false.
	        nodes = services.getElementsByTagName("webcollab");
	        if ((nodes != null) && (nodes.getLength() > 0)) {
	        	final Node node = nodes.item(0);
	        	if (node != null) {
	        		final boolean keepAlive = getBooleanAttribute(node, "enabled", false);
					settings.setRedialEnabled(keepAlive);
					final String value = getStringAttribute(node, "uss-address", null);
		        	settings.setCallerIdBlock(value);
	        	}
	        }
		}
    }

    /**
     * Retrieves boolean attribute from the first descendant element with the given tag name.
     */
	private static boolean getChildBooleanAttribute(final Node node, final String tagName, final String attributeName, final boolean defaultValue) {
    	// Starts at the default, so a missing child element returns it unchanged.
    	boolean value = defaultValue;

		// A non-element node would throw ClassCastException; the callers pass elements or nodes
		// taken from getElementsByTagName.
		final Element parent = (Element)node;
    	final NodeList values = parent.getElementsByTagName(tagName);
        if ((values != null) && (values.getLength() > 0)) {
        	final Node valueNode = values.item(0);
        	if (valueNode != null) {
        		value = getBooleanAttribute(valueNode, attributeName, defaultValue);
        	}
        }
        
        return value;
    }
    
    /**
     * Retrieves boolean attribute from the specified element.
     */
	private static boolean getBooleanAttribute(final Node node, final String attributeName, final boolean defaultValue) {
        // getAttributes returns null for non-element nodes, which would make this throw
        // NullPointerException. Examples: enabled="TRUE" gives true, enabled="1" gives false, and
        // enabled="" gives defaultValue.
        final Node namedItem = node.getAttributes().getNamedItem(attributeName);  
        if (namedItem != null) {
        	final String value = namedItem.getNodeValue();
            if (!TextUtils.isEmpty(value)) {
            	return Boolean.parseBoolean(value);
        	}
        }
        return defaultValue;
    }
    
    /**
     * Retrieves string attribute from the first descendant element with the given tag name.
     */
	private static String getChildStringAttribute(final Node node, final String tagName, final String attributeName, final String defaultValue) {
    	// Same lookup as getChildBooleanAttribute but returns the raw attribute text; the default
    	// covers both a missing child and a missing or empty attribute.
    	String value = defaultValue;
    	final Element parent = (Element)node;
    	final NodeList values = parent.getElementsByTagName(tagName);
        if ((values != null) && (values.getLength() > 0)) {
        	final Node valueNode = values.item(0);
        	if (valueNode != null) {
        		value = getStringAttribute(valueNode, attributeName, defaultValue);
        	}
        }
        return value;
    }
    
    /**
     * Locate named attribute within specified element.
     */
	private static String getStringAttribute(final Node node, final String attributeName, final String defaultValue) {
        // An attribute that is present but empty is treated like a missing one and yields
        // defaultValue.
        final Node namedItem = node.getAttributes().getNamedItem(attributeName);  
        if (namedItem != null) {
        	final String value = namedItem.getNodeValue();
            if (!TextUtils.isEmpty(value)) {
            	return value;
        	}
        }
        return defaultValue;
    }
	
	/**
	 * Returns null when no descendant with that name exists. Otherwise it returns the full text
	 * content of the first one, which joins the text of all its descendants and may be empty.
	 */
	private static String getChildText(final Node node, final String childName) {
		String value = null;
		final Element parent = (Element)node;			
    	final NodeList children = parent.getElementsByTagName(childName);			
        if ((children != null) && (children.getLength() > 0)) {
        	final Node item = children.item(0);
        	
        	if (item != null) {
        		value = item.getTextContent();
        	}
        }
        
        return value;
	}

	/**
	 * Walks the path one name at a time, each step taking the first descendant with that name
	 * under the previous match, then returns the first descendant matching the last name. For
	 * {"credentials","username"} under sip, it finds sip's first credentials and then that
	 * element's first username. Returns null as soon as a step has no match; an empty path array
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private static Node findByPath(final Element root, final String[] path) {
		Element parent = root;
		// With a single name the loop is skipped, and only the final lookup runs.
		if (path.length > 1) {
			for (int i = 0; i < path.length - 1; i++) {
				final NodeList children = parent.getElementsByTagName(path[i]);
				if ((children == null) || (children.getLength() <= 0)) {
					return null;
				}
				parent = (Element)children.item(0);		
			}
		}
		final NodeList children = parent.getElementsByTagName(path[path.length - 1]);			
        if ((children != null) && (children.getLength() > 0)) {
    		return children.item(0);
        }
        return null;	
	}
	
    /**
     * Returns null when the path does not resolve, so the credential setters above can receive
     * null.
     */
    private static String getTextByPath(final Element element, final String[] tagNames) {
		final Node node = findByPath(element, tagNames);
		if (node != null) {
			return node.getTextContent();
		}
		return null;
    }

	/**
	 * Trim prefix text and optional suffix text from a string.
	 */
	private static String stripAffixes(final String text, final String prefix, final String suffix) {
		// A null text passes through as null.
		if (text == null) {
			return null;
		}
		int offset = 0;
		// Only checks that the prefix occurs somewhere; the offset then treats it as starting at
		// index 0 and followed by one separator character such as '='.
		final int first = text.indexOf(prefix);
		if (first >= 0) {
			offset = prefix.length() + 1;
		}
		// The suffix length is also skipped at the front, for the opening quote. Example:
		// "+g.3gpp.icsi-ref=\"x\"" with a 16-character prefix gives offset 17 + 1 = 18, and the
		// trailing quote is cut, leaving "x". Without the prefix, "\"x\"" gives offset 1 and also
		// yields "x".
		offset += suffix.length();
		
		// With an empty suffix, only the prefix part is removed.
		if (!TextUtils.isEmpty(suffix) && text.endsWith(suffix)) {
			return text.substring(offset, text.length() - suffix.length());
		} else {
			return text.substring(offset);
		}
	}
	
	/**
	 * Fetch the supported codecs for the element, skipping G72x and AMR codecs.
	 */
	private static ArrayList<String> getCodecs(final Node node) {
		// Returns null when the node is null or has no children.
		if ((node != null) && node.hasChildNodes()) {
			final Element parent = (Element)node;			
	    	final NodeList children = parent.getElementsByTagName("codec");			
	        if ((children != null) && (children.getLength() != 0)) {
	        	final ArrayList<String> values = new ArrayList<String>();
	        	
		        for (int i = 0; i < children.getLength(); i++) {
		        	final Node item = children.item(i);
		        	
		        	final String codec = getStringAttribute(item, "name", null);
		        	if (!TextUtils.isEmpty(codec)) {
		        		// Names containing "G72" or "AMR" anywhere, such as "G722" or "AMR-WB",
		        		// are left out, and the match is case-sensitive.
		        		if ((!codec.contains("G72"))
		        		&&	(!codec.contains("AMR"))) {
		        			values.add(codec);
		        		}
		        	}
		        }
		        
	        	// The list may be empty when every codec was filtered out or lacked a name;
	        	// callers still store an empty list.
	        	return values;
	        }
		}
		
		// null signals that there are no codec elements, and callers then leave the codec setters
		// uncalled.
		return null;
	}
}
