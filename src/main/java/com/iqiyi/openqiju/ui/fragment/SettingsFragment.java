/*
 * Runs the personal settings screen: it shows the current user's avatar, nickname, phone, mail
 * binding and password state, and sends each tap through one click listener to another screen, a
 * confirm dialog or an API call. onCreateView inflates and wires the views, starts the passport
 * login with device data, and registers a receiver for the password-set broadcast. onResume first
 * reads the system notification permission and then refreshes every label from the cached user in
 * QijuApp and from UserPrefs, so edits made on other screens appear when the user returns.
 * Unbinding an email calls ContactApi, then updates the cached user, logs the signal channel in
 * again and redraws the labels.
 */
package com.iqiyi.openqiju.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.iqiyi.loginui.launcher.LoginLauncher;
import com.iqiyi.loginui.model.LoginInfo;
import com.iqiyi.loginui.listener.LoginListener;
import com.iqiyi.loginui.util.PrefsUtil;
import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.api.ContactApi;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.listener.ThrottledClickListener;
import com.iqiyi.openqiju.manager.SignalChannelManager;
import com.iqiyi.openqiju.manager.UserInfoManager;
import com.iqiyi.openqiju.manager.VersionUpdateChecker;
import com.iqiyi.openqiju.model.UserInfo;
import com.iqiyi.openqiju.prefs.UserPrefs;
import com.iqiyi.openqiju.ui.activity.CaptureActivity;
import com.iqiyi.openqiju.ui.activity.CorpServiceActivity;
import com.iqiyi.openqiju.ui.activity.FeedbackActivity;
import com.iqiyi.openqiju.ui.activity.LoginActivity;
import com.iqiyi.openqiju.ui.activity.MultiImageSelectActivity;
import com.iqiyi.openqiju.ui.activity.RenameActivity;
import com.iqiyi.openqiju.ui.activity.ResetPasswordActivity;
import com.iqiyi.openqiju.ui.activity.SecureVerificationActivity;
import com.iqiyi.openqiju.ui.activity.StreamActivity;
import com.iqiyi.openqiju.ui.dialog.BaseProgressDialog;
import com.iqiyi.openqiju.ui.dialog.ConfirmDialog;
import com.iqiyi.openqiju.ui.fragment.base.BaseFragment;
import com.iqiyi.openqiju.ui.widget.toast.ToastManager;
import com.iqiyi.openqiju.utils.DefaultAvatarUtils;
import com.iqiyi.openqiju.utils.LogUtil;
import com.iqiyi.openqiju.utils.ShareUtils;
import com.iqiyi.openqiju.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 个人设置
 *
 */

public class SettingsFragment extends BaseFragment {

    /**
     * Log tag used by checkPermission.
     */
    private final String TAG = SettingsFragment.class.getSimpleName();
    private ImageView mIvAvatar;
    private TextView mTvNameName;
    private TextView mTvPhonePhone;
    private TextView mTvMail;
    private TextView mTvPgc;
    private TextView mTvSetPassword;
    private TextView mTvNotificationDesc;
    private ToggleButton mTbNotification;
    private TextView mTvVersion;
    private TextView mTvVersionNew;
    private TextView mTvNotification;

    /**
     * Snapshot of the system notification permission, refreshed by checkPermission on every
     * onResume; the toggle listener reads it to choose between turning push on and asking the user
     * to grant permission.
     */
    private boolean mNotifyPermissionEnable;
    /**
     * Created and registered in onCreateView, and unregistered in onDestroy only when it is not
     * null.
     */
    private PasswordSetReceiver mReceiver = null;
    /**
     * Optional host callback; it stays null until setListener is called, and the version click
     * checks for null before using it.
     */
    private OnVersionClickListener mListener;

