/*
 * Audio output routes; CallConfig.audioRoute starts as SPEAKER_PHONE.
 */
package com.renvaza.c;

public enum AudioRoute {
    SPEAKER_PHONE, WIRED_HEADSET, EARPIECE, BLUETOOTH
}
