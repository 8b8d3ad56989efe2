// Stand-in for the Intel CS for WebRTC (Woogeen) conference SDK, which no registry serves: only the
// members the group call uses; streams carry no media (the engine is native), the signalling to the
// conference server is real.
package com.intel.webrtc.base;

import android.content.Context;

import org.webrtc.EglBase;

public class ClientContext {
    private static Context applicationContext;
    private static EglBase.Context eglContext;

    public static void setApplicationContext(Context context, EglBase.Context sharedContext) {
        applicationContext = context.getApplicationContext();
        eglContext = sharedContext;
    }

    public static void setVideoHardwareAccelerationOptions(EglBase.Context sharedContext) {
        eglContext = sharedContext;
    }
}
