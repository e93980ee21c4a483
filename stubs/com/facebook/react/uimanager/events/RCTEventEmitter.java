package com.facebook.react.uimanager.events;

import com.facebook.react.bridge.WritableMap;

import javax.annotation.Nullable;

/** Stand-in for React Native's RCTEventEmitter: the JS module that receives a view's direct events. */
public interface RCTEventEmitter {
    void receiveEvent(int targetTag, String eventName, @Nullable WritableMap event);
}
