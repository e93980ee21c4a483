package com.facebook.react;

/** Stand-in for React Native's ReactApplication (its bridge needs Android-only native libraries): an application that holds the host. */
public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
