/*
 * Builds every player overlay view in code and places it inside the ConstraintLayout parentView or
 * the CoordinatorLayout rootView. It then reapplies the margins that depend on orientation, layout
 * direction and playlist presence whenever the configuration changes. initComponents reads those
 * three facts from MainViewModel into fields, runs the add methods in a fixed order, and wraps
 * each new view in a component object stored in an inherited field. The top and bottom bar
 * containers are attached through parentView.post. The isInitialized flag is posted after them, so
 * onConfigurationChanged only edits layout params once those queued attachments have run.
 */
package com.alletec.doris.custom.ui.view.components;

import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.alletec.doris.custom.ui.R;
import com.alletec.doris.custom.ui.view.components.base.BaseComponent;
import com.alletec.doris.custom.ui.view.components.bottombar.DorisScreenControlsComponent;
import com.alletec.doris.custom.ui.view.components.bottombar.DorisScreenControlsView;
import com.alletec.doris.custom.ui.view.components.bottombar.DorisTimeBarComponent;
import com.alletec.doris.custom.ui.view.components.bottombar.DorisTimeBarView;
import com.alletec.doris.custom.ui.view.components.channellogo.DorisChannelLogoComponent;
import com.alletec.doris.custom.ui.view.components.channellogo.DorisChannelLogoView;
import com.alletec.doris.custom.ui.view.components.controls.DorisDelayedLoadControlsComponent;
import com.alletec.doris.custom.ui.view.components.controls.DorisDelayedLoadControlsView;
import com.alletec.doris.custom.ui.view.components.controls.DorisPlaybackControlsComponent;
import com.alletec.doris.custom.ui.view.components.controls.DorisPlaybackControlsView;
import com.alletec.doris.custom.ui.view.components.controls.DorisRestartControlsComponent;
import com.alletec.doris.custom.ui.view.components.controls.DorisRestartControlsView;
import com.alletec.doris.custom.ui.view.components.dim.DorisDimOverlayComponent;
import com.alletec.doris.custom.ui.view.components.dim.DorisDimOverlayView;
import com.alletec.doris.custom.ui.view.components.error.DorisErrorOverlayComponent;
import com.alletec.doris.custom.ui.view.components.error.DorisErrorOverlayView;
import com.alletec.doris.custom.ui.view.components.externaloverlay.DorisExternalOverlayComponent;
import com.alletec.doris.custom.ui.view.components.externaloverlay.DorisExternalOverlayView;
import com.alletec.doris.custom.ui.view.components.loading.DorisLoadingComponent;
import com.alletec.doris.custom.ui.view.components.loading.DorisLoadingView;
import com.alletec.doris.custom.ui.view.components.nerdstats.DorisNerdStatsComponent;
import com.alletec.doris.custom.ui.view.components.nerdstats.DorisNerdStatsView;
import com.alletec.doris.custom.ui.view.components.nowplaying.DorisNowPlayingComponent;
import com.alletec.doris.custom.ui.view.components.nowplaying.DorisNowPlayingView;
import com.alletec.doris.custom.ui.view.components.overlay.DorisControlsOverlayComponent;
import com.alletec.doris.custom.ui.view.components.overlay.DorisControlsOverlayView;
import com.alletec.doris.custom.ui.view.components.playlist.DorisPlaylistComponent;
import com.alletec.doris.custom.ui.view.components.playlist.DorisPlaylistView;
import com.alletec.doris.custom.ui.view.components.playlist.bottomsheet.DorisBottomSheetBehavior;
import com.alletec.doris.custom.ui.view.components.thumbnail.DorisContentThumbnailComponent;
import com.alletec.doris.custom.ui.view.components.thumbnail.DorisContentThumbnailView;
import com.alletec.doris.custom.ui.view.components.topbar.DorisCloseButtonComponent;
import com.alletec.doris.custom.ui.view.components.topbar.DorisCloseButtonView;
import com.alletec.doris.custom.ui.view.components.topbar.DorisTopBarComponent;
import com.alletec.doris.custom.ui.view.components.topbar.DorisTopBarView;
import com.alletec.doris.custom.ui.view.components.watermark.DorisWatermarkComponent;
import com.alletec.doris.custom.ui.view.components.watermark.DorisWatermarkView;
import com.alletec.doris.custom.ui.view.overlay.base.BaseOverlay;
import com.alletec.doris.custom.ui.view.viewmodels.MainViewModel;
import com.alletec.doris.custom.utils.ScreenUtils;

