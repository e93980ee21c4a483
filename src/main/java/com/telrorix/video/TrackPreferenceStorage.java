package com.telrorix.video;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's subtitle choice, kept across videos and app starts when the realm asks for it: a
 * language, or "none" for subtitles off. Nothing is stored or applied while disabled.
 */
public class TrackPreferenceStorage {
    private static final String NONE = "none";
    private static final String KEY_SUBTITLE_LANGUAGE = "subtitleLanguage";
    private static TrackPreferenceStorage instance;

    private final SharedPreferences preferences;
    /**
     * Off by default, so nothing is stored until setEnabled(true).
     */
    private boolean enabled;

    private TrackPreferenceStorage(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("TrackPreferences", Context.MODE_PRIVATE);
    }

    /**
     * One shared instance, so the enabled flag applies to every player.
     */
    public static synchronized TrackPreferenceStorage getInstance(Context context) {
        if (instance == null) {
            instance = new TrackPreferenceStorage(context);
        }
        return instance;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isNoSubtitlePreferred() {
        return NONE.equals(getPreferredSubtitleLanguage());
    }

    /**
     * Returns the stored value even while disabled, so callers check isEnabled before applying it.
     * Null when nothing was stored.
     */
    public String getPreferredSubtitleLanguage() {
        return preferences.getString(KEY_SUBTITLE_LANGUAGE, null);
    }

    public void storePreferredSubtitleLanguage(String language) {
        if (enabled) {
            // apply() writes in the background, but this instance can read the new value at once.
            preferences.edit().putString(KEY_SUBTITLE_LANGUAGE, language).apply();
        }
    }
}
