// Stand-in for Google's WebRTC EglBase (org.webrtc), which no registry serves as a JVM library: the
// media engine is native; this holds only the members the app calls and owns no EGL context.
package org.webrtc;

public class EglBase {
    public static class Context {
    }

    private final Context context = new Context();
    private boolean released;

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void release() {
        released = true;
    }
}
