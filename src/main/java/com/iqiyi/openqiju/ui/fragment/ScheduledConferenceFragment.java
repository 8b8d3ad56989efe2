/*
 * Books a scheduled meeting from a form of subject, start time, duration, repeat rule, repeat end
 * date and an attendee grid, then hands the outcome to the host activity through
 * MeetingCreateStatusListener. onCreateView binds the views and listeners, and onActivityCreated
 * then fills default or copied values and asks for calendar permission. Picker and popup callbacks
 * write the chosen values into shared fields, and reserveNormalMeeting reads them back to validate
 * and call ContactApi.bookMeeting. mAttendeeList is the attendee state, and after each change it
 * is mirrored into mMembersHolderList for the grid. Booked meetings are saved through
 * MeetingEventDao and may also be written to the system calendar before the listener is told.
 */
package com.iqiyi.openqiju.ui.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.bigkoo.pickerview.b_2.a_2;
import com.bigkoo.pickerview.b_2.b_3;
import com.bigkoo.pickerview.b_2.c_2;
import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.model.AttendeeInfo;
import com.iqiyi.openqiju.model.BookedMeeting;
import com.iqiyi.openqiju.model.Contact;
import com.iqiyi.openqiju.model.HourMinute;
import com.iqiyi.openqiju.model.MeetingRepeat;
import com.iqiyi.openqiju.model.MemberChange;
import com.iqiyi.openqiju.api.ContactApi;
import com.iqiyi.openqiju.analytics.event.MeetingEventDao;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.errors.ErrorMessages;
import com.iqiyi.openqiju.listener.MeetingCreateStatusListener;
import com.iqiyi.openqiju.manager.AttendeeManager;
import com.iqiyi.openqiju.ui.activity.PhoneEmailInputActivity;
import com.iqiyi.openqiju.ui.activity.SelectMemberActivity;
import com.iqiyi.openqiju.ui.adapter.MembersGridAdapter;
import com.iqiyi.openqiju.ui.dialog.BaseProgressDialog;
import com.iqiyi.openqiju.ui.fragment.base.BaseFragment;
import com.iqiyi.openqiju.ui.widget.ScrollGridView;
import com.iqiyi.openqiju.ui.widget.popupwindow.RepeatTypePopup;
import com.iqiyi.openqiju.ui.widget.popupwindow.SourceSelectPopup;
import com.iqiyi.openqiju.ui.widget.toast.ToastManager;
import com.iqiyi.openqiju.utils.CalendarUtils;
import com.iqiyi.openqiju.utils.LogUtil;
import com.iqiyi.openqiju.utils.PeerNameUtils;
import com.iqiyi.openqiju.utils.TimeAndTextUtils;
import com.iqiyi.openqiju.utils.UIUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form screen for booking a meeting; it handles its own view clicks, and every result is reported
 * to the host activity only.
 */
public class ScheduledConferenceFragment extends BaseFragment implements View.OnClickListener{

    private EditText mEtSubject;
    private TextView mTvStartTime;
    private TextView mTvDuration;
    private TextView mTvEndTime;
    private TextView mTvRepeat;
    private Button mBtnAdd;
    private View mViewClear;

    private TextView mTvSmsNotify;
    private View mRlSmsNotify;
    private View mSepSmsNotify;
    private ToggleButton mTbSmsNotify;
    private ToggleButton mTbAddCalendar;

    /**
     * Chosen start time; initData always sets it, and the repeat end default, end validation and
     * monthly repeat label are all derived from it.
     */
    private Date mMeetingDate;
    /**
     * Meeting length as hours and minutes; the booked end time is the start plus this value in
     * milliseconds.
     */
    private HourMinute mDuration;
    /**
     * Last day of a repeating series; it is non-null only after showEndTime or the end-date picker
     * sets it, and dismissEndTime clears it, so null means the series has no end date to send.
     */
    private Date mMeetingEndDate;
    /**
     * Meeting sent to the server; the subject watcher keeps its topic current, and after booking
     * it is replaced by the first meeting the server returns.
     */
    private BookedMeeting mMeetingInfo;
    /**
     * Meeting passed in the "MeetingInfo" argument; when it has priority 0, its topic, length and
     * attendees prefill the form.
     */
    private BookedMeeting mOldMeetingInfo;
    /**
     * Local "noRepeat" option, built in initData; it is the initial repeat choice.
     */
    private MeetingRepeat mDefaultRepeatTypeInfo;
    /**
     * Repeat option now in force; its repeat type decides whether an SMS may be sent and how the
     * start-time picker refreshes the repeat label.
     */
    private MeetingRepeat mRepeatTypeInfo;

    private BaseProgressDialog mProgressDialog;
    private MeetingCreateStatusListener mListener;
    /**
     * Attendees in display order, with the current user first in both initData branches; add,
     * remove and removal-by-position all go through this list.
     */
    private List<AttendeeInfo> mAttendeeList = new CopyOnWriteArrayList<>();
    /**
     * Grid rows derived from mAttendeeList by transferToHolder, in the same order and followed by
     * one add button; the adapter is built on this same list instance.
     */
    private List<MemberChange> mMembersHolderList = new CopyOnWriteArrayList<>();
    private ScrollGridView mGridView;
    private MembersGridAdapter mAttendeeAdapter;

