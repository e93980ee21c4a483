/*
 * Robolectric tests that drive the player against a local HTTP server whose routes return bodies
 * built in memory, such as WAV, a hand-assembled Matroska file, HLS playlists, AAC, WebVTT, BIF
 * and PNG. Each test builds a player with a recording plugin and listener, loads a source, then
 * pumps the main looper through idleUntil until a condition holds, while loads run on real
 * threads. Events and plugin calls are kept in arrival order so tests can assert sequences; a
 * route can change its reply by how often its path has been requested, and tearDown releases the
 * player before it stops the server.
 */
package com.alletec.doris;

import static com.alletec.doris.ext.TestMedia.wav;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaDrm;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.SurfaceView;
import android.view.View;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.Player;
import androidx.media3.common.endeavor.LimitedSeekRange;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.CacheWriter;
import androidx.media3.exoplayer.drm.DrmSessionManager;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.extractor.mp4.PsshAtomUtil;

import com.alletec.doris.analytics.PlaybackStats;
import com.alletec.doris.clipinsertion.ExoDorisClipInsertionBuilder;
import com.alletec.doris.clipinsertion.ExoDorisClipInsertionPlayer;
import com.alletec.doris.datasaver.PlaybackQuality;
import com.alletec.doris.entity.DorisPlayerEvent;
import com.alletec.doris.entity.DorisPlayerEvent.Event;
import com.alletec.doris.entity.Source;
import com.alletec.doris.entity.SourceBuilder;
import com.alletec.doris.entity.TextTrack;
import com.alletec.doris.entity.Track;
import com.alletec.doris.entity.TracksPolicy;
import com.alletec.doris.entity.VideoType;
import com.alletec.doris.ext.TestMedia;
import com.alletec.doris.plugin.Plugin;
import com.alletec.doris.source.DorisMediaSourceFactory;
import com.sun.net.httpserver.HttpServer;
import com.telrorix.shield.downloads.manager.DlmWrapper;
import com.telrorix.shield.drm.entity.ActionToken;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.IntFunction;

import javax.imageio.ImageIO;

