package com.zenbetix.android.ui.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Program icon of the coupon rows; the image loader fades its bitmap in.
 */
public class FadingImageView extends ImageView {

    public FadingImageView(Context context) {
        super(context);
    }

    public FadingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
