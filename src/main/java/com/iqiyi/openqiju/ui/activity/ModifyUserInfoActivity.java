/*
 * Lets the user set a nickname and avatar, or skip through the title-bar menu. Tapping the avatar
 * opens image selection. A cropped image reaches onImageCrop through AvatarManager, registered in
 * onCreate and removed in onDestroy under the same key; it stores the path in mFilePath and
 * enables confirm. doConfirm uploads the image first if one was chosen, then updates the full
 * profile or only the avatar, depending on whether the nickname field is empty. With no image it
 * sends the profile with an empty avatar URL. On success the cached QijuApp user info is updated
 * and the screen finishes.
 */
package com.iqiyi.openqiju.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.iqiyi.cloud.upload.client.UploadResult;
import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.api.ContactApi;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.image.ImageLoaderHelper;
import com.iqiyi.openqiju.prefs.UserPrefs;
import com.iqiyi.openqiju.listener.ImageCropResultListener;
import com.iqiyi.openqiju.m.FileUploader;
import com.iqiyi.openqiju.manager.AvatarManager;
import com.iqiyi.openqiju.manager.StorageManager;
import com.iqiyi.openqiju.model.UserInfo;
import com.iqiyi.openqiju.ui.activity.base.BaseActivity;
import com.iqiyi.openqiju.ui.dialog.BaseProgressDialog;
import com.iqiyi.openqiju.ui.dialog.ConfirmDialog;
import com.iqiyi.openqiju.ui.widget.toast.ToastManager;
import com.iqiyi.openqiju.utils.LogUtil;
import com.iqiyi.openqiju.utils.ShareUtils;
import com.iqiyi.openqiju.utils.UIUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ModifyUserInfoActivity extends BaseActivity implements View.OnClickListener, ImageCropResultListener {
    private static final String TAG = "ModifyUserInfoActivity";

    public static final int REQUEST_TYPE_CROP = 101;

    private ImageView mIvAvatar;
    private EditText mNickName;
    private Button mConfirm;

    /**
     * Empty until onImageCrop sets it; its emptiness decides whether doConfirm uploads and keeps
     * confirm enabled even with no nickname text.
     */
    private String mFilePath = "";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_user_info);

        final TextView tvMenu = (TextView) findViewById(R.id.tv_menu);
        final TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        mIvAvatar = (ImageView) findViewById(R.id.iv_icon);
        mNickName = (EditText) findViewById(R.id.et_input_nickname);
        mConfirm = (Button) findViewById(R.id.btn_confirm);

        tvTitle.setText(getString(R.string.qiju_hint_title_modify_user_info));
        tvMenu.setText(getResources().getString(R.string.qiju_hint_skip));
        tvMenu.setEnabled(true);

        tvMenu.setOnClickListener(this);
        mIvAvatar.setOnClickListener(this);
        mConfirm.setOnClickListener(this);
        mNickName.addTextChangedListener(mTextWatcher);

        // The key string must match the one passed to removeListener in onDestroy, or this
        // activity stays registered after it is destroyed.
        AvatarManager.getInstance().addListener("ModifyUserInfoActivity", this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AvatarManager.getInstance().removeListener("ModifyUserInfoActivity");
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {

            case R.id.iv_icon:
                UIUtils.hideSoftInput(ModifyUserInfoActivity.this);

                // Hides the keyboard first, then opens image selection with the new-user-modify
                // mode, so the crop result is routed back to this screen's onImageCrop.
                ShareUtils.selectImage(ModifyUserInfoActivity.this, MultiImageSelectActivity.MULTI_IMAGE_SELECT_TYPE_NEW_USER_MODIFY);
                break;
            case R.id.btn_confirm:

                doConfirm();
                break;
            case R.id.tv_menu:
                // Skip closes the screen without sending anything, even if an image was already
                // cropped.
                UIUtils.hideSoftInput(ModifyUserInfoActivity.this);
                finish();
                break;
            default:
                break;
        }
    }


    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        LogUtil.log(TAG, "ModifyUserInfoActivity onActivityResult requestCode = " + requestCode);
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored before any request code is checked.
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            // Request code 1 expects a camera capture at a fixed name in the image directory, with
            // a suffix from ShareUtils. If the file is missing, nothing happens. Otherwise the
            // crop screen is started with startActivity, so its result does not come back through
            // this method.
            case 1:
                final String fileName = String.format("user_avatar_camera_capture_result_image_%s.jpg",
                    ShareUtils.getCaptureFileSuffix());
                final File captureFile = new File(StorageManager.getInstance().getImageDir() + File.separator + fileName);
                if (captureFile.exists()) {
                    Intent intent = new Intent(ModifyUserInfoActivity.this, ImageCropActivity.class);
                    intent.putExtra("imagePath", captureFile.getAbsolutePath());
                    intent.putExtra("cropType", 300);
                    startActivity(intent);
                }

                break;
        }
    }

    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count,
            final int after) {

        }

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before,
            final int count) {

            // Confirm is enabled when the nickname has text or an image is chosen; for example,
            // clearing the text after cropping leaves it enabled.
            mConfirm.setEnabled(s.length() > 0 || !TextUtils.isEmpty(mFilePath));
        }

        @Override
        public void afterTextChanged(final Editable s) {

        }
    };

    /**
     * Without a chosen image the profile is sent at once with an empty avatar URL; with one, the
     * upload must finish first so its share URL can be sent.
     */
    private void doConfirm() {
        if (TextUtils.isEmpty(mFilePath)) {
            changeProfile("");
        } else {
            final BaseProgressDialog progressDialog = BaseProgressDialog.show(ModifyUserInfoActivity.this, null,
                getString(R.string.qiju_hint_uploading), false);
            ShareUtils.uploadFile(mFilePath, new FileUploader.UploadCallback() {
                @Override
                public void onSuccess(List<UploadResult> list) {

                    progressDialog.dismiss();

                    if (TextUtils.isEmpty(mNickName.getText())) {
                        // Only the first upload result is used. An empty nickname field updates
                        // just the avatar, otherwise the nickname and avatar URL go together
                        // through changeProfile.
                        modifyAvatar(list.get(0).getShareUrl());
                    } else {
                        changeProfile(list.get(0).getShareUrl());
                    }
                }

                @Override
                public void onFailure() {

                    // On upload failure the progress dialog is closed and a non-cancelable dialog
                    // with one confirm button is shown; mFilePath is kept, so confirming again
                    // retries the upload.
                    progressDialog.dismiss();
                    new ConfirmDialog.ConfirmDialogBuilder(ModifyUserInfoActivity.this)
                            .setTitle(ModifyUserInfoActivity.this.getResources().getString(R.string.qiju_hint_rename_fail_dialog_title))
                            .setMessage(ModifyUserInfoActivity.this.getResources().getString(R.string.qiju_hint_upload_avatar_fail_dialog_desc))
                            .setCancelable(false)
                            .setItems(new String[]{
                                            ModifyUserInfoActivity.this.getResources().getString(R.string.qiju_hint_confirm),},

                                    new DialogInterface.OnClickListener[]{
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(final DialogInterface dialog, final int which) {

                                                    dialog.cancel();
                                                }
                                            },})
                            .create().show();
                }

                @Override
                public void onProgress(int i) {

                }
            });
        }
    }

    private void changeProfile(String strUrl) {
        UserInfo userInfo = QijuApp.getUserInfo();
        final BaseProgressDialog progressDialog = BaseProgressDialog.show(ModifyUserInfoActivity.this, null,
                getString(R.string.qiju_hint_loading), false);
        // Sends the current nickname text and strUrl with the user's id and token; strUrl is empty
        // when no image was chosen.
        ContactApi.changeProfile(this, mNickName.getText().toString(), strUrl, userInfo.getUserId(), userInfo.getToken(), new UIUtils.UIResponseCallback2<UserInfo>() {
            @Override
            public void uiCallback(final Context context, final UserInfo result) {

                progressDialog.dismiss();
                final UserInfo userInfo = QijuApp.getUserInfo();
                userInfo.setNickname(result.getNickname());
                if (!TextUtils.isEmpty(mFilePath)) {
                    userInfo.setAvatar("file://" + mFilePath);
                    UserPrefs.saveAvatarUrl(QijuApp.getContext(), "file://" + mFilePath);
                }
                QijuApp.setUserInfo(userInfo);
                ToastManager.show(getString(R.string.qiju_hint_setting_success), Toast.LENGTH_SHORT);
                finish();
            }

            @Override
            public void uiCallbackError(final Context context, final String errorCode, final String errorMsg) {

                progressDialog.dismiss();
                // "NETWORK001" gets the network-error message, any other code gets the generic
                // retry message, and the keyboard is reopened on the nickname field so the user
                // can edit and resend.
                if ("NETWORK001".equals(errorCode)) {
                    ToastManager.show(getString(R.string.qiju_hint_network_error), Toast.LENGTH_SHORT);
                } else {
                    ToastManager.show(getString(R.string.qiju_hint_error_try_later), Toast.LENGTH_SHORT);
                }
                UIUtils.showSoftInput(context, mNickName);
            }
        });
    }

    /**
     * Used only when an image was uploaded and the nickname field is empty, so only the avatar URL
     * is sent.
     */
    private void modifyAvatar(String strUrl) {
        final BaseProgressDialog progressDialog = BaseProgressDialog.show(ModifyUserInfoActivity.this, null,
                getString(R.string.qiju_hint_loading), false);

        ContactApi.modifyAvatar(this, QijuApp.getUserInfo().getUserId(), QijuApp.getUserInfo().getToken(), strUrl, new UIUtils.UIResponseCallback2<UserInfo>() {
            @Override
            public void uiCallback(final Context context, final UserInfo result) {

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // As in changeProfile, the cached and saved avatar point at the local cropped
                // file, not the uploaded URL.
                QijuApp.getUserInfo().setAvatar("file://" + mFilePath);
                UserPrefs.saveAvatarUrl(QijuApp.getContext(), "file://" + mFilePath);
                ToastManager.show(getResources().getString(R.string.qiju_hint_setting_success), Toast.LENGTH_LONG);
                // Only this avatar-only path sets RESULT_OK; changeProfile finishes without
                // setting a result.
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void uiCallbackError(final Context context, final String errorCode, final String errorMsg) {

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                // If ShareUtils.handleCommonError does not handle the code, a long toast shows the
                // server message, or the avatar upload failure text when that message is empty.
                if (!ShareUtils.handleCommonError(context, errorCode)) {
                    ToastManager.show(TextUtils.isEmpty(errorMsg) ?
                                    getResources().getString(R.string.qiju_hint_upload_avatar_fail_dialog_desc) : errorMsg,
                            Toast.LENGTH_LONG);
                }
            }
        });
    }

    @Override
    public void onImageCrop(String filePath) {
        LogUtil.log(TAG, "ModifyUserInfoActivity onImageCrop filePath = " + filePath);
        // Stores the path that doConfirm checks, previews the file with a placeholder icon, and
        // enables confirm even if the nickname is empty.
        mFilePath = filePath;
        ImageLoaderHelper.displayImageWithResource(mIvAvatar,
                "file://" + mFilePath, R.mipmap.qiju_modify_user_info_portrait_icon);
        mConfirm.setEnabled(true);
    }

    @Override
    protected List<String> getCancelledRequestTag() {
        // Builds a new list on each call, holding two tags, one named after each of the two
        // ContactApi calls this screen makes.
        List<String> lists = new ArrayList<String>();
        lists.add("changeProfile");
        lists.add("modifyAvatar");
        return lists;
    }
}
