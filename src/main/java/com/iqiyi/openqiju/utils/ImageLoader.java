/*
 * Fetches and decodes a remote image through Fresco's image pipeline and hands the caller a
 * private copy of the bitmap. A decoded result is copied on the pipeline's delivery thread and
 * passed to a single background thread. From there it is posted to the main looper, where
 * onSuccess runs. Failure and cancellation are reported directly on the pipeline's delivery
 * thread, not the main thread.
 */
package com.iqiyi.openqiju.utils;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 加载远程图片
 */
public class ImageLoader {

    /**
     * Created lazily on the first getInstance call, with no locking.
     */
    private static ImageLoader instance;
    private ExecutorService executor;

    public interface ImageLoadCallback<T> {

        void onSuccess(Uri uri, T entry);

        void onFailure(Uri uri, Throwable throwable);

        void onCancel(Uri uri);

    }

    public ImageLoader() {
        // One worker thread, so successful deliveries queue in submission order.
        executor = Executors.newSingleThreadExecutor();
    }

    public static ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    public final void loadBitmap(String url, final ImageLoadCallback<Bitmap> callback) {
        // A null or empty url returns without calling any callback method.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        try {
            fetchBitmap(Uri.parse(url), callback);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onFailure(Uri.parse(url), e);
        }
    }

    private void fetchBitmap(final Uri uri, final ImageLoadCallback<Bitmap> callback) {
        ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(uri)
                .build();
        DataSource<CloseableReference<CloseableImage>> dataSource = ImagePipelineFactory.getInstance()
                .getImagePipeline().fetchDecodedImage(imageRequest, null);

        // CallerThreadExecutor runs these callbacks on whichever thread the data source completes
        // on.
        dataSource.subscribe(new BaseBitmapDataSubscriber() {

            @Override
            public void onNewResultImpl(Bitmap bitmap) {
                if (callback == null) {
                    return;
                }
                if (bitmap != null && !bitmap.isRecycled()) {
                    // The pipeline's bitmap is only valid during this callback, so a copy with the
                    // same config and mutability is made before another thread uses it. A null
                    // copy is silently dropped.
                    final Bitmap copy = bitmap.copy(bitmap.getConfig(), bitmap.isMutable());
                    submitTask(new Callable() {
                        @Override
                        public Bitmap call() {
                            if (copy != null && !copy.isRecycled()) {
                                deliverResult(copy, uri, callback);
                            }
                            return copy;
                        }
                    });
                }
            }

            @Override
            public void onCancellation(DataSource<CloseableReference<CloseableImage>> dataSource) {
                super.onCancellation(dataSource);
                // image pipeline执行取消，通知回调
                if (callback == null) {
                    return;
                }
                callback.onCancel(uri);
            }

            @Override
            public void onFailureImpl(DataSource dataSource) {
                if (callback == null) {
                    return;
                }
                // The failure cause may stay null, and onFailure receives it as is.
                Throwable exception = null;
                if (dataSource != null) {
                    exception = dataSource.getFailureCause();
                }
                callback.onFailure(uri, exception);
            }
        }, CallerThreadExecutor.getInstance());
    }

    private  <T> Future<T> submitTask(Callable<T> task) {
        return executor.submit(task);
    }

    private <T> void deliverResult(final T result, final Uri uri, final ImageLoadCallback<T> callback) {
        // Posting to the main looper makes onSuccess run on the UI thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(uri, result);
            }
        });
    }
}
