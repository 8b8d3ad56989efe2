/*
 * Reads the call parameters from the Intent, builds the views and sets up an RTCGroupCallManager
 * with ids, extras and three renderers. It then takes one of three paths: answer an invite (ring
 * and wait, or accept at once when transfered), join a room, or invite the listed members. Manager
 * callbacks update the member sets, the status text and the chronometer. Every exit goes through
 * endCall, which the finished flag lets run only once. onDestroy ends a still-live call, tears
 * down the manager, then builds a CallRecord from who joined, or who was invited, and how far the
 * call got, and hands it to CallListenerManager.
 */
package com.iqiyi.openqiju.ui.activity;

import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.intel.webrtc.base.ConnectionStats;
import com.intel.webrtc.base.WoogeenSurfaceRenderer;
import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.manager.CallListenerManager;
import com.iqiyi.openqiju.manager.SignalChannelManager;
import com.iqiyi.openqiju.model.CallRecord;
import com.iqiyi.openqiju.prefs.UserPrefs;
import com.iqiyi.openqiju.ui.activity.base.BaseActivity;
import com.iqiyi.openqiju.ui.dialog.ConfirmDialog;
import com.iqiyi.openqiju.ui.fragment.GroupVideoChatStatsFragment;
import com.iqiyi.openqiju.ui.widget.toast.ToastManager;
import com.iqiyi.openqiju.utils.LogUtil;
import com.iqiyi.openqiju.utils.PeerNameUtils;
import com.renvaza.api.RTCGroupCallManager;
import com.renvaza.api.UserCallback;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Group video call: invites members (or answers an invite, or joins a room), joins the conference
 * room, shows who is in it, and writes a group call record when it closes.
 */
public class GroupVideoChatActivity extends BaseActivity implements View.OnClickListener, RTCGroupCallManager.Listener {
    private static final String TAG = "GroupVideoChatActivity";

    private RTCGroupCallManager mGroupCallManager;

    /**
     * members holds the invited ids, either as a JSON array or as a comma-separated list;
     * parseMembers accepts both.
     */
    private String peerId, peerName, groupId, creator, roomId, callId, members, ptMessage, peerToGroupPeerId;
    private boolean invited, needCreate, transfered, passThrough, join, shareScreen;
    private int roomType;
    private ArrayList<String> inviteMembers;
    private String myId;

    /**
     * joinedMembers holds who is in the room now, while everJoined keeps everyone who ever joined
     * for the call record. Both keep first-join order and drop repeats.
     */
    private final Set<String> joinedMembers = new LinkedHashSet<String>();
    private final Set<String> everJoined = new LinkedHashSet<String>();
    /**
     * connectTimeMs stays 0 until the first onRoomConnected, and the record uses it to tell
     * connected calls from unconnected ones.
     */
    private boolean roomConnected, hasLocalHungup, isDebugMode, audioMuted, videoStopped, finished;
    private long connectTimeMs;

