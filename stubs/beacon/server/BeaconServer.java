package beacon.server;

import com.google.gson.JsonObject;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the maker's sign-in and heartbeat service, which cannot be had. signIn gives a user an
 * auth token and a refresh token; an auth token lasts the given lifetime. PUT {root}/beacon/ takes a
 * player's heartbeat (JSON with its session "cid") with "Authorization: Bearer T": an unknown or
 * expired token gets 401; a user watches in one session at a time, so a heartbeat from a new session
 * takes over and a heartbeat from one taken over gets 409 ("nature": "last" ends a session). Accepted
 * heartbeats are recorded with their user and answered with the heartbeat interval in seconds. POST
 * {root}/api/v2/token/refresh with a known {"refreshToken"} answers a new auth token, else 401.
 * Binds 127.0.0.1 on a free port.
 */
public class BeaconServer implements Closeable {

    private final HttpServer server;
    private final int heartbeatIntervalSec;
    private final long tokenLifetimeMs;
    private final Map<String, String> userByToken = new ConcurrentHashMap<>();
    private final Map<String, Long> tokenIssuedAt = new ConcurrentHashMap<>();
    private final Map<String, String> userByRefreshToken = new ConcurrentHashMap<>();
    private final Map<String, String> activeSession = new ConcurrentHashMap<>();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final List<JsonObject> heartbeats = new CopyOnWriteArrayList<>();

    public BeaconServer(int heartbeatIntervalSec, long tokenLifetimeMs) throws IOException {
        this.heartbeatIntervalSec = heartbeatIntervalSec;
        this.tokenLifetimeMs = tokenLifetimeMs;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The sign-in and token refresh root (the beacon config's "authUrl"). */
    public String getRootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The heartbeat URL (the beacon config's "url"). */
    public String getBeaconUrl() {
        return getRootUrl() + "/beacon";
    }

    /** Signs a user in: {auth token, refresh token}. */
    public String[] signIn(String user) {
        String refreshToken = UUID.randomUUID().toString();
        userByRefreshToken.put(refreshToken, user);
        return new String[] {issueToken(user), refreshToken};
    }

    /** The accepted heartbeats, in order, each with its "user". */
    public List<JsonObject> getHeartbeats() {
        return heartbeats;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private String issueToken(String user) {
        String token = UUID.randomUUID().toString();
        userByToken.put(token, user);
        tokenIssuedAt.put(token, System.currentTimeMillis());
        return token;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            JsonObject body = new Gson().fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
            if (exchange.getRequestMethod().equals("POST") && path.equals("/api/v2/token/refresh")) {
                String user = body.has("refreshToken") ? userByRefreshToken.get(body.get("refreshToken").getAsString()) : null;
                if (user == null) {
                    send(exchange, 401, null);
                    return;
                }
                JsonObject reply = new JsonObject();
                reply.addProperty("authorisationToken", issueToken(user));
                send(exchange, 200, reply);
            } else if (exchange.getRequestMethod().equals("PUT") && path.equals("/beacon/")) {
                heartbeat(exchange, body);
            } else {
                send(exchange, 404, null);
            }
        } catch (RuntimeException e) {
            send(exchange, 400, null);
        } finally {
            exchange.close();
        }
    }

    private synchronized void heartbeat(HttpExchange exchange, JsonObject body) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String token = auth == null ? "" : auth.replaceFirst("^Bearer ", "");
        String user = userByToken.get(token);
        if (user == null || System.currentTimeMillis() - tokenIssuedAt.get(token) > tokenLifetimeMs) {
            send(exchange, 401, null);
            return;
        }
        String cid = body.get("cid").getAsString();
        if (sessions.add(cid)) {
            activeSession.put(user, cid);
        } else if (!cid.equals(activeSession.get(user))) {
            send(exchange, 409, null);
            return;
        }
        if (body.has("nature") && body.get("nature").getAsString().equals("last")) {
            activeSession.remove(user);
        }
        body.addProperty("user", user);
        heartbeats.add(body);
        JsonObject reply = new JsonObject();
        reply.addProperty("heartbeatInterval", heartbeatIntervalSec);
        send(exchange, 200, reply);
    }

    private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
        if (body != null) exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
