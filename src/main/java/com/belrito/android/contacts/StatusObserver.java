/*
 * Observer called by PresenceManager after changes and on registration.
 */
package com.belrito.android.contacts;

public abstract interface StatusObserver
{
    public abstract void onStatusChanged();
}
