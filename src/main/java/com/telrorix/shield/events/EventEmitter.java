package com.telrorix.shield.events;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * Sends the shield module's events to JS through the host's device event emitter.
 */
public class EventEmitter {

    public void dispatch(ReactApplicationContext context, String event, String payload) {
        // JS listeners get the payload as a string, not as a parsed object.
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(event, payload);
    }
}
