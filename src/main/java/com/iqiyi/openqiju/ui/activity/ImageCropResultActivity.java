/*
 * Displays the saved crop named by the "avatarSavedPath" extra and uploads it as soon as the
 * screen opens. On a successful upload it sets the user's avatar through ContactApi, using the
 * share URL that comes back. The progress dialog opened in onCreate, or again when resending, is
 * dismissed by the success path, the update error path and the upload failure path. On success the
 * local file URI is stored as the avatar and the activity finishes with RESULT_OK. On either
 * failure the bottom resend bar appears, and tapping it repeats the upload with the same file.
 */
package com.iqiyi.openqiju.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.iqiyi.cloud.upload.client.CloudUploader;
import com.iqiyi.cloud.upload.client.UploadResult;
import com.iqiyi.upload.model.CommonUploadData;
import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.api.ContactApi;
import com.iqiyi.openqiju.image.ImageLoaderHelper;
import com.iqiyi.openqiju.prefs.UserPrefs;
import com.iqiyi.openqiju.m.FileUploader;
import com.iqiyi.openqiju.model.UserInfo;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.ui.activity.base.BaseActivity;
import com.iqiyi.openqiju.ui.dialog.BaseProgressDialog;
import com.iqiyi.openqiju.ui.dialog.ConfirmDialog;
import com.iqiyi.openqiju.ui.widget.toast.ToastManager;
import com.iqiyi.openqiju.utils.LogUtil;
import com.iqiyi.openqiju.utils.ShareUtils;
import com.iqiyi.openqiju.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

public class ImageCropResultActivity extends BaseActivity implements View.OnClickListener {

