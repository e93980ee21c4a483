package com.facebook.react;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import java.util.List;

/** Stand-in for React Native's ReactInstanceManager: keeps the current React context and the application's packages. */
public class ReactInstanceManager {
    private final ReactApplicationContext reactContext;
    private final List<ReactPackage> packages;

    ReactInstanceManager(ReactApplicationContext reactContext, List<ReactPackage> packages) {
        this.reactContext = reactContext;
        this.packages = packages;
    }

    public ReactContext getCurrentReactContext() {
        // This is never null here, while React Native's gives null until its React context is
        // built.
        return reactContext;
    }

    public List<ReactPackage> getPackages() {
        return packages;
    }
}
