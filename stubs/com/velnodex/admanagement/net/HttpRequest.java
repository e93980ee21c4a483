package com.velnodex.admanagement.net;

import java.util.Map;

/** Stand-in for the SSAI SDK's HTTP request (the SDK is not served by any registry). */
public class HttpRequest {
    final String mUrl;
    final Map<String, String> mHeaders;
    final String mUserAgent;
    final int mTimeout;

    public HttpRequest(String url, Map<String, String> headers, String userAgent, int timeoutMillis) {
        mUrl = url;
        mHeaders = headers;
        mUserAgent = userAgent;
        mTimeout = timeoutMillis;
    }
}
