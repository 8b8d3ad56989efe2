/*
 * Click callback for an icon in a list, passing the view and its position.
 */
package com.iqiyi.openqiju.listener;

import android.view.View;

public interface ListIconClickListener {
    public void onClick(View view, int position);
}
