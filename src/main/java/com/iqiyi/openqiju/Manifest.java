/*
 * Holds a single permission-name string constant, nested under a permission class.
 */
package com.iqiyi.openqiju;

public final class Manifest {
    public static final class permission {
        public static final String MIPUSH_RECEIVE = "com.iqiyi.openqiju.permission.MIPUSH_RECEIVE";
    }
}
