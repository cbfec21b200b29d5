/*
 * Draws one circle per ViewPager page in a row or column, with a highlight circle on the current
 * page that slides with the scroll offset unless snap is on. setViewPager registers the view as
 * the pager's page change listener. onPageScrolled and onPageSelected then update the page and
 * offset and invalidate, and onDraw places the circles from the radius and padding. onMeasure
 * sizes the view from the page count. The current page survives save and restore through
 * SavedState.
 */
package com.belrito.android.common.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import uk.co.hihi.connect.R;

/**
 * Draws a circle for each page in the adapter. Has a selected state and an
 * unselected state.
 */
public class CirclePageIndicator extends View implements PageChangeListener {

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * No method in this class changes orientation, centered or snap, so drawing and measuring use
     * these initial values.
     */
    private int orientation = LinearLayout.HORIZONTAL;

    private boolean centered = true;

    private boolean snap = false;

    private ViewPager viewPager;

    private int currentPage;

    /**
     * Set only by onPageSelected and restore; the highlight uses it instead of currentPage when
     * snap is on.
     */
    private int lastSelectedPage;

    /**
     * Latest pager scroll state, checked by onPageSelected.
     */
    private int scrollState;

    /**
     * Fraction of the way from currentPage toward the next page, as reported by onPageScrolled.
     */
    private float pageOffset;

    private float radius;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        // In the layout editor the paints and radius keep their defaults.
        if (this.isInEditMode()) {
            return;
        }

        Resources res = getResources();

        // Paint objects
        this.fillPaint.setStyle(Paint.Style.FILL);
        this.fillPaint.setColor(ContextCompat.getColor(context, R.color.SymbolicGray));

        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setColor(ContextCompat.getColor(context, R.color.SymbolicGray));
        this.strokePaint.setStrokeWidth(res.getDimension(R.dimen.circle_indicator_stroke_width));

        this.highlightPaint.setStyle(Paint.Style.FILL);
        this.highlightPaint.setColor(ContextCompat.getColor(context, R.color.PrimaryButton));

        this.radius = res.getDimension(R.dimen.circle_indicator_radius);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (this.viewPager == null) {
            return;
        }
        final int count = this.viewPager.getAdapter().getCount();
        // With zero or one page nothing is drawn.
        if (count <= 1) {
            return;
        }

        // Current page is past the end: move the pager to the last page
        if (this.currentPage >= count) {
            if (this.viewPager == null) {
                throw new IllegalStateException("ViewPager has not been bound.");
            }
            this.viewPager.setCurrentItem(count - 1);
            this.currentPage = count - 1;
            invalidate();
            return;
        }

        int longSize;
        int shortSize;
        int longPaddingBefore;
        int longPaddingAfter;
        int shortPaddingBefore;
        int shortPaddingAfter;
        if (this.orientation == LinearLayout.HORIZONTAL) {
            longSize = getWidth();
            shortSize = getHeight();
            longPaddingBefore = getPaddingLeft();
            longPaddingAfter = getPaddingRight();
            shortPaddingBefore = getPaddingTop();
            shortPaddingAfter = getPaddingBottom();
        } else {
            longSize = getHeight();
            shortSize = getWidth();
            longPaddingBefore = getPaddingTop();
            longPaddingAfter = getPaddingBottom();
            shortPaddingBefore = getPaddingLeft();
            shortPaddingAfter = getPaddingRight();
        }

        // Circle centres are three radii apart: one diameter plus a gap of one radius.
        final float threeRadius = this.radius * 3.0f;
        float shortOffset = shortPaddingBefore + this.radius;
        float longOffset = longPaddingBefore + this.radius;
        if (this.centered) {
            // Example: centered horizontally with width 100, no padding, radius 5 and 3 pages
            // gives longOffset = 5 + 50 - 15 - 5 = 35. The centres are then at 35, 50 and 65, so
            // the row spans 30 to 70 around the middle at 50.
            shortOffset += ((shortSize - shortPaddingBefore - shortPaddingAfter) / 2.0f) - this.radius;
            longOffset += ((longSize - longPaddingBefore - longPaddingAfter) / 2.0f) - ((this.radius * 2.0f * count) / 2.0f)
                    - ((this.radius * (count - 1)) / 2.0f);
        }

        float dX;
        float dY;

        // The fill radius shrinks by half the stroke width so that the fill stays inside the
        // stroke line.
        float pageFillRadius = this.radius;
        if (this.strokePaint.getStrokeWidth() > 0) {
            pageFillRadius -= this.strokePaint.getStrokeWidth() / 2.0f;
        }

