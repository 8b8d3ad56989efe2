/*
 * Reports whether the selection has become empty after it changes.
 */
package com.iqiyi.openqiju.ui.adapter.callback;

public interface SelectionCallback {

    void onSelectionChanged(boolean empty);
}
