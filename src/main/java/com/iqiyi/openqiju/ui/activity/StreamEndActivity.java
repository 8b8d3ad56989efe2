/*
 * Full-screen screen shown when a stream ends. It reads the duration and thumbnail URL from the
 * intent, shows the formatted duration, and loads the thumbnail through ImageLoaderHelper as the
 * background. The order in onCreate matters: setupWindow sets the content view, readIntentExtras
 * fills the fields, and only then can bindViews find views and use the values. The back button
 * only finishes the activity.
 */
package com.iqiyi.openqiju.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.image.ImageLoaderHelper;
import com.iqiyi.openqiju.utils.BlurUtils;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class StreamEndActivity extends Activity {

    private String thumbnailUrl = "";
    private String duration = "";

    TextView durationView;
    SimpleDraweeView backgroundView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupWindow();
        readIntentExtras();
        bindViews();
        Button btnBack = (Button) findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void setupWindow() {
        // Android requires requestWindowFeature to be called before setContentView, which is why
        // setContentView is placed at the end of this method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_stream_end);
    }

    private void readIntentExtras() {
        final Intent intent = getIntent();
        // getStringExtra returns null for a missing extra, which replaces the empty-string
        // defaults of these fields.
        duration = intent.getStringExtra("duration");
        thumbnailUrl = intent.getStringExtra("thumbnail");
    }

    private void bindViews() {

        durationView = (TextView) findViewById(R.id.tv_stream_duration);
        durationView.setText(String.format(getResources().getString(R.string.pgc_stream_duration), duration));

        backgroundView = (SimpleDraweeView) findViewById(R.id.sdv_background);

        // Only onLoadingComplete acts. On failure or cancellation the background stays as laid
        // out.
        ImageLoaderHelper.loadImage(thumbnailUrl, new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (loadedImage != null) {
                    // The loaded bitmap is passed to BlurUtils.blur with 10, and that same bitmap
                    // object is then set as the background.
                    BlurUtils.blur(loadedImage, 10);
                    backgroundView.setImageBitmap(loadedImage);
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
    }
}
