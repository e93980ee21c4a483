/*
 * Wraps a media3 PlayerView for TV use. Every content and button-visibility setter is forwarded to
 * the TV control view found in the inflated layout, and the buffering spinner gets its own tint.
 * Remote key presses are intercepted first to close popups, toggle playback on OK and hide the
 * controls on Back; everything else reaches the standard PlayerView handling. The view registers
 * itself as the control view's listener and relays each button or tile callback to one optional
 * outer listener, dropping it when none is set. Seek increments are kept here as plain fields and
 * read back through the interface getters.
 */
package com.alletec.doris.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.Player;
import androidx.media3.common.util.Assertions;
import androidx.media3.ui.PlayerView;

import com.alletec.doris.ui.entity.Labels;
import com.alletec.doris.ui.entity.VideoTile;

import java.util.List;

public class ExoDorisTvPlayerView extends PlayerView implements DorisPlayerView, ExoDorisPlayerControlViewListener {

    /**
     * Both seek steps start at 30000 ms, that is 30 seconds, until the setters below replace them.
     */
    private static final long DEFAULT_FAST_FORWARD_INCREMENT_MS = 30000L;
    private static final long DEFAULT_REWIND_INCREMENT_MS = 30000L;
    /**
     * Width and height given to the buffering spinner, in raw pixels with no density scaling.
     */
    private static final int PROGRESS_BAR_SIZE_PX = 65;
    /**
     * Receives the relayed control-view events; null means they are dropped.
     */
    private ExoDorisPlayerViewListener listener;
    private final ExoDorisPlayerTvControlView controller;
    private final ProgressBar progressBar;
    private long rewindIncrementMs;
    private long fastForwardIncrementMs;

    public ExoDorisTvPlayerView(@NonNull Context context) {
        this(context, null);
    }

    public ExoDorisTvPlayerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExoDorisTvPlayerView(@NonNull Context context,
                                @Nullable AttributeSet attrs,
                                int defStyleAttr) {
        // The PlayerView constructor inflates the layout, so the controller and spinner can only
        // be looked up after this call.
        super(context, attrs, defStyleAttr);
        controller = findViewById(R.id.exo_controller);
        progressBar = findViewById(R.id.exo_buffering);
        progressBar.setIndeterminateDrawable(context.getDrawable(R.drawable.rotating_loader));
        // Changing the existing layout params in place sets the spinner size before the first
        // layout pass without calling setLayoutParams.
        progressBar.getLayoutParams().width = PROGRESS_BAR_SIZE_PX;
        progressBar.getLayoutParams().height = PROGRESS_BAR_SIZE_PX;
        // Registering this view routes every control-view callback through the on...Clicked and
        // on...Selected methods at the bottom of this class.
        controller.setExoDorisPlayerControlViewListener(this);
        listener = null;
        fastForwardIncrementMs = DEFAULT_FAST_FORWARD_INCREMENT_MS;
        rewindIncrementMs = DEFAULT_REWIND_INCREMENT_MS;
    }

    public void setChannelLogo(@Nullable String logo) {
        // Throws IllegalStateException when the layout had no view with the controller id; the
        // same guard comes before every call into the controller below.
        Assertions.checkStateNotNull(controller);
        controller.setChannelLogo(logo);
    }

    public void setTitle(@Nullable String title) {
        Assertions.checkStateNotNull(controller);
        controller.setTitle(title);
    }

    public void setEpisodeTitle(@Nullable String episodeTitle) {
        Assertions.checkStateNotNull(controller);
        controller.setEpisodeTitle(episodeTitle);
    }

    public void setDescription(@Nullable String description) {
        Assertions.checkStateNotNull(controller);
        controller.setDescription(description);
    }

    /**
     * The controller takes a start and an end, so the end is derived here: a start of 1000 with a
     * duration of 500 gives an end of 1500.
     */
    public void setProgramDateRange(long startTime, long duration, @Nullable String episodeAiringTime) {
        Assertions.checkStateNotNull(controller);
        controller.setProgramDateRange(startTime, startTime + duration, episodeAiringTime);
    }

    public void setLabels(@Nullable final Labels labels) {
        Assertions.checkStateNotNull(controller);
        controller.setLabels(labels);
    }

    public void setThumbnailsPreviewUrl(@Nullable final String thumbnailsUrl) {
        Assertions.checkStateNotNull(controller);
        controller.setThumbnailsPreviewUrl(thumbnailsUrl);
    }

