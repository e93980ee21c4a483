package com.velnodex.admanagement.util;

import android.util.Log;

import com.velnodex.admanagement.Constant;

/** Stand-in for the SSAI SDK's logger (the SDK is not served by any registry): debug lines show for the levels set
 * in the debug flags. */
public final class YoLog {
    private static final int TRACE = 1;
    private static volatile int sDebugFlags;

    private YoLog() {}

    public static void setDebugFlags(int flags) {
        sDebugFlags = flags;
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void d(int level, String tag, String message) {
        if ((sDebugFlags & level) != 0) {
            Log.d(tag, message);
        }
    }

    public static void trace(String point) {
        d(TRACE, Constant.getLogTag(), "trace: " + point);
    }
}
