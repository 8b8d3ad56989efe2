/*
 * Draws a code input as passwordLength cells across the full width: a thin bar along the bottom, a
 * white fill over the rest, and white bands cellGap wide at each inner cell boundary. Each typed
 * character sits in the left part of its cell. The EditText's own drawing is replaced. Sizes come
 * from dip defaults, overridden by styled attributes in the constructor. onTextChanged caches the
 * text for onDraw and requests a redraw. borderPaint is shared by every shape, and onDraw changes
 * its colour and stroke width as it goes.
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

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.Styleables;

public class PasswordInputView extends AppCompatEditText {

    private final int styleIndex = 2;
    //block 间距
    private final int cellGap = (int)this.getResources().getDisplayMetrics().density * 20; // in pixels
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
     * Only the XML-inflation constructor is declared, so the view cannot be built from a Context
     * alone.
     */
    public PasswordInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The int cast keeps whole pixels: 3dip at density 1.5 becomes 4.
        borderWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, borderWidth, metrics);
        borderRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, borderRadius, metrics);
        // passwordLength is a count, so it does not go through the dip conversion.
        passwordWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, passwordWidth, metrics);
        passwordRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, passwordRadius, metrics);
        // Each get call falls back to the converted default. Indices 0–6 select border colour,
        // border radius, border width, password colour, length, password radius and password
        // width.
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
        passwordPaint.setTextSize(getTextSize());
        passwordPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // super.onDraw is not called, so the EditText's own text, hint and cursor never appear.
        int width = getWidth();
        int height = getHeight();

        RectF rectF = new RectF(0, 0, width, height);

        // Reset on every draw because the steps below switch this paint to white.
        borderPaint.setColor(borderColor);
        //PlaceHolder底部线条，增加padding
        canvas.drawRoundRect(new RectF(cellGap/2,height-2,width-cellGap/2,height+2), borderRadius, borderRadius, borderPaint);


        //WHITE高亮块，留2灰色描边
        RectF rect = new RectF(rectF.left + 2, rectF.top + 2, rectF.right - 2, rectF.bottom - 2);
        borderPaint.setColor(context.getResources().getColor(R.color.qiju_white));

        canvas.drawRoundRect(rect, borderRadius, borderRadius, borderPaint);
        borderPaint.setColor(context.getResources().getColor(R.color.qiju_white));
        //绘制WHITE色分隔带
        borderPaint.setStrokeWidth(cellGap);
        for(int i = 1; i < this.passwordLength; i++){
            // Boundaries use integer division: width 400 and 4 cells put bands centred at x 100,
            // 200 and 300, each 40px wide when cellGap is 40.
            canvas.drawLine(width*i/this.passwordLength, 0, width*i/this.passwordLength, height, borderPaint);
        }

        Paint.FontMetricsInt fontMetrics = passwordPaint.getFontMetricsInt();

        // Integer division happens before the float assignment: 400 / 4 / 2 = 50.
        float dridth = width/this.passwordLength/2;//数字字符宽度为中间block宽度的1/2
        for (int i = 0; i < textLength; i++) {
            float leftx = (width*i/this.passwordLength);
            // Character i's box runs from cellGap/2 + leftx to that plus dridth. With the numbers
            // above, character 0 is centred at x 45 and character 1 at x 145. The box extends to
            // height + 8.
            RectF cellRect = new RectF(cellGap/2+leftx, 0, cellGap/2+leftx+dridth, height-2+10);
            // Centres the glyphs within 0..height+8, which places them 4px below the view's
            // vertical centre.
            int baseline = (int) (((cellRect.bottom + cellRect.top) - fontMetrics.bottom - fontMetrics.top) / 2);
            canvas.drawText(text.substring(i, i + 1), cellRect.centerX(), baseline, passwordPaint);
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

    public void setBorderRadius(float borderRadius) {
        this.borderRadius = borderRadius;
        invalidate();
    }

    public int getPasswordLength() {
        return passwordLength;
    }

    /**
     * Changes how many cells the width is divided into; the typed text is not limited to it.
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

}
