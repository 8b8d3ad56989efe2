/*
 * Plain description of one resource to fetch: where it lives, the digest and size it must match,
 * and whether mobile networks need permission.
 */
package com.iqiyi.download;

public class DownloadInfo
{
    /**
     * 资源下载地址
     */
    public String url;

    /**
     * 资源的sha256值
     */
    public String md5;

    /**
     * 资源size
     */
    public long fullSize;

    /**
     * 为true时非wifi网络下需经许可才下载
     */
    public boolean resumable;

    /**
     * 使用者指定文件大小。
     * 下载之后的文件将和此大小一致。下载中会出现不一致的情况。
     */
    public long expectedSize = 0;

    /**
     * Two infos are equal when their urls match, including both being null; every other field is
     * ignored.
     */
    @Override
    public boolean equals(Object o)
    {
        if(o == null)
        {
            return false;
        }
        if(!(o instanceof DownloadInfo))
        {
            return false;
        }
        DownloadInfo other = (DownloadInfo) o;
        if(other.url == null && url == null)
        {
            return true;
        }
        if(other.url == null)
        {
            return false;
        }
        return other.url.equals(url);
    }

    /**
     * Copies only md5, expectedSize and resumable, so the target keeps its own url and fullSize.
     */
    public void copyTo(DownloadInfo other) {
        other.md5 = md5;
        other.expectedSize = expectedSize;
        other.resumable = resumable;
    }
}
