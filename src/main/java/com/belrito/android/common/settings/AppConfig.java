package com.belrito.android.common.settings;

import com.belrito.android.common.config.ResourceConfig;

/**
 * Build-time switches of the settings screens, taken from the app's resource flags.
 */
public final class AppConfig {

    /** Logging switched off for the build hides the troubleshooting screen. */
    public static final boolean troubleshootingDisabled = ResourceConfig.disableLogging;

    /** Crashes kept on the device are never sent to the crash service. */
    public static final boolean crashlyticsDisabled = ResourceConfig.saveCrashesLocally;

    /** With device lock the device id names the config file, so the user is shown it. */
    public static final boolean showDeviceId = ResourceConfig.deviceLock;

    public static final boolean rememberPasswordAllowed = ResourceConfig.enableRememberPasswordOption;

    public static final String supportEmail = ResourceConfig.troubleshootingEmail;

    private AppConfig() {
    }
}
