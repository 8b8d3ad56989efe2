/*
 * Public fields for account credentials, a nickname and a log directory.
 */
package com.iqiyi.hydra.api;

public class RTCOptions {
    public String username;
    public String password;
    public String nickname;
    public String logRootdir;
}
