// Stand-in for the native TLS engine behind com.belrito.network.SecureSocket (its libraries can't
// load here): a Robolectric shadow that does real TLS with the JDK, an SSLSocket layered over the
// plain socket the SecureSocket wraps. With ignoreSslErrors set, any server certificate is
// accepted; otherwise the JDK trust store and a host name check apply.
package stubs.shadows;

import com.belrito.network.SecureSocket;

import java.io.IOException;
import java.net.Socket;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = SecureSocket.class, isInAndroidSdk = false)
public class ShadowSecureSocket {

    @RealObject
    private SecureSocket realSocket;

    private SSLSocket sslSocket;

    /** The static block only loads the native libraries; nothing to load here. */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected boolean nativeInit() {
        sslSocket = null;
        return true;
    }

    @Implementation
    protected boolean sslConnect(String sslReference, String hostName) {
        try {
            Socket plain = ReflectionHelpers.getField(realSocket, "m_socket");
            boolean ignoreErrors = realSocket.getIgnoreSslErrors();
            SSLSocketFactory factory = ignoreErrors ? trustAllFactory() : (SSLSocketFactory) SSLSocketFactory.getDefault();
            SSLSocket socket = (SSLSocket) factory.createSocket(plain, hostName, plain.getPort(), true);
            socket.setUseClientMode(true);
            if (!ignoreErrors) {
                SSLParameters parameters = socket.getSSLParameters();
                parameters.setEndpointIdentificationAlgorithm("HTTPS");
                socket.setSSLParameters(parameters);
            }
            socket.startHandshake();
            sslSocket = socket;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Implementation
    protected boolean sslWrite(byte[] bytes, int offset, int length) {
        if (sslSocket == null) {
            return false;
        }
        try {
            sslSocket.getOutputStream().write(bytes, offset, length);
            sslSocket.getOutputStream().flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Bytes read, or -1 at the end of the stream or on an error. */
    @Implementation
    protected int sslRead(byte[] bytes, int offset, int length) {
        if (sslSocket == null) {
            return -1;
        }
        try {
            return sslSocket.getInputStream().read(bytes, offset, length);
        } catch (IOException e) {
            return -1;
        }
    }

    /** Bytes skipped, or -1 on an error. */
    @Implementation
    protected long sslSkip(long byteCount) {
        if (sslSocket == null) {
            return -1;
        }
        try {
            return sslSocket.getInputStream().skip(byteCount);
        } catch (IOException e) {
            return -1;
        }
    }

    @Implementation
    protected void nativeDestroy() {
        if (sslSocket != null) {
            try {
                sslSocket.close();
            } catch (IOException e) {
                // already closed
            }
            sslSocket = null;
        }
    }

    private static SSLSocketFactory trustAllFactory() throws Exception {
        TrustManager trustAll = new X509TrustManager() {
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
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] {trustAll}, null);
        return context.getSocketFactory();
    }
}
