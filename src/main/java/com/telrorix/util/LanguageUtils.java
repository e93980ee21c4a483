package com.telrorix.util;

import java.util.Locale;
import java.util.MissingResourceException;

/**
 * Language code helpers for what JS receives.
 */
public final class LanguageUtils {
    private LanguageUtils() {
    }

    /**
     * The three-letter code of a language ("en" and "eng" give "eng"); null stays null and a code
     * with no three-letter form is returned as given.
     */
    public static String toISO3Language(String language) {
        if (language == null) {
            return null;
        }
        try {
            // Takes BCP 47 tags, so "en-GB" also gives "eng". getISO3Language throws when there is
            // no three-letter form.
            return Locale.forLanguageTag(language).getISO3Language();
        } catch (MissingResourceException e) {
            return language;
        }
    }
}
