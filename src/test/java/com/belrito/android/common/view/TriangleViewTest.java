/*
 * Renders TriangleView into a 20×20 bitmap using Robolectric's native graphics and checks single
 * pixels. It is drawn twice: once pointing up in red, both set from attributes, and once with no
 * attributes at all.
 */
package com.belrito.android.common.view;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import uk.co.hihi.connect.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TriangleViewTest {

    private static Bitmap draw(AttributeSet attributes) {
        TriangleView view = new TriangleView(RuntimeEnvironment.getApplication(), attributes);
        // Layout gives the view the same 20×20 bounds as the bitmap, so view coordinates and pixel
        // coordinates coincide.
        view.layout(0, 0, 20, 20);
        Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void drawsInTheDirectionAndColourOfItsAttributes() {
        Bitmap up = draw(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tr_direction, "up")
                .addAttribute(R.attr.tr_color, "#ff0000")
                .build());
        // For an up triangle, (10, 17) is bottom-centre and inside the shape, while (1, 2) is a
        // top corner outside it.
        assertEquals(Color.RED, up.getPixel(10, 17));
        assertEquals(Color.TRANSPARENT, up.getPixel(1, 2));

        // Without a direction the triangle points right (tip on the right edge), as up points up,
        // in the fallback grey.
        Bitmap right = draw(Robolectric.buildAttributeSet().build());
        // Pointing right, (2, 3) lies near the left edge inside the wide end, while (17, 3) near
        // the tip falls outside the slanted edge.
        assertEquals(0xff757575, right.getPixel(2, 3));
        assertEquals(Color.TRANSPARENT, right.getPixel(17, 3));
    }
}