/**
 * Subclass whose add methods fill the component fields it inherits (thumbnail, overlay, close,
 * topBar, timeBar, playlist and others); none of those fields are declared here.
 */
public class DorisPlayerViewComponents extends PlayerViewComponents {
    /**
     * These margin constants are raw pixel counts used without dp conversion, while other spacings
     * in this class go through ScreenUtils.convertDpToPixel.
     */
    private static final int LANDSCAPE_TOP_EDGE_MARGIN_PX = 24;
    private static final int LANDSCAPE_EDGE_MARGIN_PX = 36;
    private static final int PORTRAIT_EDGE_MARGIN_PX = 8;

    /**
     * The four fields below are recomputed from the view model and context at the start of both
     * initComponents and onConfigurationChanged; the add methods read them when building layout
     * params.
     */
    private boolean isRtl;
    private boolean isLandscape;
    private int edgeMargin;
    private boolean hasPlaylist;
    /**
     * Becomes true only inside a runnable posted at the end of initComponents, never
     * synchronously.
     */
    private boolean isInitialized;
    /**
     * Kept so onConfigurationChanged can turn the playlist bottom sheet on or off; it stays null
     * until addPlaylist runs.
     */
    private DorisBottomSheetBehavior<?> bottomSheetBehavior;

    public DorisPlayerViewComponents(CoordinatorLayout rootView, ConstraintLayout parentView, BaseOverlay baseOverlay, MainViewModel mainViewModel) {
        super(rootView, parentView, baseOverlay, mainViewModel);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The cached fields are refreshed before the guard below, so they hold current values even
        // when the layout edits are skipped.
        isRtl = mainViewModel.uiViewModel.isRtl;
        isLandscape = ScreenUtils.isLandscape(parentView.getContext());
        edgeMargin = isLandscape ? LANDSCAPE_EDGE_MARGIN_PX : PORTRAIT_EDGE_MARGIN_PX;
        hasPlaylist = mainViewModel.relatedVideosViewModel.playlist != null;

        // Until the posted flag is set, this returns before touching close, topBar or the other
        // component fields. Those fields are unassigned before initComponents, and the bar
        // containers are still waiting in the post queue before the flag is set.
        if(!isInitialized) {
            return;
        }

        // Existing LayoutParams objects are mutated in place; this method does not call
        // setLayoutParams or requestLayout itself, so the new margins apply when these views are
        // next laid out.
        ConstraintLayout.LayoutParams closeButtonParams = (ConstraintLayout.LayoutParams) close.getView().getLayoutParams();
        closeButtonParams.topMargin = isLandscape ? LANDSCAPE_TOP_EDGE_MARGIN_PX : PORTRAIT_EDGE_MARGIN_PX;
        // The close button sits 12px inside the edge margin. In landscape LTR that is 36 - 12 =
        // 24; in RTL the left margin is 0.
        closeButtonParams.leftMargin = isRtl ? 0 : edgeMargin - 12;

        ConstraintLayout.LayoutParams topBarParams = (ConstraintLayout.LayoutParams) topBar.getView().getLayoutParams();
        topBarParams.topMargin = isLandscape ? LANDSCAPE_TOP_EDGE_MARGIN_PX : PORTRAIT_EDGE_MARGIN_PX;
        topBarParams.leftMargin = edgeMargin;
        topBarParams.rightMargin = edgeMargin;

        // Restart controls are inset 24px beyond the edge margin on both sides: 60 in landscape,
        // 32 in portrait. These match the values set in addRestartControls.
        ConstraintLayout.LayoutParams restartControlsParams = (ConstraintLayout.LayoutParams) restartControls.getView().getLayoutParams();
        restartControlsParams.leftMargin = edgeMargin + 24;
        restartControlsParams.rightMargin = edgeMargin + 24;

        ConstraintLayout.LayoutParams screenControlsParams = (ConstraintLayout.LayoutParams) screenControls.getView().getLayoutParams();
        // Horizontal margins swap with direction: in LTR the right margin is edgeMargin and the
        // left is 0, and in RTL the reverse.
        screenControlsParams.rightMargin = isRtl ? 0 : edgeMargin;
        screenControlsParams.leftMargin = isRtl ? edgeMargin : 0;
        // The bottom margin is 96 in landscape with a playlist, 36 - 12 = 24 in landscape without
        // one, and 0 in portrait.
        screenControlsParams.bottomMargin = isLandscape ?
                hasPlaylist ? 96 : edgeMargin - 12 : 0;

        ConstraintLayout.LayoutParams timeBarParams = (ConstraintLayout.LayoutParams) timeBar.getView().getLayoutParams();
        // Uses the same bottom-margin formula as the screen controls, so the time bar and the
        // screen controls keep the same bottom offset from the container.
        timeBarParams.bottomMargin = isLandscape ? hasPlaylist ? 96 : edgeMargin - 12 : 0;
        timeBarParams.leftMargin = isRtl ? 0 : edgeMargin;
        timeBarParams.rightMargin = isRtl ? edgeMargin : 0;

        // The 10dp inset is converted to pixels and added to the raw-pixel edge margin. At a
        // density where 10dp is 30px, landscape gives 36 + 30 = 66px on the start, end and bottom,
        // with no top padding.
        int padding = ScreenUtils.convertDpToPixel(rootView.getContext(), 10);
        playlist.setListPadding(edgeMargin + padding, 0, edgeMargin + padding, edgeMargin + padding);

        // Now-playing is re-anchored to the time bar's start, end and bottom. A horizontalBias of
        // 0 pushes it to the start of that span, and the 55dp bottom margin lifts it above the
        // bar.
        ConstraintLayout.LayoutParams nowPlayingParams = (ConstraintLayout.LayoutParams) nowPlaying.getView().getLayoutParams();
        nowPlayingParams.startToStart = timeBar.getView().getId();
        nowPlayingParams.endToEnd = timeBar.getView().getId();
        nowPlayingParams.bottomToBottom = timeBar.getView().getId();
        nowPlayingParams.horizontalBias = 0;
        nowPlayingParams.bottomMargin = ScreenUtils.convertDpToPixel(nowPlaying.getView().getContext(), 55);
        nowPlayingParams.leftMargin = isRtl ? 0 : padding;
        nowPlayingParams.rightMargin = isRtl ? padding : 0;

        // The bottom sheet is enabled only in landscape when a playlist exists; the null check
        // covers calls made before addPlaylist has created the behavior.
        if(bottomSheetBehavior != null) {
            bottomSheetBehavior.setEnabled(isLandscape && hasPlaylist);
        }
    }

