/*
 * Builds the player's video view tree inside the given root layout and then sits on top of it as a
 * full-size layer that takes every touch. The constructor runs initView first, which creates the
 * two surfaces, the black shutter, the subtitle layer, the aspect-ratio content frame and the ad
 * frame, and attaches them and this view to the root. It then calls the subclass factories for the
 * overlay, the components and the plugins, in that order, so each factory can use what the earlier
 * ones produced. Configuration changes, touches, detach and cutout padding all rely on those
 * results.
 */
package com.alletec.doris.custom.ui.view.components;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.media3.common.AdViewProvider;
import androidx.media3.common.text.Cue;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.SubtitleView;

import com.alletec.doris.custom.ui.view.components.overlay.OverlayViewFactory;
import com.alletec.doris.custom.ui.view.overlay.base.BaseOverlay;
import com.alletec.doris.custom.ui.view.plugin.ViewPlugins;
import com.alletec.doris.custom.ui.view.plugin.chromecast.ViewChromecastManager;
import com.alletec.doris.custom.ui.view.viewmodels.MainViewModel;
import com.alletec.doris.custom.utils.ScreenUtils;

import java.util.List;

/**
 * Subclasses supply the overlay, components and plugins, but Java calls these factories from this
 * constructor before the subclass constructor body runs, so they must not depend on the subclass's
 * own field initialisers.
 */
public abstract class PlayerView extends ConstraintLayout implements AdViewProvider {

    /**
     * The root that holds the content frame, the ad frame and this view, and whose context every
     * child view is built with.
     */
    public final DorisCoordinatorLayout rootView;
    public final PlayerViewComponents components;
    public final ViewPlugins plugins;

    protected final MainViewModel viewModel;
    protected final OverlayViewFactory overlayViewFactory;
    protected final BaseOverlay overlay;
    /**
     * initView creates and assigns each view field from here down to adOverlayFrameLayout exactly
     * once, before any subclass factory runs.
     */
    protected SurfaceView surfaceView;
    protected SurfaceView secondarySurfaceView;
    protected View shutterView;
    protected SubtitleView subtitleView;
    protected SubtitleConstraintLayout subtitleConstraintLayout;
    protected AspectRatioFrameLayout aspectRatioFrameLayout;
    protected FrameLayout adOverlayFrameLayout;
    
    public PlayerView(
            DorisCoordinatorLayout rootView,
            OverlayViewFactory overlayViewFactory,
            ViewChromecastManager viewChromecastManager,
            MainViewModel viewModel) {
        super(rootView.getContext());
        this.rootView = rootView;
        this.overlayViewFactory = overlayViewFactory;
        this.viewModel = viewModel;
        // Runs before the factories so the views already exist, and this view is already attached
        // to rootView, when the subclass builds its overlay and components.
        initView();
        overlay = createOverlay();
        components = createComponents();
        plugins = createViewPlugins(viewChromecastManager);
    }

