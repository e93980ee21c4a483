package com.alletec.doris.custom.utils;

public final class StringUtils {

    private StringUtils() {
    }

    /**
     * Upper-cases the first character; null and empty text come back as they are.
     */
    public static String capitalize(String text) {
        // Only the first char changes, upper-cased in the default locale.
        return text == null || text.isEmpty() ? text : text.substring(0, 1).toUpperCase() + text.substring(1);
    }
}
