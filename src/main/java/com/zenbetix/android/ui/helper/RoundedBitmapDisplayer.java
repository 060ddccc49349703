/*
 * Plugs into Universal Image Loader as a BitmapDisplayer: display wraps each loaded bitmap in a
 * RoundedDrawable and sets it on the target view. The drawable crops the bitmap to a centred
 * square once, in its constructor. On every bounds change it builds a shader matrix that maps the
 * cropped square, inset by the margin, onto the view bounds inset by the same margin. draw then
 * only fills a rounded rectangle with that shader.
 */
package com.zenbetix.android.ui.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

/**
 * Displays bitmap with rounded corners. This implementation works only with {@link ImageViewAware}.
 *
 * @see RoundedDrawable
 */
public class RoundedBitmapDisplayer implements BitmapDisplayer {
    protected final int cornerRadius;
    protected final int margin;

    /**
     * @param cornerRadius Rounded corner radius (pixels)
     */
    public RoundedBitmapDisplayer(int cornerRadius) {
        this(cornerRadius, 0);
    }

    /**
     * @param cornerRadius Rounded corner radius (pixels)
     * @param margin       Margin of image (pixels)
     */
    public RoundedBitmapDisplayer(int cornerRadius, int margin) {
        this.cornerRadius = cornerRadius;
        this.margin = margin;
    }

    @Override
    public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
        // Any other ImageAware type is rejected with IllegalArgumentException instead of being
        // drawn.
        if (!(imageAware instanceof ImageViewAware)) {
            throw new IllegalArgumentException("ImageAware should wrap ImageView. ImageViewAware is expected.");
        }
        imageAware.setImageDrawable(new RoundedDrawable(bitmap, cornerRadius, margin));
    }

    /**
     * Drawable that draws a square center crop of the bitmap with rounded corners, stretched to its bounds.
     */
    public static class RoundedDrawable extends Drawable {
        protected final float cornerRadius;
        protected final int   margin;

        /**
         * Set in onBoundsChange; until then it is empty and draw paints nothing.
         */
        protected final RectF       viewBounds   = new RectF();
        protected final RectF       bitmapBounds;
        protected final BitmapShader shader;
        protected final Paint       paint;

        public RoundedDrawable(Bitmap bitmap, int cornerRadius, int margin) {
            this.cornerRadius = cornerRadius;
            this.margin = margin;

            int min = getMinDimension(bitmap);
            // extractThumbnail centre-crops to a min-by-min square, so a 300x200 bitmap becomes
            // 200x200 taken from x 50 to 250.
            Bitmap circleBitmap = ThumbnailUtils.extractThumbnail(bitmap, min, min);

            shader = new BitmapShader(circleBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            // The margin trims the same number of pixels off each edge of the source square.
            bitmapBounds = new RectF(margin, margin, circleBitmap.getWidth() - margin, circleBitmap.getHeight() - margin);

            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setShader(shader);
        }

        public int getMinDimension(Bitmap bitmap) {
            return (bitmap.getWidth() >= bitmap.getHeight() ? bitmap.getHeight() : bitmap.getWidth());
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            super.onBoundsChange(bounds);
            viewBounds.set(margin, margin, bounds.width() - margin, bounds.height() - margin);

            // Resize the original bitmap to fit the new bound
            Matrix shaderMatrix = new Matrix();
            // FILL scales x and y separately, so a non-square view stretches the square. For a
            // 200x200 crop with margin 10, the source is 10..190; a 100x50 view gives a target of
            // 10..90 by 10..40, scaling x by 80/180 and y by 30/180.
            shaderMatrix.setRectToRect(bitmapBounds, viewBounds, Matrix.ScaleToFit.FILL);
            shader.setLocalMatrix(shaderMatrix);
        }

        @Override
        public void draw(Canvas canvas) {
            canvas.drawRoundRect(viewBounds, cornerRadius, cornerRadius, paint);
        }

        @Override
        public int getOpacity() {
            // Pixels outside the rounded rectangle stay transparent, so the drawable is always
            // reported as translucent.
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            paint.setColorFilter(cf);
        }
    }
}
