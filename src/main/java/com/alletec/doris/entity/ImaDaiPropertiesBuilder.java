/*
 * Collects the fields of an ImaDaiProperties through chained setters and passes all of them to its
 * constructor in build. Fields never set stay null, and the two validity bounds stay 0.
 */
package com.alletec.doris.entity;

public class ImaDaiPropertiesBuilder {

    private String assetKey;
    private String contentSourceId;
    private String videoId;
    private String authToken;
    private String language;
    private AdTagParameters adTagParameters;
    private long adTagParametersValidFrom;
    private long adTagParametersValidUntil;

    /**
     * Setting an asset key makes the built properties live, since isVod only checks this for null.
     */
    public ImaDaiPropertiesBuilder setAssetKey(String assetKey) {
        this.assetKey = assetKey;
        return this;
    }

    public ImaDaiPropertiesBuilder setContentSourceId(String contentSourceId) {
        this.contentSourceId = contentSourceId;
        return this;
    }

    public ImaDaiPropertiesBuilder setVideoId(String videoId) {
        this.videoId = videoId;
        return this;
    }

    public ImaDaiPropertiesBuilder setAuthToken(String authToken) {
        this.authToken = authToken;
        return this;
    }

    public ImaDaiPropertiesBuilder setLanguage(String language) {
        this.language = language;
        return this;
    }

    public ImaDaiPropertiesBuilder setAdTagParameters(AdTagParameters adTagParameters) {
        this.adTagParameters = adTagParameters;
        return this;
    }

    public ImaDaiPropertiesBuilder setAdTagParametersValidFrom(long adTagParametersValidFrom) {
        this.adTagParametersValidFrom = adTagParametersValidFrom;
        return this;
    }

    public ImaDaiPropertiesBuilder setAdTagParametersValidUntil(long adTagParametersValidUntil) {
        this.adTagParametersValidUntil = adTagParametersValidUntil;
        return this;
    }

    /**
     * Each call makes a new instance from the current fields, so one builder can build several,
     * all holding the same AdTagParameters object.
     */
    public ImaDaiProperties build() {
        return new ImaDaiProperties(assetKey, contentSourceId, videoId, authToken, language, adTagParameters,
                adTagParametersValidFrom, adTagParametersValidUntil);
    }
}
