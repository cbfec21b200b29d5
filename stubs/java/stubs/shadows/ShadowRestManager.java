// Stand-in for the native REST engine behind com.belrito.rest.Manager (libREST with its json,
// logger and utils libraries). Written from the Java callers in this project (Manager,
// request.XsiClient, ums.EmergencyListener, push callbacks): it really sends each request with the
// JDK's HttpURLConnection and hands status, headers and body back to the IResultCallback on a
// worker thread.
package stubs.shadows;

import android.util.Log;

import com.belrito.rest.IResultCallback;
import com.belrito.rest.Manager;
import com.belrito.rest.Settings;
import com.belrito.rest.Variant;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.Type;

@Implements(value = Manager.class, isInAndroidSdk = false)
public class ShadowRestManager {
    private static final String TAG = "ShadowRestManager";
    private static final String[] METHODS = {"OPTIONS", "GET", "HEAD", "POST", "PUT", "DELETE", "TRACE", "CONNECT"};

    private static volatile boolean useSharedCookieStorage;

    private Settings settings;
    private ExecutorService executor;
    private volatile boolean messageLogging;
    /** Recorded only: requests are sent whatever the network state the Java side reports. */
    private volatile boolean networkAvailable = true;

    @Implementation
    protected boolean initInstance(Settings s) {
        if (s == null || s.getDomain() == null || s.getDomain().isEmpty()) {
            return false;
        }
        settings = s;
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "rest-" + s.getDomain());
            t.setDaemon(true);
            return t;
        });
        return true;
    }

    @Implementation
    protected void release() {
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
    }

    @Implementation
    protected void enableMessageLogging(boolean enable) {
        messageLogging = enable;
    }

    @Implementation
    protected boolean isMessageLoggingEnabled() {
        return messageLogging;
    }

    @Implementation
    protected void networkAvailable() {
        networkAvailable = true;
    }

    @Implementation
    protected void networkUnavailable() {
        networkAvailable = false;
    }

    @Implementation
    protected static boolean isUseSharedCookieStorage() {
        return useSharedCookieStorage;
    }

    @Implementation
    protected static void setUseSharedCookieStorage(boolean val) {
        useSharedCookieStorage = val;
    }

    /** Queues the request; false if the manager is released or the arguments are unusable. */
    @Implementation
    protected boolean sendRequest(String url, String[] keys, String[] values, String data,
            String contentType, int method, boolean isStream, IResultCallback callback) {
        ExecutorService ex = executor;
        if (ex == null || url == null || method < 0 || method >= METHODS.length) {
            return false;
        }
        ex.execute(() -> execute(url, keys, values, data, contentType, METHODS[method], callback));
        return true;
    }

    private void execute(String path, String[] keys, String[] values, String data,
            String contentType, String method, IResultCallback callback) {
        int errorCode;
        int status = 0;
        Variant body = new Variant();
        Map<String, String> headers = new HashMap<>();
        try {
            HttpURLConnection conn = open(path);
            conn.setRequestMethod(method);
            conn.setConnectTimeout(settings.getRequestTimeout());
            conn.setReadTimeout(settings.getRequestTimeout());
            conn.setInstanceFollowRedirects(true);
            if (settings.getUserAgent() != null) {
                conn.setRequestProperty("User-Agent", settings.getUserAgent());
            }
            String auth = authorization();
            if (auth != null) {
                conn.setRequestProperty("Authorization", auth);
            }
            for (int i = 0; keys != null && i < keys.length; i++) {
                conn.setRequestProperty(keys[i], values[i]);
            }
            if (contentType != null) {
                conn.setRequestProperty("Content-Type", contentType);
            }
            if (data != null) {
                byte[] out = data.getBytes(StandardCharsets.UTF_8);
                conn.setDoOutput(true);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(out);
                }
            }
            status = conn.getResponseCode();
            for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet()) {
                if (e.getKey() != null) {
                    headers.put(e.getKey().toLowerCase(), String.join(", ", e.getValue()));
                }
            }
            byte[] bytes = readAll(status >= 400 ? conn.getErrorStream() : conn.getInputStream());
            conn.disconnect();
            body = toVariant(bytes, headers.get("content-type"));
            if (status >= 200 && status < 300) {
                errorCode = 0;
            } else if (status == 401) {
                errorCode = 3;
            } else {
                errorCode = 4;
            }
        } catch (SocketTimeoutException e) {
            errorCode = 2;
        } catch (Exception e) {
            Log.w(TAG, method + " " + path + " failed", e);
            errorCode = 1;
        }
        if (messageLogging) {
            Log.d(TAG, method + " " + path + " -> " + status + " " + body);
        }
        if (callback != null) {
            callback.onRequestFinished(errorCode, body, status, headers);
        }
    }

    private HttpURLConnection open(String path) throws Exception {
        String scheme = settings.isSslEnabled() ? "https" : "http";
        URL url = new URL(scheme + "://" + resolveAuthority() + path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        if (conn instanceof HttpsURLConnection) {
            HttpsURLConnection https = (HttpsURLConnection) conn;
            if (settings.isIgnoreSslErrors()) {
                SSLContext ctx = SSLContext.getInstance("TLS");
                ctx.init(null, new TrustManager[] {new TrustAll()}, null);
                https.setSSLSocketFactory(ctx.getSocketFactory());
                https.setHostnameVerifier((host, session) -> true);
            } else if (settings.getSslVerificationName() != null && !settings.getSslVerificationName().isEmpty()) {
                String name = settings.getSslVerificationName();
                HostnameVerifier def = HttpsURLConnection.getDefaultHostnameVerifier();
                https.setHostnameVerifier((host, session) -> def.verify(name, session));
            }
        }
        return conn;
    }

    /** The domain as given, or, with discovery type 1, the target of its best SRV record. */
    private String resolveAuthority() {
        String domain = settings.getDomain();
        if (settings.getServiceDiscoveryType() == 1 && settings.getServices() != null) {
            try {
                Record[] records = new Lookup(settings.getServices() + domain, Type.SRV).run();
                SRVRecord best = null;
                for (int i = 0; records != null && i < records.length; i++) {
                    SRVRecord r = (SRVRecord) records[i];
                    if (best == null || r.getPriority() < best.getPriority()) {
                        best = r;
                    }
                }
                if (best != null) {
                    String host = best.getTarget().toString(true);
                    return host + ":" + best.getPort();
                }
            } catch (Exception e) {
                Log.w(TAG, "SRV lookup failed for " + settings.getServices() + domain, e);
            }
        }
        return domain;
    }

    private String authorization() {
        String user = settings.getUserName();
        String pass = settings.getPassword();
        if (settings.getAuthentication() >= 2) {
            return pass == null || pass.isEmpty() ? null : "Bearer " + pass;
        }
        if (user == null || user.isEmpty()) {
            return null;
        }
        String pair = user + ":" + (pass == null ? "" : pass);
        return "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8));
    }

    /** Raw data when asked for (response type 4) or not JSON; a property map for a JSON body. */
    private Variant toVariant(byte[] bytes, String contentType) {
        if (bytes.length == 0) {
            return new Variant();
        }
        if (settings.getResponseType() != 4) {
            String text = new String(bytes, StandardCharsets.UTF_8).trim();
            boolean json = (contentType != null && contentType.toLowerCase().contains("json"))
                    || text.startsWith("{") || text.startsWith("[");
            if (json) {
                try {
                    return fromJson(new JSONTokener(text).nextValue());
                } catch (Exception e) {
                    Log.w(TAG, "response is not JSON", e);
                }
            }
        }
        return new Variant(bytes);
    }

    /**
     * Objects become property maps; an array under a key becomes several values of that key; a
     * nested array becomes a list; booleans become the strings "true"/"false".
     */
    private static Variant fromJson(Object value) throws Exception {
        if (value instanceof JSONObject) {
            JSONObject o = (JSONObject) value;
            HashMap<String, List<Variant>> map = new HashMap<>();
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String key = it.next();
                Object v = o.get(key);
                List<Variant> list = new ArrayList<>();
                if (v instanceof JSONArray) {
                    JSONArray a = (JSONArray) v;
                    for (int i = 0; i < a.length(); i++) {
                        list.add(fromJson(a.get(i)));
                    }
                } else {
                    list.add(fromJson(v));
                }
                map.put(key, list);
            }
            return new Variant(map);
        }
        if (value instanceof JSONArray) {
            JSONArray a = (JSONArray) value;
            List<Variant> list = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) {
                list.add(fromJson(a.get(i)));
            }
            return new Variant(list);
        }
        if (value instanceof Integer || value instanceof Long) {
            return new Variant(((Number) value).longValue());
        }
        if (value == null || value == JSONObject.NULL) {
            return new Variant();
        }
        return new Variant(String.valueOf(value));
    }

    private static byte[] readAll(InputStream in) throws Exception {
        if (in == null) {
            return new byte[0];
        }
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static final class TrustAll implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
