/*
 * Builds its children in code: a full-size cropped image with a title strip of up to two lines
 * over its bottom edge. showBif puts in a ready bitmap and hides the title. showAnnotation loads
 * the thumbnail by URL and shows the title only when it is not null.
 */
package com.alletec.doris.custom.ui.view.components.bottombar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.alletec.doris.custom.ui.entity.annotation.Annotation;

/**
 * Preview above the time bar: a frame of the stream at the scrub position, or an annotation's
 * image with its title.
 */
public class PreviewImageView extends FrameLayout {

    private final ImageView imageView;
    private final TextView titleView;

    public PreviewImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setBackgroundColor(0x99000000);
        titleView.setMaxLines(2);
        // Added after the image, so the FrameLayout draws the title strip on top of it.
        addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    public void showBif(Bitmap bitmap) {
        titleView.setVisibility(GONE);
        imageView.setImageBitmap(bitmap);
    }

    public void showAnnotation(Annotation annotation) {
        titleView.setText(annotation.getTitle());
        titleView.setVisibility(annotation.getTitle() == null ? GONE : VISIBLE);
        // Glide loads asynchronously and ties the request to the image view, so the picture can
        // appear after the title.
        Glide.with(imageView).load(annotation.getThumbnailUrl()).into(imageView);
    }
}
