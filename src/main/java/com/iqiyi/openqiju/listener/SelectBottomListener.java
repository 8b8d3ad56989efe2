/*
 * Two callbacks: one confirms the current selection and one cancels it.
 */
package com.iqiyi.openqiju.listener;

public interface SelectBottomListener {
    public void onConfirmSelect();
    public void onCancelSelect();
}
