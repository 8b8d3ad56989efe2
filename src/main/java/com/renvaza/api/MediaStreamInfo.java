/*
 * Formats the inherited stream values as "{b x c, audio=a}", using the superclass's b(), c() and
 * a().
 */
package com.renvaza.api;

import android.annotation.TargetApi;

/**
 * stream information.
 */
@TargetApi(21)
public class MediaStreamInfo extends com.intel.webrtc.base.j {
  
  @Override
  public String toString() {
    return "{" + super.b() + "x" + super.c() + ", audio=" + super.a() + "}";
  }
}
