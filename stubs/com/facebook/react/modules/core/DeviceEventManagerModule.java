package com.facebook.react.modules.core;

import javax.annotation.Nullable;

/** Stand-in for React Native's DeviceEventManagerModule: its emitter is the JS module that module events go through. */
public final class DeviceEventManagerModule {
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, @Nullable Object data);
    }
}