    /**
     * Every clickable view in initViews shares this one listener, and handleClick picks the action
     * by view id; an id with no case does nothing.
     */
    private ThrottledClickListener mNoDoubleClickListener = new ThrottledClickListener() {
        @Override
        public void handleClick(View v) {
            switch (v.getId()) {
                case R.id.iv_icon:
                    ShareUtils.openImageSelector(getActivity(), MultiImageSelectActivity.MULTI_IMAGE_SELECT_TYPE_SETTING);
                    break;
                case R.id.tv_name_edit:
                    jumpToRename();
                    break;
                case R.id.tv_scan:
                    Intent captureIntent = new Intent(getActivity(), CaptureActivity.class);
                    startActivity(captureIntent);
                    break;
                case R.id.tv_version:
                    // The host is told first, and then the update check runs whether or not a
                    // listener is set.
                    if (mListener != null) {
                        mListener.onVersionClick();
                    }
                    VersionUpdateChecker.checkForUpdate(getActivity(), true);
                    break;
                case R.id.rl_notification:
                    break;
                case R.id.tv_mail:
                    // Whether this binds or unbinds depends on the current mail label text, which
                    // resetViews keeps in step with the mail state.
                    bindOrUnbindEmail();
                    break;
                case R.id.tv_pgc:
                    startPgc();
                    break;
                case R.id.tv_set_password:
                    setPassword();
                    break;
                case R.id.btn_logout:
                    logout();
                    break;
                case R.id.tv_feedback:
                    Intent feedbackIntent = new Intent(getActivity(), FeedbackActivity.class);
                    startActivity(feedbackIntent);
                    break;
            }
        }
    };

    /**
     * Lets the host react when the version row is tapped.
     */
    public interface OnVersionClickListener {
        void onVersionClick();
    }

    /**
     * Passing null removes the callback, because the version click checks for null.
     */
    public void setListener(OnVersionClickListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View content = inflater.inflate(R.layout.frag_setting, container, false);
        // initViews must run before initBroadcastReceiver, because the receiver writes to
        // mTvSetPassword, which initViews looks up.
        initViews(content);
        initDeviceInfo();
        initBroadcastReceiver();
        return content;
    }

    @Override
    public void onResume() {
        // The permission check runs before resetViews; both use the views that onCreateView bound.
        checkPermission();
        resetViews();
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the request code is logged; no result is used here.
        LogUtil.logDebug("HTTP", "SettingsFragment onActivityResult requestCode = " + requestCode);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in initBroadcastReceiver.
        if (mReceiver != null) {
            getContext().unregisterReceiver(mReceiver);
        }
    }

    @Override
    protected List<String> getCancelledRequestTag() {
        // Builds a new list on each call holding the tags of the two email requests, and returns
        // it to the BaseFragment override.
        List<String> list = new ArrayList<String>();
        list.add("bindEmail");
        list.add("unbindEmail");
        return list;
    }

