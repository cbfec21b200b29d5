package com.belrito.android.common.calls;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * The SIP calls of this client by id, in the order they were added. Callers synchronise; the
 * lists handed out are copies.
 */
public class CallInfoHolder {

    private final LinkedHashMap<Integer, Call> calls = new LinkedHashMap<Integer, Call>();

    public void addCall(Call call) {
        calls.put(call.getId(), call);
    }

    public void removeCall(int callId) {
        calls.remove(callId);
    }

    public Call getCall(int callId) {
        return calls.get(callId);
    }

    public ArrayList<Call> getCallsList() {
        return new ArrayList<Call>(calls.values());
    }

    public HashMap<Integer, Call> getCallsMap() {
        return new HashMap<Integer, Call>(calls);
    }
}
