package com.alletec.doris;

import android.view.View;

/**
 * What the app tells the player's Mux analytics about the view that shows the video.
 */
public interface DorisPlayerMuxIntegration {

    /**
     * The view passed on to the Mux SDK as the player view.
     */
    void setVideoSurfaceView(View videoSurfaceView);

    /**
     * An orientation value, passed on to Mux as an orientation change.
     */
    void setDeviceOrientation(int deviceOrientation);
}