    /**
     * Receives the password-set broadcast and updates the password row label.
     */
    private class PasswordSetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            // Acts only when the extra is true, and the label comes from the cached user's
            // isPasswordSet rather than from the extra, so the cached user must already be updated
            // when the broadcast arrives.
            if (intent.getBooleanExtra("passwordSetSuccess", false)) {
                mTvSetPassword.setText(getString(QijuApp.getUserInfo().isPasswordSet() ? R.string.qiju_hint_title_modify_password : R.string.qiju_hint_settings_set_password));
            }
        }
    }

    /**
     * 初始化视图
     */
    private void initViews(View content) {
        mIvAvatar = (ImageView) content.findViewById(R.id.iv_icon);
        mTvNameName = (TextView) content.findViewById(R.id.tv_name_edit);
        mTvPhonePhone = (TextView) content.findViewById(R.id.tv_phone);
        mTvMail = (TextView) content.findViewById(R.id.tv_mail);
        mTvPgc = (TextView) content.findViewById(R.id.tv_pgc);
        mTvSetPassword = (TextView) content.findViewById(R.id.tv_set_password);

        mTvNotificationDesc = (TextView) content.findViewById(R.id.tv_notification_desc);

        mTbNotification = (ToggleButton) content.findViewById(R.id.tb_notification);
        RelativeLayout rlNotification = (RelativeLayout) content.findViewById(R.id.rl_notification);
        TextView tvVersionVersion = (TextView) content.findViewById(R.id.tv_version_version);
        TextView tvScan = (TextView) content.findViewById(R.id.tv_scan);
        TextView tvFeedback = (TextView) content.findViewById(R.id.tv_feedback);
        TextView tvVersion = (TextView) content.findViewById(R.id.tv_version);
        mTvVersionNew = (TextView) content.findViewById(R.id.tv_version_new);
        TextView logout = (TextView) content.findViewById(R.id.btn_logout);

        // The cached user must be non-null here, because its fields are read without a check.
        UserInfo user = QijuApp.getUserInfo();
        // Only the unbound case is set here, so a bound mail keeps the layout's default text until
        // resetViews sets the cancel label in onResume.
        if (user.getMailState() == -1) // 邮箱不存在
        {
            mTvMail.setText(getResources().getString(R.string.qiju_hint_settings_open_mail));
            Drawable leftDrawable = getResources().getDrawable((R.mipmap.qiju_settings_open_mail_icon));
            mTvMail.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, null, null);

        }
        mTvNameName.setText(user.getNickname());
        // The phone comes from UserPrefs and not from UserInfo, as it does in resetViews.
        mTvPhonePhone.setText(UserPrefs.getPhone(QijuApp.getAppContext()));
        tvVersionVersion.setText("3.8.2");

        mTvSetPassword.setText(getString(QijuApp.getUserInfo().isPasswordSet() ? R.string.qiju_hint_title_modify_password : R.string.qiju_hint_settings_set_password));

        // All ten views share the same dispatching listener.
        mIvAvatar.setOnClickListener(mNoDoubleClickListener);
        mTvNameName.setOnClickListener(mNoDoubleClickListener);
        tvVersion.setOnClickListener(mNoDoubleClickListener);
        tvScan.setOnClickListener(mNoDoubleClickListener);
        rlNotification.setOnClickListener(mNoDoubleClickListener);
        mTvMail.setOnClickListener(mNoDoubleClickListener);
        mTvPgc.setOnClickListener(mNoDoubleClickListener);
        mTvSetPassword.setOnClickListener(mNoDoubleClickListener);
        tvFeedback.setOnClickListener(mNoDoubleClickListener);
        logout.setOnClickListener(mNoDoubleClickListener);

        mTbNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // setChecked calls from checkPermission and from the revert below also fire this
                // listener; returning when the button is not pressed keeps those calls from
                // writing preferences or showing the dialog.
                if (!buttonView.isPressed()) {
                    return;
                }
                if (isChecked) {
                    // Without system permission the dialog offers the app settings page, and the
                    // toggle goes back to off so it never shows push as on while the system blocks
                    // it.
                    if (!mNotifyPermissionEnable) {
                        showNotificationDialog();
                        mTbNotification.setChecked(false);
                    } else {
                        // Push is turned on, the choice is saved so checkPermission restores it on
                        // resume, and the off hint is hidden.
                        ShareUtils.enablePush(QijuApp.getAppContext());
                        UserPrefs.setPushEnabled(QijuApp.getAppContext(), true);
                        mTvNotificationDesc.setVisibility(View.GONE);
                    }
                } else {
                    // Turning off works whatever the permission, and the hint explaining that
                    // notifications are off becomes visible.
                    ShareUtils.disablePush(QijuApp.getAppContext());
                    UserPrefs.setPushEnabled(QijuApp.getAppContext(), false);
                    mTvNotificationDesc.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void initBroadcastReceiver() {
        mReceiver = new PasswordSetReceiver();

        IntentFilter customFilter = new IntentFilter();
        // The sender of the broadcast must use this exact action string, or the receiver never
        // fires.
        customFilter.addAction("com.iqiyi.setting.password");
        getContext().registerReceiver(mReceiver, customFilter);
    }

    private void initDeviceInfo() {
        // Sends the device id, two empty strings and the device name and build type from
        // android.os.Build to the login launcher.
        LoginLauncher.startPassportLogin(getActivity(), QijuApp.getDeviceId_2(), "", "",
                android.os.Build.DEVICE, android.os.Build.TYPE);
    }

    private void checkPermission() {
        // The system-level switch is read through the support library, so the result matches what
        // the user set in system settings.
        mNotifyPermissionEnable = NotificationManagerCompat.from(getActivity()).areNotificationsEnabled();
        LogUtil.logInfo(TAG, "is push notification permission enable = " + mNotifyPermissionEnable);
        // When the system blocks notifications, the saved push flag is forced to false, so that
        // after the permission is later granted the toggle starts off until the user turns it on.
        if (!mNotifyPermissionEnable) {
            UserPrefs.setPushEnabled(QijuApp.getAppContext(), false);
            mTvNotificationDesc.setVisibility(View.VISIBLE);
            mTbNotification.setChecked(false);
        } else {
            // With permission granted, the saved preference alone decides the toggle and the hint.
            boolean open = UserPrefs.isPushEnabled(QijuApp.getAppContext());
            mTvNotificationDesc.setVisibility(open ? View.GONE : View.VISIBLE);
            mTbNotification.setChecked(open);
        }
    }

    /**
     * Public; runs on each resume and after a successful unbind, and unlike initViews it sets both
     * mail label states.
     */
    public void resetViews() {
        UserInfo user = QijuApp.getUserInfo();
        // Example: after unbind sets the mail state to -1, this branch shows the open-mail text
        // and icon; any other state shows the cancel-mail text, which bindOrUnbindEmail compares
        // against.
        if (user.getMailState() == -1) {
            mTvMail.setText(getResources().getString(R.string.qiju_hint_settings_open_mail));
            Drawable leftDrawable = getResources().getDrawable((R.mipmap.qiju_settings_open_mail_icon));
            mTvMail.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, null, null);
        } else {
            mTvMail.setText(getResources().getString(R.string.qiju_hint_settings_cancel_mail));
            Drawable leftDrawable = getResources().getDrawable((R.mipmap.qiju_settings_cancel_mail_icon));
            mTvMail.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, null, null);
        }
        // The avatar is loaded here and not in initViews, so it first appears in onResume.
        DefaultAvatarUtils.loadBlueDefaultAvatar(getActivity(), user.getNickname(), mIvAvatar, user.getAvatar());
        mTvNameName.setText(user.getNickname());
        mTvPhonePhone.setText(UserPrefs.getPhone(QijuApp.getAppContext()));
        mTvSetPassword.setText(getString(QijuApp.getUserInfo().isPasswordSet() ? R.string.qiju_hint_title_modify_password : R.string.qiju_hint_settings_set_password));
    }

    /**
     * Shows the new-version badge when QijuApp reports a newer version and hides it otherwise.
     */
    public void resetVersionNew() {
        boolean isVersionNew = QijuApp.hasNewVersion();
        if (isVersionNew) {
            mTvVersionNew.setVisibility(View.VISIBLE);
        } else {
            mTvVersionNew.setVisibility(View.GONE);
        }
    }

    /**
     * Asks the user to enable notifications; the labels and listeners are given in matching order,
     * so the first item only closes the dialog and the second also opens the app's system settings
     * page.
     */
    private void showNotificationDialog() {
        String msg = getResources().getString(R.string.qiju_hint_settings_notification_permission);
        new ConfirmDialog.ConfirmDialogBuilder(getActivity())
                .setTitle(getString(R.string.qiju_hint_settings_notification_title))
                .setMessage(msg)
                .setCancelable(true)
                .setItems(new String[]{getResources().getString(R.string.qiju_hint_settings_notification_no)
                        , getResources().getString(R.string.qiju_hint_settings_notification_yes)}
                        , new DialogInterface.OnClickListener[]{
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                        jumpToAppDetail();
                                    }
                                }
                        }).create()
                .show();
    }

    private void jumpToAppDetail() {
        // The details-settings action expects a URI of the form "package:" followed by this app's
        // package name.
        Uri packageURI = Uri.parse("package:" + getActivity().getPackageName());
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
        startActivity(intent);
    }

    /**
     * Confirms the logout before acting; the first item cancels, the second logs out.
     */
    private void logout() {
        String msg = getResources().getString(R.string.qiju_hint_confirm_logout);
        new ConfirmDialog.ConfirmDialogBuilder(getActivity())
                .setTitle(getString(R.string.qiju_hint_logout))
                .setMessage(msg)
                .setCancelable(true)
                .setItems(new String[]{getResources().getString(R.string.qiju_hint_cancel)
                        , getResources().getString(R.string.qiju_hint_settings_logout)}
                        , new DialogInterface.OnClickListener[]{
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                        // Logout runs before the login screen starts, so that
                                        // screen opens with the session already cleared.
                                        ShareUtils.logout(getActivity());
                                        ShareUtils.startLogin(getActivity());
                                    }
                                }
                        }).create()
                .show();
    }

    /**
     * Clears the cached company users and user list, turns off push, unregisters the push client,
     * then opens LoginActivity and finishes the host activity so Back cannot return to it.
     */
    private void exitToLogin() {
        UserInfoManager.getInstance().clearCompanyUsers();
        UserInfoManager.getInstance().clearUserList();
        ShareUtils.disablePush(getActivity());

        com.xiaomi.mipush.sdk.MiPushClient.unregisterPush(getActivity());

        Intent intent = new Intent(getActivity(), LoginActivity.class);
        startActivity(intent);
        getActivity().finish();
    }

    /**
     * 跳转到修改名字页面
     */
    private void jumpToRename() {
        Intent intent = new Intent(getActivity(), RenameActivity.class);
        // The current nickname goes along as the "name" extra.
        intent.putExtra("name", QijuApp.getUserInfo().getNickname());
        startActivity(intent);
    }

    /**
     * With a saved auth cookie, StreamActivity opens right away with login_auto true; without one,
     * an auth-code login runs first, and on success it opens with login_auto false plus the login
     * and user info.
     */
    private void startPgc() {
        //判断qiyilogin是否登陆
        Intent intent = new Intent(getActivity(), StreamActivity.class);

        if (!TextUtils.isEmpty(PrefsUtil.getAuthCookie(getActivity()))) {
            intent.putExtra("login_auto", true);
            startActivity(intent);
        } else {
            LoginLauncher.startAuthCodeLogin(getActivity(), getString(R.string.qiju_hint_settings_pgc), new LoginListener() {
                @Override
                public void onLoginSuccess(LoginInfo loginInfo, com.iqiyi.loginui.model.UserInfo userInfo) {
                    Intent intent = new Intent(getActivity(), StreamActivity.class);
                    intent.putExtra("login_auto", false);
                    intent.putExtra("loginInfo", loginInfo);
                    intent.putExtra("userInfo", userInfo);
                    startActivity(intent);
                }

                @Override
                public void onLoginFailure(String errorCode, String errorReason) {
                    // Toast.LENGTH_LONG has the value 1, so this length matches a long toast.
                    ToastManager.show(getResources().getString(R.string.need_vcode_err), 1);
                }
            });
        }
    }

    /**
     * A user without a password goes to SecureVerificationActivity; a user with one goes straight
     * to ResetPasswordActivity with fixed extras and an empty sms code.
     */
    private void setPassword() {
        UserInfo userInfo = QijuApp.getUserInfo();
        if (!userInfo.isPasswordSet()) {
            Intent intent = new Intent(getContext(), SecureVerificationActivity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(getContext(), ResetPasswordActivity.class);
            intent.putExtra("resetPassword", 603);
            intent.putExtra("showSkip", false);
            intent.putExtra("smsCode", "");
            startActivity(intent);
        }
    }

    private void bindOrUnbindEmail() {
        // The branch depends on the label text, not on the mail state; after resetViews has run, a
        // bound mail shows the cancel text, so a tap asks to confirm the unbind.
        if (mTvMail.getText().equals(getResources().getString(R.string.qiju_hint_settings_cancel_mail))) {
            new ConfirmDialog.ConfirmDialogBuilder(getActivity())
                    .setTitle(getString(R.string.qiju_hint_settings_cancel_mail))
                    .setMessage(getString(R.string.qiju_hint_settings_unbind_desc))
                    .setCancelable(true)
                    .setItems(new String[]{getResources().getString(R.string.qiju_hint_unbind_no)
                            , getResources().getString(R.string.qiju_hint_unbind_yes)}
                            , new DialogInterface.OnClickListener[]{
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    },
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                            unbindEmail();
                                        }
                                    }
                            }).create()
                    .show();
        } else {
            // Any other label, such as the open-mail text, leads to CorpServiceActivity.
            Intent intent = new Intent(getActivity(), CorpServiceActivity.class);
            startActivity(intent);
        }
    }

    private void unbindEmail() {
        final UserInfo userInfo = QijuApp.getUserInfo();
        // The progress dialog stays up until one of the two callbacks dismisses it.
        final BaseProgressDialog progressDialog = BaseProgressDialog.show(getActivity(), null, getResources().getString(R.string.qiju_hint_loading), false);
        ContactApi.unbindEmail(getActivity(), userInfo.getUserId(), userInfo.getToken(), new UIUtils.UIResponseCallback2() {
            @Override
            public void uiCallbackError(Context ctx, String code, String msg) {
                progressDialog.dismiss();
                // "NETWORK001" gets the network-error toast; every other code gets the generic
                // try-later message.
                if ("NETWORK001".equals(code)) {
                    ToastManager.show(getString(R.string.qiju_hint_network_error), Toast.LENGTH_SHORT);
                } else {
                    ToastManager.show(getString(R.string.qiju_hint_error_try_later), Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void uiCallback(Context ctx, Object result) {
                // The result is cast to Boolean, but onUnbindSuccess does not read its value.
                onUnbindSuccess(ctx, (Boolean) result);
            }

            public void onUnbindSuccess(Context ctx, Boolean result) {
                progressDialog.dismiss();
                UserInfo u = QijuApp.getUserInfo();
                // Setting the mail state to -1 and clearing the email, then storing the user back,
                // is what makes resetViews switch the label to the open-mail state.
                u.setMailState(-1);
                u.setEmail("");
                QijuApp.setUserInfo(u);
                // A new signal channel logs in again after the cached user has changed.
                SignalChannelManager.createSignalChannel(QijuApp.getAppContext()).relogin();
                resetViews();
            }
        });
    }

    /**
     * Switches debug mode when three taps come in a row, each within 1000 ms of the one before.
     * Trace: the first tap sets the count to 1; a tap 400 ms later makes it 2; another 300 ms
     * later makes it 3, which resets the count, flips the saved flag and shows a toast naming the
     * new state.
     */
    private synchronized void openDebugMode() {
        if (clickCounts == 0) {
            clickCounts++;
            lastTime = System.currentTimeMillis();
            return;
        }

        long currentTime = System.currentTimeMillis();
        // A gap over one second sets the count to 0 but leaves lastTime as it was, so the next tap
        // is counted as a new first tap.
        if ((currentTime - lastTime) > 1000) {
            clickCounts = 0;
        } else {
            clickCounts++;
            lastTime = currentTime;
            if (clickCounts >= 3) {
                clickCounts = 0;

                boolean enableDebug = UserPrefs.isDebugMode(QijuApp.getAppContext());
                UserPrefs.setDebugMode(QijuApp.getAppContext(), !enableDebug);

                // enableDebug holds the old value, so a true value means debug was just turned
                // off.
                String msg = enableDebug ? getString(R.string.qiju_debug_off) : getString(R.string.qiju_debug_on);
                ToastManager.show(msg, Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * lastTime and clickCounts hold the tap state between calls to openDebugMode, which is
     * synchronized.
     */
    private long lastTime = 0; // 上次点击时间
    private int clickCounts = 0;
}
