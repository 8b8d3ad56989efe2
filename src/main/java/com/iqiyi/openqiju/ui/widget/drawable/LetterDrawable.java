/*
 * Draws a string centred in white over a filled circle of one colour, configured through a
 * builder. The builder's settings are copied once at construction, so changing the builder later
 * does not affect drawables already built. Without a font size, the text size follows the circle's
 * radius at each draw. Only drawables made with buildFixedSize report an intrinsic size; the
 * others report none.
 */
package com.iqiyi.openqiju.ui.widget.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * Initials drawn in white on a circle of the given colour (default avatar).
 */
public class LetterDrawable extends Drawable {

    private final String mText;
    private final Paint mBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mFontSize;
    private final int mSize;

    private LetterDrawable(Builder builder, String text, int color, boolean fixedSize) {
        mText = text == null ? "" : text;
        mBgPaint.setColor(color);
        // A positive max caps the size: font 40 with max 30 gives 30. The unset size -1 stays -1
        // even with a cap, since min(-1, 30) is -1.
        mFontSize = builder.maxTextSize > 0 ? Math.min(builder.fontSize, builder.maxTextSize) : builder.fontSize;
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        // Only the bold and italic bits of the style are kept.
        mTextPaint.setTypeface(Typeface.create(builder.font, builder.textStyle & Typeface.BOLD_ITALIC));
        // Twice the font size, at least 1: font 20 gives 40px, while the unset font -1 gives -2,
        // which is raised to 1. The value -1 tells layouts there is no intrinsic size.
        mSize = fixedSize ? Math.max(1, mFontSize * 2) : -1;
    }

    public static IConfigBuilder builder() {
        return new Builder();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect r = getBounds();
        // The circle fits the shorter side of the bounds, so non-square bounds still show a
        // circle.
        float radius = Math.min(r.width(), r.height()) / 2f;
        canvas.drawCircle(r.exactCenterX(), r.exactCenterY(), radius, mBgPaint);
        // The automatic size is 80% of the radius: radius 50 gives 40px text.
        mTextPaint.setTextSize(mFontSize > 0 ? mFontSize : radius * 0.8f);
        // Ascent is negative, so this puts the glyphs' middle on the centre: ascent -30 and
        // descent 8 place the baseline 11px below the centre.
        float y = r.exactCenterY() - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
        canvas.drawText(mText, r.exactCenterX(), y, mTextPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return mSize;
    }

    @Override
    public int getIntrinsicHeight() {
        return mSize;
    }

    @Override
    public void setAlpha(int alpha) {
        mBgPaint.setAlpha(alpha);
        mTextPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mBgPaint.setColorFilter(colorFilter);
        mTextPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public interface IConfigBuilder {
        Builder beginConfig();
    }

    public static class Builder implements IConfigBuilder {
        private Typeface font = Typeface.DEFAULT;
        private int fontSize = -1;
        private int textStyle = Typeface.NORMAL;
        private int maxTextSize = -1;

        @Override
        public Builder beginConfig() {
            return this;
        }

        public Builder setFont(Typeface font) {
            this.font = font;
            return this;
        }

        public Builder setFontSize(int size) {
            this.fontSize = size;
            return this;
        }

        public Builder setTextStyle(int style) {
            this.textStyle = style;
            return this;
        }

        public Builder setMaxTextSize(int size) {
            this.maxTextSize = size;
            return this;
        }

        public Builder endConfig() {
            return this;
        }

        public LetterDrawable build(String text, int color) {
            return new LetterDrawable(this, text, color, false);
        }

        public LetterDrawable buildFixedSize(String text, int color) {
            return new LetterDrawable(this, text, color, true);
        }
    }
}
