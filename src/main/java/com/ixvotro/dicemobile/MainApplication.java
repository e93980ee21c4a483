/*
 * Gives the React Native runtime a single host whose only package registers one native module and
 * one view manager, each made fresh for a React context.
 */
package com.ixvotro.dicemobile;

import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.reactnativenavigation.NavigationApplication;
import com.telrorix.shield.RNDiceShieldModule;
import com.telrorix.video.RNDorisPlayerViewManager;

import java.util.Collections;
import java.util.List;

/**
 * The app's application: the React Native host, with the package that registers the app's own
 * native modules and view managers.
 */
public class MainApplication extends NavigationApplication {

    /**
     * Created with the application and returned on every call, so all React code shares one host.
     */
    private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
            // getPackages returns a one-element list, so React Native gets exactly this package
            // from it.
            return Collections.singletonList(new ReactPackage() {
                @Override
                public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
                    // A new module for each ReactApplicationContext; a reloaded context gets its
                    // own.
                    return Collections.singletonList(new RNDiceShieldModule(reactContext));
                }

                @Override
                public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
                    return Collections.singletonList(new RNDorisPlayerViewManager(reactContext));
                }
            });
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }
}
