/*
 * Forwards one camera auto-focus result to a registered Handler as a delayed message whose obj is
 * the focus flag; CallManager.requestAutoFocus sets the handler before each focus request.
 */
package com.iqiyi.openqiju.camera;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;

import com.iqiyi.openqiju.utils.LogUtil;

final class AutoFocusHandler implements Camera.AutoFocusCallback {

    private static final String TAG = "a";

    private Handler handler;
    private int messageId;

    void setHandler(Handler handler, int messageId) {
        this.handler = handler;
        this.messageId = messageId;
    }

    @Override
    public void onAutoFocus(boolean focused, Camera camera) {
        if (handler != null) {
            Message message = handler.obtainMessage(messageId, focused);
            // Deliver the focus result to the handler after 1500 milliseconds
            handler.sendMessageDelayed(message, 1500L);
            // Cleared after one delivery, so a later callback that arrives without a new
            // setHandler call only logs.
            handler = null;
        } else {
            LogUtil.logInfo(TAG, "Got auto-focus callback, but no handler for it");
        }
    }
}
