/*
 * Unlike React Native's ReadableMap, this one is a java.util.Map, so entrySet and other Map
 * methods work on it.
 */
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for React Native's ReadableMap: a plain Java map from names to JS values (numbers are doubles). */
public interface ReadableMap extends Map<String, Object> {
    default boolean hasKey(String name) {
        return containsKey(name);
    }

    default boolean isNull(String name) {
        return get(name) == null;
    }

    default String getString(String name) {
        return (String) get(name);
    }

    default boolean getBoolean(String name) {
        return (Boolean) get(name);
    }

    default int getInt(String name) {
        return ((Number) get(name)).intValue();
    }

    default double getDouble(String name) {
        return ((Number) get(name)).doubleValue();
    }

    default ReadableMap getMap(String name) {
        return (ReadableMap) get(name);
    }

    default ReadableArray getArray(String name) {
        return (ReadableArray) get(name);
    }

    default ReadableMapKeySetIterator keySetIterator() {
        return new ReadableMapKeySetIterator(keySet().iterator());
    }

    default HashMap<String, Object> toHashMap() {
        return new HashMap<>(this);
    }
}
