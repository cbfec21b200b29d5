package com.belrito.android.common.bluetooth;

/**
 * Handles delay before disconnecting.
 */
final class DisconnectDelayThread extends Thread {

	/* The timer to handle the delay. */
	final BluetoothHeadsetManager.DisconnectTimer timer;

	/**
	 * Instantiates a new disconnect delay thread.
	 *
	 * @param timer
	 *            the timer to manage
	 */
	DisconnectDelayThread(BluetoothHeadsetManager.DisconnectTimer timer) {
		this.timer = timer;
	}

	/**
	 * The timer to wait before doing any work.
	 */
	public final void run() {
		try {
			// Waits 3 seconds. An interrupt ends the wait early, but the cancelled flag is still
			// checked.
			sleep(3000);
		} catch (InterruptedException e) {
			// Expected.
		}
		// Reports the disconnect only if the timer was not cancelled during the delay, then clears
		// the owner's disconnect state.
		if (!timer.cancelled) {
			timer.owner.onBluetoothHeadsetDisconnected();
			timer.owner.clearDisconnectState();
		}
	}
}
