/*
 * Serializes access to one PreferenceDatabase by locking on it, and reopens it before every read
 * or write so callers never call open themselves.
 */
package com.belrito.android.common.config;

import android.content.Context;

public final class SynchronizedPreferenceStore {

    private final PreferenceDatabase store;

    public SynchronizedPreferenceStore(Context context) {
        store = new PreferenceDatabase(context);
    }

    public final void put(String key, String value) {
        synchronized (store) {
            // open() runs inside the lock because it may delete and recreate the database file and
            // replace the password.
            store.open();
            store.put(key, value);
        }
    }

    public final void putString(String key, String value) {
        put(key, value);
    }

    public final String getString(String key, String defaultValue) {
        return get(key, defaultValue);
    }

    public final String get(String key, String defaultValue) {
        synchronized (store) {
            store.open();
            return store.get(key, defaultValue);
        }
    }

}
