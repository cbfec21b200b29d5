package com.belrito.voipclient;

/**
 * Configuration a VoIP client is created with. BSVoIPConfig is the implementation; callers use
 * that class directly, so no member is needed here.
 */
public interface IVoIPConfig {
}
