package com.velnodex.admanagement;

import java.time.Instant;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for the SSAI SDK's list of session errors (the SDK is not served by any registry). */
public class SessionErrors<E extends SessionErrors.Error> extends CopyOnWriteArrayList<E> {

    public abstract static class Error {
        private final long mTime = System.currentTimeMillis();

        protected Error() {}

        public String getUtcTimestamp() {
            return Instant.ofEpochMilli(mTime).toString();
        }

        public abstract String toJsonString();
    }
}
