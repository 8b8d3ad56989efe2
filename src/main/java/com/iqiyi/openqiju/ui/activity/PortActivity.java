/*
 * Runs the portrait home screen, with a live camera preview behind the buttons for calling,
 * meetings, a live meeting and a settings drawer. onCreate binds the views, asks for runtime
 * permissions, then either flags the first-launch agreement popup or silently logs in with the
 * stored user id and cookie. The preview opens once the SurfaceView reports a surface, and is
 * retried every 500 ms while it fails. Each entry point passes through jump2Login first. A
 * receiver registered between onStart and onStop shows red dots and dialogs for missed calls and
 * meetings. Flags such as hasSurface, index and bNeedJumpCameraImageProcessing carry camera state
 * across the lifecycle callbacks.
 */
package com.iqiyi.openqiju.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.ViewDragHelper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.api.ContactApi;
import com.iqiyi.openqiju.camera.CallManager;
import com.iqiyi.openqiju.prefs.UserPrefs;
import com.iqiyi.openqiju.listener.GeneralActionCallback;
import com.iqiyi.openqiju.listener.ThrottledClickListener;
import com.iqiyi.openqiju.manager.StorageManager;
import com.iqiyi.openqiju.manager.VersionUpdateChecker;
import com.iqiyi.openqiju.model.BookedMeeting;
import com.iqiyi.openqiju.model.CallRecord;
import com.iqiyi.openqiju.model.UserInfo;
import com.iqiyi.openqiju.ui.activity.base.BaseActivity;
import com.iqiyi.openqiju.ui.dialog.BaseProgressDialog;
import com.iqiyi.openqiju.ui.dialog.ConfirmDialog;
import com.iqiyi.openqiju.ui.dialog.MeetingDetailDialog;
import com.iqiyi.openqiju.ui.fragment.JoinMeetingLiveDialogFragment;
import com.iqiyi.openqiju.ui.fragment.SettingsFragment;
import com.iqiyi.openqiju.ui.widget.popupwindow.UserAgreementPopupWindow;
import com.iqiyi.openqiju.ui.widget.toast.ToastManager;
import com.iqiyi.openqiju.utils.LogUtil;
import com.iqiyi.openqiju.utils.ShareUtils;
import com.iqiyi.openqiju.utils.TimeAndTextUtils;
import com.iqiyi.openqiju.utils.UIUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class PortActivity extends BaseActivity implements SurfaceHolder.Callback, View.OnClickListener {
    private static final String TAG = "PortActivity";

    /**
     * Request code for a login started from the menu button; a successful return opens the
     * settings drawer in onActivityResult.
     */
    public static final int START_ACTIVITY_REQ_CODE_SETTING = 101;

    private DrawerLayout mDrawerLayout;
    private SettingsFragment mSettingsFragment;
    private RelativeLayout mRlCameraContainer;
    private TextView mTvOpenCamera;
    private TextView mTvAllowOpenCamera;
    private ImageView mIvMeetingLive;
    private TextView mTvMenu;
    private TextView mInitiateCall;
    private TextView mJoinRoom;
    private View mViewMissingCallsDot;
    private View mViewMissingMeetingsDot;

    private SurfaceHolder mSurfaceHolder;
    private boolean hasSurface;

    private boolean isMenuShow = false;
    /**
     * Taken from the launching intent's "isPush" extra, defaulting to false.
     */
    private boolean isCallerFromPush = false;
    /**
     * Set by autoLogin on first launch; while true, click listeners are withheld and onResume
     * shows the agreement popup.
     */
    private boolean isShowAgreement = false;
    /**
     * Set after launching the avatar crop screen so onResume keeps the preview hidden and the next
     * onPause skips releasing the camera, clearing the flag instead.
     */
    private boolean bNeedJumpCameraImageProcessing = false;
    private long mLastSyncStateTime = 0;

    private PortActivity.MissingItemsReceiver mBroadcast = null;

    public interface OnLoadRecentFinishListener {
        void onLoadFinish(List<CallRecord> records);
    }

    /**
     * All three are requested together if any one of them is missing.
     */
    private String[] mPermissions = new String[]{Manifest.permission.READ_PHONE_STATE, Manifest
            .permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};


    /**
     * initViews must run before autoLogin, because the login callback touches the drawer and
     * settings fragment. CallManager is initialized here before onPause or initCamera use its
     * instance.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_port);
        initViews();
        checkPermission();
        autoLogin();
        // Before the agreement is accepted no buttons respond; onAgree installs the listeners
        // later.
        if (!isShowAgreement) {
            setWidgetListeners();
        }
        mLastSyncStateTime = 0;
        isCallerFromPush = getIntent().getBooleanExtra("isPush", false);
        CallManager.initialize(this.getApplication());
        hasSurface = false;

    }

    private void checkPermission() {
        // 6.0 及以上需要动态申请权限
        boolean isNeedAcquirePermission = false;
        // Runtime permissions apply only from API 23; older systems grant them at install, so
        // nothing is requested there.
        if (Build.VERSION.SDK_INT >= 23) {
            Log.i(TAG, "checkPermission");
            for (String perm : mPermissions) {
                if (PackageManager.PERMISSION_GRANTED != checkCallingOrSelfPermission(perm)) {
                    isNeedAcquirePermission = true;
                    break;
                }
            }
            if (isNeedAcquirePermission) {
                // Request code 0; the grant result is not examined in this class.
                requestPermissions(mPermissions, 0);
                return;
            }
        }
    }

    private void initViews() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.id_drawerLayout);
        mSettingsFragment = (SettingsFragment) getSupportFragmentManager().findFragmentById(R.id.frag_setting);
        mTvMenu = (TextView) findViewById(R.id.tv_menu);
        mInitiateCall = (TextView) findViewById(R.id.tv_initiate_call);
        mJoinRoom = (TextView) findViewById(R.id.tv_initiate_room);
        mRlCameraContainer = (RelativeLayout) findViewById(R.id.rl_camera_container);
        mTvOpenCamera = (TextView) findViewById(R.id.tv_open_camera);
        mTvAllowOpenCamera = (TextView) findViewById(R.id.tv_allow_open_camera);
        mIvMeetingLive = (ImageView) findViewById(R.id.iv_meeting_live);
        mViewMissingCallsDot = findViewById(R.id.view_missing_calls);
        mViewMissingMeetingsDot = findViewById(R.id.view_missing_meetings);
    }

    private void setWidgetListeners() {
        mTvMenu.setOnClickListener(this);
        mIvMeetingLive.setOnClickListener(this);
        // The call and meeting buttons and their text labels share a throttled listener, so a
        // quick double tap cannot open two screens.
        mInitiateCall.setOnClickListener(mNoDoubleClickListener);
        mJoinRoom.setOnClickListener(mNoDoubleClickListener);
        findViewById(R.id.tv_initiate_call_text).setOnClickListener(mNoDoubleClickListener);
        findViewById(R.id.tv_initiate_room_text).setOnClickListener(mNoDoubleClickListener);
        mTvOpenCamera.setOnClickListener(this);

        // The percentage argument is passed, but the method scales the existing edge width
        // instead; see setDrawerLeftEdgeSize.
        setDrawerLeftEdgeSize(this, mDrawerLayout, 0.2f);
        initDrawerListener();

        mSettingsFragment.setListener(new SettingsFragment.OnVersionClickListener() {
            @Override public void onVersionClick() {
                PortActivity.this.showVersionCheckProgress();
            }
        });
    }

    private void initDrawerListener() {
        // The drawer starts locked closed so a swipe cannot open settings before login; autoLogin,
        // onResume and the menu path unlock it once a user is logged in.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.LEFT);
        mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            // Only the drawer tagged "LEFT" moves the content. With a 300 px drawer at slideOffset
            // 0.5, scale is 0.5: the menu button fades to alpha 0.5 and the content shifts right
            // by 300 × 0.5 = 150 px, so it stays next to the drawer edge.
            @Override public void onDrawerSlide(View drawerView, float slideOffset) {
                View mContent = mDrawerLayout.getChildAt(0);
                float scale = 1 - slideOffset;
                if (drawerView.getTag().equals("LEFT")) {
                    mTvMenu.setAlpha(1 * scale);
                    float offset = drawerView.getMeasuredWidth() * (1 - scale);
                    mContent.setTranslationX(offset);
                    mContent.setPivotX(0f);
                    mContent.setPivotY(mContent.getMeasuredHeight() / 2);
                    mContent.invalidate();
                }
            }

            @Override public void onDrawerStateChanged(int newState) {

            }

            @Override public void onDrawerOpened(View drawerView) {
                mSettingsFragment.resetVersionNew();
            }

            @Override public void onDrawerClosed(View drawerView) {
            }
        });
    }

    /**
     * Widens the left swipe area by reflecting into DrawerLayout's private mLeftDragger and its
     * ViewDragHelper's mEdgeSize. Any reflection failure, such as a renamed field, is swallowed
     * and the default width is kept.
     */
    public static void setDrawerLeftEdgeSize(Activity activity, DrawerLayout drawerLayout,
                                             float displayWidthPercentage) {
        if (activity == null || drawerLayout == null) {
            return;
        }
        try {
            // 找到 DrawerLayout 的 mLeftDragger 字段
            Field leftDraggerField = drawerLayout.getClass().getDeclaredField("mLeftDragger");
            leftDraggerField.setAccessible(true);
            ViewDragHelper leftDragger = (ViewDragHelper) leftDraggerField.get(drawerLayout);
            // 找到 ViewDragHelper 里面的 mEdgeSize 字段
            Field edgeSizeField = leftDragger.getClass().getDeclaredField("mEdgeSize");
            edgeSizeField.setAccessible(true);
            int edgeSize = edgeSizeField.getInt(leftDragger);
            // 设置新的边缘大小
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            // For a non-negative width the result is seven times the old value, e.g. 20 px becomes
            // 140 px.
            edgeSizeField.setInt(leftDragger, Math.max(edgeSize, edgeSize * 7));
        } catch (Exception e) {
        }
    }

    private void autoLogin() {
        // 首次启动时先展示用户协议
        if (UserPrefs.isFirstLaunch(this)) {
            isShowAgreement = true;
            return;
        }

        // 如果用户没有登录过，就无需自动登录
        if (UserPrefs.getUserId(QijuApp.getContext()) == 0 || QijuApp.isLoggedIn()) {
            return;
        }
        final BaseProgressDialog progressDialog = BaseProgressDialog.show(this, null,
                getResources().getString(R.string.qiju_auto_login), false);
        // The request goes out with the stored id and auth cookie; the callbacks below run on the
        // UI thread with the dialog still showing until one of them dismisses it.
        ContactApi.autoLogin(this, UserPrefs.getUserId(QijuApp.getContext()), UserPrefs.getAuthCookie(
                QijuApp.getContext()), "3.8.2", new UIUtils
                .UIResponseCallback2<UserInfo>() {
            @Override public void uiCallback(Context context, UserInfo userInfo) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // The returned user info is completed with the locally stored cookie, and with the
                // stored phone when there is one, before being saved as the current user.
                userInfo.setAuthCookie(UserPrefs.getAuthCookie(QijuApp.getContext()));
                if (!TextUtils.isEmpty(UserPrefs.getPhone(QijuApp.getContext()))) {
                    userInfo.setPhone(UserPrefs.getPhone(QijuApp.getContext()));
                }
                UserPrefs.saveUserId(QijuApp.getContext(), String.valueOf(userInfo.getUserId()));
                QijuApp.saveUserInfo(userInfo);
                // Once the user is saved, the service starts, an update check runs, the share
                // cache is cleared, the settings views refresh and the drawer unlocks.
                QijuApp.startMainService();
                checkForVersionUpdate();
                ShareUtils.clearCache(QijuApp.getContext());
                mSettingsFragment.resetViews();
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.LEFT);
            }

            @Override public void uiCallbackError(Context context, String code, String message) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // 登录失败时仅关闭进度框
            }
        });
    }

    private ThrottledClickListener mNoDoubleClickListener = new ThrottledClickListener() {
        @Override protected void handleClick(View v) {
            switch (v.getId()) {
                case R.id.tv_initiate_call:
                case R.id.tv_initiate_call_text:
                    // jump2Login returns true when it has sent the user to login; only a logged-in
                    // user reaches the call screen, and the missed-call dot is cleared on the way.
                    if (!jump2Login(2)) {
                        mViewMissingCallsDot.setVisibility(View.GONE);
                        Intent callActivityIntent = new Intent(PortActivity.this, CallActivity
                                .class);
                        startActivity(callActivityIntent);
                    }
                    break;
                case R.id.tv_initiate_room:
                case R.id.tv_initiate_room_text:
                    if (!jump2Login(3)) {
                        mViewMissingMeetingsDot.setVisibility(View.GONE);
                        Intent intent = new Intent(PortActivity.this, MeetingsActivity.class);
                        startActivity(intent);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_menu:
                // Login type 1 is started for a result, so after a successful login
                // onActivityResult opens the drawer instead of this branch.
                if (!jump2Login(1)) {
                    mDrawerLayout.openDrawer(Gravity.LEFT);
                    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.LEFT);
                }
                break;
            case R.id.tv_open_camera:
                getAppDetailSettingIntent();
                break;
            case R.id.iv_meeting_live:
                if (!jump2Login(4)) {
                    new JoinMeetingLiveDialogFragment().show(getSupportFragmentManager(), "");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Treats an empty auth cookie as logged out. The type (1 menu, 2 call, 3 meetings, 4 live
     * meeting) goes to LoginActivity as "loginType". Returns true when login was launched, so the
     * caller must skip its own action.
     */
    private boolean jump2Login(int loginType) {
        // 未登录时才跳转登录页
        if (TextUtils.isEmpty(QijuApp.getUserInfo().getAuthCookie())) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("loginType", loginType);
            if (loginType == 1) {
                startActivityForResult(intent, START_ACTIVITY_REQ_CODE_SETTING);
            } else {
                startActivity(intent);
            }
            return true;
        }
        return false;
    }

    /**
     * Opens this app's system settings page so the user can grant the camera permission; NEW_TASK
     * lets the settings screen start in its own task.
     */
    private void getAppDetailSettingIntent() {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // API 9 and later have a public app-details action keyed by a package URI; older systems
        // need the Settings component named directly.
        if (Build.VERSION.SDK_INT >= 9) {
            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", getPackageName(), null));
        } else if (Build.VERSION.SDK_INT <= 8) {
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName("com.android.settings",
                    "com.android.settings.InstalledAppDetails");
            intent.putExtra("com.android.settings.ApplicationPkgName", getPackageName());
        }
        startActivity(intent);
    }


    private long firstTime = 0;

    /**
     * A second back press within 2000 ms exits the app. A press at 10,000 ms shows the hint; one
     * at 11,500 ms exits, while one at 12,500 ms only shows the hint again and restarts the
     * window.
     */
    @Override public void onBackPressed() {
        long secondTime = SystemClock.elapsedRealtime();
        if (secondTime - firstTime > 2000) {
            ToastManager.show(getString(R.string.qiju_hint_press_to_exit), Toast.LENGTH_SHORT);
            firstTime = secondTime;
        } else {
            QijuApp.exit();
        }
    }

    private void checkForVersionUpdate() {
        VersionUpdateChecker.checkForUpdate(this, false);
    }

    @Override protected void onResume() {
        super.onResume();
        // After returning from the crop screen the preview stays hidden and the method returns
        // early, skipping the drawer unlock and agreement popup.
        SurfaceView svCamera = (SurfaceView) findViewById(R.id.sv_camera);
        if (bNeedJumpCameraImageProcessing) {
            svCamera.setVisibility(View.GONE);
            return;
        } else {
            svCamera.setVisibility(View.VISIBLE);
            mSurfaceHolder = svCamera.getHolder();
            // If the surface survived the pause it is reused at once; otherwise the camera opens
            // from surfaceCreated once the callback fires.
            if (hasSurface) {
                initCamera(mSurfaceHolder);
            } else {
                this.mSurfaceHolder.addCallback(PortActivity.this);
                this.mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            }
        }
        if (QijuApp.isLoggedIn()) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.LEFT);
        }

        if (isShowAgreement) {
            // The popup is shown 500 ms later, once the activity window is attached and can anchor
            // it.
            new Handler().postDelayed(new Runnable() {
                @Override public void run() {
                    new UserAgreementPopupWindow(PortActivity.this, new UserAgreementPopupWindow
                            .AgreementListener() {
                        @Override public void onAgree() {
                            // Accepting the agreement turns the buttons on and clears the flag, so
                            // later resumes do not show the popup again.
                            UserPrefs.setAgreementAccepted(PortActivity.this, false);
                            setWidgetListeners();
                            isShowAgreement = false;
                        }

                        @Override public void onDisagree() {
                            // Declining leaves this screen for the guide screen.
                            Intent intent = new Intent(PortActivity.this, GuideActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }).showAtLocation(mDrawerLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                }
            }, 500);
        }
    }

    @Override protected void onPause() {
        super.onPause();
        if (bNeedJumpCameraImageProcessing) {
            bNeedJumpCameraImageProcessing = false;
        } else {
            // Any pending retry is cancelled before the camera is released, so a delayed attempt
            // cannot reopen it while paused.
            openCameraHandler.removeCallbacks(openCameraRunnable);
            CallManager.getInstance().stopPreview();
            CallManager.getInstance().releaseCamera();
        }
    }

    @Override protected void onStart() {
        super.onStart();
        // A new receiver is registered on every start and unregistered in onStop, so dots and
        // dialogs update only while the screen is visible.
        initBroadcast();
    }

    @Override protected void onStop() {
        super.onStop();
        if (mBroadcast != null) {
            unregisterReceiver(mBroadcast);
        }
    }

    private void initBroadcast() {
        mBroadcast = new PortActivity.MissingItemsReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.iqiyi.sec.checkmissingcalls");
        intentFilter.addAction("com.iqiyi.sec.checkmissingmeetings");
        registerReceiver(mBroadcast, intentFilter);
    }

    /**
     * Opens the camera on the given holder and starts the preview, recording the outcome in
     * bCameraResumeSuccess. The finally block picks the UI state: the preview on success, a "try
     * again" hint while retries remain, and the permission hint with the settings prompt once
     * index reaches 5.
     */
    private void initCamera(SurfaceHolder surfaceHolder) {
        try {
            CallManager.getInstance().openCamera(surfaceHolder);
            CallManager.getInstance().startPreview();
            bCameraResumeSuccess = true;
        } catch (IOException e) {
            e.printStackTrace();
            bCameraResumeSuccess = false;
        } catch (RuntimeException e) {
            e.printStackTrace();
            bCameraResumeSuccess = false;
        } finally {
            if (bCameraResumeSuccess) {

                mTvOpenCamera.setVisibility(View.GONE);
                mTvAllowOpenCamera.setVisibility(View.GONE);

                mRlCameraContainer.setVisibility(View.VISIBLE);
            } else if (index == 5){
                // 重试次数用尽，提示用户打开相机权限
                mTvOpenCamera.setText(getResources().getString(R.string.qiju_hint_open_camera));
                mTvOpenCamera.setVisibility(View.VISIBLE);
                mTvAllowOpenCamera.setVisibility(View.VISIBLE);

                mRlCameraContainer.setVisibility(View.GONE);
            }else {
                mTvOpenCamera.setText(getResources().getString(R.string.qiju_hint_try_open_camera));
                mTvOpenCamera.setVisibility(View.VISIBLE);
                mTvAllowOpenCamera.setVisibility(View.GONE);

                mRlCameraContainer.setVisibility(View.GONE);
            }
        }
    }

    private boolean bCameraResumeSuccess = false;

    /**
     * Only the first creation after a loss starts the retry chain, with the counter reset to 0.
     */
    @Override public void surfaceCreated(SurfaceHolder surfaceHolder) {
        if (!hasSurface) {
            hasSurface = true;
            mSurfaceHolder = surfaceHolder;
            index = 0;
            openCameraHandler.post(openCameraRunnable);
        }
    }

    private Handler openCameraHandler = new Handler();
    private int index = 0;
    /**
     * Each run tries once, then reposts itself after 500 ms while the camera is still closed and
     * index is below 5. Attempts run with index 0 to 5, six in all over about 2.5 s; the sixth
     * failure sees index 5 and shows the permission hint instead of reposting.
     */
    private Runnable openCameraRunnable = new Runnable() {

        @Override public void run() {
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    if (mSurfaceHolder != null) {
                        initCamera(mSurfaceHolder);
                    }
                    if (!bCameraResumeSuccess && index < 5) {
                        openCameraHandler.postDelayed(openCameraRunnable, 500);
                        index++;
                    }
                }
            });
        }
    };

    @Override public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {

    }

    @Override public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Cleared so the next onResume waits for surfaceCreated instead of opening the camera on a
        // dead surface.
        hasSurface = false;
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.logDebug("HTTP", "PortActivity onActivityResult requestCode = " + requestCode);
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored for every request code.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case START_ACTIVITY_REQ_CODE_SETTING:
                mDrawerLayout.openDrawer(Gravity.LEFT);
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.LEFT);
                break;
            case 1:
                // 拍照设置头像后进入裁剪页
                String tempFile = "user_avatar_camera_capture_result_image_%s.jpg";
                // The expected capture file is rebuilt from the camera directory and the unique
                // suffix; the crop screen opens only if that file exists.
                tempFile = String.format(tempFile, ShareUtils.getUniqueSuffix());
                File mUriTakePhoto = new File(StorageManager.getInstance().getCameraDir() +
                        File.separator + tempFile);
                if (mUriTakePhoto.exists()) {
                    Intent intent = new Intent(PortActivity.this, ImageCropActivity.class);
                    intent.putExtra("imagePath", mUriTakePhoto.getAbsolutePath());
                    startActivity(intent);
                    // Keeps the preview off while the crop screen covers this one; see onResume
                    // and onPause.
                    bNeedJumpCameraImageProcessing = true;
                }
                break;
        }
    }

    /**
     * Reports the single request tag "autoLogin" to the base activity.
     */
    @Override protected List<String> getCancelledRequestTag() {
        List<String> cancelledRequestTag = new ArrayList<String>();
        cancelledRequestTag.add("autoLogin");
        return cancelledRequestTag;
    }

    /**
     * Reacts to two app broadcasts: missed meetings set the meeting dot and show a dialog, and
     * missed calls set the call dot.
     */
    private class MissingItemsReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, final Intent intent) {
            if ("com.iqiyi.sec.checkmissingmeetings".equals(intent.getAction())) {
                final boolean onlyOne;
                final BookedMeeting meeting;
                final int sessionNums;
                // "onlyOne" selects the detail dialog for the parcelled meeting; otherwise a
                // summary shows "sessionNums", which defaults to 1 when absent.
                onlyOne = intent.getBooleanExtra("onlyOne", false);
                meeting = intent.getParcelableExtra("info");
                sessionNums = intent.getIntExtra("sessionNums", 1);

                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        mViewMissingMeetingsDot.setVisibility(View.VISIBLE);
                        // Dialog errors are logged, not rethrown, so one failing dialog does not
                        // crash the receiver.
                        try {
                            if (onlyOne) {
                                showJoinMissingMeetingDialog(meeting);
                            } else {
                                showMissingMeetingsAlertDialog(sessionNums);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            LogUtil.logWarn(TAG, e.getMessage());
                        }
                    }
                });
            } else if ("com.iqiyi.sec.checkmissingcalls".equals(intent.getAction())) {
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        mViewMissingCallsDot.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    }

    private void showJoinMissingMeetingDialog(final BookedMeeting meeting) {
        // Nothing is shown when the broadcast carried no meeting.
        if (meeting == null) {
            return;
        }
        // The duration is the end minus start difference divided by 1000, e.g. 3,600,000 becomes
        // 3600. The initiator is shown as the numeric uid.
        new MeetingDetailDialog.MeetingDetailDialogBuilder(this).setSubject(meeting.getTopic())
                .setStartTime(TimeAndTextUtils.formatRelativeTime(this, meeting.getStartTime()))
                .setInitiator(String.valueOf(meeting.getUid())).setMeetingKey(meeting.getSessionId
                        ()).setDuration(TimeAndTextUtils.formatDuration(this, (meeting.getEndTime()
                        - meeting.getStartTime()) / 1000)).setConfirmListener(new DialogInterface
                .OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Confirming sends the room and session ids with 0; a failure shows the returned
                // message as a toast.
                ShareUtils.confirmMeeting(QijuApp.getContext(), meeting.getRoomId(), meeting
                        .getSessionId(), 0, new GeneralActionCallback<Boolean>() {
                    @Override public void onSuccess(Boolean result) {
                        handleResult(result);
                    }

                    @Override public void onFailure(String message) {
                        ToastManager.show(message, Toast.LENGTH_SHORT);
                    }

                    private void handleResult(Boolean result) {
                    }
                });
            }
        }).create().show();
    }

    private void showMissingMeetingsAlertDialog(int sessionNums) {
        String meetingHint = getString(R.string.qiju_hint_meeting_ongoing_message);
        // The meeting count fills the placeholder in the localized message.
        meetingHint = String.format(meetingHint, sessionNums);

        ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(this)
                .setTitle(getString(R.string.qiju_hint_meeting_ongoing_alert)).setMessage(
                        meetingHint).setCancelable(true)
                .setItems(new String[]{getString(R.string.qiju_hint_meeting_ongoing_detail)},
                        new DialogInterface.OnClickListener[]{
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                        // Reuses the meetings button's click path, so the login
                                        // check, dot clearing and throttling still apply.
                                        mJoinRoom.performClick();
                                    }
                                }
                        });
        builder.create().show();
    }
}
