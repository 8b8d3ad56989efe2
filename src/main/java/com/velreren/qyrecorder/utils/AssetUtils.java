package com.velreren.qyrecorder.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a text file of the app's assets (the APK's assets/ folder) through the class loader.
 */
public final class AssetUtils {

    /** The file's text, or "" when the asset is missing or unreadable. */
    public static String readAsset(String name) {
        // The class loader sees the APK's root, so asset names need the "assets/" prefix.
        try (InputStream in = AssetUtils.class.getClassLoader().getResourceAsStream("assets/" + name)) {
            if (in == null) {
                return "";
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Bytes are gathered first and decoded once below.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            // Decoding all bytes at once keeps a multi-byte UTF-8 character that straddles two
            // 4096-byte reads intact.
            return out.toString("UTF-8");
        } catch (IOException e) {
            return "";
        }
    }
}
