/*
 * Declares the commands a caller issues to the player: transport control, seeking, speed, track
 * and quality choice, media session toggling, stats and preview image requests, and seek range
 * limits.
 */
package com.alletec.doris;

import android.graphics.Bitmap;

import androidx.media3.common.endeavor.LimitedSeekRange;

import com.alletec.doris.analytics.PlaybackStats;
import com.alletec.doris.datasaver.PlaybackQuality;
import com.alletec.doris.entity.Track;
import com.alletec.doris.entity.VideoType;

public interface DorisPlayerInput {

    void play();

    void pause();

    void release();

    void activateMediaSession();

    void deactivateMediaSession();

    void setResumePosition(long position);

    void seekForward();

    void seekBack();

    void seekTo(long positionMs);

    void seekBy(long positionMs);

    void setPlaybackSpeed(float speed);

    void seekToDefaultPosition();

    void selectTrack(Track track);

    PlaybackStats requestPlaybackStats();

    /**
     * @param preview timestamp (in ms)
     * @return image for preview seeking position.
     */
    Bitmap requestPreviewImage(long preview);

    void setStreamSessionId(String streamSessionId);

    VideoType getCurrentVideoType();

    void setPlaybackQuality(PlaybackQuality quality);

    void limitSeekRange(LimitedSeekRange seekRange);

    /**
     * Both live-ad hooks default to empty bodies, so implementations without live ad support need
     * no changes and ignore these calls.
     */
    default void startLiveAds(String startAdsGridUrl, long startTime, long seekForwardWindowInMS){}

    default void endLiveAds(String endAdsGridUrl, long endTime){}
}
