package com.belrito.voipclient;

import stubs.voip.VoIPEngineClient;

/**
 * Entry point to the VoIP engine: creates its clients and switches its crypto module to FIPS
 * mode. The engine here is the stand-in in stubs/ (stubs.voip.VoIPEngineClient).
 */
public final class VoIPFactory {

	private VoIPFactory() {
	}

	/**
	 * The client reports its events to the given delegate and keeps its persistent state in the
	 * given storage.
	 */
	public static IVoIPClient createVoIPClient(BSVoIPConfig config, boolean pushNotificationsEnabled, IVoIPDelegate delegate,
			IExternalStorage storage) {
		return new VoIPEngineClient(config, pushNotificationsEnabled, delegate, storage);
	}

	/**
	 * Returns whether the crypto module is in the requested mode afterwards.
	 */
	public static boolean enableFIPS(boolean enable) {
		return VoIPEngineClient.enableFIPS(enable);
	}

	public static String getVersion() {
		return VoIPEngineClient.getVersion();
	}
}
