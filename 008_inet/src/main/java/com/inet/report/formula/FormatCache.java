package com.inet.report.formula;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * Holds a per-thread cache for some commonly used date/number format entries.
 */
class FormatCache {

    /**
     * The thread-local instances keep the non-thread-safe Calendar and Format objects from being
     * shared between threads; a returned object must not be handed to another thread.
     */
    private static ThreadLocal calendar = new ThreadLocal() {

        /**
         * {@inheritDoc}
         * @see java.lang.ThreadLocal#initialValue()
         */
        protected Object initialValue() {
            return Calendar.getInstance();
        }
    };

    /**
     * Each map is keyed by Locale, or by the format code and Locale for the named caches.
     */
    private static ThreadLocal dateTimeFormats = new ThreadLocalHashMap();

    private static ThreadLocal dateFormats = new ThreadLocalHashMap();

    private static ThreadLocal timeFormats = new ThreadLocalHashMap();

    private static ThreadLocal dateTimeShortFormats = new ThreadLocalHashMap();

    private static ThreadLocal currencyFormats = new ThreadLocalHashMap();

    private static ThreadLocal numberFormats = new ThreadLocalHashMap();

    private static ThreadLocal namedDateFormats = new ThreadLocalHashMap();

    private static ThreadLocal namedTimeFormats = new ThreadLocalHashMap();

    private static ThreadLocal namedDateTimeFormats = new ThreadLocalHashMap();

    private static ThreadLocal decimalFormats = new ThreadLocalHashMap();

    private static class ThreadLocalHashMap extends ThreadLocal {

        /**
         * {@inheritDoc}
         * @see java.lang.ThreadLocal#initialValue()
         */
        protected Object initialValue() {
            return new HashMap();
        }

    }

    /**
     * Returns the calendar of the current thread.
     * @return the calendar
     */
    static Calendar getCalendar() {
        return (Calendar)calendar.get();
    }

