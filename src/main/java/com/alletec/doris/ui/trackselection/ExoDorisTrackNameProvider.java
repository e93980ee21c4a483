package com.alletec.doris.ui.trackselection;

import android.content.res.Resources;

import androidx.media3.ui.DefaultTrackNameProvider;

/**
 * Names a track from its format, the way media3's controls do.
 */
public class ExoDorisTrackNameProvider extends DefaultTrackNameProvider {

    /**
     * These resources supply the wording and language of the generated track names.
     */
    public ExoDorisTrackNameProvider(Resources resources) {
        super(resources);
    }
}
