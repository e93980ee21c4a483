package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/**
 * Stand-in for React Native's ReactContext (its bridge needs Android-only native libraries): the
 * host's resume, pause and destroy, its current activity and lifecycle listeners. There is no JS:
 * each call made on a JS module is kept, in order, as its method name followed by its arguments.
 */
public class ReactContext extends ContextWrapper {
    private final List<LifecycleEventListener> listeners = new CopyOnWriteArrayList<>();
    private final List<Object[]> jsCalls = new CopyOnWriteArrayList<>();
    @Nullable private Activity currentActivity;
    private boolean resumed;

    public ReactContext(Context base) {
        super(base);
    }

    public <T> T getJSModule(Class<T> module) {
        return module.cast(Proxy.newProxyInstance(module.getClassLoader(), new Class<?>[] {module}, (proxy, method, args) -> {
            jsCalls.add(Stream.concat(Stream.of(method.getName()), args == null ? Stream.empty() : Arrays.stream(args)).toArray());
            return null;
        }));
    }

    /** The calls made on JS modules so far, such as {"receiveEvent", viewId, eventName, data}. */
    public List<Object[]> getJSCalls() {
        return jsCalls;
    }

    /** A listener added while the host is resumed is told so at once. */
    public void addLifecycleEventListener(LifecycleEventListener listener) {
        listeners.add(listener);
        // Here the listener is told at once, on the calling thread; React Native posts that
        // onHostResume call to its UI thread.
        if (resumed) {
            listener.onHostResume();
        }
    }

    public void removeLifecycleEventListener(LifecycleEventListener listener) {
        listeners.remove(listener);
    }

    @Nullable
    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void onHostResume(Activity activity) {
        currentActivity = activity;
        resumed = true;
        for (LifecycleEventListener listener : listeners) {
            listener.onHostResume();
        }
    }

    public void onHostPause() {
        resumed = false;
        for (LifecycleEventListener listener : listeners) {
            listener.onHostPause();
        }
    }

    public void onHostDestroy() {
        resumed = false;
        for (LifecycleEventListener listener : listeners) {
            listener.onHostDestroy();
        }
        currentActivity = null;
    }
}