    /**
     * The call order sets the drawing order inside parentView, with later children drawn on top.
     * The posted top and bottom bar containers therefore land above every view added synchronously
     * here, including the channel logo.
     */
    @Override
    protected void initComponents() {
        isRtl = mainViewModel.uiViewModel.isRtl;
        isLandscape = ScreenUtils.isLandscape(parentView.getContext());
        edgeMargin = isLandscape ? LANDSCAPE_EDGE_MARGIN_PX : PORTRAIT_EDGE_MARGIN_PX;
        hasPlaylist = mainViewModel.relatedVideosViewModel.playlist != null;
        // The id must be set before any add method runs, because each one builds its constraints
        // from parentView.getId().
        parentView.setId(R.id.component_parent);
        addThumbnail();
        addOverlay();
        addDimOverlay();
        addExternalOverlay();
        addErrorOverlay();
        addNerdStatsOverlay();
        addPlaybackControls();
        addDelayedLoadControls();
        addRestartControls();
        addLoading();
        addTopBar();
        addBottomBar();
        addPlaylist();
        addWatermark();
        addChannelLogo();
        // Posted after the bar containers' runnables, so by queue order the flag flips only after
        // those containers are attached.
        parentView.post(() -> isInitialized = true);
    }

    /**
     * Full-size and pinned to all four sides of parentView.
     */
    private void addThumbnail() {
        DorisContentThumbnailView thumbnailView = new DorisContentThumbnailView(parentView, mainViewModel);
        thumbnailView.setId(R.id.component_thumbnail);
        thumbnail = new DorisContentThumbnailComponent(thumbnailView);

        ConstraintLayout.LayoutParams thumbnailParams = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        thumbnailParams.startToStart = parentView.getId();
        thumbnailParams.endToEnd = parentView.getId();
        thumbnailParams.topToTop = parentView.getId();
        thumbnailParams.bottomToBottom = parentView.getId();
        parentView.addView(thumbnailView, thumbnailParams);
    }

