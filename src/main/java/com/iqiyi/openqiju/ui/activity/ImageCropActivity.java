/*
 * Lets the user crop an image whose file path arrives in the "imagePath" extra, optionally screens
 * the crop with an on-device two-label classifier, then writes it as a PNG on a background thread.
 * onClick drives the flow: it shows a progress dialog, takes the cropped bitmap, rotates it by its
 * EXIF orientation for the check only, and hands the unrotated crop to saveImage. After saving, a
 * crop type of 300 updates the avatar and finishes, while any other type opens
 * ImageCropResultActivity and waits for it. The classifier is kept in mTfLite so onDestroy can
 * close it, and onActivityResult passes an OK result from the result screen back to this
 * activity's caller.
 */
package com.iqiyi.openqiju.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.manager.AvatarManager;
import com.iqiyi.openqiju.manager.StorageManager;
import com.iqiyi.openqiju.prefs.UserPrefs;
import com.iqiyi.openqiju.ui.activity.base.BaseActivity;
import com.iqiyi.openqiju.ui.dialog.BaseProgressDialog;
import com.iqiyi.openqiju.ui.widget.imagecrop.CropPhotoView;
import com.iqiyi.openqiju.ui.widget.toast.ToastManager;
import com.iqiyi.openqiju.utils.BlurUtils;
import com.iqiyi.openqiju.utils.LogUtil;
import com.iqiyi.openqiju.utils.ShareUtils;
import com.model.api.Classifier;

import java.io.File;
import java.util.List;
import java.util.UUID;

public class ImageCropActivity extends BaseActivity implements View.OnClickListener {

    private static final String SUB_TAG = "ImageCropActivity";

    /**
     * Request code for launching ImageCropResultActivity; onActivityResult only acts when this
     * code comes back with RESULT_OK, and then finishes this screen as well.
     */
    public static final int REQUEST_TYPE_CROP = 0x65;

    private CropPhotoView mZoomView;
    private String mPath;
    private String mSavedPath;
    private BaseProgressDialog mProgressDialog;
    private Classifier mTfLite;

