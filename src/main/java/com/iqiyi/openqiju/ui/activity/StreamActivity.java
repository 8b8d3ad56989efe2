/*
 * Runs the live-streaming screen: it sets up a full-screen camera preview through a
 * DisplayController, loads the signed-in user (from intent extras or by auto-login with a saved
 * cookie), and then fetches that user's programs. Picking a program runs two chained server calls,
 * fetching a stream URL and then saving it, and only after that starts recording to the URL and
 * the duration chronometer. Toolbar clicks drive filter, beauty, mirror, flash, camera switch and
 * snapshot on the same controller. The static output_addr and isRecording carry the stream target
 * and the was-streaming flag across pause and resume, so onResume can restart an interrupted
 * stream.
 */
package com.iqiyi.openqiju.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.os.SystemClock;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.iqiyi.loginui.launcher.LoginLauncher;
import com.iqiyi.loginui.listener.LoginListener;
import com.iqiyi.loginui.listener.UserInfoListener;
import com.iqiyi.loginui.model.LoginInfo;
import com.iqiyi.loginui.model.UserInfo;
import com.iqiyi.loginui.util.PrefsUtil;
import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.api.ContactApi;
import com.iqiyi.openqiju.api.StreamHandler;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.listener.RecorderEventDispatcher;
import com.iqiyi.openqiju.listener.StartStreamListener;
import com.iqiyi.openqiju.manager.FrameStatistics;
import com.iqiyi.openqiju.model.LiveInfo2;
import com.iqiyi.openqiju.ui.activity.base.BaseActivity;
import com.iqiyi.openqiju.ui.dialog.ConfirmDialog.ConfirmDialogBuilder;
import com.iqiyi.openqiju.ui.widget.DriftingEllipsisTextView;
import com.iqiyi.openqiju.ui.widget.toast.ToastManager;
import com.iqiyi.openqiju.utils.RequestUtils;
import com.iqiyi.openqiju.utils.TimeAndTextUtils;
import com.iqiyi.openqiju.utils.UIUtils;
import com.velreren.qyrecorder.ConfigLoader;
import com.velreren.qyrecorder.DisplayController;
import com.velreren.qyrecorder.DisplayFactory;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

/**
 * Activity that owns the camera controller, the toolbar panels and the login-to-stream flow;
 * initPreview in onCreate must run before onResume and the click handlers, which all call
 * mCameraDisplay.
 */
public class StreamActivity extends BaseActivity implements View.OnClickListener {

	private TextView mTvNickname, mTvFilter;
	private SimpleDraweeView mIvPortrait;
	private ImageView mIvBeauty, mIvMirror, mIvSwitchCamera, mIvFlashlight,
			mIvSnapshot, mIvExit;
	private RadioButton mRbSubtoolFilterNone, mRbSubtoolFilterRomance,
			mRbSubtoolFilterSunrise, mRbSubtoolFilterWarm,
			mRbSubtoolFilterCool, mRbSubtoolFilterBlackcat,
			mRbSubtoolFilterN1977, mRbSubtoolFilterSketch, mRbSubtoolBeauty0,
			mRbSubtoolBeauty1, mRbSubtoolBeauty2, mRbSubtoolBeauty3, mRbSubtoolBeauty4, mRbSubtoolBeauty5;
	private LinearLayout mLlTools, mLlSubtoolsHdr, mLlSubtoolsBeauty;
	private ImageView mIvExitSubtoolHdr, mIvExitSubtoolBeauty;
	private RadioGroup mRgSubtoolFilter, mRgSubtoolBeauty;

	/**
	 * Kept so that a new fade can cancel the previous one before it starts; setShowAnimation does
	 * the same with mShowAnimation.
	 */
	private AlphaAnimation mHideAnimation = null;
	private AlphaAnimation mShowAnimation = null;

	private static final String TAG = "StreamActivity";
	private DriftingEllipsisTextView mTvStatus;
	private RelativeLayout mRlCurrentInfo;

	private boolean mIsToolsVisible = true;

	/**
	 * Marks which panel was on screen when hideOrShowAllWidgets(false) ran, so the matching panel
	 * comes back when the widgets are shown again.
	 */
	private enum VisibleTool {
		TOOL, SUBTOOL_HDR, SUBTOOL_BEAUTY
	}

	private VisibleTool mVisibleTool = VisibleTool.TOOL;

	/**
	 * Set from the "login_auto" extra; when true, initData ignores any loginInfo or userInfo
	 * extras and builds the login from the saved cookie.
	 */
	private boolean mIsAutoLogin;

	private LoginInfo mLoginInfo;

	private GLSurfaceView mSurfaceView;

	private static final String NICKNAME = "nickname";

	private static final String ICON = "icon";

	private static final String UID = "uid";

	private UserInfo mUserInfo;

	private Chronometer mChronometer_duration;

