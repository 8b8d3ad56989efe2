package com.renvaza.api;

/**
 * Callback for call end and for changes in the speaking state.
 */
public interface CallListener {

    void onEnded();

    void onSpeakingChanged(boolean isSpeaking);
}
