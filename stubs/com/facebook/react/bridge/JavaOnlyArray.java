package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for React Native's JavaOnlyArray: the bridge's array as a plain ArrayList. */
public class JavaOnlyArray extends ArrayList<Object> implements WritableArray {
    public static JavaOnlyArray from(List<?> list) {
        JavaOnlyArray array = new JavaOnlyArray();
        array.addAll(list);
        return array;
    }
}
