package com.alletec.doris.ext.yossai;

import static com.alletec.doris.ext.TestMedia.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class YoSsaiPlayerTest {

    private static String adBreak(String id, String offset, int seconds) {
        String track = "<Tracking event=\"%s\">${server}/track/%s/" + id + "</Tracking>";
        return "<vmap:AdBreak timeOffset=\"" + offset + "\" breakType=\"linear\" breakId=\"" + id + "\"><vmap:AdSource><vmap:VASTAdData>"
                + "<VAST version=\"4.1\"><Ad id=\"ad-" + id + "\"><InLine><Creatives><Creative id=\"c-" + id + "\"><Linear>"
                + "<Duration>00:00:0" + seconds + ".000</Duration><TrackingEvents>" + String.format(track, "start", "start")
                + "</TrackingEvents></Linear></Creative></Creatives></InLine></Ad></VAST></vmap:VASTAdData></vmap:AdSource>"
                + "<vmap:TrackingEvents>" + String.format(track.replace("<T", "<vmap:T").replace("</T", "</vmap:T"), "breakStart", "breakStart")
                + "</vmap:TrackingEvents></vmap:AdBreak>";
    }

    /**
     * A 20 s stream with a 4 s pre-roll and a 3 s break at 10 s: the seekbar shows 13 s of content.
     */
    @Test
    public void vodSourcePlaysItsBreaksAndSnapsBackOverAnUnplayedOne() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout adViewGroup = new FrameLayout(activity);
        activity.setContentView(adViewGroup);
        HttpServer media = TestMedia.serve(TestMedia.wav(20));
        Path vmap = Files.createTempFile("vmap", ".xml");
        Files.writeString(vmap, "<vmap:VMAP xmlns:vmap=\"http://www.iab.net/videosuite/vmap\" version=\"1.0\">" + adBreak("pre", "start", 4)
                + adBreak("mid", "00:00:10.000", 3) + "<vmap:Extensions><vmap:Extension type=\"stream\" id=\"${session}\""
                + " duration=\"00:00:20\" hostNode=\"${host}\" urlSuffix=\"${path}\"/></vmap:Extensions></vmap:VMAP>");
        List<DorisAdEvent.Event> events = new CopyOnWriteArrayList<>();
        List<DorisAdEvent.AdMarkers> markers = new CopyOnWriteArrayList<>();
        try (SsaiServer ssai = new SsaiServer(0, vmap, TestMedia.url(media) + "/stream.wav")) {
            // as DorisFactory builds it
            ExoDoris player = new ExoDorisYoSsaiBuilder(activity).setAdViewProvider(() -> adViewGroup)
                    .setAdLabels(new YoSsaiAdLabels(null, "Ad", "of", null, null))
                    .setPlayWhenReady(true).setLoadBufferMs(0).setForwardIncrementMs(30000).setRewindIncrementMs(30000)
                    .setParamsBuilder(TestMedia.clockPaced(activity)).build();
            player.setDorisListener(new DorisPlayerOutput() {
                @Override
                public void onAdEvent(DorisAdEvent event) {
                    events.add(event.event);
                    if (event.details.adMarkers != null) markers.add(event.details.adMarkers);
                }
            });
            player.load(new SourceBuilder().setUrl(ssai.getUrl() + "/vod/master?asset=1")
                    .setYoSsaiProperties(new YoSsaiProperties.Builder().setYoVideoType(YoSsaiProperties.YoVideoType.VOD).build()).build());

            // the pre-roll, with its countdown on the overlay and the breaks' markers on the seekbar
            TextView countdown = activity.findViewById(R.id.ad_countdown_text);
            assertTrue(idleUntil(() -> events.contains(DorisAdEvent.Event.AD_BREAK_STARTED) && countdown.isShown(), 20000));
            assertTrue(countdown.getText().toString(), countdown.getText().toString().matches("Ad 1 of 1 : \\(0:0[34]\\)"));
            assertTrue(events.contains(DorisAdEvent.Event.AD_STARTED));
            assertArrayEquals(new long[]{0, 6000}, markers.get(markers.size() - 1).adGroupTimesMs);
            assertEquals(13000, player.getDuration());

            // then the content
            assertTrue(idleUntil(() -> events.contains(DorisAdEvent.Event.AD_BREAK_ENDED) && player.getCurrentPosition() > 1000, 10000));
            assertEquals(View.GONE, activity.findViewById(R.id.doris_yossai_ad_overlay).getVisibility());
            assertTrue(markers.get(markers.size() - 1).playedAdGroups[0]);

            // a seek to 9 s of content (16 s of stream) plays the unplayed break at 10 s first
            player.seekTo(9000);
            assertTrue(idleUntil(() -> events.lastIndexOf(DorisAdEvent.Event.AD_BREAK_STARTED) > events.indexOf(DorisAdEvent.Event.AD_BREAK_ENDED), 2000));
            long breakPosition = player.getExoPlayer().getCurrentPosition();
            assertTrue(String.valueOf(breakPosition), breakPosition >= 10000 && breakPosition < 11000);
            assertTrue(idleUntil(() -> events.lastIndexOf(DorisAdEvent.Event.AD_BREAK_ENDED) > events.lastIndexOf(DorisAdEvent.Event.AD_BREAK_STARTED), 5000));
            assertTrue(idleUntil(() -> player.getExoPlayer().getCurrentPosition() >= 16000, 1000));
            assertTrue(ssai.getRequests().contains("/track/breakStart/mid"));
            player.release();
        } finally {
            media.stop(0);
        }
    }
}
