package com.renvaza.api;

/**
 * Callback for call end, for changes in the speaking state, and for going on with the call (e.g.
 * on mobile data) once the user agreed.
 */
public interface CallListener {

    void onEnded();

    void onSpeakingChanged(boolean isSpeaking);

    void proceed(boolean permanent);
}
