/*
 * Plays server-side ad sessions end to end against a local SsaiServer built from a VMAP temp file,
 * with media from TestMedia's servers. The cases are pre-rolls and mid-rolls, skipping and
 * click-through, a seek over an unplayed break, a new source or a release while a session is
 * pending, and DVR live markers. load builds the player, installs a listener that records each ad
 * event's type, ad id and markers, then loads the session URL. Tests poll those records through
 * idleUntil, which advances the main looper, so their order follows delivery order. Each test
 * closes its SsaiServer with try-with-resources and, where it has one, stops its media server in
 * finally.
 */
package com.alletec.doris.ext.yossai;

import static android.os.Looper.getMainLooper;
import static com.alletec.doris.ext.TestMedia.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alletec.doris.DorisPlayerOutput;
import com.alletec.doris.ExoDoris;
import com.alletec.doris.entity.DorisAdEvent;
import com.alletec.doris.entity.SourceBuilder;
import com.alletec.doris.entity.YoSsaiProperties;
import com.alletec.doris.ext.TestMedia;
import com.sun.net.httpserver.HttpServer;
import com.velnodex.server.SsaiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.IntFunction;

@RunWith(RobolectricTestRunner.class)
public class YoSsaiPlayerTest {

    /**
     * Builds one VMAP AdBreak holding an inline VAST linear ad with id ad-<id>, a start beacon on
     * the creative and a breakStart beacon on the break, both under ${server}/track/. The duration
     * is written as 00:00:0 followed by seconds, so seconds must be a single digit: 4 gives
     * 00:00:04.000.
     */
    private static String adBreak(String id, String offset, int seconds) {
        // The first %s takes the event name for the attribute and the second puts it into the
        // path, e.g. ${server}/track/start/pre.
        String track = "<Tracking event=\"%s\">${server}/track/%s/" + id + "</Tracking>";
        // The break-level beacon reuses the same template with its tags renamed to vmap:Tracking.
        return "<vmap:AdBreak timeOffset=\"" + offset + "\" breakType=\"linear\" breakId=\"" + id + "\"><vmap:AdSource><vmap:VASTAdData>"
                + "<VAST version=\"4.1\"><Ad id=\"ad-" + id + "\"><InLine><Creatives><Creative id=\"c-" + id + "\"><Linear>"
                + "<Duration>00:00:0" + seconds + ".000</Duration><TrackingEvents>" + String.format(track, "start", "start")
                + "</TrackingEvents></Linear></Creative></Creatives></InLine></Ad></VAST></vmap:VASTAdData></vmap:AdSource>"
                + "<vmap:TrackingEvents>" + String.format(track.replace("<T", "<vmap:T").replace("</T", "</vmap:T"), "breakStart", "breakStart")
                + "</vmap:TrackingEvents></vmap:AdBreak>";
    }

    /**
     * events and adIds each gain one entry per ad event, so an index into events picks that
     * event's ad id; markers gains an entry only when an event carries markers.
     */
    private final List<DorisAdEvent.Event> events = new CopyOnWriteArrayList<>();
    private final List<String> adIds = new CopyOnWriteArrayList<>();
    private final List<DorisAdEvent.AdMarkers> markers = new CopyOnWriteArrayList<>();

    /**
     * The ad server of a 20 s stream at the playback URL, with the breaks.
     */
    private static SsaiServer ssai(String playbackUrl, String breaks) throws IOException {
        // A temp file, because SsaiServer is given the VMAP as a path.
        Path vmap = Files.createTempFile("vmap", ".xml");
        // The stream extension declares a 20 s duration; the ${session}, ${host} and ${path}
        // placeholders are written into the file literally.
        Files.writeString(vmap, "<vmap:VMAP xmlns:vmap=\"http://www.iab.net/videosuite/vmap\" version=\"1.0\">" + breaks
                + "<vmap:Extensions><vmap:Extension type=\"stream\" id=\"${session}\""
                + " duration=\"00:00:20\" hostNode=\"${host}\" urlSuffix=\"${path}\"/></vmap:Extensions></vmap:VMAP>");
        return new SsaiServer(0, vmap, playbackUrl);
    }

