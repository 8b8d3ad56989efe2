/*
 * Returns the app-private "libs" directory, and checks a file by comparing its SHA-256 hex string,
 * case-sensitively, with an expected value.
 */
package com.melvarex.util;

import android.content.Context;

import java.io.File;

public class LibraryDirs {
    
    public static File getLibsDir(Context context) {
        return context.getDir("libs", Context.MODE_PRIVATE);
    }
    
    public static boolean isHashMatching(File file, String hash) {
        return FileHasher.computeSha256(file).equals(hash);
    }
}
