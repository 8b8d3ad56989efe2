/*
 * Adds a slide-open gesture to list rows on top of normal scrolling. onInterceptTouchEvent notes
 * the down point and the touched row's front and back width, then claims the gesture once a move
 * is mostly horizontal and past the touch slop. onTouchEvent then drags the front and, on release,
 * snaps it open or shut. mOpenFront carries the open row from one gesture to the next and is
 * shared with resetSwipe and getItemClickEnabled.
 */
package com.iqiyi.openqiju.ui.widget.swipelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.iqiyi.openqiju.R;

/**
 * ListView whose rows slide left under a horizontal drag: the row's front (R.id.rl_base) moves
 * aside and shows the buttons of its back (R.id.rl_back). One row is open at a time; while it is
 * open a click only closes it.
 */
public class SwipeListView extends ListView {

    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private boolean mSwiping;
    private View mTouchFront;
    private int mTouchBackWidth;
    /**
     * Front of the one open row, or null; it is compared by identity with mTouchFront to tell
     * whether the touched row is the open one.
     */
    private View mOpenFront;

    public SwipeListView(Context context) {
        this(context, null);
    }

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * @return false while a row is swiped open (a click then closes it instead)
     */
    public boolean getItemClickEnabled() {
        if (mOpenFront != null) {
            resetSwipe();
            return false;
        }
        return true;
    }

    public void resetSwipe() {
        if (mOpenFront != null) {
            mOpenFront.animate().translationX(0).setDuration(150).start();
            mOpenFront = null;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mSwiping = false;
                mTouchFront = null;
                // Adapter position minus the first visible position gives the child index; an
                // invalid position gives a negative index, for which getChildAt returns null.
                View row = getChildAt(pointToPosition((int) mDownX, (int) mDownY) - getFirstVisiblePosition());
                if (row != null) {
                    View front = row.findViewById(R.id.rl_base);
                    View back = row.findViewById(R.id.rl_back);
                    // Only a back with a fixed positive layout width allows swiping, and that
                    // width is how far the front slides; match_parent and wrap_content are
                    // negative and fail the check.
                    if (front != null && back != null && back.getLayoutParams() != null && back.getLayoutParams().width > 0) {
                        mTouchFront = front;
                        mTouchBackWidth = back.getLayoutParams().width;
                    }
                }
                // A down on the open row keeps it open so that it can be dragged shut.
                if (mOpenFront != null && mOpenFront != mTouchFront) {
                    resetSwipe();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - mDownX;
                // Example with a slop of 16: dx 20 and dy 10 start a swipe, while dx 20 and dy 25
                // stay a scroll. Returning true sends the later events to onTouchEvent.
                if (mTouchFront != null && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY)) {
                    mSwiping = true;
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mSwiping || mTouchFront == null) {
            return super.onTouchEvent(ev);
        }
        // The drag counts from where the front already sits: 0 when closed, -width when open. With
        // width 200, an open row and the finger 50 px to the right, x is -150; x always stays
        // within -200..0.
        float start = mTouchFront == mOpenFront ? -mTouchBackWidth : 0;
        float x = Math.max(-mTouchBackWidth, Math.min(0, start + ev.getX() - mDownX));
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                mTouchFront.setTranslationX(x);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mSwiping = false;
                // Past half the width the row snaps open: with width 200, x = -120 opens it and x
                // = -80 closes it.
                if (x < -mTouchBackWidth / 2f) {
                    mTouchFront.animate().translationX(-mTouchBackWidth).setDuration(150).start();
                    mOpenFront = mTouchFront;
                } else {
                    mTouchFront.animate().translationX(0).setDuration(150).start();
                    if (mOpenFront == mTouchFront) {
                        mOpenFront = null;
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }
}
