package com.iqiyi.openqiju.ui.widget.quicksidebar.listener;

/**
 * Told which letter of the side bar is under the finger.
 */
public interface QuickSideBarTouchListener {
    /**
     * y is the touch position in the side bar's own coordinates.
     */
    void onLetterChanged(String letter, int position, float y);

    /**
     * true on finger down, false on up or cancel.
     */
    void onLetterTouching(boolean touching);
}
