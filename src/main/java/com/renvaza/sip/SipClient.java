/*
 * Defines the contract for a SIP client. Subclasses implement account setup, calls, messaging and
 * lifecycle, and report back through the five listener interfaces held in protected fields. The
 * constructor keeps the context and a Handler bound to the main looper. Only the call listener has
 * a setter here, so subclasses or code in this package assign the other listeners.
 */
package com.renvaza.sip;

import android.content.Context;
import android.os.Handler;

public abstract class SipClient {
    protected CallListener callListener = null;
    protected CallStateListener callStateListener = null;
    protected Context context;
    private Handler handler;
    protected MessageListener messageListener = null;
    protected PresenceListener presenceListener = null;
    protected RegistrationListener registrationListener = null;

    /**
     * Passed to onCallInvite and onCallStarted to say which kind of call it is.
     */
    public enum SipCallType {
        TYPE_AUDIO_CALL,
        TYPE_VIDEO_CALL,
        TYPE_SHARE_SCREEN,
        TYPE_PROJECTION
    }

    /**
     * Given to setCallState, which distinguishes only idle from calling.
     */
    public enum SipCallState {
        TYPE_IDLE,
        TYPE_CALLING
    }

    /**
     * Delivered through CallListener.onEvent together with a data string.
     */
    public enum SipEventType {
        COMMON_EVENT_REG_SUCCESS,
        COMMON_EVENT_REG_FAILURE,
        COMMON_EVENT_IN_CALL_INVITE,
        COMMON_EVENT_SERVER_EVENT,
        COMMON_EVENT_REMOTE_HANDLE,
        COMMON_EVENT_REQUEST_FAILURE,
        COMMON_EVENT_REQUEST_LANDSCAPE,
        COMMON_EVENT_NEGOTIATE_VCODEC
    }

    /**
     * Every callback gets an id and a data string. The answered and failed callbacks add an extra
     * string, and invite and started add the call type.
     */
    public interface CallListener {
        void onCallAnswered(String id, String data, String extra);

        void onCallConnected(String id, String data);

        void onCallEnded(String id, String data);

        void onCallFailed(String id, String data, String extra);

        void onCallHeld(String id, String data);

        void onCallInvite(String id, String data, SipCallType callType);

        void onCallRejected(String id, String data);

        void onCallResumed(String id, String data);

        void onCallRinging(String id, String data);

        void onCallStarted(String id, String data, SipCallType callType);

        void onCallTimeout(String id, String data);

        void onEvent(SipEventType eventType, String data);
    }

    public interface CallStateListener {
        void onCallError(String reason);

        void onCallStateChanged(SipCallInfo callInfo);
    }

    public interface MessageListener {
        void onMessageFailed(String reason);

        void onMessageReceived(String message);

        void onMessageSent(String id, String data, String extra);
    }

    public interface PresenceListener {
        void onPresenceOffline(String uid);

        void onPresenceOnline(String uid);
    }

    public interface RegistrationListener {
        void onRegistered();

        void onRegistrationFailed(String reason);
    }

    public abstract SipAccount getAccount();

    public abstract String getStackInfo();

    public abstract String getCallAsid();

    public abstract void setGroupChatAsid(String id);

    public abstract void initialize();

    public abstract boolean cancelCall();

    public abstract boolean rejectCall();

    public abstract boolean hangup();

    public abstract boolean isDisasterMode();

    public abstract void logout();

    public abstract void reconnect();

    public abstract void release();

    public abstract void destroy();

    public abstract boolean answerCall(boolean flag, String message);

    public abstract void setAccount(SipAccount account);

    public abstract void setCallState(SipCallState callState);

    public abstract void setGroupChatCallId(String uid);

    public abstract boolean inviteCall(String target, String data, boolean flag, String extra, String options);

    public abstract boolean sendMessage(String target, String data, boolean flag, String extra, String options);

    /**
     * The context must be non-null, because its main looper is read here to build the Handler.
     */
    public SipClient(Context context) {
        this.context = context;
        this.handler = new Handler(context.getMainLooper());
    }

    /**
     * Replaces any earlier call listener; passing null clears it.
     */
    public void setCallListener(CallListener callListener) {
        this.callListener = callListener;
    }
}
