/*
 * Supplies an OkHttp client with a TLS socket factory on the system trust store, and a cookie jar
 * that stores OkHttp cookies in java.net's CookieHandler. The jar writes cookies as Set-Cookie
 * headers and reads them back by parsing the Cookie header the handler builds.
 */
package com.alletec.doris.upstream;

import android.util.Pair;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * TLS and cookies for the player's OkHttp client.
 */
public final class DorisOkhttpHelper {

    private DorisOkhttpHelper() {
    }

    /**
     * A TLS socket factory over the system's trusted certificates, and its trust manager.
     */
    public static Pair<javax.net.ssl.SSLSocketFactory, X509TrustManager> createSSLSocketFactory() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trust store.
            factory.init((KeyStore) null);
            // The first trust manager is taken as the X509 one, which OkHttp needs alongside the
            // socket factory.
            X509TrustManager trustManager = (X509TrustManager) factory.getTrustManagers()[0];
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // No key managers, so no client certificate is offered; a null random source selects
            // the default one.
            sslContext.init(null, new TrustManager[]{trustManager}, null);
            return Pair.create(sslContext.getSocketFactory(), trustManager);
        } catch (GeneralSecurityException e) {
            // Checked security errors become unchecked, so callers need no try block.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Keeps the player's cookies in the process-wide {@link CookieHandler}, so they are shared
     * with the app's other HTTP clients; one is installed when there is none.
     */
    public static class JavaNetCookieJar implements CookieJar {
        private final CookieHandler cookieHandler;

        public JavaNetCookieJar() {
            // Locked on the class so two jars made at once do not each install a handler.
            synchronized (CookieHandler.class) {
                if (CookieHandler.getDefault() == null) CookieHandler.setDefault(new CookieManager());
                cookieHandler = CookieHandler.getDefault();
            }
        }

        @Override
        public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
            List<String> headers = new ArrayList<>();
            // Each cookie is rendered as a Set-Cookie value; if storing fails, the cookies are
            // dropped.
            for (Cookie cookie : cookies) headers.add(cookie.toString());
            try {
                cookieHandler.put(url.uri(), Collections.singletonMap("Set-Cookie", headers));
            } catch (IOException ignored) {
            }
        }

        @Override
        public List<Cookie> loadForRequest(HttpUrl url) {
            List<Cookie> cookies = new ArrayList<>();
            try {
                for (Map.Entry<String, List<String>> header : cookieHandler.get(url.uri(), Collections.emptyMap()).entrySet()) {
                    if (!"Cookie".equalsIgnoreCase(header.getKey())) continue;
                    for (String value : header.getValue()) {
                        // Cookie header values split into name=value pairs: "a=1; b=2" gives a=1
                        // and b=2.
                        for (String pair : value.split(";")) {
                            int eq = pair.indexOf('=');
                            // A pair with no = or with an empty name is skipped.
                            if (eq <= 0) continue;
                            // The domain is set to the request host, since a Cookie header carries
                            // none.
                            cookies.add(new Cookie.Builder().name(pair.substring(0, eq).trim())
                                    .value(pair.substring(eq + 1).trim()).domain(url.host()).build());
                        }
                    }
                }
            } catch (IOException | IllegalArgumentException ignored) {
            }
            // A malformed name or value ends parsing early; the cookies built before it are still
            // returned.
            return cookies;
        }
    }
}
