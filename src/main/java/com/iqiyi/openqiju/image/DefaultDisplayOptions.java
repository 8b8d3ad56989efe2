/*
 * Supplies Universal Image Loader display settings that show one placeholder mipmap while loading,
 * for an empty URI and on failure, decode to RGB_565, stretch to the view size and honor EXIF
 * orientation. getDefaultOptions builds one cached instance lazily and shares it, while
 * createUncachedOptions builds a new one on every call.
 */
package com.iqiyi.openqiju.image;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import com.iqiyi.openqiju.R;

public class DefaultDisplayOptions {

    /**
     * Null until the first getDefaultOptions call, then holds the instance returned to every later
     * caller.
     */
    private static DisplayImageOptions defaultOptions;

    public static DisplayImageOptions getDefaultOptions() {
        // Built only when nothing is stored yet, so later calls return the very same object.
        if (defaultOptions == null) {
            // RGB_565 stores two bytes per pixel and drops alpha, halving memory against
            // ARGB_8888.
            defaultOptions = new DisplayImageOptions.Builder()
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .showImageOnLoading(R.mipmap.qiju_multi_image_item_default_bg)
                    .showImageForEmptyUri(R.mipmap.qiju_multi_image_item_default_bg)
                    .showImageOnFail(R.mipmap.qiju_multi_image_item_default_bg)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .resetViewBeforeLoading(true)
                    .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                    .considerExifParams(true)
                    .build();
        }
        return defaultOptions;
    }

    /**
     * Built fresh on each call; matches getDefaultOptions except that the cacheInMemory and cacheOnDisk flags
     * are false instead of true.
     */
    public static DisplayImageOptions createUncachedOptions() {
        return new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .showImageOnLoading(R.mipmap.qiju_multi_image_item_default_bg)
                .showImageForEmptyUri(R.mipmap.qiju_multi_image_item_default_bg)
                .showImageOnFail(R.mipmap.qiju_multi_image_item_default_bg)
                .cacheInMemory(false)
                .cacheOnDisk(false)
                .resetViewBeforeLoading(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .considerExifParams(true)
                .build();
    }
}
