/*
 * Callback that reports network availability as a boolean when it changes.
 */
package com.iqiyi.openqiju.listener;

public interface NetworkStatusListener {
    public void onNetworkStatusChanged(boolean bAvailable);
}
