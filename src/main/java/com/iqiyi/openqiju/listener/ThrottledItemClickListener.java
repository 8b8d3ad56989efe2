/*
 * Item click listener that throttles onItemClick the same way, forwarding to handleItemClick at
 * most once per 1000 ms.
 */
package com.iqiyi.openqiju.listener;

import android.view.View;

import java.util.Calendar;

public abstract class ThrottledItemClickListener<Result> implements ListItemClickListener<Result> {

    private long lastClickTime;

    public ThrottledItemClickListener() {
        lastClickTime = 0;
    }

    /**
     * Sets the time back to 0, so the next click passes immediately whenever it comes.
     */
    public void reset() {
        lastClickTime = 0;
    }

    /**
     * 接口方法，用于禁用用户的多次点击
     * @param view
     */
    @Override
    public void onItemClick(View view, Result result) {
        Calendar calendar = Calendar.getInstance();
        long currentTime = calendar.getTimeInMillis();
        if (currentTime - lastClickTime > 1000) {
            lastClickTime = currentTime;
            handleItemClick(view, result);
        }
    }

    protected abstract void handleItemClick(View view, Result result);
}
