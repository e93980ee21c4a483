package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

/** Stand-in for React Native's ReactNativeHost: makes, on first use, the instance manager with the application's packages. */
public abstract class ReactNativeHost {
    private final Application application;
    private ReactInstanceManager reactInstanceManager;

    protected ReactNativeHost(Application application) {
        this.application = application;
    }

    public ReactInstanceManager getReactInstanceManager() {
        if (reactInstanceManager == null) {
            reactInstanceManager = new ReactInstanceManager(new ReactApplicationContext(application), getPackages());
        }
        return reactInstanceManager;
    }

    protected abstract List<ReactPackage> getPackages();
}
