package com.belrito.android.helpers;

import android.os.Looper;

public final class LooperThread extends Thread {

    private Looper looper;

	/**
	 * Constructs a LooperThread object.
	 * 
	 * @param name name of the thread
	 */
	public LooperThread(String name){
		super(name);
	}
	
	@Override
	public void run(){
		Looper.prepare();
		synchronized(this){
			looper = Looper.myLooper();
			// This wakes every thread blocked in getLooper once the looper exists.
			notifyAll();
		}
		Looper.loop();
	}

	/**
	 * Gets the looper that is defined for this thread, waiting until it is prepared.
	 */
	public Looper getLooper(){
		synchronized (this) {
            // This blocks until run has prepared the looper. If the thread is never started, it
            // waits forever. Interrupts are swallowed and the wait continues.
            while (looper == null){
                try {
                    wait();
                } catch (InterruptedException e) {
                }
            }
            return looper;
        }
	}
}
