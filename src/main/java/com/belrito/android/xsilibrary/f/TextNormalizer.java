package com.belrito.android.xsilibrary.f;

import java.text.Normalizer;

/**
 * Makes text safe to store and compare: null becomes "", the rest is put in Unicode NFC form.
 */
public final class TextNormalizer {

    private TextNormalizer() {
    }

    public static String normalize(String text) {
        if (text == null) {
            return "";
        }
        return Normalizer.normalize(text, Normalizer.Form.NFC);
    }
}
