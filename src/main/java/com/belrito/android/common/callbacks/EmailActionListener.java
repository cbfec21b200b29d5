package com.belrito.android.common.callbacks;

/**
 * An e-mail address row was tapped.
 */
public interface EmailActionListener
{
    void onEmailClick(String email);
}
