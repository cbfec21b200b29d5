package com.belrito.android.xsilibrary.request;

/**
 * Authentication challenge selected by the server on the basis of its WWW-Authenticate response
 * header.
 */
public final class AuthChallenge {
    private boolean bearer;
    private boolean broadWorksSso;

    /**
     * Indicates whether the server supports bearer tokens.
     *
     * @return true if the server supports tokens.
     */
    public boolean getBearer() {
        return this.bearer;
    }

    /**
     * Sets whether the server supports tokens.
     *
     * @param value true if the server supports tokens.
     */
    public void setBearer(final boolean value) {
        this.bearer = value;
    }

    /**
     * Indicates whether the server supports BroadWorks SSO tokens.
     *
     * @return true if the server supports BroadWorks SSO tokens.
     */
    public boolean getBroadWorksSso() {
        return this.broadWorksSso;
    }

    /**
     * Sets whether the server supports BroadWorks SSO tokens.
     *
     * @param value true if the server supports BroadWorks SSO tokens.
     */
    public void setBroadWorksSso(final boolean value) {
        this.broadWorksSso = value;
    }
}
