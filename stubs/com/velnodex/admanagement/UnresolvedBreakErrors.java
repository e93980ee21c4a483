package com.velnodex.admanagement;

import java.util.Collections;

import org.json.JSONObject;

/** Stand-in for the SSAI SDK's errors of placeholder ad breaks that could not be fulfilled (the SDK is not served by
 * any registry). */
public class UnresolvedBreakErrors extends SessionErrors<UnresolvedBreakErrors.Error> {

    public static class Error extends SessionErrors.Error {
        @Override
        public String toJsonString() {
            return new JSONObject(Collections.singletonMap("utcTimestamp", getUtcTimestamp())).toString();
        }
    }
}
