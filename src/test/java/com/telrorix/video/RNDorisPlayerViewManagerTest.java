/*
 * Tests the video view the way the React Native host drives it: the app's view manager creates an
 * RNDorisPlayerView inside a plain activity, props and commands go in, and JS events are read back
 * from the React context's captured calls. Setup serves two WAV files, 30 s and 2 s long, over
 * HTTP and sets the view as the activity's content. The tests wait on the real clock while
 * advancing the main looper, because playback runs on the player's own thread. Helpers build
 * JS-style maps, send commands by name, find views by text or type, and read event names and
 * payloads, where each captured call holds the view tag at index 1, the event name at 2 and the
 * payload at 3.
 */
package com.telrorix.video;

import static com.alletec.doris.ext.TestMedia.serve;
import static com.alletec.doris.ext.TestMedia.wav;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alletec.doris.custom.ui.view.DorisViewEvent;
import com.alletec.doris.custom.ui.view.components.PlayerView;
import com.alletec.doris.entity.DorisAdEvent;
import com.alletec.doris.entity.Track;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.ThemedReactContext;
import com.google.gson.JsonObject;
import com.reactnativecommunity.asyncstorage.AsyncStorageModule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import androidx.media3.common.C;

import beacon.server.BeaconServer;

/** The video view as the RN host drives it: made by the app's view manager, props and commands in, JS events out. */
@RunWith(RobolectricTestRunner.class)
public class RNDorisPlayerViewManagerTest {
    /**
     * Fields are set fresh in setUp for every test; the view is dropped in tearDown.
     */
    ReactApplicationContext reactContext;
    RNDorisPlayerViewManager manager;
    RNDorisPlayerView view;
    Activity activity;
    String aUrl, bUrl;

    @Before
    public void setUp() throws Exception {
        // A bare Activity hosts the view; the React context gets it through onHostResume below.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ReactInstanceManager host = ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost().getReactInstanceManager();
        reactContext = (ReactApplicationContext) host.getCurrentReactContext();
        // The first view manager of the host's first package is expected to be this manager.
        manager = (RNDorisPlayerViewManager) host.getPackages().get(0).createViewManagers(reactContext).get(0);
        reactContext.onHostResume(activity);
        // Tag 7 is the React tag each emitted event must carry.
        view = manager.createView(7, new ThemedReactContext(reactContext, activity));
        activity.setContentView(view);
        // The 30 s and 2 s lengths are what the seekableDuration asserts compare against, 30.0 and
        // below 2.5.
        aUrl = serve("/a.wav", wav(30));
        bUrl = serve("/b.wav", wav(2));
    }

    @After
    public void tearDown() {
        manager.onDropViewInstance(view);
    }

    @Test
    public void videoDataPlaysAndSendsStartProgressPauseAndEnd() {
        // a resume position holds the player paused at first; its play button tells JS
        manager.setVideoData(view, videoData(aUrl, map("resumePosition", 1.0)));
        waitFor(() -> events().contains("onVideoProgress"));
        click(R.id.button_play);
        // After the play button the last onVideoPaused reports isPaused false.
        assertEquals(false, last("onVideoPaused").get("isPaused"));
        waitFor(() -> events().contains("onVideoEnded"));
        assertTrue(events().contains("onVideoStart"));
        JavaOnlyMap progress = last("onVideoProgress");
        // Durations in progress events are seconds: 30.0 within 0.1 for the 30 s file.
        assertEquals(30.0, (double) progress.get("seekableDuration"), 0.1);
        assertEquals(false, ((Map<?, ?>) progress.get("viewType")).get("isBackgrounded"));
        // every event addresses the view by its React tag
        for (Object[] call : reactContext.getJSCalls()) assertEquals(7, call[1]);
    }