	/**
	 * Overwritten with each URL the server returns, and static so onResume can restart recording
	 * to the last stream target.
	 */
	private static String output_addr = "rtmp://203.0.113.10:1935/liveugc";

	private DisplayController mCameraDisplay;

	/**
	 * Encoder settings passed in initPreview: bitrate in kbit, encoded frame rate and a scale
	 * ratio, kept apart from the 1280x720 at 30 fps camera preview settings below.
	 */
	private int bitRateKbit = 1200;
	private int videoFrameRate = 15;
	private Float mVideoScaleRatio = 0.6f;
	private int mPreviewWidth = 1280;
	private int mPreviewHeight = 720;
	private int mPreviewFrameRate = 30;

	/**
	 * Passed to ConfigLoader in onCreate and also masked in initPreview to choose the debug
	 * parameters.
	 */
	private static int debugRecorder = 1;

	private RecorderEventDispatcher mRecorderListener;

	private FrameStatistics mFrameStatistics;

	private Handler mHandler_UI = null;

	/**
	 * Starts at 1 and is replaced by the controller's camera id on resume and on every camera
	 * switch; cameraFlash and cameraMirror enable their buttons based on whether it equals 1.
	 */
	private volatile int mCameraID = 1;

	/**
	 * Cover of the program chosen in the list dialog, passed to StreamEndActivity as "thumbnail".
	 */
	private String mThumbnailUrl = "";

	// 是否已退出推流
	private boolean isBackPressed = false;
	// 切到后台前是否在推流
	private static boolean isRecording = false;

	/**
	 * Stops onBackPressed from stacking a second exit dialog while one is open; both dialog
	 * buttons reset it.
	 */
	private boolean isExitDialogShown = false;

	public enum RecordStatus {
		CONNECTING, RECORD, STOPPING, STOP
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate so the policies also cover the rest of activity setup.
		strictMode();

		super.onCreate(savedInstanceState);

		windowFullScreen();

		getExtras();
		ConfigLoader.getInstance().setDebugFlags(debugRecorder);

		initView();

		initData();

		initPreview();
	}

