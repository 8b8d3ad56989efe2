/*
 * Shows the settings screen for the recent-dial list size, contact-name display and push
 * notifications, loading the current values from PrefUtils and saving them only when the menu
 * button is pressed. The menu button stays disabled until the text or a radio choice changes.
 * onResume rechecks whether the system allows notifications and forces the push choice off when it
 * does not; choosing on then shows a dialog leading to the app's system settings page. On save,
 * updateSetting stores the values, tells RecentlyDailNumManager about a changed count, and
 * registers or unregisters push with the server through ContactApi.
 */
package com.iqiyi.openqiju.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.api.ContactApi;
import com.iqiyi.openqiju.manager.RecentlyDailNumManager;
import com.iqiyi.openqiju.manager.VersionController;
import com.iqiyi.openqiju.sharedpreference.PrefUtils;
import com.iqiyi.openqiju.ui.activity.base.BaseActivity;
import com.iqiyi.openqiju.ui.dialog.BaseConfirmDialog;
import com.iqiyi.openqiju.ui.widget.toast.ToastManager;
import com.iqiyi.openqiju.utils.LogUtil;
import com.iqiyi.openqiju.prefs.UserPrefs;
import com.iqiyi.openqiju.utils.PushServiceUtils;
import com.iqiyi.openqiju.utils.UIUtils;