    /**
     * A player as DorisFactory builds it, its ads over the activity, its ad events kept; it loads the session URL.
     */
    private ExoDoris load(Activity activity, String url, YoSsaiProperties.YoVideoType type) {
        // Each call replaces the activity's content with a new frame layout that becomes the ad
        // view.
        FrameLayout adViewGroup = new FrameLayout(activity);
        activity.setContentView(adViewGroup);
        // The labels Ad and of make up the countdown text checked in the tests; there is no load
        // buffer, the seek increments are 30 s, and clockPaced lets the looper clock pace playback
        // with audio tracks disabled.
        ExoDoris player = new ExoDorisYoSsaiBuilder(activity).setAdViewProvider(() -> adViewGroup)
                .setAdLabels(new YoSsaiAdLabels(null, "Ad", "of", null, null))
                .setPlayWhenReady(true).setLoadBufferMs(0).setForwardIncrementMs(30000).setRewindIncrementMs(30000)
                .setParamsBuilder(TestMedia.clockPaced(activity)).build();
        player.setDorisListener(new DorisPlayerOutput() {
            @Override
            public void onAdEvent(DorisAdEvent event) {
                events.add(event.event);
                // valueOf turns a null ad id into the string null instead of failing.
                adIds.add(String.valueOf(event.details.adId));
                if (event.details.adMarkers != null) markers.add(event.details.adMarkers);
            }
        });
        player.load(new SourceBuilder().setUrl(url).setYoSsaiProperties(new YoSsaiProperties.Builder().setYoVideoType(type).build()).build());
        return player;
    }

