/*
 * Lays out children like a LinearLayout, but lets each child cap its width with a layout_maxWidth
 * attribute. Each child measurement is wrapped in three steps: applyMaxWidth swaps a match_parent
 * width for the cap when the parent offers more room, the framework measures the child, and
 * restoreWidth puts the saved width back. The nested LayoutParams carry the cap and the saved
 * width. The factory and check overrides give every child that subclass, which the casts in both
 * helpers depend on.
 */
package com.pelritro.maxwidth;

import com.fennodor.neyestan.white.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;


public class MaxWidthLinearLayout extends LinearLayout {


    public MaxWidthLinearLayout(Context context) {
        super(context);
    }

    public MaxWidthLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaxWidthLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    // Temporarily caps a match_parent child to its maxWidth while it is measured
    private void applyMaxWidth(View child, int parentWidthMeasureSpec) {
        final LayoutParams layoutParams = (LayoutParams) child.getLayoutParams();
        assert layoutParams != null;

        final int parentWidth = MeasureSpec.getSize(parentWidthMeasureSpec);
        // Worked case: with a parent size of 1080 and maxWidth 600, width becomes 600 for this
        // measure; with a parent of 500 the test fails and the child stays match_parent. Children
        // with an explicit or wrap_content width are never capped, so the Math.min here always
        // yields maxWidth.
        if (layoutParams.width == android.view.ViewGroup.LayoutParams.MATCH_PARENT && parentWidth > layoutParams.maxWidth) {
            layoutParams.originalWidth = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.width = Math.min(layoutParams.maxWidth, parentWidth);
        }
    }

    private void restoreWidth(View child) {
        final LayoutParams layoutParams = (LayoutParams) child.getLayoutParams();
        assert layoutParams != null;

        // MIN_VALUE means no width was ever saved, so a child that was never capped keeps its own
        // width.
        if (layoutParams.originalWidth != Integer.MIN_VALUE) {
            layoutParams.width = layoutParams.originalWidth;
        }
    }

    @Override
    protected void measureChild(View child, int parentWidthMeasureSpec, int parentHeightMeasureSpec) {
        // The cap must be in place before the framework reads the params and is undone right
        // after, so each pass starts from match_parent again.
        applyMaxWidth(child, parentWidthMeasureSpec);

        super.measureChild(child, parentWidthMeasureSpec, parentHeightMeasureSpec);

        restoreWidth(child);
    }

    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        // Applies the same wrap to the margin-aware measuring path.
        applyMaxWidth(child, parentWidthMeasureSpec);

        super.measureChildWithMargins(child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed);

        restoreWidth(child);
    }

    // region LayoutParams related
    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Default params fill the parent both ways and carry no cap.
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LinearLayout.LayoutParams generateLayoutParams(ViewGroup.LayoutParams layoutParams) {
        return new LayoutParams(layoutParams);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams layoutParams) {
        // Rejecting any other params type makes the framework convert it through
        // generateLayoutParams, which keeps the casts in the helpers valid.
        return layoutParams instanceof MaxWidthLinearLayout.LayoutParams;
    }

    public static class LayoutParams extends LinearLayout.LayoutParams {

        /**
         * MAX_VALUE leaves the child uncapped, since no parent size can exceed it.
         */
        private int maxWidth = Integer.MAX_VALUE;

        private int originalWidth = Integer.MIN_VALUE;

        public LayoutParams(int width, int height) {
            super(width, height);

        }

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);


            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.MaxWidthLinearLayout_Layout);
            assert array != null;
            // Falls back to MAX_VALUE when the child does not set the attribute.
            maxWidth = array.getLayoutDimension(R.styleable.MaxWidthLinearLayout_Layout_layout_maxWidth, Integer.MAX_VALUE);
        }

        public LayoutParams(ViewGroup.LayoutParams other) {
            super(other);
        }


    }
}
