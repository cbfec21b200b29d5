package stubs.shadows;

import com.belrito.core.TP;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native transport and crypto core behind core.TP. Plain: FIPS mode is
 * remembered as requested and reported as enabled.
 */
@Implements(TP.class)
public class ShadowTP {

    private static boolean fipsEnabled;
    private static boolean initialised;

    @Implementation
    protected static boolean enableFIPS(boolean enabled) {
        fipsEnabled = enabled;
        return true;
    }

    @Implementation
    protected static boolean isFIPSEnabled() {
        return fipsEnabled;
    }

    @Implementation
    protected static boolean isInitialised() {
        return initialised;
    }

    @Implementation
    protected static boolean internalInit(android.os.PowerManager.WakeLock wakeLock) {
        initialised = true;
        return true;
    }

    @Implementation
    protected static void uninit() {
        initialised = false;
    }

    @Implementation
    protected static void eventLoop() {
    }
}