	private void strictMode() {
		// The thread policy only logs, but the VM policy kills the process on a leaked SQLite or
		// closeable object, because of penaltyDeath.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
				.detectDiskReads().detectDiskWrites().detectAll()
				.penaltyLog().build());
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
				.detectLeakedSqlLiteObjects().detectLeakedClosableObjects()
				.penaltyLog().penaltyDeath().build());
	}

	/**
	 * requestWindowFeature has to run before setContentView, since Android rejects window features
	 * requested after content is added; that is why the layout is set last here.
	 */
	private void windowFullScreen() {
		// 无标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// 全屏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.activity_stream);
	}

	/**
	 * Either extra may be absent; the non-auto-login path of initData then reads mUserInfo without
	 * a null check.
	 */
	private void getExtras() {
		Intent intent = getIntent();

		mIsAutoLogin = intent.getBooleanExtra("login_auto", false);

		mLoginInfo = intent.getParcelableExtra("loginInfo");

		mUserInfo = intent.getParcelableExtra("userInfo");
	}

	private void initView() {
		mSurfaceView = (GLSurfaceView) findViewById(R.id.glsv_camera);

		mRlCurrentInfo = (RelativeLayout) findViewById(R.id.rl_current_info);

		mLlTools = (LinearLayout) findViewById(R.id.ll_tools);
		mLlSubtoolsHdr = (LinearLayout) findViewById(R.id.ll_subtools_hdr);
		mLlSubtoolsBeauty = (LinearLayout) findViewById(R.id.ll_subtools_beauty);

		mIvExit = (ImageView) findViewById(R.id.iv_exit);

		mIvPortrait = (SimpleDraweeView) findViewById(R.id.iv_portrait);
		mTvNickname = (TextView) findViewById(R.id.tv_nickname);

		mTvFilter = (TextView) findViewById(R.id.tv_filter);
		mIvBeauty = (ImageView) findViewById(R.id.iv_beauty);
		mIvMirror = (ImageView) findViewById(R.id.iv_mirror);
		mIvSwitchCamera = (ImageView) findViewById(R.id.iv_switch_camera);
		mIvFlashlight = (ImageView) findViewById(R.id.iv_flashlight);
		mIvSnapshot = (ImageView) findViewById(R.id.iv_snapshot);

		mIvExitSubtoolHdr = (ImageView) findViewById(R.id.iv_exit_subtool_filter);
		mRgSubtoolFilter = (RadioGroup) findViewById(R.id.rg_subtool_filter);
		mRbSubtoolFilterNone = (RadioButton) findViewById(R.id.rb_filter_none);
		mRbSubtoolFilterRomance = (RadioButton) findViewById(R.id.rb_filter_romance);
		mRbSubtoolFilterSunrise = (RadioButton) findViewById(R.id.rb_filter_sunrise);
		mRbSubtoolFilterWarm = (RadioButton) findViewById(R.id.rb_filter_warm);
		mRbSubtoolFilterCool = (RadioButton) findViewById(R.id.rb_filter_cool);
		mRbSubtoolFilterBlackcat = (RadioButton) findViewById(R.id.rb_filter_blackcat);
		mRbSubtoolFilterN1977 = (RadioButton) findViewById(R.id.rb_filter_n1977);
		mRbSubtoolFilterSketch = (RadioButton) findViewById(R.id.rb_filter_sketch);

		mIvExitSubtoolBeauty = (ImageView) findViewById(R.id.iv_exit_subtool_beauty);
		mRgSubtoolBeauty = (RadioGroup) findViewById(R.id.rg_subtool_beauty);
		mRbSubtoolBeauty0 = (RadioButton) findViewById(R.id.rb_beauty_naught);
		mRbSubtoolBeauty1 = (RadioButton) findViewById(R.id.rb_beauty_1);
		mRbSubtoolBeauty2 = (RadioButton) findViewById(R.id.rb_beauty_2);
		mRbSubtoolBeauty3 = (RadioButton) findViewById(R.id.rb_beauty_3);
		mRbSubtoolBeauty4 = (RadioButton) findViewById(R.id.rb_beauty_4);
		mRbSubtoolBeauty5 = (RadioButton) findViewById(R.id.rb_beauty_5);

		mTvStatus = (DriftingEllipsisTextView) findViewById(R.id.tv_status);

		mChronometer_duration = (Chronometer) findViewById(R.id.chronometer_stream_duration);

		// 顶部工具条
		mIvExit.setOnClickListener(this);
		mTvFilter.setOnClickListener(this);
		mIvBeauty.setOnClickListener(this);
		mIvMirror.setOnClickListener(this);
		mIvSwitchCamera.setOnClickListener(this);
		mIvFlashlight.setOnClickListener(this);
		mIvSnapshot.setOnClickListener(this);

		// 二级工具条
		mIvExitSubtoolHdr.setOnClickListener(this);
		mIvExitSubtoolBeauty.setOnClickListener(this);

		// Maps each filter radio button to a fixed index for setFilter and copies the button's
		// label onto the filter toggle so the toolbar shows the active filter.
		mRgSubtoolFilter
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						if (checkedId == mRbSubtoolFilterNone.getId()) {
							mCameraDisplay.setFilter(0);
							mTvFilter.setText(mRbSubtoolFilterNone.getText());
						} else if (checkedId == mRbSubtoolFilterRomance.getId()) {
							mCameraDisplay.setFilter(4);
							mTvFilter.setText(mRbSubtoolFilterRomance
									.getText());
						} else if (checkedId == mRbSubtoolFilterSunrise.getId()) {
							mCameraDisplay.setFilter(1);
							mTvFilter.setText(mRbSubtoolFilterSunrise
									.getText());
						} else if (checkedId == mRbSubtoolFilterWarm.getId()) {
							mCameraDisplay.setFilter(5);
							mTvFilter.setText(mRbSubtoolFilterWarm.getText());
						} else if (checkedId == mRbSubtoolFilterCool.getId()) {
							mCameraDisplay.setFilter(6);
							mTvFilter.setText(mRbSubtoolFilterCool.getText());
						} else if (checkedId == mRbSubtoolFilterBlackcat.getId()) {
							mCameraDisplay.setFilter(2);
							mTvFilter
									.setText(mRbSubtoolFilterBlackcat.getText());
						} else if (checkedId == mRbSubtoolFilterN1977.getId()) {
							mCameraDisplay.setFilter(8);
							mTvFilter.setText(mRbSubtoolFilterN1977.getText());
						} else if (checkedId == mRbSubtoolFilterSketch.getId()) {
							mCameraDisplay.setFilter(7);
							mTvFilter.setText(mRbSubtoolFilterSketch.getText());
						}
					}
				});

		// Beauty buttons 0 to 5 map straight to setBeautyLevel 0 to 5; a checked id matching none
		// of them does nothing.
		mRgSubtoolBeauty
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						if (checkedId == mRbSubtoolBeauty0.getId()) {
							mCameraDisplay.setBeautyLevel(0);
						} else if (checkedId == mRbSubtoolBeauty1.getId()) {
							mCameraDisplay.setBeautyLevel(1);
						} else if (checkedId == mRbSubtoolBeauty2.getId()) {
							mCameraDisplay.setBeautyLevel(2);
						} else if (checkedId == mRbSubtoolBeauty3.getId()) {
							mCameraDisplay.setBeautyLevel(3);
						} else if (checkedId == mRbSubtoolBeauty4.getId()) {
							mCameraDisplay.setBeautyLevel(4);
						} else if (checkedId == mRbSubtoolBeauty5.getId()) {
							mCameraDisplay.setBeautyLevel(5);
						}
					}
				});

		// Hides the info bar and whichever panel is visible until a stream starts;
		// handleStreamSaved shows them again.
		hideOrShowAllWidgets(false);

		mChronometer_duration
				.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
					@Override
					public void onChronometerTick(Chronometer chronometer) {
						// Formats elapsed milliseconds as a clock time in GMT+0, so the offset
						// from the epoch reads as a duration: 3,725,000 ms since the base shows as
						// 01:02:05.
						SimpleDateFormat formatter = new SimpleDateFormat(
								"HH:mm:ss");
						formatter.setTimeZone(TimeZone.getTimeZone("GMT+0"));
						chronometer.setText(formatter.format(SystemClock
								.elapsedRealtime() - chronometer.getBase()));
					}
				});
	}

	/**
	 * Both branches end in fetchStreamList, which needs mUserInfo and mLoginInfo set; in the
	 * auto-login branch that only happens inside the asynchronous profile callback.
	 */
	private void initData() {
		if (mIsAutoLogin) {
			// Rebuilds the login from the cookie saved in preferences; if profile login fails the
			// callback does nothing and no program list is fetched.
			mLoginInfo = new LoginInfo();
			mLoginInfo.setAuthCookie(PrefsUtil.getAuthCookie(StreamActivity.this));

			LoginLauncher.startProfileLogin(this, mLoginInfo.getAuthCookie(),
					new UserInfoListener() {
						@Override
						public void onUserInfoReceived(UserInfo userInfo) {
							mUserInfo = userInfo;

							mTvNickname
									.setText((String) userInfo.getJsonField(NICKNAME));
							String icon_url_str = (String) userInfo.getJsonField(ICON);

							mIvPortrait.setImageURI(icon_url_str);

							fetchStreamList();
						}

						@Override
						public void onUserInfoFailed() {
						}
					});
		} else {
			mTvNickname.setText((String) mUserInfo.getJsonField(NICKNAME));
			String icon_url_str = (String) mUserInfo.getJsonField(ICON);
			mIvPortrait.setImageURI(icon_url_str);

			fetchStreamList();
		}
	}

	/**
	 * The UID json field is read as a String and parsed with Long.valueOf, so a missing or
	 * non-numeric value throws before the request is sent.
	 */
	private void fetchStreamList() {
		ContactApi.fetchLiveList(this,
				Long.valueOf((String) mUserInfo.getJsonField(UID)),
				mLoginInfo.getAuthCookie(), null, null,
				new UIUtils.UIResponseCallback2() {

					@Override
					public void uiCallback(Context activity, Object result) {
						this.handleProgramList(activity, (List<LiveInfo2>) result);

					}

					public void handleProgramList(Context activity,
							List<LiveInfo2> liveList) {
						// An empty list leads to a dialog offering exit or account switch;
						// otherwise the user picks a program to stream.
						int len = liveList.size();

						if ( len == 0) {
							showNoProgramDialog();
						} else {
							showProgramList(liveList);
						}
					}

					@Override
					public void uiCallbackError(Context activity, String code, String msg) {

						// For error code "A00100" the user is sent to auth-code login, and on
						// success this screen restarts with the new login and user info as extras;
						// any other code only shows its message.
						if ( code.equalsIgnoreCase("A00100")) {
							LoginLauncher.startAuthCodeLogin(
									activity,
									getString(R.string.qiju_hint_settings_pgc),
									new LoginListener() {
										@Override
										public void onLoginSuccess(LoginInfo loginInfo,
												UserInfo userInfo) {
											Intent intent = new Intent(
													QijuApp.getAppContext(),
													StreamActivity.class);

											intent.putExtra("login_auto",
													false);
											intent.putExtra("loginInfo",
													loginInfo);
											intent.putExtra("userInfo",
													userInfo);

											startActivity(intent);
											// Finishing after the restart leaves only the newly
											// started instance with the fresh credentials.
											StreamActivity.this.finish();
										}

										@Override
										public void onLoginFailure(String errCode,
												String errMsg) {
											ToastManager
													.show(getResources()
															.getString(
																	R.string.need_vcode_err),
															Toast.LENGTH_LONG);
										}
									});
						} else {
							ToastManager.show(msg, Toast.LENGTH_LONG);
						}
					}
				});
	}

	private void initPreview() {

		// Creates the controller bound to the GL surface; every later call on mCameraDisplay
		// depends on this having run in onCreate.
		mCameraDisplay = DisplayFactory.create(this, mSurfaceView);

		mCameraDisplay.setDisplayMode(0);
		mCameraDisplay.setPreviewParams(mPreviewWidth, mPreviewHeight, mPreviewFrameRate);

		// 该机型使用固定码率
		if (Build.MODEL.endsWith("vivo X5Pro D")) {
			// One device model, matched by a suffix of Build.MODEL, gets a fixed value of 27306
			// instead of bitRateKbit.
			mCameraDisplay.setEncoderParams(27306, videoFrameRate,
					mVideoScaleRatio);
		} else {
			mCameraDisplay.setEncoderParams(bitRateKbit, videoFrameRate,
					mVideoScaleRatio);
		}
		// dbgrtmp is 4 when debugRecorder has either bit of mask 0x41 set; with debugRecorder at 1
		// this yields setDebugParams(7, 5), and with no bits set it gives (3, 1).
		int dbgrtmp = (debugRecorder & 0x41) != 0 ? 4 : 0;
		mCameraDisplay.setDebugParams(3 + dbgrtmp, 1 + dbgrtmp);

		// 起始码率 256，过滤码率 2.0，立即过滤阈值 600，动量因子 6.0
		ConfigLoader.getInstance().setBitrateParams(256, 2f, 600, 6f);
	}

	/**
	 * Not cancelable, so the user has to either leave or switch accounts.
	 */
	private void showNoProgramDialog() {
		new ConfirmDialogBuilder(this)
				.setTitle("当前没有已创建的节目")
				.setMessage("请先前往示例视频官网创建直播节目")
				.setCancelable(false)
				.setNegativeButton(getString(R.string.pgc_exit),
						 new DialogInterface.OnClickListener() {
						 @Override
							public void onClick(DialogInterface dialog, int which) {
							 dialog.cancel();
							 finish();

							 }
							                                          })

                .setPositiveButton(getString(R.string.pgc_switch_account),
    					new DialogInterface.OnClickListener() {
    						@Override
    						public void onClick(DialogInterface dialog, int which) {
    							dialog.cancel();
    							switchAccount();
    						}
    					})

				.create().show();

	}


    /**
     * The chosen program goes to startStream together with the dialog, which stays open until the
     * stream URL has been saved.
     */
    private void showProgramList(List<LiveInfo2> liveList) {
		new com.iqiyi.openqiju.ui.dialog.ProgramListDialog.
		  ProgramListDialogBuilder(this).setPrograms(liveList).setStreamListener(
				  new StartStreamListener() {

			@Override
			public void onStartStream(DialogInterface dialog, LiveInfo2 live) {
				startStream(dialog, live);
				// Set right after startStream returns; the stream itself starts later in
				// asynchronous callbacks.
				mThumbnailUrl = live.getCover();
			}

		  }).setExitListener(new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				finish();
			}

		  }).setSwitchAccountListener(new DialogInterface.OnClickListener()  {

			public void onClick(DialogInterface dialog, int which) {
				switchAccount();
			}

		  }).build().show();

	}

	public void showNoPermissionDialog() {
		new ConfirmDialogBuilder(this)
				.setTitle(getResources()
						.getString(R.string.pgc_hint_cant_open_camera))
				.setMessage(getResources().getString(
						R.string.pgc_hint_allow_open_camera))
				.setCancelable(true)
				.setSingleButton(getResources().getString(R.string.qiju_hint_confirm),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// Only a button index of 0 closes the dialog and finishes the activity.
						if (which == 0) {
							dialog.cancel();
							finish();
						}
					}

				}).create().show();

	}

	private boolean isLagDialogShown = false;

	/**
	 * Returns early while isLagDialogShown is true; choosing to end the broadcast goes through
	 * exitAndStartEndActivity.
	 */
	public void showLagDialog() {
		if (isLagDialogShown) return;

		new ConfirmDialogBuilder(this)
		.setMessage("当前清晰度为高清，网速过低，是否继续直播？")
		.setCancelable(false)
		.setNegativeButton("继续直播", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}

		})
		.setPositiveButton("结束直播", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			dialog.cancel();
			exitAndStartEndActivity();

		}

		}).create().show();
	}

	private void showExitDialog() {
		isExitDialogShown = true;

		new ConfirmDialogBuilder(this)
				.setMessage("观众都在赶来的路上，确定结束当前直播吗？")
				.setCancelable(false)
				.setNegativeButton("继续直播", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
				int which) {
				dialog.cancel();
				isExitDialogShown =false; }
				 }).setPositiveButton("结束直播", new DialogInterface.OnClickListener() {
				 public void onClick(DialogInterface dialog,int which) {
				  dialog.cancel(); isExitDialogShown =false;
				  exitAndStartEndActivity();
				 }
				  }).create().show();
	}

	/**
	 * Overwrites the saved cookie so a later auto-login cannot reuse the old account, then opens
	 * auth-code login.
	 */
	private void switchAccount() {
		// 清空 sp中 cookie
		PrefsUtil.saveAuthCookie(this, "");

		// 跳转到登陆页面
		LoginLauncher.startAuthCodeLogin(StreamActivity.this,
				getString(R.string.qiju_hint_settings_pgc),
				new LoginListener() {
					@Override
					public void onLoginSuccess(LoginInfo loginInfo,
							UserInfo userInfo) {
						Intent intent = new Intent(
								StreamActivity.this,
								StreamActivity.class);

						intent.putExtra("login_auto", false);
						intent.putExtra("loginInfo", loginInfo);
						intent.putExtra("userInfo", userInfo);

						startActivity(intent);
					}

					@Override
					public void onLoginFailure(String errCode, String errMsg) {
						ToastManager
								.show(getResources().getString(
										R.string.need_vcode_err),
										Toast.LENGTH_LONG);
					}
				});

		// The activity finishes right away, without waiting for the login result; a successful
		// login starts a fresh StreamActivity carrying the new extras.
		this.finish();

	}

	/**
	 * exitRecord sets isBackPressed first, so the onPause that follows records that there is no
	 * stream to resume.
	 */
	private void exitAndStartEndActivity() {
		exitRecord();
		// Stopping the chronometer before reading its text freezes the duration that
		// StreamEndActivity receives.
		mChronometer_duration.stop();
		Intent intent = new Intent(StreamActivity.this, StreamEndActivity.class);
		intent.putExtra("duration", mChronometer_duration.getText());
		intent.putExtra("thumbnail", mThumbnailUrl);
		startActivity(intent);
		StreamActivity.this.finish();
	}

	/**
	 * First of two chained server calls: fetch a stream URL for the program's sequence, then
	 * saveStreamConfig registers it before recording begins.
	 */
	private void startStream(final DialogInterface dialog, final LiveInfo2 live) {
		ContactApi
				.fetchStreamUrl(this,
						Long.valueOf((String) mUserInfo.getJsonField(UID)),
						mLoginInfo.getAuthCookie(), live.getSequence(),
						RequestUtils.getClientInfo(),
						new UIUtils.UIResponseCallback2() {

							@Override
							public void uiCallback(Context activiy,
									Object result) {

								this.handleStreamCreated(activiy, (Pair<String, Long>) result);
							}

							public void handleStreamCreated(
									Context activity,
									Pair<String, Long> result) {

								// The Pair holds the URL and a heartbeat interval; only the URL is
								// passed on.
								String url = result.first;
								long heartBeatInterval = result.second;

								saveStreamConfig(dialog, url,
										live.getSequence());
							}

							@Override
							public void uiCallbackError(Context activity,
									String code, String msg) {
							}
						});
	}

	/**
	 * On success it closes the program dialog, shows the toolbars, stores the URL in output_addr,
	 * starts recording and restarts the chronometer from zero.
	 */
	private void saveStreamConfig(final DialogInterface dialog,
			final String url, long id) {
		ContactApi.saveStreamUrl(this,
				Long.valueOf((String) mUserInfo.getJsonField(UID)),
				mLoginInfo.getAuthCookie(), id, RequestUtils.getClientInfo(), url,
				new UIUtils.UIResponseCallback2() {

					@Override
					public void uiCallback(Context activity, Object result) {

						this.handleStreamSaved(activity, (Long) result);
					}

					public void handleStreamSaved(Context activity,
							Long heartBeatInterval) {
						dialog.cancel();
						hideOrShowAllWidgets(true);

						output_addr = url;
						// Only a non-negative return from startRecord marks the state as
						// CONNECTING, but the chronometer starts either way.
						int code = mCameraDisplay.startRecord(url);
						if (code >= 0) {
							setRecordStatus(RecordStatus.CONNECTING);
						}

						mChronometer_duration.setBase(SystemClock
								.elapsedRealtime());
						mChronometer_duration.start();
					}

					@Override
					public void uiCallbackError(Context activity,
							String code, String msg) {
						// Error codes "C00012" and "C00013" take the same path as success and
						// start recording; any other code shows the server message and leaves the
						// program dialog open.
						if (code.equals("C00012") || code.equals("C00013")) {
							dialog.cancel();
							hideOrShowAllWidgets(true);

							output_addr = url;
							int code2 = mCameraDisplay.startRecord(url);
							if (code2 >= 0) {
								setRecordStatus(RecordStatus.CONNECTING);
							}

							mChronometer_duration.setBase(SystemClock
									.elapsedRealtime());
							mChronometer_duration.start();
						} else {
							new ConfirmDialogBuilder(StreamActivity.this)
									.setMessage(msg)
									.setCancelable(false)
									.setSingleButton("确定", new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.cancel();
										}
									}).create().show();
						}
					}
				});

	}

	/**
	 * Shows a toast when the controller reports that face detection could not start.
	 */
	public void startFaceDetect() {
		boolean isSuccess = mCameraDisplay.startFaceDetect();
		if (!isSuccess) {
			ToastManager
					.show("无法为您开启人脸检测功能",
							Toast.LENGTH_LONG);
		}

	}

	public void refreshStreamInfo(String type) {
	}

	/**
	 * Runs on every onResume, so each resume builds a new dispatcher, frame statistics and
	 * StreamHandler; onPause stops the statistics.
	 */
	private void startHandler() {
		mRecorderListener = new RecorderEventDispatcher();

		mFrameStatistics = new FrameStatistics();

		mHandler_UI = new StreamHandler(this);

		mRecorderListener.setHandler(mHandler_UI);

		mFrameStatistics.start(mHandler_UI);
	}

	/**
	 * With isClicked false it only enables the button, which is clickable only when mCameraID is
	 * 1; with true it reads the direction returned by setMirror(-1) and sets the other one, 1
	 * becoming 0 and 0 becoming 1.
	 */
	private void cameraMirror(boolean isClicked) {
		if (isClicked == false) {
			if (mCameraID != 1) {
				mIvMirror.setClickable(false);
			} else {
				mIvMirror.setClickable(true);
			}
		} else {
			int viewDirection = mCameraDisplay.setMirror(-1);
			if (viewDirection == 1) {
				mCameraDisplay.setMirror(0);
			} else if (viewDirection == 0) {
				mCameraDisplay.setMirror(1);
			}
		}

	}

	/**
	 * The opposite rule to cameraMirror: the flash button is disabled when mCameraID is 1. On a
	 * click the state from switchFlash(false) decides the icon after switchFlash(true); a state
	 * that is neither 0 nor 1 disables the button.
	 */
	private void cameraFlash(boolean isClicked) {
		if (isClicked == false) {
			if (mCameraID == 1) {
				mIvFlashlight.setClickable(false);
			} else {
				mIvFlashlight.setClickable(true);
			}
		} else {
			int flashState = mCameraDisplay.switchFlash(false);
			if (flashState == 1) {
				mCameraDisplay.switchFlash(true);
				mIvFlashlight.setImageDrawable(getResources().getDrawable(
						R.mipmap.pgc_tool_flashlight_off));
			} else if (flashState == 0) {
				mCameraDisplay.switchFlash(true);
				mIvFlashlight.setImageDrawable(getResources().getDrawable(
						R.mipmap.pgc_tool_flashlight_on));
			} else {
				mIvFlashlight.setClickable(false);
			}

		}

	}

	/**
	 * Hiding records which panel was visible in mVisibleTool, and showing restores that one panel,
	 * so a user inside the filter or beauty panel returns there.
	 */
	private void hideOrShowAllWidgets(boolean isVisible) {
		if (!isVisible) {
			if (mLlTools.getVisibility() == View.VISIBLE) {
				mVisibleTool = VisibleTool.TOOL;
				mLlTools.setVisibility(View.GONE);
			} else if (mLlSubtoolsHdr.getVisibility() == View.VISIBLE) {
				mVisibleTool = VisibleTool.SUBTOOL_HDR;
				mLlSubtoolsHdr.setVisibility(View.GONE);
			} else {
				// Reached when neither the tool bar nor the filter panel is visible, and recorded
				// as the beauty panel.
				mVisibleTool = VisibleTool.SUBTOOL_BEAUTY;
				mLlSubtoolsBeauty.setVisibility(View.GONE);
			}

			mRlCurrentInfo.setVisibility(View.GONE);

			mIsToolsVisible = false;
		} else {
			mRlCurrentInfo.setVisibility(View.VISIBLE);

			if (mVisibleTool == VisibleTool.TOOL) {
				mLlTools.setVisibility(View.VISIBLE);
			} else if (mVisibleTool == VisibleTool.SUBTOOL_HDR) {
				mLlSubtoolsHdr.setVisibility(View.VISIBLE);
			} else if (mVisibleTool == VisibleTool.SUBTOOL_BEAUTY) {
				mLlSubtoolsBeauty.setVisibility(View.VISIBLE);
			}

			mIsToolsVisible = true;
		}
	}

	/**
	 * A negative duration or null view is ignored; fillAfter keeps the view at the final alpha
	 * after the animation ends.
	 */
	private void setHideAnimation(View view, int duration) {
		if (null == view || duration < 0) {
			return;
		}

		if (mHideAnimation != null) {
			mHideAnimation.cancel();
		}

		mHideAnimation = new AlphaAnimation(1.0f, 0.0f);
		mHideAnimation.setDuration(duration);
		mHideAnimation.setFillAfter(true);

		view.startAnimation(mHideAnimation);
	}

	private void setShowAnimation(View view, int duration) {
		if (null == view || duration < 0) {
			return;
		}

		if (mShowAnimation != null) {
			mShowAnimation.cancel();
		}

		mShowAnimation = new AlphaAnimation(0.0f, 1.0f);
		mShowAnimation.setDuration(duration);
		mShowAnimation.setFillAfter(true);

		view.startAnimation(mShowAnimation);
	}

	/**
	 * setRecordStatus
	 * 
	 * @param status
	 *            录制状态
	 * */
	public void setRecordStatus(RecordStatus status) {
		if (status == RecordStatus.RECORD || status == RecordStatus.CONNECTING) {
		} else if (status == RecordStatus.STOP) {

		} else if (status == RecordStatus.STOPPING) {
		}
	}

	/**
	 * isBackPressed is set before the null check so onPause treats the exit as deliberate even if
	 * the controller was never created.
	 */
	private void exitRecord() {
		isBackPressed = true;
		if (mCameraDisplay == null) {
			return;
		}
		// stopRecord is called only while ConfigLoader reports an active stream.
		if (ConfigLoader.getInstance().isStreaming()) {
			setRecordStatus(StreamActivity.RecordStatus.STOPPING);
			mCameraDisplay.stopRecord();
		}
	}

	/**
	 * Records in the static isRecording whether a live, uninterrupted stream was running when the
	 * screen left the foreground, unless the user had chosen to exit.
	 */
	@Override
	public void onPause() {
		super.onPause();
		mFrameStatistics.stop();

		if (isBackPressed) {
			isRecording = false;
		} else {
			if (ConfigLoader.getInstance().isStreaming()
					&& !ConfigLoader.getInstance().isInterrupted()) {
				// 推流中切到后台，恢复时重新推流
				isRecording = true;
			} else {
				isRecording = false;
			}
		}

		// The preview is paused but recording is not stopped here.
		if (mCameraDisplay != null)
			mCameraDisplay.pausePreview();
	}

	/**
	 * Rebuilds handlers, resumes the preview, refreshes the camera id and button states, and
	 * restarts the stream to output_addr if it was streaming at pause and is now interrupted.
	 */
	@Override
	public void onResume() {
		super.onResume();

		startHandler();

		mSurfaceView.setVisibility(View.VISIBLE);

		if (mCameraDisplay != null) {
			mCameraDisplay.resumePreview();
			// Refreshed before cameraFlash and cameraMirror below, because both base their
			// clickable state on it.
			mCameraID = mCameraDisplay.getCameraId();
		}

		cameraFlash(false);
		cameraMirror(false);

		if(ConfigLoader.getInstance().isInterrupted()
				|| !ConfigLoader.getInstance().isStreaming()) {
			setRecordStatus(RecordStatus.RECORD);
		} else if (ConfigLoader.getInstance().needsReconnect()) {
			// 需要进行一次重连操作
			setRecordStatus(RecordStatus.STOP);
		} else {
			setRecordStatus(RecordStatus.RECORD);
		}

		isBackPressed = false;

		// Stops any stream ConfigLoader still reports as streaming before calling startRecord
		// again on the saved address.
		if (isRecording && ConfigLoader.getInstance().isInterrupted()) {
			// 若推流中断，则重新开始推流。
			if (ConfigLoader.getInstance().isStreaming()) {
				mCameraDisplay.stopRecord();
			}

			int code = mCameraDisplay.startRecord(output_addr);
			if (code >= 0) {
				setRecordStatus(RecordStatus.CONNECTING);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Hidden in onStop and made visible again in onResume.
		mSurfaceView.setVisibility(View.GONE);
	}

	@Override
	public void onDestroy() {
		// Statistics are stopped before the references are dropped; the controller is released
		// after super.onDestroy.
		mFrameStatistics.stop();

		mRecorderListener = null;
		mFrameStatistics = null;
		super.onDestroy();

		if (mCameraDisplay != null) {
			mCameraDisplay.release();
		}
	}

	/**
	 * Back never leaves directly; it opens the exit dialog once, and only the dialog's end button
	 * stops recording and finishes.
	 */
	@Override
	public void onBackPressed() {
		// 返回时提示退出确认，然后退出视频拍摄过程.
		if (!isExitDialogShown) {
			showExitDialog();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_exit:
			showExitDialog();
			break;
		case R.id.iv_switch_camera:
			// The new camera id is needed before cameraFlash and cameraMirror recompute which
			// buttons are clickable.
			mCameraID = mCameraDisplay.switchCamera();
			cameraFlash(false);
			cameraMirror(false);
			break;
		case R.id.iv_flashlight:
			cameraFlash(true);
			break;
		case R.id.iv_mirror:
			cameraMirror(true);
			break;
		case R.id.iv_snapshot:
			// Saves a snapshot to a new file path generated for each click.
			mCameraDisplay.takeSnapshot(new File(
					TimeAndTextUtils.createImageFilePath()));
			break;
		case R.id.iv_beauty:
			// Beauty and filter panels replace the main tool bar; their own exit buttons swap
			// back, which keeps one panel visible for hideOrShowAllWidgets to track.
			mLlTools.setVisibility(View.GONE);
			mLlSubtoolsBeauty.setVisibility(View.VISIBLE);
			break;
		case R.id.tv_filter:
			mLlTools.setVisibility(View.GONE);
			mLlSubtoolsHdr.setVisibility(View.VISIBLE);
			break;
		case R.id.iv_exit_subtool_filter:
			mLlSubtoolsHdr.setVisibility(View.GONE);
			mLlTools.setVisibility(View.VISIBLE);
			break;
		case R.id.iv_exit_subtool_beauty:
			mLlSubtoolsBeauty.setVisibility(View.GONE);
			mLlTools.setVisibility(View.VISIBLE);
			break;
		}
	}
}