    /**
     * Returns a shared normal date time format with medium date and medium time.
     * @param locale the language
     * @return the shared date format
     */
    static DateFormat getDateTimeFormat( Locale locale ) {
        HashMap map = (HashMap)dateTimeFormats.get();
        Object format = map.get( locale );
        if( format == null ) {
            format = DateFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.MEDIUM, locale );
            map.put( locale, format );
        }
        return (DateFormat)format;
    }

    /**
     * Returns a shared normal date format with short local-aware date.
     * @param locale the language
     * @return the shared date format
     */
    static DateFormat getDateFormat( Locale locale ) {
        HashMap map = (HashMap)dateFormats.get();
        Object format = map.get( locale );
        if( format == null ) {
            format = DateFormat.getDateInstance( DateFormat.SHORT, locale );
            map.put( locale, format );
        }
        return (DateFormat)format;
    }

    /**
     * Returns a shared normal time format with medium local-aware time.
     * @param locale the language
     * @return the shared date format
     */
    static DateFormat getTimeFormat( Locale locale ) {
        HashMap map = (HashMap)timeFormats.get();
        Object format = map.get( locale );
        if( format == null ) {
            format = DateFormat.getTimeInstance( DateFormat.MEDIUM, locale );
            map.put( locale, format );
        }
        return (DateFormat)format;
    }

    /**
     * Returns a shared normal date format with medium time and short date.
     * @param locale the language
     * @return the shared date format
     */
    static DateFormat getDateTimeShortFormat( Locale locale ) {
        HashMap map = (HashMap)dateTimeShortFormats.get();
        Object format = map.get( locale );
        if( format == null ) {
            format = DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.MEDIUM, locale );
            map.put( locale, format );
        }
        return (DateFormat)format;
    }

    /**
     * The string pairs to replace the formats.
     */
    private final static String[] patternReplacements = new String[] {
        // group week
        "dddd", "EEEE",
        "ddd", "EEE",
        // group hour
        "tt", "a",
        "t", "a"
    };

    /**
     * Returns a shared date format for a named or custom pattern.
     * @param code the code of the format
     * @param locale the language
     * @return the shared named format
     */
    static DateFormat getNamedDateFormat( String code, Locale locale ) {
        HashMap map = (HashMap)namedDateFormats.get();
        // The cache key is the code together with the locale, so each locale gets its own format.
        Object key = Arrays.asList( new Object[] { code, locale } );
        DateFormat result = (DateFormat)map.get( key );
        if( result == null ) {
            // Named codes are matched without regard to case, but the cache key keeps the original
            // case, so "Short" and "short" get separate entries.
            String code2 = code.toLowerCase();
            if( code2.equals( "short" ) ) {
                result = DateFormat.getDateInstance( DateFormat.SHORT, locale );
            } else if( code2.equals( "medium" ) ) {
                result = DateFormat.getDateInstance( DateFormat.MEDIUM, locale );
            } else if( code2.equals( "long" ) ) {
                // "long" maps to the FULL date style here, while the time variant uses LONG.
                result = DateFormat.getDateInstance( DateFormat.FULL, locale );
            } else {
                result = new SimpleDateFormat( toJavaPattern( code ), locale );
            }
            map.put( key, result );
        }
        return result;
    }

    /**
     * Converts some pattern tokens to simple Java patterns.
     * @param vb6Pattern the source pattern
     * @return the java pattern
     */
    private static String toJavaPattern( String vb6Pattern ) {
        String javapattern = vb6Pattern;
        for( int i = 0; i < patternReplacements.length; i += 2 ) {
            if( javapattern.indexOf( patternReplacements[i] ) != -1 ) {
                javapattern = (String)FormulaFunctions.replace( javapattern, patternReplacements[i],
                        patternReplacements[i + 1], new Integer( 0 ), new Integer( 1 ) );
            }
        }
        return javapattern;
    }

    /**
     * Returns a shared time format for a named or custom pattern.
     * @param code the code of the format
     * @param locale the language
     * @return the shared named format
     */
    static DateFormat getNamedTimeFormat( String code, Locale locale ) {
        HashMap map = (HashMap)namedTimeFormats.get();
        Object key = Arrays.asList( new Object[] { code, locale } );
        DateFormat result = (DateFormat)map.get( key );
        // Unlike the date and date-time variants, a null code returns null here instead of
        // throwing.
        if( result == null && code != null ) {
            String code2 = code.toLowerCase();
            if( code2.equals( "short" ) ) {
                result = DateFormat.getTimeInstance( DateFormat.SHORT, locale );
            } else if( code2.equals( "medium" ) ) {
                result = DateFormat.getTimeInstance( DateFormat.MEDIUM, locale );
            } else if( code2.equals( "long" ) ) {
                result = DateFormat.getTimeInstance( DateFormat.LONG, locale );
            } else {
                result = new SimpleDateFormat( toJavaPattern( code ), locale );
            }
            map.put( key, result );
        }
        return result;
    }

    /**
     * Returns a shared date time format for a named or custom pattern.
     * @param code the code of the format
     * @param locale the language
     * @return the shared named format
     */
    static DateFormat getNamedDateTimeFormat( String code, Locale locale ) {
        HashMap map = (HashMap)namedDateTimeFormats.get();
        Object key = Arrays.asList( new Object[] { code, locale } );
        DateFormat result = (DateFormat)map.get( key );
        if( result == null ) {
            String code2 = code.toLowerCase();
            if( code2.equals( "short" ) ) {
                result = DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.SHORT, locale );
            } else if( code2.equals( "medium" ) ) {
                result = DateFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.MEDIUM, locale );
            } else if( code2.equals( "long" ) ) {
                result = DateFormat.getDateTimeInstance( DateFormat.FULL, DateFormat.FULL, locale );
            } else {
                String s = code;
                for( int i = 0; i < patternReplacements.length; i += 2 ) {
                    if( s.indexOf( patternReplacements[i] ) != -1 ) {
                        s = (String)FormulaFunctions.replace( s, patternReplacements[i],
                                patternReplacements[i + 1], new Integer( 0 ), new Integer( 1 ) );
                    }
                }
                result = new SimpleDateFormat( s, locale );
            }
            map.put( key, result );
        }
        return result;
    }

    /**
     * Returns a shared default currency number format.
     * @param locale the language
     * @return the shared format
     */
    static NumberFormat getCurrencyFormat( Locale locale ) {
        HashMap map = (HashMap)currencyFormats.get();
        Object format = map.get( locale );
        if( format == null ) {
            format = NumberFormat.getCurrencyInstance( locale );
            map.put( locale, format );
        }
        return (NumberFormat)format;
    }

    /**
     * Returns a shared default number format.
     * @param locale the language
     * @return the shared format
     */
    static NumberFormat getNumberFormat( Locale locale ) {
        HashMap map = (HashMap)numberFormats.get();
        Object format = map.get( locale );
        if( format == null ) {
            format = NumberFormat.getInstance( locale );
            map.put( locale, format );
        }
        return (NumberFormat)format;
    }

    /**
     * Returns a shared decimal format for a named or custom pattern.
     * @param format the code of the format
     * @param locale the language
     * @return the shared format
     */
    static DecimalFormat getDecimalFormat( String format, Locale locale ) {
        HashMap map = (HashMap)decimalFormats.get();
        Object key = Arrays.asList( new Object[] { format, locale } );
        Object result = map.get( key );
        if( result != null ) {
            return (DecimalFormat)result;
        }
        Object number = null;
        // This falls back to a plain DecimalFormat when the locale gives another NumberFormat
        // subclass. As with the named caches, the key combines the code and the locale.
        NumberFormat nf = DecimalFormat.getInstance( locale );
        if( !( nf instanceof DecimalFormat ) ) {
            nf = new DecimalFormat();
        }
        DecimalFormat df = (DecimalFormat)nf;
        if( format != null ) {
            String format2 = format.toLowerCase();
            if( format2.equals( "integer" ) ) {
                df.applyPattern( "0" );
            } else if( format2.equals( "decimal" ) ) {
                df.applyPattern( "########0.00" );
            } else if( format2.equals( "percent" ) ) {
                df.applyPattern( "##0%" );
            } else if( format2.equals( "scientific" ) ) {
                df.applyPattern( "0.###E0" );
            } else if( format2.equals( "engineer" ) ) {
                df.applyPattern( "##0.#####E0" );
            } else {
                // Any other code is taken as a DecimalFormat pattern; an invalid pattern makes
                // applyPattern throw, and nothing is cached.
                df.applyPattern( format );
            }
        }
        // A null format is cached too, as the locale-default format.
        map.put( key, df );
        return df;
    }
}
