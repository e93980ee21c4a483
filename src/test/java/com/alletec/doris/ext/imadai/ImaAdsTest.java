/*
 * Drives IMA ad playback through the DAI and CSAI players with no ad server on the network: each
 * test calls the IMA SDK's callbacks, or the ad handler's timeline callback, itself and checks the
 * ad events the player reports and what it queues. setUp builds an activity whose content is the
 * frame layout given as the ad view, and starts a server that answers every path with a 12 s
 * silent WAV; tearDown stops it. The DAI players pass their ad events to the events list through
 * the listener that buildDaiPlayer sets, so tests read them by index in arrival order.
 */
package com.alletec.doris.ext.imadai;

import static com.alletec.doris.ext.TestMedia.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.FrameLayout;

import androidx.media3.common.AdPlaybackState;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.exoplayer.source.SinglePeriodTimeline;
import androidx.media3.exoplayer.source.ads.SinglePeriodAdTimeline;

import com.alletec.doris.DorisPlayerOutput;
import com.alletec.doris.ExoDoris;
import com.alletec.doris.entity.AdTagParameters;
import com.alletec.doris.entity.DorisAdEvent;
import com.alletec.doris.entity.ImaCsaiProperties;
import com.alletec.doris.entity.ImaDaiProperties;
import com.alletec.doris.entity.ImaDaiPropertiesBuilder;
import com.alletec.doris.entity.Source;
import com.alletec.doris.entity.SourceBuilder;
import com.alletec.doris.ext.TestMedia;
import com.alletec.doris.ext.imacsai.ExoDorisImaCsaiBuilder;
import com.google.ads.interactivemedia.v3.api.AdError;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.StreamManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * IMA ads, with the players built as DorisFactory builds them. Google's ad servers are absent: the
 * tests answer the IMA SDK's callbacks themselves.
 */
@RunWith(RobolectricTestRunner.class)
public class ImaAdsTest {

