package stubs.voip;

/** What the tests read from the VoIP stand-in's side of a call (the far end's view of the media state). */
public final class EngineCalls {

    public static final int ACTIVE = EngineCall.ACTIVE;
    public static final int CLOSED = EngineCall.CLOSED;

    private EngineCalls() {
    }

    /** The engine's state of the call, or -1 when the engine has no such call. */
    public static int state(int callId) {
        EngineCall call = VoIPEngineClient.engineCall(callId);
        return call == null ? -1 : call.getState();
    }

    public static boolean muted(int callId) {
        EngineCall call = VoIPEngineClient.engineCall(callId);
        return call != null && call.isMutedAudio();
    }

    public static boolean held(int callId) {
        EngineCall call = VoIPEngineClient.engineCall(callId);
        return call != null && call.isHeld();
    }

    /** Where the call was transferred (the target's user part), or null. */
    public static String transferredTo(int callId) {
        EngineCall call = VoIPEngineClient.engineCall(callId);
        return call == null ? null : call.getTransferredTo();
    }

    /** Whether the call carries video. */
    public static boolean video(int callId) {
        EngineCall call = VoIPEngineClient.engineCall(callId);
        return call != null && call.getType() == 1;
    }

    /** The user part of the address the call is with. */
    public static String remote(int callId) {
        EngineCall call = VoIPEngineClient.engineCall(callId);
        return call == null ? null : call.getRemote().getUserName();
    }

    /** The call's recording state in the engine: 0 stopped, 3 paused, 4 recording. */
    public static int recording(int callId) {
        EngineCall call = VoIPEngineClient.engineCall(callId);
        return call == null ? -1 : call.getRecordingState();
    }
}
