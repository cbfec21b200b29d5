/*
 * Stand-in for Firebase's push message (com.google.firebase:firebase-messaging), which cannot be
 * initialised here and has no server to come from: a push is built with the Builder (as a server
 * would send it) and handed to FirebaseMessagingService.onMessageReceived(). It carries the data map.
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Map<String, String> data;

    private RemoteMessage(Map<String, String> data) {
        this.data = Collections.unmodifiableMap(new HashMap<>(data));
    }

    /** The key/value pairs of the push. */
    public Map<String, String> getData() {
        return data;
    }

    public static final class Builder {
        private final Map<String, String> data = new HashMap<>();

        /** to: the address the message is sent to (not kept, nothing reads it). */
        public Builder(String to) {
        }

        public Builder addData(String key, String value) {
            data.put(key, value);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(data);
        }
    }
}