public class SettingActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = "SettingActivity";

    private TextView mMenu;
    private EditText mRecently;
    private RadioButton mContactYes;
    private RadioButton mContactNo;
    private RadioButton mPermissionYes;
    private RadioButton mPermissionNo;
    /**
     * Refreshed by checkPermission on every resume and read by the push radio listener to decide
     * whether on may be chosen.
     */
    private boolean mNotifyPermissionEnable;
    /**
     * Count as loaded in initViews, compared with the edited text on save to decide whether
     * RecentlyDailNumManager is notified.
     */
    private String mOriginalRecentlyNum;
    private boolean mOriginalPushNotifyFlag;
    /**
     * Pending push choice, written by the radio listener and applied only in updateSetting.
     */
    private boolean mCurrentPushNotifyFlag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        initViews();
        UIUtils.showSoftInput(this, mRecently);
    }

    @Override
    protected void onResume() {
        // Runs on each resume, so after the user enables notifications on the app details screen
        // and comes back, choosing on is accepted.
        checkPermission();
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_back:
                UIUtils.closeSoftKeyboard(this);
                finish();
                break;
            case R.id.tv_menu:
                // The only path that writes the count, the contact choice and the chosen push
                // flag.
                updateSetting();
                break;
            case R.id.tv_version_hint:
                VersionController.checkUpdateInfo(this, true);
                break;
            default:
                break;
        }
    }

    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // Keeps save disabled while the field is empty, since updateSetting parses the text as
            // a number.
            mMenu.setEnabled(charSequence.length() > 0);
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    private void initViews() {
        TextView back = (TextView) findViewById(R.id.tv_back);
        TextView title = (TextView) findViewById(R.id.tv_title);
        mMenu = (TextView) findViewById(R.id.tv_menu);
        mRecently = (EditText) findViewById(R.id.et_recently);
        RadioGroup rgContacts = (RadioGroup) findViewById(R.id.rg_contacts);
        mContactYes = (RadioButton) findViewById(R.id.rb_yes);
        mContactNo = (RadioButton) findViewById(R.id.rb_no);
        RadioGroup rgPermission = (RadioGroup) findViewById(R.id.rg_permission);
        mPermissionYes = (RadioButton) findViewById(R.id.rb_permission_yes);
        mPermissionNo = (RadioButton) findViewById(R.id.rb_permission_no);
        TextView newVersion = (TextView) findViewById(R.id.tv_version_hint);

        title.setText("设置");
        back.setOnClickListener(this);
        mMenu.setOnClickListener(this);
        // Disabled at start so that leaving without changes saves nothing.
        mMenu.setEnabled(false);

        newVersion.setOnClickListener(this);

        mOriginalRecentlyNum = PrefUtils.getRecentlyNum(QijuApp.getContext());
        mRecently.setText(mOriginalRecentlyNum);
        // The watcher is attached after setText, so filling in the stored value does not enable
        // the save button.
        mRecently.addTextChangedListener(mTextWatcher);
        // Puts the cursor after the loaded count, e.g. at position 1 for "2".
        mRecently.setSelection(mOriginalRecentlyNum.length());

        // Index 0 selects the first button (yes), index 1 the second (no).
        switchTab(mContactYes, mContactNo, PrefUtils.getShowContactName(QijuApp.getContext()) ? 0 : 1);
        rgContacts.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                mMenu.setEnabled(true);

                if (checkedId == mContactYes.getId()) {
                    switchTab(mContactYes, mContactNo, 0);
                } else if (checkedId == mContactNo.getId()) {
                    switchTab(mContactYes, mContactNo, 1);
                }
            }
        });

        // Original and current flags start equal, and only the push listener changes the current
        // one.
        mOriginalPushNotifyFlag = PrefUtils.getPushServiceOn(this);
        mCurrentPushNotifyFlag = mOriginalPushNotifyFlag;
        switchTab(mPermissionYes, mPermissionNo, (PrefUtils.getPushServiceOn(QijuApp.getContext()) ? 0 : 1));
        rgPermission.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                if (checkedId == mPermissionYes.getId()) {
                    // With system notifications off, choosing on is refused: the dialog explains
                    // why, the selection falls back to off, and the method returns before the save
                    // button is enabled.
                    if (!mNotifyPermissionEnable) {
                        showNotificationDialog();
                        switchTab(mPermissionYes, mPermissionNo, 1);
                        return;
                    }   // endif
                    switchTab(mPermissionYes, mPermissionNo, 0);
                    mCurrentPushNotifyFlag = true;
                } else if (checkedId == mPermissionNo.getId()) {
                    switchTab(mPermissionYes, mPermissionNo, 1);
                    mCurrentPushNotifyFlag = false;
                }   // endif

                mMenu.setEnabled(true);
            }
        });
    }   // initViews

    /**
     * Checks radio1 for index 0 or radio2 for index 1, giving the checked button the checked
     * background and 16dip text. The other button gets the unchecked background and smaller text,
     * 13dip for radio2 and 12dip for radio1. Any other index changes nothing.
     */
    private void switchTab(RadioButton radio1, RadioButton radio2, int index) {
        switch (index) {
            case 0:
                radio1.setChecked(true);
                radio1.setBackgroundResource(R.drawable.qiju_radio_btn_bg_checked_setting);
                radio1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                radio2.setChecked(false);
                radio2.setBackgroundResource(R.drawable.qiju_radio_btn_bg_unchecked_setting);
                radio2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                break;
            case 1:
                radio1.setChecked(false);
                radio1.setBackgroundResource(R.drawable.qiju_radio_btn_bg_unchecked_setting);
                radio1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                radio2.setChecked(true);
                radio2.setBackgroundResource(R.drawable.qiju_radio_btn_bg_checked_setting);
                radio2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                break;
            default:
                break;
        }   // endswitch
    }   // switchTab

    private void checkPermission() {
        mNotifyPermissionEnable = NotificationManagerCompat.from(this).areNotificationsEnabled();
        if (!mNotifyPermissionEnable) {
            // Stores off at once, without waiting for save, and shows off in the UI.
            // mCurrentPushNotifyFlag is left unchanged here.
            PrefUtils.setPushServiceOn(QijuApp.getContext(), false);
            switchTab(mPermissionYes, mPermissionNo, 1);
        }   // endif

        LogUtil.logDebug(TAG, "is push notification enable = " + mNotifyPermissionEnable);
    }   // checkPermission

    private void updateSetting() {
        // Counts above 99 are rejected with a toast and the screen stays open; for example "120"
        // shows the toast while "20" is saved and the screen closes.
        if (Long.valueOf(mRecently.getText().toString()) > 99L) {
            ToastManager.show("最近拨打列表最多只能显示99个，不要贪心哦~", Toast.LENGTH_SHORT);
        } else {
            PrefUtils.setRecentlyNum(QijuApp.getContext(), mRecently.getText().toString());
            PrefUtils.setShowContactName(QijuApp.getContext(), mContactYes.isChecked());

            // This is a string comparison, so "02" after an original "2" counts as a change and
            // notifies the manager with 2.
            if (!mOriginalRecentlyNum.equalsIgnoreCase(mRecently.getText().toString())) {
                RecentlyDailNumManager.getInstance(this).notifyRecentlyNumChange(Integer.valueOf(mRecently.getText().toString()));
            }   // endif

            // push register or unregister
            if (mCurrentPushNotifyFlag) {
                // Register or unregister runs on every save, even when the push choice did not
                // change. The request is asynchronous and its result is only logged, while the
                // flag below is stored at once.
                pushRegister();
            } else {
                pushUnregister();
            }   // endif
            PrefUtils.setPushServiceOn(QijuApp.getContext(), mCurrentPushNotifyFlag);

            UIUtils.closeSoftKeyboard(this);
            finish();
        }
    }

    private void showNotificationDialog() {
        String desc = "推送通知未打开\n请在应用管理中打开！";
        BaseConfirmDialog.show(this, 3,
                "", desc,
                new String[]{"确定"}, false, new BaseConfirmDialog.OnConfirmListener() {
                    @Override
                    public void onClick(Context context, int rtn) {
                        // The dialog has a single button, result 0, which opens the app detail
                        // settings; any other result does nothing.
                        switch (rtn) {
                            case 0:
                                jumpToAppDetail();
                                break;
                            default:
                                break;
                        }
                    }
                });
    }

    private void jumpToAppDetail() {
        // The "package:" URI makes the system settings open this app's own details page, where
        // notifications can be enabled.
        Uri packageURI = Uri.parse("package:" + getPackageName());
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
        startActivity(intent);
    }   // jumpToAppDetail

    private void pushRegister() {
        int pushType = 1;
        String pushToken = "";

        // Registers only when a Xiaomi registration id is stored; without one no request is sent.
        boolean isPushRegisterSuccess = UserPrefs.getXiaomiRegId(this).equals("") ? false : true;
        if (isPushRegisterSuccess) {
            // On Huawei phones the Huawei token is sent with type 2; on other phones the Xiaomi id
            // is sent with type 1.
            if (PushServiceUtils.getPhoneBrand(this).equalsIgnoreCase("Huawei")) {
                pushToken = PrefUtils.getTokenForHuaweiPush(this);
                pushType = 2;
            } else {
                pushToken = UserPrefs.getXiaomiRegId(this);
                pushType = 1;
            }

            ContactApi.pushRegister(this, PrefUtils.getUid(this), PrefUtils.getAuthcookie(this),
                    QijuApp.getDeviceId_2(), pushToken, pushType, new UIUtils.UIResponseCallback2<String>() {
                        @Override
                        public void uiCallback(Context context, String response) {
                            LogUtil.logDebug(TAG, "push register success: " + response);
                        }

                        @Override
                        public void uiCallbackError(Context context, String code, String errorMsg) {
                            LogUtil.logDebug(TAG, "push register failure, error code is " + code + " " + errorMsg);
                        }
                    });
        }   // endif
    }   // pushRegister

    private void pushUnregister() {
        // Unregisters this device id for the stored uid and auth cookie; the outcome is only
        // logged.
        ContactApi.pushUnregister(this, PrefUtils.getUid(this),
                PrefUtils.getAuthcookie(this), QijuApp.getDeviceId_2(), new UIUtils.UIResponseCallback2<String>() {
                    @Override
                    public void uiCallback(Context context, String response) {
                        LogUtil.logDebug(TAG, "push unregister success: " + response);
                    }

                    @Override
                    public void uiCallbackError(Context context, String code, String errorMsg) {
                        LogUtil.logDebug(TAG, "push unregister failure, error code is " + code + " " + errorMsg);
                    }
                });
    }   // pushUnregister
}
