/*
 * Builds a new CameraDisplay for the given activity and GL surface view on every call, with
 * creation serialized on the class.
 */
package com.velreren.qyrecorder;

import android.app.Activity;
import android.opengl.GLSurfaceView;

import com.velreren.qyrecorder.camera.CameraDisplay;

public class DisplayFactory {

    public synchronized static CameraDisplay create(Activity activity, GLSurfaceView glSurfaceView)
    {
        return new CameraDisplay(activity, glSurfaceView);
    }
}
