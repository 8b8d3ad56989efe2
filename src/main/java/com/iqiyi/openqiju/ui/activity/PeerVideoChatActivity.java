/*
 * Runs the screen for a one-to-one audio, video or screen-share call on top of RTCPeerCallManager.
 * The manager gets a CallConfig built from the launching intent and reports call progress back
 * through the listener methods implemented here. onCreate reads the extras, binds the views and
 * builds the manager. It also starts a no-answer timer and, on the calling side, starts the call
 * at once; the answering side starts it from the accept button. Callbacks switch the screen
 * between ringing, connected video or audio, and screen share, and set boolean flags that record
 * how far the call got. disconnect tears the call down at most once, and onDestroy turns those
 * flags into a CallRecord unless the call moved on to the group call activity.
 */
package com.iqiyi.openqiju.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renvaza.api.CallConfig;
import com.renvaza.api.CallListener;
import com.renvaza.api.RTCPeerCallManager;
import com.renvaza.api.RtcSignalChannel;
import com.renvaza.c.AudioRoute;
import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.prefs.UserPrefs;
import com.iqiyi.openqiju.listener.PeerNameUpdateListener;
import com.iqiyi.openqiju.manager.AppRatingManager;
import com.iqiyi.openqiju.manager.AttendeeManager;
import com.iqiyi.openqiju.manager.CallListenerManager;
import com.iqiyi.openqiju.manager.HeartbeatManager;
import com.iqiyi.openqiju.manager.PeerCallStatusManager;
import com.iqiyi.openqiju.manager.SignalChannelManager;
import com.iqiyi.openqiju.model.CallRecord;
import com.iqiyi.openqiju.model.Contact;
import com.iqiyi.openqiju.ui.activity.base.BaseActivity;
import com.iqiyi.openqiju.ui.dialog.ConfirmDialog;
import com.iqiyi.openqiju.ui.fragment.HudFragment;
import com.iqiyi.openqiju.ui.fragment.ShareMeetingAndLiveDialogFragment;
import com.iqiyi.openqiju.ui.fragment.ShareMeetingOrLiveFragment;
import com.iqiyi.openqiju.ui.widget.DriftingEllipsisTextView;
import com.iqiyi.openqiju.ui.widget.toast.ToastManager;
import com.iqiyi.openqiju.utils.DefaultAvatarUtils;
import com.iqiyi.openqiju.utils.LogUtil;
import com.iqiyi.openqiju.utils.PeerNameUtils;
import com.iqiyi.openqiju.utils.TimeAndTextUtils;
import com.iqiyi.openqiju.utils.UIUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.StatsReport;

/**
 * Acts as its own call and media listener. Callbacks that touch views for ringing, accept, reject,
 * cancel, hangup, busy, recovery, group transfer and session id repost that work through
 * runOnUiThread.
 */
