/*
 * Lets the user type a session id on a custom KeyboardPassword and join the matching room. The
 * keyboard's confirm action checks the input and the mIsJoining guard, then getConferenceId
 * queries the record detail through HydraApiProvider. On success the returned conference id is
 * parsed on the UI thread and the room is joined through ShareUtils, either with a password and
 * name or with the typed text. mIsJoining is cleared one second after a join attempt is started,
 * or at once on a query error, so confirms in between are ignored. The menu button opens
 * CaptureActivity, and the back button finishes.
 */
package com.iqiyi.openqiju.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.renvaza.api.ConferenceCallback;
import com.renvaza.c.ConferenceInfo;
import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.errors.ErrorMessages;
import com.iqiyi.openqiju.listener.GeneralActionCallback;
import com.iqiyi.openqiju.manager.HydraApiProvider;
import com.iqiyi.openqiju.ui.activity.base.BaseActivity;
import com.iqiyi.openqiju.ui.dialog.BaseProgressDialog;
import com.iqiyi.openqiju.ui.widget.KeyboardPassword;
import com.iqiyi.openqiju.ui.widget.toast.ToastManager;
import com.iqiyi.openqiju.utils.LogUtil;
import com.iqiyi.openqiju.utils.ShareUtils;

import java.util.Timer;
import java.util.TimerTask;

