package com.alletec.doris.source;

import android.content.Context;
import android.util.Base64;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.endeavor.ExoConfig;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager;
import androidx.media3.exoplayer.drm.DrmSessionManager;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.drm.DummyExoMediaDrm;
import androidx.media3.exoplayer.drm.ExoMediaDrm;
import androidx.media3.exoplayer.drm.FrameworkMediaDrm;
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback;
import androidx.media3.exoplayer.drm.UnsupportedDrmException;

import java.util.Map;
import java.util.UUID;

/**
 * DRM sessions for the media items' DRM configurations, with the license callback that the
 * key-id readers update. An offline license (a Base64 key set id) plays downloaded content
 * without a license request.
 */
@UnstableApi
public class DorisDrmSessionManagerProvider implements DrmSessionManagerProvider {

    @Nullable
    private final Context context;
    /**
     * Only read when a manager is built, so a change does not reach a manager already cached for
     * the same configuration.
     */
    @Nullable
    private String offlineLicense;
    @Nullable
    private HttpMediaDrmCallback drmCallback;
    @Nullable
    private MediaItem.DrmConfiguration drmConfiguration;
    @Nullable
    private DrmSessionManager drmSessionManager;

    public DorisDrmSessionManagerProvider(@Nullable Context context) {
        this.context = context;
    }

    public void setOfflineLicense(@Nullable String offlineLicense) {
        this.offlineLicense = offlineLicense;
    }

    @Override
    public DrmSessionManager get(MediaItem mediaItem) {
        // Items without a local configuration or DRM configuration get DRM_UNSUPPORTED.
        MediaItem.DrmConfiguration drm = mediaItem.localConfiguration == null ? null : mediaItem.localConfiguration.drmConfiguration;
        // One session manager per DRM configuration, as media3's own provider keeps, so the key-id
        // readers set their header on the callback of the session that plays.
        if (drm != null && drm.equals(drmConfiguration)) return drmSessionManager;
        drmConfiguration = drm;
        // Cleared first, so getDrmCallback() is null after a clear item.
        drmCallback = null;
        if (drm == null) return DrmSessionManager.DRM_UNSUPPORTED;
        // forceDefaultLicenseUri makes this URI win over one named by the content.
        drmCallback = new HttpMediaDrmCallback(drm.licenseUri == null ? null : drm.licenseUri.toString(),
                drm.forceDefaultLicenseUri, new DefaultHttpDataSource.Factory());
        // The configured headers go on first. The key-id readers later add their header to this
        // same callback.
        for (Map.Entry<String, String> header : drm.licenseRequestHeaders.entrySet()) {
            drmCallback.setKeyRequestProperty(header.getKey(), header.getValue());
        }
        DefaultDrmSessionManager manager = new DefaultDrmSessionManager.Builder()
                .setUuidAndExoMediaDrmProvider(drm.scheme, DorisDrmSessionManagerProvider::acquireMediaDrm)
                .setMultiSession(drm.multiSession)
                .setPlayClearSamplesWithoutKeys(drm.playClearContentWithoutKey)
                .build(drmCallback);
        // The offline license wins over the configuration's key set id. Bad Base64 makes
        // Base64.decode throw IllegalArgumentException.
        byte[] keySetId = offlineLicense != null ? Base64.decode(offlineLicense, Base64.DEFAULT) : drm.getKeySetId();
        // Playback mode with a key set id uses the stored keys instead of requesting a license.
        if (keySetId != null) manager.setMode(DefaultDrmSessionManager.MODE_PLAYBACK, keySetId);
        drmSessionManager = manager;
        return manager;
    }

    /**
     * The platform's DRM, at the Widevine security level set in {@link ExoConfig} (L3 after a
     * security level error), if any.
     */
    private static ExoMediaDrm acquireMediaDrm(UUID uuid) {
        try {
            FrameworkMediaDrm mediaDrm = FrameworkMediaDrm.newInstance(uuid);
            String level = ExoConfig.getInstance().getWidevineSecurityLevel();
            // The security level applies to Widevine only. Other schemes ignore the setting.
            if (level != null && C.WIDEVINE_UUID.equals(uuid)) mediaDrm.setPropertyString("securityLevel", level);
            return mediaDrm;
        } catch (UnsupportedDrmException e) {
            // An unsupported scheme gets a DummyExoMediaDrm instead of an exception out of the
            // provider.
            return new DummyExoMediaDrm();
        }
    }

    /**
     * The license callback of the last {@link #get(MediaItem)}, or null.
     */
    @Nullable
    public HttpMediaDrmCallback getDrmCallback() {
        return drmCallback;
    }
}
