/*
 * Detail screen for one merged call record passed in the intent extra "RecordInfo". It shows the
 * first peer's avatar and name, the relative day of the first call, and one row per call with its
 * time, direction and duration. initViews binds the views and hides every contact field. initData
 * then fills the header, and when PeerNameUtils finds a local contact for the first peer,
 * updateUserInfo replaces the name and avatar and reveals the phone and email fields that have
 * values. The action bar menu shares the record, and tapping the avatar opens it zoomed once a
 * contact has supplied an avatar path.
 */
package com.iqiyi.openqiju.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.model.Contact;
import com.iqiyi.openqiju.model.MergedCallRecord;
import com.iqiyi.openqiju.ui.activity.base.BaseActivity;
import com.iqiyi.openqiju.ui.widget.actionbar.GeneralActionBar;
import com.iqiyi.openqiju.utils.DefaultAvatarUtils;
import com.iqiyi.openqiju.utils.PeerNameUtils;
import com.iqiyi.openqiju.utils.ShareUtils;
import com.iqiyi.openqiju.utils.TimeAndTextUtils;
import com.iqiyi.openqiju.utils.UIUtils;

import java.util.ArrayList;

public class HistoryCallDetailActivity extends BaseActivity implements View.OnClickListener {
    private final String               TAG     = "HistoryCallDetailActivity";

    private GeneralActionBar           mActionbar;
    private ImageView                  mIcon;
    private TextView                   mTvName;            // contact name
    private TextView                   mTvContact;         // local contact tag
    private TextView                   mTvContactNum;      // local contact number
    private TextView                   mTvMailBox;
    private TextView                   mTvMail;
    private TextView                   mTvTime;            // call time
    private LinearLayout               mDetailLayout;      // history call detail
    private View                       mSeprate1;
    private View                       mSeprate2;

