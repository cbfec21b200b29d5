package stubs.shadows;

import com.belrito.websockets.WebSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native websockets engine behind WebSocket. Plain: open() succeeds and the
 * socket counts as open until close(); messages are accepted and go nowhere.
 */
@Implements(WebSocket.class)
public class ShadowWebSocket {

    /** Connecting, open, closing, closed. */
    private static final int STATE_OPEN = 1;
    private static final int STATE_CLOSED = 3;

    private int state = STATE_CLOSED;
    private int closeCode;
    private String closeReason = "";

    @Implementation
    protected static boolean addCertificate(byte[] cert) {
        return cert != null;
    }

    @Implementation
    protected boolean internalOpen(String url, String[] protocols, String[] headers, boolean isSSL) {
        if (url == null || url.isEmpty()) {
            return false;
        }
        state = STATE_OPEN;
        return true;
    }

    @Implementation
    protected int getState() {
        return state;
    }

    @Implementation
    protected boolean isValid() {
        return true;
    }

    @Implementation
    protected boolean sendTextMessage(String content) {
        return state == STATE_OPEN && content != null;
    }

    @Implementation
    protected boolean sendBinaryMessage(byte[] content) {
        return state == STATE_OPEN && content != null;
    }

    @Implementation
    protected void close(int code, String reason) {
        state = STATE_CLOSED;
        closeCode = code;
        closeReason = reason != null ? reason : "";
    }

    @Implementation
    protected int getCloseCode() {
        return closeCode;
    }

    @Implementation
    protected String getCloseReason() {
        return closeReason;
    }

    @Implementation
    protected String getNegotiatedProtocol() {
        return "";
    }
}
