/*
 * Sets the application log and the file log from two stored switches. File logging needs both
 * switches on, so logging off with writing on still disables the file log.
 */
package com.welmelin.android.common.display;

import android.content.Context;

import com.belrito.android.common.config.AppSettings;
import com.belrito.android.support.Logger2;

/**
 * Applies the stored logging choices of the Troubleshooting screen to the application log.
 */
public final class LogConfigurator {

    private LogConfigurator() {
    }

    public static void configure(Context context) {
        if (AppSettings.isLoggingEnabled()) {
            Logger2.enableLogging();
        } else {
            Logger2.disableLogging();
        }
        if (AppSettings.isLoggingEnabled() && AppSettings.isLogWritingEnabled()) {
            Logger2.enableFileLogging();
        } else {
            Logger2.disableFileLogging();
        }
    }
}
