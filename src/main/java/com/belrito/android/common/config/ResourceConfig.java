/*
 * Exposes build-time flags and strings read from the app's resources as interface constants.
 * Interface fields are implicitly public static final, so each value is read once, when the
 * interface is first initialized, and stays fixed for the life of the process. Changing one of
 * these values needs a rebuild, not a runtime update. The ClientCommonApplication instance must
 * exist before any field here is first read.
 */
package com.belrito.android.common.config;

import org.belrito.common.application.ClientCommonApplication;

import uk.co.hihi.connect.R;

public interface ResourceConfig {

    /**
     * All fields are initialized together, in textual order, when the interface initializes. The
     * first access to any one of them therefore reads every resource listed here.
     */
    boolean allowAllHttpsCertificates = ClientCommonApplication.getInstance()
            .getResources().getBoolean(R.bool.allow_all_https_certificates);

    boolean saveCrashesLocally = ClientCommonApplication.getInstance()
            .getResources().getBoolean(R.bool.save_crashes_locally);

    boolean disableLogging = ClientCommonApplication.getInstance()
            .getResources().getBoolean(R.bool.disable_logging);

    boolean preventRunningOnRootedDevice = ClientCommonApplication.getInstance()
            .getResources().getBoolean(R.bool.should_prevent_running_on_rooted_device);

    boolean showWifiWarningDialog = ClientCommonApplication.getInstance()
            .getResources().getBoolean(R.bool.show_wifi_warning_dialog);

    boolean deviceLock = ClientCommonApplication.getInstance()
            .getResources().getBoolean(R.bool.device_lock);

    boolean enableRememberPasswordOption = ClientCommonApplication.getInstance()
            .getResources().getBoolean(R.bool.enable_remember_password_option);

    boolean showRegionUrl = ClientCommonApplication.getInstance()
            .getResources().getBoolean(R.bool.show_region_url);

    boolean showPhoneNumberOnLogin = ClientCommonApplication.getInstance()
            .getResources().getBoolean(R.bool.show_phone_number_on_login);

    /**
     * Strings are resolved against the configuration in effect at that first access and are not
     * re-read if the locale changes later.
     */
    String defaultContactDomain = ClientCommonApplication.getInstance()
            .getString(R.string.defaultcontactdomain);

    String formFactor = ClientCommonApplication.getInstance()
            .getString(R.string.form_factor);

    String loginUrl = ClientCommonApplication.getInstance()
            .getString(R.string.login_url);

    String xsiActionsPath = ClientCommonApplication.getInstance()
            .getString(R.string.xsi_actions_path);

    String ssoContext = ClientCommonApplication.getInstance()
            .getString(R.string.sso_context);

    String deviceTypeMobile = ClientCommonApplication.getInstance()
            .getString(R.string.device_type_mobile);

    String deviceTypeTablet = ClientCommonApplication.getInstance()
            .getString(R.string.device_type_tablet);

    String helpLink = ClientCommonApplication.getInstance()
            .getString(R.string.helplink);

    String helpLinkTablet = ClientCommonApplication.getInstance()
            .getString(R.string.helplinktablet);

    String troubleshootingEmail = ClientCommonApplication.getInstance()
            .getString(R.string.troubleshooting_email);

}
