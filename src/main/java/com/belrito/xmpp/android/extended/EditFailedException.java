package com.belrito.xmpp.android.extended;

/**
 * Thrown when an edit targets a contact entry that does not exist (e.g. no first work phone).
 */
public class EditFailedException extends Exception {
    public EditFailedException() {
        super();
    }

    public EditFailedException(String message) {
        super(message);
    }
}
