/*
 * Contract for deciding whether a download may use the current network; the MODE constants encode
 * the answer.
 */
package com.iqiyi.download;

public interface ConnectionPolicy
{
    public static final int MODE_DONT_KNOWN = 0;
    public static final int MODE_NOT_ALLOW = -1;

    boolean checkPolicy(int networkType, String url, long fileSize, PolicyListener listener);

    public interface PolicyListener
    {

    }
}
