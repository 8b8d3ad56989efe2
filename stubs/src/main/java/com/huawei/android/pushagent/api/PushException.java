// Stand-in for the Huawei push SDK, which no registry serves.
package com.huawei.android.pushagent.api;

public class PushException extends Exception {
    public PushException(String message) {
        super(message);
    }
}
