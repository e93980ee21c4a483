package com.alletec.doris.util

import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import kotlin.Triple
import kotlin.collections.getOrNull

class LocalizationService(
    private val localization: Locale
) {

    private val languageMapISO2ToISO1: HashMap<String, String>
    private val languageListISO1: HashSet<String>

    /**
     * Builds lookups from the platform's ISO 639-1 list: three-letter codes map to two-letter
     * codes, e.g. "eng" to "en".
     */
    init {
        val languages = Locale.getISOLanguages()
        languageMapISO2ToISO1 = HashMap(languages.size)
        languageListISO1 = HashSet()
        for (languageCode in languages) {
            val locale = Locale(languageCode)
            val codeISO2 = locale.isO3Language
            val codeISO1 = locale.language
            languageMapISO2ToISO1[codeISO2] = codeISO1
            languageListISO1.add(locale.language)
        }
    }

    /**
     * Given a language code, returns the language label localized to the region
     * provided on initialization.
     * @param from An ISO-639-1, ISO-639-2, or ISO-639-3 language code with an optional
     *             region and variant. E.g. `en-US-POSIX`
     * @param includeRegion If provided, the region will be included in the resulting
     *                      label, if indicated by the first parameter; or, don't include
     *                      the region if false. Note: this argument is ignored if no region
     *                      is provided in the given language code.
     */
    fun getLocalizedLanguageLabel(from: String, includeRegion: Boolean = true): String? {
        // Codes are lowercased and split on "-" or "_", so "EN_us" gives language "en" and region
        // "us".
        var (language, region, variant) = extractLanguageRegionVariant(from)
        // Must have a language, but region and variant are optional
        language ?: return null

        // Codes that cannot be resolved are returned unchanged as the label instead of null.
        when {
            language.length == 1 -> return from
            language.length == 2 -> {
                if (!languageListISO1.contains(language)) {
                    return from
                }
            }
            language.length == 3 -> {
                // A three-letter code is replaced by its two-letter form, e.g. "fra" becomes "fr";
                // codes missing from the map fall back to the input.
                language = languageMapISO2ToISO1[language]
                language ?: return from
            }
            language.length > 3 -> return from
        }

        // A variant is only used together with a region.
        val locale: Locale = if (region != null && variant != null) {
            Locale(language, region, variant)
        } else if (region != null) {
            Locale(language, region)
        } else {
            Locale(language)
        }

        // For "en-US" this gives a full display name with the region, or just the language when
        // includeRegion is false.
        return if (region != null && includeRegion) {
            locale.getDisplayName(localization)
        } else {
            locale.getDisplayLanguage(localization)
        }
    }

    /**
     * Returns the two-letter code, or null for lengths other than two or three and for unknown
     * codes.
     */
    fun getCanonicalLanguageCode(from: String): String? {
        val (language) = extractLanguageRegionVariant(from)
        return when (language?.length) {
            2 -> if (languageListISO1.contains(language)) language else null
            3 -> languageMapISO2ToISO1[language]
            else -> null
        }
    }

    /**
     * A code that fails to resolve matches no code.
     */
    fun isMatch(languageCode1: String, languageCode2: String): Boolean {
        val canonicalCode1 = getCanonicalLanguageCode(languageCode1)
        return canonicalCode1 != null && canonicalCode1 == getCanonicalLanguageCode(languageCode2)
    }

    private fun extractLanguageRegionVariant(from: String): Triple<String?, String?, String?> {
        val splitCode = from.lowercase().split("-", "_")
        val language = splitCode.getOrNull(0)
        val region = splitCode.getOrNull(1)
        val variant = splitCode.getOrNull(2)
        return Triple(language, region, variant)
    }
}
