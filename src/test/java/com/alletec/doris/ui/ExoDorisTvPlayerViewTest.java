/*
 * Robolectric tests drive an ExoDorisTvPlayerView backed by an ExoDoris player that plays media
 * served from this machine, pressing remote keys, clicking controls and then checking visibility,
 * player state and listener calls. Each test calls start first, which sets the shared fields and
 * waits until the player is ready. The idle helpers advance the paused main looper and also sleep
 * in real time, so loader and playback threads can make progress. The @After method releases
 * whichever player start built last.
 */
package com.alletec.doris.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.recyclerview.widget.RecyclerView;

import com.alletec.doris.ExoDoris;
import com.alletec.doris.ExoDorisBuilder;
import com.alletec.doris.entity.Source;
import com.alletec.doris.entity.SourceBuilder;
import com.alletec.doris.entity.TextTrack;
import com.alletec.doris.ext.TestMedia;
import com.alletec.doris.ui.entity.LabelsBuilder;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ExoDorisTvPlayerViewTest {

    /**
     * Every listener callback lands here as its method name plus its first argument, for example
     * "onAudioSelected fr"; a callback with no arguments is stored as the name alone.
     */
    private final List<String> calls = new ArrayList<>();
    private ExoDoris exoDoris;
    private ExoDorisTvPlayerView view;
    /**
     * Taken from inside the player view by id; clickTrack uses it to check that the tracks popup
     * is visible.
     */
    private ExoDorisPlayerTvControlView controls;

    /** An activity showing the view with an ExoDoris player on the source, idled until it is ready. */
    ExoDorisTvPlayerView start(Source source, LabelsBuilder labels) {
        Robolectric.setupContentProvider(PicassoProvider.class); // as a device does from the merged manifest
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new ExoDorisTvPlayerView(activity);
        controls = view.findViewById(R.id.exo_controller);
        // A null builder skips setLabels, so the test does not set any labels.
        if (labels != null) view.setLabels(labels.build());
        // The dynamic proxy handles every listener method the same way, so callbacks added to the
        // interface later are recorded without changes here.
        view.setExoDorisPlayerViewListener((ExoDorisPlayerViewListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ExoDorisPlayerViewListener.class}, (proxy, method, args) -> calls.add(method.getName() + (args == null ? "" : " " + args[0]))));
        activity.setContentView(view);
        // Play-when-ready starts playback as soon as the source is ready, which the first
        // assertion of the centre-key test relies on.
        exoDoris = new ExoDorisBuilder(activity).setPlayWhenReady(true).build();
        view.setPlayer(exoDoris.createForwardPlayer());
        // Loading after setPlayer lets the view follow the player's state from the start.
        exoDoris.load(source);
        // the first test in a JVM loads slowly: wait in real time
        idleUntil(() -> view.getPlayer().getPlaybackState() == Player.STATE_READY, 30_000);
        return view;
    }

    /** Idles the main looper; the real pause lets the loader and playback threads keep up. */
    static void idle(long ms) {
        // Robolectric's paused main looper only runs tasks when it is driven; idleFor moves its
        // clock forward by ms and runs every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Idles until the condition holds or the real time is up. */
    static void idleUntil(BooleanSupplier condition, long realMs) {
        // The condition is checked before each 50 ms step and the limit is real time measured with
        // nanoTime, so 30_000 allows up to 30e9 ns. Running out of time returns quietly rather
        // than failing.
        for (long end = System.nanoTime() + realMs * 1_000_000; !condition.getAsBoolean() && System.nanoTime() < end; ) idle(50);
    }

    static void press(View view, int keyCode) {
        // A down and up pair stands for one press of a remote key.
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        // Runs what the key handling posted without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    View find(int id) {
        return view.findViewById(id);
    }

    @After
    public void release() {
        // exoDoris is null only if start failed before the builder ran. The live test releases its
        // first player itself, and start then replaces the field, so this call releases the second
        // one.
        if (exoDoris != null) exoDoris.release();
    }

    @Test
    public void centreTogglesPlayPauseAndBackHidesControls() throws Exception {
        start(Source.fromUri(TvMedia.serve("keys.wav", TestMedia.wav(30))), null);
        // Hides the controls first, so the centre key is tested while they are hidden.
        view.hideController();
        assertTrue(view.getPlayer().isPlaying());
        press(view, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(view.getPlayer().isPlaying());
        view.hideController();
        press(view, KeyEvent.KEYCODE_DPAD_CENTER);
        // The second press is checked through the play request rather than isPlaying.
        assertTrue(view.getPlayer().getPlayWhenReady());

        view.showController();
        assertTrue(view.isControllerFullyVisible());
        press(view, KeyEvent.KEYCODE_BACK);
        assertFalse(view.isControllerFullyVisible());
    }

    @Test
    public void liveDvrAndVodModesWithGoToLive() throws Exception {
        start(Source.fromUri(TvMedia.serve("modes.wav", TestMedia.wav(30))), null);
        view.showController();
        assertEquals(View.VISIBLE, find(R.id.exo_progress).getVisibility());
        assertEquals(View.VISIBLE, find(R.id.exo_duration).getVisibility());
        assertEquals(View.GONE, find(R.id.nowPlayingContainer).getVisibility());
        // Marking a file-based source as live is enough to switch to live mode: the progress bar
        // and pause button go away and the now-playing label appears.
        view.setIsLive(true);
        assertEquals(View.GONE, find(R.id.exo_progress).getVisibility());
        assertEquals(View.VISIBLE, find(R.id.nowPlayingContainer).getVisibility());
        assertEquals(View.GONE, find(R.id.exo_pause).getVisibility());
        exoDoris.release();

        // 25 six-second segments make a live window of about 150 s, so a seek to 30 s lands far
        // behind the live edge.
        start(Source.fromUri(TvMedia.liveHls(25)), null);
        view.setIsLive(true);
        view.showController();
        idle(1000);
        assertEquals(View.VISIBLE, find(R.id.exo_progress).getVisibility());
        assertEquals(View.GONE, find(R.id.exo_duration).getVisibility());
        assertEquals(View.GONE, find(R.id.liveConstraintLayout).getVisibility());
        view.getPlayer().seekTo(30000);
        idle(1000);
        // Only after falling behind the edge does the go-to-live control appear; clicking it must
        // bring the position back to within 25 s of the duration and hide the control again.
        assertEquals(View.VISIBLE, find(R.id.liveConstraintLayout).getVisibility());
        find(R.id.liveConstraintLayout).performClick();
        idle(1000);
        assertTrue(view.getPlayer().getDuration() - view.getPlayer().getCurrentPosition() < 25000);
        assertEquals(View.GONE, find(R.id.liveConstraintLayout).getVisibility());
    }

    @Test
    public void scrubbingShowsTheBifImageOfThePosition() throws Exception {
        start(Source.fromUri(TvMedia.serve("bif.wav", TestMedia.wav(30))), null);
        view.setThumbnailsPreviewUrl(TvMedia.serve("thumbs.bif", TvMedia.bif(3)));
        // Real time lets the thumbnail file download before scrubbing starts.
        Thread.sleep(500);
        view.getPlayer().pause();
        view.getPlayer().seekTo(0); // Robolectric's AudioTrack plays what it is given at once
        view.showController();
        // Focusing the progress bar turns the right key into scrubbing steps.
        find(R.id.exo_progress).requestFocus();
        for (int i = 0; i < 22; i++) press(view, KeyEvent.KEYCODE_DPAD_RIGHT);
        View preview = find(R.id.bifPreviewImageView);
        assertEquals(View.VISIBLE, preview.getVisibility());
        // The BIF's image i is i + 1 pixels wide, so width 2 means image 1, the one for 10 s, is
        // shown.
        assertEquals(2, ((BitmapDrawable) ((android.widget.ImageView) preview).getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void tracksPopupSelectsAudioAndSubtitles() throws Exception {
        // Two audio tracks tagged eng and fra, plus a German WebVTT file added beside the MP4.
        start(new SourceBuilder().setUrl(TvMedia.serve("tracks.mp4", TvMedia.mp4(30, "eng", "fra")))
                .setTextTracks(new TextTrack[]{new TextTrack(Uri.parse(TvMedia.serve("subs.vtt", TvMedia.vtt("Hello"))), "Subs", "de")})
                .build(), null);
        view.showController();
        // The row for the fra track is labelled "fr", and the listener also reports "fr".
        clickTrack(R.id.recyclerViewAudio, "fr");
        clickTrack(R.id.recyclerViewSubtitle, "Subs");
        // The list is compared exactly and in order, so any other listener callback would fail
        // this check.
        assertEquals(List.of("onAudioSelected fr", "onSubtitleSelected de"), calls);
        // the subtitle file loads in real time
        idleUntil(() -> selected(C.TRACK_TYPE_TEXT) != null, 10_000);
        assertEquals("fr", selected(C.TRACK_TYPE_AUDIO));
        assertEquals("de", selected(C.TRACK_TYPE_TEXT));
    }

    private void clickTrack(int listId, String label) {
        // Clicking a row closes the popup (checked below), so each selection opens it again.
        find(R.id.trackButton).performClick();
        idle(100);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(controls.isTracksPopupWindowVisible());
        RecyclerView list = popup.getContentView().findViewById(listId);
        // Only rows that are laid out as children are searched, and every row whose text matches
        // is clicked.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = (TextView) list.getChildAt(i);
            if (row.getText().toString().equals(label)) row.performClick();
        }
        idle(500);
        assertFalse(popup.isShowing());
    }

    /**
     * Returns the language of the first format in the first selected group of the given type, or
     * null if no group of that type is selected.
     */
    private String selected(int trackType) {
        for (Tracks.Group group : view.getPlayer().getCurrentTracks().getGroups()) {
            if (group.getType() == trackType && group.isSelected()) return group.getTrackFormat(0).language;
        }
        return null;
    }

    @Test
    public void infoPopupShowsTitleAndDescriptionUntilAKey() throws Exception {
        start(Source.fromUri(TvMedia.serve("info.wav", TestMedia.wav(30))), null);
        view.setTitle("Match");
        view.setDescription("Second half");
        view.showController();
        find(R.id.infoButton).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals("Second half", ((TextView) popup.getContentView().findViewById(R.id.infoDescriptionTextView)).getText().toString());
        // While the info popup shows, the control row is hidden; any key press, here down, closes
        // the popup and brings the row back.
        assertEquals(View.GONE, find(R.id.controlsContainer).getVisibility());
        press(view, KeyEvent.KEYCODE_DPAD_DOWN);
        assertFalse(popup.isShowing());
        assertEquals(View.VISIBLE, find(R.id.controlsContainer).getVisibility());
    }

    @Test
    public void focusedButtonShowsItsLabel() throws Exception {
        start(Source.fromUri(TvMedia.serve("labels.wav", TestMedia.wav(30))),
                new LabelsBuilder().setInfoLabel("Info").setLiveLabel("Live").setPlayingLiveLabel("On air"));
        view.setDescription("About");
        view.setIsLive(true);
        view.setShowFavoriteButton(true);
        view.showController();
        find(R.id.infoButton).requestFocus();
        idle(100);
        assertEquals("Info", find(R.id.infoButton).getContentDescription());
        // The live text is expected in capitals, although the label set above is "Live".
        assertEquals("LIVE", ((TextView) find(R.id.liveTextView)).getText().toString());
        assertEquals("On air", ((TextView) find(R.id.nowPlayingTextView)).getText().toString());
        ViewGroup container = (ViewGroup) find(R.id.controlsContainer);
        View label = null;
        // The label shown for the focused button is found by scanning the container's direct
        // children for the text "Info"; if none is found, label stays null and the next line
        // throws.
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child instanceof TextView && "Info".contentEquals(((TextView) child).getText())) label = child;
        }
        assertEquals(View.VISIBLE, label.getVisibility());
        find(R.id.favoriteButton).requestFocus();
        idle(100);
        // Moving focus to another button hides the info label.
        assertEquals(View.GONE, label.getVisibility());
        // taken off the screen and put back, as a list recycling it does
        ViewGroup screen = (ViewGroup) view.getParent();
        screen.removeView(view);
        screen.addView(view);
        find(R.id.infoButton).requestFocus();
        idle(100);
        // After the view is attached again, focusing the info button must show its label once
        // more.
        assertEquals(View.VISIBLE, label.getVisibility());
    }
}
