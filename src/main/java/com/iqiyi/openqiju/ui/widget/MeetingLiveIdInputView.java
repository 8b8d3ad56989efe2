/*
 * Draws an input as passwordLength rounded boxes side by side, with the typed characters one per
 * box, in place of the EditText's own drawing. Sizes start as dip defaults converted to pixels and
 * are then overridden by any styled attributes from the layout. The two Paint objects are
 * configured once in the constructor. onTextChanged caches the current text and its length for
 * onDraw and requests a redraw. Each setter updates its field, syncs the matching Paint where
 * there is one, and invalidates.
 */
package com.iqiyi.openqiju.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.iqiyi.openqiju.Styleables;

public class MeetingLiveIdInputView extends AppCompatEditText {

    private final int styleIndex = 2;

    /**
     * 边框颜色
     */
    private int borderColor = 0xffcccccc;
    /**
     * 边框宽度
     */
    private float borderWidth = 2;
    /**
     * 边框圆角半径
     */
    private float borderRadius = 3;
    /**
     * 密码长度
     */
    private int passwordLength = 4;
    /**
     * 密码颜色
     */
    private int passwordColor = Color.LTGRAY;
    /**
     * 密码点宽度
     */
    private float passwordWidth = 5;
    /**
     * 密码点半径
     */
    private float passwordRadius = 3;

    /**
     * 密码点画笔
     */
    private Paint passwordPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * 边框矩形画笔
     */
    private Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private String text;
    private int textLength;
    private Context context;

    /**
     * Gap in pixels between neighbouring boxes; unlike the other sizes it is not converted from
     * dip.
     */
    private float rectInterval = 16;

    /**
     * Only this constructor is declared, so the view can be inflated from XML but cannot be built
     * from a Context alone.
     */
    public MeetingLiveIdInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The int cast drops fractions: 3dip at density 1.5 gives 4.5, stored as 4.0.
        borderWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, borderWidth, metrics);
        borderRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, borderRadius, metrics);
        // passwordLength is a count, so it does not go through the dip conversion.
        passwordWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, passwordWidth, metrics);
        passwordRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, passwordRadius, metrics);
        // The converted values act as fallbacks, since each get call returns the default passed in
        // when the attribute is absent. Index 0 is border colour, 1 border radius, 2 border width,
        // 3 password colour, 4 length, 5 password radius and 6 password width.
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, Styleables.PasswordInputStyleable.PasswordInputView, 0, 0);
        borderColor = ta.getColor(0, borderColor);
        borderWidth = ta.getDimension(2, borderWidth);
        borderRadius = ta.getDimension(1, borderRadius);
        passwordLength = ta.getInt(4, passwordLength);
        passwordColor = ta.getColor(3, passwordColor);
        passwordWidth = ta.getDimension(6, passwordWidth);
        passwordRadius = ta.getDimension(5, passwordRadius);
        ta.recycle();

        borderPaint.setStrokeWidth(borderWidth);
        borderPaint.setColor(borderColor);

        passwordPaint.setStrokeWidth(passwordWidth);
        passwordPaint.setStyle(Paint.Style.FILL);
        passwordPaint.setColor(passwordColor);
        // Uses the EditText's own text size, so the drawn characters match the size set on the
        // view.
        passwordPaint.setTextSize(getTextSize());
        passwordPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // super.onDraw is not called, so the EditText's usual text, hint and cursor are not drawn;
        // only the boxes and characters below appear.
        int width = getWidth();
        int height = getHeight();

        RectF rectF = new RectF(0, 0, width, height);

        borderPaint.setStyle(Paint.Style.STROKE);
        // Splits the width among the boxes after removing the gaps, then subtracts 1. With width
        // 400, 4 boxes and gap 16 this gives (400 - 48) / 4 - 1 = 87.
        float rectWidth = (rectF.right - (passwordLength - 1) * rectInterval) / passwordLength - 1;
        //draw border rect
        for (int i = 0; i < passwordLength; i++) {
            // Box i spans from i × (gap + rectWidth) + 2 to i × (gap + rectWidth) + rectWidth,
            // inset 2px at top and bottom. With the numbers above, box 0 covers 2–87 and box 3
            // covers 311–396.
            RectF rect = new RectF(rectF.left + ((rectInterval + rectWidth) * (float) i) + 2, rectF.top + 2, rectF.left + i * (rectInterval + rectWidth) + rectWidth, rectF.bottom - 2);
            canvas.drawRoundRect(rect,borderRadius,borderRadius, borderPaint);
        }
        Paint.FontMetricsInt fontMetrics = passwordPaint.getFontMetricsInt();
        for (int i = 0; i < textLength; i++) {
            // Same rectangle as the box with the same index, so character i is centred in box i.
            RectF rect = new RectF(rectF.left + ((rectInterval + rectWidth) * (float) i) + 2, rectF.top + 2, rectF.left + i * (rectInterval + rectWidth) + rectWidth, rectF.bottom - 2);
            // Subtracting the font's top and bottom from the box edges and halving centres the
            // glyphs vertically. For a box from 2 to 98 with font top −30 and bottom 8: (100 − 8 +
            // 30) / 2 = 61.
            int baseline = (int) (((rect.bottom + rect.top) - fontMetrics.bottom - fontMetrics.top) / 2);
            canvas.drawText(text.substring(i, i + 1), rect.centerX(), baseline, passwordPaint);
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Cached because onDraw runs later and reads these two fields.
        this.text = text.toString();
        this.textLength = text.toString().length();
        invalidate();
    }

    public int getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
        borderPaint.setColor(borderColor);
        invalidate();
    }

    public float getBorderWidth() {
        return borderWidth;
    }

    public void setBorderWidth(float borderWidth) {
        this.borderWidth = borderWidth;
        borderPaint.setStrokeWidth(borderWidth);
        invalidate();
    }

    public float getBorderRadius() {
        return borderRadius;
    }

    /**
     * The radius is read only at draw time, so a redraw is all that is needed.
     */
    public void setBorderRadius(float borderRadius) {
        this.borderRadius = borderRadius;
        invalidate();
    }

    public int getPasswordLength() {
        return passwordLength;
    }

    /**
     * Changes the number of boxes drawn; the typed text is not trimmed to it.
     */
    public void setPasswordLength(int passwordLength) {
        this.passwordLength = passwordLength;
        invalidate();
    }

    public int getPasswordColor() {
        return passwordColor;
    }

    public void setPasswordColor(int passwordColor) {
        this.passwordColor = passwordColor;
        passwordPaint.setColor(passwordColor);
        invalidate();
    }

    public float getPasswordWidth() {
        return passwordWidth;
    }

    public void setPasswordWidth(float passwordWidth) {
        this.passwordWidth = passwordWidth;
        passwordPaint.setStrokeWidth(passwordWidth);
        invalidate();
    }

    public float getPasswordRadius() {
        return passwordRadius;
    }

    public void setPasswordRadius(float passwordRadius) {
        this.passwordRadius = passwordRadius;
        invalidate();
    }

    /*
    *设置数字或点之间的间距
    * */
    public void setRectInterval(float rectInterval) {
        this.rectInterval = rectInterval;
        invalidate();
    }

}
