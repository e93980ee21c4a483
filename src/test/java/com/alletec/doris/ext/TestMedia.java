package com.alletec.doris.ext;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import androidx.media3.common.C;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/**
 * Media for the tests: a silent 16-bit PCM WAV, an AAC segment, served from 127.0.0.1 with byte ranges, a BIF file,
 * and files served by path.
 */
public final class TestMedia {

    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
    private static HttpServer files;

    /**
     * Mono 16-bit PCM at 8000 Hz takes 16000 bytes a second, after a 44-byte header. For example,
     * wav(5) is 44 + 80000 bytes.
     */
    public static byte[] wav(int seconds) {
        int size = seconds * 16000;
        // The buffer is zero-filled, so the samples are silence. WAV fields are little-endian.
        ByteBuffer wav = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own 8 bytes: 36 header bytes plus the data.
        // The fmt fields are chunk length 16, PCM, 1 channel, 8000 Hz, 16000 bytes/s, block align
        // 2 and 16 bits. They must agree with the size computed above.
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + size).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(size);
        return wav.array();
    }

    /** An HLS segment of 16 ADTS frames (AAC, 8 kHz, mono), 2.048 s. */
    public static byte[] aac() {
        // Frames sit 111 bytes apart, and this stride and the header bytes must change together.
        // Only the 7-byte headers are written; the rest of each frame stays zero. 16 frames of
        // 1024 samples at 8 kHz are 16 × 128 ms = 2.048 s.
        ByteBuffer segment = ByteBuffer.allocate(16 * 111);
        for (int i = 0; i < 16; i++) segment.position(i * 111).put(new byte[]{(byte) 0xFF, (byte) 0xF1, 0x6C, 0x40, 0x0D, (byte) 0xFF, (byte) 0xFC});
        return segment.array();
    }

    /** A BIF file: magic, image count and ms per timestamp, (timestamp, offset) pairs from byte 64 ending in -1, the images. */
    public static byte[] bif(int msPerTimestamp, int[] timestamps, byte[]... images) {
        // The images follow the 64-byte header and an index of 8-byte entries, one per image plus
        // the end entry. For example, two images start at 64 + 24 = 88. timestamps needs at least
        // images.length values; any extra are ignored.
        int offset = 64 + 8 * (images.length + 1), size = offset;
        for (byte[] image : images) size += image.length;
        // The absolute putInt calls leave the position after the 8-byte magic, so the index
        // position is set explicitly.
        ByteBuffer bif = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)
                .put(new byte[]{(byte) 0x89, 'B', 'I', 'F', 0x0d, 0x0a, 0x1a, 0x0a}).putInt(12, images.length).putInt(16, msPerTimestamp);
        bif.position(64);
        for (int i = 0; i <= images.length; i++) {
            // The end entry holds -1 and the offset just past the last image, which is the file's
            // length. The last image's size is therefore the difference between the last two
            // offsets.
            bif.putInt(i < images.length ? timestamps[i] : -1).putInt(offset);
            if (i < images.length) offset += images[i].length;
        }
        for (byte[] image : images) bif.put(image);
        return bif.array();
    }

    /**
     * Serves the body at the path, beside the files served before, from one server that answers 404
     * to any other path; returns the file's URL.
     */
    public static synchronized String serve(String path, byte[] body) throws IOException {
        // One server, created on the first call, serves every path; synchronized keeps concurrent
        // first calls from creating two. Port 0 takes any free port.
        if (files == null) {
            files = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            files.createContext("/", exchange -> {
                // The map is concurrent because the handler reads it on the server's threads while
                // tests write to it.
                byte[] file = FILES.get(exchange.getRequestURI().getPath());
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(file == null ? 404 : 200, file == null ? -1 : file.length);
                if (file != null) exchange.getResponseBody().write(file);
                exchange.close();
            });
            files.start();
        }
        // Serving a path again replaces its body, and clients see the new one on their next
        // request.
        FILES.put(path, body);
        return url(files) + path;
    }

    /**
     * Serves the body at every path; the server's URL is http://127.0.0.1:PORT.
     */
    public static HttpServer serve(byte[] body) throws IOException {
        // Each call starts its own server, which the caller must stop.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            // Only the range's start is read, and the answer always runs to the end of the body.
            // Without a Range header, the whole body goes out with 200.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
            // Every path answers as WAV, whatever its name.
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            if (range != null) exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
            try {
                // Writing fails once the client closes the connection mid-body.
                exchange.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
                exchange.getResponseBody().write(body, from, body.length - from);
            } catch (IOException ignored) {
                // the player stopped reading
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    /**
     * Robolectric's audio track takes a whole stream at once; without audio renderer the player's
     * clock paces playback, which the main looper's clock drives.
     */
    public static DefaultTrackSelector.Parameters.Builder clockPaced(Context context) {
        // With audio tracks disabled, the main looper's clock decides how far playback gets.
        return new DefaultTrackSelector.Parameters.Builder(context).setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true);
    }

    public static String url(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Runs the main looper in steps of 50 ms of its clock, while other threads load, until the
     * condition holds or the time is up.
     */
    public static boolean idleUntil(BooleanSupplier condition, long maxMs) throws InterruptedException {
        // maxMs counts looper time, not wall time. For example, 10000 ms is at most 200 steps,
        // with about 1 s of real sleep in total. The 5 ms sleep lets loader threads make progress
        // between steps.
        for (long ms = 0; ms < maxMs && !condition.getAsBoolean(); ms += 50) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
        // The condition is checked once more, so it may still pass on the last step.
        return condition.getAsBoolean();
    }
}
