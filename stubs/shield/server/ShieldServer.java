package shield.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;

/**
 * Stand-in for the maker's downloads server (the root URL handed to the shield module's setup), which
 * cannot be had. It serves programmes from a folder on this machine, one subfolder per programme id:
 * GET /programmes/{id}?quality=Q describes the programme as JSON (url, mimeType, drm: the action token
 * with the licence server), GET /media/{id}/{file} serves its files. The stream is the file named after
 * the quality (high.mp4 for HIGH), else the first file by name. Requests must carry
 * "Authorization: Bearer T" with one of the server's tokens, else 401. POST /licence is the DRM licence
 * endpoint: no licence can be issued here, so it always refuses (403). Binds 127.0.0.1 on a free port.
 */
public class ShieldServer implements Closeable {

    private final HttpServer server;
    private final File folder;
    private final Set<String> tokens;

    public ShieldServer(File folder, String... tokens) throws IOException {
        this.folder = folder;
        this.tokens = Set.of(tokens);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getRootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String token = auth == null ? null : auth.replaceFirst("^Bearer ", "");
            String[] path = exchange.getRequestURI().getPath().split("/", 4);
            if (token == null || !tokens.contains(token)) {
                send(exchange, 401, null, new byte[0]);
            } else if (path.length == 3 && path[1].equals("programmes")) {
                describe(exchange, path[2], token);
            } else if (path.length == 4 && path[1].equals("media") && new File(folder, path[2] + "/" + path[3]).isFile()) {
                send(exchange, 200, null, Files.readAllBytes(new File(folder, path[2] + "/" + path[3]).toPath()));
            } else {
                send(exchange, path.length == 2 && path[1].equals("licence") ? 403 : 404, null, new byte[0]);
            }
        } finally {
            exchange.close();
        }
    }

    private void describe(HttpExchange exchange, String id, String token) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        String quality = query == null ? "" : query.replaceAll("(^|.*&)quality=([^&]*).*", "$2");
        File[] files = new File(folder, id).listFiles(File::isFile);
        if (files == null || files.length == 0) {
            send(exchange, 404, null, new byte[0]);
            return;
        }
        Arrays.sort(files);
        File stream = Arrays.stream(files).filter(f -> f.getName().toLowerCase().startsWith(quality.toLowerCase() + ".")).findFirst().orElse(files[0]);
        String name = stream.getName();
        JsonObject drm = new JsonObject();
        drm.addProperty("id", id);
        drm.addProperty("userId", exchange.getRequestHeaders().getFirst("X-Username"));
        drm.addProperty("token", token);
        drm.addProperty("licensingServerUrl", getRootUrl() + "/licence");
        JsonObject description = new JsonObject();
        description.addProperty("url", getRootUrl() + "/media/" + id + "/" + name);
        description.addProperty("mimeType", name.endsWith(".m3u8") ? "application/x-mpegURL" : name.endsWith(".mpd") ? "application/dash+xml" : null);
        description.add("drm", drm);
        send(exchange, 200, "application/json", description.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }
}
