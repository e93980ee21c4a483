package com.telrorix.util;

import android.content.Context;

import androidx.media3.common.ParserException;
import androidx.media3.common.util.Util;

/**
 * Date helpers for values that JS sends.
 */
public final class DateUtils {
    private DateUtils() {
    }

    /**
     * Epoch milliseconds of an ISO 8601 date-time such as "2024-05-01T18:30:00Z", or -1 when it
     * cannot be parsed.
     */
    public static long parseTimestamp(Context context, String iso) {
        // Null gives -1 rather than an exception.
        if (iso == null) {
            return -1L;
        }
        try {
            // Offsets such as +01:00 are applied, so the result is always UTC epoch ms.
            return Util.parseXsDateTime(iso);
        } catch (ParserException e) {
            return -1L;
        }
    }
}