public class PeerVideoChatActivity extends BaseActivity
        implements View.OnClickListener, RTCPeerCallManager.MediaEventListener,
        RTCPeerCallManager.ExtendedCallEventListener {
    private static final String TAG = "PeerVideoChatActivity";

    /**
     * Always this activity, set in onCreate; onFirstFrameRendered casts it back to Activity to
     * read the requested orientation.
     */
    private Context context;
    /**
     * Created in initData and handed to the manager as CallConfig.eglContext for the render views;
     * released in onDestroy.
     */
    private EglBase eglBase;

    /**
     * Holds the single CallTimeoutTask scheduled in initData. It is cancelled when the caller sees
     * the accept, when the callee starts the call, and in disconnect.
     */
    private Timer callTimer;

    /**
     * Built in initData. Most call paths use it without a null check, so they depend on initData
     * having run during onCreate.
     */
    private RTCPeerCallManager mPeerCallManager;

    /**
     * Created on the main thread in initData, so requests posted from the idle thread or from
     * onError are handled on the main thread.
     */
    private UiControlHandler mUIControlHandler;

    private View mLayoutWaiting;
    private DriftingEllipsisTextView mDriftingEllipsisText;
    private TextView mTextCancel;
    private ImageView mImageRingingSelfIcon;
    private ImageView mImageRingingPeerIcon;

    private View mLayoutWelcome;
    private TextView mTextWelComeMsg;
    private TextView mTextAccept;
    private TextView mTextReject;

    private View mLayoutPeerInfo;
    private TextView mTextPeerName;
    private ImageView mImagePeerPortraitAvatar;
    private ImageView mImagePeerPortraitBackground;
    private ImageView mImagePeerPortraitCircle;
    private ImageView mImagePeerPortraitMask;

    private RelativeLayout mLayoutCallAction;

    private View mLayoutActions;
    private TextView mTextMuteControl;
    private TextView mTextConvert;
    private TextView mTextConvertControl;
    private TextView mTextShareId;
    private TextView mTextAddUser;
    private TextView mTextHungup;
    private TextView mTextSpeaker;
    private TextView mTextSwitchCamera;
    private LinearLayout mLayoutActions2Top;
    private RelativeLayout mLayoutActions1;

    private RelativeLayout mRlVideoStatus;
    private Chronometer mChronometerVideo;
    private ImageView mIvSignalVideo;

    private RelativeLayout mRlAudioStatus;
    private Chronometer mChronometerAudio;
    private ImageView mIvSignalAudio;

    private LinearLayout mLlShareActions;
    private ImageView mIvShareAddContact;
    private ImageView mIvShareShare;
    private ImageView mIvShareMute;
    private ImageView mIvShareHangup;

    private RelativeLayout mRlShareStatus;
    private ImageView mIvShareSignal;
    private Chronometer mChronometerShare;

    private ViewGroup mLayoutGlobal;

    private FrameLayout mLocalRenderContainer;
    private FrameLayout mRemoteRenderContainer;

    private TextView mTextGreenToast;

    private Toast logToast;
    private CallCountTimeThread mCountTimeThread;

    /**
     * Whether the in-call controls are meant to be shown. Taps on the background flip it, and
     * hideButtons forces it to false so that the next tap shows them again.
     */
    private boolean callControlFragmentVisible = true;
    /**
     * Wall-clock time of the first connect. It is only written while still 0, so a reconnect after
     * onPeerCallDisconnectAndRecover keeps the original start, and the duration saved in onDestroy
     * covers the whole call.
     */
    private long callConnectTimeMs = 0;
    /**
     * Reset on accept, when the callee starts, and on recovery; it is only used to log how many
     * seconds the connect took.
     */
    private long callBuildupTimeMs = 0;
    /**
     * hasCallStartConnect marks an answered call that is not yet connected, which picks the middle
     * branch of showAudioView. hasRemoteHungup and hasLocalHungup decide the accepted code of the
     * call record.
     */
    private boolean hasCallStartConnect = false, hasCallConnected = false, hasRemoteHungup = false, hasLocalHungup = false;
    /**
     * hasDestroyResource makes disconnect run once and stops error dialogs after teardown.
     * hasStartChronometer keeps the timers from restarting on a reconnect.
     */
    private boolean hasRemoteRinging = false, hasDestroyResource = false, hasStartChronometer = false;
    /**
     * isTransfered skips the call record in onDestroy after the peer turned the call into a group
     * call. hasLocalScaled is set once the local preview has shrunk to a corner window, which
     * changes what a tap on it does.
     */
    private boolean isTransfered = false, hasLocalScaled = false, isDebugMode = false;
    /**
     * bClickable is cleared while a finishing toast shows, so onClick ignores taps. bRemoteIsPC
     * remembers a landscape request for showVideoView. The last three are copied into CallConfig;
     * mCanTransfer and mNeedSplitSdp are always true in this class.
     */
    private boolean bClickable = true, bRemoteIsPC = false, mQijuMode = false, mCanTransfer = true, mNeedSplitSdp = true;

    /**
     * Starts from the intent (default 1) and is replaced by onGotSessionId. It picks the
     * member-picker mode and is passed on to the group call activity.
     */
    private int mRoomType = 0;
    /**
     * User ids handed to the group call activity. Picked members come first and the current peer
     * is appended last.
     */
    private ArrayList<String> mGroupInviteMembers = new ArrayList<String>();

    private InCallInviteReceiver mInCallInviteBroadcast = null;

    /**
     * Ring sound looped while a call is waiting; stopRing halts it on pause, on accept, on any end
     * and in onDestroy.
     */
    private MediaPlayer mPhoneRing;

    /**
     * Filled by onGotSessionId. While it is empty, the share button shows a toast instead of the
     * share dialog.
     */
    private String mSessionID = null;

    /**
     * Screen-share mode. Where a screen choice tests both flags, this one is checked before
     * mUseVideo, so it wins over video.
     */
    private boolean mShareScreen;

    private String myID, remoteID, myName, remoteName;
    private Contact mPeerInfo;
    private HudFragment hudFragment;
    private boolean initiator, mUseVideo;

    private String mGroupRoomId;
    private String mGroupCallId;

    /**
     * Wanted microphone mute state. It is pushed to the manager again after every audio/video
     * switch and on connect, so the manager matches the button.
     */
    private boolean bMuteAudio = false;
    /**
     * Speakerphone state. Connecting into the audio view forces it off, and the video and share
     * views force it on.
     */
    private boolean bSpeakerOn = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These window flags let the call screen appear over the lock screen, turn the display on
        // and keep it on for the whole call.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.activity_peer_video_chat);

        context = this;

        // Order matters here. getExtra sets initiator, mUseVideo and remoteID, which initView
        // (through initConvertView) and initData read. initData creates mPeerCallManager, which
        // startCall needs.
        getExtra();

        initView();

        initData();

        // requestPermissions returns at once, so the caller's startCall below runs before the user
        // has answered any permission prompt.
        checkPermission();

        // Only the caller dials immediately; the callee waits for the accept button, which calls
        // startCall from answerVideoTimeInternal.
        if (initiator) {
            startCall();
        }

        // Marks the peer as selected for the attendee lists. remoteID must be a decimal number
        // string, because Long.parseLong throws otherwise.
        AttendeeManager.getInstance().notifySelect(PeerNameUtils.getContact(Long.parseLong(remoteID)));
        // Status listeners are cleared when the screen opens and again in onDestroy.
        PeerCallStatusManager.getInstance().clearListeners();

    }

    @Override
    public void onPause() {
        // The ring is stopped on pause and not restarted on resume; the manager is paused and
        // resumed together with the activity.
        super.onPause();
        stopRing();
        mPeerCallManager.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mPeerCallManager.resume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The invite receiver is registered in onStart and removed in onStop, so invite toasts
        // appear only while the screen is visible.
        initBroadcast();
    }

    @Override
    public void onStop() {
        super.onStop();
        destroyBroadcast();
        // Stops the drifting ellipsis that setCallerView or the ringing callback started.
        mDriftingEllipsisText.stop();
    }

    @Override
    protected void onDestroy() {
        // Stops the ring, the idle thread and the log toast before any record is written.
        stopRing();

        if (mCountTimeThread != null) {
            mCountTimeThread.requestStop();
        }

        if (logToast != null) {
            logToast.cancel();
        }
        if (eglBase != null) {
            eglBase.release();
        }

        // Stops the heartbeat that onGotSessionId started for this session.
        HeartbeatManager.getInstance().stop();

        // After a transfer the group call activity carries on the call, so no peer call record is
        // made and the attendee selection is kept.
        if (false == isTransfered) {
            AttendeeManager.getInstance().notifyClearAllSelect();

            CallRecord maker = new CallRecord();
            maker.setGroupCall(0);
            maker.setPeerIds(remoteID);
            maker.setPeerNames(remoteName);
            // Duration in whole seconds since the first connect. For example, a connect at
            // 1,000,000 ms and a destroy at 1,125,500 ms give 125,500 / 1000 = 125.
            long time = 0;
            if(hasCallConnected){
                time = (System.currentTimeMillis() - callConnectTimeMs) / 1000;
            }
            maker.setDuration(time);
            // The code is 1 when the call ever connected. It is 2 when the caller saw the remote
            // reject, cancel, hang up, busy or refuse, or when the callee hung up, rejected or
            // timed out. Otherwise it is 0, for example when the caller cancels or its own timer
            // fires.
            int accepted = 0;
            if (hasCallConnected) {
                accepted = 1;
            } else if ((initiator && hasRemoteHungup) || (!initiator && hasLocalHungup)) {
                accepted = 2;
            }

            maker.setCallAccepted(accepted);
            maker.setInitiator(initiator ? 1 : 0);
            maker.setTimestamp(System.currentTimeMillis());

            CallListenerManager.getInstance().notifyCallComplete(maker);
        }

        PeerCallStatusManager.getInstance().clearListeners();

        // The chronometer base is set at the first connect and kept after stop, so this asks
        // whether the call lasted more than 180,000 ms. For example, a 4-minute call gives 240,000
        // > 180,000 and may show the rating prompt.
        if (hasCallConnected && SystemClock.elapsedRealtime() - mChronometerVideo.getBase() > 180000) {
            if (AppRatingManager.shouldShowRating(this)) {
                AppRatingManager.showRatingPrompt();
            }
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is swallowed, so the screen only closes through the hang-up, cancel or
        // reject buttons, a remote end, an error dialog or the timeout.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code 1 is handled. Its data carries a "selectMember" bundle whose "members"
        // list is turned into user id strings. For other codes data is never read, so a null
        // intent is harmless.
        switch (resultCode) {
            case 1:
                Bundle bundle = data.getBundleExtra("selectMember");
                ArrayList<Contact> members = bundle.getParcelableArrayList("members");
                if (members != null && members.size() > 0) {
                    List<String> toInviteMembers = new ArrayList<String>();
                    for (Contact contact : members) {
                        toInviteMembers.add(String.valueOf(contact.getUserId()));
                    }
                    // Any non-empty selection ends this peer call and moves it into a group call.
                    handleMemberAdded(toInviteMembers);
                }
                break;
        }
    }

    private void checkPermission() {

        // Below API 23, permissions are granted at install time, so there is nothing to ask.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) // check permission in runtime for sdk>=23
        {
            return;
        }

        boolean needrequest = false;
        // The loop stops at the first permission that is not granted with needrequest true, and
        // leaves it false only when every permission is granted. One missing permission therefore
        // requests the whole list.
        for (String permission : mPermissions) {
            int granted = this.checkCallingOrSelfPermission(permission);
            if (granted != PackageManager.PERMISSION_GRANTED)
                needrequest = true;
            else
                needrequest = false;
            if (needrequest) {
                break;
            }
        }

        if (needrequest) {
            // Request code 0; the result of the request is not handled in this class.
            requestPermissions(mPermissions, 0);
        }
    }

    /**
     * The list of permissions checked and requested at runtime by checkPermission.
     */
    private String[] mPermissions = {
            "android.permission.MODIFY_AUDIO_SETTINGS",
            "android.permission.RECORD_AUDIO",
            "android.permission.CAMERA",
            "android.permission.WAKE_LOCK",
            "android.permission.ACCESS_WIFI_STATE",
            "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.READ_PHONE_STATE", };


    private void initBroadcast() {
        // A new receiver is created on each onStart, replacing the reference that onStop
        // unregistered.
        mInCallInviteBroadcast = new InCallInviteReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("com.iqiyi.sip.incall.invite");
        registerReceiver(mInCallInviteBroadcast, mFilter);
    }

    private void destroyBroadcast() {
        if (mInCallInviteBroadcast != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered, so a failure is only logged.
                unregisterReceiver(mInCallInviteBroadcast);
            } catch (Throwable th) {
                LogUtil.logInfo(TAG, "destroyBroadcast failed: " + th.getMessage());
            }
        }
    }

    /**
     * Shows a short green notice when another user invites this one to a call while this call is
     * running; it never ends the current call.
     */
    private class InCallInviteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, "com.iqiyi.sip.incall.invite")) {
                // get action type
                String peerSet = intent.getStringExtra("peerId");
                // A callType of -1 means the extra is missing, and such broadcasts are ignored by
                // the check below.
                int type = intent.getIntExtra("callType", -1);

                if (!TextUtils.isEmpty(peerSet) && type >= 0) {
                    // The peer ids are resolved into display names; an empty result shows nothing.
                    String peerNameSet = PeerNameUtils.resolvePeerNameFromString(peerSet, null);
                    if (!TextUtils.isEmpty(peerNameSet)) {
                        // check action type, 0 is peer call
                        int callStringId = (type == 0) ? R.string.qiju_incall_invite_peer_call
                                : R.string.qiju_incall_invite_group_call;

                        peerNameSet = TimeAndTextUtils.abbreviateMiddle(peerNameSet, 10);

                        // A newline is appended after the shortened names before they are
                        // formatted into the chosen string resource.
                        String contentString = String.format(getString(callStringId), peerNameSet + "\n");
                        showGreenToast(contentString, false);
                    }
                }
            }
        }

    }

    private void getExtra() {
        final Intent intent = getIntent();

        // Defaults are caller side, video, no screen share, non-qiju mode and room type 1.
        initiator = intent.getBooleanExtra("is_initiator", true);
        mUseVideo = intent.getBooleanExtra("is_video", true);
        mShareScreen = intent.getBooleanExtra("is_sharescreen", false);
        mQijuMode = intent.getBooleanExtra("qiju_video_mode", false);

        remoteID = intent.getStringExtra("remote_user");
        mRoomType = intent.getIntExtra("room_type", 1);

        // The resolved name can be the unknown-user placeholder. The listener replaces it once a
        // real name arrives and redraws the peer info.
        remoteName = PeerNameUtils.resolvePeerName(Long.parseLong(remoteID), new PeerNameUpdateListener() {
            @Override
            public void onPeerNameUpdate(String name) {
                remoteName = name;
                updatePeerInfoView();
            }
        });
        // With the placeholder, the name from the intent is used instead, and the placeholder is
        // kept when that extra is empty too.
        if (remoteName.equals(getResources().getString(R.string.qiju_hint_unknow))) {
            remoteName = intent.getStringExtra("remote_user_name");
            if (TextUtils.isEmpty(remoteName)) {
                remoteName = getResources().getString(R.string.qiju_hint_unknow);
            }
        }

        // May be null; updatePeerInfoView and showAudioChattingAvatar then load the avatar with an
        // empty URL.
        mPeerInfo = PeerNameUtils.getContact(Long.parseLong(remoteID));

        // Own id and name come from prefs. The id goes into CallConfig and becomes the creator of
        // a group call started from here.
        myID = String.valueOf(UserPrefs.getUserId(context));
        myName = UserPrefs.getUserName(context);


    }

    private void initView() {

        // global full view
        mLayoutGlobal = (ViewGroup) findViewById(R.id.ll_global);

        // ringing info
        mLayoutWaiting = findViewById(R.id.ll_ringing_info);
        mDriftingEllipsisText = (DriftingEllipsisTextView) findViewById(R.id.tv_drifting_ellipsis);
        mImageRingingSelfIcon = (ImageView) findViewById(R.id.iv_ringing_self_icon);
        mImageRingingPeerIcon = (ImageView) findViewById(R.id.iv_ringing_peer_icon);

        // welcome info
        mLayoutWelcome = findViewById(R.id.ll_welcome_info);
        mTextWelComeMsg = (TextView) findViewById(R.id.tv_welcome_hint);

        // peer info
        mLayoutPeerInfo = findViewById(R.id.ll_peer_info);
        mImagePeerPortraitAvatar = (ImageView) findViewById(R.id.iv_peer_portrait);
        mImagePeerPortraitBackground = (ImageView) findViewById(R.id.iv_peer_portrait_bg);
        mImagePeerPortraitCircle = (ImageView) findViewById(R.id.iv_peer_portrait_circle);
        mImagePeerPortraitMask = (ImageView) findViewById(R.id.iv_peer_portrait_mask);
        mTextPeerName = (TextView) findViewById(R.id.tv_peer_name);

        // actions
        mLayoutActions = findViewById(R.id.rl_actions);
        mLayoutActions1 = (RelativeLayout) findViewById(R.id.rl_actions_1);
        mTextSwitchCamera = (TextView) findViewById(R.id.tv_call_switch_camera);
        mTextAddUser = (TextView) findViewById(R.id.tv_call_user_add);
        mLayoutActions2Top = (LinearLayout) findViewById(R.id.ll_action_center_top);
        mTextMuteControl = (TextView) findViewById(R.id.tv_call_mute);
        mTextSpeaker = (TextView) findViewById(R.id.tv_call_speaker);
        mTextHungup = (TextView) findViewById(R.id.tv_call_hungup);
        mTextConvert = (TextView) findViewById(R.id.tv_call_convert);
        mTextShareId = (TextView) findViewById(R.id.tv_call_shareid);

        // call actions
        mLayoutCallAction = (RelativeLayout) findViewById(R.id.rl_call_actions);
        mTextCancel = (TextView) findViewById(R.id.tv_call_cancel);
        mTextAccept = (TextView) findViewById(R.id.tv_call_accept);
        mTextReject = (TextView) findViewById(R.id.tv_call_reject);
        mTextConvertControl = (TextView) findViewById(R.id.text_convert);

        // video status
        mRlVideoStatus = (RelativeLayout) findViewById(R.id.rl_video_status);
        mChronometerVideo = (Chronometer) findViewById(R.id.chronometer_video_timer);
        mIvSignalVideo = (ImageView) findViewById(R.id.iv_signal_video);

        // audio status
        mRlAudioStatus = (RelativeLayout) findViewById(R.id.rl_audio_status);
        mChronometerAudio = (Chronometer) findViewById(R.id.chronometer_audio_timer);
        mIvSignalAudio = (ImageView) findViewById(R.id.iv_signal_audio);

        // share screen actions
        mLlShareActions = (LinearLayout) findViewById(R.id.ll_share_actions);
        mIvShareAddContact = (ImageView) findViewById(R.id.iv_share_add_contact);
        mIvShareShare = (ImageView) findViewById(R.id.iv_share_share);
        mIvShareMute = (ImageView) findViewById(R.id.iv_share_mute);
        mIvShareHangup = (ImageView) findViewById(R.id.iv_share_hangup);

        //share screen status
        mRlShareStatus = (RelativeLayout) findViewById(R.id.rl_share_status);
        mIvShareSignal = (ImageView) findViewById(R.id.iv_share_signal);
        mChronometerShare = (Chronometer) findViewById(R.id.chronometer_share_timer);

        // render
        mRemoteRenderContainer = (FrameLayout) findViewById(R.id.ll_remote_container);
        mLocalRenderContainer = (FrameLayout) findViewById(R.id.ll_local_container);
        // Both render containers stay hidden until startCall shows them for a video call.
        mRemoteRenderContainer.setVisibility(View.GONE);
        mLocalRenderContainer.setVisibility(View.GONE);

        mTextGreenToast = (TextView) findViewById(R.id.tv_toast);

        // convert to audio logic
        initConvertView();

        // add all click listeners
        mLayoutGlobal.setOnClickListener(this);
        mLocalRenderContainer.setOnClickListener(this);
        mTextShareId.setOnClickListener(this);
        mTextSwitchCamera.setOnClickListener(this);
        mTextConvert.setOnClickListener(this);
        mTextSpeaker.setOnClickListener(this);
        mTextAddUser.setOnClickListener(this);
        mTextMuteControl.setOnClickListener(this);
        mTextHungup.setOnClickListener(this);
        mTextCancel.setOnClickListener(this);
        mTextAccept.setOnClickListener(this);
        mTextReject.setOnClickListener(this);
        mIvShareAddContact.setOnClickListener(this);
        mIvShareShare.setOnClickListener(this);
        mIvShareMute.setOnClickListener(this);
        mIvShareHangup.setOnClickListener(this);

        // In debug mode a hidden HUD fragment is added for connection stats; the transaction is
        // committed even when nothing was added.
        isDebugMode = UserPrefs.isDebugMode(context);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (isDebugMode) {
            hudFragment = new HudFragment();
            transaction.add(R.id.hud_fragment_container, hudFragment);
            transaction.hide(hudFragment);
        }
        transaction.commit();
    }

    private void initConvertView() {
        // The convert control only appears for video calls; audio calls never show it.
        if (mUseVideo) {
            //for answered side
            if (!initiator) {
                // On the answering side the control moves to the right edge and offers to accept
                // as audio. For example, a 10dp dimension resolving to 30 px gives a right margin
                // of (int)(30 × 4.8) = 144 px.
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                int marginValue = (int) (getResources().getDimension(R.dimen.qiju_dimen_dp_10) * 4.8);
                lp.setMargins(0, 0, marginValue, 0);
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                mTextConvertControl.setLayoutParams(lp);
                mTextConvertControl.setText(getString(R.string.videochat_switch_to_audio_accept));
                mTextConvertControl.setTextColor(getResources().getColor(R.color.qiju_chat_text_grey));
            } else {
                mTextConvertControl.setTextColor(getResources().getColor(R.color.qiju_white_80));
            }
            mTextConvertControl.setVisibility(View.VISIBLE);
            // The click asks the remote to switch (askRemote true) and hides the control. On the
            // callee it then answers right away, so the call starts as audio.
            mTextConvertControl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != mPeerCallManager) {
                        switchAudio(true);
                        mTextConvertControl.setVisibility(View.GONE);
                        ToastManager.show(getResources().getString(R.string.videochat_switch_to_audio), Toast.LENGTH_SHORT);
                        //for answered side
                        if (!initiator) {
                            answerVideoTime();
                        } else {
                            mTextConvertControl.setTextColor(getResources().getColor(R.color.qiju_chat_text_grey));
                        }
                    }
                }
            });
        }
    }


    private void initData() {
        eglBase = EglBase.create();

        // Call settings are 640×480 capture and a bitrate value of 1000, together with the role
        // and mode flags from getExtra.
        CallConfig callConf = new CallConfig();
        callConf.isInitiator = initiator;
        callConf.qijuMode = mQijuMode;
        callConf.useVideo = mUseVideo;
        callConf.shareScreen = mShareScreen;
        callConf.canTransfer = mCanTransfer;
        callConf.needSplitSdp = mNeedSplitSdp;

        callConf.selfId = myID;
        callConf.remoteId = remoteID;

        callConf.roomType = mRoomType;
        callConf.width = 640;
        callConf.height = 480;

        callConf.bitrate = 1000;

        callConf.eglContext = eglBase.getEglBaseContext();
        // The manager renders local and remote video into these containers, so they must be bound
        // by initView before this runs.
        callConf.localView = mLocalRenderContainer;
        callConf.remoteView = mRemoteRenderContainer;

        // The signal channel is created for this activity, and both listener interfaces point back
        // at it.
        RtcSignalChannel signalChannel = SignalChannelManager.createSignalChannel(this);
        mPeerCallManager = new RTCPeerCallManager(this, signalChannel, callConf);
        mPeerCallManager.setCallListener(this);
        mPeerCallManager.setMediaEventListener(this);

        LogUtil.logInfo(TAG, "remoteID : " + remoteID + " remoteName : " + remoteName);

        // timer
        mPhoneRing = MediaPlayer.create(this, R.raw.ring);
        // Created after the manager. Errors reported through reportError need this handler.
        mUIControlHandler = new UiControlHandler(PeerVideoChatActivity.this);

        callTimer = new Timer();
        if (callTimer != null) {
            // No-answer limit is 60,000 ms for the caller and 70,000 ms for the callee.
            callTimer.schedule(new CallTimeoutTask(), initiator ? 60000 : 70000);
        } else {
            LogUtil.logWarn(TAG, "callInviteTimer is " + callTimer);
        }

        // update views
        if (initiator) {
            // Picks the outgoing or incoming ringing layout; both start the looped ring.
            setCallerView();
        } else {
            setCalleeView();
        }
    }

    // update view
    private void setCallerView() {
        // Outgoing state: the drifting dots, a "calling" message, the peer info and only the
        // cancel button.
        mLayoutWaiting.setVisibility(View.VISIBLE);
        // The empty prefix leaves only the drifting dots.
        mDriftingEllipsisText.setPrefix("").start();
        mLayoutWelcome.setVisibility(View.VISIBLE);
        mTextWelComeMsg.setText(getString(R.string.video_progress_calling));
        mTextWelComeMsg.setTextColor(getResources().getColor(R.color.qiju_white_80));

        mLayoutPeerInfo.setVisibility(View.VISIBLE);

        mImagePeerPortraitAvatar.setVisibility(View.VISIBLE);
        mImagePeerPortraitBackground.setVisibility(View.VISIBLE);
        mImagePeerPortraitCircle.setVisibility(View.VISIBLE);
        mImagePeerPortraitMask.setVisibility(View.VISIBLE);

        mLayoutCallAction.setVisibility(View.VISIBLE);
        mTextCancel.setTextColor(getResources().getColor(R.color.qiju_white_80));

        updatePeerInfoView();

        if (mPhoneRing != null) {
            mPhoneRing.setLooping(true);
            mPhoneRing.start();
        }
    }

    /**
     * Incoming state: accept and reject replace cancel, and the avatar background spins.
     */
    private void setCalleeView() {
        mLayoutWaiting.setVisibility(View.GONE);
        mLayoutWelcome.setVisibility(View.VISIBLE);
        // The message depends on the call type. Screen share overrides it just below, because the
        // share check comes after the video/audio choice.
        mTextWelComeMsg.setText(getString(mUseVideo ? R.string.video_progress_coming : R.string.audio_progress_coming));
        mTextWelComeMsg.setTextColor(getResources().getColor(R.color.qiju_chat_text_grey));
        if (mShareScreen) {
            mTextWelComeMsg.setText(getString(R.string.screen_progress_coming));
        }


        mLayoutPeerInfo.setVisibility(View.VISIBLE);

        mImagePeerPortraitAvatar.setVisibility(View.VISIBLE);
        Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.peer_avatar_bg);
        mImagePeerPortraitBackground.setAnimation(operatingAnim);
        mImagePeerPortraitBackground.setVisibility(View.VISIBLE);
        mImagePeerPortraitCircle.setVisibility(View.VISIBLE);
        mImagePeerPortraitMask.setVisibility(View.VISIBLE);

        mLayoutCallAction.setVisibility(View.VISIBLE);

        mTextAccept.setVisibility(View.VISIBLE);
        mTextReject.setVisibility(View.VISIBLE);
        mTextCancel.setVisibility(View.GONE);

        // In screen-share calls the accept-as-audio control is hidden again after initConvertView
        // showed it.
        if (mShareScreen) {
            mTextConvertControl.setVisibility(View.GONE);
        }

        updatePeerInfoView();

        if (mPhoneRing != null) {
            mPhoneRing.setLooping(true);
            mPhoneRing.start();
        }
    }

    /**
     * Draws the avatar and the shortened name. The name listener is registered in getExtra before
     * initView binds these views, so they are null-checked here.
     */
    private void updatePeerInfoView() {
        String avatar = "";
        if (mPeerInfo != null) {
            avatar = mPeerInfo.getAvatar();
        }
        long userId = Long.parseLong(remoteID);

        if (mImagePeerPortraitAvatar != null) {

            DefaultAvatarUtils.loadDefaultAvatar(context, remoteName, userId, mImagePeerPortraitAvatar, avatar);
        }

        if (mTextPeerName != null) {
            // Names are shortened with a limit of 10. The color follows the role: light on the
            // caller's screen, grey on the callee's.
            mTextPeerName.setText(TimeAndTextUtils.abbreviateMiddle(remoteName, 10));
            if (initiator) {
                mTextPeerName.setTextColor(getResources().getColor(R.color.qiju_white_80));
            } else {
                mTextPeerName.setTextColor(getResources().getColor(R.color.qiju_chat_text_grey));
            }
        }
    }

    private void stopRing() {
        // Stop is only called while playing, so repeated calls from the many end paths do nothing.
        if (mPhoneRing != null && mPhoneRing.isPlaying()) {
            mPhoneRing.stop();
        }
    }

    @Override
    public void onClick(View view) {
        // Cleared by showGreenToast when the screen is about to close, so late taps cannot start
        // new actions.
        if (!bClickable) {
            return;
        }

        switch (view.getId()) {
            // Cancel, hang-up and share-bar hang-up all mark a local hangup, which affects the
            // accepted code of the record.
            case R.id.tv_call_cancel:
            case R.id.tv_call_hungup:
            case R.id.iv_share_hangup:
                hangUpVideoTime();
                break;
            case R.id.tv_call_accept:
                answerVideoTime();
                break;
            case R.id.tv_call_reject:
                refuseVideoTime();
                break;
            case R.id.tv_call_user_add:
            case R.id.iv_share_add_contact:
                jumpToSelectActivity(mRoomType);
                break;
            case R.id.tv_call_shareid:
            case R.id.iv_share_share:
                showShareIdDialog();
                break;
            // In an audio call this button opens the share dialog instead of switching camera.
            case R.id.tv_call_switch_camera:
                if (mUseVideo) {
                    switchCamera();
                } else {
                    showShareIdDialog();
                }
                break;
            case R.id.tv_call_mute:
            case R.id.iv_share_mute:
                muteAudio();
                break;
            case R.id.tv_call_speaker:
                switchSpeaker();
                break;
            // Only video to audio is allowed here; the audio-to-video request is only logged.
            case R.id.tv_call_convert:
                if (mUseVideo) {
                    switchAudio(true);
                } else {
                    String message = getString(R.string.videochat_currently_not_supported);
                    logAndToast(message);
                }
                break;
            case R.id.ll_global:
                toggleCallControlFragmentVisibility();
                break;
            // Once the first remote frame has shrunk the local preview, tapping it calls
            // updateRemoteVideo; before that it behaves like a background tap.
            case R.id.ll_local_container:
                if (hasLocalScaled) {
                    if (mPeerCallManager != null) {
                        mPeerCallManager.updateRemoteVideo();
                    }
                } else {
                    toggleCallControlFragmentVisibility();
                }

                break;
            default:
                break;
        }
    }

    /**
     * Message codes understood by UiControlHandler; code 3 is accepted and ignored.
     */
    private interface IMsgwhat {
        static final int hideButtonsWhat = 1;
        static final int errorDialogWhat = 2;
        static final int reservedWhat = 3;
    }

    /**
     * Asks to hide the call buttons once no interaction happened for the given interval.
     */
    private class CallCountTimeThread extends Thread {
        /**
         * volatile, so the loop sees requestStop from the main thread.
         */
        public volatile boolean running = true;
        private long lastTickMs;
        private final long intervalMs;

        public CallCountTimeThread(int intervalSec) {
            // For the 8 used by startCountTimeThread, this gives 8,000 ms. The daemon flag keeps
            // the thread from holding the process open.
            intervalMs = intervalSec * 1000;
            setDaemon(true);
        }

        /**
         * Called on each background tap to restart the idle countdown.
         */
        private synchronized void refreshTimestamp() {
            lastTickMs = System.currentTimeMillis();
        }

        private synchronized void requestStop() {
            running = false;
        }

        @Override
        public void run() {
            // the hide request is posted to the UiControlHandler, which runs on the main thread.
            lastTickMs = System.currentTimeMillis();
            // Polls once a second, so a hide request comes 8 to 9 s after the last tick when the
            // interval is 8 s. The tick is then reset, so while idle a request repeats every
            // interval; hideButtons ignores bars that are already hidden.
            while (running) {
                if (lastTickMs + intervalMs < System.currentTimeMillis()) {
                    mUIControlHandler.requestHideButtons();
                    lastTickMs = System.currentTimeMillis();
                }

                try {
                    // An interrupt only ends the sleep; the loop stops only when running is
                    // cleared.
                    Thread.sleep(1000);
                } catch (Exception ignored) {
                }
            }
        }

    }

    private class UiControlHandler extends Handler {
        private WeakReference<PeerVideoChatActivity> activityRef;

        public UiControlHandler(PeerVideoChatActivity activity) {
            activityRef = new WeakReference<PeerVideoChatActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages are dropped once the activity is gone or finishing, so no dialog opens on a
            // closing screen.
            PeerVideoChatActivity vt = activityRef.get();
            if (vt != null && !vt.isFinishing()) {
                int msgWhat = msg.what;
                switch (msgWhat) {
                    case IMsgwhat.hideButtonsWhat:
                        hideButtons();
                        break;
                    case IMsgwhat.errorDialogWhat:
                        // obj is the Integer boxed by showErrorCode.
                        int errorCode = (Integer) msg.obj;
                        showErrorDialog(errorCode);
                        break;
                    case IMsgwhat.reservedWhat:
                    default:
                        break;
                }
            }
            super.handleMessage(msg);
        }

        /**
         * Posts an error code to be shown in the error dialog.
         */
        public void showErrorCode(int error) {
            // The code is boxed into obj so that handleMessage can show it on the main thread.
            Message msg = new Message();
            msg.what = IMsgwhat.errorDialogWhat;
            msg.obj = error;
            this.sendMessage(msg);
        }

        /**
         * Posts a request to hide the call buttons.
         */
        public void requestHideButtons() {
            this.obtainMessage(IMsgwhat.hideButtonsWhat).sendToTarget();
        }
    }



    /**
     * Allows one error dialog at a time; the OK button clears it.
     */
    private boolean inShowingErrorDialog = false;
    /**
     * Allows one mobile-data dialog at a time; either button clears it.
     */
    private boolean bWaitUserChoose = false;

    /**
     * askRemote is true for local actions. onAudioVideoSwitch passes false, because the remote
     * started the switch and should not be asked back. Mute is reapplied after the switch.
     */
    void switchAudio(boolean askRemote) {
        mUseVideo = false;
        mPeerCallManager.switchToAudio(askRemote);
        mPeerCallManager.setMicrophoneMute(bMuteAudio);
        showAudioView();
    }

    /**
     * Mirrors switchAudio, then rebuilds the video layout, which also turns the speaker on.
     */
    void switchVideo(boolean askRemote) {
        mUseVideo = true;
        mPeerCallManager.switchToVideo(askRemote);
        mPeerCallManager.setMicrophoneMute(bMuteAudio);
        showVideoView();
    }

    /**
     * Flips the mute flag and picks one of three icon sets: the share bar's image, or the video or
     * audio style of the text button. The manager is updated last.
     */
    void muteAudio() {
        if (bMuteAudio) {
            bMuteAudio = false;
            if (mShareScreen) {
                mIvShareMute.setImageDrawable(getResources().getDrawable(R.mipmap.qiju_desktopshare_mute_off));
            } else if (mUseVideo) {
                mTextMuteControl.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.mipmap.qiju_btn_video_mute_off), null, null);
                mTextMuteControl.setTextColor(getResources().getColor(R.color.qiju_white_80));
            } else {
                mTextMuteControl.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.mipmap.qiju_btn_mute_off_audio), null, null);
                mTextMuteControl.setTextColor(getResources().getColor(R.color.qiju_chat_text_grey));
            }
        } else {
            bMuteAudio = true;
            if (mShareScreen) {
                mIvShareMute.setImageDrawable(getResources().getDrawable(R.mipmap.qiju_desktopshare_mute_on));
            } else if (mUseVideo) {
                mTextMuteControl.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.mipmap.qiju_btn_video_mute_on), null, null);
                mTextMuteControl.setTextColor(getResources().getColor(R.color.qiju_chat_text_bright_green));
            } else {
                mTextMuteControl.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.mipmap.qiju_btn_mute_on_audio), null, null);
                mTextMuteControl.setTextColor(getResources().getColor(R.color.qiju_chat_text_green));
            }
        }
        mPeerCallManager.setMicrophoneMute(bMuteAudio);
    }

    void switchCamera() {
        mPeerCallManager.switchCameraDefault();
    }

    /**
     * Flips speakerphone with video or audio icon styling. The second argument to
     * setSpeakerphoneOn is always false in this class.
     */
    void switchSpeaker() {
        if (bSpeakerOn) {
            bSpeakerOn = false;
            if (mUseVideo) {
                mTextSpeaker.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.mipmap.qiju_btn_hands_free_off), null, null);
                mTextSpeaker.setTextColor(getResources().getColor(R.color.qiju_white_80));
            } else {
                mTextSpeaker.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.mipmap.qiju_btn_hands_free_off_audio), null, null);
                mTextSpeaker.setTextColor(getResources().getColor(R.color.qiju_chat_text_grey));
            }
        } else {
            bSpeakerOn = true;
            if (mUseVideo) {
                mTextSpeaker.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.mipmap.qiju_btn_hands_free_on), null, null);
                mTextSpeaker.setTextColor(getResources().getColor(R.color.qiju_chat_text_bright_green));
            } else {
                mTextSpeaker.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.mipmap.qiju_btn_hands_free_on_audio), null, null);
                mTextSpeaker.setTextColor(getResources().getColor(R.color.qiju_chat_text_green));
            }
        }
        mPeerCallManager.setSpeakerphoneOn(bSpeakerOn, false);
    }

    void showShareIdDialog() {
        // Without a session id from onGotSessionId there is nothing to share, so only a toast
        // appears.
        if (TextUtils.isEmpty(mSessionID)) {
            ToastManager.show(getString(R.string.qiju_sessionid_none), Toast.LENGTH_SHORT);
        } else {
            ShareMeetingAndLiveDialogFragment d = new ShareMeetingAndLiveDialogFragment();

            List<Fragment> fList = new ArrayList<Fragment>();
            // The dialog gets one tab, whose fragment receives usage 1 and the session id as
            // arguments.
            int[] tabRids = {R.id.rb_share_meeting};
            String[] tabTitles = {getResources().getString(R.string.qiju_hint_share_meeting)};

            ShareMeetingOrLiveFragment fragment = new ShareMeetingOrLiveFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("usage", 1); //fragment's mode
            bundle.putString("session_id", mSessionID);
            fragment.setArguments(bundle);

            fList.add(fragment);

            d.setTabViews(tabTitles, tabRids);
            d.setFragments(fList);

            d.show(getSupportFragmentManager(), "");
        }
    }

    /**
     * Used by the hang-up buttons and by an off-hook phone call; the flag makes the callee's
     * record code 2 when the call never connected.
     */
    private void hangUpVideoTime() {
        LogUtil.logInfo(TAG, "hangUpVideoTime");
        hasLocalHungup = true;
        endCall();
    }

    private void answerVideoTime() {
        LogUtil.logInfo(TAG, "answerVideoTime");
        answerVideoTimeInternal();
    }

    /**
     * Hides the ringing views, shows the action bar with hang-up and stops the ring. Only the
     * callee starts the call here; the caller's call is already running.
     */
    private void answerVideoTimeInternal() {
        hasCallStartConnect = true;
        mLayoutWaiting.setVisibility(View.GONE);
        mDriftingEllipsisText.stop();
        mLayoutWelcome.setVisibility(View.GONE);
        mLayoutPeerInfo.setVisibility(View.GONE);
        mLayoutActions.setVisibility(View.GONE);
        mLayoutCallAction.setVisibility(View.GONE);
        mTextConvertControl.setVisibility(View.GONE);
        mLayoutActions.setVisibility(View.VISIBLE);
        mTextHungup.setVisibility(View.VISIBLE);
        stopRing();
        if (!initiator) {
            startCall();
        }
    }

    /**
     * Rejecting is recorded like a local hangup, so the callee's record gets code 2.
     */
    private void refuseVideoTime() {
        LogUtil.logInfo(TAG, "refuseVideoTime");
        hasLocalHungup = true;
        endCall();
    }

    private void toggleCallControlFragmentVisibility() {
        // The controls cannot be toggled before connect, because the ringing views own the screen
        // then.
        if (!hasCallConnected) {
            return;
        }

        // Any tap restarts the idle countdown so the bar is not hidden right after it appears.
        if (mCountTimeThread != null) {
            mCountTimeThread.refreshTimestamp();
        }

        callControlFragmentVisible = !callControlFragmentVisible;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (callControlFragmentVisible) {
            if (isDebugMode && hudFragment != null) {
                ft.show(hudFragment);
            }

            // Share mode toggles the share bar and video toggles the action bar; in an audio call
            // only the flag and the HUD change.
            if (mShareScreen) {
                mLlShareActions.setVisibility(View.VISIBLE);
            } else if (mUseVideo) {
                mLayoutActions.setVisibility(View.VISIBLE);
            }
        } else {
            if (isDebugMode && hudFragment != null) {
                ft.hide(hudFragment);
            }

            if (mShareScreen) {
                mLlShareActions.setVisibility(View.GONE);
            } else if (mUseVideo) {
                mLayoutActions.setVisibility(View.GONE);
            }
        }
        ft.commit();
    }

    private void startCall() {
        logAndToast(getString(R.string.connecting_to, remoteName));
        // Screen share hides the action bar, video shows both render containers, and audio hides
        // them.
        if (mShareScreen) {
            mLayoutActions.setVisibility(View.GONE);
        } else if (mUseVideo) {
            mLocalRenderContainer.setVisibility(View.VISIBLE);
            mRemoteRenderContainer.setVisibility(View.VISIBLE);
        } else {
            mLocalRenderContainer.setVisibility(View.GONE);
            mRemoteRenderContainer.setVisibility(View.GONE);

        }

        // The callee has answered, so it connects at once and cancels the no-answer timer. The
        // caller dials and keeps the timer running until onPeerCallAccepted cancels it.
        if (!initiator) {
            callBuildupTimeMs = System.currentTimeMillis();
            mPeerCallManager.startCallNow();
            cancelTimer();
        } else {
            mPeerCallManager.startCallDefault();
        }
    }

    private void endCall() {
        // Hang-up is sent before disconnect, because disconnect destroys the manager.
        mPeerCallManager.hangUp();
        stopRing();
        disconnect(true);
    }

    /**
     * Cancelling an already cancelled Timer has no effect, so the several end paths may all call
     * this.
     */
    public void cancelTimer() {
        if (callTimer != null) {
            LogUtil.logInfo(TAG, "cancel the timer");
            callTimer.cancel();
        } else {
            LogUtil.logWarn(TAG, "callTimer is " + callTimer);
        }
    }

    // Disconnect from remote resources and dispose of local resources, only once.
    private synchronized void disconnect(boolean requestFinish) {
        if (hasDestroyResource) {
            LogUtil.logInfo(TAG, "Has already destroy the resources");
            return;
        }

        hasDestroyResource = true;

        // The timer and chronometers stop before the manager is destroyed, so a late timeout
        // cannot act on a dead call.
        cancelTimer();

        stopChronometer();

        if (mPeerCallManager != null) {
            mPeerCallManager.destroy();
        }

        // Notify room closed
        PeerCallStatusManager.getInstance().notifyPeerCallHungup();

        if (requestFinish) {
            finish();
        }
    }


    /**
     * Sets the same icon on the video, audio and share status bars, so the level carries over when
     * the mode changes.
     */
    private void updateSignalLevel(int level) {

        // Level 4 passes this check but matches no case, so the icons stay unchanged;
        // onQualityUpdate passes at most 3.
        if (level < 0 || level > 4) {
            return;
        }

        switch (level) {
            case 0:
                mIvSignalVideo.setImageDrawable(getResources().getDrawable(R.mipmap.qiju_video_iv_signal_verylow));
                mIvSignalAudio.setImageDrawable(getResources().getDrawable(R.mipmap.qiju_video_iv_signal_verylow));
                mIvShareSignal.setImageDrawable(getResources().getDrawable(R.mipmap.qiju_video_iv_signal_verylow));
                break;
            case 1:
                mIvSignalVideo.setImageDrawable(getResources().getDrawable(R.mipmap.qiju_video_iv_signal_low));
                mIvSignalAudio.setImageDrawable(getResources().getDrawable(R.mipmap.qiju_video_iv_signal_low));
                mIvShareSignal.setImageDrawable(getResources().getDrawable(R.mipmap.qiju_video_iv_signal_low));
                break;
            case 2:
                mIvSignalVideo.setImageDrawable(getResources().getDrawable(R.mipmap.qiju_video_iv_signal_middle));
                mIvSignalAudio.setImageDrawable(getResources().getDrawable(R.mipmap.qiju_video_iv_signal_middle));
                mIvShareSignal.setImageDrawable(getResources().getDrawable(R.mipmap.qiju_video_iv_signal_middle));
                break;
            case 3:
                mIvSignalVideo.setImageDrawable(getResources().getDrawable(R.mipmap.qiju_video_iv_signal_high));
                mIvSignalAudio.setImageDrawable(getResources().getDrawable(R.mipmap.qiju_video_iv_signal_high));
                mIvShareSignal.setImageDrawable(getResources().getDrawable(R.mipmap.qiju_video_iv_signal_high));
                break;
            default:
                break;
        }
    }

    private void showErrorDialog(int errorCode) {
        String message;
        // Skipped while another error dialog is open or after the call has been torn down.
        if (inShowingErrorDialog || hasDestroyResource) {
            return;
        }

        inShowingErrorDialog = true;
        LogUtil.logWarn(TAG, "error " + errorCode);
        message = getString(R.string.videochat_connection_error);

        switch (errorCode) {
            // Code 302 picks a camera message that depends on whether the call had connected, and
            // hides the local preview. Codes 303 to 305 pick audio, decode and encode messages;
            // any other code keeps the generic connection message.
            case 302:
                if (hasCallConnected) {
                    message = getString(R.string.videochat_camera_locked);
                } else {
                    message = getString(R.string.videochat_no_camera_data);
                }

                mLocalRenderContainer.setVisibility(View.GONE);
                break;
            case 303:
                message = getString(R.string.videochat_no_audio_data);
                break;
            case 304:
                message = getString(R.string.videochat_decode_error);
                break;
            case 305:
                message = getString(R.string.videochat_encode_error);
                break;
            default:
                break;
        }

        // The dialog cannot be dismissed any other way; its only button ends the call and clears
        // the guard.
        ConfirmDialog.ConfirmDialogBuilder dialogBuilder = new ConfirmDialog.ConfirmDialogBuilder(this)
                .setTitle(getString(R.string.qiju_hint_dialog_prompt))
                .setMessage(message)
                .setCancelable(false)
                .setItems(new String[]{getString(R.string.ok)},
                        new DialogInterface.OnClickListener[]{
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.cancel();
                                        endCall();
                                        inShowingErrorDialog = false;
                                    }
                                }
                        }
                );
        dialogBuilder.create().show();
    }

    /**
     * Writes the message to the info log.
     */
    private void logAndToast(String msg) {
        LogUtil.logInfo(TAG, msg);
    }

    private void reportError(final int code) {
        // Errors may arrive off the main thread, so they go through the handler before any dialog
        // is built.
        mUIControlHandler.showErrorCode(code);
    }


    // CallEvents.MediaEventListener interface implementation

    @Override
    public void onPeerCallRinging() {
        PeerVideoChatActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hasRemoteRinging = true;
                mDriftingEllipsisText.setPrefix("");
                mDriftingEllipsisText.setTextColor(getResources().getColor(R.color.qiju_text_green));
                mDriftingEllipsisText.start();
                mImageRingingSelfIcon.setImageDrawable(getResources().getDrawable(R.mipmap.ring_self_after));
                mImageRingingPeerIcon.setImageDrawable(getResources().getDrawable(R.mipmap.ring_peer_after));
                mTextWelComeMsg.setText(getString(R.string.calling_waiting_accept));
                mImagePeerPortraitMask.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onPeerCallAccepted() {
        PeerVideoChatActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String message = getString(R.string.videotime_call_accept);
                logAndToast(message);

                callBuildupTimeMs = System.currentTimeMillis();
                hasCallStartConnect = true;

                // An audio call switches to the audio layout here; with hasCallStartConnect
                // already set, it takes the middle branch of showAudioView.
                if (!mUseVideo) {
                    showAudioView();
                }

                mLayoutWaiting.setVisibility(View.GONE);
                mLayoutWelcome.setVisibility(View.GONE);
                mLayoutPeerInfo.setVisibility(View.GONE);
                mLayoutActions.setVisibility(View.VISIBLE);
                mTextHungup.setVisibility(View.VISIBLE);
                mLayoutCallAction.setVisibility(View.GONE);
                mTextConvertControl.setVisibility(View.GONE);
                stopRing();
                cancelTimer();
                mDriftingEllipsisText.stop();
            }
        });
    }

    /**
     * Builds one of three layouts. Connected gets the full audio screen; answered but not yet
     * connected gets only the action bar; still ringing gets the grey ringing screen.
     */
    private void showAudioView() {
        LogUtil.logInfo(TAG, "showAudioView");

        // Audio calls are always portrait.
        changeScreenRotation(false);

        if (hasCallConnected) {
            mLayoutGlobal.setBackgroundDrawable(getResources().getDrawable(R.mipmap.qiju_audio_bg));

            mLayoutWaiting.setVisibility(View.GONE);
            mLayoutWelcome.setVisibility(View.GONE);
            mLayoutCallAction.setVisibility(View.GONE);
            mLayoutPeerInfo.setVisibility(View.VISIBLE);

            showAudioChattingAvatar();

            mLayoutActions.setBackgroundColor(getResources().getColor(R.color.qiju_white));
            mLayoutActions.setVisibility(View.VISIBLE);

            // A view with a parent cannot be added again, so the mute control is removed from both
            // possible parents first. The camera switch is removed and not put back.
            mLayoutActions1.removeView(mTextSwitchCamera);
            mLayoutActions1.removeView(mTextMuteControl);
            mLayoutActions2Top.removeView(mTextMuteControl);
            mLayoutActions1.addView(mTextMuteControl);

            // The add-user button is placed 50dp below the mute control and re-added so that the
            // new rule takes effect.
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) mTextAddUser.getLayoutParams();
            rlp.addRule(RelativeLayout.BELOW, R.id.tv_call_mute);
            rlp.topMargin = UIUtils.dp2px(this, 50);
            mTextAddUser.setLayoutParams(rlp);
            mLayoutActions1.removeView(mTextAddUser);
            mLayoutActions1.addView(mTextAddUser);

            mTextAddUser.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.qiju_btn_invite_more_audio, 0, 0);
            mTextAddUser.setTextColor(getResources().getColor(R.color.qiju_chat_text_grey));

            if (bMuteAudio) {
                mTextMuteControl.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.mipmap.qiju_btn_mute_on_audio), null, null);
                mTextMuteControl.setTextColor(getResources().getColor(R.color.qiju_chat_text_green));
            } else {
                mTextMuteControl.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.qiju_btn_mute_off_audio, 0, 0);
                mTextMuteControl.setTextColor(getResources().getColor(R.color.qiju_chat_text_grey));
            }

            // The off icon matches the speaker being forced off below.
            mTextSpeaker.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.qiju_btn_hands_free_off_audio, 0, 0);
            mTextSpeaker.setTextColor(getResources().getColor(R.color.qiju_chat_text_grey));

            mTextConvert.setText(getString(R.string.videochat_switch_to_video));
            mTextConvert.setTextColor(getResources().getColor(R.color.qiju_color_cccccc));
            mTextConvert.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.mipmap.qiju_btn_video_convert_video), null, null);

            mTextShareId.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.qiju_btn_video_share_audio, 0, 0);
            mTextShareId.setTextColor(getResources().getColor(R.color.qiju_chat_text_grey));

            mRlVideoStatus.setVisibility(View.GONE);
            mRlAudioStatus.setVisibility(View.VISIBLE);
            mChronometerAudio.setTextColor(getResources().getColor(R.color.qiju_chat_text_grey));

            mLlShareActions.setVisibility(View.GONE);
            mRlShareStatus.setVisibility(View.GONE);
        } else if (hasCallStartConnect) {
            mLayoutWaiting.setVisibility(View.GONE);
            mLayoutWelcome.setVisibility(View.GONE);
            mLayoutCallAction.setVisibility(View.GONE);
            mLayoutActions.setVisibility(View.VISIBLE);
            mTextHungup.setVisibility(View.VISIBLE);
        } else {
            mLayoutWaiting.setVisibility(View.VISIBLE);
            mDriftingEllipsisText.setTextColor(getResources().getColor(R.color.qiju_chat_text_grey));
            mLayoutWelcome.setVisibility(View.VISIBLE);
            mTextWelComeMsg.setTextColor(getResources().getColor(R.color.qiju_chat_text_grey));
            mLayoutPeerInfo.setVisibility(View.VISIBLE);
            mTextPeerName.setTextColor(getResources().getColor(R.color.qiju_chat_text_grey));
            mLayoutCallAction.setVisibility(View.VISIBLE);
            mTextCancel.setTextColor(getResources().getColor(R.color.qiju_chat_text_grey));
            mTextConvertControl.setVisibility(View.GONE);
        }

        // Once connected, audio calls run with the speaker off.
        if (hasCallConnected) {
            bSpeakerOn = false;
            mPeerCallManager.setSpeakerphoneOn(bSpeakerOn, false);
        }

        mLocalRenderContainer.setVisibility(View.GONE);
        mRemoteRenderContainer.setVisibility(View.GONE);

        // Restarts the dots if an earlier step stopped them.
        if (!mDriftingEllipsisText.isRunning()) {
            mDriftingEllipsisText.start();
        }
    }

    /**
     * Replaces the spinning ringing avatar with a larger static one: 137dp avatar, 142dp circle
     * and a 28dp name with adjusted margins.
     */
    private void showAudioChattingAvatar() {
        mImagePeerPortraitBackground.clearAnimation();
        mImagePeerPortraitBackground.setVisibility(View.GONE);
        mImagePeerPortraitCircle.setVisibility(View.GONE);

        String avatar = "";
        if (mPeerInfo != null) {
            avatar = mPeerInfo.getAvatar();
        }
        long userId = Long.parseLong(remoteID);

        if (mImagePeerPortraitAvatar != null) {
            DefaultAvatarUtils.loadDefaultAvatar(context, remoteName, 40, userId, mImagePeerPortraitAvatar, avatar);
        }

        // The sizes are dp converted to pixels. For example, with a density of 3, 137dp becomes
        // 411 px.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) (mImagePeerPortraitAvatar.getLayoutParams());
        layoutParams.height = UIUtils.dp2px(this, 137);
        layoutParams.width = UIUtils.dp2px(this, 137);
        mImagePeerPortraitAvatar.setLayoutParams(layoutParams);
        mImagePeerPortraitAvatar.setVisibility(View.VISIBLE);

        RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) (mImagePeerPortraitMask.getLayoutParams());
        layoutParams1.height = UIUtils.dp2px(this, 142);
        layoutParams1.width = UIUtils.dp2px(this, 142);
        mImagePeerPortraitMask.setLayoutParams(layoutParams1);
        mImagePeerPortraitMask.setImageDrawable(getResources().getDrawable(R.drawable.qiju_avatar_bg_circle));
        mImagePeerPortraitMask.setVisibility(View.VISIBLE);

        LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) (mTextPeerName.getLayoutParams());
        layoutParams2.topMargin = UIUtils.dp2px(this, 26);
        layoutParams2.bottomMargin = UIUtils.dp2px(this, 15);
        mTextPeerName.setLayoutParams(layoutParams2);
        mTextPeerName.setTextSize(TypedValue.COMPLEX_UNIT_PX, UIUtils.dp2px(this, 28));
        mTextPeerName.setTextColor(getResources().getColor(R.color.qiju_chat_text_grey));
    }

    private void showVideoView() {
        // Landscape is used only after the remote asked for it in onRequestOrientationChanged.
        changeScreenRotation(bRemoteIsPC);
        mLayoutWaiting.setVisibility(View.GONE);
        mLayoutWelcome.setVisibility(View.GONE);
        mLayoutPeerInfo.setVisibility(View.GONE);
        mLayoutActions.setBackgroundColor(getResources().getColor(R.color.qiju_bg_black_25));
        mLayoutActions.setVisibility(View.VISIBLE);

        // The controls are taken out of both rows before being placed again. This puts the camera
        // switch in the side column and mute and speaker in the top row; re-adding a view that
        // still has a parent would throw.
        mLayoutActions1.removeView(mTextSwitchCamera);
        mLayoutActions1.removeView(mTextMuteControl);
        mLayoutActions2Top.removeView(mTextMuteControl);
        mLayoutActions2Top.removeView(mTextSpeaker);

        mLayoutActions1.addView(mTextSwitchCamera);
        mLayoutActions2Top.addView(mTextMuteControl);
        mLayoutActions2Top.addView(mTextSpeaker);

        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) mTextAddUser.getLayoutParams();
        // Add-user now sits below the camera switch instead of the mute control.
        rlp.addRule(RelativeLayout.BELOW, R.id.tv_call_switch_camera);
        rlp.topMargin = UIUtils.dp2px(this, 50);
        mTextAddUser.setLayoutParams(rlp);
        mLayoutActions1.removeView(mTextAddUser);
        mLayoutActions1.addView(mTextAddUser);

        mTextSwitchCamera.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.qiju_btn_video_camera_switch, 0, 0);
        mTextSwitchCamera.setTextColor(getResources().getColor(R.color.qiju_white_80));

        mTextAddUser.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.qiju_btn_invite_more, 0, 0);
        mTextAddUser.setTextColor(getResources().getColor(R.color.qiju_white_80));

        if (bMuteAudio) {
            mTextMuteControl.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.mipmap.qiju_btn_video_mute_on), null, null);
            mTextMuteControl.setTextColor(getResources().getColor(R.color.qiju_chat_text_bright_green));
        } else {
            mTextMuteControl.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.qiju_btn_video_mute_off, 0, 0);
            mTextMuteControl.setTextColor(getResources().getColor(R.color.qiju_white_80));
        }

        mTextSpeaker.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.qiju_btn_hands_free_on, 0, 0);
        mTextSpeaker.setTextColor(getResources().getColor(R.color.qiju_chat_text_bright_green));

        mTextConvert.setText(getString(R.string.videochat_switch_to_audio));
        mTextConvert.setTextColor(getResources().getColor(R.color.qiju_white_80));
        mTextConvert.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.mipmap.qiju_btn_video_convert_voice_large), null, null);

        mTextShareId.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.qiju_btn_video_share, 0, 0);
        mTextShareId.setTextColor(getResources().getColor(R.color.qiju_white_80));

        mRlVideoStatus.setVisibility(View.VISIBLE);
        mRlAudioStatus.setVisibility(View.GONE);

        mLlShareActions.setVisibility(View.GONE);
        mRlShareStatus.setVisibility(View.GONE);

        // Video calls turn the speaker on whenever this layout is built.
        if (mPeerCallManager != null) {
            bSpeakerOn = true;
            mPeerCallManager.setSpeakerphoneOn(bSpeakerOn, false);
        }
    }

    /**
     * Screen share is always landscape. Only the share bar and the share status remain, and the
     * local video is hidden while the remote view uses scale type 101.
     */
    private void showShareScreenView() {
        changeScreenRotation(true);
        mLayoutWaiting.setVisibility(View.GONE);
        mLayoutWelcome.setVisibility(View.GONE);
        mLayoutPeerInfo.setVisibility(View.GONE);
        mLayoutActions.setVisibility(View.GONE);
        mLayoutCallAction.setVisibility(View.GONE);
        mRlVideoStatus.setVisibility(View.GONE);
        mRlAudioStatus.setVisibility(View.GONE);

        mLlShareActions.setVisibility(View.VISIBLE);
        if (bMuteAudio) {
            mIvShareMute.setImageDrawable(getResources().getDrawable(R.mipmap.qiju_desktopshare_mute_on));
        } else {
            mIvShareMute.setImageDrawable(getResources().getDrawable(R.mipmap.qiju_desktopshare_mute_off));
        }

        mRlShareStatus.setVisibility(View.VISIBLE);
        if (mPeerCallManager != null) {
            mPeerCallManager.setRemoteVisibility(View.VISIBLE);
            mPeerCallManager.setVideoVisibility(View.GONE);
            mPeerCallManager.setRemoteScaleType(101);
            bSpeakerOn = true;
            mPeerCallManager.setSpeakerphoneOn(bSpeakerOn, false);
        }
    }


    @Override
    public void onPeerCallRejected() {
        PeerVideoChatActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hasRemoteHungup = true;
                stopRing();
                String content = getString(R.string.videotime_call_reject);
                showGreenToast(content, true);
            }
        });
    }

    @Override
    public void onPeerCallCanceled() {
        PeerVideoChatActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hasRemoteHungup = true;
                stopRing();
                String content = getString(R.string.videotime_call_cancel);
                showGreenToast(content, true);
            }
        });
    }

    @Override
    public void onPeerCallHangup() {
        PeerVideoChatActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hasRemoteHungup = true;
                stopRing();
                String content = getString(R.string.videotime_call_hungup);
                showGreenToast(content, true);
            }
        });
    }

    @Override
    public void onPeerCallBusy() {
        PeerVideoChatActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hasRemoteHungup = true;
                stopRing();
                String content = getString(R.string.videotime_call_busy);
                showGreenToast(content, true);
            }
        });
    }

    @Override
    public void onPeerCallUsingMobileData(CallListener callListener) {
        if (bWaitUserChoose) {
            return;
        }

        bWaitUserChoose = true;
        final CallListener localCallListener = callListener;

        LogUtil.logInfo(TAG, "is mobile, ask user.");

        String title = getString(R.string.qiju_hint_dialog_prompt);
        String message = getString(R.string.videotime_net_alarm);
        ConfirmDialog.ConfirmDialogBuilder dialogBuilder = new ConfirmDialog.ConfirmDialogBuilder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setItems(new String[]{getResources().getString(R.string.qiju_hint_no),
                                getResources().getString(R.string.qiju_hint_yes)},
                        new DialogInterface.OnClickListener[]{
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.cancel();
                                        LogUtil.logInfo(TAG, "user refuse to reconnect.");
                                        bWaitUserChoose = false;
                                        // The listener is told to end before endCall tears down
                                        // the manager.
                                        localCallListener.onEnded();
                                        endCall();
                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.cancel();
                                        LogUtil.logInfo(TAG, "user choose mobile network.");
                                        bWaitUserChoose = false;
                                        localCallListener.proceed(false);
                                    }
                                },

                        }
                );
        dialogBuilder.create().show();
    }

    @Override
    public void onPeerCallRemoteHandle() {
        PeerVideoChatActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hasRemoteHungup = true;
                stopRing();
                String content;
                if (initiator) {
                    content = getString(R.string.videotime_call_remote_forbidden);
                } else {
                    content = getString(R.string.videotime_call_remote_handle);
                }
                showGreenToast(content, true);
            }
        });
    }


    @Override
    public void onError(final int error) {
        reportError(error);
    }

    @Override
    public void onPeerCallConnected() {
        LogUtil.logDebug(TAG, "onPeerCallConnected");
        // The logged buildup is in whole seconds. For example, 2,400 ms after the accept this logs
        // 2.
        logAndToast(getString(R.string.videotime_connected, String.valueOf((System.currentTimeMillis() - callBuildupTimeMs) / 1000)));

        hasCallConnected = true;
        if (callConnectTimeMs == 0) {
            callConnectTimeMs = System.currentTimeMillis();
        }

        if (!hasStartChronometer) {
            hasStartChronometer = true;
            startChronometer();
        }

        mTextSwitchCamera.setVisibility(View.VISIBLE);
        mTextAddUser.setVisibility(View.VISIBLE);
        mTextMuteControl.setVisibility(View.VISIBLE);
        mTextSpeaker.setVisibility(View.VISIBLE);
        mTextConvert.setVisibility(View.VISIBLE);
        mTextShareId.setVisibility(View.VISIBLE);

        if (mShareScreen) {
            showShareScreenView();
        } else if (mUseVideo) {
            showVideoView();
        } else {
            showAudioView();
        }

        // Both branches reapply the flags left by the chosen layout, for example the speaker
        // turned off by showAudioView.
        if (mUseVideo) {
            mPeerCallManager.setMicrophoneMute(bMuteAudio);
            mPeerCallManager.setSpeakerphoneOn(bSpeakerOn, false);
        } else {
            mPeerCallManager.setMicrophoneMute(bMuteAudio);
            mPeerCallManager.setSpeakerphoneOn(bSpeakerOn, false);
        }

        // Every connect event stops the previous CallCountTimeThread and starts a new one, so
        // mCountTimeThread holds the only running thread, and onDestroy stops it.
        startCountTimeThread();
    }

    @Override
    public void onPeerCallDisconnectAndRecover() {
        PeerVideoChatActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                logAndToast(getString(R.string.videotime_disconnected));
                showGreenToast(getString(R.string.videochat_connection_poor_quality), false);
                callBuildupTimeMs = System.currentTimeMillis();
            }
        });
    }

    @Override
    public void onPeerCallToGroupCall(final String strGroupCallInfo, final String peerId, final String callId) {
        PeerVideoChatActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogUtil.logInfo(TAG, "onPeerCallToGroupCall");

                isTransfered = true;
                JSONObject callInfo;
                try {
                    callInfo = new JSONObject(strGroupCallInfo);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }

                // optString returns an empty string for missing keys, so the group activity may
                // get empty ids.
                final String roomId = callInfo.optString("roomId");
                final String groupId = callInfo.optString("groupId");
                final String creator = callInfo.optString("creator");

                disconnect(true);

                Intent intent = new Intent(context, GroupVideoChatActivity.class);
                intent.putExtra("peerId", peerId);
                intent.putExtra("groupId", groupId);
                intent.putExtra("creator", creator);
                intent.putExtra("roomId", roomId);
                intent.putExtra("callId", callId);
                intent.putExtra("invited", true);
                intent.putExtra("needCreate", false);
                intent.putExtra("transfered", true);
                intent.putExtra("passThrough", false);
                intent.putExtra("join", false);
                intent.putExtra("room_type", mRoomType);
                // The new-task flag is added to the launch of the group call activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onConnectionStatus(StatsReport[] reports) {
        if (isDebugMode && hudFragment != null) {
            hudFragment.updateEncoderStatistics(reports);
        }
    }

    @Override
    public void onGotRecordAudioData(byte[] pcmData, int sampleOffset, int sampleNum, int sampleRate, int volume) {

    }

    @Override
    public void onAudioDeviceChanged(Set<AudioRoute> routesSet, AudioRoute currentRoute) {

    }

    @Override
    public void onPeerCallRequestFailure(int failReason) {

    }

    @Override
    public void onPeerStreamStateChange(int streamId) {

    }

    @Override
    public void onAudioVideoSwitch(boolean bAudioOnly) {
        LogUtil.logInfo(TAG, "bAudioOnly = " + bAudioOnly);

        mUseVideo = !bAudioOnly;
        mShareScreen = false;
        if (bAudioOnly) {
            if (null != mPeerCallManager) {
                mPeerCallManager.setVideoVisibility(View.GONE);
                mPeerCallManager.setRemoteVisibility(View.GONE);
            }
            ToastManager.show(getResources().getString(R.string.videochat_switch_to_audio), Toast.LENGTH_SHORT);
            switchAudio(false);
        } else {
            if (null != mPeerCallManager) {
                mPeerCallManager.setVideoVisibility(View.VISIBLE);
                mPeerCallManager.setRemoteVisibility(View.VISIBLE);
                // Remote video returns to scale type 100 when leaving audio or share mode.
                mPeerCallManager.setRemoteScaleType(100);
            }
            ToastManager.show(getResources().getString(R.string.videochat_switch_to_video), Toast.LENGTH_SHORT);
            switchVideo(false);
        }

    }

    @Override
    public void onScreenSwitch() {
        mShareScreen = true;
        ToastManager.show(getResources().getString(R.string.videochat_switch_to_screen), Toast.LENGTH_SHORT);
        showShareScreenView();
    }

    @Override
    public void onFirstFrameRendered(int trackingId) {
        LogUtil.logDebug(TAG, "onFirstFrameRendered streamType=" + trackingId);
        if (trackingId == 1) {
            boolean bLandscape = false;
            Activity activity = (Activity) context;
            if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                bLandscape = true;
            }
            final DisplayMetrics dm = getResources().getDisplayMetrics();

            // the density is truncated to a whole number before scaling the margins
            int scale = (int) getResources().getDisplayMetrics().density;
            int margintop = 44 * scale;
            int marginright = scale * 10;
            // Sizes are pixels despite the names. For example, a 1080×1920 portrait screen gives
            // 1080 / 4 = 270 wide and 1920 / 5 = 384 high; density 2.75 truncates to 2, giving
            // margins of 88 and 20.
            int widthDp = bLandscape ? dm.widthPixels / 5 : dm.widthPixels / 4;
            int heightDp = dm.heightPixels / 5;
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(widthDp, heightDp);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParams.topMargin = margintop;
            layoutParams.rightMargin = marginright;
            mLocalRenderContainer.setLayoutParams(layoutParams);
            // From now on a tap on the preview calls updateRemoteVideo instead of toggling the
            // controls.
            hasLocalScaled = true;
            if (mUseVideo) {
                mRemoteRenderContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * When the peer asks for landscape (e.g. a PC), switch to landscape and remember it.
     */
    @Override
    public void onRequestOrientationChanged(boolean bLandscape) {
        changeScreenRotation(bLandscape);
        // The flag is only ever set, so a later portrait request still lets showVideoView choose
        // landscape.
        if (bLandscape) {
            bRemoteIsPC = true;
        }
    }


    @Override
    public void onGotSessionId(final String sessionId, final int roomType) {
        PeerVideoChatActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSessionID = sessionId;
                LogUtil.logInfo(TAG, "onGotSessionType : " + roomType + " " + mRoomType);
                mRoomType = roomType;
                HeartbeatManager.getInstance().start(mSessionID);
            }
        });
    }

    @Override
    public void onQualityUpdate(int quality) {
        LogUtil.logInfo(TAG, "onQualityUpdate : " + quality);
        // Maps quality to the signal level: 85 gives 3, 70 gives 2, 20 gives 1, and 19 or less
        // gives 0.
        if (quality >= 80) {
            updateSignalLevel(3);
        } else if (quality >= 60) {
            updateSignalLevel(2);
        } else if (quality >= 20) {
            updateSignalLevel(1);
        } else {
            updateSignalLevel(0);
        }
    }

    @Override
    public void onTelephoneCallStateChanged(int callState) {
        // Answering or placing a phone call ends this call as a local hangup.
        if (callState == TelephonyManager.CALL_STATE_OFFHOOK) {
            LogUtil.logInfo(TAG, "Off hook telephone call, hang up.");
            hangUpVideoTime();
        }
    }

    private void startChronometer() {
        // All three timers share one base, so any visible bar shows the same time, and onDestroy
        // measures the call length from the video timer's base.
        mChronometerVideo.setBase(SystemClock.elapsedRealtime());
        mChronometerAudio.setBase(SystemClock.elapsedRealtime());
        mChronometerShare.setBase(SystemClock.elapsedRealtime());

        mChronometerVideo.start();
        mChronometerAudio.start();
        mChronometerShare.start();
    }

    private void stopChronometer() {
        // Only stops counting; the base stays for the length check in onDestroy.
        mChronometerVideo.stop();
        mChronometerAudio.stop();
        mChronometerShare.stop();
    }

    private void changeScreenRotation(boolean bLandscape) {
        if (bLandscape) {
            // The orientation is only requested when it differs. Landscape also adds fullscreen,
            // and going back to portrait leaves that flag set.
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        } else {
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    /**
     * Ends the call when it is not answered in time.
     */
    private class CallTimeoutTask extends TimerTask {
        @Override
        public void run() {
            PeerVideoChatActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hasLocalHungup = true;
                    // The caller hangs up and shows a finishing toast, which leaves record code 0.
                    // The callee ends at once, with code 2 from the local hangup.
                    if (initiator) {
                        if (mPeerCallManager != null) {
                            mPeerCallManager.hangUp();
                        }
                        stopRing();
                        String contentString = getString(R.string.videotime_call_timeout);
                        showGreenToast(contentString, true);
                    } else {
                        endCall();
                    }
                }
            });
        }
    }

    /**
     * Preselects the peer and the current user, then opens the member picker with request code 0;
     * onActivityResult reads the result.
     */
    private void jumpToSelectActivity(int roomType) {
        AttendeeManager.getInstance().notifyClearAllSelect();

        AttendeeManager.getInstance().notifySelect(PeerNameUtils.getContact(Long.parseLong(remoteID)));
        AttendeeManager.getInstance().notifySelect(QijuApp.getCurrentUser());

        // Room type 1 uses picker type 101. Otherwise the picker type is 100 when the user's app
        // id is not -1, and 103 when it is.
        if (roomType == 1) {
            Intent intent = new Intent(this, SelectMemberActivity.class);
            intent.putExtra("selectMemberType", 101);
            startActivityForResult(intent, 0);
        } else {
            Intent intent = new Intent(this, SelectMemberActivity.class);
            if (QijuApp.getCurrentUser().getAppId() != -1) {
                intent.putExtra("selectMemberType", 100);
            } else {
                intent.putExtra("selectMemberType", 103);
            }

            startActivityForResult(intent, 0);
        }
    }

    /**
     * Turns the call into a group call in the reserved room. Without a reserved room id it only
     * shows a toast and the peer call goes on.
     */
    private void handleMemberAdded(List<String> toInviteMembers) {
        if (toInviteMembers != null && toInviteMembers.size() > 0) {
            if (mPeerCallManager != null) {
                mGroupRoomId = mPeerCallManager.getReservedRoomId();
                if (TextUtils.isEmpty(mGroupRoomId)) {
                    Toast.makeText(this, getString(R.string.videochat_no_reserved_room), Toast.LENGTH_SHORT).show();
                    return;
                }

                // The call id is the room id, an underscore, then the current time in
                // milliseconds.
                mGroupCallId = mGroupRoomId + "_" + System.currentTimeMillis();
                for (String member : toInviteMembers) {
                    mGroupInviteMembers.add(member);
                }

                // For example, picked ids [11, 12] with peer 7 give the list [11, 12, 7].
                mGroupInviteMembers.add(remoteID); // add peer

                ToastManager.show(getResources().getString(R.string.multi_vidoe_chat_dialog_message),
                        Toast.LENGTH_LONG);

                if (mPeerCallManager != null) {
                    // The call is marked as a group call before disconnect destroys the manager.
                    mPeerCallManager.markGroupCall();
                }

                disconnect(true);

                Intent intent = new Intent(context, GroupVideoChatActivity.class);
                intent.putExtra("peerId", remoteID);
                intent.putExtra("groupId", "qijuProGroup");
                intent.putExtra("creator", myID);
                intent.putExtra("roomId", mGroupRoomId);
                intent.putExtra("callId", mGroupCallId);
                intent.putExtra("invited", false);
                intent.putExtra("needCreate", false);
                intent.putExtra("transfered", true);
                // Unlike a transfer started by the remote, this side is the creator: invited is
                // false and passThrough is true.
                intent.putExtra("passThrough", true);
                intent.putExtra("join", false);
                intent.putExtra("room_type", mRoomType);
                intent.putExtra("peer_to_group_peer_id", remoteID);
                intent.putStringArrayListExtra("inviteMembers", mGroupInviteMembers);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }

    /**
     * Shows a message for 1000 ms. With needFinish, taps are blocked and the call is torn down
     * now, but the screen closes only after the delay so the message stays readable.
     */
    private void showGreenToast(String contentString, final boolean needFinish) {
        LogUtil.logInfo(TAG, contentString);

        bClickable = !needFinish;
        mTextGreenToast.setText(contentString);
        mTextGreenToast.setVisibility(View.VISIBLE);

        if (needFinish) {
            disconnect(false);
        }

        // The Handler binds to the calling thread's looper; every caller here runs on the main
        // thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mTextGreenToast.setVisibility(View.GONE);
                if (needFinish)
                    finish();
            }
        }, 1000L);
    }

    /**
     * Hide buttons, run this in UiThread.
     */
    private void hideButtons() {
        // Hides the share bar in share mode, otherwise the video action bar; the audio bar is
        // never auto-hidden.
        if (mShareScreen && mLlShareActions.getVisibility() == View.VISIBLE) {
            mLlShareActions.setVisibility(View.GONE);
            callControlFragmentVisible = false;
        } else if (mUseVideo && mLayoutActions.getVisibility() == View.VISIBLE) {
            mLayoutActions.setVisibility(View.GONE);
            callControlFragmentVisible = false;
        }
    }

    /**
     * Stops any earlier idle thread before starting a new 8-second one, so repeated connects never
     * leave two threads posting hide requests.
     */
    private void startCountTimeThread() {
        if (mCountTimeThread != null) {
            mCountTimeThread.requestStop();
        }
        mCountTimeThread = new CallCountTimeThread(8);
        mCountTimeThread.start();
    }
}
