package com.inet.report.util;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helper to use Locale objects instead of ISO locale strings.
 *
 *
 */
public class LocaleUtils {
    private static final Pattern localePattern;

    private static final List isoCountries;

    private static final List isoLanguages;

    // create statics
    static {
        StringBuffer buf = new StringBuffer();

        // create the pattern of ISO-639 language codes
        buf.append( "([a-z]{2,3})?(?:(?:(?<=.+?)(?:-|_)|^)([A-Za-z]{2,3}|[0-9]{3})(?:(?:-|_)([^-_]+?))?)?" );

        // Group 1 is a lowercase language, group 2 a country of 2-3 letters or 3 digits, group 3 a
        // variant without - or _; "en_US_POSIX" yields en, US, POSIX.
        localePattern = Pattern.compile( buf.toString() );

        // The JDK lists are used only for validation, never for parsing.
        isoCountries = Arrays.asList( Locale.getISOCountries() );

        isoLanguages = Arrays.asList( Locale.getISOLanguages() );
    }

    /**
     * Transforms a ISO locale string into a Locale object
     * 
     * @param str ISO locale string.
     * @return locale
     */
    public static Locale toLocale( String str ) {
        // str must not be null: splitLocale returns null for it.
        String[] parts = splitLocale( str );
        Locale l;
        switch( parts.length ) {
            case 1:
                // One part means the string is used unchanged, both for a bare language and for
                // text the pattern rejected.
                l = new Locale( str );
                break;
            case 2:
                l = new Locale( parts[0], parts[1] );
                break;
            default:
                l = new Locale( parts[0], parts[1], parts[2] );
                break;
        }
        return l;
    }

    /**
     * Split string into all ISO locale parts.
     * 
     * @param str the locale string
     * @return all found ISO parts.
     */
    public static String[] splitLocale( String str ) {

        if( str == null ) {
            return null;
        }

        Matcher matcher = localePattern.matcher( str );
        if( matcher.matches() ) {
            String language = null;
            String ctry = null;
            String variant = null;
            // groupCount is always 3 for this pattern, so all three groups are read.
            int cnt = matcher.groupCount();
            if( cnt > 0 ) {
                language = matcher.group( 1 );
            }
            if( cnt > 1 ) {
                ctry = matcher.group( 2 );
            }
            if( cnt > 2 ) {
                variant = matcher.group( 3 );
            }
            // A country without a language, such as "US", matches none of these and comes back
            // whole.
            if( language != null && ctry != null && variant != null ) {
                return new String[] {
                        language, ctry, variant
                };
            } else if( language != null && ctry != null ) {
                return new String[] {
                        language, ctry
                };
            } else if( language != null ) {
                return new String[] {
                    language
                };
            }
        }
        // Non-matching input is returned as a single element.
        return new String[] {
            str
        };
    }

    /**
     * Validates a ISO locale string.
     * 
     * @param str the locale string.
     * @return a warning if the string contains an error
     */
    public static String validateLocaleString( String str ) {
        if( str == null ) {
            return null;
        }

        Matcher matcher = localePattern.matcher( str );
        if( matcher.matches() ) {

            String ctry = null;
            String language = null;
            int cnt = matcher.groupCount();
            if( cnt > 0 ) {
                language = matcher.group( 1 );
            }
            if( cnt > 1 ) {
                ctry = matcher.group( 2 );
            }
            if( language != null ) {
                // Checks are case-sensitive against lists of lowercase languages and uppercase
                // countries, so "de_de" fails on its country.
                if( !isoLanguages.contains( language ) ) {
                    return "The language '" + language + "' is unknown in locale '" + str + "'";
                }
                if( ctry != null && !isoCountries.contains( ctry ) ) {
                    return "The country '" + ctry + "' is unknown in locale '" + str + "'";
                }
            } else {
                return "The locale '" + str + "' seems to require a language code prefix.";
            }
        } else {
            return "The locale '" + str + "' is not in ISO-639 form.";
        }
        return null;
    }

    /**
     * Validates a locale element. If the locale is defined by a country than is must also contain the language.
     * @param l the Locale.
     * @return an error message or null if no error occurs.
     */
    public static String validateLocale( Locale l ) {
        if( l == null ) {
            return null;
        }

        // Same checks as validateLocaleString, applied to an already built Locale.
        String language = l.getLanguage();
        String ctry = l.getCountry();
        if( language != null ) {
            if( !isoLanguages.contains( language ) ) {
                return "The language '" + language + "' is unknown in locale '" + l + "'";
            }
            if( ctry != null && ctry.length() > 0 && !isoCountries.contains( ctry ) ) {
                return "The country '" + ctry + "' is unknown in locale '" + l + "'";
            }
        } else {
            return "The locale '" + l + "' seems to require a language code prefix.";
        }
        return null;
    }
}
