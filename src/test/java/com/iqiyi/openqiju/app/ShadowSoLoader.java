package com.iqiyi.openqiju.app;

import android.content.Context;

import com.facebook.soloader.SoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test stand-in for SoLoader's start under Robolectric, where the app has no installed native
 * library directory: QijuApp's Fresco.initialize then loads no native libraries.
 */
@Implements(SoLoader.class)
public class ShadowSoLoader {
    /**
     * Replaces SoLoader's real start, which expects a native library directory that Robolectric
     * does not provide.
     */
    @Implementation
    protected static void init(Context context, int flags) {
        SoLoader.setInTestMode();
    }
}
