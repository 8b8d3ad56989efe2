// Stand-in for the Intel CS for WebRTC (Woogeen) conference SDK, which no registry serves: only the
// members the group call uses; streams carry no media (the engine is native), the signalling to the
// conference server is real.
package com.intel.webrtc.base;

import android.content.Context;

import org.webrtc.SurfaceViewRenderer;

public class WoogeenSurfaceRenderer extends SurfaceViewRenderer {
    private Stream stream;

    public WoogeenSurfaceRenderer(Context context) {
        super(context);
    }

    void show(Stream stream) {
        this.stream = stream;
    }

    /** The stream attached to this view, or null. */
    public Stream getStream() {
        return stream;
    }

    public void cleanFrame() {
    }
}