    private final int TFL_IMAGE_X = 224;
    private final int TFL_IMAGE_Y = 224;
    /**
     * A crop is rejected when the classifier's second score is strictly above this value, so 0.41
     * blocks the save while 0.4 lets it through.
     */
    private final float NSFW_THRESHOLD = 0.4f;
    /**
     * Crop type, read from the "cropType" extra with 301 as the default when the extra is missing;
     * saveImage treats 300 specially and sends every other value on to the result screen.
     */
    private int mType = 301;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_crop);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mTfLite is only built when the check is enabled and the API level allows it, so it can
        // still be null here.
        if (mTfLite != null) {
            mTfLite.close();
        }
    }

    private void initViews() {
        TextView tvCancel = findViewById(R.id.tv_cancel);
        TextView tvComplete = findViewById(R.id.tv_complete);
        mZoomView = findViewById(R.id.zoom_drawee_view);

        mPath = getIntent().getStringExtra("imagePath");
        mType = getIntent().getIntExtra("cropType", 301);
        LogUtil.logDebug(SUB_TAG, "Image Path to crop : mPath = " + mPath);
        // mPath is a plain file system path, so the file scheme is prepended to make it a URI.
        mZoomView.setPhotoUri(Uri.parse("file://" + mPath));

        tvCancel.setOnClickListener(this);
        tvComplete.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int vId = view.getId();
        if (vId == R.id.tv_cancel) {
            finish();
        } else if (vId
                == R.id.tv_complete) {
            // Every branch below ends by dismissing this dialog, either directly or inside
            // saveImage.
            mProgressDialog = BaseProgressDialog
                    .show(this, null,
                            getString(R.string.qiju_hint_loading), false);
            // This unrotated crop is the bitmap that gets saved; the rotated version exists only
            // as classifier input.
            Bitmap bitmap = mZoomView.getCroppedBitmap();
            // rotate according to the exif orientation before the nsfw check
            int orientation = BlurUtils.readOrientation(new File(mPath).getAbsolutePath());
            // An orientation of 0 means no rotation, and the same bitmap object is reused rather
            // than copied.
            Bitmap rotatedBitmap = orientation != 0 ? BlurUtils.rotateBitmap(bitmap, orientation) : bitmap;

            // The check runs only when the app-wide flag is on and the device is at API 19 or
            // higher; otherwise the crop is saved straight away.
            if (QijuApp.isNsfwCheckEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // The classifier is built before the model path is checked, so mTfLite exists even
                // on the early return and onDestroy still closes it.
                mTfLite = new Classifier.Builder(this)
                        .setLabelSize(2)
                        .setReverseOrder(false)
                        .setInputSize(TFL_IMAGE_X, TFL_IMAGE_Y)
                        .setNormalization(104.0f, 117.0f, 123.0f)
                        .setColorMode(602)
                        .build();
                // With no model path the check cannot run, so the crop is saved as when it is off.
                String modelPath = UserPrefs.getModelPath(this);
                if (TextUtils.isEmpty(modelPath)) {
                    saveImage(bitmap);
                    return;
                }
                mTfLite.loadModel(modelPath);
                // A mutable ARGB_8888 copy is scaled without filtering to 224x224, the same size
                // passed to setInputSize.
                final Bitmap dupBitmap = rotatedBitmap.copy(Bitmap.Config.ARGB_8888, true);
                final Bitmap tflBitmap = Bitmap.createScaledBitmap(dupBitmap, TFL_IMAGE_X, TFL_IMAGE_Y, false);

                List<Float> result = mTfLite.recognize(tflBitmap);
                // At least two scores are needed, because index 1 is read as the rejection score.
                // With fewer, the dialog closes, nothing is saved and the user stays on this
                // screen.
                if (result.size() > 1) {
                    LogUtil.logDebug(SUB_TAG, "Avatar nsfw probability: " + result.get(1));
                    if (result.get(1) > NSFW_THRESHOLD) {
                        mProgressDialog.dismiss();
                        ToastManager.show(getString(R.string.qiju_hint_picture_nsfw), Toast.LENGTH_LONG);
                    } else {
                        saveImage(bitmap);
                    }
                } else {
                    mProgressDialog.dismiss();
                }
            } else {
                saveImage(bitmap);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == REQUEST_TYPE_CROP) {
            setResult(RESULT_OK);
            finish();
        }
    }


    /**
     * Saves on a new thread to a file named userId_usericon_UUID.png in the storage save
     * directory. mSavedPath is set before the write so the UI callback can use it. Only after a
     * successful write does it switch to the UI thread to continue.
     */
    private void saveImage(final Bitmap bitmap) {
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                String fileDir = StorageManager.getInstance().getSaveDir();
                final String fileName = String
                        .format("%s_usericon_%s.png", QijuApp.getUserInfo()
                                .getUserId(), UUID
                                .randomUUID().toString());
                mSavedPath = fileDir + File.separator + fileName;
                if (!ShareUtils.saveBitmap(fileDir, bitmap, fileName, 1, true)) {
                    ToastManager.show(getString(
                            R.string.qiju_hint_save_to_sdcard_failed),
                            Toast.LENGTH_SHORT);
                    mProgressDialog.dismiss();
                } else {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            mProgressDialog.dismiss();
                            // Type 300 registers the saved path with AvatarManager and returns
                            // RESULT_OK at once. Any other type passes the path and type to
                            // ImageCropResultActivity under REQUEST_TYPE_CROP.
                            if (mType == 300) {
                                AvatarManager.getInstance().updateAvatarPath(mSavedPath);
                                setResult(RESULT_OK);
                                finish();
                            } else {
                                Intent intent = new Intent();
                                intent.putExtra("avatarSavedPath", mSavedPath);
                                intent.setClass(ImageCropActivity.this, ImageCropResultActivity.class);
                                intent.putExtra("cropType", mType);
                                startActivityForResult(intent, REQUEST_TYPE_CROP);
                            }
                        }
                    });
                }
            }
        });
        thread.start();
    }
}