    public void setMoreVideosTiles(@Nullable final List<VideoTile> videoTiles) {
        Assertions.checkStateNotNull(controller);
        controller.setMoreVideosTiles(videoTiles);
    }

    /**
     * One color drives both the controller's accents and the spinner tint; the spinner is skipped
     * when it was not found in the layout.
     */
    public void setPrimaryColor(final int primaryColor) {
        Assertions.checkStateNotNull(controller);
        controller.setPrimaryColor(primaryColor);
        if (progressBar != null) {
            progressBar.setIndeterminateTintList(ColorStateList.valueOf(primaryColor));
        }
    }

    public void setIsLive(boolean isLive) {
        Assertions.checkStateNotNull(controller);
        controller.setIsLive(isLive);
    }

    public void setShowAnnotationsButton(boolean showAnnotationsButton) {
        Assertions.checkStateNotNull(controller);
        controller.setShowAnnotationsButton(showAnnotationsButton);
    }

    public void setShowFavoriteButton(boolean showFavoriteButton) {
        Assertions.checkStateNotNull(controller);
        controller.setShowFavoriteButton(showFavoriteButton);
    }

    public void setShowMoreVideosButton(boolean showMoreVideosButton) {
        Assertions.checkStateNotNull(controller);
        controller.setShowMoreVideosButton(showMoreVideosButton);
    }

    public void setShowWatchlistButton(boolean showWatchlistButton) {
        Assertions.checkStateNotNull(controller);
        controller.setShowWatchlistButton(showWatchlistButton);
    }

    @Override
    public void setShowRewindButton(boolean showRewindButton) {
        Assertions.checkStateNotNull(controller);
        controller.setShowRewindButton(showRewindButton);
    }

    @Override
    public void setShowFastForwardButton(boolean showFastForwardButton) {
        Assertions.checkStateNotNull(controller);
        controller.setShowFastForwardButton(showFastForwardButton);
    }

    @Override
    public void setShowPreviousButton(boolean showPreviousButton) {
        Assertions.checkStateNotNull(controller);
        controller.setShowPreviousButton(showPreviousButton);
    }

    @Override
    public void setShowNextButton(boolean showNextButton) {
        Assertions.checkStateNotNull(controller);
        controller.setShowNextButton(showNextButton);
    }

    public void setShowReplayButton(boolean showReplayButton) {
        Assertions.checkStateNotNull(controller);
        controller.setShowReplayButton(showReplayButton);
    }

    public void setShowInfoButton(boolean showInfoButton) {
        Assertions.checkStateNotNull(controller);
        controller.setShowInfoButton(showInfoButton);
    }

    public void setShowStatsButton(boolean showStatsButton) {
        Assertions.checkStateNotNull(controller);
        controller.setShowStatsButton(showStatsButton);
    }

    public void setShowEpgButton(boolean showEpgButton) {
        Assertions.checkStateNotNull(controller);
        controller.setShowEpgButton(showEpgButton);
    }

    @Override
    public void setShowSubtitleButton(boolean showSubtitleButton) {
        Assertions.checkStateNotNull(controller);
        controller.setShowSubtitleButton(showSubtitleButton);
    }

    public void setShowAudioLanguageButton(boolean showAudioLanguageButton) {
        Assertions.checkStateNotNull(controller);
        controller.setShowAudioLanguageButton(showAudioLanguageButton);
    }

    public void setIsFavorite(final boolean isFavorite) {
        Assertions.checkStateNotNull(controller);
        controller.setIsFavorite(isFavorite);
    }

    public void setExoDorisPlayerViewListener(@Nullable ExoDorisPlayerViewListener listener) {
        this.listener = listener;
    }

    /**
     * Stored only; nothing here validates the value, so zero or negative steps are kept as given.
     */
    public void setFastForwardIncrementMs(long fastForwardIncrementMs) {
        this.fastForwardIncrementMs = fastForwardIncrementMs;
    }

    public void setRewindIncrementMs(long rewindIncrementMs) {
        this.rewindIncrementMs = rewindIncrementMs;
    }

    @Override
    public long getFastForwardIncrementMs() {
        return fastForwardIncrementMs;
    }

    @Override
    public long getRewindIncrementMs() {
        return rewindIncrementMs;
    }

