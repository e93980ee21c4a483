package com.alletec.doris.util;

import androidx.annotation.Nullable;

/**
 * Shares its name with android.text.TextUtils, so the import decides which one a caller gets.
 */
public final class TextUtils {

    private TextUtils() {
    }

    /**
     * True only for two strings that are equal ignoring case; a null never matches, not even
     * another null, so two unknown values do not count as the same.
     */
    public static boolean equalsIgnoreCase(@Nullable String a, @Nullable String b) {
        return a != null && a.equalsIgnoreCase(b);
    }
}
