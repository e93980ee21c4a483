package com.telrorix.video;

import android.content.Context;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;

/**
 * The React context that the player views run in: the host's context under the player's theme, with
 * the React application context's JS modules, lifecycle and current activity.
 */
public class RNDiceAppContext extends ThemedReactContext {
    public RNDiceAppContext(ReactApplicationContext reactApplicationContext, Context base) {
        // Views made with this context reach JS modules through the application context, not
        // through base.
        super(reactApplicationContext, base);
    }
}
