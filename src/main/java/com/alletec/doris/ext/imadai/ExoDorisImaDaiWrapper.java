/*
 * Connects the IMA dynamic ad insertion SDK to the ExoDoris player. The constructor builds the SDK
 * settings, a display container around a VideoStreamPlayer adapter, and an ads loader.
 * requestAndPlayAds stores the source and sends a VOD or live stream request. When the SDK answers
 * through loadUrl, the stitched URL is loaded into the player. Player seeks pass through a
 * callback that can jump back to an unplayed ad break and return to the target afterwards. If the
 * ad tag parameters do not cover the target, that callback caches the target and asks the listener
 * for new parameters, which replaceAdTagParameters applies before redoing the seek.
 */
package com.alletec.doris.ext.imadai;

import android.content.Context;
import android.net.Uri;
import android.view.ViewGroup;

import androidx.media3.common.C;
import androidx.media3.common.Timeline;
import androidx.media3.common.util.Log;

import com.alletec.doris.ExoDorisLibraryInfo;
import com.alletec.doris.entity.AdTagParameters;
import com.alletec.doris.entity.ImaDaiProperties;
import com.alletec.doris.entity.Source;
import com.alletec.doris.entity.SourceBuilder;
import com.alletec.doris.ext.imadai.entity.AdInfo;
import com.alletec.doris.ext.imadai.entity.ImaLanguage;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.CuePoint;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.ads.interactivemedia.v3.api.StreamDisplayContainer;
import com.google.ads.interactivemedia.v3.api.StreamManager;
import com.google.ads.interactivemedia.v3.api.StreamRequest;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.google.ads.interactivemedia.v3.api.player.VideoStreamPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Serves as the ad event, ad error and stream-loaded listener. It is registered on the ads loader
 * in requestAndPlayAds and on the stream manager in onAdsManagerLoaded.
 */
