package com.inet.adhoc.server.model;

import com.inet.report.translation.Translations;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * a class for translations an object need to store
 *
 */
public class LocalizedString implements Serializable {
    
    /**
     * Regex pattern to check for the "Report(number)" format.
     */
    public static final Pattern REPORT_NAME_PATTERN = Pattern.compile("Report(\\d+)", Pattern.CASE_INSENSITIVE);
    /**
     * the default locale
     */
    public static final Locale DEFAULT_LOCALE = new Locale("");
    /**
     * List of translations. Keys: the locale, value: translated name
     */
    private Map<Locale, String> translations;

    /**
     * Create a localized string
     * 
     * The translation will be determined for the unlocalized string.
     * 
     * @param unLocalizedString the unlocalized string
     * @param translations a container to retrieve the translated texts
     */
    public LocalizedString(final String unLocalizedString, final Translations translations) {
        this.translations = loadTranslations(unLocalizedString, translations, null);
    }

    /**
     * Create a localized string with a pattern. If the unlocalized string matches the pattern it
     * will not be used as the default text.
     * 
     * @param unLocalizedString The unlocalized string
     * @param translations a container to retrieve the translated texts
     * @param pattern The pattern for the suppression.
     */
    public LocalizedString(final String unLocalizedString, final Translations translations, final Pattern pattern) {
        this.translations = loadTranslations(unLocalizedString, translations, pattern);
    }

    private Map<Locale, String> loadTranslations(String unLocalizedString, final Translations translations,
                                                 final Pattern pattern) {
        Map<Locale, String> map = new HashMap<>();
        List<Locale> available = translations.getAvailableLocales();
        // Null or empty text, or no available locales, gives a null map, and translate then always
        // returns its default value.
        if (available != null && unLocalizedString != null && unLocalizedString.length() != 0) {

            // A string matching the pattern, such as "Report12" with REPORT_NAME_PATTERN, is not
            // stored as the default text, so only real translations can replace it.
            if (pattern == null || !pattern.matcher(unLocalizedString).matches()) {
                map.put(DEFAULT_LOCALE, unLocalizedString);
            }

            // translations
            for (Locale locale : available) {
                // Throws if getTranslation returns null for a locale that getAvailableLocales
                // listed.
                String localString = translations.getTranslation(locale).getProperty(unLocalizedString);
                if (localString != null) {
                    map.put(locale, localString);
                }
            }
            if (map.size() > 0) {
                return map;
            } else {
                // An empty map is stored as null so that translate returns the caller's default
                // value.
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Translate the object
     * 
     * @param locale the target locale
     * @param defaultValue a default value used when no translation can be found.
     * @return the translated string or the default value.
     */
    public String translate(Locale locale, String defaultValue) {
        if (translations == null) {
            return defaultValue;
        }
        if (locale != null) {
            // check only the language.
            String language = locale.getLanguage().toLowerCase();
            for (Map.Entry<Locale, String> candidat : translations.entrySet()) {
                if (language.equals(candidat.getKey().getLanguage())) {
                    return candidat.getValue();
                }
            }
        }
        // The default-locale entry also has an empty language, so a locale with an empty language
        // already picks it up in the loop above.
        if (translations.containsKey(DEFAULT_LOCALE)) { //required hard coded name
            return translations.get(DEFAULT_LOCALE);
        }
        return defaultValue;
    }
}
