/*
 * Stand-in for the platform's internal com.android.internal.util.Predicate, which older Android releases carried
 * and the android-all 35 jar no longer has: ACRA 4.9.2 (org.acra.util.IOUtils) filters the lines it reads with it.
 */
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
