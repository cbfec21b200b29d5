/*
 * Keeps a fixed, ordered map from button position to function code, and derives from it a second
 * map that holds only the positions whose codes are enabled right now. The enabled codes are
 * rebuilt from call-state flags and from the account's vibrate and silent settings. Every rebuild
 * clears the list, refills it and then filters the position map again, so both maps always agree
 * after a public call returns. A single instance is created lazily on first use.
 */
package com.belrito.android.common.callfeatures;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.AccountSettings;
import com.belrito.android.support.Logger2;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class CallFunctionManager2 implements CallFunctionSource {
	
	private static final String TAG = Logger2.getTag(CallFunctionManager2.class);
	
	private static CallFunctionManager2 instance;

	/**
	 * Codes allowed at the moment; cleared and refilled on each refresh, and only ever read
	 * through contains().
	 */
	private ArrayList<Integer> enabledCodes = new ArrayList<Integer>();
	
	// position -> function code
	private TreeMap<Integer,Integer> functionMap = new TreeMap<Integer, Integer>();
	
	/**
	 * Positions from functionMap whose code is in enabledCodes, in ascending position order; this
	 * same object is cleared and refilled in place, so callers holding it see later rebuilds.
	 */
	private TreeMap<Integer,Integer> activeFunctionMap = new TreeMap<Integer, Integer>();
	
	/**
	 * The position map must be filled before filterActiveFunctions runs, or the active map would
	 * come out empty.
	 */
	private CallFunctionManager2() {
		Logger2.log(TAG, "CallFunctionManager()#");
		functionMap.put(0, 1);
		functionMap.put(1, 6);
		functionMap.put(2, 7);
		functionMap.put(3, 10);
		functionMap.put(4, 9);
		functionMap.put(5, 8);
		refreshFromConfig();
		filterActiveFunctions();
	}
	
	/**
	 * Code 1 is always enabled, 10 only in vibrate mode and 9 only in silent mode; with vibrate on
	 * and silent off the list is [1, 10], which keeps positions 0 and 3.
	 */
	private void refreshFromConfig() {
		enabledCodes.clear();
		enabledCodes.add(1);
		AccountSettings settings = CallController.getInstance().getUCConfiguration();
		if (settings.isVibrateMode()) {
			enabledCodes.add(10);
		}
		if (settings.isSilentMode()) {
			enabledCodes.add(9);
		}
		
	}
	
	/**
	 * The constructor reads the configuration from CallController, so that controller must already
	 * supply settings when this is first called.
	 */
	public static CallFunctionManager2 getInstance() {
		if (instance == null) {
			instance = new CallFunctionManager2();
		}
		return instance;
	}
	
	/**
	 * Example: an active video call with video enabled in silent mode gives [1, 9, 7], which keeps
	 * positions 0, 4 and 2; an active audio call gives [8] (plus 1 if video is enabled), which
	 * keeps position 5.
	 */
	public final void setCallState(boolean isCallActive, boolean isVideoCall, boolean isVideoEnabled) {
		enabledCodes.clear();
		AccountSettings settings = CallController.getInstance().getUCConfiguration();
		if (isCallActive) {
			if (isVideoEnabled) {
				enabledCodes.add(1);
			}
			if (isVideoCall) {
				if (settings.isSilentMode())
					enabledCodes.add(9);
				enabledCodes.add(7);
			} else {
				enabledCodes.add(8);
			}
		} else {
			if (isVideoCall) {
				if (isVideoEnabled) {
					enabledCodes.add(1);
					enabledCodes.add(6);
				}
				if (settings.isVibrateMode())
					enabledCodes.add(7);
				if (settings.isSilentMode())
					enabledCodes.add(9);
			} else {
				// An idle non-video state falls back to the settings-based set; the second clear
				// inside is harmless because the list is already empty.
				refreshFromConfig();
			}
		}
		filterActiveFunctions();
	}
	
	/**
	 * Walks the position map in key order, so the active map keeps the same relative ordering with
	 * the disabled positions left out.
	 */
	private void filterActiveFunctions() {
		activeFunctionMap.clear();
		for (Map.Entry<Integer, Integer> entry : functionMap.entrySet()) {
			if (enabledCodes.contains(entry.getValue())) {
				activeFunctionMap.put(entry.getKey(), entry.getValue());
			}
		}		
	}

	/**
	 * Returns the full position-to-code map, disabled entries included, not the enabled code list.
	 */
	@Override
	public final TreeMap<Integer, Integer> getEnabledCodes() {
		return functionMap;
	}

	@Override
	public final TreeMap<Integer, Integer> getActiveButtons() {
		return activeFunctionMap;
	}
}
