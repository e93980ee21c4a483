/*
 * Turns taps on the playback control buttons into play, pause, go-to-live and seek requests on the
 * component output. The play button toggles on the last state set by showPlaying or showPaused,
 * and the forward and rewind buttons feed timed taps with a direction into a
 * TapToSeekGestureHelper. That helper calls back into this class as its Listener, and those seek
 * events are forwarded unchanged to the output while the view shows the seek delta text.
 */
package com.alletec.doris.custom.ui.view.components.controls;

import com.alletec.doris.custom.ui.view.components.controls.base.PlaybackControlsComponent;
import com.alletec.doris.custom.ui.view.plugin.gesture.TapToSeekGestureHelper;

public class DorisPlaybackControlsComponent extends PlaybackControlsComponent<DorisPlaybackControlsView>
        implements TapToSeekGestureHelper.Listener {

    /**
     * Set only by showPlaying and showPaused, so the play button sends whichever action the owner
     * last reported as the opposite of the current state.
     */
    private boolean isPlaying;
    private TapToSeekGestureHelper seekGestureHelper;

    public DorisPlaybackControlsComponent(DorisPlaybackControlsView view) {
        super(view);

        init();
    }

    private void init() {
        // Built with the same arguments as in onAttached, so the buttons work before the first
        // attach.
        seekGestureHelper = new TapToSeekGestureHelper(this, 30_000L, true);

        view.playButton.setOnClickListener(v -> {
            if (isPlaying) {
                output.onPause();
            } else {
                output.onPlay();
            }
        });

        // Each tap carries the current time and a direction, +1 for forward and -1 for rewind; the
        // helper answers through onSeekStarted, onSeekTimeChanged and onSeekEnded below.
        view.forwardButton.setOnClickListener(v -> seekGestureHelper.onTap(System.currentTimeMillis(), 1));
        view.rewindButton.setOnClickListener(v -> seekGestureHelper.onTap(System.currentTimeMillis(), -1));

        view.goToLiveButton.setOnClickListener(v -> output.onGoToLive());
    }

    @Override
    public void showPlaying() {
        isPlaying = true;
        view.animateToPauseButton();
    }

    @Override
    public void showPaused() {
        isPlaying = false;
        view.animateToPlayButton();
    }

    @Override
    public void show() {
        view.show();
        // The view refreshes hit areas and forward versus go-to-live visibility before the base
        // show runs.
        super.show();
    }

    @Override
    public void showSeekText(long deltaMs) {
        view.showSeekSeconds(deltaMs);
    }

    @Override
    public void hideSeekText() {
        view.hideSeekSeconds();
    }

    @Override
    public void enableGoToLive(boolean isEnabled) {
        view.enableGoToLive(isEnabled);
    }

    @Override
    public void onSeekStarted() {
        output.onSeekStarted();
    }

    @Override
    public void onSeekTimeChanged(long seekTime, long delta) {
        output.onSeekTimeChanged(seekTime, delta);
    }

    @Override
    public void onSeekEnded(long seekTime) {
        output.onSeekEnded(seekTime);
    }

    @Override
    public void onAttached() {
        // The helper is dropped on detach, so each attach makes a new one.
        seekGestureHelper = new TapToSeekGestureHelper(this, 30_000L, true);
    }

    @Override
    public void onDetached() {
        // Button clicks that arrive before the next onAttached would find no helper.
        seekGestureHelper = null;
    }
}