    private ImageView mImageView;
    private BaseProgressDialog mProgressDialog = null;
    /**
     * Path of the saved crop, kept so that resending can upload the same file again.
     */
    private String mFilePath;
    /**
     * Bottom bar that holds the resend button; it is shown after a failure and hidden while a
     * retry runs.
     */
    private LinearLayout mLLBottom;
    private TextView mTvResend;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_crop_result);

        mImageView = findViewById(R.id.iv_showImage);
        mLLBottom = findViewById(R.id.ll_bottom);
        mTvResend = findViewById(R.id.tv_resend);
        mTvResend.setOnClickListener(this);

        mFilePath = getIntent().getStringExtra("avatarSavedPath");
        ImageLoaderHelper.displayImage(mImageView, "file://" + mFilePath);

        // The dialog is opened before the upload starts, and each upload or update callback except
        // onProgress dismisses it.
        mProgressDialog = BaseProgressDialog.show(this, null, getString(R.string.qiju_hint_uploading), false);
        uploadFile(mFilePath);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Builds a one-item list with a single image CommonUploadData for filePath, wraps it in a
     * FileUploader together with the callbacks below, and starts it. filePath is final so the
     * nested callbacks can store it as the avatar.
     */
    private void uploadFile(final String filePath) {
        List<CommonUploadData> dataList = new ArrayList<CommonUploadData>();

        CommonUploadData uploadData = new CommonUploadData();
        uploadData.setFilePath(filePath);
        uploadData.setBizId("qiju_pro");
        uploadData.setAuthToken("YOUR_AUTH_TOKEN");
        uploadData.setShareExpire(0L);
        uploadData.setShareTarget("");
        uploadData.setShareType("external");
        uploadData.setUploadType(CloudUploader.FileType.UPLOAD_FILE_TYPE_IMAGE);
        dataList.add(uploadData);

        FileUploader uploader = new FileUploader("YOUR_AUTH_TOKEN", 0, dataList, new FileUploader.UploadCallback() {
            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onSuccess(List<UploadResult> resultList) {
                LogUtil.logDebug("ImageCropResultActivity", "upload image compelete ");
                // Only the first result is read, since exactly one item was queued. The update
                // call also sends the current user's id and auth cookie.
                ContactApi.updateAvatar(ImageCropResultActivity.this, QijuApp.getUserInfo()
                                .getUserId(), QijuApp.getUserInfo().getAuthCookie(),
                        resultList.get(0).getShareUrl(), new UIUtils.UIResponseCallback2() {
                            @Override
                            public void uiCallback(Context context, Object data) {
                                onAvatarUpdated(context, (UserInfo) data);
                            }

                            public void onAvatarUpdated(Context context, UserInfo data) {
                                if (mProgressDialog != null) {
                                    mProgressDialog.dismiss();
                                }
                                // The local file URI, not the uploaded share URL, is stored as the
                                // avatar in both the in-memory user info and the prefs.
                                QijuApp.getUserInfo().setAvatar("file://" + filePath);
                                UserPrefs.saveAvatar(QijuApp.getAppContext(), "file://" + filePath);
                                ToastManager.show(ImageCropResultActivity.this.getResources()
                                       .getString(R.string.qiju_hint_modify_avatar_success), Toast.LENGTH_LONG);
                                // ImageCropActivity receives this RESULT_OK under
                                // REQUEST_TYPE_CROP and finishes too, returning to its own caller.
                                setResult(RESULT_OK);
                                finish();
                            }

                            @Override
                            public void uiCallbackError(Context context, String errCode, String errorMsg) {
                                if (mProgressDialog != null) {
                                    mProgressDialog.dismiss();
                                }
                                showResendView(true);
                                // handleUploadError returns true when it has handled the code
                                // itself. Only otherwise is a toast shown, with errorMsg or the
                                // default text when errorMsg is null or empty.
                                if (!ShareUtils.handleUploadError(context, errCode)) {
                                    ToastManager.show(TextUtils.isEmpty(errorMsg) ?
                                                    ImageCropResultActivity.this.getResources()
                                           .getString(R.string.qiju_hint_upload_avatar_fail_dialog_desc) : errorMsg,
                                            Toast.LENGTH_LONG
                                    );
                                }
                            }
                        }
                );


            }

            @Override
            public void onFailure() {
                LogUtil.logDebug("ImageCropResultActivity", "upload image failed ");
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                showResendView(true);
                // The failure dialog cannot be cancelled by the back button, and its single
                // confirm button only closes it; the resend bar stays visible.
                ConfirmDialog.ConfirmDialogBuilder confirmDialogBuilder = new ConfirmDialog.ConfirmDialogBuilder(
                        ImageCropResultActivity.this);
                confirmDialogBuilder
                        .setTitle(ImageCropResultActivity.this.getResources()
                                .getString(R.string.qiju_hint_rename_fail_dialog_title)).setMessage(
                        getResources()
                                .getString(R.string.qiju_hint_upload_avatar_fail_dialog_desc))
                        .setCancelable(false)
                        .setItems(
                                new String[]{
                                        ImageCropResultActivity.this
                                                .getResources()
                                                .getString(R.string.qiju_hint_confirm)},
                                new DialogInterface.OnClickListener[]{new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                }});
                confirmDialogBuilder.create().show();
            }
        });
        uploader.start();
    }

    @Override
    public void onClick(View view) {
        int vId = view.getId();
        if (vId == R.id.tv_resend) {
            // The bar is hidden before retrying so it cannot be tapped again during the upload,
            // and a new dialog replaces the old field value.
            showResendView(false);
            mProgressDialog = BaseProgressDialog.show(this, null, "正在上传...", false);
            uploadFile(mFilePath);
        }
    }

    private void showResendView(boolean isShow) {
        int vis = isShow ? View.VISIBLE : View.GONE;
        mLLBottom.setVisibility(vis);
    }

    /**
     * Supplies the request tag list that BaseActivity asks for, here just the single tag
     * "modifyAvatar".
     */
    @Override
    protected List<String> getCancelledRequestTag() {
        List<String> requestTagList = new ArrayList<String>();
        requestTagList.add("modifyAvatar");
        return requestTagList;
    }
}
