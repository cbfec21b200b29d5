/*
 * Stand-in for Firebase's instance-id client (com.google.firebase:firebase-iid). The served AARs load
 * under Robolectric but cannot initialise here: the app ships no google-services configuration
 * (getInstance() throws "Default FirebaseApp is not initialized"), and even with options no token is
 * issued without Google Play services. There is no push server either. This stand-in hands out a
 * token it generates once per install and keeps in the app's SharedPreferences.
 */
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final String PREFERENCES = "firebase_instance_id";
    private static final String KEY_TOKEN = "token";
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** The token of this install: made on first use, the same afterwards until the app data is cleared. */
    public synchronized String getToken() {
        SharedPreferences preferences = ActivityThread.currentApplication()
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String token = preferences.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_TOKEN, token).commit();
        }
        return token;
    }
}
