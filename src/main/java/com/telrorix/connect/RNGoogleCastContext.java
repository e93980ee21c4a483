package com.telrorix.connect;

import androidx.media3.common.util.Log;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;

/**
 * The app's view of the Google Cast context. Cast state discovery follows the shared
 * {@link CastContext}'s state while it runs; without Google Play services there is no cast context,
 * and the state stays {@link CastState#NO_DEVICES_AVAILABLE}.
 */
public final class RNGoogleCastContext {

    private static final String TAG = "RNGoogleCastContext";
    private static RNGoogleCastContext instance;

    /**
     * Keeps only the latest state. The listener is a single field, so removal finds the same
     * instance that was added.
     */
    private final CastStateListener castStateListener = state -> castState = state;
    private CastContext castContext;
    private int castState = CastState.NO_DEVICES_AVAILABLE;

    private RNGoogleCastContext() {
    }

    /**
     * Synchronized, so concurrent first calls create exactly one instance.
     */
    public static synchronized RNGoogleCastContext getInstance() {
        if (instance == null) {
            instance = new RNGoogleCastContext();
        }
        return instance;
    }

    public void startCastStateDiscovery() {
        castContext = CastContext.getSharedInstance();
        if (castContext == null) {
            Log.w(TAG, "Cast context is not available, no cast state discovery");
            return;
        }
        // Seeded now, because the listener reports only later changes.
        castState = castContext.getCastState();
        castContext.addCastStateListener(castStateListener);
    }

    public int getCastState() {
        return castState;
    }

    public void stopCastStateDiscovery() {
        if (castContext != null) {
            castContext.removeCastStateListener(castStateListener);
            // Cleared, so a second stop does nothing. The last state read is kept.
            castContext = null;
        }
    }
}
