package com.facebook.react.bridge;

import java.util.List;

/** Stand-in for React Native's ReadableArray: a plain Java list of JS values (numbers are doubles). */
public interface ReadableArray extends List<Object> {
    default String getString(int index) {
        return (String) get(index);
    }

    default int getInt(int index) {
        return ((Number) get(index)).intValue();
    }

    default ReadableMap getMap(int index) {
        return (ReadableMap) get(index);
    }

    default ReadableArray getArray(int index) {
        return (ReadableArray) get(index);
    }
}
