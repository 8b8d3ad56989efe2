// Stand-in for the Intel CS for WebRTC (Woogeen) conference SDK, which no registry serves: only the
// members the group call uses; streams carry no media (the engine is native), the signalling to the
// conference server is real.
package com.intel.webrtc.base;

import java.util.UUID;

public class LocalCameraStream extends Stream {
    private final LocalCameraStreamParameters parameters;
    private boolean videoEnabled;
    private boolean audioEnabled;
    private boolean closed;

    public LocalCameraStream(LocalCameraStreamParameters parameters) throws WoogeenException {
        this.parameters = parameters;
        this.id = UUID.randomUUID().toString();
        this.hasVideo = parameters.video;
        this.hasAudio = parameters.audio;
        this.videoEnabled = parameters.video;
        this.audioEnabled = parameters.audio;
    }

    public int getWidth() {
        return parameters.width;
    }

    public int getHeight() {
        return parameters.height;
    }

    public boolean isVideoEnabled() {
        return videoEnabled && !closed;
    }

    public boolean isAudioEnabled() {
        return audioEnabled && !closed;
    }

    public boolean enableVideo() {
        videoEnabled = hasVideo;
        return videoEnabled;
    }

    public boolean disableVideo() {
        videoEnabled = false;
        return true;
    }

    public boolean enableAudio() {
        audioEnabled = hasAudio;
        return audioEnabled;
    }

    public boolean disableAudio() {
        audioEnabled = false;
        return true;
    }

    public void switchCamera(ActionCallback<Boolean> callback) {
        if (closed) {
            callback.onFailure(new WoogeenException("stream closed"));
            return;
        }
        // Only the stored camera type flips and the callback runs at once on the caller's thread;
        // no camera is opened or switched, whereas the SDK switches the capturing camera.
        parameters.camera = parameters.camera == LocalCameraStreamParameters.CameraType.FRONT
                ? LocalCameraStreamParameters.CameraType.BACK : LocalCameraStreamParameters.CameraType.FRONT;
        callback.onSuccess(parameters.camera == LocalCameraStreamParameters.CameraType.FRONT);
    }

    public void close() {
        closed = true;
        if (getRenderer() != null) {
            detach(getRenderer());
        }
    }
}
