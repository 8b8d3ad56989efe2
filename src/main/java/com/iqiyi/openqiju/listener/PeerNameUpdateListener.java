/*
 * Callback that delivers a peer's new alias string when it changes.
 */
package com.iqiyi.openqiju.listener;

public interface PeerNameUpdateListener {
    public void onPeerNameUpdate(String alias);
}
