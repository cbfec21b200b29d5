/*
 * Wraps a native screen-sharing client. A static block loads its native libraries, the constructor
 * creates native instance state, and most other methods forward to native calls. init binds a
 * TextureView to a room ID: it builds a Surface from the view's texture and hands it to native
 * code, either at once if the texture already exists or later from a listener, then applies the
 * stored background color to that room. connect runs that set-up and then start, and disconnect
 * calls stop.
 */
package com.belrito.uss;

import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

import com.belrito.android.support.Logger2;

public class UnifiedScreenSharing {

	public static final int USS_STATE_Offline = 0;
    public static final int USS_STATE_Connected = 1;
    public static final int USS_STATE_Connecting = 2;
    public static final int USS_STATE_Disconnected = 3;
    public static final int USS_STATE_Disconnecting = 4;
    public static final int USS_STATE_JoinRoomResult = 5;
    public static final int USS_STATE_ShareStarted = 6;
    public static final int USS_STATE_SharePaused = 7;
    public static final int USS_STATE_ShareStopped = 8;
    public static final int USS_STATE_RoomClosed = 9;
    public static final int USS_STATE_ShareResumed = 10;

    public static final int USS_STATE_SharerStarted = 0;
    public static final int USS_STATE_SharerStoped = 1;

    public static final double DEFAULT_RATIO = 1.2222222;

    public static final int USS_STATUS_Code_No_Error = 0;
    public static final int USS_STATUS_Code_404_Not_Found_Error = 1;
    public static final int USS_STATUS_Code_409_User_Already_Joined = 2;
    public static final int USS_STATUS_Code_503_Capacity_Exceeded = 3;
    public static final int USS_STATUS_Participant_Dissmissed = 4000;
    public static final int USS_STATUS_Room_Closing_Owner_Request = 4001;
    public static final int USS_STATUS_RoomDurationExceeded = 4002;
    public static final int USS_STATUS_InactiveForTooLong = 4003;


	/**
	 * Each constant carries an int code that setSslMethodVersion passes to native code, from SSLv2
	 * = 0 up to TLSv12 = 5.
	 */
	public enum SslMethodVersion {

		SSLv2(0), SSLv23(1), SSLv3(2), TLSv1(3), TLSv11(4), TLSv12(5);

		private int value;

		private SslMethodVersion(int value) {
			this.value = value;
		}

		public final int getValueCode() {
			return this.value;
		}
	}


    private native boolean initInstance();

    private native void initSurface(Object surface, String roomId);
    private native void replaceSurface(Object surface, String roomId);
    private native void destroySurface(String roomId);


    // SECTION ( ================== USS ================================================

    public native boolean addCertificate(byte[] certificateData);

    private native void setUssSslMethodVersion(int value);

    public native void enableLoggingCalback(boolean enable);
    public native void registerUssLogingCallback(IUssLoggingCallbackListener listener);

    public native void useProtocolVersion(int version);


    public native boolean start(String token, int handler, String sessionId, String iid, IUssCallbacksListener listener);

    public native void stop(String rooomId);

    public native void stopAll();

    public native void release();
    // SECTION)  ================== USS ================================================


    private long m_handle;
	private TextureView view;
	private int color = Color.GRAY;

    // ctor
    public UnifiedScreenSharing() {
    	// Native instance state is created while the object is built, so native methods can be
    	// used right after construction.
    	this.initInstance();
    }

    /**
     * Returns true only when the view's texture already exists and yields a valid Surface;
     * otherwise it returns false and the listener does the same set-up once a texture becomes
     * available.
     */
    public boolean init(TextureView view, String id) {
    	this.view = view;

    	// The listener is registered before the current texture is checked. The id captured here
    	// is used for every later callback from this view.
    	this.view.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {

			public final void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
			}

			public final void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
			}

			public final void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
				if (surfaceTexture != null) {
					Surface surface = new Surface(surfaceTexture);

					if (surface.isValid()) {
						// The color field is read when the callback runs, so a color set after
						// init but before the texture appears is still applied.
						initSurface(surface, id);
						setBackgroundColorForRoom(color, id);
					}
				}

			}

			public final boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {

				// This tears down the native surface for the room that was captured when the
				// listener was registered.
				destroySurface(id);

				// Returning true tells TextureView to release the SurfaceTexture itself.
				return true;
			}
		});

    	SurfaceTexture surfaceTexture = view.getSurfaceTexture();

    	if (surfaceTexture != null) {
    		Surface surface = new Surface(surfaceTexture);

    		if (surface.isValid()) {
    			initSurface(surface, id);
    			setBackgroundColorForRoom(color, id);

    			return true;
    		}
    	}

    	return false;
	}

    /**
     * Runs the same set-up as init, including registering a new listener on the given view.
     */
    public boolean replace(TextureView view, String roomId) {
		return this.init(view, roomId);
    }

    public void setBackgroundColor(int color) {
    	// Only stores the color; it reaches native code at the next surface set-up for a room.
    	this.color = color;
    }

    public void setSslMethodVersion(SslMethodVersion method) {
    	// Converts the enum to its code, for example TLSv12 becomes 5.
    	setUssSslMethodVersion(method.getValueCode());
    }

    private native void setBackgroundColorForRoom(int color, String roomId);

    /**
     * The result of init is ignored, so a view whose texture is not ready yet still lets start
     * run, and the surface is attached later by the listener. Returns start's result, with handler
     * -1 and roomId passed as the iid argument.
     */
    public boolean connect(String token, TextureView view, String roomId, IUssCallbacksListener listener) {

    	this.init(view, roomId);

    	return this.start(token, -1, "", roomId, listener);
    }

    /**
     * Returns true in every case, whatever stop did.
     */
    public boolean disconnect(String roomId) {
    	this.stop(roomId);

    	return true;
    }

    /**
     * Does nothing itself, but calling any static method initializes the class, which runs the
     * static block below and loads the libraries.
     */
    public static void initializeStaticDependencies() {
    	;
    }

	  private static String TAG = "com.belrito.UnifiedScreenSharing";

	    static {
	    	// Libraries load in this fixed order, with ussclient last. Any Throwable is logged and
	    	// not rethrown, so class initialization completes even when loading fails.
	    	try {
	    		Logger2.e(TAG, "Loading ussclient lib");

	    		System.loadLibrary("json");
	    		System.loadLibrary("UCLoggerCore");
	    		System.loadLibrary("UCUtilsCore");
	    		System.loadLibrary("websockets");
	    		System.loadLibrary("UCWebSocketsCore");
	    		System.loadLibrary("ussclient");

	    		Logger2.e(TAG, "All libs have been loaded");
	    	} catch (Throwable throwable) {
	    		Logger2.logException(TAG, "Can not load native libs", throwable);
	    	}
	    }

}
