package com.belrito.android.xsilibrary.request;

import com.belrito.android.support.Logger2;
import com.belrito.android.xsilibrary.SessionListener;
import com.belrito.android.xsilibrary.exception.HttpXsiException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;
import com.belrito.android.xsilibrary.parser.XmlResponseParser;
import com.belrito.rest.IResultCallback;
import com.belrito.rest.Manager;
import com.belrito.rest.Settings;
import com.belrito.rest.Variant;

import java.io.Reader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

/**
 * This class provides a method of sending XML requests to web servers.
 */
public class XsiClient {

    /** The tag used to identify log events. */
    private static final String TAG = "c";
    /** The rest managers. */
    private final Map<String, Manager> managers = new HashMap<String, Manager>();
    /** The default User-Agent used for requests. */
    private final String baseUrl;
    /** Whether to ignore SSL errors. */
    private final boolean ignoreSslErrors;
    /** The session listener. */
    private SessionListener listener;

    /** Holds result from callback */
    private static final class RequestResult {
        String body = null;
        Exception error = null;
    }

    /**
     * Creates a new {@link XsiClient}.
     * @param defaultAgent - value to be used as the default User-Agent.
     * @param shouldIgnoreSslErrors - whether SSL certification errors should be ignored.
     * @param listener - a listener to be informed when requests fail due to authorization errors.
     */
    public XsiClient(final String defaultAgent, final boolean shouldIgnoreSslErrors,
            final SessionListener listener) {
        this.baseUrl = defaultAgent;
        this.ignoreSslErrors = shouldIgnoreSslErrors;
        this.listener = listener;
    }

    /** Clears the listener. */
    public final synchronized void clearListener() {
        listener = null;
    }

    /**
     * Releases all retained managers and forgets them.
     */
    public final void releaseManagers() {
        synchronized (this) {
            for (Manager e : managers.values()) {
                e.release();
            }
            managers.clear();
        }
    }

    public final void onNetworkAvailable() {
        synchronized (this) {
            for (Manager e : managers.values()) {
                e.networkAvailable();
            }
        }
    }

    public final void onNetworkUnavailable() {
        synchronized (this) {
            for (Manager e : managers.values()) {
                e.networkUnavailable();
            }
        }
    }

    /**
     * Gets XML from a web server as per the given request details.
     * @param url the url to obtain contents from.
     * @param username the user name to use for authentication (or null)
     * @param password the password to use for authentication (or null)
     * @param altAuth indicates whether the alternate authentication should be used with this
     * request.
     * @param version the value of the X-BroadWorks-Protocol-Version header (or null).
     * @return a reader to handle the result.
     * null does not indicate success or failure.
     * @throws HttpXsiException If a request fails.
     * @throws XsiRequestException if an error is returned by the server.
     */
    public final Reader fetchXml(final String url, final String username, final String password,
                                 final boolean altAuth, final String version)
            throws HttpXsiException, XsiRequestException {
        Logger2.debug(TAG, url);
        Manager manager = getOrCreateManager(url, username, password, altAuth, baseUrl);
        String body = executeRequest(manager, 1, url, null, version);
        return body != null ? new StringReader(body) : null;
    }

    /**
     * Gets XML from a web server as per the given request details.
     * @param url the url to obtain contents from.
     * @return a reader to handle the result.
     * null does not indicate success or failure.
     * @throws HttpXsiException If a request fails.
     * @throws XsiRequestException if an error is returned by the server.
     */
    public final Reader fetchXmlDefault(final String url)
            throws HttpXsiException, XsiRequestException {
        Logger2.debug(TAG, url);
        Manager manager = getOrCreateManager(url, null, null, false, baseUrl);
        String body = executeRequest(manager, 1, url, null, "1.0");
        return body != null ? new StringReader(body) : null;
    }

/**
 * Gets XML from a web server as per the given request details.
 * @param url the url to obtain contents from.
 * @return a reader to handle the result.
 * null does not indicate success or failure.
 * @throws HttpXsiException If a request fails.
 * @throws XsiRequestException if an error is returned by the server.
 */
    public final Reader fetchXmlWithCredentials(final String url, final String username,
                                                final String password)
            throws HttpXsiException, XsiRequestException {
        Logger2.debug(TAG, url);
        Manager manager = getOrCreateManager(url, username, password, false, baseUrl);
        String body = executeRequest(manager, 1, url, null, "1.0");
        return body != null ? new StringReader(body) : null;
    }

