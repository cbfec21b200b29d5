package com.belrito.android.common.listeners;

import com.belrito.android.common.callbacks.EmailActionListener;

/**
 * An e-mail address to write to; also takes the taps of the e-mail rows.
 */
public interface MailListener extends EmailActionListener
{
    void sendEmail(String address);

    default void onEmailClick(String email)
    {
        sendEmail(email);
    }
}
