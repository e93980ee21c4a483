package com.facebook.react.bridge;

import java.util.HashMap;

/** Stand-in for React Native's JavaOnlyMap: the bridge's map as a plain HashMap. */
public class JavaOnlyMap extends HashMap<String, Object> implements WritableMap {
}
