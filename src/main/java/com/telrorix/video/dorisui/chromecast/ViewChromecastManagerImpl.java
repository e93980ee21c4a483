package com.telrorix.video.dorisui.chromecast;

import android.content.Context;

import com.alletec.doris.custom.ui.view.plugin.chromecast.ViewChromecastManager;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastStateListener;
import com.telrorix.connect.RNGoogleCastContext;

/**
 * The player UI's cast state: the app's cast state to begin with, then the shared cast context's
 * changes. Without a cast context (no Google Play services) listeners hear nothing.
 */
public class ViewChromecastManagerImpl implements ViewChromecastManager {
    private final RNGoogleCastContext castContext;

    /**
     * The context is not kept.
     */
    public ViewChromecastManagerImpl(Context context, RNGoogleCastContext castContext) {
        this.castContext = castContext;
    }

    @Override
    public int getInitialCastState() {
        // Comes from the app's cast context, not the shared instance that the listeners below use.
        return castContext.getCastState();
    }

    @Override
    public void addCastStateListener(CastStateListener castStateListener) {
        // Looked up on each call. With no shared instance the listener is dropped silently, and a
        // later remove does nothing.
        CastContext sharedContext = CastContext.getSharedInstance();
        if (sharedContext != null) {
            sharedContext.addCastStateListener(castStateListener);
        }
    }

    @Override
    public void removeCastStateListener(CastStateListener castStateListener) {
        CastContext sharedContext = CastContext.getSharedInstance();
        if (sharedContext != null) {
            sharedContext.removeCastStateListener(castStateListener);
        }
    }
}
