/*
 * Holds what an IMA DAI stream request needs. The stream's identifiers, auth token and language
 * are fixed once built, while the fallback URI, the ad tag parameters and their validity window
 * can be changed on the same instance during playback. ImaDaiPropertiesBuilder fills the
 * package-private constructor, and isVod tells the two stream kinds apart only by whether the
 * asset key is null.
 */
package com.alletec.doris.entity;

import android.net.Uri;

import androidx.annotation.Nullable;

/**
 * An IMA DAI stream: a VOD stream (content source and video id) or a live stream (asset key).
 * The ad tag parameters and their validity window are replaced while playing.
 */
public class ImaDaiProperties implements Source.AdProperties {

    @Nullable
    private final String assetKey;
    @Nullable
    private final String contentSourceId;
    @Nullable
    private final String videoId;
    @Nullable
    private final String authToken;
    @Nullable
    private final String language;
    @Nullable
    private String apiKey;
    @Nullable
    private Uri fallbackUri;
    @Nullable
    private AdTagParameters adTagParameters;
    /**
     * Window in which adTagParameters apply; both bounds stay 0 when the builder never sets them.
     */
    private long adTagParametersValidFrom;
    private long adTagParametersValidUntil;

    ImaDaiProperties(@Nullable String assetKey, @Nullable String contentSourceId, @Nullable String videoId, @Nullable String authToken,
                     @Nullable String language, @Nullable AdTagParameters adTagParameters, long validFrom, long validUntil) {
        this.assetKey = assetKey;
        this.contentSourceId = contentSourceId;
        this.videoId = videoId;
        this.authToken = authToken;
        this.language = language;
        this.adTagParameters = adTagParameters;
        this.adTagParametersValidFrom = validFrom;
        this.adTagParametersValidUntil = validUntil;
    }

    /**
     * VOD when there is no asset key, which only live streams have.
     */
    public boolean isVod() {
        // An instance with no asset key counts as VOD even when its content source id and video id
        // are null too.
        return assetKey == null;
    }

    @Nullable
    public String getAssetKey() {
        return assetKey;
    }

    @Nullable
    public String getContentSourceId() {
        return contentSourceId;
    }

    @Nullable
    public String getVideoId() {
        return videoId;
    }

    @Nullable
    public String getAuthToken() {
        return authToken;
    }

    @Nullable
    public String getLanguage() {
        return language;
    }

    @Nullable
    public String getApiKey() {
        return apiKey;
    }

    @Nullable
    public Uri getFallbackUri() {
        return fallbackUri;
    }

    /**
     * The stream played without DAI when IMA fails.
     */
    public void setFallbackUri(@Nullable Uri fallbackUri) {
        // SourceBuilder.build fills this with the source's own stream URI only while it is still
        // null, so a value set here first is kept.
        this.fallbackUri = fallbackUri;
    }

    @Nullable
    public AdTagParameters getAdTagParameters() {
        return adTagParameters;
    }

    /**
     * Replacing the parameters leaves the validity window as it was; that window has its own
     * setters.
     */
    public void setAdTagParameters(@Nullable AdTagParameters adTagParameters) {
        this.adTagParameters = adTagParameters;
    }

    public long getAdTagParametersValidFrom() {
        return adTagParametersValidFrom;
    }

    public void setAdTagParametersValidFrom(long adTagParametersValidFrom) {
        this.adTagParametersValidFrom = adTagParametersValidFrom;
    }

    public long getAdTagParametersValidUntil() {
        return adTagParametersValidUntil;
    }

    public void setAdTagParametersValidUntil(long adTagParametersValidUntil) {
        this.adTagParametersValidUntil = adTagParametersValidUntil;
    }
}
