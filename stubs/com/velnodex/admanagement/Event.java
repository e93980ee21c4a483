package com.velnodex.admanagement;

/** Stand-in for the SSAI SDK's callback event (the SDK is not served by any registry): carries one payload. */
public class Event<T> {
    private final T mPayload;

    public Event(T payload) {
        mPayload = payload;
    }

    public T getPayload() {
        return mPayload;
    }
}