    /**
     * A 20 s stream with a 4 s pre-roll and a 3 s break at 10 s: the seekbar shows 13 s of content.
     */
    @Test
    public void vodSourcePlaysItsBreaksAndSnapsBackOverAnUnplayedOne() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HttpServer media = TestMedia.serve(TestMedia.wav(20));
        // A 20 s stream with a 4 s pre-roll at the start and a 3 s mid-roll at 10 s of stream.
        try (SsaiServer ssai = ssai(TestMedia.url(media) + "/stream.wav", adBreak("pre", "start", 4) + adBreak("mid", "00:00:10.000", 3))) {
            ExoDoris player = load(activity, ssai.getUrl() + "/vod/master?asset=1", YoSsaiProperties.YoVideoType.VOD);

            // the pre-roll, with its countdown on the overlay and the breaks' markers on the seekbar
            TextView countdown = activity.findViewById(R.id.ad_countdown_text);
            assertTrue(idleUntil(() -> events.contains(DorisAdEvent.Event.AD_BREAK_STARTED) && countdown.isShown(), 20000));
            // The countdown built from the labels, e.g. with 3 s left it reads Ad 1 of 1 : (0:03);
            // either 3 or 4 s remaining is accepted.
            assertTrue(countdown.getText().toString(), countdown.getText().toString().matches("Ad 1 of 1 : \\(0:0[34]\\)"));
            assertTrue(events.contains(DorisAdEvent.Event.AD_STARTED));
            // Markers are in content time: the pre-roll sits at 0, and the mid-roll at 10 s of
            // stream minus the 4 s pre-roll, 6000.
            assertArrayEquals(new long[]{0, 6000}, markers.get(markers.size() - 1).adGroupTimesMs);
            // 20 s of stream minus 4 + 3 s of ads leaves 13000 ms of content.
            assertEquals(13000, player.getDuration());

            // then the content
            assertTrue(idleUntil(() -> events.contains(DorisAdEvent.Event.AD_BREAK_ENDED) && player.getCurrentPosition() > 1000, 10000));
            // The ad overlay is hidden once the break has ended.
            assertEquals(View.GONE, activity.findViewById(R.id.doris_yossai_ad_overlay).getVisibility());
            // The pre-roll's group is now marked as played.
            assertTrue(markers.get(markers.size() - 1).playedAdGroups[0]);

            // a seek to 9 s of content (16 s of stream) plays the unplayed break at 10 s first
            player.seekTo(9000);
            // A break start after the first break end shows that the mid-roll started.
            assertTrue(idleUntil(() -> events.lastIndexOf(DorisAdEvent.Event.AD_BREAK_STARTED) > events.indexOf(DorisAdEvent.Event.AD_BREAK_ENDED), 2000));
            long breakPosition = player.getExoPlayer().getCurrentPosition();
            // ExoPlayer's own position is in stream time, so the mid-roll at 10 s of stream puts
            // it between 10000 and 11000 rather than at the seek target.
            assertTrue(String.valueOf(breakPosition), breakPosition >= 10000 && breakPosition < 11000);
            assertTrue(idleUntil(() -> events.lastIndexOf(DorisAdEvent.Event.AD_BREAK_ENDED) > events.lastIndexOf(DorisAdEvent.Event.AD_BREAK_STARTED), 5000));
            // Content 9 s plus the 4 s pre-roll plus the 3 s mid-roll gives 16000 ms of stream,
            // where playback resumes after the break.
            assertTrue(idleUntil(() -> player.getExoPlayer().getCurrentPosition() >= 16000, 1000));
            // The mid-roll's break-level beacon reached the ad server.
            assertTrue(ssai.getRequests().contains("/track/breakStart/mid"));
            player.release();
        } finally {
            media.stop(0);
        }
    }

    /**
     * A skippable pre-roll skipped once it may be: the output hears of the skip, with the ad's id, before the break ends.
     */
    @Test
    public void skippedAdIsReportedBeforeItsBreakEnds() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HttpServer media = TestMedia.serve(TestMedia.wav(20));
        // A skipoffset of 1 s makes the 4 s pre-roll skippable after one second.
        String preRoll = adBreak("pre", "start", 4).replace("<Linear>", "<Linear skipoffset=\"00:00:01.000\">");
        try (SsaiServer ssai = ssai(TestMedia.url(media) + "/stream.wav", preRoll)) {
            ExoDoris player = load(activity, ssai.getUrl() + "/vod/master?asset=1", YoSsaiProperties.YoVideoType.VOD);
            View skip = activity.findViewById(R.id.ad_skip_text);
            assertTrue(idleUntil(() -> events.contains(DorisAdEvent.Event.AD_STARTED) && skip.isShown(), 20000));
            skip.performClick();
            assertTrue(idleUntil(() -> events.contains(DorisAdEvent.Event.AD_BREAK_ENDED), 2000));
            int skipped = events.indexOf(DorisAdEvent.Event.AD_SKIPPED);
            // The skip must be reported before the break ends; the full event list is the failure
            // message.
            assertTrue(events.toString(), skipped >= 0 && skipped < events.indexOf(DorisAdEvent.Event.AD_BREAK_ENDED));
            // adIds shares its indices with events, so this reads the id that came with
            // AD_SKIPPED.
            assertEquals("ad-pre", adIds.get(skipped));
            player.release();
        } finally {
            media.stop(0);
        }
    }

    /**
     * The learn more text of an ad whose link no app opens: the tap is reported and opens nothing.
     */
    @Test
    public void learnMoreWithNoAppForTheLinkOpensNothing() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With checkActivities on, Robolectric throws instead of starting an activity when no
        // activity resolves the intent, so the click-through link finds no app.
        shadowOf(activity.getApplication()).checkActivities(true);
        HttpServer media = TestMedia.serve(TestMedia.wav(20));
        // Gives the linear ad a ClickThrough link, so the ad has a link to open.
        String preRoll = adBreak("pre", "start", 4).replace("</Linear>", "<VideoClicks><ClickThrough>${server}/click</ClickThrough></VideoClicks></Linear>");
        try (SsaiServer ssai = ssai(TestMedia.url(media) + "/stream.wav", preRoll)) {
            ExoDoris player = load(activity, ssai.getUrl() + "/vod/master?asset=1", YoSsaiProperties.YoVideoType.VOD);
            View learnMore = activity.findViewById(R.id.ad_learn_more_text);
            assertTrue(idleUntil(() -> events.contains(DorisAdEvent.Event.AD_STARTED) && learnMore.isShown(), 20000));
            learnMore.performClick();
            // The click is still reported, and reaching this line shows that the failed start did
            // not escape the click handler.
            assertTrue(events.contains(DorisAdEvent.Event.AD_CLICKED));
            player.release();
        } finally {
            media.stop(0);
        }
    }

    /**
     * A plain source after a VOD source in its pre-roll plays whole, without the earlier session's breaks or beacons.
     */
    @Test
    public void plainSourceAfterSsaiSourcePlaysWithoutItsSession() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HttpServer media = TestMedia.serve(TestMedia.wav(20));
        try (SsaiServer ssai = ssai(TestMedia.url(media) + "/stream.wav", adBreak("pre", "start", 4) + adBreak("mid", "00:00:10.000", 3))) {
            ExoDoris player = load(activity, ssai.getUrl() + "/vod/master?asset=1", YoSsaiProperties.YoVideoType.VOD);
            // The new source is loaded while the pre-roll break is running.
            assertTrue(idleUntil(() -> events.contains(DorisAdEvent.Event.AD_BREAK_STARTED), 20000));
            player.load(new SourceBuilder().setUrl(TestMedia.url(media) + "/stream.wav").build());
            // Passing 11000 ms of stream goes beyond where the old session's mid-roll at 10 s
            // would have been.
            assertTrue(idleUntil(() -> player.getExoPlayer().getCurrentPosition() > 11000, 15000));
            // The full 20 s duration: no ad time is subtracted.
            assertEquals(20000, player.getDuration());
            assertFalse(ssai.getRequests().contains("/track/breakStart/mid"));
            player.release();
        } finally {
            media.stop(0);
        }
    }

    /**
     * A plain source loaded before the VOD source's session answers: the late session neither loads nor reports ads.
     */
    @Test
    public void lateSessionOfAnEarlierSourceIsDropped() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HttpServer media = TestMedia.serve(TestMedia.wav(20));
        try (SsaiServer ssai = ssai(TestMedia.url(media) + "/stream.wav", adBreak("pre", "start", 4))) {
            ExoDoris player = load(activity, ssai.getUrl() + "/vod/master?asset=1", YoSsaiProperties.YoVideoType.VOD);
            // Loaded with no looper idling in between, so the session's answer cannot have been
            // handled on the main thread yet.
            player.load(new SourceBuilder().setUrl(TestMedia.url(media) + "/stream.wav").build());
            // Waits until the server has logged the session's analytics request and the plain
            // stream has played past 5 s.
            assertTrue(idleUntil(() -> ssai.getRequests().contains("/analytics/s1") && player.getExoPlayer().getCurrentPosition() > 5000, 20000));
            assertEquals(20000, player.getDuration());
            // No ad events at all, not even from the late session; the event list is the failure
            // message.
            assertTrue(events.toString(), events.isEmpty());
            player.release();
        } finally {
            media.stop(0);
        }
    }

    /**
     * A player released once the session has answered, before the main thread loads it: nothing loads.
     */
    @Test
    public void releaseBeforeTheSessionLoadsLoadsNothing() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // a playback URL that nothing fetches
        try (SsaiServer ssai = ssai("http://127.0.0.1:9/stream.wav", adBreak("pre", "start", 4))) {
            ExoDoris player = load(activity, ssai.getUrl() + "/vod/master?asset=1", YoSsaiProperties.YoVideoType.VOD);
            // the session answers off the main thread, which runs nothing meanwhile
            for (int i = 0; i < 500 && !ssai.getRequests().contains("/analytics/s1"); i++) Thread.sleep(10);
            // Extra time for the answer to be posted to the main looper, which does not run until
            // after the release.
            Thread.sleep(300);
            player.release();
            // Now runs whatever the session's answer posted, after the player was released.
            shadowOf(getMainLooper()).idle();
            // No media item was set, so the posted load did nothing.
            assertEquals(0, player.getExoPlayer().getMediaItemCount());
        }
    }

    /**
     * A DVR-live stream of 2.048 s ADTS segments with breaks at 8 s and 12 s, whose window then moves on by 7 segments.
     */
    @Test
    public void dvrLiveMarkersFollowTheWindow() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // One 16-frame ADTS segment, fetched for every entry of the playlist.
        TestMedia.serve("/dvr/seg.aac", TestMedia.aac());
        // a long target duration: the playlist does not count as stuck while it stays the same
        IntFunction<byte[]> playlist = first -> ("#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:" + first + "\n"
                + "#EXTINF:2.048,\nseg.aac\n".repeat(30)).getBytes(StandardCharsets.US_ASCII);
        // Each playlist lists 30 entries of 2.048 s starting at media sequence first, so a 61.44 s
        // window; this one starts at sequence 0.
        String live = TestMedia.serve("/dvr/index.m3u8", playlist.apply(0));
        // Breaks of 2 s each at 8 s and at 12 s.
        try (SsaiServer ssai = ssai(live, adBreak("a", "00:00:08.000", 2) + adBreak("b", "00:00:12.000", 2))) {
            ExoDoris player = load(activity, ssai.getUrl() + "/dvr/master.m3u8", YoSsaiProperties.YoVideoType.DVRLIVE);
            assertTrue(idleUntil(() -> !markers.isEmpty() && player.getExoPlayer().isPlaying(), 20000));
            // The markers first sit at the break offsets, 8000 and 12000.
            assertArrayEquals(new long[]{8000, 12000}, markers.get(markers.size() - 1).adGroupTimesMs);
            // Serving the same path again replaces the playlist body; media sequence 7 drops seven
            // segments from the start of the window.
            TestMedia.serve("/dvr/index.m3u8", playlist.apply(7));
            // Seven segments are 7 × 2.048 = 14.336 s, so the markers move to 8000 − 14336 = −6336
            // and 12000 − 14336 = −2336, before the window's start.
            assertTrue(idleUntil(() -> Arrays.equals(new long[]{-6336, -2336}, markers.get(markers.size() - 1).adGroupTimesMs), 20000));
            player.release();
        }
    }
}
