/*
 * Holds the external storage root path, read once when the class is first loaded.
 */
package com.renvaza.common2;

import android.os.Environment;

public class StoragePaths {

    public final static String EXTERNAL_STORAGE_PATH = Environment.getExternalStorageDirectory().toString();
}
