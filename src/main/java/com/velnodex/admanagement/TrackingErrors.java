/*
 * Records failed tracking beacons. Each Error keeps the tracking URL, the error code it returned
 * and the event name, and turns them into a JSON string with a UTC timestamp.
 */
package com.velnodex.admanagement;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class TrackingErrors extends SessionErrors<TrackingErrors.Error>
{
    public static class Error extends SessionErrors.Error
    {
        private final String url;
        private final int errorCode;
        private final String event;

        /**
         * @return The tracking URL that failed
         */
        public String getUrl() {
            return url;
        }

        /**
         * @return The error code that was returned by the tracking URL
         */
        public int getErrorCode() {
            return errorCode;
        }

        /**
         * @return The name of the tracking event that failed
         */
        public String getEvent() {
            return event;
        }

        /**
         * The constructor is package-private, so only code in this package can create these
         * records.
         */
        Error(String url,
                     int errorCode,
                     String event) {
            super();
            this.url = url;
            this.errorCode = errorCode;
            this.event = event;
        }

        @Override
        public String toJsonString()
        {
            Map<String, String> jsonParams = new LinkedHashMap<>();
            jsonParams.put("utcTimestamp", getUtcTimestamp());
            // The error code goes in as a string, so the JSON holds it as a quoted text value
            // rather than as a number.
            jsonParams.put("errorCode", Integer.toString(this.getErrorCode()));
            jsonParams.put("event", this.getEvent());
            jsonParams.put("trackingUrl", this.getUrl());
            JSONObject json = new JSONObject(jsonParams);
            return json.toString();
        }
    }
}