    public final AuthChallenge fetchAuthChallenge(final String url) throws
            HttpXsiException, XsiRequestException {
        Logger2.debug(TAG, url);
        Manager manager = getOrCreateManager(url, null, null, false, baseUrl);
        return probeAuthChallenge(manager, url);
    }

    /**
     * Gets the response body from a web server using a manager that is released afterwards.
     * @param url the url to obtain contents from.
     * @param username the user name to use for authentication (or null)
     * @param password the password to use for authentication (or null)
     * @return the response body (or null).
     * @throws HttpXsiException If a request fails.
     * @throws XsiRequestException if an error is returned by the server.
     */
    public final String fetchBody(final String url, final String username,
                                  final String password)
            throws HttpXsiException, XsiRequestException {
        Logger2.debug(TAG, url);
        Manager manager = createManager(url, username, password, baseUrl, ignoreSslErrors, 1);
        String body = null;
        if (manager != null) {
            try {
                body = executeRequest(manager, 1, url, null, null);
            } finally {
                manager.release();
            }
        }
        return body;
    }

    /**
     * Gets the response body from the given URL using a token, with a manager that is released
     * afterwards.
     * @param url the URL to send the request to.
     * @param bearerToken the token to use for bearer authentication (can be null)
     * @return the response body (or null).
     * @throws HttpXsiException If a request fails.
     * @throws XsiRequestException if an error is returned by the server.
     */
    public final String fetchBodyForAuth(final String url, final String bearerToken)
            throws HttpXsiException, XsiRequestException {
        Logger2.debug(TAG, url);
        Manager manager = createManager(url, null, bearerToken, baseUrl, ignoreSslErrors, 3);
        String body = null;
        if (manager != null) {
            try {
                body = executeRequest(manager, 1, url, null, null);
            } finally {
                manager.release();
            }
        }
        return body;
    }

    /**
     * Sends a request without a body to a web server as per the given request details and
     * ignores the response body.
     * @param url the url to send the request to.
     * @param username the user name to use for authentication (or null)
     * @param password the password to use for authentication (or null)
     * @param altAuth indicates whether the alternate authentication should be used with this
     * request.
     * @param version the value of the X-BroadWorks-Protocol-Version header (or null).
     * @return true unless something unexpected happens.
     * @throws HttpXsiException if a request fails.
     * @throws XsiRequestException if an error is returned by the server.
     */
    public final boolean sendXmlSilently(final String url, final String username,
                                         final String password, final boolean altAuth,
                                         final String version)
            throws HttpXsiException, XsiRequestException {
        Logger2.debug(TAG, url);
        try {
            Manager manager = getOrCreateManager(url, username, password, altAuth, baseUrl);
            executeRequest(manager, 5, url, null, version);
        } catch (HttpXsiException e) {
            throw e;
        } catch (XsiRequestException e) {
            throw e;
        } catch (Exception e) {
            Logger2.error(Logger2.tag(getClass()), "", e);
            return false;
        }
        return true;
    }

    /**
     * Posts XML to a web server as per the given request details.
     * @param url the url to obtain contents from.
     * @param username the user name to use for authentication (or null)
     * @param password the password to use for authentication (or null)
     * @param altAuth indicates whether the alternate authentication should be used with this
     * request.
     * @param postData the data being posted
     * @param version the value of the X-BroadWorks-Protocol-Version header (or null).
     * @return a reader to handle the result.
     * null does not indicate success or failure.
     * @throws HttpXsiException If a request fails.
     * @throws XsiRequestException if an error is returned by the server.
     */
    public final Reader postXml(final String url, final String username, final String password,
                                final boolean altAuth, final String postData, final String version)
            throws HttpXsiException, XsiRequestException {
        Logger2.debug(TAG, url);
        Manager manager = getOrCreateManager(url, username, password, altAuth, baseUrl);
        String body = executeRequest(manager, 4, url, postData, version);
        return body != null ? new StringReader(body) : null;
    }

