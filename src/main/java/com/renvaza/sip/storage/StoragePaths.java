package com.renvaza.sip.storage;

import android.os.Environment;

/**
 * @Description:存储路径辅助类
 */

public class StoragePaths {

    /** External storage directory path */
    public static final String externalStorageDir = Environment
            .getExternalStorageDirectory().toString();
}
