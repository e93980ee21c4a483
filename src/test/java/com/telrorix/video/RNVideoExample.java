/*
 * Drives the app's video view manager end to end under Robolectric, and main can run the same test
 * without a build tool. run gets the React context and the view manager from the app's React host,
 * makes one view, and plays a served local file with a beacon config, sending nowPlaying and the
 * seek commands. It then plays that file again through an SsaiServer with one SSAI ad unit. Each
 * action goes through step, and the shared printed index lets print show each recorded JS call
 * only once.
 */
package com.telrorix.video;

import static com.alletec.doris.ext.TestMedia.serve;
import static com.alletec.doris.ext.TestMedia.wav;
import static com.telrorix.video.RNDorisPlayerViewManagerTest.command;
import static com.telrorix.video.RNDorisPlayerViewManagerTest.map;
import static com.telrorix.video.RNDorisPlayerViewManagerTest.settle;
import static com.telrorix.video.RNDorisPlayerViewManagerTest.storeSignIn;
import static com.telrorix.video.RNDorisPlayerViewManagerTest.videoData;
import static com.telrorix.video.RNDorisPlayerViewManagerTest.waitFor;

import android.app.Activity;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.velnodex.server.SsaiServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import beacon.server.BeaconServer;

/**
 * The RN host's part for the video view: makes it through the app's view manager in an activity, sets videoData
 * for media served from this machine (with the beacon, then an SSAI source), sends the commands and prints the
 * events that JS would receive.
 */
@RunWith(RobolectricTestRunner.class)
public class RNVideoExample {
    /**
     * Set once in run and read by print through getJSCalls, whose entries hold the target view at
     * index 1, the event name at 2 and its payload at 3.
     */
    private ReactApplicationContext reactContext;
    /**
     * Index of the first recorded JS call not yet printed; only print advances it.
     */
    private int printed;

