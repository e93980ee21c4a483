package com.velnodex.admanagement.internal;

import java.util.Locale;

/** Stand-in for the SSAI SDK's JSON helper (the SDK is not served by any registry). */
public final class JSONParser {
    private JSONParser() {}

    public static boolean isJSON(String contentType) {
        return contentType != null && contentType.toLowerCase(Locale.ROOT).contains("json");
    }
}
