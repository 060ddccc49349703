/*
 * A base image-loading listener that keeps a public, mutable item position, set at construction,
 * for subclass callbacks.
 */
package com.zenbetix.android.util;

import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public abstract class PositionedImageListener implements ImageLoadingListener {
    public int position;

    public PositionedImageListener(int position) {
        this.position = position;
    }
}
