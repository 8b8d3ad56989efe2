/*
 * Draws index letters in a column of fixed 16dp slots, centred vertically in the view, and turns
 * touches into slot indices. The listener hears each change of the letter under the finger, and
 * also when touching starts and ends. The chosen letter stays highlighted until the finger lifts
 * or the gesture is cancelled.
 */
package com.iqiyi.openqiju.ui.widget.quicksidebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.iqiyi.openqiju.ui.widget.quicksidebar.listener.QuickSideBarTouchListener;

/**
 * Vertical bar of index letters; touching or sliding over it reports the letter under the finger.
 */
public class QuickSideBarView extends View {

    private String[] mLetters = new String[0];
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mItemHeight;
    /**
     * Index of the highlighted letter, or -1 while the bar is not touched.
     */
    private int mChoose = -1;
    private QuickSideBarTouchListener mListener;

    public QuickSideBarView(Context context) {
        this(context, null);
    }

    public QuickSideBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mItemHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11, getResources().getDisplayMetrics()));
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setLetters(String[] letters) {
        // A null list becomes an empty one, so drawing and touch handling find no letters.
        mLetters = letters == null ? new String[0] : letters;
        mChoose = -1;
        requestLayout();
        invalidate();
    }

    public void setOnQuickSideBarTouchListener(QuickSideBarTouchListener listener) {
        mListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width is 1.5 slots and the height asks for one slot per letter; the parent's limits
        // apply to both.
        int width = (int) (mItemHeight * 1.5f);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                resolveSize((int) (mItemHeight * mLetters.length), heightMeasureSpec));
    }

    private float top() {
        // Offset that centres the letters vertically: height 480, slot 32 and 10 letters give 80.
        // It is 0 when the letters overflow the view, so the first letter stays at the top.
        return Math.max(0, (getHeight() - mItemHeight * mLetters.length) / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float top = top();
        for (int i = 0; i < mLetters.length; i++) {
            mPaint.setColor(i == mChoose ? Color.rgb(0x2c, 0xc9, 0x84) : Color.GRAY);
            // The baseline sits three quarters of the way down each slot.
            canvas.drawText(mLetters[i], getWidth() / 2f, top + mItemHeight * (i + 0.75f), mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mLetters.length == 0) {
            // Touches are ignored when there are no letters, which keeps the index below within
            // the array.
            return false;
        }
        float y = event.getY();
        // Clamped, so a finger above or below the letters picks the first or last one: with top 80
        // and slot 32, y 150 gives 2 and y 10 gives 0.
        int index = Math.max(0, Math.min(mLetters.length - 1, (int) ((y - top()) / mItemHeight)));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mChoose = -1;
                if (mListener != null) {
                    mListener.onLetterTouching(false);
                }
                break;
            default:
                // Reports only changes, so a slow drag within one slot does not repeat the
                // callback.
                if (index != mChoose) {
                    mChoose = index;
                    if (mListener != null) {
                        mListener.onLetterChanged(mLetters[index], index, y);
                    }
                }
                // A down event also reports touching(true), after the letter callback.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN && mListener != null) {
                    mListener.onLetterTouching(true);
                }
                break;
        }
        invalidate();
        return true;
    }
}
