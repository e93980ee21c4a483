package com.alletec.doris.entity;

import android.net.Uri;

import androidx.annotation.Nullable;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Server-side ads by Velnodex: the session type and the parameters added to the manifest URL.
 */
public class YoSsaiProperties implements Source.AdProperties {

    /**
     * Named as the Velnodex session's playback modes.
     */
    public enum YoVideoType {VOD, LIVE, DVRLIVE}

    private final YoVideoType yoVideoType;
    /**
     * Insertion-ordered, so appendAdManifestParams adds the parameters in the order they were
     * added.
     */
    private final Map<String, String> adManifestParams;
    /**
     * The Builder always sets false.
     */
    private final boolean useProxiedInitialisation;

    private YoSsaiProperties(YoVideoType yoVideoType, Map<String, String> adManifestParams, boolean useProxiedInitialisation) {
        this.yoVideoType = yoVideoType;
        this.adManifestParams = adManifestParams;
        this.useProxiedInitialisation = useProxiedInitialisation;
    }

    public YoVideoType getYoVideoType() {
        return yoVideoType;
    }

    public boolean isUseProxiedInitialisation() {
        return useProxiedInitialisation;
    }

    /**
     * Adds the ad manifest parameters to the query of the URL, in the order they were added.
     */
    public String appendAdManifestParams(String url) {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (Map.Entry<String, String> param : adManifestParams.entrySet()) {
            // appendQueryParameter encodes the key and value and keeps the URL's query: "a?x=1"
            // with k=v gives "a?x=1&k=v", and a key already in the URL ends up there twice.
            builder.appendQueryParameter(param.getKey(), param.getValue());
        }
        return builder.build().toString();
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (!(o instanceof YoSsaiProperties)) return false;
        YoSsaiProperties p = (YoSsaiProperties) o;
        // Map.equals compares content only, so the same parameters in another order are equal.
        return yoVideoType == p.yoVideoType && useProxiedInitialisation == p.useProxiedInitialisation
                && adManifestParams.equals(p.adManifestParams);
    }

    @Override
    public int hashCode() {
        return Objects.hash(yoVideoType, adManifestParams, useProxiedInitialisation);
    }

    public static class Builder {
        private YoVideoType yoVideoType;
        private final Map<String, String> adManifestParams = new LinkedHashMap<>();

        public Builder setYoVideoType(YoVideoType yoVideoType) {
            this.yoVideoType = yoVideoType;
            return this;
        }

        public Builder addAdManifestParam(String key, String value) {
            // A null key or value is skipped silently; a key added again takes the new value but
            // keeps its first position.
            if (key != null && value != null) adManifestParams.put(key, value);
            return this;
        }

        /**
         * Null when no video type was set, that is when no Velnodex ad unit was found.
         */
        @Nullable
        public YoSsaiProperties build() {
            // The map is copied, so parameters added to the builder later don't reach the built
            // properties.
            return yoVideoType == null ? null : new YoSsaiProperties(yoVideoType, new LinkedHashMap<>(adManifestParams), false);
        }
    }
}
