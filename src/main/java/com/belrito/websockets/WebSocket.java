/*
 * Java face of a native WebSocket. The static block loads four native libraries once per class
 * load and records the outcome in libraryLoaded. The constructor refuses to run when loading
 * failed and otherwise calls initInstance, and finalize hands the instance to release. Opening,
 * sending, pinging, closing and state queries are all native methods.
 */
package com.belrito.websockets;

import android.util.Log;

import java.util.ArrayList;

public class WebSocket {
	private static final String TAG = "WebSocket";
	static {
		// A local is used because the final libraryLoaded must be assigned exactly once, after
		// both the try and the catch have run their course.
		boolean loaded;
		try
		{
			/* Dependent libraries in the proper sequence: */
			System.loadLibrary("UCLoggerCore");
			System.loadLibrary("UCUtilsCore");
			System.loadLibrary("websockets");
			System.loadLibrary("UCWebSocketsCore");
			loaded = true;
		}
		catch (Exception | UnsatisfiedLinkError e)
		{
			Log.e(TAG, "Failed to load library", e);
			loaded = false;
		}
		libraryLoaded = loaded;
	}
	
	private final static boolean libraryLoaded;
	
	private final ArrayList<Object> listeners = new ArrayList<Object>();

	public WebSocket() throws Exception {
		if(!libraryLoaded) throw new Exception("Failed to load library");
		initInstance();
	}
	
	@Override
	protected void finalize() throws Throwable {
		release();
		super.finalize();
	}
	
	// NATIVE MEMBERS
	public native void release();
	private static native boolean addCertificate(byte[] cert);
	private native void initInstance();
	private native void attachCallbacks();
	private native void detachCallbacks();
	public native String getCloseReason();
	public native int getCloseCode();
	public native String getNegotiatedProtocol();
	public native int getState();
	public native boolean isValid();
	public native boolean sendBinaryMessage(byte[] content);
	public native boolean sendTextMessage(String content);
	public native void ping(byte[] payload);
	public native void close(int code, String reason);
	private native boolean internalOpen(String url, String protocols[], String headers[], boolean isSSL);
}
