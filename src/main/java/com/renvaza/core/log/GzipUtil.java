/*
 * Gzips a file into a sibling file named with an added .gz suffix, optionally deleting the source,
 * by streaming it through the stream overload in 1024-byte chunks.
 */
package com.renvaza.core.log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

public class GzipUtil {
    /**压缩文件
     * @param file 指定压缩的文件
     * @param deleteOringinal 是否删除原文件
     * @throws IOException
     */
    public static void compress(File file, boolean deleteOringinal) throws IOException {
        FileInputStream fileInputStream = new FileInputStream(file);
        // The .gz target is opened without append, so an existing file of that name is
        // overwritten.
        FileOutputStream fileOutputStream = new FileOutputStream(file.getPath() + ".gz");
        compress(fileInputStream, fileOutputStream);
        fileInputStream.close();
        fileOutputStream.flush();
        fileOutputStream.close();
        if (deleteOringinal)
        	file.delete();
    }

    /**压缩数据
     * @throws IOException
     */
    public static void compress(InputStream inputStream, OutputStream outputStream) throws IOException {
        // Closing the gzip stream at the end also closes outputStream, while inputStream stays
        // open for the caller to close.
        GZIPOutputStream gzipOutputStream = new GZIPOutputStream(outputStream);
        byte[] buffer = new byte[1024];
        int bytesRead = 0;
        while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) != -1) {
            gzipOutputStream.write(buffer, 0, bytesRead);
        }
        // finish writes the remaining compressed data and the gzip trailer before the stream is
        // closed.
        gzipOutputStream.finish();
        gzipOutputStream.flush();
        gzipOutputStream.close();
    }
}
