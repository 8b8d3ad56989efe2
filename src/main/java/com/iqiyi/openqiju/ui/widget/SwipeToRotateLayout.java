/*
 * Lets the user swipe the layout to the left to dismiss it. dispatchTouchEvent feeds every event
 * to a GestureDetector, whose GestureListener turns scroll steps into swipeBy calls. swipeBy
 * accumulates rotation and translation, clamped so the view only turns counterclockwise and moves
 * left. A fling or a finger lift ends the gesture through settle, dismiss or reset. dismiss hides
 * the view and sets canSwipe false, which blocks swipeBy, dismiss and reset until
 * setCanSwipe(true) is called. SwipeListener reports the start, the dismiss and the reset.
 */
package com.iqiyi.openqiju.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.iqiyi.openqiju.utils.LogUtil;
import com.iqiyi.openqiju.utils.UIUtils;

public class SwipeToRotateLayout extends RelativeLayout implements View.OnTouchListener {
    private GestureDetector gestureDetector;

    private Context context;

    private SwipeListener listener = null;

    /**
     * Holds the rotation and translation already applied to the view, so each scroll step adds to
     * them.
     */
    private float rotation = 0.0f;
    private float translationX = 0.0f;
    /**
     * Makes onSwipeStart fire only once until dismiss or reset clears it.
     */
    private boolean swipeStarted = false;
    private boolean canSwipe = true;

    class GestureListener implements GestureDetector.OnGestureListener {

        /**
         * The last scroll step that was accepted; it is cleared on each press.
         */
        private float lastDeltaX = 0.0f;

        @Override
        public boolean onDown(MotionEvent e) {
            LogUtil.logDebug("SwipeToRotateLayout", "onDown");
            lastDeltaX = 0f;
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                               float velocityX, float velocityY) {
            LogUtil.logDebug("SwipeToRotateLayout", "onFling mCurrentAngle = " + rotation);
            // A fling that travels more than 20 px and is mostly horizontal decides the result by
            // direction. Any other fling falls back to settle, which decides by angle.
            if(Math.abs((int)(e2.getX() - e1.getX())) > 20
                && Math.abs(velocityX) > Math.abs(velocityY)) {
                if(velocityX > 0) {
                    reset();
                } else {
                    dismiss();
                }
            } else {
                settle();
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        //手指在ViewGroup上滑动时的回调方法
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                float distanceX, float distanceY) {
            LogUtil.logDebug("SwipeToRotateLayout", "onScroll  mDeltaX = " + lastDeltaX + ", distanceX = " + distanceX
                  + ", distanceY = " + distanceY);
            // Skip a reversed step smaller than twice the previous one, and moves of 2px or less
            if(!(lastDeltaX * distanceX < 0 && Math.abs(lastDeltaX) * 2 > Math.abs(distanceX))
                && Math.abs(e2.getRawX() - e1.getRawX()) > 2) {
                // distanceX is positive when the finger moves left. For example, after a step of
                // 10, a step of -15 is skipped because 20 > 15, but a step of -25 is applied.
                swipeBy(distanceX);
                lastDeltaX = distanceX;
            }
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            LogUtil.logDebug("SwipeToRotateLayout", "onSingleTapUp");
            return false;
        }
    }

    public interface SwipeListener {
        void onSwipeStart();
        void onDismiss();
        void onReset();
    }

    public SwipeToRotateLayout(Context context) {
        super(context);

        init(context);
    }

    public SwipeToRotateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public SwipeToRotateLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }

    private void init(Context context) {
        this.context = context;

        super.setOnTouchListener(this);
        super.setClickable(true);
        super.setLongClickable(true);
        super.setFocusable(true);

        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    private void swipeBy(float deltaX){
        if(canSwipe == false) {
            return;
        }

        if(!swipeStarted) {
            if(listener != null) {
                listener.onSwipeStart();
            }
            swipeStarted = true;
        }
        // This is the angle in degrees whose tangent is deltaX over (460dp - |deltaX|). At density
        // 1, a step of 20 gives atan2(20, 440), about 2.6 degrees, which is subtracted from the
        // rotation.
        float radian = (float) Math.toDegrees(Math.atan2(deltaX,
                UIUtils.dpToPx(context, 460) - Math.abs(deltaX)));
        LogUtil.logDebug("SwipeToRotateLayout", "swipe  delta_x = " + deltaX + ", radius = " + radian);
        float rotate = rotation - radian;
        // Clamping at zero stops a rightward drag from turning the view clockwise past its rest
        // position.
        if(rotate > 0.0f) {
            rotate = 0.0f;
        }
        setRotation(rotate);
        rotation = rotate;
        // A positive, leftward deltaX moves the view left, and the clamp stops it from moving
        // right of its origin.
        float transX = translationX - deltaX;
        if(transX > 0.0f) {
            transX = 0.0f;
        }
        setTranslationX(transX);
        translationX = transX;
    }

    private void dismiss() {
        if(canSwipe == false) {
            return;
        }
        LogUtil.logDebug("SwipeToRotateLayout", "disappear  start");
        // A fixed offset of -800 px plus zero alpha takes the view out of sight without animating
        // it.
        setTranslationX(-800.0f);
        setAlpha(0.0f);
        translationX = -800;
        swipeStarted = false;
        canSwipe = false;
        if(listener != null) {
            listener.onDismiss();
        }
    }

    public void reset() {
        if(canSwipe == false) {
            return;
        }
        LogUtil.logDebug("SwipeToRotateLayout", "reset  start");
        setAlpha(1.0f);
        setRotation(0.0f);
        setTranslationX(0.0f);
        rotation = 0.0f;
        translationX = 0f;
        swipeStarted = false;
        canSwipe = true;
        if(listener != null) {
            listener.onReset();
        }
    }

    private void settle() {
        // A tilt of more than 5 degrees counterclockwise counts as a dismiss; anything less snaps
        // back.
        if(rotation < -5.0f) {
            dismiss();
        } else {
            reset();
        }
    }

    public void setListener(SwipeListener listener) {
        this.listener = listener;
    }

    public void setCanSwipe(boolean canSwipe) {
        this.canSwipe = canSwipe;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Lifting the finger also settles the view, which covers drags that end without a fling.
        if(event.getAction() == MotionEvent.ACTION_UP) {
            settle();
        }
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // When the detector consumes an event after the initial press, children get a cancel so
        // they do not also react to the swipe as a press or click.
        if (gestureDetector.onTouchEvent(event) && event.getActionMasked() != MotionEvent.ACTION_DOWN) {
            event.setAction(MotionEvent.ACTION_CANCEL);
        }
        return super.dispatchTouchEvent(event);
    }

}
