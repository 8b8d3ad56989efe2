/*
 * Static shortcuts that hand a link or URI, a target ImageView and an options set to the shared
 * ImageLoader. The rounded variants get their options from DisplayOptionsFactory and pass them to
 * displayImageWithOptions; displayUri uses the shared cached defaults and displayImage the
 * uncached ones from DefaultDisplayOptions.
 */
package com.iqiyi.openqiju.image;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class ImageLoaderHelper {

    public static void displayImageWithDrawable(ImageView imageView, String resourceLink, Drawable defaultDrawable) {
        // A new rounded options object is built on every call, with the given Drawable as
        // placeholder.
        displayImageWithOptions(imageView, resourceLink, DisplayOptionsFactory.createRoundedOptionsForDrawable(defaultDrawable));
    }

    public static void displayImageWithResource(ImageView imageView, String resourceLink, int defaultResId) {
        displayImageWithOptions(imageView, resourceLink, DisplayOptionsFactory.createRoundedOptionsForResource(defaultResId));
    }

    public static void displayImageWithOptions(ImageView imageView, String resourceLink, DisplayImageOptions options) {
        // Every helper here delegates to the singleton returned by ImageLoader.getInstance(), which must be set up
        // before any call.
        ImageLoader.getInstance().displayImage(resourceLink, imageView, options);
    }

    public static void loadImage(String resourceLink, ImageLoadingListener loadListener) {
        // Decodes without any ImageView, so the bitmap reaches the caller only through the
        // listener callbacks.
        ImageLoader.getInstance().loadImage(resourceLink, loadListener);
    }

    public static void displayUri(ImageView imageView, Uri uri) {
        // uri.toString() is called directly, so a null uri throws NullPointerException here.
        ImageLoader.getInstance().displayImage(uri.toString(), imageView, DefaultDisplayOptions.getDefaultOptions());
    }

    public static void displayImage(ImageView imageView, String path) {
        // With caching off, showing the same path again reloads it instead of reading memory or
        // disk cache.
        ImageLoader.getInstance().displayImage(path, imageView, DefaultDisplayOptions.createUncachedOptions());
    }

    public static void displayImageWithOptionsAndListener(ImageView imageView, String imageupLoadUrl, DisplayImageOptions options, ImageLoadingListener listener) {
        // Same as displayImageWithOptions, but the listener also hears of start, completion,
        // failure and cancellation.
        ImageLoader.getInstance().displayImage(imageupLoadUrl, imageView, options, listener);
    }
}
