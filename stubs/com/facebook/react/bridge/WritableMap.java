package com.facebook.react.bridge;

/** Stand-in for React Native's WritableMap: a map that native code fills for JS. */
public interface WritableMap extends ReadableMap {
    default void putString(String name, String value) {
        put(name, value);
    }

    default void putDouble(String name, double value) {
        put(name, value);
    }

    default void putBoolean(String name, boolean value) {
        put(name, value);
    }

    default void putMap(String name, ReadableMap value) {
        put(name, value);
    }
}
