package com.facebook.react.bridge;

import android.content.Context;

/** Stand-in for React Native's ReactApplicationContext: the React context over the application. */
public class ReactApplicationContext extends ReactContext {
    public ReactApplicationContext(Context context) {
        super(context.getApplicationContext());
    }
}
