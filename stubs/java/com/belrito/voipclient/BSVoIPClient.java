/*
 * Stand-in for the VoIP engine's client class as BSVoIPCall names it (not rebuilt): only the
 * handler of the engine's callback thread, on which BSVoIPCall completes hold and resume requests
 * and the engine stand-in (stubs.voip.VoIPEngineClient) raises its events. Here that thread is
 * the main looper, so Robolectric runs the callbacks when it runs that looper.
 */
package com.belrito.voipclient;

import android.os.Handler;
import android.os.Looper;

public final class BSVoIPClient {

	private static Handler s_handler;

	private BSVoIPClient() {
	}

	public static synchronized Handler getHandler() {
		Looper looper = Looper.getMainLooper();
		if (s_handler == null || s_handler.getLooper() != looper) {
			s_handler = new Handler(looper);
		}
		return s_handler;
	}
}
