/*
 * Holds styleable attribute IDs for a triangle view: an ID array, plus the index of each attribute
 * within it.
 */
package com.belrito.android.support;

public final class Attrs {

    public static final class TriangleViewAttrs {

        public static final int[] TriangleView = new int[] { 0x7f040225,
            0x7f040226
        };

        public static final int TriangleView_tr_color = 0x00000000;

        public static final int TriangleView_tr_direction = 0x00000001;
    }
}