public class ExoDorisImaDaiWrapper implements AdEvent.AdEventListener, AdErrorEvent.AdErrorListener,
        AdsLoader.AdsLoadedListener {

    private static final String TAG = "ExoDorisImaDaiWrapper";

    private ExoDorisImaDaiPlayer videoPlayer;
    private final ViewGroup adUiContainer;
    private final Context context;
    private StreamDisplayContainer displayContainer;
    private final ImaSdkFactory sdkFactory;
    private StreamManager streamManager;
    private AdsLoader adsLoader;
    /**
     * The SDK fills this list through addCallback and removeCallback, and onUserTextReceived
     * forwards text to each entry.
     */
    private final List<VideoStreamPlayer.VideoStreamPlayerCallback> playerCallbacks;

    private Source source;
    /**
     * Passed to videoPlayer.load when the SDK supplies the stream URL. It is true until
     * requestAndPlayAds overwrites it.
     */
    private boolean resetPosition;
    /**
     * Zero means no return seek is pending. It is set when a seek skips past the end of an
     * unplayed break and is consumed in onAdBreakEnded.
     */
    private long snapBackTimeMs;
    /**
     * C.TIME_UNSET means no seek is waiting for fresh ad tag parameters.
     */
    private long pendingSeekPositionMs;

    private final ExoDorisImaDaiListener adEventListener;

    public ExoDorisImaDaiWrapper(Context context,
                                 ExoDorisImaDaiPlayer videoPlayer,
                                 ViewGroup adUiContainer,
                                 ImaLanguage language) {
        this.videoPlayer = videoPlayer;
        this.context = context;
        this.adUiContainer = adUiContainer;
        // Ad events and errors go to this listener, which is built from the player's ad handler.
        adEventListener = new ExoDorisImaDaiListener(videoPlayer.getAdHandler());
        sdkFactory = ImaSdkFactory.getInstance();
        playerCallbacks = new ArrayList<>();
        snapBackTimeMs = 0;
        pendingSeekPositionMs = C.TIME_UNSET;
        resetPosition = true;

        // Uses sdkFactory, adUiContainer and context, so it must run after they are assigned
        // above.
        createAdsLoader(language);
    }

    private void createAdsLoader(ImaLanguage language) {
        ImaSdkSettings settings = sdkFactory.createImaSdkSettings();
        settings.setPlayerType("ExoDoris");
        settings.setPlayerVersion(new ExoDorisLibraryInfo().getVersion());
        if (language != null) {
            // A null language leaves the SDK's default language in place.
            settings.setLanguage(language.getIsoCode());
        }

        VideoStreamPlayer player = createVideoStreamPlayer();
        // The SDK drives loading, pausing and seeking through the adapter wrapped here.
        displayContainer = ImaSdkFactory.createStreamDisplayContainer(adUiContainer, player);
        // add seek listener
        videoPlayer.setExoDorisImaPlayerCallback(new ExoDorisImaDaiPlayerCallback() {
            @Override
            public void onUserTextReceived(String userText) {
                for (VideoStreamPlayer.VideoStreamPlayerCallback callback : playerCallbacks) {
                    callback.onUserTextReceived(userText);
                }
            }

            @Override
            public void onSeek(int windowIndex, long positionMs) {
                // videoPlayer is null after release, so late seeks are ignored.
                if (videoPlayer == null) return;

                // Only DAI sources check parameter validity. The seek still goes ahead either way,
                // and the cached target lets replaceAdTagParameters seek there again once valid
                // parameters arrive.
                if (getImaDaiProperties() != null && !areAdTagParametersValidForSeek(positionMs)) {
                    // cache destination until valid ad tag parameters arrive
                    pendingSeekPositionMs = positionMs;
                    adEventListener.onRequireAdTagParameters(positionMs);
                } else {
                    // reset pending position
                    pendingSeekPositionMs = C.TIME_UNSET;
                }

                // The target may be replaced by the start of an ad break, see
                // calculateSeekPositionWithAds.
                videoPlayer.getExoPlayer().seekTo(windowIndex, calculateSeekPosition(positionMs));
            }

            private long calculateSeekPosition(long positionMs) {
                // Before the stream manager loads there are no cue points, so the position passes
                // through unchanged.
                return isStreamManagerLoaded() ? calculateSeekPositionWithAds(positionMs) : positionMs;
            }

            private boolean isStreamManagerLoaded() {
                return streamManager != null;
            }

            private long calculateSeekPositionWithAds(long positionMs) {
                // Example: an unplayed break runs 60000–90000 ms. A seek to 120000 stores 120000
                // as snapBackTimeMs and goes to 60000, and onAdBreakEnded later returns to 120000.
                // A seek to 70000 also goes to 60000 but stores nothing.
                CuePoint activeCuePoint = streamManager.getPreviousCuePointForStreamTimeMs(positionMs);
                if (isCuePointEligibleForDisplay(activeCuePoint)) {
                    if (isEligibleForSnapBack(activeCuePoint, positionMs)) {
                        // remember the original target to seek back to once the ad break ends
                        snapBackTimeMs = positionMs;
                    }
                    long snapBackMs = activeCuePoint.getStartTimeMs();
                    Log.i(TAG, "SnapBack to " + snapBackMs + " ms, origin " + positionMs + " ms.");
                    return snapBackMs;
                } else {
                    return positionMs;
                }
            }

            private boolean isCuePointEligibleForDisplay(CuePoint cuePoint) {
                // Breaks already played are not forced again, and a null result means no break
                // precedes the position.
                return cuePoint != null && !cuePoint.isPlayed();
            }

            private boolean isEligibleForSnapBack(CuePoint activeCuePoint, long positionMs) {
                // Strictly after the end, so landing exactly on the break's end stores no return
                // seek.
                return positionMs > activeCuePoint.getEndTimeMs();
            }
        });
        adsLoader = sdkFactory.createAdsLoader(context, settings, displayContainer);
    }

    /**
     * Checks whether the current ad tag parameters are valid for the given seek position.
     * @param positionMs new position to seek
     * @return whether ad tag parameters are valid
     */
    private boolean areAdTagParametersValidForSeek(long positionMs) {
        // Both callers check that the DAI properties are non-null first.
        ImaDaiProperties imaProperties = getImaDaiProperties();
        long adTagParametersValidFrom = imaProperties.getAdTagParametersValidFrom();
        long adTagParametersValidUntil = imaProperties.getAdTagParametersValidUntil();

        // Equal bounds, for example both zero, mean there is no validity window.
        if (adTagParametersValidFrom == adTagParametersValidUntil) {
            // constant stream has no valid limitation
            return true;
        }

        // With no timeline yet there is no window start to convert from, so the check passes.
        Timeline timeline = videoPlayer.getExoPlayer().getCurrentTimeline();
        if (timeline.isEmpty()) {
            // player not ready
            return true;
        }

        // convert to real epoch time
        long windowStartTimeMs =
                timeline.getWindow(videoPlayer.getExoPlayer().getCurrentMediaItemIndex(), new Timeline.Window()).windowStartTimeMs;
        // Example: window start 5000000 and position 30000 give 5030000, which is valid for the
        // range 5000000–5060000 because both ends are inclusive.
        long positionEpochMs = windowStartTimeMs + positionMs;

        return positionEpochMs >= imaProperties.getAdTagParametersValidFrom()
                && positionEpochMs <= imaProperties.getAdTagParametersValidUntil();
    }

    public void requestAndPlayAds(Source source, boolean resetPosition) {
        this.source = source;
        this.resetPosition = resetPosition;

        // Registered before the request so that onAdsManagerLoaded can capture the stream manager.
        adsLoader.addAdErrorListener(this);
        adsLoader.addAdsLoadedListener(this);

        StreamRequest streamRequest = buildStreamRequest();
        // A source without DAI properties yields no request, so nothing is loaded through this
        // path.
        if (streamRequest != null) {
            adsLoader.requestStream(streamRequest);
        }
    }

    private StreamRequest buildStreamRequest() {
        StreamRequest request;
        ImaDaiProperties daiSource = getImaDaiProperties();
        if (daiSource == null) return null;

        // VOD needs a content source id and a video id, while live needs only an asset key. Both
        // use the API key.
        if (daiSource.isVod()) {
            request =
                    sdkFactory.createVodStreamRequest(
                            daiSource.getContentSourceId(), daiSource.getVideoId(), daiSource.getApiKey());
        } else {
            request =
                    sdkFactory.createLiveStreamRequest(
                            daiSource.getAssetKey(), daiSource.getApiKey());
        }

        request.setAuthToken(daiSource.getAuthToken());
        // A DASH content type selects DASH, and every other type selects HLS.
        request.setFormat(
                source.getContentType() == C.CONTENT_TYPE_DASH
                        ? StreamRequest.StreamFormat.DASH
                        : StreamRequest.StreamFormat.HLS);

        if (daiSource.getAdTagParameters() != null) {
            request.setAdTagParameters(AdTagParametersHelper.toMap(daiSource.getAdTagParameters()));
        }
        return request;
    }

    private VideoStreamPlayer createVideoStreamPlayer() {
        return new VideoStreamPlayer() {
            @Override
            public void loadUrl(String url, List<HashMap<String, String>> subtitles) {
                // Copies the stored source with the SDK's stitched URL and no DAI properties, so
                // the loaded source does not carry the DAI settings again.
                Source sourceBeforeDai =
                        new SourceBuilder(source)
                                .setUrl(url)
                                .setImaDaiProperties(null)
                                .build();
                videoPlayer.load(sourceBeforeDai, resetPosition);
            }

            @Override
            public void pause() {
                videoPlayer.pause();
            }

            @Override
            public void resume() {
                videoPlayer.play();
            }

            @Override
            public void addCallback(VideoStreamPlayerCallback videoStreamPlayerCallback) {
                playerCallbacks.add(videoStreamPlayerCallback);
            }

            @Override
            public void removeCallback(VideoStreamPlayerCallback videoStreamPlayerCallback) {
                playerCallbacks.remove(videoStreamPlayerCallback);
            }

            @Override
            public void onAdBreakStarted() {
                Log.i(TAG, "Ad Break Started");
            }

            @Override
            public void onAdBreakEnded() {
                // Zero means no seek skipped past a break.
                if (snapBackTimeMs > 0) {
                    Log.i(TAG, "SnapBack finish, seek to " + snapBackTimeMs + " ms.");
                    videoPlayer.getExoPlayer().seekTo(snapBackTimeMs);
                }
                // Cleared at every break end so that a later break does not repeat the return
                // seek.
                snapBackTimeMs = 0;
                Log.i(TAG, "Ad Break Ended");
            }

            @Override
            public void onAdPeriodStarted() {
                Log.i(TAG, "Ad Period Started");
            }

            @Override
            public void onAdPeriodEnded() {
                Log.i(TAG, "Ad Period Ended");
            }

            @Override
            public void seek(long timeMs) {
                // Goes straight to ExoPlayer, without the snap-back and parameter checks done in
                // the seek callback above.
                videoPlayer.getExoPlayer().seekTo(timeMs);
            }

            @Override
            public VideoProgressUpdate getContentProgress() {
                // After release the SDK is told that progress is not ready yet.
                if (videoPlayer == null) return VideoProgressUpdate.VIDEO_TIME_NOT_READY;

                return new VideoProgressUpdate(
                        videoPlayer.getCurrentOffsetPositionMs(),
                        videoPlayer.getDuration()
                );
            }

            @Override
            public int getVolume() {
                // Always reports full volume.
                return 100;
            }
        };
    }

    /**
     * Null until requestAndPlayAds has stored a source, or when that source has no DAI properties.
     */
    private ImaDaiProperties getImaDaiProperties() {
        return source == null ? null : source.getImaDaiProperties();
    }

    /**
     * Builds parallel arrays of break start times and played flags at matching indexes. They are
     * empty while no stream manager exists.
     */
    private AdInfo getAdInfo() {
        List<CuePoint> cuePoints = getAllCuePoints();

        long[] cuePointStarts = new long[cuePoints.size()];
        boolean[] cuePointPlayed = new boolean[cuePoints.size()];
        for (int index = 0; index < cuePoints.size(); index++) {
            cuePointStarts[index] = cuePoints.get(index).getStartTimeMs();
            cuePointPlayed[index] = cuePoints.get(index).isPlayed();
        }

        return new AdInfo(cuePointStarts, cuePointPlayed);
    }

    private List<CuePoint> getAllCuePoints() {
        if (streamManager == null) return new ArrayList<>();

        return streamManager.getCuePoints();
    }

    /**
     * Replaces the ad tag parameters of the current stream and applies a pending seek once the
     * new parameters are valid for it.
     *
     * @param adTagParameters   the new {@link AdTagParameters} for replace
     * @param validFrom         epoch time from parameters are valid
     * @param validUntil        epoch time until parameters are valid
     */
    public void replaceAdTagParameters(AdTagParameters adTagParameters,
                                       long validFrom,
                                       long validUntil) {
        Log.i(TAG, "replaceAdTagParameters, from " + validFrom + " until " + validUntil);
        ImaDaiProperties imaProperties = getImaDaiProperties();
        // Before the stream manager loads, or after release, the call does nothing and the new
        // parameters are not even stored.
        if (streamManager == null || imaProperties == null || videoPlayer == null) {
            return;
        }

        // The stored window is updated first so that the check below uses the new bounds.
        imaProperties.setAdTagParameters(adTagParameters);
        imaProperties.setAdTagParametersValidFrom(validFrom);
        imaProperties.setAdTagParametersValidUntil(validUntil);

        // Sends the new parameters to the running stream.
        streamManager.replaceAdTagParameters(AdTagParametersHelper.toMap(adTagParameters));

        // This target was cached by the seek callback when the old parameters did not cover it.
        if (pendingSeekPositionMs != C.TIME_UNSET) {
            // check if position has been changed
            if (areAdTagParametersValidForSeek(pendingSeekPositionMs)) {
                // apply cached position and reset it to default value if success
                videoPlayer.getExoPlayer().seekTo(pendingSeekPositionMs);
                // Cleared only after a successful re-seek.
                pendingSeekPositionMs = C.TIME_UNSET;
            } else {
                // request ad tag parameters once more and wait new params
                Log.i(TAG, "replaceAdTagParameters again, pending positionMs " + pendingSeekPositionMs);
                // The target stays pending, so this cycle repeats until some parameters cover it.
                adEventListener.onRequireAdTagParameters(pendingSeekPositionMs);
            }
        }
    }

    @Override
    public void onAdError(AdErrorEvent event) {
        // The listener is notified even when no fallback exists.
        adEventListener.onAdError(event);
        Log.e(TAG, event.getError().getMessage());
        Uri fallbackUri = getImaDaiProperties() == null ? null : getImaDaiProperties().getFallbackUri();
        if (fallbackUri == null || videoPlayer == null) {
            return;
        }

        Log.i(TAG, "Playing fallback Url - " + fallbackUri);
        // Same copy approach as loadUrl, but with the fallback URI, and the position is always
        // reset.
        Source sourceBeforeDai =
                new SourceBuilder(source)
                        .setUri(fallbackUri)
                        .setImaDaiProperties(null)
                        .build();
        videoPlayer.load(sourceBeforeDai, true);
    }

    @Override
    public void onAdEvent(AdEvent event) {
        // Cue points are gathered only when they change. All other events carry null ad info.
        AdInfo adInfo = event.getType() == AdEvent.AdEventType.CUEPOINTS_CHANGED ? getAdInfo() : null;
        adEventListener.onAdEvent(event, adInfo);

        // Progress events are forwarded but not logged.
        if (event.getType() == AdEvent.AdEventType.AD_PROGRESS) return;

        Log.i(TAG, "Ad Event: " + event.getType());
    }

    @Override
    public void onAdsManagerLoaded(AdsManagerLoadedEvent event) {
        // The seek snap-back and replaceAdTagParameters both depend on this field being set.
        streamManager = event.getStreamManager();
        if (streamManager != null) {
            streamManager.addAdEventListener(this);
            streamManager.addAdErrorListener(this);
            // Listeners are attached before init so that this wrapper receives the stream's
            // events.
            streamManager.init();
        }

        // Passed on even when it is null.
        adEventListener.setStreamManager(streamManager);
    }

    /**
     * Releases all resources used by the stream manager and ads loader. Call this when you are done
     * with the playback stream.
     */
    public void release() {
        // The listener is released first, then the stream manager and ads loader.
        adEventListener.release();
        if (streamManager != null) {
            streamManager.destroy();
            streamManager = null;
        }
        // A null player makes onSeek, getContentProgress, replaceAdTagParameters and onAdError
        // return early.
        videoPlayer = null;
        if (adsLoader != null) {
            adsLoader.release();
            adsLoader = null;
        }
    }
}
