/*
 * Callback that delivers the resulting image URL string after an image crop.
 */
package com.iqiyi.openqiju.listener;

public interface ImageCropResultListener {
    public void onImageCrop(String imageUrl);
}
