package org.devio.rn.splashscreen;

import android.app.Activity;
import android.app.Dialog;

import com.ixvotro.dicemobile.R;

/** Stand-in for react-native-splash-screen: shows the app's launch_screen layout in a dialog over the activity. */
public class SplashScreen {
    /**
     * Unlike the library, keeps no reference to the dialog and has no hide(), so nothing here
     * dismisses it.
     */
    public static void show(final Activity activity, final boolean fullScreen) {
        activity.runOnUiThread(() -> {
            Dialog dialog = new Dialog(activity, fullScreen ? android.R.style.Theme_Black_NoTitleBar_Fullscreen : android.R.style.Theme_Black_NoTitleBar);
            dialog.setContentView(R.layout.launch_screen);
            dialog.setCancelable(false);
            if (!activity.isFinishing()) {
                dialog.show();
            }
        });
    }
}