    /**
     * Full-size controls overlay pinned to all four sides of parentView, added directly above the
     * thumbnail.
     */
    private void addOverlay() {
        DorisControlsOverlayView overlayView = new DorisControlsOverlayView(parentView, mainViewModel);
        overlayView.setId(R.id.component_overlay);
        overlay = new DorisControlsOverlayComponent(overlayView);

        ConstraintLayout.LayoutParams overlayParams = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        overlayParams.startToStart = parentView.getId();
        overlayParams.endToEnd = parentView.getId();
        overlayParams.topToTop = parentView.getId();
        overlayParams.bottomToBottom = parentView.getId();
        parentView.addView(overlayView, overlayParams);
    }

    /**
     * Full-size dim layer stacked above the controls overlay; unlike most components, it also
     * receives the view model's overlayViewModel.
     */
    private void addDimOverlay() {
        DorisDimOverlayView dimView = new DorisDimOverlayView(parentView, mainViewModel);
        dimView.setId(R.id.component_overlay);
        dim = new DorisDimOverlayComponent(dimView, mainViewModel.overlayViewModel);

        ConstraintLayout.LayoutParams dimParams = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dimParams.startToStart = parentView.getId();
        dimParams.endToEnd = parentView.getId();
        dimParams.topToTop = parentView.getId();
        dimParams.bottomToBottom = parentView.getId();
        parentView.addView(dimView, dimParams);
    }

    /**
     * Full-size layer whose component receives the BaseOverlay passed into this object's
     * constructor.
     */
    private void addExternalOverlay() {
        DorisExternalOverlayView externalOverlayView = new DorisExternalOverlayView(parentView, mainViewModel);
        externalOverlayView.setId(R.id.component_external_overlay);
        externalOverlay = new DorisExternalOverlayComponent(externalOverlayView, baseOverlay);

        ConstraintLayout.LayoutParams externalOverlayParams = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        externalOverlayParams.startToStart = parentView.getId();
        externalOverlayParams.endToEnd = parentView.getId();
        externalOverlayParams.topToTop = parentView.getId();
        externalOverlayParams.bottomToBottom = parentView.getId();
        parentView.addView(externalOverlayView, externalOverlayParams);
    }

    /**
     * Full-size error overlay pinned to all four sides and drawn above the external overlay.
     */
    private void addErrorOverlay() {
        DorisErrorOverlayView errorOverlayView = new DorisErrorOverlayView(parentView, mainViewModel);
        errorOverlayView.setId(R.id.component_error_overlay);
        error = new DorisErrorOverlayComponent(errorOverlayView);

        ConstraintLayout.LayoutParams errorOverlayParams = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        errorOverlayParams.startToStart = parentView.getId();
        errorOverlayParams.endToEnd = parentView.getId();
        errorOverlayParams.topToTop = parentView.getId();
        errorOverlayParams.bottomToBottom = parentView.getId();
        parentView.addView(errorOverlayView, errorOverlayParams);
    }

    /**
     * Matches the parent's size but is constrained only at start, top and bottom, with no end
     * constraint.
     */
    private void addNerdStatsOverlay() {
        DorisNerdStatsView nerdStatsView = new DorisNerdStatsView(parentView, mainViewModel);
        nerdStatsView.setId(R.id.component_nerd_stats);
        nerdStats = new DorisNerdStatsComponent(nerdStatsView);

        ConstraintLayout.LayoutParams nerdStatsParams = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        nerdStatsParams.startToStart = parentView.getId();
        nerdStatsParams.topToTop = parentView.getId();
        nerdStatsParams.bottomToBottom = parentView.getId();
        parentView.addView(nerdStatsView, nerdStatsParams);
    }

    private void addPlaybackControls() {
        DorisPlaybackControlsView playbackControlsView = new DorisPlaybackControlsView(parentView, mainViewModel);
        playbackControlsView.setId(R.id.component_playback_controls);
        controls = new DorisPlaybackControlsComponent(playbackControlsView);

        // WRAP_CONTENT and constrained on all sides, so the controls are centred in
        // parentView.
        ConstraintLayout.LayoutParams playbackControlsParams = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        playbackControlsParams.startToStart = parentView.getId();
        playbackControlsParams.endToEnd = parentView.getId();
        playbackControlsParams.topToTop = parentView.getId();
        playbackControlsParams.bottomToBottom = parentView.getId();
        parentView.addView(playbackControlsView, playbackControlsParams);
    }

