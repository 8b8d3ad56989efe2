// Stand-in for the AppRTC demo's AppRTCAudioManager (Google's WebRTC sample, here under
// org.bradarex.apprtc), which no registry serves: puts the device's audio in communication mode with
// the speaker on for a call, and gives the previous settings back on close.
package org.bradarex.apprtc;

import android.content.Context;
import android.media.AudioManager;

public class AppRTCAudioManager {
    private final AudioManager audioManager;
    private final Runnable onStateChange;
    private boolean initialized;
    private int savedMode;
    private boolean savedSpeaker;
    private boolean savedMicMute;

    private AppRTCAudioManager(Context context, Runnable onStateChange) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.onStateChange = onStateChange;
    }

    /**
     * useProximitySensor is ignored and the speaker stays on; AppRTC switches to the earpiece when
     * the sensor reports near.
     */
    public static AppRTCAudioManager create(Context context, boolean useProximitySensor, Runnable onStateChange) {
        return new AppRTCAudioManager(context, onStateChange);
    }

    public void init() {
        if (initialized || audioManager == null) {
            return;
        }
        savedMode = audioManager.getMode();
        savedSpeaker = audioManager.isSpeakerphoneOn();
        savedMicMute = audioManager.isMicrophoneMute();
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(true);
        audioManager.setMicrophoneMute(false);
        initialized = true;
        if (onStateChange != null) {
            onStateChange.run();
        }
    }

    public void close() {
        if (!initialized) {
            return;
        }
        audioManager.setSpeakerphoneOn(savedSpeaker);
        audioManager.setMicrophoneMute(savedMicMute);
        audioManager.setMode(savedMode);
        initialized = false;
    }
}
