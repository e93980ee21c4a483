package com.alletec.doris.datasaver;

import android.content.Context;
import android.net.ConnectivityManager;

public final class DataSaverUtils {

    private DataSaverUtils() {
    }

    /**
     * True when video should be capped to save data: always for LOW, on a metered network for
     * AUTO, never for HIGH or no choice.
     */
    public static boolean shouldCapBandwidth(Context context, PlaybackQuality playbackQuality) {
        if (playbackQuality == PlaybackQuality.LOW) return true;
        // Covers HIGH and null alike, since neither equals AUTO.
        if (playbackQuality != PlaybackQuality.AUTO) return false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no ConnectivityManager the network counts as unmetered, so nothing is capped.
        return cm != null && cm.isActiveNetworkMetered();
    }
}
