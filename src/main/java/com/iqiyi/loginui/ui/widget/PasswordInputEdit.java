/*
 * Paints its own six-cell field over a plain EditText. A length filter caps the text at six
 * characters, and onTextChanged stores the text and requests a redraw. onDraw then paints a white
 * background, six bordered cells and each character, unmasked, centred in its cell. When the sixth
 * character arrives, the finish listener receives the full text.
 */
package com.iqiyi.loginui.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.widget.EditText;

import com.iqiyi.loginui.R2;
import com.iqiyi.loginui.listener.OnInputFinishListener;

public class PasswordInputEdit extends EditText {

    /***************6 cube Lattice****************/
    private Paint borderPaint, textPaint;
    private String text;
    private Rect cellRect;
    private int viewWidth, viewHeight,textLength,textSize;
    /**
     * originX is zero, so the offsets it adds in onDraw drop out and the cells sit edge to edge.
     */
    private final int originX = 0, maxLength = 6;

    private OnInputFinishListener finishListener;

    public PasswordInputEdit(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        /*设置文字画笔属性*/
        textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setAntiAlias(true);

        /*设置边框画笔属性*/
        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(context.getResources().getColor(R2.ColorRes.passwordStrokeGray));
        borderPaint.setAntiAlias(true);

        /*取消光标*/
        setCursorVisible(false);
        /*不能长按*/
        setLongClickable(false);
        /*设置输入过滤器，限制六位*/
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        viewWidth = getWidth();
        viewHeight= getHeight();
        /*设置文字大小为View高度的一半*/
        textSize = viewHeight / 2;
        /*设置背景颜色*/
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        // This fill covers whatever super.onDraw drew, so only the cells and stored characters
        // remain visible.
        canvas.drawRect(0, 0, viewWidth, viewHeight, paint);

        // Integer division gives a 600 px view six 100 px cells; any remainder stays blank at the
        // right.
        int rectWidth = (viewWidth - originX) / maxLength;

        /*绘制外框*/
        for (int i = 0; i< maxLength; i++){
            int left = originX + i * (rectWidth + originX), top = 0;
            int right =  left + rectWidth, bottom = viewHeight - originX;
            cellRect = new Rect(left, top, right, bottom);
            canvas.drawRect(cellRect, borderPaint);
        }

        /*绘制已输入的字符*/
        for (int i = 0; i< textLength; i++){
            // With width 600 and height 120, character 2 is centred at x = 50 + 2 * 100 = 250, and
            // its baseline is at y = 60 + 60 / 3 = 80.
            int pwdX = originX + rectWidth / 2 + i * (originX + rectWidth);
            int pwdY = viewHeight / 2 + textSize / 3;
            textPaint.setTextSize(textSize);
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(text.substring(i, i + 1), pwdX, pwdY, textPaint);
        }
    }
    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int count) {
        super.onTextChanged(text, start, before, count);
        // onDraw reads these fields, so they are updated before invalidate schedules the redraw.
        textLength = text.toString().length();
        this.text = text.toString();
        invalidate();
        if (textLength == maxLength && finishListener != null) {
            /*输完密码*/
            finishListener.onInputFinish(this, text.toString());
        }
    }

    public void setOnInputFinishListener(OnInputFinishListener l) {
        finishListener = l;
    }
}
