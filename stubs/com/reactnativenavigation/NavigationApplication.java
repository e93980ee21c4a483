package com.reactnativenavigation;

import android.app.Application;

import com.facebook.react.ReactApplication;

/** Stand-in for react-native-navigation's NavigationApplication: a plain application that holds the React host. */
public abstract class NavigationApplication extends Application implements ReactApplication {
}
