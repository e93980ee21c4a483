/*
 * Sends the request through HttpURLConnection, using its timeout for connect and read and reading
 * the error stream for statuses 400 and up; when no response comes, the result has status 0 and an
 * empty body.
 */
package com.velnodex.admanagement.net;

import com.velnodex.admanagement.Event;
import com.velnodex.admanagement.EventListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;

/** Stand-in for the SSAI SDK's HTTP client (the SDK is not served by any registry), on HttpURLConnection. */
public final class HttpConnection {
    private HttpConnection() {}

    /** @return The URL, or null when it is missing or malformed. */
    public static URL getUrl(String url) {
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /** Runs the GET request on the calling thread, then hands the response to the listener. */
    public static void get(HttpRequest request, EventListener<HttpResponse> listener) {
        listener.handle(new Event<>(execute(request)));
    }

    private static HttpResponse execute(HttpRequest request) {
        URL url = getUrl(request.mUrl);
        if (url == null) {
            return new HttpResponse(0, null, new byte[0], -1);
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(request.mTimeout);
            connection.setReadTimeout(request.mTimeout);
            if (request.mUserAgent != null) {
                connection.setRequestProperty("User-Agent", request.mUserAgent);
            }
            for (Map.Entry<String, String> header : request.mHeaders.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            return new HttpResponse(status, connection.getContentType(), in == null ? new byte[0] : in.readAllBytes(), 0);
        } catch (SocketTimeoutException e) {
            return new HttpResponse(0, null, new byte[0], -2);
        } catch (IOException e) {
            return new HttpResponse(0, null, new byte[0], -3);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
