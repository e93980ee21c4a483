package com.alletec.doris.internal.preview;

import android.graphics.Bitmap;

import androidx.annotation.Nullable;

/**
 * Thumbnails for seeking, looked up by position.
 */
public interface PreviewProvider {

    /**
     * The image for the position, or null while none is loaded for it.
     */
    @Nullable
    Bitmap getImage(long timeMs);

    /**
     * Drops the loaded images, after which getImage returns null.
     */
    void close();
}
