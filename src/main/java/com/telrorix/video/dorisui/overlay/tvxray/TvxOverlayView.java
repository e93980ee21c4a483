package com.telrorix.video.dorisui.overlay.tvxray;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.alletec.doris.custom.ui.view.overlay.base.IOverlayContentView;

/**
 * Overlay content that holds the TV X-Ray view; the TVX manager fills it once playback starts.
 */
public class TvxOverlayView extends FrameLayout implements IOverlayContentView {
    public TvxOverlayView(Context context) {
        super(context);
    }

    public FrameLayout getTvxView() {
        // This view is itself the container that the TV X-Ray content is added to.
        return this;
    }

    @Override
    public View getAsView() {
        return this;
    }

    @Override
    public void onShow() {
    }

    @Override
    public void onHide() {
    }
}
