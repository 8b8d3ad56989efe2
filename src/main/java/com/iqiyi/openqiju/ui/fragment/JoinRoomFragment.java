/*
 * A screen for joining a conference by typing a room id. The typed id goes to
 * RTCConferenceManager.getConferenceID, and both of its callbacks hop to the UI thread before
 * touching views. On success the returned id is split, and GroupVideoChatActivity is started
 * either as a plain join or as a transfer carrying two invitee uids. On failure the field shakes
 * and a toast is shown. A TextWatcher keeps the clear control's visibility and the field's
 * background in step with whether the field has text.
 */
package com.iqiyi.openqiju.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.iqiyi.hydra.api.RTCConferenceManager;
import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.sharedpreference.PrefUtils;
import com.iqiyi.openqiju.ui.activity.GroupVideoChatActivity;
import com.iqiyi.openqiju.ui.widget.toast.ToastManager;
import com.iqiyi.openqiju.utils.LogUtil;

import java.util.ArrayList;

public class JoinRoomFragment extends Fragment implements View.OnClickListener{

    private static final String TAG = "JoinRoomFragment";

    /**
     * Holds the room id the user types, and its background switches between the normal and error
     * images.
     */
    private EditText  mRoomId;
    private Button mBtnJoin;
    /**
     * Clear control that is visible only while the field has text; the watcher and initViews keep
     * it that way.
     */
    private RelativeLayout mRlCancel;
    /**
     * Shown in place of the join button while a lookup is in flight, and hidden again by either
     * callback.
     */
    private ProgressBar mProgress;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.frag_join_room, container, false);
        // The views must be bound here, before the view is returned, because onClick, the watcher
        // and showSoft all read these fields.
        initViews(rootView);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        // Only the clear control and the join button register this listener, so these two ids are
        // the only cases.
        switch (v.getId()){
            case R.id.rl_cancel_content:
                // Emptying the text also fires the watcher, which hides the clear control and
                // resets the background; setting the background here as well makes the reset not
                // depend on the watcher.
                mRoomId.setText("");
                mRoomId.setBackgroundResource(R.mipmap.qiju_search_bar_bg);
                break;
            case R.id.btn_join:
                // An empty field does nothing. Text made only of spaces is not empty and is still
                // sent.
                if(!"".equals(mRoomId.getText().toString())) {
                    // Hiding the button stops a second tap from starting another lookup while one
                    // is pending. Both callbacks make it visible again.
                    mBtnJoin.setVisibility(View.INVISIBLE);
                    mProgress.setVisibility(View.VISIBLE);
                    RTCConferenceManager.getConferenceID(getContext(), mRoomId.getText().toString(),
                            new RTCConferenceManager.UIResponseCallback<String>() {
                                @Override
                                public void uiCallback(final Context context, final String conferenceId) {
                                    LogUtil.logDebug(TAG,"Get conference id : " + conferenceId);
                                    ((Activity)context).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // getContext() and startActivity need the fragment to
                                            // be attached; without this check they would act on a
                                            // detached fragment.
                                            if (!isAdded()) {
                                                return;   // the screen was left while the request ran
                                            }
                                            mBtnJoin.setVisibility(View.VISIBLE);
                                            mProgress.setVisibility(View.GONE);
                                            // The id decides the branch. "123:45#67" splits into
                                            // two parts, so the else branch opens room "123" with
                                            // invitees "45" and "67". "123" gives one part and
                                            // takes the plain-join branch with room "123". "a:b:c"
                                            // gives three parts and also plain-joins, using room
                                            // "a".
                                            String[] ss = conferenceId.split(":");
                                            if(ss.length != 2) {
                                                String roomId = conferenceId.split(":")[0];
                                                Intent intent = new Intent(getContext(), GroupVideoChatActivity.class);
                                                // NEW_TASK is added as a flag on the intent before
                                                // it is passed to the fragment's startActivity.
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                intent.putExtra("groupId", "qijuProGroup");
                                                intent.putExtra("creator", String.valueOf(PrefUtils.getUid(getContext())));
                                                intent.putExtra("roomId", roomId);
                                                intent.putExtra("invited", false);
                                                intent.putExtra("needCreate", false);
                                                intent.putExtra("transfered", false);
                                                intent.putExtra("passThrough", false);
                                                // Plain-join flags: join is true and
                                                // transfered/passThrough are false, and no invite
                                                // list is attached.
                                                intent.putExtra("join", true);
                                                startActivity(intent);
                                            } else {
                                                String roomId = conferenceId.split(":")[0];
                                                // The part after the colon must contain a "#", and
                                                // its two halves become the two uids to invite.
                                                String uid1 = conferenceId.split(":")[1].split("#")[0];
                                                String uid2 = conferenceId.split(":")[1].split("#")[1];
                                                ArrayList<String> inviteMembers = new ArrayList<>();
                                                inviteMembers.add(uid1);
                                                inviteMembers.add(uid2);
                                                Intent intent = new Intent(getContext(),
                                                        GroupVideoChatActivity.class);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                intent.putStringArrayListExtra("inviteMembers", inviteMembers);
                                                intent.putExtra("groupId", "qijuProGroup");
                                                intent.putExtra("creator", String.valueOf(
                                                        PrefUtils.getUid(getContext())));
                                                intent.putExtra("roomId", roomId);
                                                intent.putExtra("invited", false);
                                                intent.putExtra("needCreate", false);
                                                // Transfer flags are the reverse of the plain-join
                                                // branch: transfered and passThrough are true and
                                                // join is false.
                                                intent.putExtra("transfered", true);
                                                intent.putExtra("passThrough", true);
                                                intent.putExtra("join", false);
                                                startActivity(intent);
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void uiCallbackError(final Context context, String errorMsg) {
                                    LogUtil.logError(TAG,"Get conference id error : " + errorMsg);
                                    ((Activity)context).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!isAdded()) {
                                                return;   // the screen was left while the request ran
                                            }
                                            mBtnJoin.setVisibility(View.VISIBLE);
                                            mProgress.setVisibility(View.GONE);
                                            // One animation instance drives both the field and the
                                            // clear control, so they shake together. The error
                                            // background stays until the field is cleared or
                                            // emptied.
                                            Animation shakeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
                                            mRoomId.setBackgroundResource(R.mipmap.qiju_search_bar_bg_err);
                                            mRoomId.startAnimation(shakeAnimation);
                                            mRlCancel.startAnimation(shakeAnimation);
                                            ToastManager.show(context.getResources().getString(
                                                    R.string.join_room_session_id_error), ToastManager.LENGTH_SHORT);
                                        }
                                    });
                                }
                            });
                }
                break;
        }
    }

    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Any text shows the clear control. Reaching empty, by typing or by clearing, hides it
            // and drops the error background.
            if (s.length() > 0) {
                mRlCancel.setVisibility(View.VISIBLE);
            } else {
                mRlCancel.setVisibility(View.GONE);
                mRoomId.setBackgroundResource(R.mipmap.qiju_search_bar_bg);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private void initViews(View rootView) {
        mRoomId = (EditText) rootView.findViewById(R.id.et_room_id);
        mRlCancel = (RelativeLayout) rootView.findViewById(R.id.rl_cancel_content);
        // btnJoin and mBtnJoin look up the same id, so the click listener set on btnJoin serves
        // the button that mBtnJoin shows and hides.
        Button btnJoin = (Button) rootView.findViewById(R.id.btn_join);
        mProgress = (ProgressBar) rootView.findViewById(R.id.progressbar);
        mBtnJoin = (Button) rootView.findViewById(R.id.btn_join);

        mRoomId.addTextChangedListener(mTextWatcher);
        mRlCancel.setOnClickListener(this);
        // Starts hidden because the field starts empty; the watcher only reacts once the text
        // changes.
        mRlCancel.setVisibility(View.GONE);
        btnJoin.setOnClickListener(this);
    }
    /**
     * Focuses the room field and opens the keyboard for it after a 100 ms delay. The field is made
     * focusable in touch mode first, because requestFocus succeeds only on a focusable view and
     * showSoftInput acts on the focused view.
     */
    public void showSoft(){
        mRoomId.postDelayed(new Runnable() {
            @Override
            public void run() {
                mRoomId.setFocusable(true);
                mRoomId.setFocusableInTouchMode(true);
                mRoomId.requestFocus();
                InputMethodManager imm = (InputMethodManager)
                        mRoomId.getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mRoomId, 0);
            }
        },100);
    }
}
