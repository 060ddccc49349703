/*
 * Shows and hides one overlay view by inserting it at child index 1 of the FrameLayout that holds
 * the activity's action-bar overlay layout. The activity must contain R.id.decor_content_parent as
 * an ActionBarOverlayLayout inside a FrameLayout, or the casts fail.
 */
package com.zenbetix.android.util;

import android.app.Activity;
import android.support.v7.widget.ActionBarOverlayLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.zenbetix.android.R;

public class OverlayHelper {

    private static FrameLayout contentParent;
    public static final String TAG = OverlayHelper.class.getSimpleName();
    public static boolean overlayVisible = false;

    public static View showOverlay(Activity context, int resId) {
        contentParent = (FrameLayout)((ActionBarOverlayLayout)context
                .findViewById(R.id.decor_content_parent)).getParent();
        LayoutInflater inflater = LayoutInflater.from(context);
        View overlay = inflater.inflate(resId, null, false);
        contentParent.addView(overlay, 1);
        overlayVisible = true;
        overlay = contentParent.getChildAt(1);
        // Cleared after use so the static field does not keep the activity's views alive.
        contentParent = null;
        return overlay;
    }

    public static void hideOverlay(Activity context) {
        contentParent = (FrameLayout)((ActionBarOverlayLayout)context
                .findViewById(R.id.decor_content_parent)).getParent();
        // Removes whatever view sits at index 1, whether or not showOverlay added it.
        if (contentParent.getChildAt(1) != null)  {
            overlayVisible = false;
            contentParent.removeViewAt(1);
        }
        contentParent = null;
    }
}
