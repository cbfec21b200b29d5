/*
 * Holds the credentials handed to login: a user id, a token, whether the token is encrypted, and
 * an auth type code. It is Serializable so it can travel in an Intent extra, as the SSO deep-link
 * activity uses it. The string getters never return null, and a missing user id or token reads as
 * empty.
 */
package com.belrito.android.common.login;

import android.text.TextUtils;

import java.io.Serializable;

public final class SignInInfo implements Serializable {
    private String userId;
    private String token;
    private boolean encrypted;
    private int authType;

    public SignInInfo(String userId, String token, boolean encrypted) {
        // The short form leaves the auth type at -1.
        this(userId, token, -1, encrypted);
    }

    public SignInInfo(String userId, String token,
                      int authType, boolean encrypted) {
        this.userId = userId;
        this.token = token;
        this.encrypted = encrypted;
        this.authType = authType;
    }

    /**
     * Both the user id and the token must be non-null and non-empty.
     */
    public final boolean hasCredentials() {
        return !TextUtils.isEmpty(userId)
                && !TextUtils.isEmpty(token);
    }

    public final String getUserId() {
        return (userId != null ? userId : "");
    }

    public final String getToken() {
        return (token != null ? token : "");
    }

    public final boolean isEncrypted() {
        return encrypted;
    }

    public final int getAuthType() {
        return authType;
    }

    public final void setAuthType(int authType) {
        this.authType = authType;
    }

    public final void setUserId(String userId) {
        this.userId = userId;
    }

    public final void setToken(String token) {
        this.token = token;
    }

    public final void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }
}
