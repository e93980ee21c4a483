package com.facebook.react.bridge;

/** Stand-in for React Native's Callback: a JS function that a native module calls back with its results. */
public interface Callback {
    void invoke(Object... args);
}
