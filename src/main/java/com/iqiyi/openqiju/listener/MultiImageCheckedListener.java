/*
 * Callback fired when an ImageItem's checked state changes during multi-image selection.
 */
package com.iqiyi.openqiju.listener;

import com.iqiyi.openqiju.image2.ImageItem;

public interface MultiImageCheckedListener {
    public void onCheckChanged(ImageItem imageItem);
}
