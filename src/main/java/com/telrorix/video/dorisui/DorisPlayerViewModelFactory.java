/*
 * Assembles the MainViewModel the player UI is built from, combining translations, RTL direction,
 * button visibility, overlay placement, playlist, metadata and playback quality. Everything is
 * read from the source properties, except RTL and landscape, which come from the context, and
 * overlay settings, which come from the optional config.
 */
package com.telrorix.video.dorisui;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.telrorix.video.RNDiceAppContext;
import com.telrorix.video.dorisui.overlay.config.OverlayConfig;
import com.alletec.doris.custom.ui.SourceProperties;
import com.alletec.doris.custom.ui.view.viewmodels.MainViewModel;
import com.alletec.doris.custom.ui.view.viewmodels.MetadataViewModel;
import com.alletec.doris.custom.ui.view.viewmodels.OverlayViewModel;
import com.alletec.doris.custom.ui.view.viewmodels.RelatedVideosViewModel;
import com.alletec.doris.custom.ui.view.viewmodels.SettingsViewModel;
import com.alletec.doris.custom.ui.view.viewmodels.UiViewModel;
import com.alletec.doris.custom.ui.view.viewmodels.UiVisibilityViewModel;
import com.alletec.doris.custom.utils.ScreenUtils;
import com.facebook.react.modules.i18nmanager.I18nUtil;

public class DorisPlayerViewModelFactory {

    @NonNull
    public static MainViewModel createViewModel(RNDiceAppContext context, @NonNull SourceProperties props, @Nullable OverlayConfig config) {
        UiViewModel.UiTranslationViewModel uiTranslationViewModel = new UiViewModel.UiTranslationViewModel(props.translation.map, props.source.appLanguageIso);
        // RTL comes from React Native's I18nUtil for this context, not from the source properties.
        UiViewModel uiViewModel = new UiViewModel(uiTranslationViewModel, I18nUtil.getInstance().isRTL(context));
        UiVisibilityViewModel uiVisibilityViewModel = new UiVisibilityViewModel.Builder()
                .setHasShare(props.buttonConfig.showShare)
                .setHasFullScreen(props.buttonConfig.showFullScreen)
                .setHasSettings(props.buttonConfig.showSettings)
                .setIsAudioOnly(props.source.isAudioOnly)
                .setIsLandscape(ScreenUtils.isLandscape(context))
                .build();
        // A null config yields an overlay that is not valid, not side-placed and has no button.
        OverlayViewModel overlayViewModel = new OverlayViewModel(config != null && config.isValid(), config != null && config.isSide(), config != null ? config.getButton() : null);
        RelatedVideosViewModel playlistViewModel = new RelatedVideosViewModel(props.metadata.playlist);
        MetadataViewModel metadataViewModel = new MetadataViewModel.Builder()
                .setTitle(props.metadata.title)
                .setStartDate(props.metadata.startDate)
                .setEndDate(props.metadata.endDate)
                .setChannelLogo(props.metadata.channelLogoUrl)
                .setThumbnailUrl(props.metadata.thumbnailUrl)
                .setWatermark(props.metadata.watermark)
                .setAnnotations(props.metadata.annotations)
                .build();
        // Settings reuse the translation object from uiViewModel, so both read the same strings.
        SettingsViewModel settingsViewModel = new SettingsViewModel(props.source.playbackQuality, uiViewModel.translation);
        return new MainViewModel(
                uiViewModel,
                settingsViewModel,
                uiVisibilityViewModel,
                overlayViewModel,
                playlistViewModel,
                metadataViewModel);
    }
}