    @Override
    public void setFocusable(boolean focusable) {
        // Focusability is mirrored onto the controller so remote focus reaches, or is kept out of,
        // the controls together with this view.
        super.setFocusable(focusable);
        Assertions.checkStateNotNull(controller);
        controller.setFocusable(focusable);
    }

    @Override
    public void setFocusableInTouchMode(boolean focusableInTouchMode) {
        super.setFocusableInTouchMode(focusableInTouchMode);
        Assertions.checkStateNotNull(controller);
        controller.setFocusableInTouchMode(focusableInTouchMode);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Key handling falls back to PlayerView entirely when there is no player or an ad is
        // playing, so ad playback keeps the standard key behavior.
        Player player = getPlayer();
        if (controller == null || player == null || player.isPlayingAd()) {
            return super.dispatchKeyEvent(event);
        }
        // Only key-down events are handled here; the matching key-up events always go to
        // PlayerView.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Media play, pause and play/pause keys skip popup dismissal so they act on playback
            // even while a popup is open.
            if (event.getKeyCode() != KeyEvent.KEYCODE_MEDIA_PLAY
                    && event.getKeyCode() != KeyEvent.KEYCODE_MEDIA_PAUSE
                    && event.getKeyCode() != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                // Any other key, D-pad keys included, closes a visible info popup and is consumed,
                // so it does nothing else.
                if (controller.isInfoPopupWindowVisible()) {
                    controller.dismissInfoPopupWindow();
                    return true;
                }
                // D-pad keys are let through while the tracks popup is open so the user can move
                // within it; any other key, such as OK or Back, closes it and is consumed.
                if ((event.getKeyCode() != KeyEvent.KEYCODE_DPAD_LEFT
                        && event.getKeyCode() != KeyEvent.KEYCODE_DPAD_RIGHT
                        && event.getKeyCode() != KeyEvent.KEYCODE_DPAD_UP
                        && event.getKeyCode() != KeyEvent.KEYCODE_DPAD_DOWN)
                        && controller.isTracksPopupWindowVisible()) {
                    controller.dismissTracksPopupWindow();
                    return true;
                }
            }

            // OK toggles playback when the controls are hidden or only partly shown, or when the
            // time bar has focus; for example, OK on a focused button with the controls fully
            // shown falls through to PlayerView so the button gets the press.
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
                if (!isControllerFullyVisible() ||
                        (isControllerFullyVisible() && controller.getTimeBar() != null && controller.getTimeBar().hasFocus())) {
                    if (player.isPlaying()) {
                        player.pause();
                    } else {
                        player.play();
                    }
                    return true;
                }
            }

            // Back hides fully shown controls and is consumed; with the controls hidden it falls
            // through to PlayerView.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && isControllerFullyVisible()) {
                controller.hide();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Each callback below relays the control-view event to the outer listener unchanged, or drops
     * it when no listener is set.
     */
    @Override
    public void onVideoTileClicked(@NonNull VideoTile videoTile) {
        if (listener == null) {
            return;
        }
        listener.onVideoTileClicked(videoTile);
    }

    @Override
    public void onMoreVideosButtonClicked() {
        if (listener == null) {
            return;
        }
        listener.onMoreVideosButtonClicked();
    }

    @Override
    public void onAnnotationsButtonClicked() {
        if (listener == null) {
            return;
        }
        listener.onAnnotationsButtonClicked();
    }

    @Override
    public void onFavoriteButtonClicked() {
        if (listener == null) {
            return;
        }
        listener.onFavoriteButtonClicked();
    }

    @Override
    public void onWatchlistButtonClicked() {
        if (listener == null) {
            return;
        }
        listener.onWatchlistButtonClicked();
    }

    @Override
    public void onEpgButtonClicked() {
        if (listener == null) {
            return;
        }
        listener.onEpgButtonClicked();
    }

    @Override
    public void onStatsButtonClicked() {
        if (listener == null) {
            return;
        }
        listener.onStatsButtonClicked();
    }

    /**
     * Language strings are passed through as received from the control view, without checks.
     */
    @Override
    public void onSubtitleSelected(String language) {
        if (listener == null) {
            return;
        }
        listener.onSubtitleSelected(language);
    }

    @Override
    public void onAudioSelected(String language) {
        if (listener == null) {
            return;
        }
        listener.onAudioSelected(language);
    }
}