    private View mLayoutIncoming;
    private TextView mTextIncoming;
    private View mLayoutActions;
    private TextView mTextStatus;
    private TextView mTextMembers;
    private TextView mTextMute;
    private TextView mTextVideo;
    private Chronometer mChronometer;
    private GroupVideoChatStatsFragment statsFragment;
    private MediaPlayer mPhoneRing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets an incoming call show over the lock screen, wake the display and keep it on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.activity_group_video_chat);

        // The order matters: initView reads invited, which getExtra sets, and the branch below
        // needs the manager built by initManager.
        getExtra();
        initView();
        initManager();

        if (invited) {
            if (transfered) {
                // A peer call moved to this group call: its peer already agreed.
                acceptCall();
            } else {
                showIncoming();
            }
        } else if (join) {
            mGroupCallManager.join();
        } else {
            // The outgoing path; inviteMembers is never null here because getExtra replaces a
            // missing list with an empty one.
            mGroupCallManager.invite(inviteMembers, needCreate, passThrough);
        }
    }

    private void getExtra() {
        peerId = getIntent().getStringExtra("peerId");
        peerName = getIntent().getStringExtra("peerName");
        groupId = getIntent().getStringExtra("groupId");
        creator = getIntent().getStringExtra("creator");
        roomId = getIntent().getStringExtra("roomId");
        callId = getIntent().getStringExtra("callId");
        members = getIntent().getStringExtra("members");
        ptMessage = getIntent().getStringExtra("ptMessage");
        invited = getIntent().getBooleanExtra("invited", false);
        needCreate = getIntent().getBooleanExtra("needCreate", false);
        transfered = getIntent().getBooleanExtra("transfered", false);
        passThrough = getIntent().getBooleanExtra("passThrough", false);
        join = getIntent().getBooleanExtra("join", false);
        roomType = getIntent().getIntExtra("room_type", 1);
        peerToGroupPeerId = getIntent().getStringExtra("peer_to_group_peer_id");
        inviteMembers = getIntent().getStringArrayListExtra("inviteMembers");
        // Replaced by an empty list so the invite and the record in onDestroy can use it without
        // null checks.
        if (inviteMembers == null) {
            inviteMembers = new ArrayList<String>();
        }
        shareScreen = getIntent().getBooleanExtra("shareScreen", false);
        // The stored user id as a string, compared with member ids to leave oneself out of the
        // names and the record.
        myId = String.valueOf(UserPrefs.getUserId(this));
    }

    private void initView() {
        mLayoutIncoming = findViewById(R.id.ll_group_incoming);
        mTextIncoming = (TextView) findViewById(R.id.tv_group_incoming);
        mLayoutActions = findViewById(R.id.ll_group_actions);
        mTextStatus = (TextView) findViewById(R.id.tv_group_status);
        mTextMembers = (TextView) findViewById(R.id.tv_group_members);
        mTextMute = (TextView) findViewById(R.id.tv_group_mute);
        mTextVideo = (TextView) findViewById(R.id.tv_group_video);
        mChronometer = (Chronometer) findViewById(R.id.chronometer_group_timer);

        findViewById(R.id.tv_group_accept).setOnClickListener(this);
        findViewById(R.id.tv_group_reject).setOnClickListener(this);
        findViewById(R.id.tv_group_hangup).setOnClickListener(this);
        findViewById(R.id.tv_group_switch_camera).setOnClickListener(this);
        mTextMute.setOnClickListener(this);
        mTextVideo.setOnClickListener(this);

        mTextStatus.setText(getString(invited ? R.string.group_call_connecting : R.string.group_call_inviting));

        // The stats fragment exists only in debug mode; otherwise statsFragment stays null, which
        // onConnectionStatus checks.
        isDebugMode = UserPrefs.isDebugMode(this);
        if (isDebugMode) {
            statsFragment = new GroupVideoChatStatsFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.group_stats_fragment_container, statsFragment);
            transaction.commit();
        }
    }

    private void initManager() {
        // Each group call gets a newly created signal channel.
        mGroupCallManager = new RTCGroupCallManager(this, SignalChannelManager.createSignalChannel(this));
        mGroupCallManager.registerListener(this);
        mGroupCallManager.setMyId(myId);
        mGroupCallManager.setGroupId(groupId);
        mGroupCallManager.setCreatorId(creator);
        mGroupCallManager.setShareScreenMode(shareScreen);
        // An empty roomId or callId is not passed on, so the manager's own value is left in place.
        if (!TextUtils.isEmpty(roomId)) {
            mGroupCallManager.setRoomId(roomId);
        }
        if (!TextUtils.isEmpty(callId)) {
            mGroupCallManager.setCallId(callId);
        }
        // A peer call moved here names the room reserved for it, so its peer takes the invite
        // as the same call; the pass-through message travels with the invite.
        Map<String, String> extras = new HashMap<String, String>();
        if (!TextUtils.isEmpty(peerToGroupPeerId) && !TextUtils.isEmpty(roomId)) {
            extras.put("single-talk-reserve-room-id", roomId);
        }
        if (passThrough && !TextUtils.isEmpty(ptMessage)) {
            extras.put("ptMessage", ptMessage);
        }
        // Marks the invite as a screen share for the other members.
        if (shareScreen) {
            extras.put("type", "screen");
        }
        mGroupCallManager.setExtras(extras);

        // All three renderers go to the manager, but only one of remote or screen is shown, chosen
        // by shareScreen.
        WoogeenSurfaceRenderer local = new WoogeenSurfaceRenderer(this);
        WoogeenSurfaceRenderer remote = new WoogeenSurfaceRenderer(this);
        WoogeenSurfaceRenderer screen = new WoogeenSurfaceRenderer(this);
        ((FrameLayout) findViewById(R.id.fl_group_remote_container)).addView(shareScreen ? screen : remote);
        ((FrameLayout) findViewById(R.id.fl_group_local_container)).addView(local);
        mGroupCallManager.configureRenders(local, remote, screen);
    }

    private void showIncoming() {
        String name = resolveName(peerId, peerName);
        mLayoutIncoming.setVisibility(View.VISIBLE);
        mLayoutActions.setVisibility(View.GONE);
        mTextIncoming.setText(getString(R.string.group_call_incoming, name));
        mTextMembers.setText(describeMembers(parseMembers(members)));
        // MediaPlayer.create returns null when the sound cannot be prepared, so the ring is
        // skipped in that case.
        mPhoneRing = MediaPlayer.create(this, R.raw.ring);
        if (mPhoneRing != null) {
            mPhoneRing.setLooping(true);
            mPhoneRing.start();
        }
    }

    private void acceptCall() {
        // The ring stops and the incoming panel gives way to the call controls before the manager
        // accepts.
        stopRing();
        mLayoutIncoming.setVisibility(View.GONE);
        mLayoutActions.setVisibility(View.VISIBLE);
        mTextStatus.setText(getString(R.string.group_call_connecting));
        mGroupCallManager.accept(peerId);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_group_accept:
                acceptCall();
                break;
            case R.id.tv_group_reject:
                stopRing();
                // Set before endCall so that onDestroy records an invite declined here with
                // accepted = 2.
                hasLocalHungup = true;
                mGroupCallManager.reject(peerId);
                // The room was never entered, so endCall is told not to hang up.
                endCall(false);
                break;
            case R.id.tv_group_hangup:
                hasLocalHungup = true;
                endCall(true);
                break;
            case R.id.tv_group_switch_camera:
                mGroupCallManager.switchCamera();
                break;
            case R.id.tv_group_mute:
                // Each tap flips the flag and the manager state together, and the selected look
                // follows the flag.
                audioMuted = !audioMuted;
                if (audioMuted) {
                    mGroupCallManager.stopAudio();
                } else {
                    mGroupCallManager.startAudio();
                }
                mTextMute.setSelected(audioMuted);
                break;
            case R.id.tv_group_video:
                videoStopped = !videoStopped;
                if (videoStopped) {
                    mGroupCallManager.stopVideo();
                } else {
                    mGroupCallManager.startVideo();
                }
                mTextVideo.setSelected(videoStopped);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // As in the peer call, the call is left only through its controls.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The manager is told about foreground and background changes as they happen.
        mGroupCallManager.enterForeground();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mGroupCallManager.enterBackground();
    }

    @Override
    protected void onDestroy() {
        stopRing();
        // Covers a destroy that did not pass through endCall; the room is left only if it was
        // reached. This must run before the manager is destroyed.
        if (!finished) {
            endCall(roomConnected);
        }
        mGroupCallManager.unregisterListener();
        mGroupCallManager.destroy();

        CallRecord record = new CallRecord();
        record.setGroupCall(1);
        List<String> peers = new ArrayList<String>(everJoined);
        // If nobody ever joined, the record falls back to the invited members; for an incoming
        // call the inviter is put first unless already listed.
        if (peers.isEmpty()) {
            peers.addAll(invited ? parseMembers(members) : inviteMembers);
            if (invited && !TextUtils.isEmpty(peerId) && !peers.contains(peerId)) {
                peers.add(0, peerId);
            }
        }
        // Removes only the first occurrence of one's own id.
        peers.remove(myId);
        List<String> names = new ArrayList<String>();
        for (String id : peers) {
            // Only the inviter's name falls back to the passed peerName; other ids are looked up
            // alone.
            names.add(resolveName(id, id.equals(peerId) ? peerName : null));
        }
        record.setPeerIds(TextUtils.join(",", peers));
        record.setPeerNames(TextUtils.join(",", names));
        // Whole seconds since the first connect, for example connected at 10,000 ms and destroyed
        // at 75,500 ms gives 65.
        record.setDuration(connectTimeMs > 0 ? (System.currentTimeMillis() - connectTimeMs) / 1000 : 0);
        // accepted is 1 once the room connected at any time, 2 for an invite ended locally before
        // connecting, and 0 otherwise, such as an outgoing invite that never connected.
        int accepted = 0;
        if (connectTimeMs > 0) {
            accepted = 1;
        } else if (invited && hasLocalHungup) {
            accepted = 2;
        }
        record.setCallAccepted(accepted);
        // Only an outgoing invite counts as initiated here; answering or joining a room counts as
        // not initiated.
        record.setInitiator(invited || join ? 0 : 1);
        record.setTimestamp(System.currentTimeMillis());
        CallListenerManager.getInstance().notifyCallComplete(record);

        super.onDestroy();
    }

    private void endCall(boolean leaveRoom) {
        // The finished flag makes repeated calls from buttons, callbacks and onDestroy harmless.
        if (finished) {
            return;
        }
        finished = true;
        mChronometer.stop();
        if (leaveRoom) {
            mGroupCallManager.hangup();
        }
        finish();
    }

    private void stopRing() {
        // Safe when no ring was created; a player that already stopped is left alone.
        if (mPhoneRing != null && mPhoneRing.isPlaying()) {
            mPhoneRing.stop();
        }
    }

    private void updateMembersView() {
        mTextMembers.setText(describeMembers(new ArrayList<String>(joinedMembers)));
    }

    /**
     * Every id except one's own becomes a name, one name per line.
     */
    private String describeMembers(List<String> ids) {
        List<String> names = new ArrayList<String>();
        for (String id : ids) {
            if (!id.equals(myId)) {
                names.add(resolveName(id, null));
            }
        }
        return TextUtils.join("\n", names);
    }

    /**
     * The lookup needs a numeric id and passes the fallback, or the id itself, as the default
     * name. An id such as "abc" with no fallback comes back as "abc", and an empty lookup result
     * also falls back to the id.
     */
    private String resolveName(String id, String fallback) {
        try {
            String name = PeerNameUtils.getPeerName(fallback == null ? id : fallback, Long.parseLong(id));
            return TextUtils.isEmpty(name) ? id : name;
        } catch (NumberFormatException e) {
            return TextUtils.isEmpty(fallback) ? id : fallback;
        }
    }

    /**
     * '["1","2"]' gives [1, 2]. "1, 2" is not JSON, so it is split on commas and trimmed to [1,
     * 2]. Null or empty text gives an empty list.
     */
    private static List<String> parseMembers(String json) {
        List<String> list = new ArrayList<String>();
        if (TextUtils.isEmpty(json)) {
            return list;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                list.add(array.optString(i));
            }
        } catch (JSONException e) {
            for (String id : json.split(",")) {
                list.add(id.trim());
            }
        }
        return list;
    }

    @Override
    public void onGroupCallAccepted(String tid) {
        LogUtil.logInfo(TAG, "accepted: " + tid);
    }

    @Override
    public void onGroupCallRejected(String tid) {
        // A rejection is only reported; the call goes on for the other members.
        ToastManager.show(getString(R.string.group_call_rejected, resolveName(tid, null)), Toast.LENGTH_SHORT);
        mTextStatus.setText(getString(R.string.group_call_rejected, resolveName(tid, null)));
    }

    @Override
    public void onGroupCallUsingMobileData(int callType, final UserCallback callback) {
        // The first button refuses mobile data and ends the call, leaving the room only if it was
        // reached; the second lets the call go on with onAccept(false).
        ConfirmDialog.ConfirmDialogBuilder dialogBuilder = new ConfirmDialog.ConfirmDialogBuilder(this)
                .setTitle(getString(R.string.qiju_hint_dialog_prompt))
                .setMessage(getString(R.string.videotime_net_alarm))
                .setCancelable(false)
                .setItems(new String[]{getString(R.string.qiju_hint_no), getString(R.string.qiju_hint_yes)},
                        new DialogInterface.OnClickListener[]{
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.cancel();
                                        callback.onDeny();
                                        endCall(roomConnected);
                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.cancel();
                                        callback.onAccept(false);
                                    }
                                }
                        });
        dialogBuilder.create().show();
    }

    @Override
    public void onRoomConnected() {
        roomConnected = true;
        // The start time and the chronometer are set only on the first connect, so a later
        // reconnect does not reset the duration.
        if (connectTimeMs == 0) {
            connectTimeMs = System.currentTimeMillis();
            mChronometer.setBase(SystemClock.elapsedRealtime());
            mChronometer.start();
        }
        mTextStatus.setText(getString(R.string.group_call_connected));
        // Stats events are turned on only in debug mode, where the stats fragment exists to show
        // them.
        if (isDebugMode) {
            mGroupCallManager.enableStatsEvents(true, 2000);
        }
    }

    @Override
    public void onGroupCallUserJoined(String tid) {
        joinedMembers.add(tid);
        everJoined.add(tid);
        updateMembersView();
    }

    @Override
    public void onGroupCallUserLeft(String tid) {
        // The member stays in everJoined, so the record still lists them.
        joinedMembers.remove(tid);
        updateMembersView();
        ToastManager.show(getString(R.string.group_call_user_left, resolveName(tid, null)), Toast.LENGTH_SHORT);
    }

    @Override
    public void onError(String errorMsg) {
        LogUtil.logWarn(TAG, "error: " + errorMsg);
        ToastManager.show(getString(R.string.videochat_connection_error), Toast.LENGTH_SHORT);
        // Any error ends the call, hanging up only if the room had connected.
        endCall(roomConnected);
    }

    @Override
    public void onBusy(String tid) {
        // A busy member is only reported; the call goes on.
        mTextStatus.setText(getString(R.string.group_call_busy, resolveName(tid, null)));
    }

    @Override
    public void onGotSessionId(String sessionId) {
        LogUtil.logInfo(TAG, "session: " + sessionId);
    }

    @Override
    public void onConnectionStatus(ConnectionStats connectionStats, boolean isLocal) {
        if (statsFragment != null) {
            statsFragment.updateStatistics(connectionStats, isLocal);
        }
    }

    @Override
    public void onRemoteHandle() {
        stopRing();
        ToastManager.show(getString(R.string.videotime_call_remote_handle), Toast.LENGTH_SHORT);
        // Ends without hanging up, since the room is not left from this device.
        endCall(false);
    }

    @Override
    public void onRoomEmpty() {
        ToastManager.show(getString(R.string.group_call_room_empty), Toast.LENGTH_SHORT);
        // The last other member has gone, so this side hangs up and closes.
        endCall(true);
    }
}
