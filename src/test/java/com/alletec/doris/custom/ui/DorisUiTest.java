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
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.recyclerview.widget.RecyclerView;

import com.alletec.doris.DorisPlayer;
import com.alletec.doris.ExoDorisBuilder;
import com.alletec.doris.custom.ui.entity.playlist.Playlist;
import com.alletec.doris.custom.ui.entity.playlist.PlaylistItem;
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
import com.alletec.doris.datasaver.PlaybackQuality;
import com.alletec.doris.entity.SourceBuilder;
import com.alletec.doris.entity.TextTrack;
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
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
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

    private final Map<String, byte[]> files = new HashMap<>();
    private final List<DorisViewEvent.Event> events = new ArrayList<>();
    private HttpServer server;
    private Activity activity;
    private MainViewModel viewModel;
    private PlayerView playerView;
    private PlayerViewComponents components;
    private Doris doris;
    private DorisOutput output = event -> events.add(event.event);

    @Before
    public void setUp() throws Exception {
        files.put("/long.wav", wav(70));
        files.put("/short.wav", wav(2));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        if (doris != null) doris.onDestroy();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Silent 16-bit mono PCM at 8 kHz. */
    private static byte[] wav(int seconds) {
        int size = seconds * 16000;
        ByteBuffer b = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + size).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(size);
        return b.array();
    }

    /** Builds the view, the glue, the view controller and the player as DorisFactory.create does. */
    private void start(SourceProperties props, OverlayViewFactory overlays, SourceBuilder source) {
        UiViewModel ui = new UiViewModel(new UiViewModel.UiTranslationViewModel(props.translation.map, "en"), false);
        viewModel = new MainViewModel(ui, new SettingsViewModel(PlaybackQuality.HIGH, ui.translation),
                new UiVisibilityViewModel.Builder().setHasSettings(true).setHasFullScreen(true).setIsLandscape(true).build(),
                new OverlayViewModel(overlays != null, false, null), new RelatedVideosViewModel(props.metadata.playlist),
                new MetadataViewModel.Builder().setTitle(props.metadata.title).build());
        DorisCoordinatorLayout root = new DorisCoordinatorLayout(activity);
        activity.setContentView(root);
        playerView = DorisViewBuilder.build(root, overlays, null, viewModel);
        components = playerView.components;
        DorisGlue glue = new DorisGlue();
        DorisViewController viewController = new DorisViewController(activity, props, playerView, glue, viewModel);
        DorisPlayer player = new ExoDorisBuilder(activity).setPlayWhenReady(!props.hasToResume())
                .setForwardIncrementMs(30000L).setRewindIncrementMs(30000L).setSurfaceView(playerView.getSurfaceView())
                .setPlaybackQuality(props.source.playbackQuality).build();
        player.setDorisListener(glue);
        glue.setOutput(event -> output.onViewEvent(event));
        glue.setView(viewController);
        glue.setPlayer(player);
        doris = new Doris(glue, viewController, player, null);
        doris.load(source.setId(props.metadata.id).setUrl(props.source.url).build());
    }

    private void start(String path) {
        start(new SourceProperties.Builder().setId("clip").setTitle("Clip").setUrl(url(path)).build(), null, new SourceBuilder());
    }

    private ExoPlayer exo() {
        return doris.player.getExoPlayer();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private State state() {
        return playerView.plugins.viewStateManager.getState();
    }

    private static void assertShown(boolean shown, BaseComponent<?>... all) {
        for (BaseComponent<?> component : all) {
            assertEquals(component.getClass().getSimpleName(), shown, component.getView().getVisibility() == View.VISIBLE);
        }
    }

    private void click(int id) {
        assertTrue(playerView.rootView.findViewById(id).performClick());
    }

    private void touch(int action, float x, float y, long downTime) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        event.setSource(android.view.InputDevice.SOURCE_TOUCHSCREEN);
        playerView.onTouchEvent(event);
    }

    private void tap(float x) {
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, x, 100, down);
        idle(50);
        touch(MotionEvent.ACTION_UP, x, 100, down);
    }

    @Test
    public void goesThroughPreparingPlayingAndPausedWithPlayPauseAndThirtySecondSeeks() {
        start("/long.wav");
        assertEquals(State.preparing, state());
        assertShown(true, components.loading, components.close);
        assertShown(false, components.controls, components.timeBar, components.error);
        idle(1000);
        assertTrue(exo().isPlaying());
        assertEquals(State.controls, state());
        assertShown(true, components.controls, components.timeBar, components.topBar, components.screenControls);
        assertShown(false, components.loading, components.restartControls);

        click(R.id.button_play);
        idle(500);
        assertFalse(exo().isPlaying());
        assertShown(true, components.controls);
        click(R.id.button_play);
        idle(500);
        assertTrue(exo().isPlaying());

        long position = exo().getCurrentPosition();
        click(R.id.button_forward);
        idle(400);
        assertTrue(exo().getCurrentPosition() >= position + 30000);
        assertTrue(events.contains(DorisViewEvent.Event.forwardButtonTap));
        click(R.id.button_rewind);
        idle(400);
        assertTrue(exo().getCurrentPosition() < position + 5000);

        // Nerd stats, once on, show the player's stats every tick.
        viewModel.visibilityViewModel.isNerdStatsEnabled = true;
        idle(1100);
        assertShown(true, components.nerdStats);
        assertTrue(((TextView) playerView.rootView.findViewById(R.id.text_view_stats)).getText().toString().contains(url("/long.wav")));
    }

    @Test
    public void timeBarScrubsWithItsPreviewAndSeeks() throws Exception {
        // A BIF file with one image for the preview.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        ByteBuffer bif = ByteBuffer.allocate(80 + png.size()).order(ByteOrder.LITTLE_ENDIAN);
        bif.put(new byte[]{(byte) 0x89, 'B', 'I', 'F', 0x0d, 0x0a, 0x1a, 0x0a}).putInt(12, 1).putInt(16, 1000)
                .putInt(64, 0).putInt(68, 80).putInt(72, -1).putInt(76, 80 + png.size());
        bif.position(80);
        bif.put(png.toByteArray());
        files.put("/preview.bif", bif.array());
        start(new SourceProperties.Builder().setId("clip").setUrl(url("/long.wav")).setPreviewUrl(url("/preview.bif")).build(),
                null, new SourceBuilder().setPreviewBIFUrl(url("/preview.bif")));
        idle(1000);
        DorisTimeBar timeBar = playerView.rootView.findViewById(R.id.time_bar);
        timeBar.onScrubStart(timeBar, 1000);
        assertEquals(State.seeking, state());
        timeBar.onScrubMove(timeBar, 40000);
        assertEquals(View.VISIBLE, playerView.rootView.findViewById(R.id.preview_image_view).getVisibility());
        timeBar.onScrubStop(timeBar, 40000, false);
        idle(200);
        assertEquals(State.controls, state());
        assertTrue(Math.abs(exo().getCurrentPosition() - 40000) < 1000);
        assertTrue(events.containsAll(Arrays.asList(DorisViewEvent.Event.requestPreviewImage, DorisViewEvent.Event.seekBarValueChanged)));
    }

    @Test
    public void tapTogglesControlsDoubleTapSeeksTenSecondsAndPinchZooms() {
        start("/long.wav");
        idle(1000);
        assertEquals(State.controls, state());
        idle(3500);
        assertEquals(State.uiHidden, state());
        tap(100);
        idle(400);
        assertEquals(State.controls, state());
        tap(100);
        idle(400);
        assertEquals(State.uiHidden, state());

        long position = exo().getCurrentPosition();
        float right = activity.getResources().getDisplayMetrics().widthPixels - 10;
        tap(right);
        idle(100);
        tap(right);
        idle(500);
        assertTrue(events.contains(DorisViewEvent.Event.seekTap));
        assertTrue(exo().getCurrentPosition() >= position + 10000);

        long down = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] pointers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        pointers[1].id = 1;
        float[] spread = {50, 100, 200, 300, 400};
        for (int i = 0; i < spread.length; i++) {
            MotionEvent.PointerCoords a = new MotionEvent.PointerCoords(), b = new MotionEvent.PointerCoords();
            a.x = 400 - spread[i];
            b.x = 400 + spread[i];
            a.y = b.y = 200;
            int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : i == spread.length - 1 ? MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            playerView.onTouchEvent(MotionEvent.obtain(down, down + 20L * i, action, 2, pointers,
                    new MotionEvent.PointerCoords[]{a, b}, 0, 0, 1, 1, 0, 0, android.view.InputDevice.SOURCE_TOUCHSCREEN, 0));
        }
        assertTrue(playerView.isZoomedIn());
    }

    @Test
    public void endShowsRestartWithPlaylistCardsWhoseCountdownPlaysTheNextItem() {
        List<PlaylistItem> items = Arrays.asList(new PlaylistItem("a", "VOD", "First", null, 0, 2),
                new PlaylistItem("b", "VOD", "Second", null, 0, 2), new PlaylistItem("c", "VOD", "Third", null, 0, 70));
        output = event -> {
            events.add(event.event);
            // As the host does: the selected item is asked for and loaded.
            if (event.event == DorisViewEvent.Event.relatedVideoSelectedAutoNext) {
                doris.load(new SourceBuilder().setId(event.details.id).setUrl(url("/long.wav")).build());
                doris.player.play();
            }
        };
        start(new SourceProperties.Builder().setId("b").setTitle("Second").setUrl(url("/short.wav"))
                .setPlaylist(new Playlist(1, items)).build(), null, new SourceBuilder());
        idle(4000);
        assertEquals(State.restart, state());
        assertShown(true, components.restartControls);
        assertShown(false, components.controls);
        View next = playerView.rootView.findViewById(R.id.card_next);
        assertEquals("Third", ((TextView) next.findViewById(R.id.text_playlist_item_title)).getText().toString());
        assertEquals("First", ((TextView) playerView.rootView.findViewById(R.id.card_previous)
                .findViewById(R.id.text_playlist_item_title)).getText().toString());

        idle(5500);
        assertTrue(events.contains(DorisViewEvent.Event.relatedVideoSelectedAutoNext));
        idle(1000);
        assertTrue(exo().isPlaying());
        assertEquals(State.controls, state());

        // The playlist sheet: dragging it opens the playlist state, an item is a related video.
        RecyclerView list = playerView.rootView.findViewById(R.id.recycler_view_playlist);
        assertEquals(3, list.getAdapter().getItemCount());
        list.measure(View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1600, 400);
        assertTrue(list.getChildAt(0).performClick());
        assertTrue(events.contains(DorisViewEvent.Event.relatedVideoSelected));
    }

    @Test
    public void playerErrorShowsTheErrorOverlayAndRetryReloads() {
        output = event -> {
            events.add(event.event);
            if (event.event == DorisViewEvent.Event.retryButtonTap) {
                doris.load(new SourceBuilder().setId(event.details.id).setUrl(url("/long.wav")).build());
                doris.player.play();
            }
        };
        start("/missing.wav");
        idle(3000);
        assertEquals(State.error, state());
        assertShown(true, components.error);
        assertShown(false, components.controls, components.loading);
        click(R.id.button_retry);
        idle(1500);
        assertTrue(exo().isPlaying());
        assertShown(false, components.error);
        assertShown(true, components.controls);
    }

    @Test
    public void overlaysFromTheFactoryOpenFromTheTopBarAndClose() {
        List<String> shown = new ArrayList<>();
        OverlayViewFactory side = new OverlayViewFactory() {
            @Override
            public IOverlayContentView getSideView() {
                return content("side", shown);
            }
        };
        start(new SourceProperties.Builder().setUrl(url("/long.wav")).build(), side, new SourceBuilder());
        assertTrue(playerView.getOverlayView() instanceof SideOverlay);
        idle(1000);
        components.topBar.getView().findViewById(R.id.button_external_overlay).performClick();
        idle(500);
        assertEquals(State.externalLandscapeOverlay, state());
        assertShown(true, components.externalOverlay);
        assertShown(false, components.controls);
        assertEquals(Arrays.asList("side"), shown);
        doris.onDestroy();

        start(new SourceProperties.Builder().setUrl(url("/long.wav")).build(), new OverlayViewFactory() {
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
        start(new SourceProperties.Builder().setUrl(url("/long.wav")).build(), new OverlayViewFactory() {
            @Override
            public IOverlayContentView getFullView() {
                return content("full", shown);
            }
        }, new SourceBuilder());
        assertTrue(playerView.getOverlayView() instanceof FullOverlay);
        idle(1000);
        components.topBar.getView().findViewById(R.id.button_external_overlay).performClick();
        idle(500);
        assertTrue(shown.contains("full"));
        assertEquals(View.VISIBLE, playerView.getOverlayView().getVisibility());
    }

    private IOverlayContentView content(String name, List<String> shown) {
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
        files.put("/subs.vtt", "WEBVTT\n\n00:00.000 --> 01:00.000\nHello\n".getBytes(StandardCharsets.UTF_8));
        start(new SourceProperties.Builder().setId("clip").setUrl(url("/long.wav")).build(), null,
                new SourceBuilder().setTextTracks(new TextTrack[]{new TextTrack(android.net.Uri.parse(url("/subs.vtt")), "English", "en")}));
        idle(1500);
        click(R.id.button_settings);
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(settings);
        // Subtitles, speed, quality: one audio track offers no choice.
        assertEquals(3, settings.getListView().getCount());
        shadowOf(settings).clickOnItem(1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        idle(200);
        assertEquals(1.5f, exo().getPlaybackParameters().speed, 0.001f);

        click(R.id.button_settings);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(PlaybackQuality.LOW.ordinal());
        assertEquals(1500000, doris.player.getTrackSelector().getParameters().maxVideoBitrate);

        click(R.id.button_settings);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle(500);
        boolean textSelected = false;
        for (Tracks.Group group : exo().getCurrentTracks().getGroups()) {
            textSelected |= group.getType() == C.TRACK_TYPE_TEXT && group.isSelected();
        }
        assertTrue(textSelected);
    }
}