        // Draw stroked circles
        for (int iLoop = 0; iLoop < count; iLoop++) {
            float drawLong = longOffset + (iLoop * threeRadius);
            if (this.orientation == LinearLayout.HORIZONTAL) {
                dX = drawLong;
                dY = shortOffset;
            } else {
                dX = shortOffset;
                dY = drawLong;
            }
            // Only paint fill if not completely transparent
            if (this.fillPaint.getAlpha() > 0) {
                canvas.drawCircle(dX, dY, pageFillRadius, this.fillPaint);
            }

            // Only paint stroke if a stroke width was non-zero
            if (pageFillRadius != this.radius) {
                canvas.drawCircle(dX, dY, this.radius, this.strokePaint);
            }
        }

        // Draw the filled circle according to the current scroll
        float cx = (this.snap ? this.lastSelectedPage : this.currentPage) * threeRadius;
        if (!this.snap) {
            cx += (this.pageOffset * threeRadius);
        }
        if (this.orientation == LinearLayout.HORIZONTAL) {
            dX = longOffset + cx;
            dY = shortOffset;
        } else {
            dX = shortOffset;
            dY = longOffset + cx;
        }
        canvas.drawCircle(dX, dY, this.radius, this.highlightPaint);
    }

    /**
     * Bind the indicator to a viewpager.
     * 
     * @param view ViewPager
     */
    public final void setViewPager(ViewPager view) {
        // Binding the same pager again does nothing; a different pager first has this listener
        // removed from the old one.
        if (this.viewPager == view) {
            return;
        }
        if (this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(this);
        }
        // An adapter is required because onDraw and measureWidth read its page count.
        if (view.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }

        this.viewPager = view;
        this.viewPager.addOnPageChangeListener(this);
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        this.scrollState = state;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Scroll callbacks move the highlight continuously between pages.
        this.currentPage = position;
        this.pageOffset = positionOffset;
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
        // A selection made while the user is dragging is ignored unless snap is on; during the
        // drag, onPageScrolled keeps currentPage current.
        if (this.snap || this.scrollState == ViewPager.SCROLL_STATE_IDLE
                || this.scrollState == ViewPager.SCROLL_STATE_SETTLING) {
            this.currentPage = position;
            this.lastSelectedPage = position;
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // For vertical orientation the long side is the height, so the width spec gets the
        // short-side measure and the height spec gets the long-side measure.
        if (this.orientation == LinearLayout.HORIZONTAL) {
            setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
        } else {
            setMeasuredDimension(measureHeight(widthMeasureSpec), measureWidth(heightMeasureSpec));
        }
    }

    /**
     * Determines the width of this view.
     * 
     * @param measureSpec A measureSpec packed into an int
     * @return The width of the view, honoring constraints from measureSpec
     */
    private int measureWidth(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        // Without a pager the spec size is used whatever the mode.
        if (specMode == MeasureSpec.EXACTLY || this.viewPager == null) {
            // We were told how big to be, or there are no pages to count
            result = specSize;
        } else {
            // Calculate the width according the views count
            final int count = this.viewPager.getAdapter().getCount();
            // Example: 3 pages, radius 5 and no padding give 30 + 10 + 1 = 41 before truncation to
            // int.
            result = (int) (getPaddingLeft() + getPaddingRight() + (count * 2 * this.radius) + (count - 1) * this.radius + 1);
            // Respect AT_MOST value if that was what is called for by
            // measureSpec
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    /**
     * Determines the height of this view.
     * 
     * @param measureSpec A measureSpec packed into an int
     * @return The height of the view, honoring constraints from measureSpec
     */
    private int measureHeight(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        } else {
            // Measure the height
            result = (int) (2 * this.radius + getPaddingTop() + getPaddingBottom() + 1);
            // Respect AT_MOST value if that was what is called for by
            // measureSpec
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    /**
     * Carries only the current page across state save and restore.
     */
    static class SavedState extends View.BaseSavedState {
        int currentPage;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            this.currentPage = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(this.currentPage);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The cast requires the state to come from onSaveInstanceState below; the page restores
        // both fields, while pageOffset is not saved.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        this.currentPage = savedState.currentPage;
        this.lastSelectedPage = savedState.currentPage;
        requestLayout();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);
        savedState.currentPage = this.currentPage;
        return savedState;
    }
}
