/*
 * Null-tolerant readers for React Native ReadableMap values. Each getter returns a fallback when
 * the map is null or lacks the key, so callers can read optional props without checking first.
 * Object getters fall back to null, getBoolean to false, and the numeric getters to 0 or a
 * supplied default.
 */
package com.telrorix.util;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import javax.annotation.Nullable;

public class ReadableMapUtils {
    @Nullable
    public static ReadableMap getMap(@Nullable ReadableMap map, String key) {
        if (map == null) return null;
        return map.hasKey(key) ? map.getMap(key) : null;
    }

    @Nullable
    public static ReadableArray getArray(@Nullable ReadableMap map, String key) {
        if (map == null) return null;
        return map.hasKey(key) ? map.getArray(key) : null;
    }

    @Nullable
    public static String getString(@Nullable ReadableMap map, String key) {
        if (map == null) return null;
        return map.hasKey(key) ? map.getString(key) : null;
    }

    public static boolean getBoolean(@Nullable ReadableMap map, String key) {
        if (map == null) return false;
        // A present key still yields its stored value, so false comes back both for a missing key
        // and for an explicit false.
        return map.hasKey(key) && map.getBoolean(key);
    }

    public static int getInt(@Nullable ReadableMap map, String key, int def) {
        if (map == null) return def;
        return map.hasKey(key) ? map.getInt(key) : def;
    }

    public static int getInt(@Nullable ReadableMap map, String key) {
        return getInt(map, key, 0);
    }

    public static double getDouble(@Nullable ReadableMap map, String key) {
        if (map == null) return 0;
        return map.hasKey(key) ? map.getDouble(key) : 0;
    }
}
