// Stand-in for the Intel CS for WebRTC (Woogeen) conference SDK, which no registry serves: only the
// members the group call uses; streams carry no media (the engine is native), the signalling to the
// conference server is real.
package com.intel.webrtc.base;

public class LocalCameraStreamParameters {
    public enum CameraType {
        FRONT, BACK
    }

    final boolean video;
    final boolean audio;
    CameraType camera = CameraType.FRONT;
    int width = 640;
    int height = 480;

    public LocalCameraStreamParameters(boolean video, boolean audio) throws WoogeenException {
        if (!video && !audio) {
            throw new WoogeenException("a stream needs audio or video");
        }
        this.video = video;
        this.audio = audio;
    }

    public void setCamera(CameraType camera) {
        this.camera = camera;
    }

    public void setResolution(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
