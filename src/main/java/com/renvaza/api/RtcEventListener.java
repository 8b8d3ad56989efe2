package com.renvaza.api;

/**
 * Listener that RtcConfig holds for the application; it declares no callbacks.
 */
public interface RtcEventListener {
}
