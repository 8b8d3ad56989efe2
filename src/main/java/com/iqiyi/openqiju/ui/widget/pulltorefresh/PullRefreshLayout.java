/*
 * Adapts SwipeRefreshLayout to IPullRefresh; the parent class already provides setRefreshing.
 */
package com.iqiyi.openqiju.ui.widget.pulltorefresh;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * Pull-to-refresh container over the support library's SwipeRefreshLayout.
 */
public class PullRefreshLayout extends SwipeRefreshLayout implements IPullRefresh {

    public PullRefreshLayout(Context context) {
        super(context);
    }

    public PullRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Wraps the listener so each swipe refresh passes this layout back to it; only onRefresh is
     * forwarded. The listener must not be null, because it is dereferenced when a refresh fires.
     */
    public void setOnRefreshListener(final PullRefreshListener listener) {
        setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                listener.onRefresh(PullRefreshLayout.this);
            }
        });
    }
}
