/*
 * Holds an Android context together with an EGL context, both set once by the constructor and
 * returned unchanged by the two accessors.
 */
package com.intel.webrtc.base;

import android.content.Context;

import javax.microedition.khronos.egl.EGLContext;

class RTCContext {
  private Context context = null;
  private EGLContext eglcontext = null;
  public RTCContext(Context context, EGLContext eglcontext) {
    this.context = context;
    this.eglcontext = eglcontext;
  }

  public Context context() {
    return context;
  }

  public EGLContext EGLContext() {
    return eglcontext;
  }
}
