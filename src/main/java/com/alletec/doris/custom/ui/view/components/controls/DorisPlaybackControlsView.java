/*
 * Inflates the centre playback controls and owns their visuals: the animated play/pause toggle,
 * the seek delta label and the go-to-live button. The toggle animates only when the state really
 * changes, and the seek label hides itself one second after hideSeekSeconds unless a new seek
 * shows it again first. On show, live videos swap the forward button for go-to-live.
 */
package com.alletec.doris.custom.ui.view.components.controls;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.alletec.doris.custom.ui.R;
import com.alletec.doris.custom.ui.view.components.base.BaseView;
import com.alletec.doris.custom.ui.view.viewmodels.MainViewModel;
import com.alletec.doris.custom.ui.view.viewmodels.UiViewModel;
import com.alletec.doris.custom.utils.TouchDelegateComposite;

public class DorisPlaybackControlsView extends BaseView {

    protected ImageView rewindButton;
    protected ImageView forwardButton;
    protected ImageView playButton;
    protected ImageView goToLiveButton;
    protected TextView textSeekSeconds;

    private AnimatedVectorDrawableCompat drawable;
    /**
     * Starts true because init sets the pause icon, so the first animateToPauseButton is a no-op
     * and the first animateToPlayButton runs.
     */
    private boolean isPlaying = true;
    /**
     * Kept as one instance so removeCallbacks in showSeekSeconds can cancel a hide posted earlier.
     */
    private final Runnable hideSeekSecondsRunnable = () -> textSeekSeconds.setVisibility(INVISIBLE);

    public DorisPlaybackControlsView(ViewGroup parent, MainViewModel viewModel) {
        super(parent, viewModel);
    }

    @Override
    public void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.component_playback_controls, this);

        rewindButton = findViewById(R.id.button_rewind);
        forwardButton = findViewById(R.id.button_forward);
        goToLiveButton = findViewById(R.id.button_live);

        playButton = findViewById(R.id.button_play);
        playButton.setImageResource(R.drawable.ic_pause);
        textSeekSeconds = findViewById(R.id.text_seek_seconds);
    }

    /**
     * Repeated calls while already playing return early, so the icon animation is not restarted. A
     * fresh drawable is created on each real change, and starting it plays the transition.
     */
    public void animateToPauseButton() {
        if (isPlaying) {
            return;
        }

        isPlaying = true;
        drawable = AnimatedVectorDrawableCompat.create(getContext(), R.drawable.ic_play_animatable);
        playButton.setImageDrawable(drawable);
        drawable.start();
    }

    public void animateToPlayButton() {
        if (!isPlaying) {
            return;
        }

        isPlaying = false;
        drawable = AnimatedVectorDrawableCompat.create(getContext(), R.drawable.ic_pause_animatable);
        playButton.setImageDrawable(drawable);
        drawable.start();
    }

    @Override
    public boolean shouldForceLtrLayoutDirection() {
        return true;
    }

    /**
     * Widens the touch targets of all four buttons by 25 before deciding which of forward or
     * go-to-live is shown.
     */
    public void show() {
        int increaseHitAreaSizeDpValue = 25;
        TouchDelegateComposite.increaseHitArea(increaseHitAreaSizeDpValue, rewindButton, playButton, forwardButton, goToLiveButton);

        // Rewind stays visible in both cases; only forward and go-to-live swap.
        if (viewModel.visibilityViewModel.videoType.isLive()) {
            forwardButton.setVisibility(GONE);
            goToLiveButton.setVisibility(VISIBLE);
        } else {
            forwardButton.setVisibility(VISIBLE);
            goToLiveButton.setVisibility(GONE);
        }
    }

    public void showSeekSeconds(long delta) {
        // A hide still pending from the previous seek must not hide this one.
        removeCallbacks(hideSeekSecondsRunnable);
        textSeekSeconds.setVisibility(VISIBLE);
        // Integer division truncates toward zero, so 30000 gives "+30", -30000 gives "-30", and
        // 500 gives "0" with no sign.
        int seconds = (int) (delta / 1000);
        String secondsText = String.valueOf(seconds);
        if (seconds > 0) {
            secondsText = "+" + secondsText;
        }

        textSeekSeconds.setText(secondsText + " " + viewModel.uiViewModel.translation.string(UiViewModel.UiTranslationViewModel.StringId.seconds));
    }

    public void hideSeekSeconds() {
        // Hides after 1000 ms; a showSeekSeconds call within that window cancels it.
        postDelayed(hideSeekSecondsRunnable, 1000);
    }

    public void enableGoToLive(boolean isEnabled) {
        // Disabling both blocks clicks and switches to the disabled icon, so the button stays
        // visible either way.
        goToLiveButton.setClickable(isEnabled);
        goToLiveButton.setImageResource(isEnabled ? R.drawable.ic_go_live : R.drawable.ic_go_live_disabled);
    }
}
