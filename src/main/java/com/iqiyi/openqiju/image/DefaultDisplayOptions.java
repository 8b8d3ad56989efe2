package com.iqiyi.openqiju.image;

import android.graphics.Bitmap;

import com.iqiyi.openqiju.R;

public class DefaultDisplayOptions {

    private static com.f.a.b.c_2 defaultOptions;

    /**
     * Built lazily on first call and then shared by every caller; the check is unsynchronized, so
     * concurrent first calls may each build an instance.
     */
    public static com.f.a.b.c_2 getDefaultOptions() {
        if (defaultOptions == null) {
            defaultOptions = new com.f.a.b.c_2.a_2()
                    .a(Bitmap.Config.RGB_565)
                    .a(R.mipmap.qiju_multi_image_item_default_bg)
                    .b(R.mipmap.qiju_multi_image_item_default_bg)
                    .c(R.mipmap.qiju_multi_image_item_default_bg)
                    .b(true)
                    .c(true)
                    .a(true)
                    .a(com.f.a.b.a.d_2.EXACTLY_STRETCHED)
                    .d(true)
                    .a();
        }
        return defaultOptions;
    }

    /**
     * Built fresh on each call; matches getDefaultOptions except that the flags passed to b and c
     * are false instead of true.
     */
    public static com.f.a.b.c_2 createUncachedOptions() {
        return new com.f.a.b.c_2.a_2()
                .a(Bitmap.Config.RGB_565)
                .a(R.mipmap.qiju_multi_image_item_default_bg)
                .b(R.mipmap.qiju_multi_image_item_default_bg)
                .c(R.mipmap.qiju_multi_image_item_default_bg)
                .b(false)
                .c(false)
                .a(true)
                .a(com.f.a.b.a.d_2.EXACTLY_STRETCHED)
                .d(true)
                .a();
    }
}
