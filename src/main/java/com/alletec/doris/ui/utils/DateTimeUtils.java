package com.alletec.doris.ui.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats for the TV controls.
 */
public final class DateTimeUtils {

    private static final String DEFAULT_DATE_FORMAT = "HH:mm";

    private DateTimeUtils() {
    }

    /**
     * A programme's start and end, epoch milliseconds, as "start - end" in the given
     * {@link SimpleDateFormat} pattern ("HH:mm" when null).
     */
    public static CharSequence formatProgramTime(long startDate, long endDate, String dateFormat) {
        // Uses the device's default locale and time zone. A new formatter is made on every call,
        // so no instance is shared. For example, "18:00 - 19:30".
        SimpleDateFormat format = new SimpleDateFormat(dateFormat != null ? dateFormat : DEFAULT_DATE_FORMAT, Locale.getDefault());
        return format.format(new Date(startDate)) + " - " + format.format(new Date(endDate));
    }
}
