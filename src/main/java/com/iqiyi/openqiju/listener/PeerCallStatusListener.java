/*
 * Single callback, with no arguments, signalling that the peer hung up the call.
 */
package com.iqiyi.openqiju.listener;

public interface PeerCallStatusListener {
    public void onPeerCallHungup();
}
