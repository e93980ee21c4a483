/*
 * Extends the DASH parser to gather key ids while an MPD is parsed. parse clears the set and runs
 * the base parser, which calls parseContentProtection for each protection element; those matching
 * the scheme add the key ids from their PSSH data. After parsing, the ids are written as a header
 * on the license callback.
 */
package com.alletec.doris.source;

import android.util.Pair;

import androidx.media3.common.DrmInitData;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.exoplayer.dash.manifest.DashManifest;
import androidx.media3.exoplayer.dash.manifest.DashManifestParser;
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Parses an MPD and hands the key ids of its content protections, for the given DRM scheme, to
 * the license callback, so that one license request asks for every key.
 */
@UnstableApi
public class DrmDashManifestParser extends DashManifestParser {

    private final UUID drmScheme;
    private final HttpMediaDrmCallback drmCallback;
    /**
     * Keeps first-seen order and drops ids repeated across representations.
     */
    private final Set<UUID> keyIds = new LinkedHashSet<>();

    public DrmDashManifestParser(UUID drmScheme, HttpMediaDrmCallback drmCallback) {
        this.drmScheme = drmScheme;
        this.drmCallback = drmCallback;
    }

    @Override
    public DashManifest parse(android.net.Uri uri, InputStream inputStream) throws IOException {
        // Cleared per parse, so a refreshed manifest lists only its own keys.
        keyIds.clear();
        DashManifest manifest = super.parse(uri, inputStream);
        KidHlsEventListener.setKeyIds(drmCallback, keyIds);
        return manifest;
    }

    @Override
    protected Pair<String, DrmInitData.SchemeData> parseContentProtection(XmlPullParser xpp)
            throws XmlPullParserException, IOException {
        Pair<String, DrmInitData.SchemeData> protection = super.parseContentProtection(xpp);
        // Protections without scheme data, or for another DRM system, add nothing.
        if (protection.second != null && protection.second.matches(drmScheme)) {
            KidHlsEventListener.addKeyIds(protection.second, keyIds);
        }
        return protection;
    }
}
