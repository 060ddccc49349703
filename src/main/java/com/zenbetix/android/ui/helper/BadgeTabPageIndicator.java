package com.zenbetix.android.ui.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.readystatesoftware.viewbadger.BadgeView;
import com.viewpagerindicator.TabPageIndicator;

/**
 * A TabPageIndicator whose tabs can carry a count badge (the offers tab's unopened offers).
 */
public class BadgeTabPageIndicator extends TabPageIndicator {

    private final SparseArray<BadgeView> badges = new SparseArray<BadgeView>();

    public BadgeTabPageIndicator(Context context) {
        super(context);
    }

    public BadgeTabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Puts a hidden badge on the tab at position; the tabs must exist (setViewPager was called).
     */
    public void addBadge(int position) {
        ViewGroup tabs = (ViewGroup) getChildAt(0);
        badges.put(position, new BadgeView(getContext(), tabs.getChildAt(position)));
    }

    /**
     * Shows the count on the tab's badge, or hides the badge at zero.
     */
    public void setBadgeCount(int position, int count) {
        BadgeView badge = badges.get(position);
        if (badge != null) {
            if (count > 0) {
                badge.setText(String.valueOf(count));
                badge.show();
            } else {
                badge.hide();
            }
        }
    }
}
