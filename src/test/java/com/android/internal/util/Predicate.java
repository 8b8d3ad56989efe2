// Test stand-in for the platform's hidden com.android.internal.util.Predicate, which ACRA 4.9.2's
// IOUtils names and android-all 35 no longer has: the JVM's verifier needs the type to exist.
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
