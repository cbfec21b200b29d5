package com.belrito.android.common.listeners;

/**
 * Call history actions of a contact card opened from the call log.
 */
public interface CallLogListener extends CallLogDeleteListener
{
}
