/*
 * Static helpers: time unit conversions between microseconds, milliseconds and seconds, a
 * main-thread check, and compact strings of content types, ad breaks and adverts for logs. The
 * break list formatter prints the first and last breaks in full and shortens the ones in between.
 */
package com.alletec.doris.ext.yossai;

import android.os.Looper;

import androidx.media3.common.C;

import com.velnodex.admanagement.AdBreak;
import com.velnodex.admanagement.Advert;

import java.util.List;

/**
 * Unit conversions and log formatting for Velnodex ad breaks.
 */
public class ExoDorisYoSsaiUtil {
    private ExoDorisYoSsaiUtil() {
    }

    public static float usToS(long us) {
        return us / 1_000_000.0f;
    }

    /**
     * Float division, so 1500 ms gives 1.5 s.
     */
    public static float msToS(long ms) {
        return ms / 1_000.0f;
    }

    public static long msToUs(long ms) {
        return ms * 1_000L;
    }

    /**
     * Integer division truncates: 1999 us gives 1 ms.
     */
    public static long usToMs(long us) {
        return us / 1_000L;
    }

    /**
     * Gives false on a thread without a looper, since myLooper() then returns null.
     */
    public static boolean isInMainLooper() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Names the media3 content type constants; any other value gives OTHER.
     */
    public static String toString(int contentType) {
        switch (contentType) {
            case C.CONTENT_TYPE_DASH:
                return "DASH";
            case C.CONTENT_TYPE_HLS:
                return "HLS";
            case C.CONTENT_TYPE_SS:
                return "SMOOTH";
            case C.CONTENT_TYPE_RTSP:
                return "RTSP";
            default:
                return "OTHER";
        }
    }

    /**
     * With 7 breaks, indices 0 and 1 print in full, 2 to 4 print only as (start, duration) pairs
     * after "ignore 3 breaks", and 5 and 6 print in full; with 4 or fewer, every break prints in
     * full because the tail loop starts right after the head.
     */
    public static String toString(List<AdBreak> breaks) {
        int showNum = 2;
        StringBuilder builder = new StringBuilder("Breaks{count=");
        int size = breaks.size();
        int showCount = Math.min(showNum, size);
        builder.append(size);
        for (int i = 0; i < showCount; i++) {
            builder.append(", ");
            builder.append(toString(breaks.get(i)));
        }
        if (size > showNum * 2) {
            builder.append(", ...... ignore ");
            builder.append(size - showNum * 2);
            builder.append(" breaks [");
            for (int i = showCount; i < (size - showCount); i++) {
                AdBreak aBreak = breaks.get(i);
                builder.append(i == showCount ? "(" : ", (");
                // Break start and duration are treated as milliseconds and printed in seconds.
                builder.append(msToS(aBreak.getStart()));
                builder.append(", ");
                builder.append(msToS(aBreak.getDuration()));
                builder.append(")");
            }
            builder.append("] ......");
        }
        for (int i = Math.max(showCount, size - showCount); i < size; i++) {
            builder.append(", ");
            builder.append(toString(breaks.get(i)));
        }
        return builder.append("}").toString();
    }

    public static String toString(AdBreak aBreak) {
        // A null break yields an empty string, so callers can log an absent break.
        if (aBreak == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder("Break{");
        List<Advert> adverts = aBreak.getAdverts();
        builder.append("id=").append(aBreak.getIdentifier());
        builder.append(", dur=").append(msToS(aBreak.getDuration()));
        builder.append(", start=").append(msToS(aBreak.getStart()));
        builder.append(", pos=").append(aBreak.getPosition());
        builder.append(", active=").append(aBreak.isActive());
        builder.append(", ads=").append(adverts.size());
        for (Advert advert : adverts) {
            builder.append(", ");
            builder.append(toString(advert));
        }
        return builder.append("}").toString();
    }

    public static String toString(Advert advert) {
        // Dereferences the advert, so a null argument throws.
        return "Ad{id=" + advert.getIdentifier()
                + ", dur=" + msToS(advert.getDuration())
                + ", start=" + msToS(advert.getStart())
                + ", active=" + advert.isActive()
                + ", seq=" + advert.getSequence() + "}";
    }

}
