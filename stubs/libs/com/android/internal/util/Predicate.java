// Stand-in for a platform interface that Android 9+ (and the Robolectric android-all 15 runtime) no longer ship; Fresco 0.14.1's image pipeline refers to it.
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
