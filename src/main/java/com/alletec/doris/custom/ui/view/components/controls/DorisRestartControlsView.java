/*
 * Shows the restart screen with optional previous and next playlist cards and a five-second
 * countdown on the next card. Whether each card exists is read once from the related-videos model
 * in init. The countdown fills the next card's progress bar from 0 to 1000. When it finishes, it
 * selects the next item with autoplay set, and stopAnimation clears its listeners so cancelling
 * never triggers that selection. Card sizes depend on orientation and are recomputed on rotation.
 */
package com.alletec.doris.custom.ui.view.components.controls;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alletec.doris.custom.ui.R;
import com.alletec.doris.custom.ui.entity.playlist.PlaylistItem;
import com.alletec.doris.custom.ui.view.components.base.BaseView;
import com.alletec.doris.custom.ui.view.components.playlist.DorisPlaylistItemView;
import com.alletec.doris.custom.ui.view.viewmodels.MainViewModel;
import com.alletec.doris.custom.ui.view.viewmodels.UiViewModel;
import com.alletec.doris.custom.utils.ScreenUtils;

public class DorisRestartControlsView extends BaseView {

    /**
     * With PROGRESS_MAX 1000 over 5000 ms and a linear interpolator, the bar advances one step
     * about every 5 ms.
     */
    private static final long DURATION_MS = 5 * 1000;
    private static final int PROGRESS_MAX = 1000;
    public DorisPlaylistItemView nextCardView;
    public DorisPlaylistItemView previousCardView;
    private ProgressBar progressBar;
    private ValueAnimator valueAnimator;

    /**
     * Read only in init, so later changes in the related-videos model do not show or hide cards or
     * enable the countdown.
     */
    private boolean hasNextVideo;
    private boolean hasPreviousVideo;

    private Output output;

    public DorisRestartControlsView(ViewGroup parent,
                                    MainViewModel viewModel) {
        super(parent, viewModel);
    }

    @Override
    public void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.component_restart_controls, this);

        ((TextView) findViewById(R.id.text_restart))
                .setText(viewModel.uiViewModel.translation.string(UiViewModel.UiTranslationViewModel.StringId.restart));

        nextCardView = findViewById(R.id.card_next);
        previousCardView = findViewById(R.id.card_previous);
        adjustPlaylistCardSize();
        progressBar = nextCardView.findViewById(R.id.progress_bar_skip);
        progressBar.setMax(PROGRESS_MAX);

        hasNextVideo = viewModel.relatedVideosViewModel.hasNextVideo();
        hasPreviousVideo = viewModel.relatedVideosViewModel.hasPreviousVideo();

        if (hasNextVideo) {
            PlaylistItem nextPlaylistItem = viewModel.relatedVideosViewModel.getNextPlaylistItem();
            nextCardView.bind(nextPlaylistItem);
            nextCardView.showSkipNext();
            // A manual click sends autoplay false, while the countdown end sends true.
            nextCardView.setOnClickListener(v -> {
                if (output != null) {
                    output.onNextPlaylistItemSelected(nextPlaylistItem, false);
                }
            });
        }

        if (hasPreviousVideo) {
            PlaylistItem previousPlaylistItem = viewModel.relatedVideosViewModel.getPreviousPlaylistItem();
            previousCardView.bind(previousPlaylistItem);
            previousCardView.showSkipPrevious();
            previousCardView.setOnClickListener(v -> {
                if (output != null) {
                    output.onPreviousPlaylistItemSelected(previousPlaylistItem);
                }
            });
        }

        // The animator is created even without a next video, but startAnimation and stopAnimation
        // ignore it in that case.
        valueAnimator = ValueAnimator.ofInt(0, PROGRESS_MAX);
        valueAnimator.setDuration(DURATION_MS);
        valueAnimator.setInterpolator(new LinearInterpolator());
    }

    public void setOutput(Output output) {
        this.output = output;
    }

    public void startAnimation() {
        if (!hasNextVideo) {
            return;
        }
        // Clearing first means repeated starts never stack duplicate update or end listeners.
        stopAnimation();
        valueAnimator.addUpdateListener(animation -> progressBar.setProgress((int) animation.getAnimatedValue()));
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (output != null) {
                    // Looks up the next item again at the end rather than reusing the one bound in
                    // init.
                    output.onNextPlaylistItemSelected(viewModel.relatedVideosViewModel.getNextPlaylistItem(), true);
                }
                stopAnimation();
            }
        });
        valueAnimator.start();
    }

    public void stopAnimation() {
        if (!hasNextVideo) {
            return;
        }
        // Listeners are removed before cancel because cancel also triggers onAnimationEnd, which
        // would otherwise autoplay the next item.
        valueAnimator.removeAllListeners();
        valueAnimator.removeAllUpdateListeners();
        valueAnimator.cancel();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops a running countdown so it cannot select the next item after the view leaves the
        // window.
        stopAnimation();
    }

    /**
     * Landscape uses the dimension resources as they are, with 48 px outer margins. Portrait
     * divides both sizes by 1.5 and uses 24 px margins; for example, a width of 300 becomes 200.
     * The next card gets a left margin and the previous card a right margin.
     */
    public void adjustPlaylistCardSize() {
        int width = getResources().getDimensionPixelSize(R.dimen.playlist_card_width);
        int height = getResources().getDimensionPixelSize(R.dimen.playlist_card_height);

        RelativeLayout.LayoutParams nextParams = (RelativeLayout.LayoutParams) nextCardView.getLayoutParams();
        RelativeLayout.LayoutParams previousParams = (RelativeLayout.LayoutParams) previousCardView.getLayoutParams();

        if (ScreenUtils.isLandscape(getContext())) {
            nextParams.width = width;
            nextParams.height = height;
            nextParams.leftMargin = 48;

            previousParams.width = width;
            previousParams.height = height;
            previousParams.rightMargin = 48;
        } else {
            width = (int) (width / 1.5);
            height = (int) (height / 1.5);
            nextParams.width = width;
            nextParams.height = height;
            nextParams.leftMargin = 24;

            previousParams.width = width;
            previousParams.height = height;
            previousParams.rightMargin = 24;
        }
    }

    /**
     * Implemented by DorisRestartControlsComponent; calls are skipped while no output is set.
     */
    public interface Output {
        void onPreviousPlaylistItemSelected(PlaylistItem item);

        void onNextPlaylistItemSelected(PlaylistItem item, boolean autoplay);
    }
}
