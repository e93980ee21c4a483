/*
 * Checks that a bound audio service owns one player for its whole life. The service runs in the
 * foreground with a notification, hands out the same player on each call, plays a five-second
 * silent WAV from a local HTTP server to its end, and stops counting as running once destroyed.
 * The media server is stopped in the finally block whether or not an assertion fails.
 */
package com.alletec.doris.ext.audioonly;

import static com.alletec.doris.ext.TestMedia.idleUntil;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.media3.common.Player;

import com.alletec.doris.DorisPlayer;
import com.alletec.doris.entity.Source;
import com.alletec.doris.ext.TestMedia;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    @Test
    public void audioOnlySourcePlaysThroughTheService() throws Exception {
        // The server answers every path with the WAV body, so the /audio.wav path used below is
        // arbitrary.
        HttpServer media = TestMedia.serve(TestMedia.wav(5));
        // create() runs the service's onCreate before onBind is called on it.
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        try {
            // as DorisPlayerView binds it, and DorisFactory takes its player
            AudioService service = ((AudioService.AudioServiceBinder) controller.get().onBind(new Intent())).getService();
            assertTrue(AudioService.isServiceRunning(service));
            assertNotNull(shadowOf(service).getLastForegroundNotification());
            DorisPlayer player = service.getPlayerInstance();
            // A second call must return the same instance rather than build another player.
            assertSame(player, service.getPlayerInstance());
            player.load(Source.fromUri(TestMedia.url(media) + "/audio.wav"));
            // idleUntil advances the main looper 50 ms per step, so 10 s of looper time covers the
            // 5 s stream with room to spare.
            assertTrue(idleUntil(() -> player.getExoPlayer().getPlaybackState() == Player.STATE_ENDED, 10000));
            controller.destroy();
            // After destroy() the same service object must report that it is no longer running.
            assertFalse(AudioService.isServiceRunning(service));
        } finally {
            media.stop(0);
        }
    }
}