    @Test
    public void unparseableOrRepeatedVideoDataLeavesPlaybackAlone() {
        manager.setVideoData(view, videoData(aUrl, map()));
        waitFor(() -> events().contains("onVideoStart"));
        // An ftp URL, data without a source, and the same URL with another progressUpdateInterval
        // are each expected to leave the running playback alone.
        manager.setVideoData(view, videoData("ftp://127.0.0.1/a.wav", map()));
        manager.setVideoData(view, map("config", map()));
        manager.setVideoData(view, videoData(aUrl, map("progressUpdateInterval", 100.0)));
        waitFor(() -> events().contains("onVideoEnded"));
        // Only one start happened across those calls; a new URL then starts a second player.
        assertEquals(1, count("onVideoStart"));
        manager.setVideoData(view, videoData(bUrl, map()));
        waitFor(() -> count("onVideoStart") == 2);
    }

    @Test
    public void twoViewsPlayTheSameSource() {
        // A second view with tag 8 on the same source; the wait matches its start by tag.
        RNDorisPlayerView other = manager.createView(8, new ThemedReactContext(reactContext, activity));
        manager.setVideoData(view, videoData(bUrl, map()));
        manager.setVideoData(other, videoData(bUrl, map()));
        waitFor(() -> reactContext.getJSCalls().stream().anyMatch(call -> call[1].equals(8) && call[2].equals("onVideoStart")));
        // Dropped here because tearDown drops only the first view.
        manager.onDropViewInstance(other);
    }

    @Test
    public void nowPlayingAndFullScreen() {
        manager.setVideoData(view, withTvx(videoData(aUrl, map("resumePosition", 1.0)))); // held paused, as a WAV plays out at once here
        waitFor(() -> events().contains("onVideoProgress"));
        manager.setNowPlaying(view, map("title", "Second half", "startDate", 0.0, "endDate", 0.0));
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) { // a tap shows the controls
            // Down and up at the view's centre with time 0 make one tap.
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        }
        // Two settle calls give the controls time to appear with the new title.
        settle(300);
        settle(300);
        // The joined texts are the failure message, so a failure shows what the view did display.
        assertTrue(texts(view), texts(view).contains("Second half"));

