package com.belrito.android.helpers;

/**
 * The colour scheme of the call screens. The app reads its colours from the resources; this
 * object is the hook that {@code CallController} holds for it.
 */
public class ColorProvider {
}
