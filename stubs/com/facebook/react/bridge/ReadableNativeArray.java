package com.facebook.react.bridge;

import java.util.ArrayList;

/** Stand-in for React Native's ReadableNativeArray: the array that the bridge hands over, as a plain ArrayList. */
public class ReadableNativeArray extends ArrayList<Object> implements ReadableArray {
    @Override
    public ReadableNativeArray getArray(int index) {
        return (ReadableNativeArray) get(index);
    }
}