    /**
     * Puts XML to a web server as per the given request details.
     * @param url the url to obtain contents from.
     * @param username the user name to use for authentication (or null)
     * @param password the password to use for authentication (or null)
     * @param altAuth indicates whether the alternate authentication should be used with this
     * request.
     * @param putData the data being sent
     * @param version the value of the X-BroadWorks-Protocol-Version header (or null).
     * @return a reader to handle the result.
     * null does not indicate success or failure.
     * @throws HttpXsiException If a request fails.
     * @throws XsiRequestException if an error is returned by the server.
     */
    public final Reader putXml(final String url, final String username, final String password,
                               final boolean altAuth, final String putData, final String version)
            throws HttpXsiException, XsiRequestException {
        Logger2.debug(TAG, url);
        Manager manager = getOrCreateManager(url, username, password, altAuth, baseUrl);
        String body = executeRequest(manager, 3, url, putData, version);
        return body != null ? new StringReader(body) : null;
    }

    public static boolean isValidUrl(final String url) {
        boolean retval;
        try {
            new URL(url);
            retval = true;
        } catch (MalformedURLException e) {
            retval = false;
        }
        return retval;
    }

    private static String buildKey(
            final String url, final String username, final String password, final String agent) {
        String key = null;
        try {
            URL newUrl = new URL(url);
            String host = newUrl.getHost();
            int port = newUrl.getPort();
            String scheme = newUrl.getProtocol();
            String hostWithPort = (port == -1) ? host : host + ":" + port;
            key = scheme + "://" + username + ":" + password + ":" + agent + "@" + hostWithPort;
        } catch (Exception e) {
            Logger2.error(TAG, "Failed to calculate key", e);
        }
        return key;
    }

    private static String getPathAndQuery(final String url) {
        String result = null;

        try {
            URL newUrl = new URL(url);
            result = newUrl.getFile();
        } catch (Exception e) {
            Logger2.error(TAG, "Failed to get path and query from url", e);
        }

        return result;
    }

    private static Manager createManager(
            final String url,
            final String username,
            final String password,
            final String agent,
            final boolean shouldIgnoreSslErrors,
            final int authentication) {
        Manager manager = null;
        try {
            Settings settings = new Settings();
            URL newUrl = new URL(url);
            String host = newUrl.getHost();
            int port = newUrl.getPort();
            String scheme = newUrl.getProtocol();
            settings.setDomain((port == -1) ? host : host + ":" + port);
            settings.setUserName(username);
            settings.setPassword(password);
            settings.setUserAgent(agent);
            settings.setSslEnabled(scheme.equals("https"));
            settings.setServiceDiscoveryType(0);
            settings.setResponseType(4);
            settings.setIgnoreSslErrors(shouldIgnoreSslErrors);
            settings.setAuthentication(authentication);
            settings.setRequestTimeout(20000);
            settings.setReuseConnection(true);
            manager = new Manager(settings);
        } catch (Exception e) {
            Logger2.error(TAG, "Error instantiating REST  Manager", e);
        }
        return manager;
    }