    /**
     * Full-size delayed-load controls pinned on all four sides; the view gets the
     * component_resume_controls id.
     */
    private void addDelayedLoadControls() {
        DorisDelayedLoadControlsView delayedLoadControlsView = new DorisDelayedLoadControlsView(parentView, mainViewModel);
        delayedLoadControlsView.setId(R.id.component_resume_controls);
        delayedLoadControls = new DorisDelayedLoadControlsComponent(delayedLoadControlsView);

        ConstraintLayout.LayoutParams delayedLoadControlsParams = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        delayedLoadControlsParams.startToStart = parentView.getId();
        delayedLoadControlsParams.endToEnd = parentView.getId();
        delayedLoadControlsParams.topToTop = parentView.getId();
        delayedLoadControlsParams.bottomToBottom = parentView.getId();
        parentView.addView(delayedLoadControlsView, delayedLoadControlsParams);
    }

    /**
     * Full-size restart controls whose initial side margins use the edgeMargin + 24 rule that
     * onConfigurationChanged reapplies later.
     */
    private void addRestartControls() {
        DorisRestartControlsView restartControlsView = new DorisRestartControlsView(parentView, mainViewModel);
        restartControlsView.setId(R.id.component_restart_controls);
        restartControls = new DorisRestartControlsComponent(restartControlsView);

        ConstraintLayout.LayoutParams restartControlsParams = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        restartControlsParams.startToStart = parentView.getId();
        restartControlsParams.endToEnd = parentView.getId();
        restartControlsParams.topToTop = parentView.getId();
        restartControlsParams.bottomToBottom = parentView.getId();
        restartControlsParams.leftMargin = edgeMargin + 24;
        restartControlsParams.rightMargin = edgeMargin + 24;
        parentView.addView(restartControlsView, restartControlsParams);
    }

    /**
     * The loading indicator wraps its content and is constrained on all four sides, so it is
     * centred the same way as the playback controls.
     */
    private void addLoading() {
        DorisLoadingView loadingView = new DorisLoadingView(parentView, mainViewModel);
        loadingView.setId(R.id.component_loading);
        loading = new DorisLoadingComponent(loadingView);

        ConstraintLayout.LayoutParams loadingParams = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        loadingParams.startToStart = parentView.getId();
        loadingParams.endToEnd = parentView.getId();
        loadingParams.topToTop = parentView.getId();
        loadingParams.bottomToBottom = parentView.getId();
        parentView.addView(loadingView, loadingParams);
    }

    /**
     * Builds a full-width, content-height row pinned to the top of parentView. The close button
     * sits at the row's start, and the top bar stretches from the button's end to the row's end.
     */
    private void addTopBar() {
        topBarContainer = new ConstraintLayout(parentView.getContext());
        topBarContainer.setId(R.id.component_top_bar_container);

        ConstraintLayout.LayoutParams topBarContainerParams = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        topBarContainerParams.startToStart = parentView.getId();
        topBarContainerParams.endToEnd = parentView.getId();
        topBarContainerParams.topToTop = parentView.getId();

        DorisCloseButtonView closeButtonView = new DorisCloseButtonView(parentView, mainViewModel);
        closeButtonView.setId(R.id.component_close);
        close = new DorisCloseButtonComponent(closeButtonView);

        // Start, top and bottom constraints on the close button centre it vertically within the
        // row; its top and left margins follow the same rules as in onConfigurationChanged.
        ConstraintLayout.LayoutParams closeButtonParams = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        closeButtonParams.startToStart = topBarContainer.getId();
        closeButtonParams.topToTop = topBarContainer.getId();
        closeButtonParams.bottomToBottom = topBarContainer.getId();
        closeButtonParams.topMargin = isLandscape ? LANDSCAPE_TOP_EDGE_MARGIN_PX : PORTRAIT_EDGE_MARGIN_PX;
        closeButtonParams.leftMargin = isRtl ? 0 : edgeMargin - 12;

        DorisTopBarView topBarView = new DorisTopBarView(parentView, mainViewModel);
        topBarView.setId(R.id.component_top_bar);
        topBar = new DorisTopBarComponent(topBarView, mainViewModel);

        // MATCH_CONSTRAINT width lets the top bar fill the space between the close button and the
        // container's end, minus edgeMargin on each side.
        ConstraintLayout.LayoutParams topBarParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_CONSTRAINT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // This refers to the close button's id before the button is a child of the container;
        // ConstraintLayout resolves ids at layout time, after the posted runnable has added it.
        topBarParams.startToEnd = closeButtonView.getId();
        topBarParams.endToEnd = topBarContainer.getId();
        topBarParams.topToTop = topBarContainer.getId();
        topBarParams.topMargin = isLandscape ? LANDSCAPE_TOP_EDGE_MARGIN_PX : PORTRAIT_EDGE_MARGIN_PX;
        topBarParams.leftMargin = edgeMargin;
        topBarParams.rightMargin = edgeMargin;
        topBarContainer.addView(topBarView, topBarParams);
        // The close button and the whole container are attached in a posted runnable, after
        // initComponents returns, so this row is drawn above all synchronously added children of
        // parentView.
        parentView.post(() -> {
            topBarContainer.addView(closeButtonView, closeButtonParams);
            parentView.addView(topBarContainer, topBarContainerParams);
        });
    }

