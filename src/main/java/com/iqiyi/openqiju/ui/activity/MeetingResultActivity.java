/*
 * Shows the result of a booked meeting passed in the launching intent, and picks one of two
 * layouts by the meeting's priority. onCreate binds every view in initViews, which also sets the
 * title, before initData fills them. That order matters because initData writes into those views
 * and the adapter. For priority 0 the attendee JSON is parsed into mMembersHolderList and shown in
 * a grid, and the confirm button just closes the screen. Any other priority shows the room name,
 * and confirm joins the meeting. initData also requests a share URL in the background; it lands in
 * mShareUrl and is put into the text built by showShareDialog.
 */
package com.iqiyi.openqiju.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.api.ContactApi;
import com.iqiyi.openqiju.listener.GeneralActionCallback;
import com.iqiyi.openqiju.model.AttendeeInfo;
import com.iqiyi.openqiju.model.BookedMeeting;
import com.iqiyi.openqiju.model.MemberChange;
import com.iqiyi.openqiju.ui.activity.base.BaseActivity;
import com.iqiyi.openqiju.ui.adapter.MembersGridAdapter;
import com.iqiyi.openqiju.ui.widget.SpaceKeyTextView;
import com.iqiyi.openqiju.ui.widget.popupwindow.SharePopupWindow;
import com.iqiyi.openqiju.ui.widget.toast.ToastManager;
import com.iqiyi.openqiju.utils.PeerNameUtils;
import com.iqiyi.openqiju.utils.ShareUtils;
import com.iqiyi.openqiju.utils.TimeAndTextUtils;
import com.iqiyi.openqiju.utils.UIUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeetingResultActivity extends BaseActivity implements View.OnClickListener {

    private TextView mTvTitle;
    private Button mBtnConfirm;
    private View mGlobalView;
    private RelativeLayout mNormalLayout, mSimpleLayout;
    private TextView mTvNormalSubject, mTvNormalStart, mTvNormalDuration, mTvSimpleSubject;
    private SpaceKeyTextView mTvSimpleKey;
    /**
     * Read from the "MeetingInfo" parcelable extra; if that extra is absent it stays null and
     * initData returns before filling any content or requesting a share URL.
     */
    private BookedMeeting mMeetingInfo;
    /**
     * Set only by the success callback of getShareUrl, so it is null until that callback runs and
     * stays null if the request reports an error.
     */
    private String mShareUrl = null;
    private GridView mGridView;
    private MembersGridAdapter mAttendeeAdapter;
    /**
     * Backing list for the attendee grid; the same instance is given to the adapter in initViews
     * and passed again through setMembers once parseAttendeesStr has filled it.
     */
    private List<MemberChange> mMembersHolderList = new CopyOnWriteArrayList<>();

    /**
     * Views must exist before initData runs, because initData sets text, visibility and adapter
     * members on them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_meeting_result);

        initViews();

        initData();
    }


    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    @Override
    protected void onPause() {

        super.onPause();
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        switch (id) {
            case R.id.btn_success_confirm:
                // Priority decides the button's role, matching the label set in initData: 0 means
                // the button reads "ok" and only closes, any other value joins using the meeting's
                // room id, session id and access.
                if (mMeetingInfo.getPriority() == 0) {
                    finish();
                } else {
                    ShareUtils.joinMeeting(MeetingResultActivity.this, mMeetingInfo.getRoomId(), mMeetingInfo.getSessionId(), mMeetingInfo.getAccess(), new GeneralActionCallback() {
                        public void onJoinResult(final Boolean paramBoolean) {

                        }

                        @Override
                        public void onFailure(final String reason) {

                            // A failed join only shows the reason as a short toast and leaves this
                            // screen open.
                            ToastManager.show(reason, Toast.LENGTH_SHORT);
                        }

                        @Override
                        public void onSuccess(final Object result) {

                            // The success result is cast to Boolean and forwarded to onJoinResult.
                            onJoinResult((Boolean) result);
                        }
                    });
                }
                break;
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_share:
                showShareDialog();
                break;
            default:
                break;
        }
    }

    private void initViews() {

        ImageView ivBack = (ImageView) findViewById(R.id.iv_back);
        ImageView ivShare = (ImageView) findViewById(R.id.iv_share);
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        setTitle();

        mBtnConfirm = (Button) findViewById(R.id.btn_success_confirm);
        mGlobalView = findViewById(R.id.ll_global);
        mNormalLayout = (RelativeLayout) findViewById(R.id.rl_normal_result);
        mSimpleLayout = (RelativeLayout) findViewById(R.id.rl_simple_result);
        mTvNormalSubject = (TextView) findViewById(R.id.tv_normal_subject_content);
        mTvNormalStart = (TextView) findViewById(R.id.tv_normal_start_content);
        mTvNormalDuration = (TextView) findViewById(R.id.tv_normal_duration_content);

        mTvSimpleSubject = (TextView) findViewById(R.id.tv_simple_subject_content);
        mTvSimpleKey = (SpaceKeyTextView) findViewById(R.id.tv_simple_key_content);

        ivBack.setOnClickListener(this);
        ivShare.setOnClickListener(this);
        mBtnConfirm.setOnClickListener(this);

        mGridView = (GridView) findViewById(R.id.gridview);
        // The adapter gets the shared list now while it is still empty; it is filled later in
        // initData.
        mAttendeeAdapter = new MembersGridAdapter(this, mMembersHolderList, false);
        mGridView.setAdapter(mAttendeeAdapter);
    }


    private void setTitle() {

        // A missing "MeetingType" extra defaults to 1 and gives the normal title; values other
        // than 1 or 2 leave the title text as the layout set it.
        int type = getIntent().getIntExtra("MeetingType", 1);
        switch (type) {
            case 1:
                mTvTitle.setText(getResources().getString(R.string.qiju_meetings_normal));
                break;
            case 2:
                mTvTitle.setText(getResources().getString(R.string.qiju_meetings_simple));
                break;
            default:
                break;
        }
    }

    private void initData() {

        mMeetingInfo = getIntent().getParcelableExtra("MeetingInfo");
        if (mMeetingInfo == null) {
            return;
        }

        // Priority 0 shows the normal layout with subject, start time, duration and attendees; any
        // other value shows the simple layout with subject and room name.
        if (mMeetingInfo.getPriority() == 0) {
            mNormalLayout.setVisibility(View.VISIBLE);
            mSimpleLayout.setVisibility(View.GONE);
            mBtnConfirm.setText(getString(R.string.ok));
            mTvNormalSubject.setText(mMeetingInfo.getTopic());
            mTvNormalStart.setText(TimeAndTextUtils.formatSmartDateTime(mMeetingInfo.getStartTime()));
            // The time difference is divided by 1000 before formatting, so an end 5,400,000
            // greater than the start passes 5,400 to formatDuration.
            mTvNormalDuration.setText(TimeAndTextUtils.formatDuration(this, (mMeetingInfo.getEndTime() - mMeetingInfo.getStartTime()) / 1000));

            // Parsing appends to mMembersHolderList, and setMembers then hands the filled list to
            // the grid adapter.
            parseAttendeesStr(mMeetingInfo.getAttendees());
            mAttendeeAdapter.setMembers(mMembersHolderList);
        } else {
            mSimpleLayout.setVisibility(View.VISIBLE);
            mNormalLayout.setVisibility(View.GONE);
            mBtnConfirm.setText(getString(R.string.qiju_meetings_join_meeting_btn));
            mTvSimpleSubject.setText(mMeetingInfo.getTopic());
            mTvSimpleKey.setText(mMeetingInfo.getRoomName());
        }

        // The share URL request uses the signed-in user's id and token plus the meeting's usId;
        // the error callback does nothing, so mShareUrl keeps its previous value.
        ContactApi.getShareUrl(MeetingResultActivity.this, QijuApp.getUserInfo().getUserId(), QijuApp.getUserInfo().getToken(), mMeetingInfo.getUsId(), new UIUtils.UIResponseCallback2<String>() {
            @Override
            public void uiCallback(final Context context, final String shareUrl) {

                mShareUrl = shareUrl;
            }

            @Override
            public void uiCallbackError(final Context context, final String errorCode, final String errorMsg) {

            }
        });
    }

    /**
     * Expects a JSON array of objects with "type" and "value". Type 0 resolves a display name from
     * the value parsed as a long. Type 1 keeps kind 1, and every other number maps to kind 2. A
     * missing "type" reads as 0 through optInt. Entries are appended, not replaced. If uStr is not
     * a JSON array, the constructor throws, the trace is printed and the list is left unchanged.
     */
    private void parseAttendeesStr(String uStr) {

        try {
            JSONArray jsArray = new JSONArray(uStr);
            if (null != jsArray) {
                for (int index = 0; index < jsArray.length(); index++) {
                    final JSONObject jsonObject = jsArray.optJSONObject(index);
                    final int type = jsonObject.optInt("type");
                    final String value = jsonObject.optString("value");
                    AttendeeInfo attendeeInfo;
                    if (type == 0) {
                        attendeeInfo = new AttendeeInfo(value, 0);
                        attendeeInfo.setName(PeerNameUtils.getPeerName(value, Long.parseLong(value)));
                    } else if (type == 1) {
                        attendeeInfo = new AttendeeInfo(value, 1);
                    } else {
                        attendeeInfo = new AttendeeInfo(value, 2);
                    }
                    mMembersHolderList.add(new MemberChange(attendeeInfo));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showShareDialog() {

        // The format arguments go in this order: user nickname, topic, formatted start, formatted
        // end, room name and mShareUrl; the URL is whatever the background request has stored by
        // the time the dialog opens.
        final String shareText = String.format(getString(R.string.qiju_meetings_share_msg), QijuApp.getUserInfo().getNickname(), mMeetingInfo.getTopic(),
            TimeAndTextUtils.formatSmartDateTime(mMeetingInfo.getStartTime()), TimeAndTextUtils.formatSmartDateTime(mMeetingInfo.getEndTime()), mMeetingInfo.getRoomName(), mShareUrl);
        final SharePopupWindow sharePopupWindow = new SharePopupWindow(MeetingResultActivity.this,
            new SharePopupWindow.OnShareItemListener() {
                @Override
                public void onShareItem(final Context context, final int itemId) {

                    switch (itemId) {
                        case 101://微信
                            ShareUtils.shareToWechat(context, shareText);
                            break;
                        case 102://短信
                            ShareUtils.shareBySms(context, null, shareText);
                            break;
                        case 103://邮件
                            // The email path alone adds a subject, formatted from the nickname and
                            // topic.
                            ShareUtils.shareByEmail(context, String.format(getString(R.string.qiju_meetings_share_subject), QijuApp.getUserInfo().getNickname(), mMeetingInfo.getTopic()), shareText);
                            break;
                        case 104://剪切板
                            ShareUtils.copyToClipboard(context, shareText);
                            // Only the clipboard path confirms success itself with a toast; the
                            // other paths hand off to ShareUtils.
                            ToastManager.show(getString(R.string.qiju_sessionid_share_clip_success), Toast.LENGTH_SHORT);
                            break;
                        default:
                            break;
                    }
                }
            });

        // The popup is anchored to the root container and placed at the bottom centre with no
        // offset.
        sharePopupWindow.showAtLocation(mGlobalView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }
}
