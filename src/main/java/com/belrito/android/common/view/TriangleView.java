package com.belrito.android.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import com.belrito.android.support.Attrs;

/**
 * The triangle view widget.
 *
 */
public class TriangleView extends View {
    /**
     * The default direction.
     */
    private static final int DEFAULT_DIRECTION = Direction.RIGHT;

    /**
     * The triangle direction.
     */
    private int direction;

    /**
     * The paint.
     */
    private Paint paint;

    /**
     * The triangle path.
     */
    private Path path;

    /**
     * The triangle color.
     */
    private int color;

    /**
     * Creates a Triangle view instance.
     *
     * @param context the context.
     * @param attributeSet the attribute set or <code>null</code> if does not have.
     */
    public TriangleView(final Context context, final AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    /**
     * Creates a Triangle view instance.
     *
     * @param context the context.
     * @param attributeSet the attribute set or <code>null</code> if does not have.
     * @param defStyle the default style.
     */
    public TriangleView(final Context context, final AttributeSet attributeSet, final int defStyle) {
        super(context, attributeSet, defStyle);

        if (attributeSet != null) {
            // read the attributes
            TypedArray typedArray = getContext().obtainStyledAttributes(attributeSet, Attrs.TriangleViewAttrs.TriangleView);
            // The attribute values 0 to 3 are not the Direction constants (1 to 4); this switch
            // maps between them and any other value gives DOWN. Without the attribute, 0 gives
            // RIGHT, matching DEFAULT_DIRECTION.
            int orientationInt = typedArray.getInt(Attrs.TriangleViewAttrs.TriangleView_tr_direction, 0);
            switch (orientationInt) {
                case 0:
                    direction = Direction.RIGHT;
                    break;
                case 1:
                    direction = Direction.UP;
                    break;
                case 2:
                    direction = Direction.LEFT;
                    break;
                default:
                    direction = Direction.DOWN;
            }
            // Fallback color when tr_color is not set, also used when there are no attributes.
            int accent = 0xff757575;
            color = typedArray.getColor(Attrs.TriangleViewAttrs.TriangleView_tr_color, accent);
            // The TypedArray must be recycled once read.
            typedArray.recycle();
        } else {
            direction = DEFAULT_DIRECTION;
            int accent = 0xff757575;
            color = accent;
        }
        // create the paint instance
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setAntiAlias(true);
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        path = null;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        // The path is built on the first draw from the size at that time and reused on later
        // draws until the size changes.
        if (path == null) {
            path = new Path();
            int w = getWidth();
            int h = getHeight();
            Point p1;
            Point p2;
            Point p3;
            // Two points make the base along one edge and the third is the tip at the middle of
            // the opposite edge. For RIGHT with w = 20 and h = 11: (0, 0), (0, 11), (20, 5),
            // since h / 2 rounds down.
            switch (direction) {
                case Direction.LEFT:
                    p1 = new Point(w, 0);
                    p2 = new Point(w, h);
                    p3 = new Point(0, h / 2);
                    break;
                case Direction.UP:
                    p1 = new Point(0, h);
                    p2 = new Point(w, h);
                    p3 = new Point(w / 2, 0);
                    break;
                case Direction.RIGHT:
                    p1 = new Point(0, 0);
                    p2 = new Point(0, h);
                    p3 = new Point(w, h / 2);
                    break;
                case Direction.DOWN:
                default:
                    p1 = new Point(0, 0);
                    p2 = new Point(w, 0);
                    p3 = new Point(w / 2, h);
            }
            path.moveTo(p1.x, p1.y);
            path.lineTo(p2.x, p2.y);
            // The contour is left open; the FILL style fills it as if closed.
            path.lineTo(p3.x, p3.y);
        }
        canvas.drawPath(path, paint);
    }


    /**
     * The triangle view direction constants.
     */
    public static final class Direction {

        /**
         * The constant for right direction.
         */
        public static final int RIGHT = 0x00000001;
        /**
         * The constant for up direction.
         */
        public static final int UP = 0x00000002;
        /**
         * The constant for left direction.
         */
        public static final int LEFT = 0x00000003;
        /**
         * The constant for down orientation.
         */
        public static final int DOWN = 0x00000004;

        /**
         * All direction values.
         */
        private static final int[] VALUES = {
                RIGHT, UP, LEFT, DOWN
        };

        /**
         * Gets a copy of the direction values.
         *
         * @return int[] the copy of the direction values.
         */
        public static int[] getValues() {
            // A copy, so callers cannot change VALUES.
            return VALUES.clone();
        }

        /**
         * Constructor.
         */
        protected Direction() {
            // nothing
        }
    }
}
