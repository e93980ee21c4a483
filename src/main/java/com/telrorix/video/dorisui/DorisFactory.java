/*
 * Builds a Doris playback object by wiring a DorisGlue between the player, a DorisViewController
 * and the caller's DorisOutput. The player comes from the audio service when one is given;
 * otherwise createPlayer picks an ExoDoris builder from the source's ad and clip settings.
 * getParametersBuilder turns stored subtitle preferences into track selector parameters for that
 * player. The glue must be given the output, view and player before Doris is returned.
 */
package com.telrorix.video.dorisui;

import android.content.Context;
import android.view.SurfaceView;

import androidx.media3.common.AdViewProvider;
import androidx.media3.common.C;
import androidx.media3.common.util.Assertions;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

import com.telrorix.video.TrackPreferenceStorage;
import com.alletec.doris.DorisPlayer;
import com.alletec.doris.ExoDoris;
import com.alletec.doris.ExoDorisBuilder;
import com.alletec.doris.clipinsertion.ExoDorisClipInsertionBuilder;
import com.alletec.doris.custom.ui.Doris;
import com.alletec.doris.custom.ui.DorisGlue;
import com.alletec.doris.custom.ui.SourceProperties;
import com.alletec.doris.custom.ui.view.DorisOutput;
import com.alletec.doris.custom.ui.view.DorisViewController;
import com.alletec.doris.custom.ui.view.components.PlayerView;
import com.alletec.doris.custom.ui.view.viewmodels.MainViewModel;
import com.alletec.doris.ext.audioonly.AudioService;
import com.alletec.doris.ext.imacsai.ExoDorisImaCsaiBuilder;
import com.alletec.doris.ext.imacsailive.ExoDorisImaCsaiLiveBuilder;
import com.alletec.doris.ext.imadai.ExoDorisImaDaiBuilder;
import com.alletec.doris.ext.yossai.ExoDorisYoSsaiBuilder;
import com.alletec.doris.ext.yossai.YoSsaiAdLabels;
import com.alletec.doris.plugin.Plugin;

import java.util.List;

public class DorisFactory {
    private DorisFactory() {}

    /**
     * A new player gets no user agent, a load buffer of 0, and 30000 ms seek steps. Track
     * parameters come from getParametersBuilder, and the player view serves as the ad view
     * provider.
     */
    public static Doris create(Context context, SourceProperties sourceProperties, PlayerView playerView, MainViewModel mainViewModel,
                                List<Plugin> plugins, AudioService audioService, DorisOutput output) {
        DorisGlue glue = new DorisGlue();
        DorisViewController viewController = new DorisViewController(context, sourceProperties, playerView, glue, mainViewModel);
        DorisPlayer player =
                audioService != null
                        ? audioService.getPlayerInstance()
                        : createPlayer(
                                context,
                                sourceProperties,
                                null,
                                0,
                                30000L,
                                30000L,
                                plugins,
                                playerView.getSurfaceView(),
                                playerView.getSecondarySurfaceView(),
                                getParametersBuilder(context),
                                playerView);
        // The glue is the player's listener, so player events reach the view controller and output
        // only through it.
        player.setDorisListener(glue);
        glue.setOutput(output);
        // Setting view and player on the glue completes the links it needs before the Doris is
        // returned.
        glue.setView(viewController);
        glue.setPlayer(player);
        return new Doris(glue, viewController, player, audioService);
    }

    /**
     * The first matching case wins, in this order: YoSSAI, IMA DAI, IMA CSAI mid-roll, IMA CSAI
     * pre-roll, clip insertion, plain playback. For example, a source with both imaDai set and a
     * clip in its metadata gets the IMA DAI builder, and the clip is not used. Every ad builder
     * checks adViewProvider with Assertions.checkNotNull.
     */
    public static ExoDoris createPlayer(
            Context context,
            SourceProperties props,
            String userAgent,
            int loadBufferMs,
            long forwardIncrement,
            long rewindIncrement,
            List<Plugin> plugins,
            SurfaceView surfaceView,
            SurfaceView secondarySurfaceView,
            DefaultTrackSelector.Parameters.Builder parametersBuilder,
            AdViewProvider adViewProvider) {
        ExoDorisBuilder builder;
        if (props.source.yossai != null) {
            // Ad UI labels come from the translation map, and a missing key is passed on as null.
            builder =
                    new ExoDorisYoSsaiBuilder(context)
                            .setAdViewProvider(Assertions.checkNotNull(adViewProvider))
                            .setAdLabels(
                                    new YoSsaiAdLabels(
                                            props.translation.map.get("learnMore"),
                                            props.translation.map.get("adsCountdownAd"),
                                            props.translation.map.get("adsCountdownOf"),
                                            props.translation.map.get("skipAdIn"),
                                            props.translation.map.get("skipAd")));
        } else if (props.source.imaDai != null) {
            builder = new ExoDorisImaDaiBuilder(context).setAdViewProvider(Assertions.checkNotNull(adViewProvider));
        } else if (props.hasImaCsaiMidRoll()) {
            // Live mid-roll ads are drawn on the secondary surface, so that surface must exist
            // when this branch is taken.
            builder =
                    new ExoDorisImaCsaiLiveBuilder(context)
                            .setLiveAdSurfaceView(secondarySurfaceView)
                            .setAdViewProvider(Assertions.checkNotNull(adViewProvider));
        } else if (props.hasImaCsaiPreRoll()) {
            builder = new ExoDorisImaCsaiBuilder(context).setAdViewProvider(Assertions.checkNotNull(adViewProvider));
        } else if (props.metadata.hasClip) {
            // Clip insertion also uses the secondary surface for clips.
            builder = new ExoDorisClipInsertionBuilder(context).setClipSurfaceView(secondarySurfaceView);
        } else {
            builder = new ExoDorisBuilder(context);
        }
        // Autoplay is off when the source is to be resumed, so playback waits rather than starting
        // at once.
        return builder.setPlayWhenReady(!props.hasToResume())
                .setUserAgent(userAgent)
                .setLoadBufferMs(loadBufferMs)
                .setForwardIncrementMs(forwardIncrement)
                .setRewindIncrementMs(rewindIncrement)
                .setPlugins(plugins)
                .setSurfaceView(surfaceView)
                .setParamsBuilder(parametersBuilder)
                .setPlaybackQuality(props.source.playbackQuality)
                .setTracksPolicy(props.source.tracksPolicy)
                .build();
    }

    /**
     * Returns null when there is no context or track preferences are turned off. The builder is
     * created before the enabled check, so it is thrown away in that case.
     */
    private static DefaultTrackSelector.Parameters.Builder getParametersBuilder(Context context) {
        if (context == null) {
            return null;
        }
        DefaultTrackSelector.Parameters.Builder parametersBuilder = new DefaultTrackSelector.Parameters.Builder(context);
        TrackPreferenceStorage storage = TrackPreferenceStorage.getInstance(context);
        if (!storage.isEnabled()) {
            return null;
        }
        if (storage.isNoSubtitlePreferred()) {
            // Disabling text tracks with the default selection flag keeps subtitles from being
            // chosen automatically.
            parametersBuilder.setDisabledTextTrackSelectionFlags(C.SELECTION_FLAG_DEFAULT);
        } else {
            // When no "no subtitles" preference is set, the stored subtitle language becomes the
            // preferred text language.
            parametersBuilder.setPreferredTextLanguage(storage.getPreferredSubtitleLanguage());
        }
        return parametersBuilder;
    }
}
