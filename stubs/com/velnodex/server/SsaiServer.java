package com.velnodex.server;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the SSAI ad service that the SDK's sessions talk to (an ad service, not rebuilt): a plain HTTP server
 * on 127.0.0.1 that answers a session request with a playback URL and the ad breaks of a VMAP file on this machine,
 * and records every request it gets, tracking beacons included.
 * <ul>
 * <li>{@code /analytics/ID}: the VMAP file (format in {@code AnalyticParser}), with {@code ${server}} (this server's
 * URL, for beacon URLs), {@code ${session}} (ID), {@code ${host}} and {@code ${path}} (of the playback URL) filled in.
 * <li>{@code /track...}: 200 with no body; the request is only recorded.
 * <li>any other path: a new session, {@code {"playbackUrl": .., "analyticsUrl": "<server>/analytics/sN"}} as JSON.
 * </ul>
 * A session URL is this server's {@link #getUrl()} plus any path and query, as the player's source URL.
 */
public final class SsaiServer implements Closeable {
    private final HttpServer mServer;
    private final List<String> mRequests = new CopyOnWriteArrayList<>();
    private final AtomicInteger mSessions = new AtomicInteger();

    /** @param port the port to listen on, 0 for any free one. */
    public SsaiServer(int port, Path vmapFile, String playbackUrl) throws IOException {
        String rest = playbackUrl.substring(playbackUrl.indexOf("://") + 3);
        int slash = rest.indexOf('/');
        String host = slash < 0 ? rest : rest.substring(0, slash), path = slash < 0 ? "" : rest.substring(slash);
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        mServer.createContext("/", exchange -> {
            String uri = exchange.getRequestURI().toString(), requestPath = exchange.getRequestURI().getPath();
            mRequests.add(uri);
            byte[] body = new byte[0];
            if (requestPath.startsWith("/analytics/")) {
                body = Files.readString(vmapFile).replace("${server}", getUrl()).replace("${session}", requestPath.substring(11))
                        .replace("${host}", host).replace("${path}", path).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/xml");
            } else if (!requestPath.startsWith("/track")) {
                body = ("{\"playbackUrl\":" + JSONObject.quote(playbackUrl) + ",\"analyticsUrl\":"
                        + JSONObject.quote(getUrl() + "/analytics/s" + mSessions.incrementAndGet()) + "}").getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
            }
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        mServer.start();
    }

    /** @return {@code http://127.0.0.1:PORT}, the address the server listens on. */
    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** @return The path and query of every request received, in order. */
    public List<String> getRequests() {
        return mRequests;
    }

    @Override
    public void close() {
        mServer.stop(0);
    }
}
