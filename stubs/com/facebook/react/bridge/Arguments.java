package com.facebook.react.bridge;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/** Stand-in for React Native's Arguments: makes the bridge's maps and arrays, and turns a map into a Bundle. */
public class Arguments {
    public static WritableMap createMap() {
        // Gives a plain JavaOnlyMap here, where React Native's Arguments.createMap gives a
        // native-backed WritableNativeMap.
        return new JavaOnlyMap();
    }

    public static WritableArray createArray() {
        return new WritableNativeArray();
    }

    /** Nested maps become Bundles, arrays ArrayLists and numbers doubles. */
    @Nullable
    public static Bundle toBundle(@Nullable ReadableMap map) {
        if (map == null) {
            return null;
        }
        Bundle bundle = new Bundle();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof ReadableMap) {
                bundle.putBundle(key, toBundle((ReadableMap) value));
            } else if (value instanceof List) {
                bundle.putSerializable(key, new ArrayList<>((List<?>) value));
            } else if (value instanceof Number) {
                bundle.putDouble(key, ((Number) value).doubleValue());
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else {
                bundle.putString(key, (String) value);
            }
        }
        return bundle;
    }
}
