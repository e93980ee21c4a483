package com.alletec.doris.entity;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.util.Objects;

/**
 * Client-side IMA ads: a pre-roll (or VMAP) ad tag, and for live a mid-roll ad tag with the slate
 * shown around it.
 */
public class ImaCsaiProperties implements Source.AdProperties {

    @Nullable
    public final Uri preRollAdTagUri;
    @Nullable
    public final Uri midRollAdTagUri;
    @Nullable
    public final Uri midRollSlateUri;

    private ImaCsaiProperties(@Nullable Uri preRollAdTagUri, @Nullable Uri midRollAdTagUri, @Nullable Uri midRollSlateUri) {
        this.preRollAdTagUri = preRollAdTagUri;
        this.midRollAdTagUri = midRollAdTagUri;
        this.midRollSlateUri = midRollSlateUri;
    }

    /**
     * A pre-roll ad tag only; an empty or null URL gives properties without ads.
     */
    public static ImaCsaiProperties from(@Nullable String adTagUrl) {
        // TextUtils.isEmpty treats null and "" alike, so both leave the pre-roll unset.
        return from(TextUtils.isEmpty(adTagUrl) ? null : Uri.parse(adTagUrl), null, null);
    }

    public static ImaCsaiProperties from(@Nullable Uri preRollAdTagUri, @Nullable Uri midRollAdTagUri, @Nullable Uri midRollSlateUri) {
        return new ImaCsaiProperties(preRollAdTagUri, midRollAdTagUri, midRollSlateUri);
    }

    /**
     * Null when no ad tag is set, this otherwise.
     */
    @Nullable
    public ImaCsaiProperties normalize() {
        // A slate URI with no ad tag still gives null, so only the pre-roll and mid-roll tags
        // decide.
        return preRollAdTagUri == null && midRollAdTagUri == null ? null : this;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        // instanceof is also false for null, so equals(null) is false.
        if (!(o instanceof ImaCsaiProperties)) return false;
        ImaCsaiProperties p = (ImaCsaiProperties) o;
        return Objects.equals(preRollAdTagUri, p.preRollAdTagUri) && Objects.equals(midRollAdTagUri, p.midRollAdTagUri)
                && Objects.equals(midRollSlateUri, p.midRollSlateUri);
    }

    /**
     * Hashes the same three fields that equals compares, so equal properties hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hash(preRollAdTagUri, midRollAdTagUri, midRollSlateUri);
    }
}
