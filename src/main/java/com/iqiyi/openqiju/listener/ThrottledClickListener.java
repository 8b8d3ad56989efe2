/*
 * View click listener that forwards to handleClick at most once in any 1000 ms window. Subclasses
 * implement handleClick rather than onClick, so the throttle stays in place.
 */
package com.iqiyi.openqiju.listener;

import android.view.View;

import java.util.Calendar;

public abstract class ThrottledClickListener implements View.OnClickListener {

    private long lastClickTime;

    public ThrottledClickListener() {
        lastClickTime = 0;
    }

    /**
     * 接口方法，用于禁用用户的多次点击
     * @param view
     */
    @Override
    public void onClick(View view) {
        Calendar calendar = Calendar.getInstance();
        long currentTime = calendar.getTimeInMillis();
        // Strictly greater than 1000. For a click accepted at t, a click at t+900 is ignored and
        // one at t+1001 goes through; ignored clicks do not move lastClickTime.
        if (currentTime - lastClickTime > 1000) {
            //原存储当前点击的时间，用于1秒内屏蔽用户多次点击
            lastClickTime = currentTime;
            //交给子类使用，防止子类重写onClick()方法时，造成对多次点击的屏蔽
            handleClick(view);
        }
    }

    protected abstract void handleClick(View view);
}
