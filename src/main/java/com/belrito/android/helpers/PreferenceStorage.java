/*
 * Adapts the controller's preference manager to IExternalStorage. Byte arrays are saved as UTF-8
 * strings under keys suffixed with "_" plus this instance's suffix, so instances with different
 * suffixes keep separate values.
 */
package com.belrito.android.helpers;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.support.Logger2;
import com.belrito.voipclient.IExternalStorage;

public final class PreferenceStorage implements IExternalStorage {

    private String keySuffix;

    public PreferenceStorage(String keySuffix) {
        this.keySuffix = keySuffix;
    }

    @Override
    public boolean storeData(String key, byte[] b) {
        boolean result = true;

        // Example: key "token" with suffix "a" becomes "token_a".
        final String updatedKey = key + "_" + keySuffix;

        try {
            String value = new String(b, "utf-8");
            CallController.getInstance().getPreferenceManager().putString(updatedKey, value);
        } catch (Exception ex) {
            result = false;
        }


        return result;
    }

    @Override
    public byte[] restoreData(String key) {
        byte[] data = null;
        final String updatedKey = key + "_" + keySuffix;
        try {
            // A missing key yields "", so restoreData returns an empty array; it returns null only
            // when an exception was caught.
            String value = CallController.getInstance().getPreferenceManager().getString(updatedKey, "");
            data = value.getBytes("utf-8");
        } catch (Exception ex) {
            Logger2.error("ExternalStorage", "Can't restoreData", ex);
        }

        return data;
    }

}
