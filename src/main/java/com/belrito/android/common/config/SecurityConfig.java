package com.belrito.android.common.config;

/**
 * Transport security switches: SSL errors are ignored only when the build allows all HTTPS
 * certificates.
 */
public final class SecurityConfig {

    public static final boolean ignoreSslErrors = ResourceConfig.allowAllHttpsCertificates;

    private SecurityConfig() {
    }
}
