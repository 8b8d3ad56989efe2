package com.iqiyi.openqiju.image;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public class DisplayOptionsFactory {
    /**
     * Both factories set the same chain and differ only in how the placeholder is given and in the
     * two boolean flags passed to b and c, true here and false in the resource variant.
     */
    public static com.f.a.b.c_2 createRoundedOptionsForDrawable(Drawable defaultDrawable) {

        return new com.f.a.b.c_2.a_2()
                .a(new RoundedBitmapDisplayer(0))
                .a(defaultDrawable)
                .b(defaultDrawable)
                .c(defaultDrawable)
                .a(Bitmap.Config.RGB_565)
                .b(true)
                .c(true)
                .a(true)
                .a(com.f.a.b.a.d_2.EXACTLY)
                .d(true)
                .a();
    }

    /**
     * Radius 0 means RoundedDrawable crops nothing extra from the centered square before drawing
     * it as an ellipse.
     */
    public static com.f.a.b.c_2 createRoundedOptionsForResource(int drawableId) {

        return new com.f.a.b.c_2.a_2()
                .a(new RoundedBitmapDisplayer(0))
                .a(drawableId)
                .b(drawableId)
                .c(drawableId)
                .a(Bitmap.Config.RGB_565)
                .b(false)
                .c(false)
                .a(true)
                .a(com.f.a.b.a.d_2.EXACTLY)
                .d(true)
                .a();
    }
}
