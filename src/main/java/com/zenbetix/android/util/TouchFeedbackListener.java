package com.zenbetix.android.util;

import android.view.MotionEvent;
import android.view.View;

/**
 * Dims the touched view while it is pressed. The touch is not consumed, so click and long-click
 * listeners still run.
 */
public class TouchFeedbackListener implements View.OnTouchListener {

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                v.setAlpha(0.5f);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                v.setAlpha(1f);
                break;
        }
        return false;
    }
}
