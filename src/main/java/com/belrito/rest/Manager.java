package com.belrito.rest;

import com.belrito.core.Logger;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

/**
 * This class implements client side REST with JSON.
 */
public class Manager {
	private static final String TAG = "rest.Manager";


    /**
     * Native methods of this class resolve only after these libraries are loaded; this block runs
     * once, when the class is first initialised.
     */
    static
    {
        System.loadLibrary("json");
        System.loadLibrary("UCLoggerCore");
        System.loadLibrary("UCUtilsCore");
        System.loadLibrary("REST");
    }

    /** REST OPTIONS request. */
    public static final int OPTIONS = 0;
    /** REST GET request. */
    public static final int GET = 1;
    /** REST HEAD request. */
    public static final int HEAD = 2;
    /** REST POST request. */
    public static final int POST = 3;
    /** REST PUT request. */
    public static final int PUT = 4;
    /** REST DELETE requests. */
    public static final int DELETE = 5;
    /** REST TRACE request. */
    public static final int TRACE = 6;
    /** REST CONNECT request. */
    public static final int CONNECT = 7;

    private long m_handle;
    static CookieStore cookieStore;
    /**
     * Does nothing.
     */
    public static void debugHelper() {}

    /**
     * Create new manager.
     * 
     * @param settings
     *            was created before for the creation of manager.
     * @throws Exception
     *             will be thrown if problems with creation of manager.
     */
    public Manager(Settings settings) throws Exception
    {
        // A false result from native initialisation aborts construction, so a caller never holds a
        // Manager that failed to set up.
        if (initInstance(settings) == false) {
            throw new Exception("Can't initilize the Manager");
        }
    }

    /**
     * This method release all resources attached to this class. After this
     * method call we should not call any other methods.
     */
    public native void release();

    /**
     * This method send REST request to the server.
     * 
     * @param url
     *            contains url of the server.
     * @param headers
     *            contains HTTP headers.
     * @param data
     *            is data of the POST and PUT methods.
     * @param contentType
     *            is additional string passed with the request.
     * @param method
     *            is method of the REST.
     * @param callback
     *            will be called after finish and for give notification of the
     *            progress.
     * @return is result of the call.
     */
    public boolean sendRequest(String url, Map<String, String> headers,
            String data, String contentType, int method, IResultCallback callback)
    {
        // Requests sent through this overload are always non-streaming.
        return sendRequest(url, headers, data, contentType, method, false, callback);
    }
    
    public boolean sendRequest(String url, Map<String, String> headers,
            String data, String contentType, int method, boolean isStream, IResultCallback callback)
    {
    	// A null header map is treated like an empty one, and both arrays are then passed as null
    	// rather than empty.
    	int hsize = headers == null ? 0 : headers.size();
    	if(hsize > 0) {
    		String[] keys = new String[hsize];
    		String[] values = new String[hsize];
    		int i=0;
    		// Key and value of each entry go to the same index, so keys[i] and values[i] always
    		// form one header pair.
    		for(Map.Entry<String,String> e : headers.entrySet()) {
    			keys[i] = e.getKey();
    			values[i] = e.getValue();
    			i++;
    		}
    		return sendRequest(url, keys, values, data, contentType, method, isStream, callback);
    	}
        return sendRequest(url, null, null, data, contentType, method, isStream, callback);
    }


    /**
     * Set flag for enable or disable of the logging of REST commands.
     * 
     * @param enable
     *            is true if you want to enable logging of the REST messages.
     * @see #isMessageLoggingEnabled()
     */
    public native void enableMessageLogging(boolean enable);

    /**
     * Returns REST command logging status.
     * 
     * @see #enableMessageLogging(boolean)
     */
    public native boolean isMessageLoggingEnabled();

    /**
     * Notify manager that network availability is restored.
     * 
     * @see #networkUnavailable()
     */
    public native void networkAvailable();

    /**
     * Notify manager that network availability has been lost.
     * 
     * @see #networkAvailable()
     */
    public native void networkUnavailable();

    private native boolean sendRequest(String url, String[] keys,String[] values,
            String data, String contentType, int method, boolean isStream, IResultCallback callback);

    private native boolean initInstance(Settings settings);
    
    /**
     * Returns null unless shared cookie storage is enabled natively and a store has been set.
     */
    public static CookieStore getCookieStore() {
    	if(isUseSharedCookieStorage() && cookieStore != null) {
    		return cookieStore;
    	}
    	return null;
    }
    
    /**
     * The native shared-storage flag follows the store: setting a store turns it on, passing null
     * clears the store and turns it off.
     */
    public static void setCookieStore(CookieStore ccookieStore) {
    	cookieStore = ccookieStore;
    	if(ccookieStore != null) {
    		setUseSharedCookieStorage(true);
    	}
    	else {
    		setUseSharedCookieStorage(false);
    	}
    }
    
    /**
     * Builds one "name=value" string per stored cookie. It returns null, never an empty array, for
     * an unparsable url or when no cookies match.
     */
    private static String[] getCookiesForUrl(String url) {
    	if(null == cookieStore) {
    		Logger.d(TAG, "getCookiesForUrl invalid cookieStore");
    	}
    	URI uri;
    	try {
    		uri = new URI(url);
    	} catch (URISyntaxException e) {
    		Logger.d(TAG, "getCookiesForUrl invalid url: " + url);
    		return null;
    	}
    	List<HttpCookie> cookies = cookieStore.get(uri);
    	if(cookies.size() > 0) {
    		String result[] = new String[cookies.size()];
    		int i = 0;
    		for(HttpCookie cookie : cookies) {
    			result[i] = String.format("%s=%s", cookie.getName(), cookie.getValue());
    			i++;
    		}
    		Logger.d(TAG, String.format("getCookiesForUrl %s return  %d cookies", url, result.length));
    		return result;
    	}
    	return null;
    }
    
    private static void setCookiesForUrl(String url, String []cookies) {
    	if(null == cookieStore) {
    		Logger.d(TAG, "setCookiesForUrl invalid cookieStore");
    	}
    	URI uri;
    	try {
    		uri = new URI(url);
    	} catch (URISyntaxException e) {
    		Logger.d(TAG, "setCookiesForUrl invalid url: " + url);
    		return;
    	}
    	int idx;
    	// Each entry is split at its first '=': "sid=a=b" gives name "sid" and value "a=b".
    	// Entries with no '=' are skipped.
    	for(String header: cookies) {
   			if((idx = header.indexOf("=")) < 0) {
   				continue;
   			}
   			String cookieName = header.substring(0, idx);
   			String cookieValue = header.substring(idx + 1);
   			HttpCookie cookie = new HttpCookie(cookieName, cookieValue);
   			
   			// Cookies are scoped to the request host and to the url path plus "/", so "/api"
   			// becomes "/api/". Discard marks them as session cookies.
   			cookie.setDomain(uri.getHost());
   			cookie.setPath(uri.getPath().concat("/"));
   			cookie.setDiscard(true);
   			cookieStore.add(uri, cookie);
    	}
    	// The result is unused; the call only logs how many cookies the store now returns for this
    	// url.
    	getCookiesForUrl(url);
		Logger.d(TAG, "setCookiesForUrl");
    }
    
    private static native boolean isUseSharedCookieStorage();
    private static native void setUseSharedCookieStorage(boolean val);    
}
