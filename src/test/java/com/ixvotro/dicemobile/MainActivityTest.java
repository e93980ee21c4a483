/*
 * Robolectric tests that launch MainActivity and check what it does when it starts, when it gets a
 * deep link, when the configuration changes and when the user leaves the app. Each test builds its
 * own activity through an ActivityController and drives lifecycle steps. It then inspects the
 * shadowed application: preferences written, services started, broadcasts sent and log lines, or
 * the picture-in-picture controller singleton. The React host is reached through the application,
 * cast to ReactApplication, to check which native module its first package supplies.
 */
package com.ixvotro.dicemobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import com.alletec.doris.pip.PictureInPictureController;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactApplicationContext;
import com.telrorix.shield.RNDiceShieldModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Robolectric gives each test a fresh application, so the preferences, started services and
     * broadcasts read through it come only from the current test's activity.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void launchShowsSplashesStoresWidgetConfigurationAndStartsDownloads() {
        // setup() runs create, start, postCreate, resume and visible, so everything onCreate and
        // onResume do has happened before the asserts.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Mode 0 is MODE_PRIVATE; the test expects onCreate to have written the activity's class
        // name, the deep-link prefix and a logo resource id here.
        SharedPreferences widget = app.getSharedPreferences("upcoming_widget", 0);
        assertEquals(MainActivity.class.getName(), widget.getString("activityName", null));
        assertEquals("dicemobile://", widget.getString("deepLinkPrefix", null));
        // The default of 0 cannot equal a generated resource id, so a missing key fails the
        // assert.
        assertEquals(R.drawable.large_logo, widget.getInt("logoResId", 0));
        // getNextStartedService takes the first service started since launch, so the download
        // service must be the first one the activity starts.
        assertEquals("com.telrorix.shield.downloads.manager.ShieldDownloadService",
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        ReactInstanceManager host = ((ReactApplication) app).getReactNativeHost().getReactInstanceManager();
        // The first package of the host is expected to list the shield module first; it is created
        // against the host's current React context.
        Object module = host.getPackages().get(0)
                .createNativeModules((ReactApplicationContext) host.getCurrentReactContext()).get(0);
        assertEquals("RNDiceShield", ((RNDiceShieldModule) module).getName());
        // Walking through the remaining lifecycle, with an extra pause and resume, checks that
        // teardown completes without throwing.
        controller.pause().resume().pause().stop().destroy();
    }

    @Test
    public void deepLinkLooksUpTheUnityActivityOnlyForTheLaunchLink() {
        // A different host than the launch link: the activity must not look anything up, so
        // nothing is logged under its tag.
        Intent other = new Intent(Intent.ACTION_VIEW, Uri.parse("dicemobileunity://other"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, other).setup().get();
        assertTrue(ShadowLog.getLogsForTag("MainActivity").isEmpty());

        // Scheme and host differ in letter case from the other links, yet the test expects this to
        // count as the launch link.
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("DiceMobileUnity://LAUNCH"));
        activity.onNewIntent(launch);
        // The lookup fails here, so the activity logs and stays: nothing is started and it is not
        // finishing, but getIntent now returns the new intent.
        assertTrue(ShadowLog.getLogsForTag("MainActivity").get(0).msg.startsWith("Unity activity not found."));
        assertSame(launch, activity.getIntent());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void configurationChangeIsRebroadcast() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // A copy of the current configuration, so only the orientation differs from what the
        // activity already has.
        Configuration config = new Configuration(app.getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(config);

        // The last broadcast is taken because others may have been sent during launch.
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("onConfigurationChanged", broadcast.getAction());
        assertEquals(Configuration.ORIENTATION_LANDSCAPE,
                broadcast.<Configuration>getParcelableExtra("newConfig").orientation);
    }

    @Test
    public void leavingTheAppEntersPictureInPictureAndLifecycleReachesTheController() {
        // Without this feature reported by the package manager, entering picture-in-picture would
        // not be possible here.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        // The controller is a process-wide singleton, so the flags and listener set here are in
        // place before the activity is built.
        PictureInPictureController pip = PictureInPictureController.getInstance();
        pip.setEnabled(true);
        pip.setCanEnterInPictureInPicture(true);
        // Counters in an array so the anonymous listener can increment them: index 0 counts plays,
        // index 1 pauses.
        int[] playPause = new int[2];
        pip.addEventListener(new PictureInPictureController.EventListener() {
            @Override public void onPictureInPicturePlay() { playPause[0]++; }
            @Override public void onPictureInPicturePause() { playPause[1]++; }
            @Override public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) { }
        });
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

        // userLeaving delivers onUserLeaveHint, which the test expects to put the activity into
        // picture-in-picture.
        controller.userLeaving();
        assertTrue(controller.get().isInPictureInPictureMode());
        // Called by hand so the mode change is forwarded to the controller.
        controller.get().onPictureInPictureModeChanged(true);
        assertTrue(pip.isInPictureInPictureMode());
        // Stopping while in picture-in-picture is expected to pause once and starting again to
        // play once.
        controller.pause().stop().start();
        assertEquals(1, playPause[1]);
        assertEquals(1, playPause[0]);
        controller.get().onPictureInPictureModeChanged(false);
        assertFalse(pip.isInPictureInPictureMode());
    }
}
