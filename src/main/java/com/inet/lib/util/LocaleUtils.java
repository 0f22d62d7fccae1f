/*
 * Turns ISO-style locale text such as "de_DE" into Locale objects, and checks locale text or
 * Locale objects against the JDK's ISO language and country lists. valueOf and checkLocaleString
 * share ISO_PATTERN, whose three groups hold language, region and a trailing script-or-variant
 * part. The two ISO lists are built once when the class loads. Both check methods return null for
 * null input or when nothing is wrong, and a message otherwise.
 */
package com.inet.lib.util;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

/**
 * Locale Handling (ISO codes)
 */
public class LocaleUtils {

    /**
     * Pattern for content like {@code de_DE} or {@code de-CH-#Latn}
     */
    private static final Pattern ISO_PATTERN =
        Pattern.compile( "([a-z]{2,3})?(?:(?:(?<=.+?)(?:-|_)|^)([A-Za-z]{2,3}|[0-9]{3})(?:(?:-|_)([^-_]+?))?)?" );

    /**
     * getISOCountries holds two-letter uppercase codes, so a numeric region the pattern accepts,
     * such as "419", or a lowercase one such as "de", is reported as unknown by the check methods.
     */
    private static final List<String> ISO_COUNTRIES = Arrays.asList( Locale.getISOCountries() );

    private static final List<String> ISO_LANGUAGES = Arrays.asList( Locale.getISOLanguages() );

    /**
     * Parses a locale string in ISO form.
     *
     * @param languageTag in ISO form, like 'de_DE'
     * @return the Locale
     */
    @Nonnull
    public static Locale valueOf( String languageTag ) {
        if( languageTag == null ) {
            return Locale.getDefault();
        }

        Matcher matcher = ISO_PATTERN.matcher( languageTag );
        if( matcher.matches() ) {
            // The pattern has exactly three capturing groups (the lookbehind does not capture), so
            // groupCount is 3 and each guard below passes.
            int groupCount = matcher.groupCount();

            Locale.Builder b = new Locale.Builder();

            if( groupCount > 0 ) {
                String language = matcher.group( 1 );
                if( language != null ) {
                    b.setLanguage( language );
                }
            }

            if( groupCount > 1 ) {
                String country = matcher.group( 2 );
                if( country != null ) {
                    b.setRegion( country );
                }
            }

            if( groupCount > 2 ) {//script, variant
                String script = matcher.group( 3 );
                if( script != null ) {
                    // For "de-CH-#Latn" group 3 is "#Latn", five characters long, so "Latn"
                    // becomes the script; for "de_DE_EURO" the part "EURO" becomes the variant.
                    if( script.startsWith( "#" ) && script.length() == 5 ) {
                        b.setScript( script.substring( 1 ) );
                    } else {
                        b.setVariant( script );
                    }
                }
            }

            return b.build();
        } else {
            // Text the pattern rejects is passed whole to the Locale constructor as the language.
            return new Locale( languageTag );
        }
    }

    /**
     * Validate locale ISO-string
     *
     * @param localeText the text to check for valid language codes
     * @return null if not invalid, otherwise description of problem
     */
    public static String checkLocaleString( String localeText ) {
        if( localeText == null ) {
            return null;
        }

        Matcher matcher = ISO_PATTERN.matcher( localeText );
        if( matcher.matches() ) {
            String language = null;
            String country = null;
            int groupCount = matcher.groupCount();

            if( groupCount > 0 ) {
                language = matcher.group( 1 );
            }

            if( groupCount > 1 ) {
                country = matcher.group( 2 );
            }

            // Every group is optional, so "" matches with no language; "DE" also matches with
            // group 2 only, because the language group needs lowercase letters. Both cases reach
            // the prefix message.
            if( language != null ) {
                if( !ISO_LANGUAGES.contains( language ) ) {
                    return "The language '" + language + "' is unknown in locale '" + localeText + '\'';
                }
                if( country != null && !ISO_COUNTRIES.contains( country ) ) {
                    return "The country '" + country + "' is unknown in locale '" + localeText + '\'';
                }
            } else {
                return "The locale '" + localeText + "' seems to require a language code prefix.";
            }
        } else {
            return "The locale '" + localeText + "' is not in ISO-639 form.";
        }

        return null;
    }

    /**
     * Validate locale
     *
     * @param locale to check
     * @return null if not invalid, otherwise description of problem
     */
    public static String checkLocale( Locale locale ) {
        if( locale == null ) {
            return null;
        }

        String language = locale.getLanguage();
        String country = locale.getCountry();

        if( language != null ) {
            if( !ISO_LANGUAGES.contains( language ) ) {
                return "The language '" + language + "' is unknown in locale '" + locale + '\'';
            }
            // Locale reports a missing country as "" rather than null, so the empty check skips
            // locales that have no region.
            if( country != null && !country.isEmpty() && !ISO_COUNTRIES.contains( country ) ) {
                return "The country '" + country + "' is unknown in locale '" + locale + '\'';
            }
        } else {
            return "The locale '" + locale + "' seems to require a language code prefix.";
        }

        return null;
    }

}
