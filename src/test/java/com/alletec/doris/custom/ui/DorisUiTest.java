/*
 * Robolectric tests that drive the custom player UI end to end against a real ExoPlayer-based
 * player. Each test serves generated silent audio, a sliding live HLS playlist, subtitles or
 * images from a local HTTP server. It builds the view models, view, glue, view controller and
 * player with start, and loads a source. It then idles the main looper until the player reaches
 * some state, and asserts on the view state, component visibility and emitted view events. Three
 * lists are shared across the run: files (what the server returns), events (filled through the
 * replaceable output lambda) and states (filled by the view-state listener). Test-specific entries
 * go into files before start.
 */
package com.alletec.doris.custom.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.recyclerview.widget.RecyclerView;

import com.alletec.doris.DorisPlayer;
import com.alletec.doris.ExoDorisBuilder;
import com.alletec.doris.custom.ui.entity.playlist.Playlist;
import com.alletec.doris.custom.ui.entity.playlist.PlaylistItem;
import com.alletec.doris.custom.ui.entity.program.ProgramInfo;
import com.alletec.doris.custom.ui.view.DorisOutput;
import com.alletec.doris.custom.ui.view.DorisViewBuilder;
import com.alletec.doris.custom.ui.view.DorisViewController;
import com.alletec.doris.custom.ui.view.DorisViewEvent;
import com.alletec.doris.custom.ui.view.components.DorisCoordinatorLayout;
import com.alletec.doris.custom.ui.view.components.PlayerView;
import com.alletec.doris.custom.ui.view.components.PlayerViewComponents;
import com.alletec.doris.custom.ui.view.components.base.BaseComponent;
import com.alletec.doris.custom.ui.view.components.bottombar.DorisTimeBar;
import com.alletec.doris.custom.ui.view.components.overlay.OverlayViewFactory;
import com.alletec.doris.custom.ui.view.overlay.ExpandedOverlay;
import com.alletec.doris.custom.ui.view.overlay.FullOverlay;
import com.alletec.doris.custom.ui.view.overlay.SideOverlay;
import com.alletec.doris.custom.ui.view.overlay.base.IOverlayContentView;
import com.alletec.doris.custom.ui.view.plugin.viewstate.ViewStateManager.State;
import com.alletec.doris.custom.ui.view.viewmodels.MainViewModel;
import com.alletec.doris.custom.ui.view.viewmodels.MetadataViewModel;
import com.alletec.doris.custom.ui.view.viewmodels.OverlayViewModel;
import com.alletec.doris.custom.ui.view.viewmodels.RelatedVideosViewModel;
import com.alletec.doris.custom.ui.view.viewmodels.SettingsViewModel;
import com.alletec.doris.custom.ui.view.viewmodels.UiViewModel;
import com.alletec.doris.custom.ui.view.viewmodels.UiVisibilityViewModel;
import com.alletec.doris.custom.utils.ScreenUtils;
import com.alletec.doris.datasaver.PlaybackQuality;
import com.alletec.doris.entity.SourceBuilder;
import com.alletec.doris.entity.TextTrack;
import com.alletec.doris.entity.VideoType;
import com.alletec.doris.ext.TestMedia;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The custom player UI on a player built as DorisFactory builds it for a plain source, in an
 * activity, playing media served from 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class DorisUiTest {

    /**
     * Request path to response body. Tests add entries before start, and livePlaylist adds segment
     * bodies while requests are served.
     */
    private final Map<String, byte[]> files = new HashMap<>();
    /**
     * Event kind of every view event passed to output, in arrival order, so tests can check with
     * contains.
     */
    private final List<DorisViewEvent.Event> events = new ArrayList<>();
    private HttpServer server;
    private Activity activity;
    private MainViewModel viewModel;
    private PlayerView playerView;
    private PlayerViewComponents components;
    private Doris doris;
    /**
     * Number of live playlist requests so far. Each request advances the media sequence by one, so
     * the live window slides on every reload.
     */
    private int liveReloads;
    /**
     * Every view state the view-state manager reports, in order, so a test can compare indexes to
     * check that one state came after another.
     */
    private final List<State> states = new ArrayList<>();
    /**
     * Only records the event kind. Tests that must react to an event, as a host would, replace
     * this before start; the glue's lambda reads the field on each call, so the replacement takes
     * effect.
     */
    private DorisOutput output = event -> events.add(event.event);

    @Before
    public void setUp() throws Exception {
        // The 70 s file leaves room for 30 s seeks in both directions, and the 2 s file ends
        // quickly for the end-of-stream test.
        files.put("/long.mp3", mp3(70));
        files.put("/short.mp3", mp3(2));
        // Port 0 lets the system pick a free port, which url reads back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The live playlist is rebuilt on every request. A path with no entry gives null and
            // so a 404, which the missing-file test relies on to raise a player error.
            byte[] body = path.equals("/live.m3u8") ? livePlaylist(liveReloads++) : files.get(path);
            // A length of -1 tells the HTTP server that no response body follows.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        // doris stays null when a test never calls start, as the overlay-width test does, or fails
        // before it.
        if (doris != null) doris.onDestroy();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Silent MPEG audio frames (128 kbit/s, 44.1 kHz). No decoder takes them here, so the player plays
     * them on its own clock, in step with the idled looper.
     */
    private static byte[] mp3(int seconds) {
        // The length is seconds × 39 frames × 417 bytes, e.g. mp3(2) = 32,526 bytes, which is 78
        // frames. Because the length is a whole number of 417-byte frames, i + 2 never runs past
        // the end.
        byte[] data = new byte[seconds * 39 * 417];
        for (int i = 0; i < data.length; i += 417) {
            // Only the three header bytes at the start of each 417-byte frame are set; the rest
            // stay zero.
            data[i] = (byte) 0xFF;
            data[i + 1] = (byte) 0xFB;
            data[i + 2] = (byte) 0x90;
        }
        return data;
    }

    /** A live window of 31 four-second segments of silent MPEG audio frames, one segment further on each reload. */
    private byte[] livePlaylist(int sequence) {
        // Every segment has the same body of 4 × 39 × 417 = 65,052 bytes.
        byte[] segment = mp3(4);
        // With no end-list tag, the playlist reads as live under HLS. The media sequence equals
        // the reload count, so each reload drops the oldest segment and adds a new one.
        StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:" + sequence + "\n");
        // e.g. sequence 2 lists 2.mp3 through 32.mp3, a 124 s window.
        for (int i = sequence; i < sequence + 31; i++) {
            playlist.append("#EXTINF:4.0,\n").append(i).append(".mp3\n");
            // Segment bodies are registered as they are listed, so the player's later segment
            // requests find them. Older entries are kept.
            files.put("/" + i + ".mp3", segment);
        }
        return playlist.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Builds the view, the glue, the view controller and the player as DorisFactory.create does. */
    private void start(SourceProperties props, OverlayViewFactory overlays, SourceBuilder source) {
        // Labels come from the source properties' translation map, with "en" as the language.
        UiViewModel ui = new UiViewModel(new UiViewModel.UiTranslationViewModel(props.translation.map, "en"), false);
        // The overlay flag is true only when a factory is given. The related-videos model takes
        // the playlist from the properties, so playlist UI appears only for sources that set one.
        viewModel = new MainViewModel(ui, new SettingsViewModel(PlaybackQuality.HIGH, ui.translation),
                new UiVisibilityViewModel.Builder().setHasSettings(true).setHasFullScreen(true).setIsLandscape(true).build(),
                new OverlayViewModel(overlays != null, false, null), new RelatedVideosViewModel(props.metadata.playlist),
                new MetadataViewModel.Builder().setTitle(props.metadata.title).build());
        // setup() takes the activity through create, start and resume, so views can attach and lay
        // out.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        DorisCoordinatorLayout root = new DorisCoordinatorLayout(activity);
        activity.setContentView(root);
        playerView = DorisViewBuilder.build(root, overlays, null, viewModel);
        components = playerView.components;
        // The listener is added before the load, so the first preparing state is recorded.
        playerView.plugins.viewStateManager.addStateListener(states::add);
        DorisGlue glue = new DorisGlue();
        DorisViewController viewController = new DorisViewController(activity, props, playerView, glue, viewModel);
        // The player starts on its own unless the properties ask to resume. The 30 s increments
        // are what the forward and rewind assertions expect.
        DorisPlayer player = new ExoDorisBuilder(activity).setPlayWhenReady(!props.hasToResume())
                .setForwardIncrementMs(30000L).setRewindIncrementMs(30000L).setSurfaceView(playerView.getSurfaceView())
                .setPlaybackQuality(props.source.playbackQuality).build();
        // The glue sits between the parts: the player reports to it, it forwards view events to
        // output, and it drives the view controller and player.
        player.setDorisListener(glue);
        glue.setOutput(event -> output.onViewEvent(event));
        glue.setView(viewController);
        glue.setPlayer(player);
        doris = new Doris(glue, viewController, player, null);
        // The caller's builder can already carry a preview URL or text tracks; id and URL come
        // from the properties.
        doris.load(source.setId(props.metadata.id).setUrl(props.source.url).build());
    }

    private void start(String path) {
        // A plain source with id "clip" and title "Clip", no overlays and nothing extra on the
        // source.
        start(new SourceProperties.Builder().setId("clip").setTitle("Clip").setUrl(url(path)).build(), null, new SourceBuilder());
    }

    private ExoPlayer exo() {
        return doris.player.getExoPlayer();
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by ms, running every task due in that span, including
        // UI timers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Idles the main looper while the player's threads work, until the condition holds. */
    private void until(java.util.function.BooleanSupplier condition) {
        // At most 300 rounds of 50 ms looper time plus 20 ms real sleep, about 15 s of looper
        // time. The sleep gives the player's own threads real time to load and render.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            idle(50);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // The condition is checked once more. On failure, the message shows the player's state,
        // position, duration, playWhenReady, error and UI state, or is empty before start.
        assertTrue(doris == null ? "" : "state " + exo().getPlaybackState() + " pos " + exo().getCurrentPosition() + "/" + exo().getDuration() + " playWhenReady " + exo().getPlayWhenReady()
                + " error " + exo().getPlayerError() + " ui " + state(), condition.getAsBoolean());
    }

    private boolean textSelected() {
        // True if any selected track group is a text track, i.e. subtitles are on.
        for (Tracks.Group group : exo().getCurrentTracks().getGroups()) {
            if (group.getType() == C.TRACK_TYPE_TEXT && group.isSelected()) return true;
        }
        return false;
    }

    private static byte[] png() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 8×8 bitmap compressed to PNG, used as the preview image and the channel logo.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    private State state() {
        return playerView.plugins.viewStateManager.getState();
    }

    private static void assertShown(boolean shown, BaseComponent<?>... all) {
        for (BaseComponent<?> component : all) {
            // Shown means exactly VISIBLE, so INVISIBLE and GONE both count as hidden. The
            // component's class name labels a failing assertion.
            assertEquals(component.getClass().getSimpleName(), shown, component.getView().getVisibility() == View.VISIBLE);
        }
    }

    private void click(int id) {
        // performClick returns true only when a click listener ran, so a button with no listener
        // fails here.
        assertTrue(playerView.rootView.findViewById(id).performClick());
    }

    private void touch(int action, float x, float y, long downTime) {
        // A single-pointer event with the given down time, so DOWN and UP pair up as one gesture.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        event.setSource(android.view.InputDevice.SOURCE_TOUCHSCREEN);
        // Goes straight to the player view, skipping window dispatch and any views above it.
        playerView.onTouchEvent(event);
    }

    private void tap(float x) {
        // DOWN and UP at y = 100, 50 ms apart, with a shared down time, so the player view reads
        // them as one tap.
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, x, 100, down);
        idle(50);
        touch(MotionEvent.ACTION_UP, x, 100, down);
    }

    @Test
    public void goesThroughPreparingPlayingAndPausedWithPlayPauseAndThirtySecondSeeks() {
        start("/long.mp3");
        // Checked right after the load, before any idling lets the player prepare.
        assertEquals(State.preparing, state());
        assertShown(true, components.loading, components.close);
        assertShown(false, components.controls, components.timeBar, components.error);
        until(() -> exo().isPlaying());
        assertEquals(State.controls, state());
        assertShown(true, components.controls, components.timeBar, components.topBar, components.screenControls);
        assertShown(false, components.loading, components.restartControls);

        // The same play button pauses and, clicked again, resumes.
        click(R.id.button_play);
        until(() -> !exo().isPlaying());
        assertShown(true, components.controls);
        click(R.id.button_play);
        until(() -> exo().isPlaying());

        long position = exo().getCurrentPosition();
        click(R.id.button_forward);
        idle(400);
        // The forward button must move at least the 30 s forward increment set in start.
        assertTrue(exo().getCurrentPosition() >= position + 30000);
        assertTrue(events.contains(DorisViewEvent.Event.forwardButtonTap));
        click(R.id.button_rewind);
        idle(400);
        // Rewinding 30 s returns near the start point. The 5 s margin covers playback during the
        // idles.
        assertTrue(exo().getCurrentPosition() < position + 5000);

        // Nerd stats, once on, show the player's stats every tick.
        viewModel.visibilityViewModel.isNerdStatsEnabled = true;
        // Longer than one second of looper time, so the stats tick runs at least once after the
        // flag is set.
        idle(1100);
        assertShown(true, components.nerdStats);
        assertTrue(events.contains(DorisViewEvent.Event.requestNerdStats));
        assertTrue(((TextView) playerView.rootView.findViewById(R.id.text_view_stats)).getText().toString().startsWith("Uri: "));
    }

    @Test
    public void timeBarScrubsWithItsPreviewAndSeeks() throws Exception {
        // A BIF file with one image for the preview.
        files.put("/preview.bif", TestMedia.bif(1000, new int[]{0}, png()));
        // The preview URL goes to the properties for the view and to the source for the player.
        start(new SourceProperties.Builder().setId("clip").setUrl(url("/long.mp3")).setPreviewUrl(url("/preview.bif")).build(),
                null, new SourceBuilder().setPreviewBIFUrl(url("/preview.bif")));
        until(() -> exo().isPlaying());
        // Real time for the background threads before scrubbing starts.
        Thread.sleep(300);
        DorisTimeBar timeBar = playerView.rootView.findViewById(R.id.time_bar);
        // The scrub callbacks are called directly, as the time bar's own listener would be.
        timeBar.onScrubStart(timeBar, 1000);
        assertEquals(State.seeking, state());
        timeBar.onScrubMove(timeBar, 40000);
        assertEquals(View.VISIBLE, playerView.rootView.findViewById(R.id.preview_image_view).getVisibility());
        timeBar.onScrubStop(timeBar, 40000, false);
        assertEquals(State.controls, state());
        // After the scrub stops at 40000 ms, the player must settle within 1 s of that position.
        until(() -> Math.abs(exo().getCurrentPosition() - 40000) < 1000);
        assertTrue(events.containsAll(Arrays.asList(DorisViewEvent.Event.requestPreviewImage, DorisViewEvent.Event.seekBarValueChanged)));
    }

    @Test
    public void theChannelLogoShownIsTheProgrammesAfterAProgramChange() {
        files.put("/next-logo.png", png());
        start("/long.mp3");
        until(() -> exo().isPlaying());
        // The logo URL is served by the local server. The two taps 400 ms apart toggle the
        // controls off and back on, so the logo is shown again after the program change.
        doris.viewController.updateProgramInfo(new ProgramInfo("Next", 0, 0, url("/next-logo.png")));
        tap(100);
        idle(400);
        tap(100);
        until(() -> ((ImageView) components.channelLogo.getView().findViewById(R.id.channelLogoImageView)).getDrawable() != null);
    }

    @Test
    public void withNoPlaylistTheSettingsButtonAndTimeBarTakeTheirTouches() {
        start("/long.mp3");
        until(() -> exo().isPlaying());
        idle(200);
        // Dispatching through the decor view runs real hit-testing, so this fails if another view
        // takes the touch first. A shown settings dialog proves the button got both events.
        touchWindow(R.id.button_settings, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        // DOWN then MOVE on the time bar starts a scrub, which puts the UI into seeking.
        touchWindow(R.id.time_bar, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE);
        assertEquals(State.seeking, state());
    }

    @Test
    public void controlsAndTimeBarWorkAfterTheyAreDetachedAndAttachedAgain() {
        start("/long.mp3");
        until(() -> exo().isPlaying());
        // As when the player layout is re-parented.
        for (View view : new View[]{components.controls.getView(), components.timeBar.getView()}) {
            // Re-adding at the same index keeps each view's place among its siblings, so only
            // detach and attach change.
            ViewGroup parent = (ViewGroup) view.getParent();
            int index = parent.indexOfChild(view);
            parent.removeView(view);
            parent.addView(view, index);
        }
        idle(100);
        long position = exo().getCurrentPosition();
        click(R.id.button_forward);
        idle(400);
        assertTrue(exo().getCurrentPosition() >= position + 30000);
        touchWindow(R.id.time_bar, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE);
        assertEquals(State.seeking, state());
    }

    /** Sends the actions to the activity's window at the view's middle, three quarters down. */
    private void touchWindow(int id, int... actions) {
        // e.g. a view at window y 300 with height 40 is touched at y 330, midway across.
        View view = playerView.rootView.findViewById(id);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long down = SystemClock.uptimeMillis();
        for (int action : actions) {
            // Every action shares one down time, so the window sees them as a single gesture.
            activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action,
                    at[0] + view.getWidth() / 2f, at[1] + view.getHeight() * 0.75f, 0));
        }
        idle(100);
    }

    @Test
    public void goToLiveOnALiveSourceFromTheControlsAndTheLiveLabel() {
        start("/live.m3u8");
        until(() -> exo().isPlaying());
        // The 124 s sliding window makes the source live with DVR rather than plain live.
        assertEquals(VideoType.LIVE_WITH_DVR, viewModel.visibilityViewModel.videoType);
        View liveLabel = playerView.rootView.findViewById(R.id.text_live);
        assertEquals(View.VISIBLE, liveLabel.getVisibility());
        assertEquals(View.VISIBLE, playerView.rootView.findViewById(R.id.button_live).getVisibility());
        // On live, the forward button is gone and the live button takes its place.
        assertEquals(View.GONE, playerView.rootView.findViewById(R.id.button_forward).getVisibility());
        DorisTimeBar timeBar = playerView.rootView.findViewById(R.id.time_bar);
        for (int id : new int[]{R.id.button_live, R.id.text_live}) {
            // Scrubbing to 0 seeks to the start of the window, well behind the live edge.
            timeBar.onScrubStart(timeBar, 0);
            timeBar.onScrubStop(timeBar, 0, false);
            // Behind the live edge the live label is enabled.
            until(liveLabel::isEnabled);
            click(id);
            // Back at the live edge: in the 124 s window, the position is past 100 s and the label
            // is disabled again.
            until(() -> exo().getCurrentPosition() > 100000 && !liveLabel.isEnabled());
        }
        assertTrue(events.containsAll(Arrays.asList(DorisViewEvent.Event.forwardLiveButtonTap, DorisViewEvent.Event.liveBadgeButtonTap)));
    }

    @Test
    public void tapTogglesControlsDoubleTapSeeksTenSecondsAndPinchZooms() {
        start("/long.mp3");
        until(() -> exo().isPlaying());
        assertEquals(State.controls, state());
        // Playing with no input for 3.5 s lets the controls hide on their own.
        idle(3500);
        assertEquals(State.uiHidden, state());
        tap(100);
        idle(400);
        assertEquals(State.controls, state());
        tap(100);
        idle(400);
        assertEquals(State.uiHidden, state());

        long position = exo().getCurrentPosition();
        // Taps 10 px from the right edge, twice within 100 ms, form a double tap that must seek
        // forward at least 10 s.
        float right = activity.getResources().getDisplayMetrics().widthPixels - 10;
        tap(right);
        idle(100);
        tap(right);
        idle(500);
        assertTrue(events.contains(DorisViewEvent.Event.seekTap));
        assertTrue(exo().getCurrentPosition() >= position + 10000);

        long down = SystemClock.uptimeMillis();
        // Two pointers with ids 0 and 1. The PointerProperties default id is 0.
        MotionEvent.PointerProperties[] pointers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        pointers[1].id = 1;
        // Each pointer sits spread px from x = 400, so their distance grows 100, 200, 400, 600,
        // 800 px. A spreading pinch zooms in.
        float[] spread = {50, 100, 200, 300, 400};
        for (int i = 0; i < spread.length; i++) {
            MotionEvent.PointerCoords a = new MotionEvent.PointerCoords(), b = new MotionEvent.PointerCoords();
            a.x = 400 - spread[i];
            b.x = 400 + spread[i];
            a.y = b.y = 200;
            // The first event puts pointer index 1 down, the last lifts it, and the ones between
            // are moves, each 20 ms apart.
            int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : i == spread.length - 1 ? MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            playerView.onTouchEvent(MotionEvent.obtain(down, down + 20L * i, action, 2, pointers,
                    new MotionEvent.PointerCoords[]{a, b}, 0, 0, 1, 1, 0, 0, android.view.InputDevice.SOURCE_TOUCHSCREEN, 0));
        }
        assertTrue(playerView.isZoomedIn());
    }

    @Test
    public void endShowsRestartWithPlaylistCardsWhoseCountdownPlaysTheNextItem() {
        // The source plays item index 1, "Second", so "First" is the previous card and "Third" the
        // next. Only "Third" uses the long file.
        List<PlaylistItem> items = Arrays.asList(new PlaylistItem("a", "VOD", "First", null, 0, 2),
                new PlaylistItem("b", "VOD", "Second", null, 0, 2), new PlaylistItem("c", "VOD", "Third", null, 0, 70));
        output = event -> {
            events.add(event.event);
            // As the host does: the selected item is asked for and loaded.
            if (event.event == DorisViewEvent.Event.relatedVideoSelectedAutoNext) {
                // Asserted inside the output, so auto-next must pick the item after the current
                // one.
                assertEquals("c", event.details.id);
                doris.load(new SourceBuilder().setId(event.details.id).setUrl(url("/long.mp3")).build());
                doris.player.play();
            }
        };
        // The 2 s file ends soon after playback starts, which brings on the restart controls.
        start(new SourceProperties.Builder().setId("b").setTitle("Second").setUrl(url("/short.mp3"))
                .setPlaylist(new Playlist(1, items)).build(), null, new SourceBuilder());
        // The player's threads may let the 5 s countdown pass within one step, so its end is waited for: only
        // the restart controls shown start it.
        until(() -> events.contains(DorisViewEvent.Event.relatedVideoSelectedAutoNext));
        // indexOf gives first occurrences, so restart was first reached after controls were first
        // shown.
        assertTrue(states.indexOf(State.restart) > states.indexOf(State.controls));
        View next = playerView.rootView.findViewById(R.id.card_next);
        assertEquals("Third", ((TextView) next.findViewById(R.id.text_playlist_item_title)).getText().toString());
        assertEquals("First", ((TextView) playerView.rootView.findViewById(R.id.card_previous)
                .findViewById(R.id.text_playlist_item_title)).getText().toString());

        // The next item was loaded from within the output; once it plays, the restart controls
        // give way to the controls.
        until(() -> exo().isPlaying());
        assertEquals(State.controls, state());
        assertShown(true, components.playlist);
        assertShown(false, components.restartControls);

        // The playlist sheet: an item tapped is a related video to play.
        RecyclerView list = playerView.rootView.findViewById(R.id.recycler_view_playlist);
        // The sheet lists all three playlist items.
        assertEquals(3, list.getAdapter().getItemCount());
        assertTrue(list.getChildAt(0).performClick());
        assertTrue(events.contains(DorisViewEvent.Event.relatedVideoSelected));
    }

    @Test
    public void playerErrorShowsTheErrorOverlayAndRetryReloads() {
        output = event -> {
            events.add(event.event);
            if (event.event == DorisViewEvent.Event.retryButtonTap) {
                // Retry reloads the same id with a file that exists, and resumes play.
                doris.load(new SourceBuilder().setId(event.details.id).setUrl(url("/long.mp3")).build());
                doris.player.play();
            }
        };
        // The server has no entry for this path, so the request gets a 404 and the player fails.
        start("/missing.mp3");
        until(() -> state() == State.error);
        assertShown(true, components.error);
        assertShown(false, components.controls, components.loading);
        click(R.id.button_retry);
        until(() -> exo().isPlaying());
        assertShown(false, components.error);
        assertShown(true, components.controls);
    }

    @Test
    public void overlaysFromTheFactoryOpenFromTheTopBarAndClose() {
        List<String> shown = new ArrayList<>();
        // A factory with only a side view gives a SideOverlay.
        OverlayViewFactory side = new OverlayViewFactory() {
            @Override
            public IOverlayContentView getSideView() {
                return content("side", shown);
            }
        };
        start(new SourceProperties.Builder().setUrl(url("/long.mp3")).build(), side, new SourceBuilder());
        assertTrue(playerView.getOverlayView() instanceof SideOverlay);
        until(() -> exo().isPlaying());
        // The top bar's overlay button opens the factory's view and hides the controls.
        components.topBar.getView().findViewById(R.id.button_external_overlay).performClick();
        idle(500);
        assertEquals(State.externalLandscapeOverlay, state());
        assertShown(true, components.externalOverlay);
        assertShown(false, components.controls);
        assertEquals(Arrays.asList("side"), shown);
        // Its close button brings the controls back and closes it.
        ((android.view.ViewGroup) playerView.getOverlayView()).getChildAt(1).performClick();
        idle(500);
        assertEquals(State.controls, state());
        assertShown(false, components.externalOverlay);
        assertTrue(shown.isEmpty());
        // Destroyed before start rebuilds every field for the next factory.
        doris.onDestroy();

        // Side and bottom views together give an ExpandedOverlay.
        start(new SourceProperties.Builder().setUrl(url("/long.mp3")).build(), new OverlayViewFactory() {
            @Override
            public IOverlayContentView getSideView() {
                return content("side", shown);
            }

            @Override
            public IOverlayContentView getBottomView() {
                return content("bottom", shown);
            }
        }, new SourceBuilder());
        assertTrue(playerView.getOverlayView() instanceof ExpandedOverlay);
        doris.onDestroy();
        // A full view alone gives a FullOverlay, which becomes visible and calls onShow when
        // opened.
        start(new SourceProperties.Builder().setUrl(url("/long.mp3")).build(), new OverlayViewFactory() {
            @Override
            public IOverlayContentView getFullView() {
                return content("full", shown);
            }
        }, new SourceBuilder());
        assertTrue(playerView.getOverlayView() instanceof FullOverlay);
        until(() -> exo().isPlaying());
        components.topBar.getView().findViewById(R.id.button_external_overlay).performClick();
        idle(500);
        assertTrue(shown.contains("full"));
        assertEquals(View.VISIBLE, playerView.getOverlayView().getVisibility());
    }

    @Test
    public void overlaysSlideToTheirOwnWidthAndSizeTheBottomPanel() {
        // Built without start, so no player exists and doris stays null for tearDown.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        List<String> shown = new ArrayList<>();
        // The side overlay takes 0.48 of the screen width.
        SideOverlay side = new SideOverlay(content("side", shown), 0.48f);
        // An expanded overlay makes a second side overlay, of 0.35.
        ExpandedOverlay expanded = new ExpandedOverlay(new View(activity), new View(activity),
                content("side2", shown), content("bottom", shown));
        root.addView(side);
        root.addView(expanded);
        side.show(() -> { });
        expanded.show(() -> { });
        idle(500);
        // The real screen width, which the overlays size against.
        int width = ScreenUtils.getRealScreenWidth(activity);
        // Slid in, its left edge sits at width × (1 − 0.48), e.g. 800 px wide gives x = 416,
        // within 1 px.
        assertEquals(width * 0.52f, side.getX(), 1);
        // The expanded overlay's first child spans 1 − 0.35 of the width, e.g. (int) (800 × 0.65)
        // = 520 px.
        assertEquals((int) (width * 0.65f), expanded.getChildAt(0).getWidth());
    }

    private IOverlayContentView content(String name, List<String> shown) {
        // One view per content object, returned on every getAsView call.
        View view = new View(activity);
        return new IOverlayContentView() {
            @Override
            public View getAsView() {
                return view;
            }

            @Override
            public void onShow() {
                shown.add(name);
            }

            @Override
            public void onHide() {
                shown.remove(name);
            }
        };
    }

    @Test
    public void settingsChoicesOfTrackSpeedAndQualityReachThePlayer() {
        // One cue spanning the first minute, so once selected the text track has something to
        // show.
        files.put("/subs.vtt", "WEBVTT\n\n00:00.000 --> 01:00.000\nHello\n".getBytes(StandardCharsets.UTF_8));
        // Swedish for Off, "Av", is also the language code of Avaric.
        start(new SourceProperties.Builder().setId("clip").setUrl(url("/long.mp3")).setTranslations(Map.of("off", "Av")).build(), null,
                new SourceBuilder().setTextTracks(new TextTrack[]{new TextTrack(android.net.Uri.parse(url("/subs.vtt")), "English", "en")}));
        // The settings can offer subtitles only after the player has read the text track.
        until(() -> viewModel.settingsViewModel.areSubtitlesAvailable());
        assertFalse(textSelected());
        click(R.id.button_settings);
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(settings);
        // The first setting shows the current subtitle choice under its translated label.
        assertEquals("Subtitles: Av", settings.getListView().getAdapter().getItem(0));
        // Subtitles, speed, quality: one audio track offers no choice.
        assertEquals(3, settings.getListView().getCount());
        // Item 1 opens the speed list, in which item 4 sets 1.5×.
        shadowOf(settings).clickOnItem(1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        idle(200);
        assertEquals(1.5f, exo().getPlaybackParameters().speed, 0.001f);

        click(R.id.button_settings);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // Quality entries follow the PlaybackQuality order, so LOW's ordinal picks it. The track
        // selector then caps the video bitrate at 1,500,000.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(PlaybackQuality.LOW.ordinal());
        assertEquals(1500000, doris.player.getTrackSelector().getParameters().maxVideoBitrate);

        click(R.id.button_settings);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // In the subtitles list, item 1 picks the English track, which the player then selects.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        until(this::textSelected);
    }
}
