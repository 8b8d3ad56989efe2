/*
 * Callback the protocol tester uses to request a switch from UDP to TCP when its checks fail.
 */
package com.renvaza.sip.test;

public interface FallbackListener {

    public void switchToTcp();
}
