/*
 * Implements the conference library's ConferenceApi by turning its call start, call cancel and
 * record query requests into ContactApi requests. Each operation first checks its id arguments and
 * the signed-in user's auth cookie. If any of them is empty it reports "HYDRA_PARAM001" through
 * the callback and returns before any request is made. Otherwise the request carries the app id,
 * user id and cookie read from QijuApp. Server errors pass the server's error code through
 * unchanged, and a null parsed result becomes "HYDRA_JSON001". The single instance is itself the
 * api returned by getApi, which SignalChannelManager puts into RtcConfig.
 */
package com.iqiyi.openqiju.manager;

import android.content.Context;
import android.text.TextUtils;

import com.renvaza.api.ConferenceApi;
import com.renvaza.api.ConferenceCallback;
import com.renvaza.c.ConferenceInfo;
import com.renvaza.c.SessionInfo;
import com.iqiyi.openqiju.api.ContactApi;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.utils.UIUtils;

public class HydraApiProvider implements ConferenceApi {
    private static volatile HydraApiProvider instance;
    private ConferenceApi api;

    /**
     * api points back at this object, so getApi hands out the provider itself, seen only through
     * the interface.
     */
    private HydraApiProvider() {
        api = this;
    }

    /**
     * synchronized makes the lazy creation happen once, even when several threads ask for the
     * first time at the same moment.
     */
    public static synchronized HydraApiProvider getInstance() {
        if (instance == null) {
            instance = new HydraApiProvider();
        }
        return instance;
    }

    public ConferenceApi getApi() {
        return api;
    }

    /**
     * The two startCall overloads differ only in whether explicit caller and callee ids go with
     * the request; both end in ContactApi.startCall.
     */
    @Override
    public void startCall(String targetId, boolean equal, String pushTo, ConferenceCallback<SessionInfo> callback) {
        startCallWithFlag(targetId, equal, pushTo, callback);
    }

    @Override
    public void startCall(String targetId, String callerId, String calleeId, boolean equal, String pushTo, ConferenceCallback<SessionInfo> callback) {
        startCallWithIds(targetId, callerId, calleeId, equal, pushTo, callback);
    }

    /**
     * msId is passed on as the request id to cancel; an empty value fails locally with
     * "HYDRA_PARAM001".
     */
    @Override
    public void cancelCall(String msId, ConferenceCallback<Void> callback) {
        cancelRequest(msId, callback);
    }

    /**
     * Not an override, but it follows the same flow: an empty id or cookie fails at once,
     * otherwise the server's ConferenceInfo goes to onSuccess.
     */
    public void queryRecordDetail(String s, final ConferenceCallback<ConferenceInfo> callback) {
        if (TextUtils.isEmpty(s)) {
            callback.onError("HYDRA_PARAM001");
            return;
        }
        // getUserInfo() is used without a null check, so every operation here expects a user
        // object to exist; only an empty cookie is treated as a parameter error.
        final int appId = QijuApp.getUserInfo().getAppId();
        final long uid = QijuApp.getUserInfo().getUserId();
        String authCookie = QijuApp.getUserInfo().getAuthCookie();
        if (TextUtils.isEmpty(authCookie)) {
            callback.onError("HYDRA_PARAM001");
            return;
        }
        ContactApi.queryConferenceInfo(QijuApp.getAppContext(), appId, uid, authCookie, s, new UIUtils.UIResponseCallback2() {
            @Override
            public void uiCallback(Context context, Object response) {
                // The cast lets a null response through, and handleConferenceInfo then turns that
                // null into "HYDRA_JSON001" instead of onSuccess(null).
                handleConferenceInfo(context, (ConferenceInfo) response);
            }

            @Override
            public void uiCallbackError(Context context, String errCode, String errMsg) {
                callback.onError(errCode);
            }

            public void handleConferenceInfo(Context context, ConferenceInfo info) {
                if (info != null) {
                    callback.onSuccess(info);
                } else {
                    callback.onError("HYDRA_JSON001");
                }
            }
        });
    }