    /**
     * Exits with 0 when every test passed and 1 otherwise, after printing each failure's trace;
     * the property is set before the run so it is already in place when Robolectric starts.
     */
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(RNVideoExample.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // setup() takes the activity through its lifecycle up to resumed, so it can take a content
        // view.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The test application must implement ReactApplication or this cast throws.
        ReactInstanceManager host = ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost().getReactInstanceManager();
        reactContext = (ReactApplicationContext) host.getCurrentReactContext();
        // Gives the context this activity as its resumed host before any view is made.
        reactContext.onHostResume(activity);
        // Only the first package's managers are searched; get() throws if none is named
        // "RNDReactNativeDiceVideo".
        RNDorisPlayerViewManager manager = (RNDorisPlayerViewManager) host.getPackages().get(0).createViewManagers(reactContext).stream()
                .filter(viewManager -> viewManager.getName().equals("RNDReactNativeDiceVideo")).findFirst().get();
        System.out.println("View manager " + manager.getName() + ", commands " + manager.getCommandsMap().keySet());
        // 11 is the view's tag.
        RNDorisPlayerView view = manager.createView(11, new ThemedReactContext(reactContext, activity));
        activity.setContentView(view);

        // The same URL is later given to the SSAI server as its content.
        String match = serve("/match.wav", wav(8));
        // A heartbeat interval of 2 seconds and a token lifetime of 60_000 ms; closing the server
        // at the end of the block frees its port before the SSAI part.
        try (BeaconServer beacon = new BeaconServer(2, 60_000)) {
            String[] tokens = beacon.signIn("viewer");
            // The auth and refresh tokens are stored before any videoData is set.
            storeSignIn(reactContext, tokens);
            // "url" takes heartbeats and "authUrl" is the root that token refresh is posted under.
            JavaOnlyMap beaconConfig = map("beacon", map("url", beacon.getBeaconUrl(), "authUrl", beacon.getRootUrl()));
            step("videoData " + match + " with the beacon", () -> manager.setVideoData(view,
                    videoData(match, map("id", "42", "resumePosition", 1.0, "progressUpdateInterval", 1.0, "config", beaconConfig))));
            // The server records only heartbeats with a known, unexpired token, so this wait also
            // shows that the stored sign-in reached the player.
            waitFor(() -> !beacon.getHeartbeats().isEmpty());
            print();
            System.out.println("Beacon heartbeats: " + beacon.getHeartbeats());
            step("nowPlaying", () -> manager.setNowPlaying(view, map("title", "Second half", "startDate", 0.0, "endDate", 0.0)));
            step("seekToPosition 6 (seconds)", () -> command(manager, view, "seekToPosition", 6.0));
            step("seekToNow", () -> command(manager, view, "seekToNow"));
            step("seekToTimestamp", () -> command(manager, view, "seekToTimestamp", "2026-01-01T20:00:00Z"));
            step("limitSeekableRange 0-3000", () -> command(manager, view, "limitSeekableRange", map("start", 0.0, "end", 3000.0)));
        }

        Path vmap = Files.createTempFile("ssai", ".xml");
        Files.writeString(vmap, "<vmap:VMAP xmlns:vmap=\"http://www.iab.net/videosuite/vmap\" version=\"1.0\">"
                + "<vmap:Extensions><vmap:Extension type=\"stream\" id=\"${session}\" duration=\"00:00:08.000\" hostNode=\"${host}\""
                + " urlSuffix=\"${path}\"/></vmap:Extensions><vmap:AdBreak timeOffset=\"start\" breakType=\"linear\" breakId=\"pre\">"
                + "<vmap:AdSource><vmap:VASTAdData><VAST version=\"3.0\"><Ad id=\"ad1\"><InLine><Creatives><Creative id=\"c1\"><Linear>"
                + "<Duration>00:00:02.000</Duration></Linear></Creative></Creatives></InLine></Ad></VAST></vmap:VASTAdData></vmap:AdSource>"
                + "</vmap:AdBreak></vmap:VMAP>");
        try (SsaiServer ssai = new SsaiServer(0, vmap, match)) {
            JavaOnlyMap ads = map("adUnits", JavaOnlyArray.from(List.of(map("insertionType", "SSAI", "adProvider", "VELNODEX",
                    "adManifestParams", JavaOnlyArray.from(List.of(map("key", "device", "value", "mobile")))))));
            JavaOnlyMap data = videoData(ssai.getUrl() + "/vod/match.wav", map("id", "43", "ads", ads));
            ((JavaOnlyMap) data.get("config")).put("translations", map("skipAd", "Skip ad", "learnMore", "Learn more")); // the ad labels
            // Read before step, because step's print moves printed past the calls it shows; the
            // wait below then skips every event from the beacon part, including any earlier
            // onVideoEnded.
            int from = printed;
            step("videoData " + ssai.getUrl() + "/vod/match.wav with an SSAI unit", () -> manager.setVideoData(view, data));
            // call[2] is the event name.
            waitFor(() -> reactContext.getJSCalls().stream().skip(from).anyMatch(call -> call[2].equals("onVideoEnded"))); // the SSAI source played out
            print();
            System.out.println("SSAI server requests: " + ssai.getRequests());
        }
        // Drops the view only after both sources have been played.
        manager.onDropViewInstance(view);
        System.out.println("View dropped");
    }

    /**
     * print runs after settle, so it also shows the events raised during that wait.
     */
    private void step(String what, Runnable action) {
        System.out.println("> " + what);
        action.run();
        settle(1500);
        print();
    }

    private void print() {
        List<Object[]> calls = reactContext.getJSCalls();
        // Example: with printed at 3 and five recorded calls, entries 3 and 4 are printed and
        // printed ends at 5.
        for (; printed < calls.size(); printed++) {
            System.out.println("  JS event to view " + calls.get(printed)[1] + ": " + calls.get(printed)[2] + " " + calls.get(printed)[3]);
        }
    }
}
