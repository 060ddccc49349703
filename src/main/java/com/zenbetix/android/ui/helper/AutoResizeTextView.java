/*
 * Shrinks the text one pixel at a time from a starting size until a wrapped layout of it fits the
 * view's inner height. The size the view is created with is the ceiling, and each size or text
 * change runs the fit again from that ceiling, so shorter text can grow back. The search stops at
 * a floor of 12 px even if the text still overflows.
 */
package com.zenbetix.android.ui.helper;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text, from the size it was created with, until the text fits its
 * bounds.
 */
public class AutoResizeTextView extends TextView {

    /**
     * The floor is in raw pixels, so it does not scale with screen density.
     */
    private static final float MIN_TEXT_SIZE_PX = 12f;
    private final float maxTextSize;

    public AutoResizeTextView(Context context) {
        this(context, null);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Captured after the superclass has applied any XML text size, so that size becomes the
        // ceiling.
        maxTextSize = getTextSize();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitText(w, h);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        fitText(getWidth(), getHeight());
    }

    private void fitText(int width, int height) {
        // Compound padding includes space taken by compound drawables, so the text is fitted only
        // to the area it can use.
        int availableWidth = width - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int availableHeight = height - getCompoundPaddingTop() - getCompoundPaddingBottom();
        // maxTextSize is unset while the superclass constructor sets the first text.
        if (availableWidth <= 0 || availableHeight <= 0 || maxTextSize == 0) {
            return;
        }
        TextPaint paint = new TextPaint(getPaint());
        float size = maxTextSize;
        // Example: a 40 px ceiling with text that first fits at 33 px builds 8 layouts (40 down to
        // 33) and then stops.
        while (size > MIN_TEXT_SIZE_PX) {
            paint.setTextSize(size);
            StaticLayout layout = new StaticLayout(getText(), paint, availableWidth,
                    Layout.Alignment.ALIGN_NORMAL, getLineSpacingMultiplier(), getLineSpacingExtra(), true);
            if (layout.getHeight() <= availableHeight) {
                break;
            }
            size -= 1f;
        }
        if (size != getTextSize()) {
            // Set in pixels to match the units of getTextSize and maxTextSize.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
