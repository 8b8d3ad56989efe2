package com.iqiyi.openqiju.image;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

public class ImageLoaderHelper {

    public static void displayImageWithDrawable(ImageView imageView, String resourceLink, Drawable defaultDrawable) {
        displayImageWithOptions(imageView, resourceLink, DisplayOptionsFactory.createRoundedOptionsForDrawable(defaultDrawable));
    }

    public static void displayImageWithResource(ImageView imageView, String resourceLink, int defaultResId) {
        displayImageWithOptions(imageView, resourceLink, DisplayOptionsFactory.createRoundedOptionsForResource(defaultResId));
    }

    public static void displayImageWithOptions(ImageView imageView, String resourceLink, com.f.a.b.c_2 options) {
        // Every helper here delegates to the singleton returned by d_2.a(), which must be set up
        // before any call.
        com.f.a.b.d_2.a().a(resourceLink, imageView, options);
    }

    public static void loadImage(String resourceLink, com.f.a.b.f.a_2 loadListener) {
        com.f.a.b.d_2.a().a(resourceLink, loadListener);
    }

    /**
     * uri must not be null, because toString is called on it directly.
     */
    public static void displayUri(ImageView imageView, Uri uri) {
        com.f.a.b.d_2.a().a(uri.toString(), imageView, DefaultDisplayOptions.getDefaultOptions());
    }

    /**
     * Uses a new options object per call rather than the shared default options.
     */
    public static void displayImage(ImageView imageView, String path) {
        com.f.a.b.d_2.a().a(path, imageView, DefaultDisplayOptions.createUncachedOptions());
    }

    public static void displayImageWithOptionsAndListener(ImageView imageView, String imageupLoadUrl, com.f.a.b.c_2 options, com.f.a.b.f.a_2 listener) {
        com.f.a.b.d_2.a().a(imageupLoadUrl, imageView, options, listener);
    }
}
