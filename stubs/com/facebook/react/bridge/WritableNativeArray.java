package com.facebook.react.bridge;

/** Stand-in for React Native's WritableNativeArray: the array that Arguments.createArray makes. */
public class WritableNativeArray extends ReadableNativeArray implements WritableArray {
}
