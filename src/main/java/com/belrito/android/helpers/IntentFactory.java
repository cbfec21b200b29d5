/*
 * Builds preconfigured Intents for opening app screens and placing phone calls.
 */
package com.belrito.android.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class IntentFactory {

    public static Intent createActivityIntent(Context context, Class<?> clz) {
        Intent intent = new Intent(context, clz);
        // Reuses an existing instance at the top of the stack and clears screens above it;
        // NEW_TASK allows starting from a non-activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    public static Intent createCallIntent(String number) {
        return new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null));
    }

}
