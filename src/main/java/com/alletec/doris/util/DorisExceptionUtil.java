package com.alletec.doris.util;

import android.media.MediaCodec;

import androidx.media3.common.PlaybackException;

/**
 * Classifies playback errors by their code or by their cause chain.
 */
public final class DorisExceptionUtil {

    private DorisExceptionUtil() {
    }

    /**
     * True when playback fell behind the start of the live window.
     */
    public static boolean isBehindLiveWindow(PlaybackException error) {
        return error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW;
    }

    /**
     * True when the device's DRM security level cannot play the content, e.g. the secure decoder
     * refuses the keys; playback may then work at Widevine L3.
     */
    public static boolean isSecurityLevelException(PlaybackException error) {
        // The first CryptoException in the chain decides. Its other error codes return false
        // without looking at the top-level code.
        for (Throwable cause = error.getCause(); cause != null; cause = cause.getCause()) {
            if (cause instanceof MediaCodec.CryptoException) {
                int code = ((MediaCodec.CryptoException) cause).getErrorCode();
                return code == MediaCodec.CryptoException.ERROR_INSUFFICIENT_SECURITY
                        || code == MediaCodec.CryptoException.ERROR_INSUFFICIENT_OUTPUT_PROTECTION;
            }
        }
        // With no crypto cause, any DRM system error counts as a security-level failure.
        return error.errorCode == PlaybackException.ERROR_CODE_DRM_SYSTEM_ERROR;
    }
}