    private void startCallWithIds(String targetId, String callerId, String calleeId, boolean equal, String pushTo, final ConferenceCallback<SessionInfo> callback) {
        // All three ids must be non-empty; for example, an empty calleeId fails with
        // "HYDRA_PARAM001" and no network call is made.
        if (TextUtils.isEmpty(targetId) || TextUtils.isEmpty(callerId) || TextUtils.isEmpty(calleeId)) {
            callback.onError("HYDRA_PARAM001");
            return;
        }
        final int appId = QijuApp.getUserInfo().getAppId();
        final long uid = QijuApp.getUserInfo().getUserId();
        String authCookie = QijuApp.getUserInfo().getAuthCookie();
        if (TextUtils.isEmpty(authCookie)) {
            callback.onError("HYDRA_PARAM001");
            return;
        }
        ContactApi.startCall(QijuApp.getAppContext(), appId, uid, authCookie, targetId, callerId, calleeId, equal, pushTo, new UIUtils.UIResponseCallback2() {
            @Override
            public void uiCallback(Context context, Object response) {
                handleSessionInfo(context, (SessionInfo) response);
            }

            @Override
            public void uiCallbackError(Context context, String errCode, String errMsg) {
                callback.onError(errCode);
            }

            public void handleSessionInfo(Context context, SessionInfo info) {
                if (info != null) {
                    callback.onSuccess(info);
                } else {
                    callback.onError("HYDRA_JSON001");
                }
            }
        });
    }

    /**
     * Same checks and result handling as startCallWithIds, but only targetId is required, and the
     * ContactApi overload without caller and callee ids is used.
     */
    private void startCallWithFlag(String targetId, boolean equal, String pushTo, final ConferenceCallback<SessionInfo> callback) {
        if (TextUtils.isEmpty(targetId)) {
            callback.onError("HYDRA_PARAM001");
            return;
        }
        final int appId = QijuApp.getUserInfo().getAppId();
        final long uid = QijuApp.getUserInfo().getUserId();
        String authCookie = QijuApp.getUserInfo().getAuthCookie();
        if (TextUtils.isEmpty(authCookie)) {
            callback.onError("HYDRA_PARAM001");
            return;
        }
        ContactApi.startCall(QijuApp.getAppContext(), appId, uid, authCookie, targetId, equal, pushTo, new UIUtils.UIResponseCallback2() {
            @Override
            public void uiCallback(Context context, Object response) {
                handleSessionInfo(context, (SessionInfo) response);
            }

            @Override
            public void uiCallbackError(Context context, String errCode, String errMsg) {
                callback.onError(errCode);
            }

            public void handleSessionInfo(Context context, SessionInfo info) {
                if (info != null) {
                    callback.onSuccess(info);
                } else {
                    callback.onError("HYDRA_JSON001");
                }
            }
        });
    }

    private void cancelRequest(String requestId, final ConferenceCallback<Void> callback) {
        if (TextUtils.isEmpty(requestId)) {
            callback.onError("HYDRA_PARAM001");
            return;
        }
        final int appId = QijuApp.getUserInfo().getAppId();
        final long uid = QijuApp.getUserInfo().getUserId();
        String authCookie = QijuApp.getUserInfo().getAuthCookie();
        if (TextUtils.isEmpty(authCookie)) {
            callback.onError("HYDRA_PARAM001");
            return;
        }
        // The cancel reply has no body to check: any successful response, including null, ends in
        // onSuccess(null).
        ContactApi.cancelRequest(QijuApp.getAppContext(), appId, uid, authCookie, requestId, new UIUtils.UIResponseCallback2() {
            @Override
            public void uiCallback(Context context, Object response) {
                handleCancelResult(context, (Void) response);
            }

            @Override
            public void uiCallbackError(Context context, String errCode, String errMsg) {
                callback.onError(errCode);
            }

            public void handleCancelResult(Context context, Void ignored) {
                callback.onSuccess(null);
            }
        });
    }
}
