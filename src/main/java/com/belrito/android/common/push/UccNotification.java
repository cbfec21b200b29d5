/*
 * Wraps a raw call-update payload map, kept by reference, under the UCC type.
 */
package com.belrito.android.common.push;

import java.util.HashMap;

 public final class UccNotification extends PushNotification {
    private HashMap<String, String> data;

    public UccNotification() {
        super(PushNotification.uccType);
    }

    public final HashMap<String, String> getData() {
        return data;
    }

    public final void setData(HashMap<String, String> data) {
        this.data = data;
    }
}
