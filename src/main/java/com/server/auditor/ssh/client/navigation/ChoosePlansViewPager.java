/*
 * A ViewPager that limits its measured size to optional maximum width and height values and, once
 * it has a nonzero width, sets its page margin and offscreen page limit from that width. The
 * constructor reads the limits and a child resource id from XML attributes. onMeasure clamps the
 * incoming sizes through the companion's clamp, measures, then runs the margin update. A dirty
 * flag, raised by onSizeChanged and by setting the resource id, makes that update run once per
 * change rather than on every measure.
 */
package com.server.auditor.ssh.client.navigation;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.server.auditor.ssh.client.R;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class ChoosePlansViewPager extends ViewPager {

    public static final Companion Companion = new Companion(null);

    /**
     * A value of zero turns the margin and limit update off; it is only ever compared against zero
     * here.
     */
    private int matchWidthChildResId;
    /**
     * True while the page margin and offscreen limit still need recomputing for the current size;
     * cleared only inside updatePageMarginAndLimit.
     */
    private boolean needsLayoutUpdate;
    /**
     * -1 means no cap; any value of 0 or more is a limit in pixels, and the same holds for
     * maxHeight.
     */
    private int maxWidth;
    private int maxHeight;
    private final Point measuredSize;
    private final Point maxSize;

    public ChoosePlansViewPager(Context context) {
        this(context, null);
    }

    public ChoosePlansViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxWidth = -1;
        maxHeight = -1;
        measuredSize = new Point();
        maxSize = new Point();

        // With child clipping off, page content drawn past a child's bounds, such as into a
        // negative page margin, stays visible.
        setClipChildren(false);
        TypedArray styledAttributes = context.obtainStyledAttributes(
                attrs,
                R.styleable.ChoosePlansViewPager);
        // Attributes are read by styleable index: 0 and 1 are the max width and height, defaulting
        // to -1 (no cap), and 2 is the resource id, defaulting to 0.
        maxWidth = styledAttributes.getDimensionPixelSize(0, -1);
        maxHeight = styledAttributes.getDimensionPixelSize(1, -1);
        // Going through the setter also raises needsLayoutUpdate, so the first measure runs the
        // update.
        setMMatchWidthChildResId(styledAttributes.getResourceId(2, 0));
        styledAttributes.recycle();
    }

    private final void updatePageMarginAndLimit(int widthMeasureSpec, int heightMeasureSpec) {
        if (!this.needsLayoutUpdate) return;

        if (this.matchWidthChildResId == 0) {
            this.needsLayoutUpdate = false;
            return;
        }
        if (getChildCount() > 0) {
            int measuredWidth = this.getMeasuredWidth();
            int pageWidth;
            // On tablets the page width is the tablet maximum width plus 100 px. For a 1200 px
            // pager and an 800 px page, the margin becomes -400 and the limit ceil(1.5)+1 = 3. On
            // phones the page equals the pager width, giving margin 0 and limit 2.
            if (getResources().getBoolean(R.bool.isTablet)) {
                pageWidth = getResources().getDimensionPixelSize(R.dimen.common_tablet_maximum_width) + 100;
            } else {
                pageWidth = measuredWidth;
            }

            // A zero width leaves the flag set, so the update is tried again on the next measure.
            if (measuredWidth > 0) {
                this.needsLayoutUpdate = false;
                setPageMargin(-(measuredWidth - pageWidth));
                int limit = (int) Math.ceil((float) measuredWidth / (float) pageWidth) + 1;
                setOffscreenPageLimit(limit);
                // The flag is already cleared, so the layout pass this requests does not repeat
                // the update.
                requestLayout();
            }
        }
    }

    public final int getMMatchWidthChildResId() {
        return this.matchWidthChildResId;
    }

    public final int getMMaxHeight() {
        return this.maxHeight;
    }

    public final int getMMaxWidth() {
        return this.maxWidth;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        this.measuredSize.set(
                View.MeasureSpec.getSize(widthMeasureSpec),
                View.MeasureSpec.getSize(heightMeasureSpec));
        // If either cap is set, both dimensions are clamped and both specs are rebuilt as EXACTLY,
        // so an uncapped dimension also loses its original mode.
        if (this.maxWidth >= 0 || this.maxHeight >= 0) {
            this.maxSize.set(this.maxWidth, this.maxHeight);
            Companion.clamp(Companion, this.measuredSize, this.maxSize);

            widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(this.measuredSize.x, View.MeasureSpec.EXACTLY);
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(this.measuredSize.y, View.MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Runs after super.onMeasure so getMeasuredWidth reflects this pass.
        updatePageMarginAndLimit(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        this.needsLayoutUpdate = true;
    }

    public final void setMMatchWidthChildResId(int matchWidthChildResId) {
        this.matchWidthChildResId = matchWidthChildResId;
        this.needsLayoutUpdate = true;
    }

    public final void setMMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    public final void setMMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    public static final class Companion {

        private Companion() {
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }

        /** Shrinks each dimension of {@code size} to the matching non-negative limit in {@code max}. */
        private final void clampSize(Point size, Point max) {
            // The size is changed in place, and a negative limit leaves that dimension alone; for
            // example 1000x2000 against 800x-1 becomes 800x2000.
            if ((max.x >= 0) && (size.x > max.x)) {
                size.x = max.x;
            }
            if ((max.y >= 0) && (size.y > max.y)) {
                size.y = max.y;
            }
        }

        public static final void clamp(Companion companion, Point size, Point max) {
            companion.clampSize(size, max);
        }
    }
}
