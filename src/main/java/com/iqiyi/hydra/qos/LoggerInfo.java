/*
 * Constants shared by the loggers: the OS tag in file names and the line format version.
 */
package com.iqiyi.hydra.qos;

public class LoggerInfo {
    public static final String clientOS = "Android";
    public static final int Version = 1;
}
