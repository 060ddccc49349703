/*
 * Draws a horizontal divider drawable under each visible RecyclerView child, on top of the item
 * content, except for children whose Integer tag is 5 or 999. Both constructors load the same
 * drawable and convert the left inset from density-independent units to pixels. onDrawOver then
 * reuses the top and bottom fields as scratch bounds for each child it decorates.
 */
package com.zenbetix.android.util;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;

import com.zenbetix.android.R;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable divider;
    private final int leftInset, density;
    private int lastPosition = RecyclerView.NO_POSITION;
    private final boolean drawLast;
    /**
     * Scratch bounds that onDrawOver rewrites for every child, so they carry nothing between
     * frames.
     */
    private int top;
    private int bottom;

    public DividerItemDecoration(Resources resources, int leftInset) {
        divider = resources.getDrawable(R.drawable.item_decoration);
        DisplayMetrics dm = resources.getDisplayMetrics();
        // Scales by densityDpi/160, so an inset of 16 at 480 dpi becomes 48 px; a zero or negative
        // inset gives no inset.
        this.leftInset = leftInset > 0 ? (int) (leftInset * (dm.densityDpi / 160f)) : 0;
        this.density = dm.densityDpi;
        this.drawLast = true;
    }

    public DividerItemDecoration(Resources resources, int leftInset, boolean drawLast) {
        divider = resources.getDrawable(R.drawable.item_decoration);
        DisplayMetrics dm = resources.getDisplayMetrics();
        this.leftInset = leftInset > 0 ? (int) (leftInset * (dm.densityDpi / 160f)) : 0;
        this.density = dm.densityDpi;
        this.drawLast = drawLast;
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);

        // The divider starts after the parent's left padding plus the inset and ends at the
        // parent's right padding edge.
        int left = parent.getPaddingLeft() + leftInset;
        int right = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            // Every child must carry an Integer tag, because a null or non-Integer tag makes the
            // cast and unboxing below throw.
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // children tagged 5 or 999 get no divider
            if ((int) child.getTag() != 5 && (int) child.getTag() != 999) {
                // The divider sits just below the child's bottom margin and is as tall as the
                // drawable's intrinsic height.
                top = child.getBottom() + params.bottomMargin;
                bottom = top + divider.getIntrinsicHeight();

                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }
    }
}