    /**
     * Builds a full-width row pinned to the bottom of parentView. Screen controls sit at its end,
     * the time bar fills from its start up to the screen controls, and now-playing floats above
     * the time bar.
     */
    private void addBottomBar() {
        bottomBarContainer = new ConstraintLayout(parentView.getContext());
        bottomBarContainer.setId(R.id.component_bottom_bar_container);

        ConstraintLayout.LayoutParams bottomBarContainerParams = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bottomBarContainerParams.startToStart = parentView.getId();
        bottomBarContainerParams.endToEnd = parentView.getId();
        bottomBarContainerParams.bottomToBottom = parentView.getId();

        DorisScreenControlsView screenControlsView = new DorisScreenControlsView(parentView, mainViewModel);
        screenControlsView.setId(R.id.component_screen_controls);
        screenControls = new DorisScreenControlsComponent(screenControlsView);

        ConstraintLayout.LayoutParams screenControlsParams = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Screen controls are anchored to the container's end and bottom; the margins set below
        // follow the same rules as in onConfigurationChanged.
        screenControlsParams.endToEnd = bottomBarContainer.getId();
        screenControlsParams.bottomToBottom = bottomBarContainer.getId();
        screenControlsParams.rightMargin = isRtl ? 0 : edgeMargin;
        screenControlsParams.leftMargin = isRtl ? edgeMargin : 0;
        screenControlsParams.bottomMargin = isLandscape ? hasPlaylist ? 96 : edgeMargin - 12 : 0;

        bottomBarContainer.addView(screenControlsView, screenControlsParams);

        // The time bar component is assigned here so the now-playing constraints below can read
        // its view id, even though the view joins the container only in the posted runnable.
        DorisTimeBarView timeBarView = new DorisTimeBarView(parentView, mainViewModel);
        timeBarView.setId(R.id.component_time_bar);
        timeBar = new DorisTimeBarComponent(timeBarView);

        // MATCH_CONSTRAINT width with endToStart on the screen controls makes the bar shrink or
        // grow with whatever space the screen controls leave.
        ConstraintLayout.LayoutParams timeBarParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_CONSTRAINT, ViewGroup.LayoutParams.WRAP_CONTENT);
        timeBarParams.startToStart = bottomBarContainer.getId();
        timeBarParams.endToStart = screenControlsView.getId();
        timeBarParams.bottomToBottom = bottomBarContainer.getId();
        timeBarParams.bottomMargin = isLandscape ? hasPlaylist ? 96 : edgeMargin - 12 : 0;
        timeBarParams.leftMargin = isRtl ? 0 : edgeMargin;
        timeBarParams.rightMargin = isRtl ? edgeMargin : 0;

        int padding = ScreenUtils.convertDpToPixel(rootView.getContext(), 10);

        // Unlike the other bottom bar views, now-playing is built with rootView rather than
        // parentView, but it is still added to bottomBarContainer.
        DorisNowPlayingView nowPlayingView = new DorisNowPlayingView(rootView, mainViewModel);
        nowPlayingView.setId(R.id.component_watch_from);
        nowPlaying = new DorisNowPlayingComponent(nowPlayingView);

