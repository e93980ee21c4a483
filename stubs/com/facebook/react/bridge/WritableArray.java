package com.facebook.react.bridge;

/** Stand-in for React Native's WritableArray: an array that native code fills for JS. */
public interface WritableArray extends ReadableArray {
    default void pushString(String value) {
        add(value);
    }

    default void pushArray(ReadableArray array) {
        add(array);
    }
}