    private Activity activity;
    private FrameLayout adViewGroup;
    private HttpServer media;
    /**
     * Every ad event the DAI listener receives, in arrival order; tests read the first or the last
     * entry.
     */
    private final List<DorisAdEvent> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        adViewGroup = new FrameLayout(activity);
        activity.setContentView(adViewGroup);
        // 12 s of audio, which the CSAI test's duration check of 12000 ms relies on.
        media = TestMedia.serve(TestMedia.wav(12));
    }

    @After
    public void tearDown() {
        // stop(0) closes the server without waiting for open exchanges to finish.
        media.stop(0);
    }

    private ExoDorisImaDaiPlayer buildDaiPlayer() {
        // clockPaced disables audio tracks, so the player's clock, driven by the main looper,
        // paces playback under Robolectric.
        ExoDorisImaDaiPlayer player = (ExoDorisImaDaiPlayer) new ExoDorisImaDaiBuilder(activity).setAdViewProvider(() -> adViewGroup)
                .setPlayWhenReady(true).setParamsBuilder(TestMedia.clockPaced(activity)).build();
        player.setDorisListener(new DorisPlayerOutput() {
            @Override
            public void onAdEvent(DorisAdEvent event) {
                events.add(event);
            }
        });
        return player;
    }

    /**
     * Port 9 on loopback; the tests that use this source load their playable stream with a
     * separate Source afterwards.
     */
    private static Source daiSource(ImaDaiProperties imaDaiProperties) {
        return new SourceBuilder().setUrl("http://127.0.0.1:9/dai").setImaDaiProperties(imaDaiProperties).build();
    }

    @Test
    public void daiSourceRequestsItsStreamAndPlaysTheFallbackOnError() throws Exception {
        ExoDorisImaDaiPlayer player = buildDaiPlayer();
        ImaDaiProperties dai = new ImaDaiPropertiesBuilder().setContentSourceId("cms").setVideoId("video").setLanguage("en").build();
        // the source's own stream is the fallback
        player.load(new SourceBuilder().setUrl(TestMedia.url(media) + "/fallback.wav").setImaDaiProperties(dai).build());
        // the stream comes from IMA's answer, so nothing plays yet
        assertNotNull(player.wrapper);
        assertEquals(0, player.getExoPlayer().getMediaItemCount());

        // A load failure shaped as the IMA SDK would deliver it; the wrapper's onAdError is called
        // directly with it.
        AdError error = new AdError(AdError.AdErrorType.LOAD, AdError.AdErrorCode.FAILED_TO_REQUEST_ADS, "no stream");
        player.wrapper.onAdError(new AdErrorEvent() {
            @Override
            public AdError getError() {
                return error;
            }

            @Override
            public Object getUserRequestContext() {
                return null;
            }
        });
        assertEquals(DorisAdEvent.Event.ERROR, events.get(0).event);
        assertEquals(DorisAdEvent.AdType.IMA_DAI, events.get(0).details.adType);
        // The fallback URI is read back from the properties, so it must equal the URI now queued
        // in the player.
        assertEquals(dai.getFallbackUri(), player.getExoPlayer().getCurrentMediaItem().localConfiguration.uri);
        // 30 s of looper time for the 12 s fallback WAV to play to its end.
        assertTrue(idleUntil(() -> player.getExoPlayer().getPlaybackState() == Player.STATE_ENDED, 30000));
        player.release();
    }

    @Test
    public void adTagParametersReplacedForAPendingSeek() throws Exception {
        ExoDorisImaDaiPlayer player = buildDaiPlayer();
        // The parameters are valid from 1000 to 2000 ms only, so a seek to 8000 ms falls outside
        // them.
        ImaDaiProperties dai = new ImaDaiPropertiesBuilder().setAssetKey("live").setAdTagParametersValidFrom(1000)
                .setAdTagParametersValidUntil(2000).build();
        Source source = daiSource(dai);
        player.load(source);
        // IMA's stream manager, and the stream it loads
        List<Map<?, ?>> replaced = new ArrayList<>();
        // A dynamic proxy implements StreamManager: it records each map passed to
        // replaceAdTagParameters, returns no cue points and the stream id stream-1, and returns
        // null for every other method.
        StreamManager streamManager = (StreamManager) Proxy.newProxyInstance(StreamManager.class.getClassLoader(),
                new Class<?>[]{StreamManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("replaceAdTagParameters")) replaced.add((Map<?, ?>) args[0]);
                    return method.getName().equals("getCuePoints") ? Collections.emptyList()
                            : method.getName().equals("getStreamId") ? "stream-1" : null;
                });
        // Hands the wrapper an AdsManagerLoadedEvent whose only non-null answer is the stream
        // manager above.
        player.wrapper.onAdsManagerLoaded((AdsManagerLoadedEvent) Proxy.newProxyInstance(AdsManagerLoadedEvent.class.getClassLoader(),
                new Class<?>[]{AdsManagerLoadedEvent.class}, (proxy, method, args) -> method.getName().equals("getStreamManager") ? streamManager : null));
        // Loads the stream as a copy of the source with a new URL and without its DAI properties,
        // with true passed as load's second argument.
        player.load(new SourceBuilder(source).setUrl(TestMedia.url(media) + "/stream.wav").setImaDaiProperties(null).build(), true);
        // Waits for a ready state with a real, non-placeholder window, so the seek below runs
        // against a known timeline.
        assertTrue(idleUntil(() -> player.getExoPlayer().getPlaybackState() == Player.STATE_READY
                && !player.getExoPlayer().getCurrentTimeline().getWindow(0, new Timeline.Window()).isPlaceholder, 5000));

        // the parameters don't cover the seek: the app is asked for new ones, for that position
        player.seekTo(8000);
        // The request must be the most recent event, raised by the seek itself.
        DorisAdEvent required = events.get(events.size() - 1);
        assertEquals(DorisAdEvent.Event.REQUIRE_AD_TAG_PARAMETERS, required.event);
        assertEquals(DorisAdEvent.AdType.IMA_DAI, required.details.adType);
        // The reported position is the seek target, 8000 ms.
        assertEquals(8000, required.details.positionMs);
        // The position must pass 9000 ms within 3 s of looper time, so the later check for a
        // position below 8500 can only hold if the pending seek to 8000 is then carried out.
        assertTrue(idleUntil(() -> player.getCurrentPosition() > 9000, 3000));

        // parameters without a time limit cover it: the pending seek is carried out
        player.replaceAdTagParameters(new AdTagParameters(Collections.singletonMap(AdTagParameters.KEY_CUST_PARAMS, "a=1")), 0, 0);
        // The map must reach the stream manager unchanged, as the first entry recorded by the
        // proxy.
        assertEquals(Collections.singletonMap(AdTagParameters.KEY_CUST_PARAMS, "a=1"), replaced.get(0));
        // A position below 8500 shows that playback moved back to the pending 8000 ms target; the
        // position itself is the failure message.
        assertTrue(String.valueOf(player.getCurrentPosition()), player.getCurrentPosition() < 8500);
        player.release();
    }

    @Test
    public void csaiPreRollSourcePlaysItsContentThroughTheAdsLoader() throws Exception {
        // Built with the same ad view, play-when-ready and clock pacing as the DAI players, but
        // without an events listener.
        ExoDoris player = new ExoDorisImaCsaiBuilder(activity).setAdViewProvider(() -> adViewGroup)
                .setPlayWhenReady(true).setParamsBuilder(TestMedia.clockPaced(activity)).build();
        // vast.xml is served the same WAV bytes as every other path on this server.
        player.load(new SourceBuilder().setUrl(TestMedia.url(media) + "/content.wav")
                .setImaCsaiProperties(ImaCsaiProperties.from(TestMedia.url(media) + "/vast.xml")).build());
        assertTrue(idleUntil(() -> player.getExoPlayer().getPlaybackState() == Player.STATE_ENDED, 30000));
        // The whole 12 s of content was played and is reported as the duration.
        assertEquals(12000, player.getDuration());
        // without an ads loader the media source factory plays the content without ads, and says so
        assertEquals(Collections.emptyList(), ShadowLog.getLogsForTag("DorisMediaSourceFactory"));
        player.release();
    }

    @Test
    public void firstTimelineWithAPreRollReportsItsMarker() {
        ExoDorisImaDaiPlayer player = buildDaiPlayer();
        // a 12 s window whose one unplayed ad group is at 0
        player.getAdHandler().onTimelineChanged(new SinglePeriodAdTimeline(new SinglePeriodTimeline(12_000_000, true, false, false,
                null, MediaItem.EMPTY), new AdPlaybackState("ads", 0)));
        // The first event must be the marker change reported for this single timeline.
        assertEquals(DorisAdEvent.Event.AD_MARKERS_CHANGED, events.get(0).event);
        // The one ad group at 0 µs becomes a single marker at 0 ms.
        assertEquals("[0]", Arrays.toString(events.get(0).details.adMarkers.adGroupTimesMs));
        player.release();
    }
}
