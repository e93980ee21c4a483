package com.facebook.react.bridge;

/** Stand-in for React Native's NativeModule: a module known to JS by its name. */
public interface NativeModule {
    String getName();
}
