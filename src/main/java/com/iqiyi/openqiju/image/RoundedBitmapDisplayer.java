/*
 * Replaces the library displayer's output with a RoundedDrawable that crops the loaded bitmap to
 * its centered square and paints it as an oval filling the view bounds. display hands the drawable
 * to the ImageAware; the drawable fixes its source square once in the constructor, fits it to its
 * bounds on each bounds change, and draw paints the oval with the shader.
 */
package com.iqiyi.openqiju.image;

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

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

public class RoundedBitmapDisplayer extends com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer {

    public RoundedBitmapDisplayer(int cornerRadiusPixels) {
        super(cornerRadiusPixels);
    }

    @Override
    public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
        // cornerRadius is the inherited value from the super constructor; RoundedDrawable treats
        // it as an inset of the source square, not as a corner radius, and loadedFrom is ignored.
        imageAware.setImageDrawable(new RoundedDrawable(bitmap, cornerRadius));
    }

    /**
     * Draws the centered square part of the bitmap, inset by the given amount, as a circle/ellipse.
     */
    public static class RoundedDrawable extends Drawable {

        private final BitmapShader shader;
        /**
         * Always 0, so drawRect covers the full bounds.
         */
        private final int margin;
        private final Paint paint;
        private final RectF drawRect = new RectF();

        /**
         * The region of the bitmap, in bitmap pixels, that the shader matrix maps onto drawRect.
         */
        private RectF sourceRect;

        public RoundedDrawable(Bitmap bitmap, int cornerRadius) {
            margin = 0;
            shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            // The shorter side becomes the side of the square source.
            int baseSize = bitmap.getWidth() >= bitmap.getHeight() ? bitmap.getHeight() : bitmap.getWidth();
            int offsetX = 0;
            // Example: 400x300 gives baseSize 300 and abs(100 / 2) = 50; width wins, so offsetX =
            // 50, offsetY = 0 and the square spans x 50 to 350. A 300x400 bitmap instead keeps
            // offsetY = 50.
            int offsetY = Math.abs((bitmap.getWidth() - bitmap.getHeight()) / 2);
            if (bitmap.getWidth() >= bitmap.getHeight()) {
                offsetX = offsetY;
                offsetY = 0;
            }
            // A positive cornerRadius shrinks the square on all sides, which zooms the picture in
            // once it is stretched back to drawRect.
            sourceRect = new RectF(offsetX + cornerRadius, offsetY + cornerRadius, offsetX + baseSize - cornerRadius, offsetY + baseSize - cornerRadius);
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setShader(shader);
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            super.onBoundsChange(bounds);
            drawRect.set(margin, margin, bounds.width() - margin, bounds.height() - margin);

            Matrix shaderMatrix = new Matrix();
            // FILL scales each axis on its own, so a square source stretched to non-square bounds
            // is distorted and the oval drawn becomes an ellipse.
            shaderMatrix.setRectToRect(sourceRect, drawRect, Matrix.ScaleToFit.FILL);
            shader.setLocalMatrix(shaderMatrix);
        }

        @Override
        public void draw(Canvas canvas) {
            // Radii of half the width and height turn the rounded rect into an oval inscribed in
            // drawRect.
            canvas.drawRoundRect(drawRect, drawRect.width() / 2, drawRect.height() / 2, paint);
        }

        @Override
        public int getOpacity() {
            // Pixels outside the oval stay transparent, so the drawable cannot report itself
            // opaque.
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
