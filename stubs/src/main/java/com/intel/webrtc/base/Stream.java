// Stand-in for the Intel CS for WebRTC (Woogeen) conference SDK, which no registry serves: only the
// members the group call uses; streams carry no media (the engine is native), the signalling to the
// conference server is real.
package com.intel.webrtc.base;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class Stream {
    public interface StreamObserver {
    }

    protected List<StreamObserver> observers = new CopyOnWriteArrayList<StreamObserver>();
    protected String id;
    protected boolean hasVideo;
    protected boolean hasAudio;
    private WoogeenSurfaceRenderer renderer;

    public String getId() {
        return id;
    }

    public boolean hasVideo() {
        return hasVideo;
    }

    public boolean hasAudio() {
        return hasAudio;
    }

    public void attach(WoogeenSurfaceRenderer renderer) throws WoogeenException {
        if (renderer == null) {
            throw new WoogeenException("no renderer");
        }
        this.renderer = renderer;
        renderer.show(this);
    }

    public void detach(WoogeenSurfaceRenderer renderer) {
        if (this.renderer == renderer && renderer != null) {
            renderer.show(null);
            this.renderer = null;
        }
    }

    public WoogeenSurfaceRenderer getRenderer() {
        return renderer;
    }
}
