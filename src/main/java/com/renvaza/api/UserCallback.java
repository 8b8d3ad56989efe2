/*
 * Receives a user's choice: accept, with or without video, or deny.
 */
package com.renvaza.api;

public interface UserCallback {
    void onAccept(boolean useVideo);
    void onDeny();
}