    /**
     * SMS choice; it only has an effect when the repeat type is "noRepeat".
     */
    private boolean bSmsNotifyOn = true;
    private boolean bAddToCalendar = true;
    /**
     * Starts true and is cleared when any requested calendar permission is denied; together with
     * bAddToCalendar it decides whether booked meetings go to the system calendar.
     */
    private boolean bCalendarPermission = true;
    /**
     * Repeat options in popup order, so a popup option index is also an index into this list.
     */
    private List<MeetingRepeat> mRepeatTypeList = new ArrayList<>();

    private TextView mRlEndTime;
    private View mSepEndTime;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.frag_scheduled_conference, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initData needs the views that initViews bound in onCreateView, so it can only run after
        // the view exists.
        initData();
        requestPermission();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is set only when the host implements it; otherwise it stays null, and every
        // report below checks for null first.
        if (context instanceof MeetingCreateStatusListener) {
            mListener = (MeetingCreateStatusListener) context;
        }
    }

    @Override
    public void onResume(){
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 comes from jumpToSelectActivity and request code 1 from
        // jumpToInputActivity; a result code other than 1 leaves the list unchanged.
        if (requestCode == 0) {
            switch (resultCode) {
                case 1:
                    // The intent is read without a null check, so a result code of 1 must come
                    // with a "selectMember" bundle.
                    Bundle b = data.getBundleExtra("selectMember");
                    ArrayList<Contact> members = b.getParcelableArrayList("members");
                    if (members != null && members.size() > 0) {
                        for (Contact c : members) {
                            // The check runs before each add, so adding stops once the list holds
                            // more than 8 attendees: with 9 attendees, the next contact shows the
                            // limit toast and ends the loop, and contacts added before that point
                            // are kept.
                            if (mAttendeeList.size() > 8) {
                                ToastManager.show(getContext().getResources().getString(R.string.qiju_meetings_attendee_max), Toast.LENGTH_SHORT);
                                break;
                            }
                            mAttendeeList.add(new AttendeeInfo(c));
                        }
                        // The grid rows are rebuilt from the attendee list and handed to the
                        // adapter after every change, so both lists stay in the same order.
                        transferToHolder(mAttendeeList);
                        mAttendeeAdapter.setMembers(mMembersHolderList);
                    }
                    break;
                default:
                    break;
            }
        } else if (requestCode == 1) {
            switch (resultCode) {
                case 1:
                    Bundle b = data.getBundleExtra("inputMember");
                    AttendeeInfo inputMember = b.getParcelable("attendee");
                    // hasInList shows its own "already in" toast when it finds a duplicate, so no
                    // message is needed here.
                    if (inputMember != null && !hasInList(mAttendeeList, inputMember)) {
                        mAttendeeList.add(inputMember);
                        transferToHolder(mAttendeeList);
                        mAttendeeAdapter.setMembers(mMembersHolderList);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void requestPermission() {
        // From Android M onward calendar access is granted at runtime; request code 1 is the value
        // onRequestPermissionsResult checks for. On older versions the install-time grant applies,
        // so the flag stays true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{
                    Manifest.permission.READ_CALENDAR,
                    Manifest.permission.WRITE_CALENDAR
            }, 1);
        } else {
            bCalendarPermission = true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode==1) {
            for (int i = 0; i < permissions.length; i++) {
                int result = grantResults[i];
                // PackageManager.PERMISSION_DENIED is -1, so any negative result marks calendar
                // access as unavailable. On M and later nothing in this fragment sets the flag
                // back to true.
                if (result<0) {
                    bCalendarPermission = false;
                }
            }
        }
    }

    /**
     * Returns true at the first attendee that already holds the entered phone or email, and shows
     * a toast naming it. Contact attendees (type 0) are matched on the contact's phone when the
     * input is type 1 and on its email when the input is type 2. Any other attendee is matched on
     * plain value equality, whatever its type. For example, a contact whose phone equals an
     * entered phone value of type 1 is reported as a duplicate under the contact's display name.
     */
    private boolean hasInList(List<AttendeeInfo> list, AttendeeInfo info) {
        for (AttendeeInfo ai : list) {
            if (ai.getType() == 0) {
                if ((info.getType() == 1 && info.getValue().equals(ai.getContact().getPhone()))
                        || (info.getType() == 2 && info.getValue().equals(ai.getContact().getEmail()))) {
                    ToastManager.show(ai.getContact().getDisplayName() + "(" + info.getValue() + ")\n"
                            + getContext().getResources().getString(R.string.qiju_meetings_attendee_already_in), Toast.LENGTH_SHORT);
                    return true;
                }
            } else {
                if (info.getValue().equals(ai.getValue())) {
                    ToastManager.show(info.getValue() + "\n" + getContext().getResources().getString(R.string.qiju_meetings_attendee_already_in), Toast.LENGTH_SHORT);
                    return true;
                }
            }
        }
        return false;
    }

    private void initViews(View v) {
        mEtSubject = (EditText) v.findViewById(R.id.et_meeting_subject);
        mViewClear = v.findViewById(R.id.rl_clear);
        mTvStartTime = (TextView) v.findViewById(R.id.tv_start_time_content);
        mTvDuration = (TextView) v.findViewById(R.id.tv_duration_content);
        mTvRepeat = (TextView) v.findViewById(R.id.tv_repeat_content);
        mTvEndTime = (TextView) v.findViewById(R.id.tv_repeat_end_content);
        mBtnAdd = (Button) v.findViewById(R.id.btn_create_meeting);

        mTvSmsNotify = (TextView) v.findViewById(R.id.tv_sms_notify);
        mRlSmsNotify = v.findViewById(R.id.rl_sms_notify);
        mSepSmsNotify = v.findViewById(R.id.v_seperate6);
        mTbSmsNotify = (ToggleButton) v.findViewById(R.id.tb_sms_notify);
        mTbAddCalendar = (ToggleButton) v.findViewById(R.id.tb_add_calendar);

        // These rows carry the ids that onClick switches on, so each row opens its own picker or
        // popup.
        View rlStartTime = v.findViewById(R.id.tv_start_time);
        View rlDuration = v.findViewById(R.id.tv_duration);
        View rlRepeat = v.findViewById(R.id.tv_repeat);

        mRlEndTime = (TextView) v.findViewById(R.id.tv_repeat_end);
        mSepEndTime = v.findViewById(R.id.v_seperate5);

        rlStartTime.setOnClickListener(this);
        rlDuration.setOnClickListener(this);
        rlRepeat.setOnClickListener(this);
        mRlEndTime.setOnClickListener(this);
        mBtnAdd.setOnClickListener(this);
        mViewClear.setOnClickListener(this);

        mEtSubject.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps the topic of mMeetingInfo in step with the field on every keystroke. The
                // clear button shows only while there is text, and the create button is
                // re-checked, so an empty subject disables it.
                if (s.length() > 0) {
                    mMeetingInfo.setTopic(mEtSubject.getText().toString());
                } else {
                    mMeetingInfo.setTopic("");
                }

                mViewClear.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                mBtnAdd.setEnabled(isParamsReady());
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mTbSmsNotify.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // isPressed is true only for a user tap, so changes made in code do not overwrite
                // the flag.
                if (!compoundButton.isPressed()) {
                    return;
                }
                bSmsNotifyOn = isChecked;
            }
        });

        mTbAddCalendar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (!compoundButton.isPressed()) {
                    return;
                }
                bAddToCalendar = isChecked;
            }
        });

        mGridView = (ScrollGridView) v.findViewById(R.id.gridview);
        mAttendeeAdapter = new MembersGridAdapter(getContext(), mMembersHolderList, true);
        mGridView.setAdapter(mAttendeeAdapter);
        mAttendeeAdapter.setCallback(new MembersGridAdapter.MemberActionListener() {
            @Override
            public void onMemberClick(View rootView, int position, MemberChange member) {}
            @Override
            public void onAddClick(View rootView) {
                UIUtils.hideSoftInput(getContext());
                // The add tile opens the source chooser only while fewer than 9 attendees are
                // listed, the current user included.
                if (mAttendeeList.size() < 9) {
                    showSelectSourceDialog();
                } else {
                    ToastManager.show(getContext().getResources().getString(R.string.videotime_maxnumber_reached), Toast.LENGTH_SHORT);
                }
                return;
            }
            @Override
            public void onRemoveClick(View rootView, int position, MemberChange member) {
                if (mAttendeeList.size() > 0) {
                    // The grid position indexes mAttendeeList directly, because the holder list
                    // repeats the attendee order with the add tile placed last.
                    mAttendeeList.remove(position);
                    transferToHolder(mAttendeeList);
                    mAttendeeAdapter.setMembers(mMembersHolderList);
                }
                return;
            }
            @Override
            public void onMinusClick(View rootView) {
                return;
            }
        });

    }

    private void initData() {
        // Created before any setText below, because setting the subject fires the text watcher,
        // which writes into mMeetingInfo.
        mMeetingInfo = new BookedMeeting();
        // The fragment must be created with an arguments bundle; a missing "MeetingInfo" entry
        // just leads to the default branch.
        mOldMeetingInfo = getArguments().getParcelable("MeetingInfo");
        if (mOldMeetingInfo != null && mOldMeetingInfo.getPriority() == 0) {
            mEtSubject.setText(mOldMeetingInfo.getTopic());
            mEtSubject.setSelection(mEtSubject.getText().length());
            // Rounds to the next whole hour while seconds are kept: at 14:37 the minute becomes 0,
            // giving 14:00, and one hour is added to give 15:00. At 23:20 the result rolls over to
            // 00:00 the next day.
            Calendar now = Calendar.getInstance();
            now.set(Calendar.MINUTE, 0);
            now.add(Calendar.HOUR_OF_DAY, 1);
            mMeetingDate = now.getTime();
            setStartTimeText();
            // The copied duration is the old meeting's length in milliseconds, end minus start,
            // while the start itself is reset to the next hour.
            mDuration = new HourMinute(mOldMeetingInfo.getEndTime() - mOldMeetingInfo.getStartTime());
            setDurationText();
            mAttendeeList.add(new AttendeeInfo(QijuApp.getCurrentUser()));
            // The old meeting's owner is added as a user attendee, with a resolved name, unless it
            // is the current user, who is already first.
            if (mOldMeetingInfo.getUid() != QijuApp.getCurrentUser().getUserId()) {
                AttendeeInfo initiator = new AttendeeInfo(String.valueOf(mOldMeetingInfo.getUid()), 0);
                initiator.setName(PeerNameUtils.resolvePeerName(mOldMeetingInfo.getUid(), null));
                mAttendeeList.add(initiator);
            }
            // parseOldAttendeesStr skips the current user and the owner, so adding its result
            // creates no duplicates of the two entries above.
            List<AttendeeInfo> attendees = parseOldAttendeesStr(mOldMeetingInfo.getAttendees());
            mAttendeeList.addAll(attendees);
            transferToHolder(mAttendeeList);
            mAttendeeAdapter.setMembers(mMembersHolderList);
        } else {
            mEtSubject.setText(String.format(getContext().getResources().getString(R.string.qiju_meetings_default_meeting_name),
                    QijuApp.getCurrentUser().getDisplayName()));
            mEtSubject.setSelection(mEtSubject.getText().length());
            Calendar now = Calendar.getInstance();
            now.set(Calendar.MINUTE, 0);
            now.add(Calendar.HOUR_OF_DAY, 1);
            mMeetingDate = now.getTime();
            setStartTimeText();
            // New meetings default to a length of one hour and zero minutes.
            mDuration = new HourMinute(1, 0);
            setDurationText();
            mAttendeeList.add(new AttendeeInfo(QijuApp.getCurrentUser()));
            transferToHolder(mAttendeeList);
            mAttendeeAdapter.setMembers(mMembersHolderList);
        }

        // A no-repeat meeting has no series end, so the end-date row is hidden and mMeetingEndDate
        // is cleared.
        mDefaultRepeatTypeInfo = new MeetingRepeat();
        mDefaultRepeatTypeInfo.setRepeatType("noRepeat");
        mDefaultRepeatTypeInfo.setRemark(getResources().getString(R.string.qiju_meetings_repeat_type_norepeat));
        mDefaultRepeatTypeInfo.setLabel(getResources().getString(R.string.qiju_meetings_repeat_type_norepeat));
        mRepeatTypeInfo = mDefaultRepeatTypeInfo;
        setRepeatText(mRepeatTypeInfo.getRepeatTypeName());
        dismissEndTime();

        // Sets the create button to match the filled-in subject, start and duration.
        mBtnAdd.setEnabled(isParamsReady());
    }

    /**
     * Reads a JSON array of objects with "type" and "value". Type 0 becomes a user attendee with a
     * resolved name, type 1 stays a type 1 attendee, and any other type becomes type 2. If a
     * JSONException is thrown, the entries parsed before it are still returned.
     */
    private List<AttendeeInfo> parseOldAttendeesStr(String attendees) {
        List<AttendeeInfo> attendeeList = new ArrayList<AttendeeInfo>();
        try {
            JSONArray jsonArray = new JSONArray(attendees);
            if (jsonArray != null) {
                for (int i=0; i<jsonArray.length(); i++) {
                    JSONObject json = jsonArray.optJSONObject(i);
                    int type = json.optInt("type");
                    String value = json.optString("value");
                    AttendeeInfo info;
                    if (type == 0) {
                        // the current user and the initiator are already in the list
                        if (value.equals(String.valueOf(QijuApp.getCurrentUser().getUserId()))
                                || value.equals(String.valueOf(mOldMeetingInfo.getUid()))) {
                            continue;
                        }
                        info = new AttendeeInfo(value, 0);
                        info.setName(PeerNameUtils.resolvePeerNameFromString(value, null));
                    } else if (type == 1) {
                        info = new AttendeeInfo(value, 1);
                    } else {
                        info = new AttendeeInfo(value, 2);
                    }
                    attendeeList.add(info);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return attendeeList;
    }

    private void setStartTimeText() {
        if (mMeetingDate != null) {
            mTvStartTime.setText(TimeAndTextUtils.formatSmartDateTime(mMeetingDate));
        }
    }

    private void setDurationText() {
        if (mDuration != null) {
            // formatDuration is given whole seconds: one hour thirty minutes is 5,400,000 ms,
            // which is passed as 5400.
            mTvDuration.setText(TimeAndTextUtils.formatDuration(getContext(), mDuration.toMillis()/1000));
        }
    }

    private void setEndTimeText() {
        if (mMeetingEndDate != null) {
            mTvEndTime.setText(TimeAndTextUtils.formatSmartDate(mMeetingEndDate));
        }
    }

    /**
     * The label text comes from the caller, so the every-month label can include a formatted start
     * time; the guard needs a repeat option to be chosen first.
     */
    private void setRepeatText(String status) {
        if (mRepeatTypeInfo != null) {
            mTvRepeat.setText(status);
        }
    }

    private void dismissEndTime() {
        mTvEndTime.setVisibility(View.GONE);
        mRlEndTime.setVisibility(View.GONE);
        mSepEndTime.setVisibility(View.GONE);
        mMeetingEndDate = null;
    }

    /**
     * Sets the default series end one month after the start, at the same time of day. Calendar
     * clamps short months, so a start on the 31st with a one-month step lands on the last day of
     * the next month. mMeetingDate must be set before this is called.
     */
    private void showEndTime() {
        Calendar c = Calendar.getInstance();
        c.setTime(mMeetingDate);
        c.add(Calendar.MONTH, 1);
        mMeetingEndDate = new Date(c.getTimeInMillis());
        setEndTimeText();
        mTvEndTime.setVisibility(View.VISIBLE);
        mRlEndTime.setVisibility(View.VISIBLE);
        mSepEndTime.setVisibility(View.VISIBLE);
    }

    /**
     * The SMS row is hidden for repeating meetings, because reserveNormalMeeting only sends an SMS
     * when the repeat type is "noRepeat".
     */
    private void dismissSmsNotify() {
        mTvSmsNotify.setVisibility(View.GONE);
        mRlSmsNotify.setVisibility(View.GONE);
        mSepSmsNotify.setVisibility(View.GONE);
    }

    private void showSmsNotify() {
        mTvSmsNotify.setVisibility(View.VISIBLE);
        mRlSmsNotify.setVisibility(View.VISIBLE);
        mSepSmsNotify.setVisibility(View.VISIBLE);
    }

    /**
     * The add tile is always appended as the last row, so an empty attendee list still shows one
     * row, the add tile.
     */
    private void transferToHolder(List<AttendeeInfo> memberList) {
        mMembersHolderList.clear();
        if (memberList != null && memberList.size() != 0) {
            for (AttendeeInfo i : memberList) {
                mMembersHolderList.add(new MemberChange(i));
            }
            mMembersHolderList.add(new MemberChange("", R.mipmap.qiju_btn_member_add, MemberChange.ChangeType.ADD_TYPE));
        } else {
            mMembersHolderList.add(new MemberChange("", R.mipmap.qiju_btn_member_add, MemberChange.ChangeType.ADD_TYPE));
        }
    }

    /**
     * The create button needs a non-empty subject and a set start and duration; a zero duration
     * and a past start are rejected later, when the button is tapped.
     */
    private synchronized boolean isParamsReady() {
        return !(TextUtils.isEmpty(mEtSubject.getText().toString())
                   || mMeetingDate == null || mDuration == null);
    }

    @Override
    public void onClick(View view) {
        // The keyboard is hidden first so that pickers and popups are not covered by it.
        UIUtils.hideSoftInput(getContext());
        switch (view.getId()) {
            case R.id.rl_clear:
                // Clearing the text fires the text watcher, which empties the topic and disables
                // the create button.
                mEtSubject.setText("");
                break;
            case R.id.tv_start_time:
                selectStartTime();
                break;
            case R.id.tv_duration:
                selectDuration();
                break;
            case R.id.tv_repeat:
                initRepeatTypePop();
                break;
            case R.id.tv_repeat_end:
                selectEndTime();
                break;
            case R.id.btn_create_meeting:
                reserveNormalMeeting();
                break;
            default:
                break;
        }
    }

    private void selectStartTime() {
        // The picker opens on the chosen start, or on the next whole hour when none is set yet.
        Calendar now = Calendar.getInstance();
        if (mMeetingDate != null) {
            now.setTime(mMeetingDate);
        } else {
            now.set(Calendar.MINUTE, 0);
            now.add(Calendar.HOUR_OF_DAY, 1);
        }
        Date init = now.getTime();

        a_2 tp = new a_2(this.getContext(), new b_3() {
            @Override
            public void a(Date date, View v) {
                // A new start does not move an existing series end; isValidEndTime checks the pair
                // when the form is submitted.
                mMeetingDate = date;
                setStartTimeText();
                mBtnAdd.setEnabled(isParamsReady());
                // The every-month label is formatted from the start time, so it is rebuilt
                // whenever the start changes.
                if ("everyMonth".equalsIgnoreCase(mRepeatTypeInfo.getRepeatType())) {
                    mTvRepeat.setText(String.format(getResources().getString(R.string.qiju_meetings_repeat_type_repeat_everymonth_prefix),
                            TimeAndTextUtils.formatRepeatMonthly(mMeetingDate.getTime())));
                }
            }
        });
        tp.a(c_2.YEAR_MONTH_DAY_HOUR_MIN)
                .b("")
                .a(getContext().getResources().getString(R.string.ok))
                .c(getContext().getResources().getString(R.string.qiju_meetings_start_time_title))
                .b(true)
                .f(15)
                .a(true)
                .e(getContext().getResources().getColor(R.color.qiju_bg_black))
                .b(getContext().getResources().getColor(R.color.qiju_color_3aca77))
                .a(getContext().getResources().getColor(R.color.qiju_color_3aca77))
                .a(Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.YEAR)+5)
                .a(getContext().getResources().getString(R.string.qiju_time_short_year),
                        getContext().getResources().getString(R.string.qiju_time_short_month),
                        getContext().getResources().getString(R.string.qiju_time_short_day),
                        getContext().getResources().getString(R.string.qiju_time_short_hour),
                        getContext().getResources().getString(R.string.qiju_time_short_minute),
                        getContext().getResources().getString(R.string.qiju_time_short_second))
                .a(init)
                .d(getContext().getResources().getColor(R.color.qiju_white))
                .c(getContext().getResources().getColor(R.color.qiju_white))
                .a()
                .d();
    }

    private void selectDuration() {
        Calendar now = Calendar.getInstance();
        // The duration is loaded into the hour and minute fields of a Calendar so that the picker
        // opens on it, with a default of 1 hour 0 minutes.
        now.set(Calendar.HOUR_OF_DAY, mDuration != null ? mDuration.getHours() : 1);
        now.set(Calendar.MINUTE, mDuration != null ? mDuration.getMinutes(): 0);
        Date init = now.getTime();

        a_2 tp = new a_2(this.getContext(), new b_3() {
            @Override
            public void a(Date date, View v) {
                // Date.getHours and getMinutes give local clock values, so the hours are 0 to 23;
                // a pick of 0 hours and 0 minutes is kept here and rejected when the form is
                // submitted.
                mDuration = new HourMinute(date.getHours(), date.getMinutes());
                setDurationText();
                mBtnAdd.setEnabled(isParamsReady());
            }
        });
        tp.a(c_2.HOURS_MINS)
                .b("")
                .a(getContext().getResources().getString(R.string.ok))
                .c(getContext().getResources().getString(R.string.qiju_meetings_duration_title))
                .b(true)
                .f(15)
                .a(true)
                .e(getContext().getResources().getColor(R.color.qiju_bg_black))
                .b(getContext().getResources().getColor(R.color.qiju_color_3aca77))
                .a(getContext().getResources().getColor(R.color.qiju_color_3aca77))
                .d(getContext().getResources().getColor(R.color.qiju_white))
                .c(getContext().getResources().getColor(R.color.qiju_white))
                .a("", "", "", getContext().getResources().getString(R.string.qiju_time_hour),
                        getContext().getResources().getString(R.string.qiju_time_minute), "")
                .a(init)
                .a()
                .d();
    }

    private void selectEndTime() {
        Calendar now = Calendar.getInstance();
        // The picker opens on the current series end, or on the next whole hour when no end is
        // set.
        if (mMeetingEndDate != null) {
            now.setTime(mMeetingEndDate);
        } else {
            now.set(Calendar.MINUTE, 0);
            now.add(Calendar.HOUR_OF_DAY, 1);
        }
        Date init = now.getTime();

        a_2 tp = new a_2(this.getContext(), new b_3() {
            @Override
            public void a(Date date, View v) {
                // The chosen end is stored without checks; the range rules are applied by
                // isValidEndTime when the form is submitted.
                mMeetingEndDate = date;
                setEndTimeText();
            }
        });
        tp.a(c_2.YEAR_MONTH_DAY)
                .b("")
                .a(getContext().getResources().getString(R.string.ok))
                .c(getContext().getResources().getString(R.string.qiju_meetings_repeat_end_title))
                .b(true)
                .f(15)
                .a(true)
                .e(getContext().getResources().getColor(R.color.qiju_bg_black))
                .b(getContext().getResources().getColor(R.color.qiju_color_3aca77))
                .a(getContext().getResources().getColor(R.color.qiju_color_3aca77))
                .a(Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.YEAR)+5)
                .a(getContext().getResources().getString(R.string.qiju_time_short_year),
                        getContext().getResources().getString(R.string.qiju_time_short_month),
                        getContext().getResources().getString(R.string.qiju_time_short_day),
                        getContext().getResources().getString(R.string.qiju_time_short_hour),
                        getContext().getResources().getString(R.string.qiju_time_short_minute),
                        getContext().getResources().getString(R.string.qiju_time_short_second))
                .a(init)
                .d(getContext().getResources().getColor(R.color.qiju_white))
                .c(getContext().getResources().getColor(R.color.qiju_white))
                .a()
                .d();
    }

    private void selectRepeatType() {
        if (QijuApp.getRepeatTypes() == null || QijuApp.getRepeatTypes().isEmpty()) {
            mProgressDialog = BaseProgressDialog.show(getContext(), null, getContext().getResources().getString(R.string.qiju_hint_loading), false);
            ContactApi.fetchRepeatTypes(getActivity(), QijuApp.getCurrentUser().getUserId(), QijuApp.getCurrentUser().getToken(),
                    new UIUtils.UIResponseCallback2() {
                        @Override
                        public void uiCallback(Context c, Object response) {
                            List<MeetingRepeat> meetingRepeats = (List<MeetingRepeat>) response;
                            mProgressDialog.dismiss();
                            QijuApp.setRepeatTypes(meetingRepeats);
                            mRepeatTypeList.clear();
                            mRepeatTypeList.add(mDefaultRepeatTypeInfo);
                            mRepeatTypeList.addAll(meetingRepeats);
                            initRepeatTypePop();
                        }

                        @Override
                        public void uiCallbackError(Context c, String errorCode, String errorMsg) {
                            mProgressDialog.dismiss();
                            initRepeatTypePop();
                        }
                    });
        } else {
            if (mRepeatTypeList.isEmpty()) {
                mRepeatTypeList.clear();
                mRepeatTypeList.add(mDefaultRepeatTypeInfo);
                mRepeatTypeList.addAll(QijuApp.getRepeatTypes());
                initRepeatTypePop();
            }
        }
    }

    private void initRepeatTypePop() {
        // The options come from the repeat types cached in QijuApp, so popup indexes line up with
        // mRepeatTypeList.
        mRepeatTypeList.clear();
        mRepeatTypeList.addAll(QijuApp.getRepeatTypes());

        String[] reps = new String[mRepeatTypeList.size()];
        int current = 0;
        for (int j = 0; j < mRepeatTypeList.size(); j ++) {
            // Each option shows its type name, except "everyMonth", whose label is built from the
            // current start time.
            if (!"everyMonth".equalsIgnoreCase(mRepeatTypeList.get(j).getRepeatType())) {
                reps[j] = mRepeatTypeList.get(j).getRepeatTypeName();
            } else {
                reps[j] = String.format(getResources().getString(R.string.qiju_meetings_repeat_type_repeat_everymonth_prefix),
                                        TimeAndTextUtils.formatRepeatMonthly(mMeetingDate.getTime()));
            }
            // Preselects the option whose label matches the text now shown; when nothing matches,
            // the first option is used.
            if (reps[j].equalsIgnoreCase(mTvRepeat.getText().toString())) {
                current = j;
            }
        }
        RepeatTypePopup popup = new RepeatTypePopup(getContext(), reps, current, new RepeatTypePopup.RepeatTypeListener() {
            @Override
            public void onRepeatTypeSelected(Context c, int option) {
                // the first option means no repeat
                if (option > 0) {
                    showEndTime();
                    dismissSmsNotify();
                } else {
                    dismissEndTime();
                    showSmsNotify();
                }
                // The option index selects both the stored repeat option and the label shown in
                // the repeat row.
                mRepeatTypeInfo = mRepeatTypeList.get(option);
                setRepeatText(reps[option]);
            }
        });
        popup.showAtLocation(getView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }
    private void reserveNormalMeeting() {
        // The three checks run in order, and each shows its own toast and stops the submit: the
        // duration must be non-zero, the start must not be before the moment of the tap, and any
        // series end must pass isValidEndTime.
        if (mDuration.isZero()) {
            ToastManager.show(getContext().getResources().getString(R.string.qiju_meetings_duration_err), Toast.LENGTH_SHORT);
            return;
        }

        if (mMeetingDate.before(new Date())) {
            ToastManager.show(getContext().getResources().getString(R.string.qiju_meetings_start_time_err), Toast.LENGTH_SHORT);
            return;
        }

        if (mMeetingEndDate != null) {
            if (!isValidEndTime()) {
                ToastManager.show(getContext().getResources().getString(R.string.qiju_meetings_end_time_err), Toast.LENGTH_SHORT);
                return;
            }
        }

        JSONArray jsonArray = new JSONArray();
        try {
            if (mAttendeeList != null && mAttendeeList.size()>0) {
                for (AttendeeInfo info : mAttendeeList) {
                    // The current user is left out of the attendee payload, with attendees matched
                    // on contact user id.
                    if (info.getContact().getUserId() == QijuApp.getCurrentUser().getUserId()) {
                        continue;
                    }
                    JSONObject json = new JSONObject();
                    if (info.getType() == 0) {
                        // a contact without a user id is sent like a phone attendee
                        if (info.getContact().getUserId() == -1) {
                            json.put("type", 1);
                        } else {
                            json.put("type", 0);
                        }
                        json.put("value", info.getValue());
                    } else if (info.getType() == 1) {
                        json.put("type", 1);
                        json.put("value", info.getValue());
                    } else if (info.getType() == 2) {
                        json.put("type", 2);
                        json.put("value", info.getValue());
                    }
                    jsonArray.put(json);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The end is the start plus the duration, so a 15:00 start with 1 h 30 min becomes an end
        // at 16:30 in epoch milliseconds. A repeat end of -1 means there is no series end.
        mMeetingInfo.setUid(QijuApp.getCurrentUser().getUserId());
        mMeetingInfo.setInitiator(QijuApp.getCurrentUser().getUserId());
        mMeetingInfo.setStartTime(mMeetingDate.getTime());
        mMeetingInfo.setEndTime(mMeetingDate.getTime() + mDuration.toMillis());
        mMeetingInfo.setRepeatEndTime(mMeetingEndDate != null ? mMeetingEndDate.getTime() : -1);
        // 1 asks for an SMS, sent only for a non-repeating meeting with the toggle on; every other
        // case sends 0.
        int sendMessage = ("noRepeat".equals(mRepeatTypeInfo.getRepeatType()) && bSmsNotifyOn) ? 1 : 0;

        mProgressDialog = BaseProgressDialog.show(getContext(), null, getContext().getResources().getString(R.string.qiju_hint_loading), false);
        ContactApi.bookMeeting(getContext(), QijuApp.getCurrentUser().getUserId(), QijuApp.getCurrentUser().getToken(), mMeetingInfo.getStartTime(), mMeetingInfo.getEndTime(),
                "0", "0", mMeetingInfo.getTopic(), jsonArray, mMeetingInfo.getRepeatEndTime(), mRepeatTypeInfo.getRepeatType(),
                sendMessage, new UIUtils.UIResponseCallback2() {
            @Override
            public void uiCallback(Context c, Object response) {
                List<BookedMeeting> data = (List<BookedMeeting>) response;
                // An empty success response only closes the progress dialog, and the listener is
                // not told.
                if (data == null || data.isEmpty()) {
                    if (mProgressDialog !=null) mProgressDialog.dismiss();
                    return;
                }
                // The first returned meeting becomes the result shown to the listener, with a
                // local creation time; all returned meetings are saved before any calendar insert.
                mMeetingInfo = data.get(0);
                mMeetingInfo.setCreateTime(System.currentTimeMillis());
                MeetingEventDao.saveAll(data);
                // When calendar writing is enabled and allowed, addToSystemCalendar takes over
                // closing the dialog and notifying the listener, so this path returns early.
                if (bAddToCalendar && bCalendarPermission) {
                    addToSystemCalendar(data);
                    return;
                }

                if (mProgressDialog !=null) mProgressDialog.dismiss();
                if (mListener != null) {
                    mListener.onCreateSuccess(mMeetingInfo, 1);
                }
            }

            @Override
            public void uiCallbackError(Context c, String errorCode, String errorMsg) {
                if (mProgressDialog !=null) mProgressDialog.dismiss();
                if (mListener != null) {
                    // The server error code is turned into a message before it is passed to the
                    // host.
                    mListener.onCreateFailure(ErrorMessages.getErrorMessage(errorCode));
                }
            }
        });
    }

    /**
     * A series end before the start is rejected, and an end after the computed limit is rejected
     * too.
     */
    private boolean isValidEndTime() {
        if (mMeetingEndDate.before(mMeetingDate)) {
            return false;
        }
        // the repeat end may lie at most twelve months after the start
        Calendar planStart = Calendar.getInstance();
        planStart.setTime(mMeetingDate);
        Calendar planEnd = Calendar.getInstance();
        // planEnd starts from the current clock and only its year, month and day are replaced, so
        // its time of day stays the time of the check. Month index plus 12 is normalized by the
        // lenient Calendar: month index 2 becomes 14, which rolls to index 2 of the next year on
        // the same day.
        planEnd.set(planStart.get(Calendar.YEAR), planStart.get(Calendar.MONTH) + 12, planStart.get(Calendar.DAY_OF_MONTH));
        LogUtil.logDebug("ScheduledConferenceFragment", "isValidEndTime start = " +planStart.getTimeInMillis()+ ", end = " +planEnd.getTimeInMillis());
        return planEnd.getTimeInMillis() >= mMeetingEndDate.getTime();
    }

    private void addToSystemCalendar(final List<BookedMeeting> meetings) {
        CalendarUtils.insertEvents(getContext(), meetings, new CalendarUtils.CalendarCallback<List<Long>>() {
            @Override
            public void onSuccess(List<Long> eventIds) {
                if (mProgressDialog !=null) mProgressDialog.dismiss();
                // Event ids are matched to meetings by list position, so the insert must return
                // one id per meeting in the same order; the result meeting takes the first id.
                mMeetingInfo.setCalEventId(eventIds.get(0));
                for (int i = 0; i < meetings.size(); i++) {
                    meetings.get(i).setCalEventId(eventIds.get(i));
                }
                // The meetings are saved again so that the stored copies carry their calendar
                // event ids.
                MeetingEventDao.saveAll(meetings);
                ToastManager.show(getContext().getResources().getString(R.string.qiju_meetings_insert_calendar_success), Toast.LENGTH_SHORT);
                if (mListener != null) {
                    mListener.onCreateSuccess(mMeetingInfo, 1);
                }

            }

            @Override
            public void onError(String error) {
                // A failed calendar insert still reports success, because the meeting was already
                // booked and saved.
                if (mProgressDialog !=null) mProgressDialog.dismiss();
                if (mListener != null) {
                    mListener.onCreateSuccess(mMeetingInfo, 1);
                }
            }

        });
    }

    private void showSelectSourceDialog() {
        String[] options = {
                getContext().getResources().getString(R.string.qiju_meetings_select_attendee),
                getContext().getResources().getString(R.string.qiju_meetings_input_phone_email)
        };
        SourceSelectPopup popup = new SourceSelectPopup(getContext(), options, new SourceSelectPopup.SourceSelectListener() {
            @Override
            public void onSourceSelected(Context c, int index) {
                // Option 0 opens the contact picker and option 1 opens phone or email input,
                // matching the order of the options array.
                switch (index) {
                    case 0:
                        jumpToSelectActivity();
                        break;
                    case 1:
                        jumpToInputActivity();
                        break;
                    default:
                        break;
                }
            }
        });
        popup.showAtLocation(getView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    private void jumpToSelectActivity() {
        // The shared selection is rebuilt from the current attendees, leaving out the current
        // user, so the picker opens with them already selected.
        AttendeeManager.getInstance().clearSelected();
        for (AttendeeInfo i : mAttendeeList) {
            if (i.getType() == 0 && i.getContact().getUserId() != QijuApp.getCurrentUser().getUserId()) {
                // A contact without a user id (-1) is passed as it is, while contacts with a user
                // id are looked up again by id.
                if (i.getContact().getUserId() == -1) {
                    AttendeeManager.getInstance().addSelected(i.getContact());
                } else {
                    AttendeeManager.getInstance().addSelected(PeerNameUtils.getContact(i.getContact().getUserId()));
                }
            } else if (i.getContact().getUserId() != QijuApp.getCurrentUser().getUserId()) {
                AttendeeManager.getInstance().addSelected(i.getContact());
            }

        }

        Intent intent = new Intent(getContext(), SelectMemberActivity.class);
        // The picker type depends on whether the current user has an app id, giving 102 with one
        // and 103 when it is -1.
        if (QijuApp.getCurrentUser().getAppId() != -1) {
            intent.putExtra("selectMemberType", 102);
        } else {
            intent.putExtra("selectMemberType", 103);
        }
        intent.putExtra("selectMemberActivityType", 200);
        // Request code 0 is the one handled as a contact selection in onActivityResult.
        startActivityForResult(intent, 0);
    }

    private void jumpToInputActivity() {
        Intent intent = new Intent(getContext(), PhoneEmailInputActivity.class);
        // Request code 1 is the one handled as a single phone or email attendee in
        // onActivityResult.
        startActivityForResult(intent, 1);
    }
}
