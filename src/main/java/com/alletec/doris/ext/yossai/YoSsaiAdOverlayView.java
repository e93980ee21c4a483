/*
 * A RelativeLayout overlay drawn over ad playback that inflates four text views: ad countdown,
 * learn-more link, skip countdown and skip button. Most view changes are posted to the view's
 * queue, so callers off the UI thread can use them and they run in call order. setOverlayEnabled
 * gates show(), and the touch listener consumes touches on the overlay while it is enabled. Each
 * updateAdsProgress tick refreshes both countdowns from the duration and skip offset last given to
 * setSkipOffset.
 */
package com.alletec.doris.ext.yossai;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import java.util.Formatter;
import java.util.Locale;

public class YoSsaiAdOverlayView extends RelativeLayout {

    private final TextView adsCountDownTextView;
    private final TextView learnMoreTextView;
    private final TextView skipCountDownTextView;
    private final TextView skipTextView;
    private final YoSsaiAdLabels adLabels;
    /**
     * Shared by formatter; cleared before each format so the countdown text does not pile up
     * across ticks.
     */
    private final StringBuilder formatBuilder;
    private final Formatter formatter;
    private boolean isEnabled;

    private long adDurationMs;
    private long skipOffsetMs;

    public YoSsaiAdOverlayView(ViewGroup parent, YoSsaiAdLabels adLabels) {
        super(parent.getContext());
        this.adLabels = adLabels;

        // 1. Initialize the UI.
        formatBuilder = new StringBuilder();
        formatter = new Formatter(formatBuilder, Locale.getDefault());
        LayoutInflater.from(getContext()).inflate(R.layout.ad_overlay, this);
        adsCountDownTextView = findViewById(R.id.ad_countdown_text);
        learnMoreTextView = findViewById(R.id.ad_learn_more_text);
        skipCountDownTextView = findViewById(R.id.ad_skip_countdown_text);
        skipTextView = findViewById(R.id.ad_skip_text);

        learnMoreTextView.setText(adLabels.getLearnMoreLabel());

        // 2. Setup the listeners.
        setOnTouchListener(
                (view, event) -> isEnabled && view != learnMoreTextView && view != skipCountDownTextView && view != skipTextView);

        // 3. Initial states.
        setOverlayEnabled(false);
        // Starts disabled and hidden, so no show() takes effect until setOverlayEnabled(true).
        hide();

    }

    protected void setOverlayEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    protected boolean isOverlayEnabled() {
        return isEnabled;
    }

    protected void show() {
        // The enabled flag is read when show() is called, not when the posted change runs.
        if (!isEnabled) return;
        post(() -> setVisibility(VISIBLE));
    }

    protected void hide() {
        post(() -> {
            // Children are hidden too, so after the next show() they stay hidden until a progress
            // tick or showLearnMoreText reveals them.
            setVisibility(GONE);
            // Hide all child views.
            learnMoreTextView.setVisibility(GONE);
            adsCountDownTextView.setVisibility(GONE);
            skipTextView.setVisibility(GONE);
            skipCountDownTextView.setVisibility(GONE);
        });
    }

    protected void setLearnMoreClickListener(@Nullable View.OnClickListener listener) {
        // A null listener removes any earlier one.
        post(() -> learnMoreTextView.setOnClickListener(listener));
    }

    protected void showLearnMoreText(boolean show) {
        post(() -> learnMoreTextView.setVisibility(show ? VISIBLE : GONE));
    }

    protected void openClickThroughUrl(String clickThroughUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickThroughUrl));
        try {
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // An empty or malformed link, or no app to open it: the tap opens nothing.
        }
    }

    protected void setSkipClickListener(@Nullable View.OnClickListener listener) {
        post(() -> skipTextView.setOnClickListener(listener));
    }

    /**
     * A negative skipOffsetMs means the ad can't be skipped. The values are only stored here and
     * take effect on the next progress tick.
     */
    protected void setSkipOffset(long adDurationMs, long skipOffsetMs) {
        this.adDurationMs = adDurationMs;
        this.skipOffsetMs = skipOffsetMs;
    }

    protected void updateAdsProgress(int curAdIndex, long adCount, long remainingTimeMs) {
        post(() -> {
            updateAdsCountDown(curAdIndex, adCount, remainingTimeMs);
            updateSkipCountDown(remainingTimeMs);
        });
    }

    private void updateAdsCountDown(final int curAdIndex, final long adCount, final long remainingTimeMs) {

        // Example: 75400 ms remaining rounds to 75 s, giving 1 minute and 15 seconds. Hours are
        // dropped by the % 60, so 3675 s also shows 1:15.
        final long totalSeconds = Math.round((remainingTimeMs / 1000d));
        final long seconds = totalSeconds % 60;
        final long minutes = (totalSeconds / 60) % 60;

        formatBuilder.setLength(0);

        // Gives text like "<ad label> 2 <of label> 3 : (1:15)".
        final String adsCountDownText = formatter.format(
                        "%s %d %s %d : (%d:%02d)",
                        adLabels.getAdsCountDownAdLabel(), curAdIndex,
                        adLabels.getAdsCountDownOfLabel(), adCount, minutes, seconds)
                .toString();
        adsCountDownTextView.setText(adsCountDownText);
        adsCountDownTextView.setVisibility(VISIBLE);
    }

    private void updateSkipCountDown(long remainingTimeMs) {

        // With no skip allowed, both skip views stay hidden on every tick.
        if (skipOffsetMs < 0) {
            skipCountDownTextView.setVisibility(GONE);
            skipTextView.setVisibility(GONE);
            return;
        }

        // Played time is rounded to whole seconds. Example: duration 30000 and remaining 24600
        // give 5.4 s, which rounds to 5000 ms. With a 5000 ms offset, that tick shows the skip
        // text.
        final long playedMs = Math.round((adDurationMs - remainingTimeMs) / 1000d) * 1000;
        if (playedMs < skipOffsetMs) {
            skipCountDownTextView.setVisibility(View.VISIBLE);
            skipTextView.setVisibility(View.GONE);

            // Example: offset 8000 and played 5000 show "3s". The int cast drops any fraction of
            // an offset that isn't a whole number of seconds.
            final double impressionTimeLeft = (skipOffsetMs - playedMs) / 1000d;
            final String skipCountDownText = String.format("%s %ds",
                    adLabels.getSkipCountDownLabel(),
                    (int) impressionTimeLeft);

            skipCountDownTextView.setText(skipCountDownText);
        } else {
            // Read before the visibility changes below, so this is true only on the tick that
            // first reveals the skip text.
            boolean appears = skipTextView.getVisibility() != View.VISIBLE;
            skipCountDownTextView.setVisibility(View.GONE);
            skipTextView.setVisibility(View.VISIBLE);
            skipTextView.setText(adLabels.getSkipLabel());
            // Focus moves to the skip text once it appears, so it can be chosen without touch, for
            // example with a remote; later ticks leave focus where the user moved it.
            if (appears) {
                skipTextView.requestFocus();
            }
        }
    }
}
