package com.belrito.android.screen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;

/**
 * <i>ScreenStateReceiver.java</i>
 * 
 * <p>
 * This singleton class registers itself for notification of screen on/off events and 
 * allows other classes to add themselves as a <code>ScreenListener</code> in 
 * order to receive screen on and off events.
 * @see ScreenListener
 **/
public final class ScreenStateReceiver extends BroadcastReceiver {
	
	/**
	 * The instance is created eagerly when the class loads, so getInstance never returns null and
	 * needs no locking.
	 */
	private static ScreenStateReceiver instance = new ScreenStateReceiver();
	
	/**
	 * Guards register so the same receiver is never registered twice; it is never reset, so a
	 * later register call does nothing.
	 */
	private boolean registered = false;
		
	/**
	 * Volatile because it is written on the main thread in onReceive and may be read from any
	 * thread through isScreenOff.
	 */
	private volatile boolean screenOff = false;
	
	private ArrayList<ScreenListener> listeners;
	
	/**
	 * Private constructor so singleton pattern can be implemented.
	 **/
	private ScreenStateReceiver() {
		listeners = new ArrayList<ScreenListener>();
	}
	
	/**
	 * Gets the singleton instance.
	 * 
	 * @return instance of ScreenStateReceiver
	 **/
	public static ScreenStateReceiver getInstance() {
		return instance;
	}
	
	/**
	 * Set up a receiver for screen on and off events.
	 * 
	 * @param context the context that owns this receiver
	 * 
	 **/
	public final void register(Context context) {
		// Only the first call registers; later calls do nothing, even with a different context.
		if (!registered) {
		    IntentFilter distractionFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		    distractionFilter.addAction(Intent.ACTION_SCREEN_OFF);
		    context.registerReceiver(this, distractionFilter);
		    registered = true;
		}
	}
	
	/**
	 * Adds a screen activated listener to allow an object to be notified of screen on 
	 * and off events.
	 * 
	 * @param listener object to add as a screen listener
	 **/
	public final synchronized void addListener(ScreenListener listener) {
		listeners.add(listener);
	}
	
	/**
	 * Removes a screen activated listener to prevent an object from being notified of 
	 * future screen on and off events. Should remove an object from this list to ensure
	 * that it is garbage collected when naturally it would be.
	 * 
	 * @param listener object to remove as a screen listener
	 **/
	public final synchronized void removeListener(ScreenListener listener) {
		listeners.remove(listener);
	}
	
	/**
	 * Gets the screen state: True for screen off and false for screen on.
	 * 
	 * @return true if screen is off and false if screen is on.
	 **/
	public final boolean isScreenOff() {
		return screenOff;
	}

	@Override
	public final void onReceive(Context context, final Intent intent) {
		
		// The flag is set before onReceive returns, so isScreenOff already reflects the event
		// while listeners are still being notified on the worker thread.
		if (intent.getAction().equals (Intent.ACTION_SCREEN_OFF)) {
		    screenOff = true;
		} else if (intent.getAction().equals (Intent.ACTION_SCREEN_ON)) {
		    screenOff = false;
		}
		
		// Listeners are called on a new thread so that slow callbacks do not hold up onReceive,
		// which runs on the main thread. Each event starts its own thread.
		Thread thread = new Thread() {
			@Override
			public final void run() {
				if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
					notifyScreenOff();
				} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
					notifyScreenOn();
				}
			}
		};
		thread.start();
	}

	private void notifyScreenOff() {
		// Callbacks run while holding this object's lock, so addListener and removeListener calls
		// from other threads wait until every listener has returned.
		synchronized(this) {
			for (int i = 0; i < listeners.size(); i++) {
				ScreenListener listener = (ScreenListener)listeners.get(i);
				if (listener != null) {
					listener.onScreenOff();
				}
			}
		}
	}
	
	private void notifyScreenOn() {
		synchronized(this) {
			for (int i = 0; i < listeners.size(); i++) {
				ScreenListener listener = (ScreenListener)listeners.get(i);
				if (listener != null) {
					listener.onScreenOn();
				}
			}
		}
	}
}
