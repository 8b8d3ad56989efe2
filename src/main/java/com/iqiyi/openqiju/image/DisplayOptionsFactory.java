/*
 * Builds Universal Image Loader options that render through the local RoundedBitmapDisplayer, so
 * each loaded bitmap is shown as an oval cut from its centered square, with a caller-chosen
 * placeholder for loading, empty URI and failure.
 */
package com.iqiyi.openqiju.image;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import android.graphics.drawable.Drawable;

public class DisplayOptionsFactory {
    /**
     * Both factories set the same chain and differ only in how the placeholder is given and in the
     * cacheInMemory and cacheOnDisk flags, true here and false in the resource variant.
     */
    public static DisplayImageOptions createRoundedOptionsForDrawable(Drawable defaultDrawable) {

        return new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(0))
                .showImageOnLoading(defaultDrawable)
                .showImageForEmptyUri(defaultDrawable)
                .showImageOnFail(defaultDrawable)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .resetViewBeforeLoading(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .considerExifParams(true)
                .build();
    }

    public static DisplayImageOptions createRoundedOptionsForResource(int drawableId) {

        // Each call builds a new options object that is not kept anywhere.
        return new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(0))
                .showImageOnLoading(drawableId)
                .showImageForEmptyUri(drawableId)
                .showImageOnFail(drawableId)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheInMemory(false)
                .cacheOnDisk(false)
                .resetViewBeforeLoading(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .considerExifParams(true)
                .build();
    }
}
