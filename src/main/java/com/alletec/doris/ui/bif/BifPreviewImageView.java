package com.alletec.doris.ui.bif;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Thumbnail shown over the seek bar while scrubbing, taken from the stream's BIF file.
 */
public class BifPreviewImageView extends ImageView {

    public BifPreviewImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Replaces the shown thumbnail with the bitmap as given. No scaling or caching happens here.
     */
    public void showBif(Bitmap bitmap) {
        setImageBitmap(bitmap);
    }
}
