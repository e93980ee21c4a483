/* Stand-in for ExoConfig of the maker's media3 fork (not served), written from its callers. */
package androidx.media3.common.endeavor;

/** Player-wide settings, one instance per process. */
public final class ExoConfig {

    private static final ExoConfig INSTANCE = new ExoConfig();

    private volatile String widevineSecurityLevel;

    private ExoConfig() {
    }

    public static ExoConfig getInstance() {
        return INSTANCE;
    }

    /** The Widevine security level ("L1", "L3") that DRM sessions made from now on ask for. */
    public void setWidevineSecurityLevel(String widevineSecurityLevel) {
        this.widevineSecurityLevel = widevineSecurityLevel;
    }

    /** Null keeps the device's own level. */
    public String getWidevineSecurityLevel() {
        return widevineSecurityLevel;
    }

    /** False keeps the markers of ad groups already watched on the seekbar. */
    public boolean isHideMarkerForWatchedAd() {
        return false;
    }

    /** True reads DRM key ids from the DASH manifest and the HLS playlists, for multi-key content. */
    public boolean isObtainKeyIdsFromManifest() {
        return true;
    }
}
