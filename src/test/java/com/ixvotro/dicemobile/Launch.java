/*
 * Starts the app's MainActivity under Robolectric through create, start and resume, and prints
 * what that start produced: the application class, the splash dialog and its view tree, the first
 * started service, the widget's saved preferences and the name of every native module each React
 * package creates. Finally it pauses, stops and destroys the activity. main runs the test through
 * JUnitCore and turns the result into the exit code.
 */
package com.ixvotro.dicemobile;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/** Starts the app's MainActivity under Robolectric and prints what the window shows and what the start did. */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.exit(JUnitCore.runClasses(Launch.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        // setup drives the activity through create, start and resume, so everything below sees the
        // state after a full start.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        System.out.println("Activity: " + controller.get().getClass().getName() + ", resumed");
        // Expects a dialog to have been shown during start; without one, getLatestDialog returns
        // null and this line throws.
        System.out.println("Splash dialog showing: " + ShadowDialog.getLatestDialog().isShowing());
        print(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "  ");
        // Takes the first start request queued during launch; later ones stay queued.
        System.out.println("Started service: " + shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Mode 0 is the private mode; getAll lists every saved key and value.
        System.out.println("Widget configuration: " + app.getSharedPreferences("upcoming_widget", 0).getAll());
        ReactInstanceManager host = ((ReactApplication) app).getReactNativeHost().getReactInstanceManager();
        for (ReactPackage reactPackage : host.getPackages()) {
            // Modules are created again from each package with the manager's current context, only
            // so that their names can be listed.
            for (NativeModule module : reactPackage.createNativeModules((ReactApplicationContext) host.getCurrentReactContext())) {
                System.out.println("Native module: " + module.getName());
            }
        }
        // Runs the rest of the lifecycle in order after resume.
        controller.pause().stop().destroy();
        System.out.println("Activity: paused, stopped, destroyed");
    }

    private static void print(View view, String indent) {
        // Sizes are the ones Robolectric's layout gave; a view that is not VISIBLE is marked
        // hidden but still printed, along with its children.
        System.out.println(indent + view.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight()
                + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
