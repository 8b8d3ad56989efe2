/*
 * Item click callback that passes the clicked view with a generic result value.
 */
package com.iqiyi.openqiju.listener;

import android.view.View;

public interface ListItemClickListener<Result> {
    public void onItemClick(View view, Result result);
}
