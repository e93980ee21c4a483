package com.velnodex.admanagement;

/** Stand-in for the SSAI SDK's callback type (the SDK is not served by any registry). */
public interface EventListener<T> {
    void handle(Event<T> event);
}
