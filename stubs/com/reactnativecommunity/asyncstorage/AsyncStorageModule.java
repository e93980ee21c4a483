package com.reactnativecommunity.asyncstorage;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;

/**
 * Stand-in for AsyncStorage's native module: keeps the key/value pairs in the app's shared
 * preferences. multiGet calls back with (null, [[key, value or null], ...]), the others with nothing.
 */
public class AsyncStorageModule extends ReactContextBaseJavaModule {
    private final SharedPreferences preferences;

    public AsyncStorageModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // Unlike the real module, which keeps pairs in a SQLite database, this one uses these
        // shared preferences, and each method calls back at once on the calling thread instead of
        // from a background task.
        preferences = reactContext.getSharedPreferences("AsyncStorage", Context.MODE_PRIVATE);
    }

    @Override
    public String getName() {
        return "AsyncStorage";
    }

    @ReactMethod
    public void multiGet(ReadableArray keys, Callback callback) {
        WritableArray data = Arguments.createArray();
        for (int i = 0; i < keys.size(); i++) {
            WritableArray pair = Arguments.createArray();
            pair.pushString(keys.getString(i));
            pair.pushString(preferences.getString(keys.getString(i), null));
            data.pushArray(pair);
        }
        callback.invoke(null, data);
    }

    @ReactMethod
    public void multiSet(ReadableArray keyValueArray, Callback callback) {
        SharedPreferences.Editor editor = preferences.edit();
        for (int i = 0; i < keyValueArray.size(); i++) {
            ReadableArray pair = keyValueArray.getArray(i);
            editor.putString(pair.getString(0), pair.getString(1));
        }
        editor.commit();
        callback.invoke();
    }

    @ReactMethod
    public void multiRemove(ReadableArray keys, Callback callback) {
        SharedPreferences.Editor editor = preferences.edit();
        for (int i = 0; i < keys.size(); i++) {
            editor.remove(keys.getString(i));
        }
        editor.commit();
        callback.invoke();
    }
}
