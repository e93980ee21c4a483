package com.facebook.react.bridge;

import javax.annotation.Nullable;

/** Stand-in for React Native's Promise: settles the JS promise of a native module call. */
public interface Promise {
    void resolve(@Nullable Object value);

    void reject(@Nullable String code, Throwable throwable);

    void reject(Throwable throwable);
}
