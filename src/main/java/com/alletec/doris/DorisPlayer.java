/*
 * Declares the full player contract. It extends the playback commands of DorisPlayerInput with
 * listener registration and access to the underlying ExoPlayer and its track selector. It also
 * adds playback state and position queries, and loading or stopping a Source.
 */
package com.alletec.doris;

import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

import com.alletec.doris.entity.AdTagParameters;
import com.alletec.doris.entity.Source;

public interface DorisPlayer extends DorisPlayerInput {

    void setDorisListener(DorisPlayerOutput listener);

    DefaultTrackSelector getTrackSelector();

    void setTrackSelectionParameters(TrackSelectionParameters params);

    boolean isPlayingAd();

    Format getVideoFormat();

    int getPlaybackState();

    long getDuration();

    long getCurrentPosition();

    long getBufferedPosition();

    void addListener(Player.Listener listener);

    void removeListener(Player.Listener listener);

    ExoPlayer getExoPlayer();

    void load(Source source);

    void load(Source source, boolean replace);

    void stop();

    long getWindowStartTime();

    void removeAnalyticsListener(AnalyticsListener listener);

    void addAnalyticsListener(AnalyticsListener listener);

    /**
     * The default body does nothing, so implementations without ad tag replacement need not
     * override it and calls on them have no effect.
     */
    default void replaceAdTagParameters(AdTagParameters parameters, long startPosition, long forceSeekPosition) {
    }
}
