/*
 * The callback that DisasterStatusManager calls on each registered listener when disaster mode is
 * reported.
 */
package com.renvaza.disaster;

public interface DisasterListener {
    void onDisaster();
}
