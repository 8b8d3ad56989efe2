/*
 * Builds one share page. It reads "usage", "session_id" and, for a live, "meeting_live_info" from
 * the arguments, makes a message prefixed with the current user's nickname, and sends it by
 * WeChat, SMS, email or clipboard through ShareUtils. Views are found in onCreateView and filled
 * in onActivityCreated, so arguments must be set before the fragment is shown. After each share
 * click, the ShareListener, if one is set, is told, so a host such as the share dialog can close.
 */
package com.iqiyi.openqiju.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.model.LiveInfo;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.ui.fragment.base.BaseFragment;
import com.iqiyi.openqiju.utils.ShareUtils;
import com.iqiyi.openqiju.ui.widget.toast.ToastManager;

public class ShareMeetingOrLiveFragment extends BaseFragment implements View.OnClickListener {
    private TextView mTvKey;
    private TextView mTvShareWechat;
    private TextView mTvShareSMS;
    private TextView mTvShareEmail;
    private TextView mTvShareClipboard;
    /**
     * Defaults to the meeting usage until initData reads the "usage" argument.
     */
    private int mUsage = 1;
    private String mSessionId;
    private LiveInfo mMeetingLiveInfo;
    private ShareListener mListener;
    private String mShareMsg;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.frag_share_meeting_or_live, container, false);
        initViews(v);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initData();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void initViews(View v) {
        mTvKey = (TextView) v.findViewById(R.id.tv_meeting_key);
        mTvShareWechat = (TextView) v.findViewById(R.id.tv_share_wechat);
        mTvShareSMS = (TextView) v.findViewById(R.id.tv_share_sms);
        mTvShareEmail = (TextView) v.findViewById(R.id.tv_share_email);
        mTvShareClipboard = (TextView) v.findViewById(R.id.tv_share_clipboard);

        mTvShareWechat.setOnClickListener(this);
        mTvShareSMS.setOnClickListener(this);
        mTvShareEmail.setOnClickListener(this);
        mTvShareClipboard.setOnClickListener(this);
    }

    private void initData() {
        // The arguments must be non-null here, or the next line throws.
        Bundle bundle = getArguments();

        mUsage = bundle.getInt("usage", 1);
        mSessionId = bundle.getString("session_id");
        // Bit 1 is checked first, so a usage of 3 is treated as a meeting. A value with neither
        // bit set, such as 4, leaves mShareMsg null and the key text as the layout defines it.
        if ((mUsage & 1) == 1) {
            mShareMsg = QijuApp.getUserInfo().getNickname() + String.format(getString(R.string.qiju_sessionid_share_message), mSessionId);
            mTvKey.setText(String.format(getString(R.string.qiju_hint_meeting_key), mSessionId));
        } else if ((mUsage & 2) == 2) {
            // A live share requires the "meeting_live_info" parcelable; the title, key and URL all
            // come from it.
            mMeetingLiveInfo = bundle.getParcelable("meeting_live_info");
            mShareMsg = QijuApp.getUserInfo().getNickname() + String.format(getString(R.string.qiju_hint_share_msg), mMeetingLiveInfo.getLiveTitle(), mMeetingLiveInfo.getLiveKey(), mMeetingLiveInfo.getLiveUrl());
            mTvKey.setText(String.format(getString(R.string.qiju_hint_live_key), mMeetingLiveInfo.getLiveKey()));
            // For a live share, the clipboard button gets a different top icon and label.
            mTvShareClipboard.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.mipmap.qiju_live_share_clipboard), null, null);
            mTvShareClipboard.setText(getString(R.string.qiju_hint_share_live_key));
        }
    }

    public void setClickListener(ShareListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_share_wechat:
                ShareUtils.shareToWechat(getContext(), mShareMsg);
                break;
            case R.id.tv_share_sms:
                ShareUtils.shareBySms(getContext(), null, mShareMsg);
                break;
            case R.id.tv_share_email:
                // Only a usage of exactly 1 takes the meeting email subject; every other value
                // takes the live subject.
                if (mUsage == 1) {
                    String emailContent = mShareMsg;
                    ShareUtils.shareByEmail(getContext(), String.format(getString(R.string.qiju_sessionid_share_email_subject), QijuApp.getUserInfo().getNickname()), emailContent);
                } else {
                    String emailContent = mShareMsg;
                    ShareUtils.shareByEmail(getContext(), String.format(getString(R.string.qiju_live_share_email_subject), QijuApp.getUserInfo().getNickname()), emailContent);
                }
                break;
            case R.id.tv_share_clipboard:
                ShareUtils.copyToClipboard(getContext(), mShareMsg);
                // After copying, a short toast confirms the copy.
                ToastManager.show(getString(R.string.qiju_sessionid_share_clip_success), Toast.LENGTH_SHORT);
                break;
        }

        // Runs after each of the four share actions, since only those views use this click
        // listener.
        if (mListener != null)
            mListener.onClick();
    }

    /**
     * A callback for hosts that react once a share action has been taken.
     */
    public interface ShareListener {
        void onClick();
    }
}
