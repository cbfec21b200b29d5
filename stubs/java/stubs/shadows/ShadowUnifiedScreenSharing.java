package stubs.shadows;

import android.os.Handler;
import android.os.Looper;

import com.belrito.uss.IUssCallbacksListener;
import com.belrito.uss.UnifiedScreenSharing;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the native screen-sharing engine (ussclient) behind UnifiedScreenSharing. Plain:
 * start() joins the room at once and reports connecting, connected and share started to the
 * room's listener on the main looper; stop() reports share stopped and disconnected. Nothing is
 * received or drawn.
 */
@Implements(UnifiedScreenSharing.class)
public class ShadowUnifiedScreenSharing {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, IUssCallbacksListener> rooms = new HashMap<String, IUssCallbacksListener>();

    @Implementation
    protected boolean initInstance() {
        return true;
    }

    @Implementation
    protected boolean start(String token, int handle, String sessionId, final String roomId,
            final IUssCallbacksListener listener) {
        if (listener == null) {
            return false;
        }
        synchronized (rooms) {
            rooms.put(roomId, listener);
        }
        post(listener, UnifiedScreenSharing.USS_STATE_Connecting, roomId);
        post(listener, UnifiedScreenSharing.USS_STATE_Connected, roomId);
        post(listener, UnifiedScreenSharing.USS_STATE_ShareStarted, roomId);
        return true;
    }

    @Implementation
    protected void stop(String roomId) {
        IUssCallbacksListener listener;
        synchronized (rooms) {
            listener = rooms.remove(roomId);
        }
        if (listener != null) {
            post(listener, UnifiedScreenSharing.USS_STATE_ShareStopped, roomId);
            post(listener, UnifiedScreenSharing.USS_STATE_Disconnected, roomId);
        }
    }

    @Implementation
    protected void stopAll() {
        String[] roomIds;
        synchronized (rooms) {
            roomIds = rooms.keySet().toArray(new String[0]);
        }
        for (String roomId : roomIds) {
            stop(roomId);
        }
    }

    @Implementation
    protected void release() {
        synchronized (rooms) {
            rooms.clear();
        }
    }

    @Implementation
    protected boolean addCertificate(byte[] certificateData) {
        return certificateData != null;
    }

    private void post(final IUssCallbacksListener listener, final int state, final String roomId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onStateChanged(state, UnifiedScreenSharing.USS_STATUS_Code_No_Error, roomId);
            }
        });
    }
}
