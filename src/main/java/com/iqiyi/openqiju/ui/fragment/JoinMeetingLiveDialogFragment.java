/*
 * Shows a full-screen, bottom-anchored dialog that takes a six-character live id and opens the
 * matching live stream. Every edit clears the error line. A trimmed length of exactly six starts
 * ContactApi.getLiveInfo. On success it fetches the returned URL, rewrites its "l" field into an
 * rtmp address, resolves the peer's display name, starts MeetingPadActivity and dismisses itself.
 * Errors from the live-info call are shown in mTvErr. A null LiveInfo closes the dialog. A failed
 * second request or a bad "l" value leaves the dialog open. The keyboard is shown in onResume and
 * hidden in onStop.
 */
package com.iqiyi.openqiju.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.api.ContactApi;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.http.request.RequestCanceller;
import com.iqiyi.openqiju.listener.PeerNameUpdateListener;
import com.iqiyi.openqiju.model.LiveInfo;
import com.iqiyi.openqiju.ui.activity.MeetingPadActivity;
import com.iqiyi.openqiju.ui.widget.MeetingLiveIdInputView;
import com.iqiyi.openqiju.utils.LogUtil;
import com.iqiyi.openqiju.utils.PeerNameUtils;
import com.iqiyi.openqiju.utils.UIUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 观看直播
 */
public class JoinMeetingLiveDialogFragment extends DialogFragment {
    private static final String TAG = "JoinMeetingLiveDialogFragment";

    private MeetingLiveIdInputView mLiveIdInputView;
    private TextView mTvErr;

    private TextWatcher mTextWatcherLiveId = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The error line is cleared on every change, before any new lookup, so a stale message
            // never sits next to a fresh id.
            resetErr();
            // Fires on every change that leaves six trimmed characters, so retyping a character at
            // length six sends the request again; any other length sends nothing.
            if (mLiveIdInputView.getText().toString().trim().length() == 6) {
                watchMeetingLive(mLiveIdInputView.getText().toString().trim());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_join_meeting_live, container, false);

        // A click on the root view, meaning the area around the content, closes the dialog.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JoinMeetingLiveDialogFragment.this.dismiss();
            }
        });

        initView(view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // getDialog() or its window can be null here. That case is swallowed, the window keeps its
        // default layout, and the keyboard request below still runs.
        try {
            Window window = getDialog().getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            // Width and height are set to the full screen size, and the background is made
            // transparent, so the layout itself decides what is drawn; gravity pins it to the
            // bottom.
            lp.width = UIUtils.getScreenSize(getContext()).x;
            lp.height = UIUtils.getScreenSize(getContext()).y;
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setAttributes(lp);
            window.setGravity(Gravity.BOTTOM);
            // ADJUST_PAN pans the window instead of resizing it when the keyboard opens.
            // STATE_HIDDEN starts the keyboard hidden until showSoftInput below opens it
            // explicitly.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        } catch (NullPointerException e) {
            // do nth
        }

        // show keyboard
        UIUtils.showSoftInput(getContext(), mLiveIdInputView);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Hides the keyboard whenever the fragment stops, so it does not stay up after the dialog
        // leaves the screen.
        UIUtils.hideSoftInput(getContext());
    }

    private void initView(View view) {
        mLiveIdInputView = (MeetingLiveIdInputView) view.findViewById(R.id.live_id_input_view);
        // The 6 dp gap between input boxes is converted to pixels for the current screen density.
        mLiveIdInputView.setRectInterval(UIUtils.dip2px(getContext(), 6));

        mTvErr = (TextView) view.findViewById(R.id.tv_err);

        // The watcher is attached last because resetErr needs mTvErr to be assigned already.
        mLiveIdInputView.addTextChangedListener(mTextWatcherLiveId);
    }

    private void resetErr() {
        mTvErr.setText("");
    }

    private void watchMeetingLive(String liveId) {
        ContactApi.getLiveInfo(getContext(), QijuApp.getCurrentUser().getUserId(),
                QijuApp.getCurrentUser().getToken(), liveId, null, 1, new UIUtils.UIResponseCallback2() {
                    @Override
                    public void uiCallback(final Context context, Object obj) {
                        handleLiveInfo(context, (LiveInfo) obj);
                    }

                    // First stage of a two-request chain: the LiveInfo URL is fetched, and its
                    // JSON response supplies the stream address.
                    public void handleLiveInfo(final Context context, final LiveInfo liveInfo) {
                        if (liveInfo != null) {
                            String url = liveInfo.getUrl();
                            LogUtil.i(TAG, "[HTTP] getRtmpUrl, URL:" + url);
                            // This request is tagged "getRtmpUrl". When success is false nothing
                            // happens, and the dialog stays open with no error shown.
                            RequestCanceller.request(context, url, "getRtmpUrl", new RequestCanceller.ResponseCallback2() {
                                @Override
                                public void onResponse(String response, boolean success) {
                                    if (success) {
                                        try {
                                            String rtmp = new JSONObject(response).optString("l");

                                            // Keeps "rtmp" plus everything from index 4 up to, but
                                            // not including, ".flv". For example, a value "http:"
                                            // + rest + ".flv" becomes "rtmp:" + rest. The value
                                            // must contain ".flv" at index 4 or later; otherwise
                                            // substring throws, and that is caught below.
                                            final String flvUrl = "rtmp" + rtmp.substring(4, rtmp.indexOf(".flv"));
                                            // The activity starts only after the peer name
                                            // arrives, and the dialog is dismissed right after
                                            // startActivity.
                                            PeerNameUtils.resolvePeerName(liveInfo.getPeerId(), new PeerNameUpdateListener() {
                                                @Override
                                                public void onPeerNameUpdate(String peerName) {
                                                    Intent intent = new Intent(getContext(), MeetingPadActivity.class);
                                                    intent.putExtra("usage", 50003);
                                                    intent.putExtra("url", flvUrl);
                                                    intent.putExtra("title", String.format(getString(R.string.qiju_hint_watch_live_title),
                                                            peerName));
                                                    startActivity(intent);
                                                    // finish
                                                    JoinMeetingLiveDialogFragment.this.dismiss();
                                                }
                                            });
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        } catch (StringIndexOutOfBoundsException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                        } else {
                            LogUtil.e(TAG, "获取拉流地址失败");
                            JoinMeetingLiveDialogFragment.this.dismiss();
                        }
                    }

                    @Override
                    public void uiCallbackError(Context context, String errno, String msg) {
                        // errno is tested in a fixed order. Any code starting with "5" shares one
                        // message. Codes 303 and 305 insert msg into their format strings, 304
                        // shows fixed text, and any other code shows msg as received.
                        if ("NETWORK001".equals(errno)) {
                            JoinMeetingLiveDialogFragment.this.mTvErr.setText(getString(R.string.qiju_hint_network_error));
                        } else if ("303".equals(errno)) {
                            JoinMeetingLiveDialogFragment.this.mTvErr.setText(String.format(context.getString(R.string.errno_303), msg));
                        } else if (errno.startsWith("5")) {
                            JoinMeetingLiveDialogFragment.this.mTvErr.setText(context.getString(R.string.errno_start_with_5));
                        } else if ("305".equals(errno)) {
                            JoinMeetingLiveDialogFragment.this.mTvErr.setText(String.format(context.getString(R.string.errno_305), msg));
                        } else if ("304".equals(errno)) {
                            JoinMeetingLiveDialogFragment.this.mTvErr.setText(context.getString(R.string.errno_304));
                        } else {
                            JoinMeetingLiveDialogFragment.this.mTvErr.setText(msg);
                        }
                    }
                });
    }
}