/**
 * The player core through ExoDorisBuilder as the app builds it, on media made here and served from
 * 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class ExoDorisTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Maps each path to a body maker that receives that path's request count. It is a concurrent
     * map because tests add routes while server threads read them.
     */
    private final Map<String, IntFunction<byte[]>> routes = new ConcurrentHashMap<>();
    /**
     * Every requested path in arrival order, appended on server threads; tests use it to check
     * what was fetched and how many times.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /**
     * Player events in the order the listener received them.
     */
    private final List<DorisPlayerEvent> events = new ArrayList<>();
    /**
     * Names of plugin callbacks in order, such as "loaded VOD", "playing" and "ended".
     */
    private final List<String> pluginCalls = new ArrayList<>();
    private HttpServer server;
    private ExoDoris doris;

    @Before
    public void setUp() throws Exception {
        // Port 0 makes the system choose a free port, which url reads back; a backlog of 0 uses
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The catch-all context for paths with no more specific context, such as the licence path
        // that licenceKeyIds registers.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            IntFunction<byte[]> route = routes.get(path);
            // count runs after the path was added, so the first request for a path passes n = 1.
            byte[] body = route == null ? null : route.apply(count(path));
            // A missing route or a null body gives 404; a length of -1 tells HttpServer that no
            // body follows, otherwise the fixed length is sent.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Runs even after a failed assertion, so the player is freed before the server goes away;
        // stop(0) does not wait for exchanges still in progress.
        if (doris != null) doris.release();
        server.stop(0);
    }

    private int count(String path) {
        // Iterating a synchronized list requires holding its lock, because server threads keep
        // appending to it.
        synchronized (requests) {
            return Collections.frequency(requests, path);
        }
    }

    private String serve(String path, byte[] body) {
        // The body is the same for every request count; the full URL is returned so it can go
        // straight into a source.
        routes.put(path, n -> body);
        return url(path);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** A Matroska file with one 16-bit PCM audio track per language, 2 s long. */
    private static byte[] mkv(String... languages) {
        ByteArrayOutputStream tracks = new ByteArrayOutputStream(), blocks = new ByteArrayOutputStream();
        // One track entry per language, with number and UID both i, the PCM codec string, the
        // language bytes and an 8000 Hz rate.
        for (int i = 1; i <= languages.length; i++) {
            ByteBuffer rate = ByteBuffer.allocate(8).putDouble(8000);
            write(tracks, ebml(0xAE, ebml(0xD7, i), ebml(0x73C5, i), ebml(0x83, 2), ebml(0x86, "A_PCM/INT/LIT".getBytes()),
                    ebml(0x22B59C, languages[i - 1].getBytes()), ebml(0xE1, ebml(0xB5, rate.array()), ebml(0x9F, 1), ebml(0x6264, 16))));
        }
        // Every 100 ms from 0 to 1900 there is one block per track: the track number as 0x80 | i,
        // a 16-bit big-endian time, one more header byte, then 1600 zero bytes, which is 800
        // 16-bit samples or 100 ms at 8000 Hz.
        for (int t = 0; t < 2000; t += 100) {
            for (int i = 1; i <= languages.length; i++) {
                write(blocks, ebml(0xA3, concat(new byte[]{(byte) (0x80 | i), (byte) (t >> 8), (byte) t, (byte) 0x80}, new byte[1600])));
            }
        }
        // seekable: a cue points at the one cluster, which follows info, tracks and these 69 bytes of cues
        byte[] head = concat(ebml(0x1549A966, ebml(0x2AD7B1, 1000000), ebml(0x4489, ByteBuffer.allocate(8).putDouble(2000).array())),
                ebml(0x1654AE6B, tracks.toByteArray()));
        // ebml always writes integers as 4 bytes, so these cues stay 69 bytes whatever head.length
        // is: each integer element is 1 + 8 + 4 = 13 bytes, the positions are 35, the point is 57,
        // and the outer ID and size bring it to 69.
        byte[] cues = ebml(0x1C53BB6B, ebml(0xBB, ebml(0xB3, 0), ebml(0xB7, ebml(0xF7, 1), ebml(0xF1, head.length + 69))));
        // A header element, then one segment holding head, cues and the cluster in that order; the
        // cue offset counts from the start of this segment's data.
        return concat(ebml(0x1A45DFA3, ebml(0x4282, "matroska".getBytes())),
                ebml(0x18538067, head, cues, ebml(0x1F43B675, ebml(0xE7, 0), blocks.toByteArray())));
    }

    /**
     * Writes one element: the ID bytes without leading zeros (0xAE takes one byte, 0x1A45DFA3
     * four), an 8-byte size, then the data. A lone Integer becomes 4 big-endian bytes; any other
     * content must be byte arrays, which are concatenated.
     */
    private static byte[] ebml(int id, Object... content) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int shift = 24; shift >= 0; shift -= 8) if ((id >>> shift) != 0) out.write(id >>> shift);
        byte[] data = content.length == 1 && content[0] instanceof Integer
                ? new byte[]{(byte) ((int) content[0] >> 24), (byte) ((int) content[0] >> 16), (byte) ((int) content[0] >> 8), (byte) (int) content[0]}
                : concat(content);
        // OR-ing with the marker puts 0x01 in the first size byte, which selects the 8-byte length
        // form; for example, 1600 bytes gives 01 00 00 00 00 00 06 40.
        write(out, ByteBuffer.allocate(8).putLong(data.length | 0x0100000000000000L).array());
        write(out, data);
        return out.toByteArray();
    }

    private static byte[] concat(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each part is cast to byte[], so any other type throws ClassCastException; this is why
        // ebml handles a lone Integer first.
        for (Object part : parts) write(out, (byte[]) part);
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, byte[] bytes) {
        out.write(bytes, 0, bytes.length);
    }

    /**
     * Reads a private field declared on exactly the given class, not an inherited one; used to
     * reach the player's media session.
     */
    private static Object field(Class<?> type, String name, Object owner) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * A black RGB image encoded as PNG; the tests tell preview images apart by width alone.
     */
    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /**
     * Keeps the player in doris for idleUntil and tearDown, and installs the recording plugin and
     * listener on every player the tests build.
     */
    private ExoDoris build(ExoDorisBuilder builder, boolean playWhenReady) {
        doris = builder.setPlayWhenReady(playWhenReady).setPlugins(Collections.singletonList(new Plugin() {
            @Override public void released() { pluginCalls.add("released"); }
            @Override public void videoLoaded(VideoType videoType) { pluginCalls.add("loaded " + videoType); }
            @Override public void playing() { pluginCalls.add("playing"); }
            @Override public void videoEnded() { pluginCalls.add("ended"); }
            @Override public void currentPlaybackTimeChanged(long currentTimeMs, long positionMs, long bufferedMs, long durationMs) { }
        })).build();
        doris.setDorisListener(new DorisPlayerOutput() {
            @Override public void onPlayerEvent(DorisPlayerEvent event) { events.add(event); }
        });
        return doris;
    }

    /** Runs the main looper, 50 ms at a time, until the condition holds; loads run meanwhile in real time. */
    private void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 30 s of real time; each round also sleeps 10 ms so loader threads and the
        // server can make progress.
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        // The condition is checked once more after the loop, so a late success still passes, and a
        // timeout message reports the player's error.
        assertTrue("timed out; player error " + doris.getExoPlayer().getPlayerError(), condition.getAsBoolean());
    }

    private List<String> seen(Event... kinds) {
        List<String> seen = new ArrayList<>();
        for (DorisPlayerEvent e : events) {
            // STATE_CHANGED entries are reported by state name and other events by event name,
            // keeping the order in which both kinds arrived.
            for (Event kind : kinds) if (e.event == kind) seen.add(kind == Event.STATE_CHANGED ? e.details.state.name() : kind.name());
        }
        return seen;
    }

    private DorisPlayerEvent last(Event kind) {
        DorisPlayerEvent last = null;
        // Null when no event of that kind arrived, which tests use to check for no ERROR.
        for (DorisPlayerEvent e : events) if (e.event == kind) last = e;
        return last;
    }

    /** The device's DRM as far as a licence request: it opens sessions and makes key requests of the init data. */
    @Implements(MediaDrm.class)
    public static class ShadowMediaDrm {
        @Implementation
        protected byte[] openSessionNative(int securityLevel) {
            // A fixed one-byte session id for every session opened.
            return new byte[]{1};
        }

        @Implementation
        protected MediaDrm.KeyRequest getKeyRequest(byte[] scope, byte[] init, String mimeType, int keyType, HashMap<String, String> parameters) {
            MediaDrm.KeyRequest request = ReflectionHelpers.callConstructor(MediaDrm.KeyRequest.class);
            // The key request's data is the init data itself, so the licence request the player
            // sends carries the PSSH contents; the default URL is left empty.
            ReflectionHelpers.setField(request, "mData", init);
            ReflectionHelpers.setField(request, "mDefaultUrl", "");
            return request;
        }
    }

    /** An HLS media playlist of one segment, 0.aac, under a Widevine key with this key id. */
    public static byte[] widevinePlaylist(UUID keyId) {
        // A Widevine PSSH box for this one key id with no extra data, inlined as a base64 data URI
        // so no key file has to be served.
        String pssh = Base64.getEncoder().encodeToString(PsshAtomUtil.buildPsshAtom(C.WIDEVINE_UUID, new UUID[]{keyId}, null));
        // One 2.048 s segment, with ENDLIST closing the playlist as VOD.
        return ("#EXTM3U\n#EXT-X-TARGETDURATION:3\n#EXT-X-KEY:METHOD=SAMPLE-AES-CTR,KEYFORMAT=\"urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed\","
                + "URI=\"data:text/plain;base64," + pssh + "\"\n#EXTINF:2.048,\n0.aac\n#EXT-X-ENDLIST\n").getBytes();
    }

    /** The X-Key-Ids header of each licence request to this path, which refuses them. */
    private List<String> licenceKeyIds(String path) {
        List<String> keyIds = Collections.synchronizedList(new ArrayList<>());
        // More specific than "/", so these requests bypass the catch-all handler and are not
        // counted in requests.
        server.createContext(path, exchange -> {
            keyIds.add(exchange.getRequestHeaders().getFirst("X-Key-Ids"));
            // 403 with no body refuses the licence; the tests only need the header that arrived.
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
        });
        return keyIds;
    }

    @Test
    public void playsSourceToTheEndWithEventsInOrder() throws Exception {
        // The WAV is 3 s long (its 3000 ms duration is asserted below); with playWhenReady true it
        // plays straight through to ENDED.
        build(new ExoDorisBuilder(context), true).load(new SourceBuilder().setId("a").setUrl(serve("/a.wav", wav(3))).build());
        idleUntil(() -> doris.getPlaybackState() == Player.STATE_ENDED);
        // TRACK_INFO_CHANGED arrives between PREPARED and STARTED_PLAYING.
        assertEquals(List.of("PREPARED", "TRACK_INFO_CHANGED", "STARTED_PLAYING", "PLAYING", "ENDED"),
                seen(Event.STATE_CHANGED, Event.TRACK_INFO_CHANGED));
        // The plugin hears one load as VOD, then playing and ended, and no release before
        // tearDown.
        assertEquals(List.of("loaded VOD", "playing", "ended"), pluginCalls);
        assertEquals(3000, last(Event.POSITION_CHANGED).details.duration);
    }

    @Test
    public void playPauseSeekSpeedAndStop() throws Exception {
        // seekForward below uses the 2000 ms forward increment.
        build(new ExoDorisBuilder(context).setForwardIncrementMs(2000), false).load(new SourceBuilder().setUrl(serve("/a.wav", wav(10))).build());
        idleUntil(() -> doris.getPlaybackState() == Player.STATE_READY);
        doris.play();
        idleUntil(() -> doris.getExoPlayer().isPlaying());
        doris.pause();
        idleUntil(() -> last(Event.STATE_CHANGED).details.state == DorisPlayerEvent.State.PAUSED);
        doris.seekTo(4000);
        // seekTo is reflected in the position at once, without running the looper.
        assertEquals(4000, doris.getCurrentPosition());
        doris.seekBy(-1000);
        assertEquals(3000, doris.getCurrentPosition());
        doris.seekForward();
        // 3000 plus the 2000 ms forward increment gives 5000.
        assertEquals(5000, doris.getCurrentPosition());
        doris.seekBy(60000);
        // A seek 60 s past the 10 s end is ignored and leaves the position at 5000; it is not
        // clamped to the end.
        assertEquals(5000, doris.getCurrentPosition());
        doris.setPlaybackSpeed(2f);
        assertEquals(2f, doris.getExoPlayer().getPlaybackParameters().speed, 0f);
        doris.stop();
        // stop returns the player to IDLE, not ENDED.
        idleUntil(() -> doris.getPlaybackState() == Player.STATE_IDLE);
    }

    @Test
    public void listsAndSelectsTracksAndAppliesTracksPolicy() throws Exception {
        // Both subtitle files share this one cue; only their languages differ.
        byte[] vtt = "WEBVTT\n\n00:00.000 --> 00:02.000\nHola\n".getBytes();
        // A single rule: audio in spa goes with subtitles in fr.
        TracksPolicy policy = new TracksPolicy(List.of(new TracksPolicy.TrackPolicy("spa", "fr")));
        build(new ExoDorisBuilder(context).setTracksPolicy(policy), false).load(new SourceBuilder().setUrl(serve("/a.mkv", mkv("eng", "spa")))
                .setTextTracks(new TextTrack[]{new TextTrack(Uri.parse(serve("/fr.vtt", vtt)), null, "fr"),
                        new TextTrack(Uri.parse(serve("/de.vtt", vtt)), null, "de")}).build());
        idleUntil(() -> last(Event.TRACK_INFO_CHANGED) != null);
        // Languages are reported as two-letter codes even though the file and the policy use
        // three-letter ones; English audio comes first and is the only track flagged true.
        assertEquals(List.of(new Track(C.TRACK_TYPE_AUDIO, "en", "en", true), new Track(C.TRACK_TYPE_AUDIO, "es", "es", false),
                new Track(C.TRACK_TYPE_TEXT, "fr", "fr", false), new Track(C.TRACK_TYPE_TEXT, "de", "de", false)),
                last(Event.TRACK_INFO_CHANGED).details.tracks);
        doris.selectTrack(new Track(C.TRACK_TYPE_TEXT, "de", "de", false));
        // Selection takes effect through the looper, so the test waits rather than asserting
        // straight away.
        idleUntil(() -> "de".equals(selectedLanguage(C.TRACK_TYPE_TEXT)));
        // Spanish audio brings the policy's French subtitles, and the subtitle choice leaves the list
        doris.selectTrack(new Track(C.TRACK_TYPE_AUDIO, "es", "es", false));
        idleUntil(() -> "fr".equals(selectedLanguage(C.TRACK_TYPE_TEXT)));
        assertEquals("es", selectedLanguage(C.TRACK_TYPE_AUDIO));
        idleUntil(() -> last(Event.TRACK_INFO_CHANGED).details.tracks.size() == 2);
        // The policy handler records subtitles as off even though French text is selected in the
        // player.
        assertFalse(doris.getTrackSelector().getTrackPolicyHandler().isSubtitleEnabled());
    }

    /**
     * Returns the language of the first format in the first selected group of the type, or null
     * when nothing of that type is selected.
     */
    private String selectedLanguage(int type) {
        for (androidx.media3.common.Tracks.Group group : doris.getExoPlayer().getCurrentTracks().getGroups()) {
            if (group.getType() == type && group.isSelected()) return group.getMediaTrackGroup().getFormat(0).language;
        }
        return null;
    }

    @Test
    public void resumesAndPlaysALimitedSeekRange() throws Exception {
        String wav = serve("/a.wav", wav(600)); // long past the range end: here the WAV plays out as fast as it is fed
        // Resume position 6000 ms places the player there by READY, without playing.
        build(new ExoDorisBuilder(context), false).load(new SourceBuilder().setUrl(wav).setResumePosition(6000).build());
        idleUntil(() -> doris.getPlaybackState() == Player.STATE_READY);
        assertEquals(6000, doris.getCurrentPosition());
        // 2 s to 5 s of the stream play as VOD from seekbar 0, and playback ends at the range end
        doris.load(new SourceBuilder().setUrl(wav).setLimitedSeekRange(LimitedSeekRange.from(2000, 5000, true)).build());
        idleUntil(() -> doris.getExoPlayer().getPlaybackState() == Player.STATE_READY);
        // The ExoPlayer position stays in stream time, 2000, while the seekbar values are relative
        // to the range: 2000 − 2000 = 0, and the duration is 5000 − 2000 = 3000.
        assertEquals(2000, doris.getExoPlayer().getCurrentPosition());
        assertEquals(0, doris.getCurrentPosition());
        assertEquals(3000, doris.getDuration());
        // Seekbar 3000 is stream time 2000 + 3000 = 5000, the range end.
        doris.seekTo(3000);
        doris.play();
        // the range end is checked once a second from PLAYING on, while the WAV plays far past it
        idleUntil(() -> seen(Event.STATE_CHANGED).contains("PLAYING"));
        // Advances the looper clock 2 s so the once-a-second range check runs at least once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        idleUntil(() -> doris.getPlaybackState() == Player.STATE_ENDED);
        // Ending at the range leaves the seekbar at the range length, clears playWhenReady and
        // reports ENDED.
        assertEquals(3000, doris.getCurrentPosition());
        assertFalse(doris.getExoPlayer().getPlayWhenReady());
        assertEquals(DorisPlayerEvent.State.ENDED, last(Event.STATE_CHANGED).details.state);
    }

    @Test
    public void recoversBehindLiveWindowAndStopsOnManifest404s() throws Exception {
        // AAC in ADTS frames, "decoded" by a codec that passes the bytes on
        MediaFormat aac = MediaFormat.createAudioFormat(MimeTypes.AUDIO_AAC, 8000, 1);
        // Registered under the same name in the codec list and as a shadow decoder, with 2048-byte
        // buffers, so the player both finds and creates it.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("pass.aac").setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(aac).build()).build());
        ShadowMediaCodec.addDecoder("pass.aac", new ShadowMediaCodec.CodecConfig(2048, 2048, (in, out) -> out.put(in)));
        // media3 keeps the decoder lists it found for earlier tests in this JVM (none for AAC)
        MediaCodecUtil.clearDecoderInfoCache();
        // a live playlist that is 100 segments further on from its second load
        routes.put("/live.m3u8", n -> {
            // n is this playlist's request count: loads 1 and 2 list segments 0 to 3 at media
            // sequence 0, and from the third load on the playlist lists 100 to 103 at sequence
            // 100.
            StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:" + (n < 3 ? 0 : 100) + "\n");
            for (int i = 0; i < 4; i++) playlist.append("#EXTINF:2.048,\n").append(n < 3 ? i : 100 + i).append(".aac\n");
            return playlist.toString().getBytes();
        });
        // Every segment that either window names, 0 to 103, serves the same AAC body.
        for (int i = 0; i < 104; i++) serve("/" + i + ".aac", TestMedia.aac());
        build(new ExoDorisBuilder(context), true).load(new SourceBuilder().setUrl(url("/live.m3u8")).build());
        // A fetch of 101.aac shows the player moved into the new window, and it still plays with
        // no ERROR event.
        idleUntil(() -> requests.contains("/101.aac") && doris.getExoPlayer().isPlaying());
        assertNull(last(Event.ERROR));
        // a playlist that is never there: the third 404 stops the player before it fails
        doris.load(new SourceBuilder().setUrl(url("/gone.m3u8")).build());
        // After the third request and IDLE, another 10 s of looper time would allow further
        // retries; the count staying at 3 shows none were made.
        idleUntil(() -> doris.getPlaybackState() == Player.STATE_IDLE && count("/gone.m3u8") == 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(3, count("/gone.m3u8"));
        assertNull(doris.getExoPlayer().getPlayerError());
    }

    @Test
    @Config(shadows = ShadowMediaDrm.class)
    public void licenceRequestCarriesThePlaylistsKeyIds() throws Exception {
        // A random key id, so the header can only match this test's playlist.
        UUID keyId = UUID.randomUUID();
        serve("/drm.m3u8", widevinePlaylist(keyId));
        serve("/0.aac", TestMedia.aac());
        // Registered before the load, so the first licence request is caught.
        List<String> keyIds = licenceKeyIds("/licence");
        // The DRM params name only the licence URL; the key id has to come from the playlist's
        // PSSH.
        build(new ExoDorisBuilder(context), false).load(new SourceBuilder().setUrl(url("/drm.m3u8"))
                .setDrmParams(ActionToken.fromJson("{\"licensingServerUrl\":\"" + url("/licence") + "\"}")).build());
        idleUntil(() -> !keyIds.isEmpty());
        // The header carries the key id as 32 hex digits without dashes.
        assertEquals(keyId.toString().replace("-", ""), keyIds.get(0));
    }

    @Test
    @Config(shadows = ShadowMediaDrm.class)
    public void eachHlsSourceOfOneFactoryReadsItsOwnKeyIds() throws Exception {
        UUID keyId = UUID.randomUUID();
        serve("/first.m3u8", widevinePlaylist(keyId));
        // The second playlist has another random key id, so reading it instead of the first would
        // fail the assertion.
        serve("/second.m3u8", widevinePlaylist(UUID.randomUUID()));
        serve("/0.aac", TestMedia.aac());
        List<String> keyIds = licenceKeyIds("/licence");
        Source first = new SourceBuilder().setUrl(url("/first.m3u8"))
                .setDrmParams(ActionToken.fromJson("{\"licensingServerUrl\":\"" + url("/licence") + "\"}")).build();
        // two sources of one factory, as for a playlist of two items; the first one plays
        DorisMediaSourceFactory factory = new DorisMediaSourceFactory(context, new DefaultHttpDataSource.Factory());
        MediaSource firstSource = factory.createMediaSource(first.getMediaItem());
        // Made after the first source but never played; the assertion holds only if it leaves the
        // first source's key ids alone.
        factory.createMediaSource(new SourceBuilder(first).setUrl(url("/second.m3u8")).build().getMediaItem());
        // The source goes straight to the ExoPlayer rather than through load, so only the
        // factory's per-source state is tested.
        build(new ExoDorisBuilder(context), false).getExoPlayer().setMediaSource(firstSource);
        doris.getExoPlayer().prepare();
        idleUntil(() -> !keyIds.isEmpty());
        assertEquals(keyId.toString().replace("-", ""), keyIds.get(0));
    }

    @Test
    public void mediaSourceFactoryKeepsTheCallersDrmProvider() {
        List<MediaItem> asked = new ArrayList<>();
        // Making a source asks the caller's provider once with the item; nothing is fetched, so
        // /a.wav needs no route.
        new DorisMediaSourceFactory(context, new DefaultHttpDataSource.Factory())
                .setDrmSessionManagerProvider(item -> {
                    asked.add(item);
                    return DrmSessionManager.DRM_UNSUPPORTED;
                })
                .createMediaSource(MediaItem.fromUri(url("/a.wav")));
        assertEquals(1, asked.size());
    }

    @Test
    public void reportsNerdStats() throws Exception {
        String url = serve("/a.wav", wav(3));
        build(new ExoDorisBuilder(context), true).load(new SourceBuilder().setUrl(url).build());
        // Set after load and before any stats are read; the stats still report it.
        doris.setStreamSessionId("session-1");
        idleUntil(() -> doris.getPlaybackState() == Player.STATE_ENDED);
        PlaybackStats stats = doris.requestPlaybackStats();
        assertEquals(url, stats.getUri());
        // The total byte count equals the size of the whole WAV body.
        assertEquals(wav(3).length, stats.getTotalBytes());
        assertEquals("session-1", stats.getStreamSessionId());
        // Audio-only media: the audio format is raw PCM and there is no video format.
        assertEquals(MimeTypes.AUDIO_RAW, stats.getAudioFormat().sampleMimeType);
        assertNull(stats.getVideoFormat());
        assertTrue(stats.getPlaybackTime() > 0);
        assertTrue(stats.getLastEventTimeMs() >= stats.getLoadedTimeMs());
    }

    @Test
    public void showsBifAndWebVttPreviewImages() throws Exception {
        byte[] bif = TestMedia.bif(1000, new int[]{0, 5}, png(16, 9), png(32, 18));
        String wav = serve("/a.wav", wav(10));
        // seekbar positions, which start 1 s into the stream here
        build(new ExoDorisBuilder(context), false).load(new SourceBuilder().setUrl(wav).setPreviewBIFUrl(serve("/p.bif", bif))
                .setLimitedSeekRange(LimitedSeekRange.from(1000, 9000, false)).build());
        idleUntil(() -> doris.requestPreviewImage(4000) != null);
        // Seekbar 4000 is stream 5000, where the wider image begins; 3999 is stream 4999 and still
        // gets the first image.
        assertEquals(32, doris.requestPreviewImage(4000).getWidth());
        assertEquals(16, doris.requestPreviewImage(3999).getWidth());
        // WebVTT thumbnails: regions of a sprite next to the track
        serve("/thumbs/sprite.png", png(48, 18));
        // Cues 0–5 s point at the left 32×18 region of the sprite and 5–10 s at a 16×9 region to
        // its right; sprite.png resolves relative to t.vtt, under /thumbs/.
        String vtt = "WEBVTT\n\n00:00.000 --> 00:05.000\nsprite.png#xywh=0,0,32,18\n\n00:05.000 --> 00:10.000\nsprite.png#xywh=32,0,16,9\n";
        // No limited seek range this time, so positions are stream time: 6000 falls in the second
        // cue and 1000 in the first.
        doris.load(new SourceBuilder().setUrl(wav).setPreviewBIFUrl(serve("/thumbs/t.vtt", vtt.getBytes())).build());
        idleUntil(() -> doris.requestPreviewImage(6000) != null);
        assertEquals(16, doris.requestPreviewImage(6000).getWidth());
        assertEquals(32, doris.requestPreviewImage(1000).getWidth());
    }

    @Test
    public void capsVideoBitrateToSaveData() {
        // LOW caps video at 1,500,000 bit/s, and "high" removes the cap by setting
        // Integer.MAX_VALUE.
        build(new ExoDorisBuilder(context).setPlaybackQuality(PlaybackQuality.LOW), false);
        assertEquals(1500000, doris.getTrackSelector().getParameters().maxVideoBitrate);
        doris.setPlaybackQuality(PlaybackQuality.from("high"));
        assertEquals(Integer.MAX_VALUE, doris.getTrackSelector().getParameters().maxVideoBitrate);
    }

    @Test
    public void mediaSessionDrivesThePlayer() throws Exception {
        build(new ExoDorisBuilder(context), false).load(new SourceBuilder().setUrl(serve("/a.wav", wav(10))).build());
        idleUntil(() -> doris.getPlaybackState() == Player.STATE_READY);
        // what a controller's commands reach: the callback of the player's session (Robolectric has no session service)
        Object session = field(ExoDoris.class, "mediaSession", doris);
        Method getCallback = Class.forName("android.support.v4.media.session.MediaSessionCompat$MediaSessionImpl").getMethod("getCallback");
        getCallback.setAccessible(true);
        MediaSessionCompat.Callback controls = (MediaSessionCompat.Callback) getCallback.invoke(field(MediaSessionCompat.class, "mImpl", session));
        controls.onPlay();
        idleUntil(() -> doris.getExoPlayer().isPlaying());
        controls.onPause();
        controls.onSeekTo(4000);
        // Pause and seek both take effect through the looper, so the test waits for them together.
        idleUntil(() -> !doris.getExoPlayer().getPlayWhenReady() && doris.getCurrentPosition() == 4000);
    }

    @Test
    public void switchesToAClipAndBack() throws Exception {
        // Two surfaces, so their visibility shows which one the clip insertion player is showing.
        SurfaceView surface = new SurfaceView(context), clipSurface = new SurfaceView(context);
        ExoDorisClipInsertionPlayer player = (ExoDorisClipInsertionPlayer) build(
                new ExoDorisClipInsertionBuilder(context).setClipSurfaceView(clipSurface).setSurfaceView(surface), true);
        player.load(new SourceBuilder().setUrl(serve("/a.wav", wav(10))).build());
        idleUntil(() -> player.getExoPlayer().isPlaying());
        player.switchToClip(serve("/clip.wav", wav(30)));
        idleUntil(() -> requests.contains("/clip.wav"));
        // Switching to the clip loads it with playWhenReady false, shows the clip surface and
        // hides the content surface.
        assertFalse(player.getExoPlayer().getPlayWhenReady());
        assertEquals(View.VISIBLE, clipSurface.getVisibility());
        assertEquals(View.GONE, surface.getVisibility());
        player.play();
        // play while the clip is active does not set playWhenReady on the ExoPlayer that
        // getExoPlayer returns.
        assertFalse(player.getExoPlayer().getPlayWhenReady());
        player.switchToContent();
        // Back on content, playWhenReady returns to true as it was before the switch, and the
        // surfaces swap back.
        assertTrue(player.getExoPlayer().getPlayWhenReady());
        assertEquals(View.GONE, clipSurface.getVisibility());
        assertEquals(View.VISIBLE, surface.getVisibility());
    }

    @Test
    public void playsOfflineFromTheDownloadCache() throws Exception {
        String url = serve("/d.wav", wav(2));
        // Fills the app-wide download cache with the whole file straight from the server, then
        // clears every route so any later network fetch gets 404.
        DlmWrapper dlm = DlmWrapper.getInstance(context);
        new CacheWriter(new CacheDataSource.Factory().setCache(dlm.cache).setUpstreamDataSourceFactory(new DefaultHttpDataSource.Factory())
                .createDataSource(), new DataSpec(Uri.parse(url)), null, null).cache();
        routes.clear();
        try {
            build(new ExoDorisBuilder(context), true).load(new SourceBuilder().setUrl(url).setShouldPlayOffline(true).build());
            idleUntil(() -> doris.getPlaybackState() == Player.STATE_ENDED);
            // Only the caching request reached the server; playback to ENDED read the file from
            // the cache.
            assertEquals(1, count("/d.wav"));
        } finally {
            // the download cache lives as long as the app; each test has a new app
            dlm.manager.release();
            dlm.cache.release();
            // Nulls the static singleton so the next test's getInstance builds a new wrapper
            // rather than returning one whose cache was released.
            ReflectionHelpers.setStaticField(DlmWrapper.class, "instance", null);
        }
    }
}
