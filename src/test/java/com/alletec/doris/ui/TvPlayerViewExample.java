/*
 * The README's walkthrough runs as a JUnit test, either through the normal runner or from main. It
 * builds the view and player in an activity, waits until a served WAV is playing, and presses
 * centre twice and back once. It prints the play request after each centre press and the visible
 * control texts and buttons in between. The idle and key helpers come from
 * ExoDorisTvPlayerViewTest.
 */
package com.alletec.doris.ui;

import static com.alletec.doris.ui.ExoDorisTvPlayerViewTest.idleUntil;
import static com.alletec.doris.ui.ExoDorisTvPlayerViewTest.press;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alletec.doris.ExoDoris;
import com.alletec.doris.ExoDorisBuilder;
import com.alletec.doris.entity.Source;
import com.alletec.doris.ext.TestMedia;
import com.alletec.doris.ui.entity.LabelsBuilder;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * README example: an ExoDorisTvPlayerView in a Robolectric activity plays a WAV served from this
 * machine through an ExoDoris player; the remote's keys are pressed and what the controls show is
 * printed.
 */
@RunWith(RobolectricTestRunner.class)
public class TvPlayerViewExample {

    public static void main(String[] args) {
        // Set before JUnitCore starts, so the Robolectric runner sees it when it loads.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(TvPlayerViewExample.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        // The exit code is 0 only if every test passed; the trace of each failure is printed
        // first.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ExoDorisTvPlayerView view = new ExoDorisTvPlayerView(activity);
        // Labels are set before the view goes on screen and before the player is attached.
        view.setLabels(new LabelsBuilder().setPlayLabel("Play").setPauseLabel("Pause").setInfoLabel("Info").build());
        activity.setContentView(view);
        view.setTitle("Evening match");
        view.setEpisodeTitle("Second half");
        view.setDescription("Live from the stadium");
        ExoDoris exoDoris = new ExoDorisBuilder(activity).setPlayWhenReady(true).build();
        view.setPlayer(exoDoris.createForwardPlayer());
        exoDoris.load(Source.fromUri(TvMedia.serve("match.wav", TestMedia.wav(60))));
        // Waits up to 30 s of real time and continues even if playback never starts.
        idleUntil(() -> view.getPlayer().isPlaying(), 30_000);

        // Centre is pressed while the controls are hidden, so each press prints whether play is
        // requested.
        press(view, KeyEvent.KEYCODE_DPAD_CENTER);
        System.out.println("centre pressed, controls hidden: playing " + view.getPlayer().getPlayWhenReady());
        press(view, KeyEvent.KEYCODE_DPAD_CENTER);
        System.out.println("centre pressed again: playing " + view.getPlayer().getPlayWhenReady());
        view.showController();
        // Lets the controls finish showing before their contents are printed.
        ExoDorisTvPlayerViewTest.idle(2000);
        System.out.println("controls shown:");
        print(view.findViewById(R.id.controlsContainer));
        press(view, KeyEvent.KEYCODE_BACK);
        System.out.println("back pressed: controls shown " + view.isControllerFullyVisible());
        exoDoris.release();
    }

    /** Each shown text and button with its id. */
    private static void print(View view) {
        // Hidden views and everything under them are skipped.
        if (view.getVisibility() != View.VISIBLE) return;
        // Views without an id are printed with an empty name.
        String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println("  " + id + ": " + ((TextView) view).getText());
        } else if (view instanceof LabeledImageView) {
            System.out.println("  " + id + " button" + (view.isFocused() ? " (focused)" : ""));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
