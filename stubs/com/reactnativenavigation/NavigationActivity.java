package com.reactnativenavigation;

import android.app.Activity;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.ReactContext;

/** Stand-in for react-native-navigation's NavigationActivity: a plain activity that hands its resume, pause and destroy to the React host. */
public class NavigationActivity extends Activity {
    @Override
    protected void onResume() {
        super.onResume();
        reactContext().onHostResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        reactContext().onHostPause();
    }

    @Override
    protected void onDestroy() {
        reactContext().onHostDestroy();
        super.onDestroy();
    }

    private ReactContext reactContext() {
        return ((ReactApplication) getApplication()).getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
    }
}