        ConstraintLayout.LayoutParams nowPlayingParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_CONSTRAINT, ViewGroup.LayoutParams.WRAP_CONTENT);
        nowPlayingParams.startToStart = timeBar.getView().getId();
        nowPlayingParams.endToEnd = timeBar.getView().getId();
        nowPlayingParams.bottomToBottom = timeBar.getView().getId();
        nowPlayingParams.leftMargin = isRtl ? 0 : padding;
        nowPlayingParams.rightMargin = isRtl ? padding : 0;
        nowPlayingParams.horizontalBias = 0;
        // The 55dp is converted with the now-playing view's own context and keeps it stacked above
        // the time bar, which shares its bottom edge.
        nowPlayingParams.bottomMargin = ScreenUtils.convertDpToPixel(nowPlaying.getView().getContext(), 55);

        bottomBarContainer.addView(nowPlayingView, nowPlayingParams);
        // Attaches the container first, then adds the time bar to it, inside one runnable that
        // runs after initComponents returns.
        parentView.post(() -> {
            parentView.addView(bottomBarContainer, bottomBarContainerParams);
            bottomBarContainer.addView(timeBarView, timeBarParams);
        });
    }

    /**
     * The watermark goes straight into rootView at child index 1, so it is drawn above rootView's
     * first child and below any children added later. No gravity, anchor or behavior is set here.
     */
    private void addWatermark() {
        DorisWatermarkView watermarkView = new DorisWatermarkView(rootView, mainViewModel);
        watermarkView.setId(R.id.component_watermark);
        watermark = new DorisWatermarkComponent(watermarkView);

        CoordinatorLayout.LayoutParams watermarkParams = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rootView.addView(watermarkView, 1, watermarkParams);
    }

    /**
     * The channel logo is 60dp wide with content height, centred horizontally at the top of
     * parentView.
     */
    private void addChannelLogo() {
        DorisChannelLogoView channelLogoContainerView = new DorisChannelLogoView(rootView, mainViewModel);
        channelLogoContainerView.setId(R.id.component_channel_logo);
        channelLogo = new DorisChannelLogoComponent(channelLogoContainerView);

        ConstraintLayout.LayoutParams channelLogoParams = new ConstraintLayout.LayoutParams(ScreenUtils.convertDpToPixel(channelLogoContainerView.getContext(), 60), ViewGroup.LayoutParams.WRAP_CONTENT);
        channelLogoParams.startToStart = parentView.getId();
        channelLogoParams.topToTop = parentView.getId();
        channelLogoParams.endToEnd = parentView.getId();
        // The top offset mixes units: 8dp converted to pixels plus a raw 24px. At density 2.0 that
        // is 16 + 24 = 40px.
        channelLogoParams.topMargin = ScreenUtils.convertDpToPixel(channelLogoContainerView.getContext(), 8) + 24;
        parentView.addView(channelLogoContainerView, channelLogoParams);
    }

    /**
     * The playlist lives in rootView, the CoordinatorLayout, so that its DorisBottomSheetBehavior
     * can drive it; all other overlays live in parentView.
     */
    private void addPlaylist() {
        DorisPlaylistView playlistView = new DorisPlaylistView(rootView, mainViewModel);
        playlistView.setId(R.id.component_playlist);
        playlist = new DorisPlaylistComponent(playlistView);

        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Created enabled only for landscape with a playlist; onConfigurationChanged later updates
        // the same flag through the stored reference.
        bottomSheetBehavior = new DorisBottomSheetBehavior<>(rootView.getContext(), isLandscape && hasPlaylist);
        params.setBehavior(bottomSheetBehavior);
        rootView.addView(playlistView, params);
        int padding = ScreenUtils.convertDpToPixel(rootView.getContext(), 10);
        // Same padding formula as in onConfigurationChanged, so the first layout and later
        // rotations produce identical list insets.
        playlist.setListPadding(edgeMargin + padding, 0, edgeMargin + padding, edgeMargin + padding);
    }

    /**
     * Counts a component as visible only when its own view is VISIBLE. INVISIBLE, GONE or a null
     * view all return false, and neither parent visibility nor alpha is checked.
     */
    @Override
    public boolean isVisible(BaseComponent<?> component) {
        if(component.getView() != null) {
            return component.getView().getVisibility() == View.VISIBLE;
        }
        return false;
    }

}
