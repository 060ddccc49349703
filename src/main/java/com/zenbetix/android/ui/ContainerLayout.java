/*
 * A RelativeLayout that can only be built from code and adds no behaviour of its own.
 */
package com.zenbetix.android.ui;

import android.content.Context;
import android.widget.RelativeLayout;

public class ContainerLayout extends RelativeLayout {
    public ContainerLayout(Context context) {
        super(context);
    }
}