    private void initView() {
        surfaceView = new SurfaceView(rootView.getContext());
        surfaceView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        secondarySurfaceView = new SurfaceView(rootView.getContext());
        secondarySurfaceView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The second surface starts hidden and takes no layout space.
        secondarySurfaceView.setVisibility(GONE);

        shutterView = new View(rootView.getContext());
        shutterView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        shutterView.setBackgroundColor(Color.BLACK);

        subtitleView = new SubtitleView(rootView.getContext());
        subtitleView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        subtitleView.setUserDefaultStyle();
        subtitleView.setUserDefaultTextSize();

        subtitleConstraintLayout = new SubtitleConstraintLayout(rootView.getContext());
        FrameLayout.LayoutParams subtitleLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        subtitleLayoutParams.gravity = Gravity.CENTER;
        subtitleConstraintLayout.setLayoutParams(subtitleLayoutParams);
        subtitleConstraintLayout.setTargetView(this);
        subtitleConstraintLayout.addView(subtitleView);

        aspectRatioFrameLayout = new AspectRatioFrameLayout(rootView.getContext());
        // Starts in fit mode, the same mode zoomOut restores.
        aspectRatioFrameLayout.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        CoordinatorLayout.LayoutParams aspectRatioFrameLayoutLayoutParams = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        aspectRatioFrameLayoutLayoutParams.gravity = Gravity.CENTER;
        aspectRatioFrameLayout.setLayoutParams(aspectRatioFrameLayoutLayoutParams);
        // Children added later draw on top, so the surfaces sit at the bottom, the shutter above
        // them and the subtitles above everything.
        aspectRatioFrameLayout.addView(surfaceView);
        aspectRatioFrameLayout.addView(secondarySurfaceView);
        aspectRatioFrameLayout.addView(shutterView);
        aspectRatioFrameLayout.addView(subtitleConstraintLayout);
        // In the root, the content frame is added first, then the ad frame, then this view, so
        // this view is topmost and is the first to get touch events.
        rootView.addView(aspectRatioFrameLayout);

        adOverlayFrameLayout = new FrameLayout(rootView.getContext());
        adOverlayFrameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rootView.addView(adOverlayFrameLayout);

        rootView.addView(this, new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rootView.setProxyView(this);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // components and plugins are final and set in the constructor, so both exist by the time a
        // configuration change arrives.
        components.onConfigurationChanged(newConfig);
        plugins.viewConfigChangePlugin.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Forward the touch event to the gesture manager and the ad overlay, then consume it
        plugins.gestureManager.onTouchEvent(event);
        // The ad frame lies under this view and would get no touches of its own, so the same event
        // is handed to it by hand.
        adOverlayFrameLayout.dispatchTouchEvent(event);
        // Returning true for every event, ACTION_DOWN included, makes Android keep sending the
        // rest of the gesture (moves, up) to this view.
        return true;
    }

    public abstract BaseOverlay createOverlay();

    public abstract PlayerViewComponents createComponents();

    public abstract ViewPlugins createViewPlugins(ViewChromecastManager viewChromecastManager);

    public SurfaceView getSurfaceView() {
        return surfaceView;
    }

    public SurfaceView getSecondarySurfaceView() {
        return secondarySurfaceView;
    }

    public View getShutterView() {
        return shutterView;
    }

    public AspectRatioFrameLayout getContentFrame() {
        return aspectRatioFrameLayout;
    }

    @Override
    public ViewGroup getAdViewGroup() {
        return adOverlayFrameLayout;
    }

    public BaseOverlay getOverlayView() {
        return overlay;
    }

    /**
     * Only the zoom resize mode counts as zoomed in; fit, or any other mode set on the frame,
     * reads as false.
     */
    public boolean isZoomedIn() {
        return aspectRatioFrameLayout.getResizeMode() == AspectRatioFrameLayout.RESIZE_MODE_ZOOM;
    }

    public void zoomIn() {
        aspectRatioFrameLayout.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
    }

    public void zoomOut() {
        aspectRatioFrameLayout.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
    }

    /**
     * The content frame sizes the surfaces from this width-to-height ratio under the current
     * resize mode, for example 16/9 ≈ 1.78 for widescreen video.
     */
    public void setAspectRatio(float aspectRatio) {
        aspectRatioFrameLayout.setAspectRatio(aspectRatio);
    }

    public void showCues(List<Cue> cues) {
        subtitleView.setCues(cues);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Cutout padding is redone on every inset dispatch, and the insets are returned unchanged
        // so the rest of the tree still receives them.
        ViewCompat.setOnApplyWindowInsetsListener(this, (v, windowInsets) -> {
            handleNotchOverlap(PlayerView.this);
            return windowInsets;
        });
        // Also queues one run on the message loop after attach, whether or not an inset dispatch
        // reaches the listener.
        post(() -> handleNotchOverlap(PlayerView.this));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the timer plugin and drops the inset listener, so a detached player no longer
        // changes the bar padding.
        plugins.viewTimerManager.stop();
        ViewCompat.setOnApplyWindowInsetsListener(PlayerView.this, null);
    }

    // Resolves possible overlap with device notch
    private void handleNotchOverlap(View view) {
        // Display cutout information is only available from sdk 28 and up
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }

        // The parent is the root this view was added to in initView; the insets are read from it.
        ViewGroup viewGroup = (ViewGroup) view.getParent();

        // Get root window insets which contain the position of the screen elements
        // Example: rounding, notch and system elements like the status bar
        WindowInsets windowInsets = viewGroup.getRootWindowInsets();

        // No insets available, nothing to adjust
        if (windowInsets == null) {
            return;
        }

        // Check if a single notch or cutout exists on device
        DisplayCutout displayCutout = windowInsets.getDisplayCutout();
        // Only a single cutout is handled; with no cutout, or with two or more, the bar padding is
        // left as it was.
        if (displayCutout == null || displayCutout.getBoundingRects().isEmpty() || displayCutout.getBoundingRects().size() > 1) {
            return;
        }

        // Get bounding rectangle of notch/cutout
        Rect topBoundingRectangle = displayCutout.getBoundingRects().get(0);

        // Find when the notch/cutout touches the top of the screen
        boolean isDisplayCutoutTop = topBoundingRectangle.top == 0;

        // Find when the notch/cutout touches the bottom of the screen
        boolean isDisplayCutoutBottom = topBoundingRectangle.bottom == ScreenUtils.getRealScreenHeight(getContext());

        // Safe inset on the left side of the screen
        int displayCutoutOnLeft = displayCutout.getSafeInsetLeft();

        // Safe inset on the right side of the screen
        int displayCutoutOnRight = displayCutout.getSafeInsetRight();

        // Top and Left/Right
        boolean isDisplayCutoutLeftTop = displayCutoutOnLeft > 0 && isDisplayCutoutTop;
        boolean isDisplayCutoutRightTop = displayCutoutOnRight > 0 && isDisplayCutoutTop;

        // Bottom and Left/Right
        boolean isDisplayCutoutLeftBottom = displayCutoutOnLeft > 0 && isDisplayCutoutBottom;
        boolean isDisplayCutoutRightBottom = displayCutoutOnRight > 0 && isDisplayCutoutBottom;

        // Notch or cutout was not found on either side of the screen
        if (displayCutoutOnLeft == 0 && displayCutoutOnRight == 0) {
            ScreenUtils.resetHorizontalPadding(components.bottomBarContainer);
            ScreenUtils.resetHorizontalPadding(components.topBarContainer);
        } else if (isDisplayCutoutLeftTop) {
            ScreenUtils.setPaddingLeft(components.topBarContainer, displayCutoutOnLeft);
        } else if (isDisplayCutoutRightTop) {
            ScreenUtils.setPaddingRight(components.topBarContainer, displayCutoutOnRight);
        } else if (isDisplayCutoutLeftBottom) {
            ScreenUtils.setPaddingLeft(components.bottomBarContainer, displayCutoutOnLeft);
        } else if (isDisplayCutoutRightBottom) {
            ScreenUtils.setPaddingRight(components.bottomBarContainer, displayCutoutOnRight);
        }
    }
}
