// Stand-in for Google's WebRTC SurfaceViewRenderer (org.webrtc), which no registry serves as a JVM
// library: a plain SurfaceView that draws no frames; it reports its first frame once a stream is
// attached, as the native renderer does when decoded video arrives.
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView {
    private RendererCommon.RendererEvents events;
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
    private boolean mirror;
    private boolean firstFrame;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        events = rendererEvents;
        firstFrame = false;
    }

    /** A frame of the attached stream arrived. */
    public void renderFrame(int width, int height) {
        if (!firstFrame && events != null) {
            firstFrame = true;
            events.onFirstFrameRendered();
            events.onFrameResolutionChanged(width, height, 0);
        }
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
    }

    public RendererCommon.ScalingType getScalingType() {
        return scalingType;
    }

    public void release() {
        events = null;
    }
}