        manager.setIsFullScreen(view, true);
        // With the full-screen prop true, the button's event reports isFullScreen false; without
        // it, as in buttonsReachJs, it reports true.
        clickText("Full screen");
        assertEquals(false, last("onFullScreenButton").get("isFullScreen"));
    }

    @Test
    public void aSecondSourceReleasesTheFirstPlayer() {
        manager.setVideoData(view, videoData(aUrl, map("resumePosition", 1.0))); // held paused, its progress goes on
        waitFor(() -> events().contains("onVideoProgress"));
        manager.setVideoData(view, videoData(bUrl, map("resumePosition", 1.0)));
        // Calls from here on come after the switch, so the check below sees only what followed it.
        int before = reactContext.getJSCalls().size();
        // Below 2.5 s means progress now comes from the 2 s file.
        waitFor(() -> (double) last("onVideoProgress").get("seekableDuration") < 2.5);
        settle(2000);
        // For 2 s after, no event may come from the first player: no end and no progress showing
        // its 30 s duration.
        assertTrue(reactContext.getJSCalls().stream().skip(before).noneMatch(call -> call[2].equals("onVideoEnded")
                || call[2].equals("onVideoProgress") && (double) ((JavaOnlyMap) call[3]).get("seekableDuration") > 2.5));
    }

    @Test
    public void highlightOnAClipSourcePlaysAsAClipAndTheContentResumesAtItsEnd() {
        manager.setVideoData(view, withTvx(videoData(aUrl, map("resumePosition", 1.0)))); // a TVX overlay makes it a clip source
        waitFor(() -> events().contains("onVideoProgress"));
        View play = view.findViewById(R.id.button_play);
        play.performClick(); // playing attaches the overlay's buttons
        play.performClick(); // paused at once and held by a seek, as a WAV plays out at once here
        command(manager, view, "seekToPosition", 1.0);
        clickText("h1");
        // Tapping the overlay's highlight asks JS for its URL, with the highlight's id.
        assertEquals("h1", last("onRequestHighlightUrl").get("id"));
        manager.setHighlightUrl(view, bUrl);
        // Finds the first PlayerView in the tree, searched depth-first.
        PlayerView player = (PlayerView) find(view, PlayerView.class::isInstance);
        // While the clip plays the secondary surface shows and the main one is hidden; after the
        // clip ends they swap back.
        assertEquals(View.VISIBLE, player.getSecondarySurfaceView().getVisibility());
        assertEquals(View.GONE, player.getSurfaceView().getVisibility());
        waitFor(() -> player.getSecondarySurfaceView().getVisibility() == View.GONE); // the clip played to its end
        assertEquals(View.VISIBLE, player.getSurfaceView().getVisibility());
        waitFor(() -> events().contains("onVideoEnded")); // the content resumed and plays out
        // Progress reports the 30 s content again, not the clip.
        assertEquals(30.0, (double) last("onVideoProgress").get("seekableDuration"), 0.1);
    }

    @Test
    public void commandsSeekThePlayer() {
        manager.setVideoData(view, videoData(aUrl, map("resumePosition", 1.0))); // held paused
        waitFor(() -> events().contains("onVideoProgress"));
        command(manager, view, "seekToPosition", 3.0);
        // Progress confirms the seek to 3 s before the next command.
        waitFor(() -> (double) last("onVideoProgress").get("currentTime") >= 3);
        int before = reactContext.getJSCalls().size();
        command(manager, view, "seekToNow"); // to the start, playing again: the WAV may play out within one wait
        waitFor(() -> reactContext.getJSCalls().stream().skip(before)
                .anyMatch(call -> call[2].equals("onVideoProgress") && (double) ((JavaOnlyMap) call[3]).get("currentTime") < 1));
        command(manager, view, "seekToTimestamp", "2024-05-01T18:30:00Z"); // a file has no wall-clock window: ignored
        // The 0 to 1000 range caps the seekable duration near 1 s, which the wait checks with a
        // 0.05 s margin.
        command(manager, view, "limitSeekableRange", map("start", 0.0, "end", 1000.0, "seekToStart", true));
        waitFor(() -> (double) last("onVideoProgress").get("seekableDuration") <= 1.05);
        // None of these commands may produce an error event.
        assertFalse(events().contains("onVideoError"));
    }

    @Test
    public void adCommandAndErrorWithoutAnExceptionOnAPlainSource() {
        manager.setVideoData(view, videoData(aUrl, map("resumePosition", 1.0))); // held paused
        waitFor(() -> events().contains("onVideoProgress"));
        command(manager, view, "replaceAdTagParameters", map("startDate", 0.0, "endDate", 1.0)); // no DAI stream: ignored
        // An ad error delivered directly reaches JS as onVideoError with the errorString "Ad
        // exception".
        view.getPlayerView().onAdEvent(DorisAdEvent.of(DorisAdEvent.Event.ERROR));
        assertEquals("Ad exception", ((Map<?, ?>) last("onVideoError").get("error")).get("errorString"));
    }

    @Test
    public void buttonsReachJs() {
        JavaOnlyMap data = videoData(aUrl, map());
        ((JavaOnlyMap) data.get("config")).put("buttons", map("fullscreen", true, "share", true));
        manager.setVideoData(view, data);
        waitFor(() -> events().contains("onVideoStart"));
        click(R.id.button_full_screen);
        assertEquals(true, last("onFullScreenButton").get("isFullScreen"));
        click(R.id.button_share);
        assertTrue(events().contains("onShareButton"));
        click(R.id.button_forward);
        // The forward button reports a seek to JS.
        assertTrue(events().contains("onSeekEvent"));
    }

    @Test
    public void subtitleChoiceIsSavedAndAppliedToTheNextPlayer() throws Exception {
        String en = serve("/en.vtt", "WEBVTT\n\n00:00.000 --> 00:03.000\nHello\n".getBytes(StandardCharsets.UTF_8));
        String de = serve("/de.vtt", "WEBVTT\n\n00:00.000 --> 00:03.000\nHallo\n".getBytes(StandardCharsets.UTF_8));
        // Two WebVTT tracks, English and German, each with one 3 s cue.
        JavaOnlyArray subtitles = JavaOnlyArray.from(List.of(map("uri", en, "language", "en"), map("uri", de, "language", "de")));
        JavaOnlyMap data = videoData(aUrl, map("subtitles", subtitles));
        ((JavaOnlyMap) data.get("config")).put("shouldSaveSubtitleSelection", true);
        manager.setVideoData(view, data);
        waitFor(() -> events().contains("onSubtitleTrackChanged"));
        // The first track report has no language: no subtitle is selected at first.
        assertEquals(null, last("onSubtitleTrackChanged").get("language"));
        DorisViewEvent choice = DorisViewEvent.of(DorisViewEvent.Event.subtitleSelected);
        choice.details.selectedTrack = new Track(C.TRACK_TYPE_TEXT, "Deutsch", "de", true);
        // The choice goes through the view's event handler as a user selection would.
        view.getPlayerView().onViewEvent(choice);

        ((JavaOnlyMap) data.get("source")).put("uri", bUrl);
        manager.setVideoData(view, data);
        // The next player reports the saved language as "deu", not the "de" chosen.
        waitFor(() -> "deu".equals(last("onSubtitleTrackChanged").get("language")));
    }

    @Test
    public void beaconRefreshesA401AndStopsOnA409WithTheErrorOverlay() throws Exception {
        String longWav = serve("/long.wav", wav(30));
        try (BeaconServer beacon = new BeaconServer(1, 3000)) {
            // signIn gives the access token at index 0 and the refresh token at 1.
            String[] tokens = beacon.signIn("viewer");
            storeSignIn(reactContext, tokens);
            JavaOnlyMap data = videoData(longWav, map("id", "42", "resumePosition", 1.0, "config", map("beacon", map("url", beacon.getBeaconUrl(), "authUrl", beacon.getRootUrl()))));
            ((JavaOnlyMap) data.get("config")).put("translations", map("watchingVideoOnAnotherDevice", "Watching elsewhere"));
            manager.setVideoData(view, data); // held paused at the resume position, where the beacon goes on
            // the first heartbeat comes 5 s in, after the 3 s token has expired: refreshed, then accepted
            waitFor(() -> !beacon.getHeartbeats().isEmpty());
            JsonObject first = beacon.getHeartbeats().get(0);
            // The string id "42" from the source reaches the heartbeat as the integer 42.
            assertEquals(42, first.get("video").getAsInt());
            assertEquals("viewer", first.get("user").getAsString());
            String[] stored = new String[1];
            // multiGet calls back with an array of key-value pairs in args[1]; pair 0 is
            // authToken, its index 1 the value.
            new AsyncStorageModule(reactContext).multiGet(JavaOnlyArray.from(List.of("authToken")),
                    args -> stored[0] = ((ReadableArray) args[1]).getArray(0).getString(1));
            // The stored token differs from the first one, so the refreshed token was written back
            // to storage.
            assertNotEquals(tokens[0], stored[0]);

            // the same user starts watching elsewhere: this player's next heartbeat gets 409
            java.net.HttpURLConnection other = (java.net.HttpURLConnection) new java.net.URL(beacon.getBeaconUrl() + "/").openConnection();
            other.setRequestMethod("PUT");
            other.setDoOutput(true);
            other.setRequestProperty("Authorization", "Bearer " + beacon.signIn("viewer")[0]);
            other.getOutputStream().write("{\"cid\":\"tv\",\"action\":2}".getBytes(StandardCharsets.UTF_8));
            assertEquals(200, other.getResponseCode());
            // The 409 reaches the view as an overlay showing the translated text given in config.
            waitFor(() -> texts(view).contains("Watching elsewhere"));
        }
    }

    // --- the host's side

    /** The signed-in user's tokens and realm, where the app's JS keeps them. */
    static void storeSignIn(ReactApplicationContext reactContext, String[] tokens) {
        // Keys and values are written in one multiSet; the callback is ignored.
        new AsyncStorageModule(reactContext).multiSet(JavaOnlyArray.from(List.of(
                JavaOnlyArray.from(List.of("authToken", tokens[0])), JavaOnlyArray.from(List.of("refresh", tokens[1])),
                JavaOnlyArray.from(List.of("realm", "dce")), JavaOnlyArray.from(List.of("apiKey", "key")))), args -> { });
    }

    /**
     * Takes alternating keys and values: map("a", 1.0, "b", true) holds a=1.0 and b=true.
     */
    static JavaOnlyMap map(Object... keyValues) {
        JavaOnlyMap map = new JavaOnlyMap();
        for (int i = 0; i < keyValues.length; i += 2) map.put((String) keyValues[i], keyValues[i + 1]);
        return map;
    }

    /**
     * Changes the given source in place: adds the URI and sets progressUpdateInterval 0.0 only if
     * absent, so a passed 100.0 stays. The config is an empty map that tests fill in afterwards.
     */
    static JavaOnlyMap videoData(String uri, JavaOnlyMap source) {
        source.put("uri", uri);
        source.putIfAbsent("progressUpdateInterval", 0.0);
        return map("source", source, "config", map());
    }

    /** The data with a TVX overlay that lists one highlight, "h1". */
    static JavaOnlyMap withTvx(JavaOnlyMap data) {
        // A side overlay named tvx with a single highlight, put into the data's existing config.
        JavaOnlyMap tvx = map("name", "tvx", "type", "side", "initialProps", map("highlights", JavaOnlyArray.from(List.of("h1"))));
        ((JavaOnlyMap) data.get("config")).put("overlayConfig", map("type", "side", "components", JavaOnlyArray.from(List.of(tvx))));
        return data;
    }

    static void command(RNDorisPlayerViewManager manager, RNDorisPlayerView view, String name, Object... args) {
        // The command id is looked up by name in the manager's map; the arguments go in as a JS
        // array.
        manager.receiveCommand(view, manager.getCommandsMap().get(name), JavaOnlyArray.from(Arrays.asList(args)));
    }

    /**
     * The name of every event emitted so far, in order, with repeats.
     */
    List<String> events() {
        List<String> names = new ArrayList<>();
        for (Object[] call : reactContext.getJSCalls()) names.add((String) call[2]);
        return names;
    }

    int count(String event) {
        return (int) events().stream().filter(event::equals).count();
    }

    /**
     * The payload of the latest event with this name, or null if none has come yet.
     */
    JavaOnlyMap last(String event) {
        JavaOnlyMap data = null;
        for (Object[] call : reactContext.getJSCalls()) if (call[2].equals(event)) data = (JavaOnlyMap) call[3];
        return data;
    }

    static void waitFor(BooleanSupplier condition) {
        // Waits at most 45 s of real time, checked before each round, so a condition never met
        // fails as "timed out".
        long end = System.currentTimeMillis() + 45_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round advances the looper 50 ms and sleeps 5 ms, so the looper's clock runs
            // ahead of real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Lets the player's thread and the main looper catch up for a moment. */
    static void settle(long ms) {
        // Counts real milliseconds, advancing the looper all the while through waitFor.
        long end = System.currentTimeMillis() + ms;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    void click(int id) {
        // Each click is followed by 300 ms of settling so its effects reach JS before the asserts.
        view.findViewById(id).performClick();
        settle(300);
    }

    void clickText(String text) {
        find(view, text).performClick();
        settle(300);
    }

    static View find(View v, String text) {
        // Matches a TextView whose text equals the given string exactly.
        return find(v, found -> found instanceof TextView && text.contentEquals(((TextView) found).getText()));
    }

    /**
     * Depth-first and pre-order: the view itself is tested before its children, and the first
     * match wins; null when nothing matches.
     */
    static View find(View v, Predicate<View> match) {
        if (match.test(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), match);
            if (found != null) return found;
        }
        return null;
    }

    static String texts(View v) {
        // Each TextView's text followed by a newline, depth-first; other leaf views add nothing.
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder all = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all.append(texts(((ViewGroup) v).getChildAt(i)));
        return all.toString();
    }
}
