/*
 * Lays out the time bar with a position label, a remaining or total duration label, a live label
 * and a preview image, and keeps them in step with playback. The component feeds in updates,
 * relative seeks and previews. DorisTimeBar scrub and snap callbacks come back through this view
 * and are passed to one Output. Which of the bar, duration and live label appear depends on the
 * video type held in the view model. The output and the bar's scrub listener are cleared on detach
 * and restored on attach.
 */
package com.alletec.doris.custom.ui.view.components.bottombar;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.common.util.Util;

import com.alletec.doris.custom.ui.R;
import com.alletec.doris.custom.ui.entity.annotation.Annotation;
import com.alletec.doris.custom.ui.view.components.base.BaseView;
import com.alletec.doris.custom.ui.view.viewmodels.MainViewModel;
import com.alletec.doris.custom.ui.view.viewmodels.UiViewModel;
import com.alletec.doris.custom.utils.ScreenUtils;
import com.alletec.doris.entity.VideoType;

import java.util.Formatter;
import java.util.Locale;

public class DorisTimeBarView extends BaseView implements DorisTimeBar.OnScrubListener {

    public static final int LIVE_BUFFER_MILLISECONDS = 25_000;

    /**
     * Shared buffer and formatter reused by every time-to-text conversion; the media3 helper
     * clears the builder before each use.
     */
    private final StringBuilder formatBuilder = new StringBuilder();
    private final Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());
    private Output output;

    private DorisTimeBar timeBar;
    private TextView positionTextView;
    private TextView durationTextView;
    private TextView liveTextView;
    private PreviewImageView previewImageView;

    private boolean isOnLiveEdge;
    private boolean showTotalDuration;
    private long currentPosition;
    private long duration;

    public DorisTimeBarView(ViewGroup parent, MainViewModel viewModel) {
        super(parent, viewModel);
    }

    @Override
    public void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.component_time_bar, this);

        timeBar = findViewById(R.id.time_bar);
        timeBar.setScrubListener(this);
        // The bar is handed the view model's list object itself, so changes made inside that list
        // show up in drawing and snapping.
        timeBar.setAnnotations(viewModel.metadataViewModel.annotations);
        previewImageView = findViewById(R.id.preview_image_view);
        durationTextView = findViewById(R.id.text_view_duration);
        positionTextView = findViewById(R.id.text_view_position);

        liveTextView = findViewById(R.id.text_live);
        liveTextView.setText(viewModel.uiViewModel.translation.string(UiViewModel.UiTranslationViewModel.StringId.live).toUpperCase());
        liveTextView.setOnClickListener(v -> {
            if (output != null) {
                output.onGoToLive();
            }
        });

        durationTextView.setOnClickListener(v -> {
            showTotalDuration = !showTotalDuration;
            updateDurationText();
        });
    }

    public void setOutput(Output output) {
        this.output = output;
    }

    @Override
    public void onScrubStart(long position) {
        if (output != null) {
            output.onScrubStart();
        }
    }

    @Override
    public void onScrubMove(long position) {
        showPositionAboveSeekThumb(position);
        if (output != null) {
            output.onScrubMove(position);
        }
    }

    @Override
    public void onScrubStop(long position) {
        if (output != null) {
            output.onScrubStop(position);
        }
        positionTextView.setVisibility(View.INVISIBLE);
        previewImageView.setVisibility(View.GONE);
    }

    @Override
    public void onSnappedToAnnotation(Annotation annotation) {
        if (output != null) {
            output.onSnappedToAnnotation(annotation);
        }
    }

    public void show() {
        // LIVE shows only the live label, LIVE_WITH_DVR shows the bar and the live label, and any
        // other type shows the bar and the duration.
        if (viewModel.visibilityViewModel.videoType == VideoType.LIVE) {
            timeBar.setVisibility(View.GONE);
            durationTextView.setVisibility(View.GONE);
            liveTextView.setVisibility(View.VISIBLE);
        } else if (viewModel.visibilityViewModel.videoType == VideoType.LIVE_WITH_DVR) {
            timeBar.setVisibility(View.VISIBLE);
            durationTextView.setVisibility(View.GONE);
            liveTextView.setVisibility(View.VISIBLE);
        } else {
            timeBar.setVisibility(View.VISIBLE);
            durationTextView.setVisibility(View.VISIBLE);
            liveTextView.setVisibility(View.GONE);
        }
    }

    public void update(long currentPosition, long bufferedPosition, long duration) {
        this.duration = duration;
        this.currentPosition = currentPosition;
        updateDurationText();
        if (viewModel.visibilityViewModel.videoType == VideoType.LIVE) {
            // Index 0 is the label's start drawable. LIVE always gets the first tint; with DVR
            // that tint is used only at the live edge and the other tint otherwise.
            liveTextView.getCompoundDrawablesRelative()[0].setTint(Color.parseColor("#FF0D0E"));
        } else if (viewModel.visibilityViewModel.videoType == VideoType.LIVE_WITH_DVR) {
            liveTextView.getCompoundDrawablesRelative()[0].setTint(isOnLiveEdge ? Color.parseColor("#FF0D0E") : Color.parseColor("#FFFFFF"));
        }

        // At the live edge the bar is drawn at its end, whatever position is reported.
        timeBar.setPosition(isOnLiveEdge ? duration : currentPosition);
        timeBar.setBufferedPosition(bufferedPosition);
        timeBar.setDuration(duration);
    }

    private void updateDurationText() {
        if (showTotalDuration) {
            durationTextView.setText(Util.getStringForTime(formatBuilder, formatter, duration));
        } else {
            // Remaining time is shown with a leading minus, and once the position reaches or
            // passes the duration it shows 00:00 instead. Example: duration 90000 and position
            // 30000 format 60000 ms as -01:00.
            if (currentPosition >= duration) {
                durationTextView.setText("00:00");
            } else {
                durationTextView.setText(String.format("-%s", Util.getStringForTime(formatBuilder, formatter, duration - currentPosition)));
            }
        }
    }

    public void updateAdMarkers(long[] adGroupTimesMs, boolean[] playedAdGroups) {
        // The array length is passed as the count, so the played array needs at least as many
        // entries as the times array.
        timeBar.setAdGroupTimesMs(adGroupTimesMs, playedAdGroups, adGroupTimesMs.length);
    }

    /**
     * Applies a relative seek. The position moves by the delta; if it leaves either end it is
     * clamped and the seek ends with onScrubStop at 0 or the duration, otherwise the label above
     * the thumb follows it. Example: duration 60000, position 55000, delta +10000 gives 65000,
     * which is clamped to 60000 and reported as a stop at 60000.
     */
    public void updateRelativePosition(long deltaTimeMs) {
        this.currentPosition += deltaTimeMs;

        if (currentPosition < 0) {
            currentPosition = 0;
            timeBar.setPosition(currentPosition);

            if (output != null) {
                output.onScrubStop(0);
            }
        } else if (currentPosition > duration) {
            currentPosition = duration;
            timeBar.setPosition(currentPosition);

            if (output != null) {
                output.onScrubStop(duration);
            }
        } else {
            timeBar.setPosition(currentPosition);
            showPositionAboveSeekThumb(currentPosition);
        }
    }

    public void setIsOnLiveEdge(boolean isOnLiveEdge) {
        this.isOnLiveEdge = isOnLiveEdge;
        // At the live edge the live label is disabled, so tapping it does nothing.
        this.liveTextView.setEnabled(!isOnLiveEdge);
    }

    /**
     * Centers the position label and the preview on the annotation's marker, then shifts the
     * preview back inside the padded bar if centering pushes it past either end.
     */
    public void showAnnotation(Annotation annotation) {
        int centeredLeft;
        long positionMillis = annotation.getPosition();

        int annotationLeft = timeBar.getMarkerPositionX(positionMillis);
        previewImageView.setVisibility(View.VISIBLE);
        positionTextView.setX(annotationLeft - positionTextView.getWidth() / 2.0f);

        centeredLeft = (int) (annotationLeft - previewImageView.getWidth() / 2.0f);
        // Bounds of the bar's content in this view's coordinates: the bar's x plus its left
        // padding, and that plus the bar width less its end padding.
        int left = (int) (timeBar.getX() + timeBar.getPaddingLeft());
        int right = timeBar.getWidth() + left - timeBar.getPaddingEnd();

        // If the preview would overflow on the left, it snaps to the padded start. If it would
        // overflow on the right, it is placed so its right edge sits at right.
        if (centeredLeft < left) {
            centeredLeft = left;
        } else if (centeredLeft + previewImageView.getWidth() > right) {
            centeredLeft = right - previewImageView.getWidth();
        }

        previewImageView.setX(centeredLeft);

        previewImageView.showAnnotation(annotation);
    }

    public void showPreview(Bitmap bitmap, long position) {
        // While the bar is snapped to an annotation, the annotation preview is kept and thumbnail
        // previews are ignored.
        if (timeBar.isSnappedToAnnotation()) {
            return;
        }

        if (bitmap == null) {
            previewImageView.setVisibility(View.GONE);
            return;
        }

        previewImageView.setVisibility(View.VISIBLE);
        previewImageView.setX(getViewPositionX(previewImageView, position));

        previewImageView.showBif(bitmap);
    }

    public void hidePositionAboveSeekThumb() {
        positionTextView.setVisibility(View.GONE);
    }

    private void showPositionAboveSeekThumb(long position) {
        // For live types the label shows the time behind the end with a leading minus, instead of
        // the absolute position.
        if (viewModel.visibilityViewModel.videoType.isLive()) {
            positionTextView.setText(String.format("-%s", Util.getStringForTime(formatBuilder, formatter, duration - position)));
        } else {
            positionTextView.setText(Util.getStringForTime(formatBuilder, formatter, position));
        }
        positionTextView.setVisibility(View.VISIBLE);
        positionTextView.setX(getViewPositionX(positionTextView, position));
    }

    /**
     * Maps a time to the x of a view centered over the thumb. The fraction of duration is scaled
     * over the bar width less both paddings and the thumb padding, then offset by the bar's x,
     * both paddings and half the thumb padding, and finally clamped within the bar. Example: bar x
     * 0, width 400, no padding, thumb padding 40, view width 60, half the duration: 0.5 × 360 + 20
     * − 30 = 170.
     */
    private float getViewPositionX(View view, float position) {
        final float posPercentage = position / duration;
        final float paddings = timeBar.getPaddingLeft() + timeBar.getPaddingRight();
        final float seekThumbPadding = ScreenUtils.convertDpToPixel(getContext(), 16);
        final int halfViewWidth = view.getWidth() / 2;

        float positionX = (posPercentage * (timeBar.getWidth() - paddings - seekThumbPadding))
                + timeBar.getX() + paddings + seekThumbPadding/2 - halfViewWidth;

        if (positionX < timeBar.getX()) {
            positionX = timeBar.getX();
        } else if (view.getWidth() + positionX > timeBar.getX() + timeBar.getWidth()) {
            positionX = timeBar.getX() + timeBar.getWidth() - view.getWidth();
        }

        return positionX;
    }

    @Override
    protected void onAttachedToWindow() {
        // The base class tells the component, which sets the output again.
        super.onAttachedToWindow();
        // The time bar drops its scrub listener on detach; it is set again before the time bar
        // itself is attached.
        timeBar.setScrubListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The output is dropped on detach and set again on attach; every callback checks it for
        // null.
        output = null;
    }

    public interface Output {
        void onScrubStart();

        void onScrubMove(long position);

        void onScrubStop(long position);

        void onSnappedToAnnotation(Annotation annotation);

        void onGoToLive();
    }
}