    private MergedCallRecord           mRecordInfo;
    /**
     * Starts empty and is set only by updateUserInfo, so without a local contact a tap on the
     * avatar does nothing.
     */
    private String                     mAvatar = "";       // avatar image path

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_call_detail);

        // initViews must run first, because initData writes into the views it binds.
        initViews();
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_icon:
                // TextUtils.isEmpty also treats a null avatar path as empty, so no zoom screen
                // opens in that case.
                if (!TextUtils.isEmpty(mAvatar)) {
                    Intent intent = new Intent(HistoryCallDetailActivity.this, ImageZoomActivity.class);
                    intent.putExtra("imagePath", mAvatar);
                    startActivity(intent);
                }
                break;
        }
    }

    private void initViews() {
        mActionbar = (GeneralActionBar)findViewById(R.id.actionbar);
        mTvTime = (TextView)findViewById(R.id.tv_time);
        mDetailLayout = (LinearLayout)findViewById(R.id.ll_record_detail);

        mIcon = (ImageView)findViewById(R.id.iv_icon);
        mTvName = (TextView)findViewById(R.id.tv_name);
        mTvContact = (TextView)findViewById(R.id.tv_contact);
        mTvContactNum = (TextView)findViewById(R.id.tv_contact_number);
        mTvMailBox = (TextView)findViewById(R.id.tv_mailbox);
        mTvMail = (TextView)findViewById(R.id.tv_mail);

        mSeprate1 = findViewById(R.id.v_separate_1);
        mSeprate2 = findViewById(R.id.v_separate_2);

        // Every contact-detail view starts hidden, and they stay hidden if the record is missing
        // or no local contact is found.
        toggleVisable(false);

        mIcon.setOnClickListener(this);
    }

    /**
     * Applies one visibility to the phone and email views and to both separators; the name, avatar
     * and time views are left unchanged.
     */
    private void toggleVisable(boolean visable){
        int visability = (visable) ? View.VISIBLE : View.GONE;

        mTvContact.setVisibility(visability);
        mTvContactNum.setVisibility(visability);
        mTvMailBox.setVisibility(visability);
        mTvMail.setVisibility(visability);

        mSeprate1.setVisibility(visability);
        mSeprate2.setVisibility(visability);
    }

    /**
     * data process
     */
    private void initData() {
        mRecordInfo = getIntent().getParcelableExtra("RecordInfo");
        // When there is no record, the method returns before the action bar, header and call rows
        // are filled.
        if (mRecordInfo == null) {
            return;
        }

        final ArrayList<String> peerNameList = mRecordInfo.getPeerNameList();
        final ArrayList<Long> peerIdList = mRecordInfo.getPeerIdList();

        mActionbar.setTitle(getResources().getString(R.string.qiju_hint_history_call_record));
        mActionbar.setMenuButton(R.mipmap.qiju_history_call_back, "");
        mActionbar.setListener(new GeneralActionBar.ActionBarListener() {
            @Override
            public void onBackClick() {
                finish();
            }

            @Override
            public void onMenuClick() {
                // A getGroupCall() value of 1 shares every peer id; any other value shares only
                // the first peer.
                if (mRecordInfo.getGroupCall() == 1) {
                    ShareUtils.shareRecords(HistoryCallDetailActivity.this, peerIdList, mRecordInfo.getType());
                }else{
                    ShareUtils.shareRecord(HistoryCallDetailActivity.this, peerIdList.get(0), mRecordInfo.getType());
                }
            }
        });

        Context context = HistoryCallDetailActivity.this;
        
        // Assumes the peer id list is non-empty, as index 0 is read without checks; an empty name
        // list falls back to an empty name.
        String firstName = peerNameList.isEmpty() ? "" : peerNameList.get(0);
        // Draws a default avatar from the first name and peer id with an empty image path;
        // getLocalUserInfo, called next, may replace it with the contact's own avatar.
        DefaultAvatarUtils.loadDefaultAvatar(context, firstName, peerIdList.get(0), mIcon, "");
        mTvName.setText(firstName);

        getLocalUserInfo(peerIdList.get(0));

        // The header time comes from the first timestamp only; each row below shows its own time
        // of day.
        mTvTime.setText(TimeAndTextUtils.formatRelativeDay(context, mRecordInfo.getFirstTimestamp()));
        
        initRecordDetail();
    }

    private void initRecordDetail() {
        // One row is built per entry in the call id list, and the timestamp and duration lists are
        // read at the same index, so both must be at least as long as that list.
        for (int i = 0; i < mRecordInfo.getCallIdList().size(); i++) {
            TextView timeText = new TextView(this);
            RelativeLayout.LayoutParams timeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            timeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            // The generated id lets typeText's RIGHT_OF rule locate timeText inside the same row.
            timeText.setId(View.generateViewId());
            timeText.setPadding(UIUtils.dpToPx(this, 20), 0, 0, 0);
            timeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            timeText.setTextColor(getResources().getColor(R.color.qiju_dialog_desc_grey));
            timeText.setGravity(Gravity.CENTER_VERTICAL);
            timeText.setLayoutParams(timeParams);
            
            TextView typeText = new TextView(this);
            RelativeLayout.LayoutParams typeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            typeParams.addRule(RelativeLayout.RIGHT_OF, timeText.getId());
            typeText.setPadding(UIUtils.dpToPx(this, 10), 0, 0, 0);
            typeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            typeText.setTextColor(getResources().getColor(R.color.qiju_dialog_desc_grey));
            typeText.setGravity(Gravity.CENTER_VERTICAL);
            typeText.setLayoutParams(typeParams);
            
            TextView durationText = new TextView(this);
            RelativeLayout.LayoutParams durationParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            durationParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            durationParams.rightMargin = UIUtils.dpToPx(this, 20);
            durationText.setPadding(0, 0, UIUtils.dpToPx(this, 20), 0);
            durationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            durationText.setTextColor(getResources().getColor(R.color.qiju_dialog_desc_grey));
            durationText.setGravity(Gravity.CENTER_VERTICAL);
            durationText.setLayoutParams(durationParams);
            
            RelativeLayout recordItem = new RelativeLayout(this);
            recordItem.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

            durationText.setPadding(0, 0, 0, UIUtils.dpToPx(this, 15));
            
            recordItem.addView(timeText);
            recordItem.addView(typeText);
            recordItem.addView(durationText);
            mDetailLayout.addView(recordItem);

            timeText.setText(TimeAndTextUtils.formatTimeOfDay(this, mRecordInfo.getTimestampList().get(i)));
            // Direction comes from a record-level field, so every row of one record shows the same
            // label: an initiator of 1 gets the call-out text and any other value gets call-in.
            typeText.setText(getString(mRecordInfo.getInitiator() == 1 ? R.string.qiju_hint_call_out : R.string.qiju_hint_call_in));
            // Durations are shown only when the record's call-accepted field is 1; otherwise every
            // row gets an empty duration.
            if (mRecordInfo.getCallAccepted() == 1) {
                durationText.setText(TimeAndTextUtils.formatDuration(this, mRecordInfo.getDurationList().get(i)));
            }else {
                durationText.setText("");
            }
        }
    }

    /**
     * get local contact info
     * @param peerId
     */
    private void getLocalUserInfo(Long peerId) {
        // When no local contact matches, the header keeps the record's name and default avatar,
        // and the contact fields stay hidden.
        Contact contact = PeerNameUtils.getContact(peerId.longValue());

        if (contact != null) {
            updateUserInfo(contact);
        }

    }

    private void updateUserInfo(Contact info) {
        // The contact's avatar path, display name and user id redraw the icon, replacing the
        // default avatar drawn in initData.
        mAvatar = info.getAvatar();
        DefaultAvatarUtils.loadDefaultAvatar(HistoryCallDetailActivity.this, info.getDisplayName(),
                info.getUserId(), mIcon, mAvatar);
        mTvName.setText(info.getDisplayName());
        mTvContactNum.setText(info.getPhone());

        // The phone label, the number and the second separator are shown or hidden together,
        // depending on whether the contact has a phone number.
        if (!TextUtils.isEmpty(info.getPhone())) {
            mTvContactNum.setText(info.getPhone());

            mTvContact.setVisibility(View.VISIBLE);
            mTvContactNum.setVisibility(View.VISIBLE);
            mSeprate2.setVisibility(View.VISIBLE);
        }else{
            mTvContact.setVisibility(View.GONE);
            mTvContactNum.setVisibility(View.GONE);
            mSeprate2.setVisibility(View.GONE);
        }

        // Email is shown only when the contact's app id is not -1 and the email is non-empty; the
        // address goes into mTvMailBox, and both email views plus the first separator become
        // visible.
        if (info.getAppId() == -1 || TextUtils.isEmpty(info.getEmail())) {
            mTvMailBox.setVisibility(View.GONE);
            mTvMail.setVisibility(View.GONE);
            mSeprate1.setVisibility(View.GONE);
        } else {
            mTvMailBox.setText(info.getEmail());

            mTvMailBox.setVisibility(View.VISIBLE);
            mTvMail.setVisibility(View.VISIBLE);
            mSeprate1.setVisibility(View.VISIBLE);
        }
    }

}
