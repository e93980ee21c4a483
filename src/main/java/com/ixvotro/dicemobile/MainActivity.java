/*
 * Main navigation activity that connects lifecycle callbacks to app services. On creation it sets
 * up two splash screens, fetches the cast context, stores widget settings, handles the launch
 * intent and starts the downloads service. Cast state discovery runs only between onResume and
 * onPause. Start, stop, picture-in-picture and leave-hint events go to the shared
 * picture-in-picture controller. handleIntent processes both the first intent and each new one,
 * and reroutes one exact view link to a separate activity.
 */
package com.ixvotro.dicemobile;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.splashscreen.SplashScreen;
import androidx.core.splashscreen.SplashScreenViewProvider;
import androidx.media3.common.util.Log;

import com.telrorix.connect.RNGoogleCastContext;
import com.telrorix.shield.downloads.DownloadProviderImpl;
import com.telrorix.widget.data.WidgetDataSourceHolder;
import com.telrorix.widget.model.WidgetConfiguration;
import com.alletec.doris.pip.PictureInPictureController;
import com.reactnativenavigation.NavigationActivity;

import java.lang.reflect.Method;

public class MainActivity extends NavigationActivity {

    private RNGoogleCastContext rnGoogleCastContext;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Removes the splash view as soon as it is asked to exit, with no exit animation.
        final SplashScreen.OnExitAnimationListener exitAnimationListener = new SplashScreen.OnExitAnimationListener() {
            @Override
            public void onSplashScreenExit(final SplashScreenViewProvider provider) {
                provider.remove();
            }
        };

        // The splash screen is installed and its listener set before super.onCreate, as the
        // androidx splash API requires. A second splash from another library is then shown over
        // the activity.
        final SplashScreen splashScreen = SplashScreen.installSplashScreen(this);
        splashScreen.setOnExitAnimationListener(exitAnimationListener);
        org.devio.rn.splashscreen.SplashScreen.show(this, true);

        super.onCreate(savedInstanceState);
        // initialize the google cast context early on
        rnGoogleCastContext = RNGoogleCastContext.getInstance();
        initWidgetConfiguration();
        handleIntent(getIntent());
        // Runs on every creation, including recreation from saved state.
        DownloadProviderImpl.getInstance(this).startService();
    }

    @Override
    protected void onStart() {
        super.onStart();
        PictureInPictureController.getInstance().onActivityStarted();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Discovery is started here and stopped in onPause, so it runs only while the activity is
        // in the foreground. The null check covers getInstance having returned null.
        if (rnGoogleCastContext != null) {
            rnGoogleCastContext.startCastStateDiscovery();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (rnGoogleCastContext != null) {
            rnGoogleCastContext.stopCastStateDiscovery();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        PictureInPictureController.getInstance().onActivityStopped();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Sends the new Configuration as an extra under a plain action string, so receivers
        // elsewhere learn of configuration changes this activity gets without being recreated.
        Intent configChangedIntent = new Intent("onConfigurationChanged");
        configChangedIntent.putExtra("newConfig", newConfig);
        this.sendBroadcast(configChangedIntent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // handleIntent runs before setIntent, so getIntent still returns the previous intent while
        // the new one is handled.
        handleIntent(intent);
        setIntent(intent);
    }

    private void handleIntent(Intent intent) {
        final String action = intent.getAction();
        final Uri data = intent.getData();
        // Only a VIEW intent whose data equals, ignoring case, the dynamic_link_unity string
        // followed by "://launch" is rerouted. Every other intent is ignored here.
        if (Intent.ACTION_VIEW.equalsIgnoreCase(action)) {
            String launchLink = (getString(R.string.dynamic_link_unity) + "://launch");
            if (data != null && data.toString().equalsIgnoreCase(launchLink)) {

                try {
                    // The target activity is looked up by name at runtime, so a missing class is
                    // logged instead of crashing. REORDER_TO_FRONT brings an existing instance
                    // forward instead of starting another.
                    final Class<?> cls = Class.forName("com.unity3d.player.UnityPlayerActivity");
                    final Intent unityIntent = new Intent(this, cls);
                    unityIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    unityIntent.putExtra("deepLink", "attstats://mylink");
                    this.startActivity(unityIntent);
                } catch (ClassNotFoundException e) {
                    Log.e("MainActivity", "Unity activity not found.", e);
                }
            }
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode);
        PictureInPictureController.getInstance().onPictureInPictureModeChanged(this, isInPictureInPictureMode);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();

        // Called when the user leaves by choice, for example by pressing Home. The request to go
        // into picture-in-picture is passed to the shared controller.
        PictureInPictureController.getInstance().enterInPictureInPicture(this);
    }

    /**
     * Puts this activity's class name, the deep link prefix, the accent and background colors and
     * the large logo resource id into one configuration. It is stored in the upcoming-widget data
     * source, which is fetched with the application context.
     */
    private void initWidgetConfiguration() {
        String activityName = this.getClass().getName();
        String deepLinkPrefix = getResources().getString(R.string.deep_link_prefix);
        int accentColor = getResources().getColor(R.color.color_main_accent);
        int backgroundColor = getResources().getColor(R.color.color_background);
        WidgetConfiguration configuration = new WidgetConfiguration(activityName, deepLinkPrefix,
                accentColor, backgroundColor, R.drawable.large_logo);

        WidgetDataSourceHolder.getInstance().getUpcomingWidgetDataSource(getApplicationContext())
                .storeConfiguration(configuration);
    }

    private void initNewRelic(){
        try {
            Class<?> newRelicClass = Class.forName("com.newrelic.agent.android.NewRelic");
            Method withApplicationTokenMethod = newRelicClass.getMethod("withApplicationToken", String.class);
            Object builder = withApplicationTokenMethod.invoke(null, BuildConfig.NEW_RELIC_APP_TOKEN);
            Method startMethod = builder.getClass().getMethod("start", Context.class);
            startMethod.invoke(builder, getApplicationContext());
        } catch (Exception e) {
            Log.e("MainActivity", "NewRelic Exception", e);
        }
    }


}
