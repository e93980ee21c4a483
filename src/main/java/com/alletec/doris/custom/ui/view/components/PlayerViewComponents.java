/*
 * Holds every player UI component slot as a public field, each starting as its type's EMPTY
 * instance rather than null. The constructor stores the root, parent, overlay and view model, then
 * calls initComponents, where a subclass replaces the slots it uses and can set the top and bottom
 * bar containers. The player view forwards configuration changes here through
 * onConfigurationChanged and pads the two bar containers around display cutouts.
 */
package com.alletec.doris.custom.ui.view.components;

import android.content.res.Configuration;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.alletec.doris.custom.ui.view.components.base.BaseComponent;
import com.alletec.doris.custom.ui.view.components.bottombar.base.ScreenControlsComponent;
import com.alletec.doris.custom.ui.view.components.bottombar.base.TimeBarComponent;
import com.alletec.doris.custom.ui.view.components.channellogo.base.ChannelLogoComponent;
import com.alletec.doris.custom.ui.view.components.controls.base.DelayedLoadControlsComponent;
import com.alletec.doris.custom.ui.view.components.controls.base.PlaybackControlsComponent;
import com.alletec.doris.custom.ui.view.components.controls.base.RestartControlsComponent;
import com.alletec.doris.custom.ui.view.components.dim.base.DimOverlayComponent;
import com.alletec.doris.custom.ui.view.components.error.base.ErrorOverlayComponent;
import com.alletec.doris.custom.ui.view.components.externaloverlay.base.ExternalOverlayComponent;
import com.alletec.doris.custom.ui.view.components.loading.base.LoadingComponent;
import com.alletec.doris.custom.ui.view.components.nerdstats.base.NerdStatsComponent;
import com.alletec.doris.custom.ui.view.components.nowplaying.base.NowPlayingComponent;
import com.alletec.doris.custom.ui.view.components.overlay.base.ControlsOverlayComponent;
import com.alletec.doris.custom.ui.view.components.playlist.base.PlaylistComponent;
import com.alletec.doris.custom.ui.view.components.thumbnail.base.ContentThumbnailComponent;
import com.alletec.doris.custom.ui.view.components.topbar.base.CloseButtonComponent;
import com.alletec.doris.custom.ui.view.components.topbar.base.TopBarComponent;
import com.alletec.doris.custom.ui.view.components.watermark.base.WatermarkComponent;
import com.alletec.doris.custom.ui.view.overlay.base.BaseOverlay;
import com.alletec.doris.custom.ui.view.viewmodels.MainViewModel;

public abstract class PlayerViewComponents {

    protected CoordinatorLayout rootView;
    protected ConstraintLayout parentView;
    protected BaseOverlay baseOverlay;
    protected MainViewModel mainViewModel;

    /**
     * Field initialisers run before this class's constructor body, so any slot that initComponents
     * assigns replaces its EMPTY default. A slot left untouched keeps the placeholder.
     */
    public ControlsOverlayComponent<?> overlay = ControlsOverlayComponent.EMPTY;
    public DimOverlayComponent<?> dim = DimOverlayComponent.EMPTY;
    public PlaybackControlsComponent<?> controls = PlaybackControlsComponent.EMPTY;
    public LoadingComponent<?> loading = LoadingComponent.EMPTY;
    public TopBarComponent<?> topBar = TopBarComponent.EMPTY;
    public TimeBarComponent<?> timeBar = TimeBarComponent.EMPTY;
    public ScreenControlsComponent<?> screenControls = ScreenControlsComponent.EMPTY;
    public DelayedLoadControlsComponent<?> delayedLoadControls = DelayedLoadControlsComponent.EMPTY;
    public RestartControlsComponent<?> restartControls = RestartControlsComponent.EMPTY;
    public PlaylistComponent<?> playlist = PlaylistComponent.EMPTY;
    public ContentThumbnailComponent<?> thumbnail = ContentThumbnailComponent.EMPTY;
    public CloseButtonComponent<?> close = CloseButtonComponent.EMPTY;
    public WatermarkComponent<?> watermark = WatermarkComponent.EMPTY;
    public ErrorOverlayComponent<?> error = ErrorOverlayComponent.EMPTY;
    public NerdStatsComponent<?> nerdStats = NerdStatsComponent.EMPTY;
    public ExternalOverlayComponent<?> externalOverlay = ExternalOverlayComponent.EMPTY;
    /**
     * These two component types expose their placeholder through a Kotlin companion object, hence
     * the getEMPTY accessor.
     */
    public NowPlayingComponent<?> nowPlaying = NowPlayingComponent.Companion.getEMPTY();
    public ChannelLogoComponent<?> channelLogo = ChannelLogoComponent.Companion.getEMPTY();

    /**
     * Left null unless initComponents assigns them; the player view passes them to the padding
     * helpers when it handles a cutout.
     */
    protected ConstraintLayout bottomBarContainer;
    protected ConstraintLayout topBarContainer;

    public PlayerViewComponents(
            CoordinatorLayout rootView,
            ConstraintLayout parentView,
            BaseOverlay baseOverlay,
            MainViewModel mainViewModel
    ) {
        this.rootView = rootView;
        this.parentView = parentView;
        this.baseOverlay = baseOverlay;
        this.mainViewModel = mainViewModel;
        // Called last so the subclass can use the stored root, parent, overlay and view model.
        // Because it runs inside this constructor, initialisers on subclass fields run afterwards
        // and would overwrite anything set here on those fields.
        initComponents();
    }

    /**
     * Each subclass decides for itself when a given component counts as visible.
     */
    public abstract boolean isVisible(BaseComponent<?> component);

    public abstract void onConfigurationChanged(Configuration newConfig);

    protected abstract void initComponents();
}
