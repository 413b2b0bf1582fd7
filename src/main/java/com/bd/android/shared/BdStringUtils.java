/*
 * Routes string emptiness and equality checks through an injectable implementation, and falls back
 * to built-in logic when none has been set.
 */
package com.bd.android.shared;

import android.support.annotation.Nullable;

/**
 * This class is used as an entry point to initialize the implementation for {@link #isEmpty(CharSequence)}
 * and {@link #equals(CharSequence, CharSequence)} methods.
 */
public class BdStringUtils {

    private static IStringUtils mStringUtilsImpl;

    /**
     * Replaces any earlier implementation; passing null restores the built-in fallbacks.
     */
    public static void init(IStringUtils stringUtilsImpl) {
        mStringUtilsImpl = stringUtilsImpl;
    }

    public static boolean isEmpty(@Nullable CharSequence value) {
        return mStringUtilsImpl != null ? mStringUtilsImpl.isEmpty(value) : value == null || value.length() == 0;
    }

    public static boolean equals(CharSequence a, CharSequence b) {
        //noinspection SimplifiableIfStatement
        if (mStringUtilsImpl != null) {
            return mStringUtilsImpl.equals(a, b);
        }
        // In the fallback, the same reference or two nulls are equal, while a single null or
        // differing lengths are not. Two Strings use String.equals and other pairs compare char by
        // char, so the String "ab" equals a StringBuilder holding "ab".
        if (a == b) return true;
        int length;
        if (a != null && b != null && (length = a.length()) == b.length()) {
            if (a instanceof String && b instanceof String) {
                return a.equals(b);
            } else {
                for (int i = 0; i < length; i++) {
                    if (a.charAt(i) != b.charAt(i)) return false;
                }
                return true;
            }
        }
        return false;
    }

    public interface IStringUtils {
        boolean isEmpty(@Nullable CharSequence value);

        boolean equals(CharSequence a, CharSequence b);
    }

}
