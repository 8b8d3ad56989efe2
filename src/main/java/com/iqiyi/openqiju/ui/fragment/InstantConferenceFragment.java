/*
 * Creates a meeting that starts now and lasts two hours, with the topic typed into a text field.
 * The host activity is told of the outcome if it implements MeetingCreateStatusListener. The topic
 * field starts with a default name built from the user's nickname. It is replaced by a passed-in
 * meeting's topic when that meeting has priority 1. A clear button appears only while the field
 * has text. On success, the first meeting the server returns gets a creation time, is saved
 * locally and is handed to the listener.
 */
package com.iqiyi.openqiju.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.analytics.event.MeetingEventDao;
import com.iqiyi.openqiju.api.ContactApi;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.errors.ErrorMessages;
import com.iqiyi.openqiju.listener.MeetingCreateStatusListener;
import com.iqiyi.openqiju.model.BookedMeeting;
import com.iqiyi.openqiju.ui.dialog.BaseProgressDialog;
import com.iqiyi.openqiju.ui.fragment.base.BaseFragment;
import com.iqiyi.openqiju.utils.UIUtils;

import java.util.List;

/**
 * 功能：即时会议界面
 */
public class InstantConferenceFragment extends BaseFragment implements View.OnClickListener {
    /**
     * 120 × 60 × 1000 = 7,200,000 ms. A start of 1,000,000 gives an end of 8,200,000.
     */
    private static final long SIMPLE_MEETING_DURATION = 120 * 60 * 1000; // 2小时

    private EditText mEtSubject;
    private Button mBtnAdd;
    private View mViewClear;
    /**
     * mMeetingInfo is the request being built, and after success it holds the server's meeting.
     * mOldMeetingInfo comes from the arguments and only seeds the topic.
     */
    private BookedMeeting mMeetingInfo, mOldMeetingInfo;
    private BaseProgressDialog mProgressDialog;
    private MeetingCreateStatusListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.frag_instant_conference, container, false);
        initViews(rootView);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initData();
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // If the activity does not implement the listener, mListener stays null and create results
        // are dropped; the callbacks only dismiss the dialog.
        if (activity instanceof MeetingCreateStatusListener) {
            mListener = (MeetingCreateStatusListener) activity;
        }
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

    private void initViews(View root) {
        mEtSubject = (EditText) root.findViewById(R.id.et_meeting_subject);
        // This setText runs before the TextWatcher is attached, so it does not fire onTextChanged.
        // The clear button's first visibility comes from the layout.
        mEtSubject.setText(String.format(getContext().getResources().getString(
                R.string.qiju_meetings_default_simple_meeting_name), QijuApp.getUserInfo().getNickname()));
        mEtSubject.setSelection(mEtSubject.getText().length());
        mBtnAdd = (Button) root.findViewById(R.id.btn_create_meeting);
        mBtnAdd.setOnClickListener(this);
        mViewClear = root.findViewById(R.id.rl_clear);
        mViewClear.setOnClickListener(this);
        mEtSubject.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button tracks whether the text is empty. Clearing the field through
                // rl_clear hides the button again through this callback.
                if (s.length() > 0) {
                   mViewClear.setVisibility(View.VISIBLE);
                } else {
                    mViewClear.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

    }

    private void initData() {
        mMeetingInfo = new BookedMeeting();
        Bundle params = getArguments();
        // Expects an arguments bundle. The "MeetingInfo" entry may be absent, and then the default
        // topic stays. This setText runs after the watcher is attached, so it updates the clear
        // button.
        mOldMeetingInfo = params.getParcelable("MeetingInfo");
        if (null != mOldMeetingInfo && mOldMeetingInfo.getPriority() == 1) {
            mEtSubject.setText(mOldMeetingInfo.getTopic());
            mEtSubject.setSelection(mEtSubject.getText().length());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_create_meeting:
                reserveInstantConference();
                break;
            case R.id.rl_clear:
                mEtSubject.setText("");
                break;
            default:
                break;
        }
    }

    private void reserveInstantConference() {
        long startTime = System.currentTimeMillis();
        long endTime = startTime + SIMPLE_MEETING_DURATION;
        // Uses the default nickname-based name only when the field is completely empty. Text made
        // only of spaces is sent as typed.
        String topic = TextUtils.isEmpty(mEtSubject.getText().toString())
                ? String.format(getContext().getResources().getString(
                R.string.qiju_meetings_default_simple_meeting_name), QijuApp.getUserInfo().getNickname())
                : mEtSubject.getText().toString();
        mMeetingInfo.setUid(QijuApp.getUserInfo().getUserId());
        mMeetingInfo.setInitiator(QijuApp.getUserInfo().getUserId());
        mMeetingInfo.setTopic(topic);
        mMeetingInfo.setStartTime(startTime);
        mMeetingInfo.setEndTime(endTime);

        mProgressDialog = BaseProgressDialog.show(getContext(), null,
                getContext().getResources().getString(R.string.qiju_hint_loading), false);
        ContactApi.createMeeting(getContext(),
                QijuApp.getUserInfo().getUserId(), QijuApp.getUserInfo().getToken(),
                mMeetingInfo.getStartTime(),
                mMeetingInfo.getEndTime(), "1", "0",
                mMeetingInfo.getTopic(), null, -1L, "",
                0,
                new UIUtils.UIResponseCallback2() {
                    @Override
                    public void uiCallback(Context context, Object object) {
                        List<BookedMeeting> bookedMeetingList = (List<BookedMeeting>) object;
                        handleCreateResult(context, bookedMeetingList);
                    }

                    @Override
                    public void uiCallbackError(Context context,
                            String errorCode, String errorMsg) {
                        // On error the dialog is closed before the listener is told, and the
                        // message is looked up from the error code.
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                        }
                        if (mListener != null) {
                            mListener.onCreateFailure(
                                    ErrorMessages.getErrorMessage(errorCode));
                        }
                    }

                    public void handleCreateResult(Context context,
                            List<BookedMeeting> bookedMeetingList) {
                        // The server returns a list, and only its first meeting is kept. A null
                        // list is reported as a failure with the text "null", and the dialog is
                        // closed after the listener runs in both branches.
                        if (bookedMeetingList != null) {
                            mMeetingInfo = bookedMeetingList.get(0);
                            mMeetingInfo.setCreateTime(System.currentTimeMillis());
                            MeetingEventDao.save(mMeetingInfo);
                            if (mListener != null) {
                                mListener.onCreateSuccess(mMeetingInfo, 2);
                            }
                        } else {
                            if (mListener != null) {
                                mListener.onCreateFailure("null");
                            }
                        }

                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                        }
                    }
                });
    }
}