public class JoinRoomActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "JoinRoomActivity";
    private String mPassword = "";
    private TextView mErr;
    private Context mContext;
    private BaseProgressDialog mProgressDialog;
    /**
     * Set when a query starts, and checked in onConfirm so a second confirm cannot start an
     * overlapping join.
     */
    private boolean mIsJoining = false;

    private KeyboardPassword mKeyboard;
    private TextView mTvSessionId;

    /**
     * Switches the session field between its states. Any text removes the hint and uses 24dip; an
     * empty field restores the hint and uses 18dip.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.length() > 0) {
                mTvSessionId.setHint("");
                mTvSessionId.setTextSize(TypedValue.COMPLEX_UNIT_DIP , 24);
            } else {
                mTvSessionId.setHint(getString(R.string.videochat_input_call_password));
                mTvSessionId.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frag_join_room);
        initViews();
        // mContext is only read inside the query callbacks, which can run only after a confirm, so
        // setting it after initViews is enough.
        mContext = JoinRoomActivity.this;
    }

    @Override
    public void onClick(View view) {
        int vId = view.getId();
        if (vId == R.id.tv_back) {
            finish();
        } else if (vId == R.id.tv_menu) {
            startActivity(new Intent(JoinRoomActivity.this, CaptureActivity.class));
        }
    }

    /**
     * Shows a loading dialog and queries the record detail for the typed session id. Both the
     * success and the error callback do their UI work through runOnUiThread, and both dismiss the
     * dialog.
     */
    private void getConferenceId() {
        mProgressDialog = BaseProgressDialog.show(this, null,
                getString(R.string.qiju_hint_loading_room_info), false);

        HydraApiProvider.getInstance().queryRecordDetail(mTvSessionId.getText().toString(),
                new ConferenceCallback<ConferenceInfo>() {
                    @Override
                    public void onSuccess(ConferenceInfo conferenceInfo) {
                        final String conferenceId = conferenceInfo.getConferenceId();
                        String mediaType = conferenceInfo.getMediaType();
                        boolean audioOnly = "audio".equalsIgnoreCase(mediaType);
                        LogUtil.logInfo(JoinRoomActivity.TAG, "conference id : " + conferenceId + ", media type : " + mediaType);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mProgressDialog != null) {
                                    mProgressDialog.dismiss();
                                }
                                // The conference id is split as "callId:password#name". For
                                // example, "123:abc#Room" gives callId "123", password "abc" and
                                // name "Room". Two parts around ':' without exactly one '#' in the
                                // second part gives the session id error toast. Any other part
                                // count, such as a plain "123", joins with params[0] and the typed
                                // text.
                                String[] params = conferenceId.split(":");
                                if (params.length == 2) {
                                    String callId = params[0];
                                    String secondPart = params[1];
                                    String[] second = secondPart.split("#");
                                    if (second.length == 2) {
                                        String password = second[0];
                                        String name = second[1];
                                        ShareUtils.joinRoomWithPassword(mContext, callId, password, name,
                                                0, new GeneralActionCallback() {
                                                    @Override
                                                    public void onSuccess(Object object) {
                                                        // The success object is cast to Boolean before it
                                                        // reaches onJoinResult.
                                                        onJoinResult((Boolean) object);
                                                    }

                                                    @Override
                                                    public void onFailure(String errorMsg) {
                                                        ToastManager.show(errorMsg, Toast.LENGTH_SHORT);
                                                    }

                                                    public void onJoinResult(Boolean result) {
                                                    }
                                                });
                                    } else {
                                        ToastManager.show(getString(R.string.join_room_session_id_error),
                                                Toast.LENGTH_SHORT);
                                    }
                                } else {
                                    String callId = params[0];
                                    ShareUtils.joinRoom(mContext, callId, mTvSessionId.getText().toString(),
                                            0, new GeneralActionCallback() {

                                                public void onJoinResult(Boolean result) {
                                                }

                                                @Override
                                                public void onSuccess(Object object) {
                                                    onJoinResult((Boolean) object);
                                                }

                                                @Override
                                                public void onFailure(String errorMsg) {
                                                    ToastManager.show(errorMsg, Toast.LENGTH_SHORT);
                                                }
                                            });
                                }
                                // The guard is released 1000 ms later whatever the join outcome,
                                // including the session id error branch. Handler() binds to the
                                // main looper here because this code runs inside runOnUiThread.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mIsJoining = false;
                                    }
                                }, 1000);
                            }
                        });
                    }

                    @Override
                    public void onError(final String err) {
                        LogUtil.logWarn(JoinRoomActivity.TAG, "Get conference id error : " + err);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mProgressDialog != null) {
                                    mProgressDialog.dismiss();
                                }
                                // map the error codes to messages here
                                String toast="";
                                // Error codes "218" and "222" get their own messages, and every
                                // other code is looked up through ErrorMessages.getErrorMessage.
                                if ("218".equals(err)) {
                                    toast = getString(R.string.join_room_session_id_error);
                                } else if ("222".equals(err)) {
                                    toast = getString(R.string.join_room_session_id_no_permission);
                                } else {
                                    toast = ErrorMessages.getErrorMessage(err);
                                }
                                ToastManager.show(toast, Toast.LENGTH_SHORT);
                                // On a query error the guard is cleared immediately, unlike the
                                // delayed release on success.
                                mIsJoining = false;
                            }
                        });
                    }
                });
    }

    private void initViews() {
        TextView mTvTitle = findViewById(R.id.tv_title);
        TextView mTvMenu = findViewById(R.id.tv_menu);
        TextView mTvBack = findViewById(R.id.tv_back);
        mTvTitle.setText(getResources().getString(R.string.qiju_hint_join_room));
        mTvMenu.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.qiju_scan), null, null, null);

        mTvBack.setOnClickListener(this);
        mTvMenu.setEnabled(true);
        mTvMenu.setOnClickListener(this);

        mTvSessionId = (TextView)findViewById(R.id.et_join_room);

        mKeyboard = (KeyboardPassword) findViewById(R.id.keyboard);
        mErr = (TextView) findViewById(R.id.tv_join_room_err);

        mTvSessionId.addTextChangedListener(mTextWatcher);

        // The keyboard writes its keys into mTvSessionId, which in turn fires mTextWatcher.
        mKeyboard.setTextView(mTvSessionId);
        mKeyboard.setOnKeyClickListener(new KeyboardPassword.OnKeyClickListener() {
            @Override
            public void onConfirm() {
                // An empty field or a join already in progress makes confirm do nothing.
                if (TextUtils.isEmpty(mTvSessionId.getText()) || mIsJoining) {
                    return;
                }
                mIsJoining = true;
                // Any earlier error text is cleared before the new query starts.
                mErr.setText("");
                getConferenceId();
            }
        });
    }

    /**
     * After a 100 ms Timer delay, posts back to the UI thread to make the session field focusable,
     * give it focus and show the soft keyboard for it.
     */
    public void showSoft() {
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mTvSessionId.setFocusable(true);
                        mTvSessionId.setFocusableInTouchMode(true);
                        mTvSessionId.requestFocus();
                        InputMethodManager imm = (InputMethodManager) mTvSessionId.getContext().getSystemService(INPUT_METHOD_SERVICE);
                        imm.showSoftInput(mTvSessionId, 0);
                    }
                });
            }
        }, 100);
    }
}
