/*
 * Gathers key ids from the loaded HLS media playlists and writes them into a license request
 * header. setup must come first with the tracker and callback; until then playlist changes do
 * nothing. On each change, every media playlist of the multivariant playlist that has a snapshot
 * is scanned, both its playlist-level protection schemes and each segment's DRM data. The static
 * helpers are also used by the DASH parser and the multi-key track handler.
 */
package com.alletec.doris.source;

import android.net.Uri;

import androidx.annotation.Nullable;
import androidx.media3.common.DrmInitData;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback;
import androidx.media3.exoplayer.hls.playlist.HlsMediaPlaylist;
import androidx.media3.exoplayer.hls.playlist.HlsMultivariantPlaylist;
import androidx.media3.exoplayer.hls.playlist.HlsPlaylistTracker;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;
import androidx.media3.extractor.mp4.PsshAtomUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Reads the key ids of the HLS playlists' keys as they load, and hands them to the license
 * callback, so that one license request asks for every key.
 */
@UnstableApi
public class KidHlsEventListener implements HlsPlaylistTracker.PlaylistEventListener {

    /**
     * The license request header that lists the key ids, as hex, comma-separated.
     */
    public static final String KEY_IDS_HEADER = "X-Key-Ids";

    @Nullable
    private HlsPlaylistTracker tracker;
    @Nullable
    private HttpMediaDrmCallback drmCallback;
    /**
     * Grows across playlist changes, so ids from earlier refreshes remain; only setup clears it.
     */
    private final Set<UUID> keyIds = new LinkedHashSet<>();

    public void setup(HlsPlaylistTracker tracker, HttpMediaDrmCallback drmCallback) {
        this.tracker = tracker;
        this.drmCallback = drmCallback;
        keyIds.clear();
    }

    @Override
    public void onPlaylistChanged() {
        HlsMultivariantPlaylist multivariant = tracker == null ? null : tracker.getMultivariantPlaylist();
        if (multivariant == null || drmCallback == null) return;
        for (Uri url : multivariant.mediaPlaylistUrls) {
            HlsMediaPlaylist playlist = tracker.getPlaylistSnapshot(url, false);
            // Playlists with no snapshot yet are skipped until a later change.
            if (playlist == null) continue;
            addKeyIds(playlist.protectionSchemes, keyIds);
            for (HlsMediaPlaylist.Segment segment : playlist.segments) addKeyIds(segment.drmInitData, keyIds);
        }
        setKeyIds(drmCallback, keyIds);
    }

    @Override
    public boolean onPlaylistError(Uri url, LoadErrorHandlingPolicy.LoadErrorInfo loadErrorInfo, boolean forceRetry) {
        // Errors are not handled here.
        return false;
    }

    public static void addKeyIds(@Nullable DrmInitData drmInitData, Set<UUID> keyIds) {
        // Null DRM data adds nothing; otherwise each scheme's data is read in turn.
        for (int i = 0; drmInitData != null && i < drmInitData.schemeDataCount; i++) addKeyIds(drmInitData.get(i), keyIds);
    }

    static void addKeyIds(DrmInitData.SchemeData schemeData, Set<UUID> keyIds) {
        // Key ids come from the PSSH box in the scheme data; data that is not a parsable PSSH, or
        // a version 0 box without key ids, adds nothing.
        PsshAtomUtil.PsshAtom pssh = schemeData.data == null ? null : PsshAtomUtil.parsePsshAtom(schemeData.data);
        if (pssh != null && pssh.keyIds != null) Collections.addAll(keyIds, pssh.keyIds);
    }

    static void setKeyIds(HttpMediaDrmCallback drmCallback, Collection<UUID> keyIds) {
        // An empty set leaves any earlier header in place.
        if (keyIds.isEmpty()) return;
        StringBuilder hex = new StringBuilder();
        // Each UUID loses its dashes, e.g. 12345678-9abc-def0-1234-56789abcdef0 becomes
        // 123456789abcdef0123456789abcdef0, and ids are joined by commas.
        for (UUID keyId : keyIds) hex.append(hex.length() > 0 ? "," : "").append(keyId.toString().replace("-", ""));
        drmCallback.setKeyRequestProperty(KEY_IDS_HEADER, hex.toString());
    }
}