    /**
     * Returns a manager for the given URL, username and password. If the manager does not exist,
     * it is created and retained.
     * @param url - the URL.
     * @param username the user name to use for authentication (or null)
     * @param password the password to use for authentication (or null)
     * @param basic if true, authentication type 2 is used, otherwise type 0.
     * @param agent - the User-Agent to use for requests sent to the URL.
     * @return a manager.
     */
    private synchronized Manager getOrCreateManager(final String url, final String username,
                                                    final String password, final boolean basic,
                                                    final String agent) {
        Manager manager = null;
        String key = buildKey(url, username, password, agent + (basic ? ":2" : ":0"));
        if (key != null) {
            manager = managers.get(key);
            if (manager == null) {
                int authType = basic ? 2 : 0;
                manager = createManager(url, username, password, agent, ignoreSslErrors, authType);
                if (manager != null) {
                    managers.put(key, manager);
                }
            }
        }
        return manager;
    }

    /**
     * Makes the request specified by the given manager and waits for its completion.
     * @param manager the manager (built for a given URL, username, password and user agent
     * combination.)
     * @param requestType the request type passed to the manager
     * @param url the URL requested
     * @param postData the data being sent (or null)
     * @param version the value of the X-BroadWorks-Protocol-Version header (or null).
     * @return the response body.
     * null does not indicate success or failure.
     * @throws HttpXsiException If a request fails.
     * @throws XsiRequestException if an error is returned by the server.
     */
    private String executeRequest(final Manager manager, final int requestType, final String url,
                                  final String postData, final String version)
            throws HttpXsiException, XsiRequestException {
        final String path = getPathAndQuery(url);
        if (path == null || manager == null) {
            throw new HttpXsiException(400, "Bad request");
        }

        // get a result set back from callback, which will contain the result or exception
        final RequestResult result = new RequestResult();

        // Semaphore used to wait for the asynchronous request
        final Semaphore semaphore = new Semaphore(1);

        // Headers to be added to the request
        Map<String, String> headers = null;
        if (version != null) {
            headers = new HashMap<>();
            headers.put("X-BroadWorks-Protocol-Version", version);
        }

        final IResultCallback defaultResultCallback = new IResultCallback() {
            @Override
            // Stores the response body or the error and releases the waiting caller.
            public void onRequestFinished(final int errorCode, final Variant variantData,
                                          final int reserved, Map<String, String> requestHeaders) {
                Charset charset = parseCharset(requestHeaders);
                if (errorCode != 0) {
                    // Request failure
                    result.error = buildError(errorCode, variantData, charset);
                } else {
                    // Request success
                    try {
                        byte[] data = null;
                        // type 0 carries no data
                        if (variantData.getType() != 0) {
                            data = variantData.getRawData();
                        }
                        result.body = data != null ? new String(data, charset) : null;
                    } catch (Exception ignored) {
                    }
                }
                semaphore.release();
            }

            private Exception buildError(final int errorCode, final Variant variantData,
                                         final Charset charset) {
                Logger2.warn(TAG, errorCode + " " + variantData);
                XsiException error = null;

                String xmlBody = null;
                try {
                    xmlBody = new String(variantData.getRawData(), charset);
                } catch (Exception ignored) {
                }

                if (3 == errorCode) {
                    notifyUnauthorized();
                    error = new UnauthorizedXsiException();
                } else if (xmlBody != null) {
                    try {
                        Reader reader = new StringReader(xmlBody);
                        new XmlResponseParser();
                        XmlResponseParser.validateResponse(reader);
                    } catch (XsiRequestException e) {
                        error = e;
                    } catch (Exception e) {
                        error = new HttpXsiException(errorCode, xmlBody);
                    }
                } else {
                    error = new HttpXsiException(errorCode, "Network error");
                }

                return error;
            }

        };

        String contentType = null;
        if (requestType == 3 || requestType == 4) {
            contentType = "application/xml; charset=UTF-8";
        }
        try {
            // acquire now so that the second acquire waits for the callback's release
            semaphore.acquire();
            if (!manager.sendRequest(
                    path, headers, postData, contentType, requestType, defaultResultCallback)) {
                // request could NOT be sent
                result.error = new HttpXsiException(-1, "Request could not be sent");
                if (semaphore.availablePermits() == 0) {
                    semaphore.release();
                }
            }
            // wait for completion
            semaphore.acquire();
            // convert the error to one of the two declared exceptions
            if (result.error != null) {
                if (result.error instanceof HttpXsiException) {
                    throw (HttpXsiException) result.error;
                } else if (result.error instanceof XsiRequestException) {
                    throw (XsiRequestException) result.error;
                } else {
                    Logger2.error(TAG, "request failed", result.error);
                    throw new HttpXsiException(-1, result.error.getMessage());
                }

            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new HttpXsiException(-1, "Interrupted");
        }
        return result.body;
    }

    private AuthChallenge probeAuthChallenge(final Manager manager,
                                             final String url) throws HttpXsiException,
            XsiRequestException {
        final String path = getPathAndQuery(url);
        if (path == null || manager == null) {
            throw new HttpXsiException(400, "Bad request");
        }

        Map<String, String> headers = new HashMap<>();

        final AuthChallenge authChallenge = new AuthChallenge();

        // Semaphore used to wait for the asynchronous request
        final Semaphore semaphore = new Semaphore(1);

        final IResultCallback defaultResultCallback = new IResultCallback() {
            @Override
            // Reads the supported schemes from the WWW-Authenticate response header.
            public void onRequestFinished(final int errorCode, final Variant variantData,
                                          final int reserved, Map<String, String> requestHeaders) {
                String wwwAuth = (requestHeaders != null) ? requestHeaders.get("www-authenticate") : null;
                if (wwwAuth != null) {
                    wwwAuth = wwwAuth.toLowerCase();
                    authChallenge.setBearer(wwwAuth.contains("bearer"));
                    authChallenge.setBroadWorksSso(wwwAuth.contains("broadworkssso"));
                }
                semaphore.release();
            }

        };

        try {
            // acquire now so that the second acquire waits for the callback's release
            semaphore.acquire();
            if (!manager.sendRequest(
                    path, headers, null, null, 1, defaultResultCallback)) {
                // request could NOT be sent
                if (semaphore.availablePermits() == 0) {
                    semaphore.release();
                }
            }
            // wait for completion
            semaphore.acquire();

        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return authChallenge;
        }
        return authChallenge;
    }

    /**
     * Informs the listener that the session managed by this {@link XsiClient} is no longer
     * authorized.
     */
    private synchronized void notifyUnauthorized() {
        if (listener != null) {
            listener.onSessionLost();
        }
    }

    // Determines the charset from the Content-Type header; defaults to ISO-8859-1.
    private static Charset parseCharset(Map<String, String> requestHeaders) {
        final String CHARSET_PREFIX = "charset=";
        String contentType = (requestHeaders != null) ? requestHeaders.get("content-type") : null;
        String charset = null;
        if (contentType != null) {
            String mediaType;
            int mediaTypeEnd = contentType.indexOf(";");
            if (mediaTypeEnd == -1) {
                mediaType = contentType;
            } else {
                mediaType = contentType.substring(0, mediaTypeEnd);
            }
            String parameters = contentType.substring(mediaType.length());
            int charsetIndex = parameters.indexOf(CHARSET_PREFIX);
            if (charsetIndex != -1) {
                int charsetEnd = parameters.indexOf(";", charsetIndex);
                charsetEnd = (charsetEnd == -1) ? parameters.length() : charsetEnd;
                charset = parameters.substring(charsetIndex + CHARSET_PREFIX.length(), charsetEnd);
            }
            if (charset == null) {
                int subTypeStart = mediaType.indexOf("/");
                if (subTypeStart != -1) {
                    String subType = mediaType.substring(subTypeStart + 1);
                    if (subType.compareToIgnoreCase("json") == 0 || subType.compareToIgnoreCase("xml") == 0) {
                        charset = "UTF-8";
                    }
                }
            }
        }
        try {
            charset = ((charset == null) ? "ISO-8859-1" : charset);
            return Charset.forName(charset);
        } catch (Exception e) {
            Logger2.error(TAG, "Invalid charset specified", e);
            return Charset.forName("ISO-8859-1");
        }
    }

}
