/*
 * Hands out Calendar, DateFormat, NumberFormat and DecimalFormat instances per locale, creating
 * each on first request and caching it in a ThreadLocal map, so each thread gets its own instances
 * and repeated calls on one thread return the same object. Named lookups keep a second map per
 * locale keyed by the format string, where a few keywords pick a predefined style and any other
 * string is used as a pattern. Returned objects are shared within the thread, so changing one (for
 * example its time zone) changes it for every later caller on that thread.
 */
package com.inet.report.formula;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * Per thread caches of calendars, date formats and number formats by locale.
 */
class CalendarUtils {

    /**
     * Seeded with the default locale's calendar, so the first lookup for that locale on a thread
     * needs no creation; other locales are added on demand by calendar().
     */
    private static ThreadLocal<HashMap<Locale, Calendar>> calendars          = new ThreadLocal<HashMap<Locale, Calendar>>() {

                                                                                 @Override
                                                                                 protected HashMap<Locale, Calendar> initialValue() {
                                                                                     HashMap<Locale, Calendar> calendars = new HashMap<Locale, Calendar>();
                                                                                     calendars.put( Locale.getDefault(),
                                                                                             Calendar.getInstance() );
                                                                                     return calendars;
                                                                                 }
                                                                             };

    /**
     * Each of these per-thread maps starts empty and fills lazily, keyed by locale, so one thread
     * holds at most one instance per locale for each style.
     */
    private static ThreadLocal<HashMap<Locale, DateFormat>>                dateTimeFormats   = new HashMapThreadLocal();

    private static ThreadLocal<HashMap<Locale, DateFormat>>                dateFormats       = new HashMapThreadLocal();

    private static ThreadLocal<HashMap<Locale, DateFormat>>                timeFormats       = new HashMapThreadLocal();

    private static ThreadLocal<HashMap<Locale, DateFormat>>                shortDateTimeFormats = new HashMapThreadLocal();

    private static ThreadLocal<HashMap<Locale, NumberFormat>>              currencyFormats   = new HashMapThreadLocal();

    private static ThreadLocal<HashMap<Locale, NumberFormat>>              numberFormats     = new HashMapThreadLocal();

    /**
     * Two-level per-thread caches, first by locale, then by the format string as given; the string
     * is matched case-sensitively, so 'Short' and 'short' are cached as two separate but equal
     * formats.
     */
    private static ThreadLocal<HashMap<Locale, HashMap<String, DateFormat>>> namedDateFormats  = new HashMapThreadLocal();

    private static ThreadLocal<HashMap<Locale, HashMap<String, DateFormat>>> namedTimeFormats  = new HashMapThreadLocal();

    private static ThreadLocal<HashMap<Locale, HashMap<String, DateFormat>>> namedDateTimeFormats = new HashMapThreadLocal();

    private static ThreadLocal<HashMap<Locale, HashMap<String, DecimalFormat>>> decimalFormats = new HashMapThreadLocal();

    /**
     * Pairs of source token and SimpleDateFormat replacement, read two at a time (EEEE is the full
     * day name, EEE the short one, a the AM/PM marker); each longer token comes before the shorter
     * token that is its prefix, so 'dddd' is tried before 'ddd' and 'tt' before 't'.
     */
    private static final String[]                                          patternTokens     = new String[] {
            "dddd", "EEEE",
            "ddd", "EEE",
            "tt", "a",
            "t", "a" };

    /**
     * Looks up the thread's calendar for the locale and creates and caches one on a miss; the same
     * mutable Calendar comes back on each call, so callers must set any fields they rely on rather
     * than expect a fresh instance.
     */
    static Calendar calendar( Locale locale ) {
        Calendar cal = calendars.get().get( locale );
        if( cal == null ) {
            cal = Calendar.getInstance( locale );
            calendars.get().put( locale, cal );
        }
        return cal;
    }

    /**
     * Medium date plus medium time, created once per locale and thread.
     */
    static DateFormat dateTimeFormat( Locale locale ) {
        HashMap<Locale, DateFormat> dateTimeFormatHash = dateTimeFormats.get();
        Object dateTimeFormat = dateTimeFormatHash.get( locale );
        if( dateTimeFormat == null ) {
            DateFormat format = DateFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.MEDIUM, locale );
            dateTimeFormatHash.put( locale, format );
            return format;
        }
        return (DateFormat)dateTimeFormat;
    }

    /**
     * Short date style only, unlike the medium styles used by the date-time and time lookups.
     */
    static DateFormat dateFormat( Locale locale ) {
        HashMap<Locale, DateFormat> dateFormatHash = dateFormats.get();
        Object dateFormat = dateFormatHash.get( locale );
        if( dateFormat == null ) {
            DateFormat format = DateFormat.getDateInstance( DateFormat.SHORT, locale );
            dateFormatHash.put( locale, format );
            return format;
        }
        return (DateFormat)dateFormat;
    }

    static DateFormat timeFormat( Locale locale ) {
        HashMap<Locale, DateFormat> timeFormatHash = timeFormats.get();
        Object timeFormat = timeFormatHash.get( locale );
        if( timeFormat == null ) {
            DateFormat format = DateFormat.getTimeInstance( DateFormat.MEDIUM, locale );
            timeFormatHash.put( locale, format );
            return format;
        }
        return (DateFormat)timeFormat;
    }

    /**
     * Short date combined with medium time; kept in its own cache because the styles differ from
     * dateTimeFormat.
     */
    static DateFormat shortDateTimeFormat( Locale locale ) {
        HashMap<Locale, DateFormat> shortDateTimeFormatHash = shortDateTimeFormats.get();
        Object shortDateTimeFormat = shortDateTimeFormatHash.get( locale );
        if( shortDateTimeFormat == null ) {
            DateFormat format = DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.MEDIUM, locale );
            shortDateTimeFormatHash.put( locale, format );
            return format;
        }
        return (DateFormat)shortDateTimeFormat;
    }

    /**
     * Return a DateFormat instance based on the named format string.
     * 
     * @param name name, either "short", "medium", "long", or an actual format string.
     * @param locale locale of the returned format.
     * 
     * @return the cached or newly created DateFormat
     */
    static DateFormat namedDateFormat( String name, Locale locale ) {
        // The inner map for the locale is created and stored before the format is built, so even
        // the first miss for a new locale leaves an entry that later calls reuse.
        DateFormat result = null;
        HashMap<Locale, HashMap<String, DateFormat>> hash = namedDateFormats.get();
        HashMap<String, DateFormat> localeNamedDateFormatHash = hash.get( locale );
        if( localeNamedDateFormatHash != null ) {
            result = localeNamedDateFormatHash.get( name );
        } else {
            localeNamedDateFormatHash = new HashMap<String, DateFormat>();
            hash.put( locale, localeNamedDateFormatHash );
        }
        // Keyword matching ignores case, but the cache key stays the original name. Here 'long'
        // selects DateFormat.FULL, not LONG. The name must not be null on a miss because it is
        // lower-cased.
        if( result == null ) {
            String lower = name.toLowerCase();
            if( lower.equals( "short" ) ) {
                result = DateFormat.getDateInstance( DateFormat.SHORT, locale );
            } else if( lower.equals( "medium" ) ) {
                result = DateFormat.getDateInstance( DateFormat.MEDIUM, locale );
            } else if( lower.equals( "long" ) ) {
                result = DateFormat.getDateInstance( DateFormat.FULL, locale );
            } else {
                // Any non-keyword string is used as a pattern after token translation; if
                // SimpleDateFormat rejects the pattern it throws IllegalArgumentException and
                // nothing is cached.
                result = new SimpleDateFormat( translatePattern( name ), locale );
            }
            localeNamedDateFormatHash.put( name, result );
        }
        return result;
    }

    /**
     * Runs the token pairs of patternTokens over the string in order through
     * FormulaCalendar.replace, calling it only when the token occurs, and returns the input
     * unchanged when none of the tokens occurs.
     */
    private static String translatePattern( String name ) { 
        String tmp = name;
        for( int i = 0; i < patternTokens.length; i += 2 ) { // replace the Crystal tokens by the Java tokens
            if( tmp.indexOf( patternTokens[i] ) != -1 ) {
                tmp = (String) FormulaCalendar.replace( tmp, patternTokens[i], patternTokens[i + 1], new Integer( 0 ),
                        new Integer( 1 ) );
            }
        }
        return tmp;
    }

    /**
     * Time counterpart of namedDateFormat, where 'long' maps to DateFormat.LONG. A null
     * formatString finds no cached entry, skips creation and returns null, and nothing is stored
     * for it.
     */
    static DateFormat namedTimeFormat( String formatString, Locale locale ) {
        DateFormat result = null;
        HashMap<Locale, HashMap<String, DateFormat>> hash = namedTimeFormats.get();
        HashMap<String, DateFormat> localeNamedTimeFormatHash = hash.get( locale );
        if( localeNamedTimeFormatHash != null ) {
            result = localeNamedTimeFormatHash.get( formatString );
        } else {
            localeNamedTimeFormatHash = new HashMap<String, DateFormat>();
            hash.put( locale, localeNamedTimeFormatHash );
        }
        if( result == null && formatString != null ) {
            String lower = formatString.toLowerCase();
            if( lower.equals( "short" ) ) {
                result = DateFormat.getTimeInstance( DateFormat.SHORT, locale );
            } else if( lower.equals( "medium" ) ) {
                result = DateFormat.getTimeInstance( DateFormat.MEDIUM, locale );
            } else if( lower.equals( "long" ) ) {
                result = DateFormat.getTimeInstance( DateFormat.LONG, locale );
            } else {
                result = new SimpleDateFormat( translatePattern( formatString ), locale );
            }
            localeNamedTimeFormatHash.put( formatString, result );
        }
        return result;
    }

    /**
     * Date-time counterpart: 'short' and 'medium' use that style for both parts and 'long' uses
     * FULL for both; formatString must not be null on a miss, since it is lower-cased.
     */
    static DateFormat namedDateTimeFormat( String formatString, Locale locale ) {
        DateFormat result = null;
        HashMap<Locale, HashMap<String, DateFormat>> hash = namedDateTimeFormats.get();
        HashMap<String, DateFormat> localeNamedDateTimeFormatHash = hash.get( locale );
        if( localeNamedDateTimeFormatHash != null ) {
            result = localeNamedDateTimeFormatHash.get( formatString );
        } else {
            localeNamedDateTimeFormatHash = new HashMap<String, DateFormat>();
            hash.put( locale, localeNamedDateTimeFormatHash );
        }
        if( result == null ) {
            String lower = formatString.toLowerCase();
            if( lower.equals( "short" ) ) {
                result = DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.SHORT, locale );
            } else if( lower.equals( "medium" ) ) {
                result = DateFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.MEDIUM, locale );
            } else if( lower.equals( "long" ) ) {
                result = DateFormat.getDateTimeInstance( DateFormat.FULL, DateFormat.FULL, locale );
            } else {
                String tmp = formatString;
                // Same token translation as translatePattern, done inline.
                for( int i = 0; i < patternTokens.length; i += 2 ) { // replace the Crystal tokens by the Java tokens
                    if( tmp.indexOf( patternTokens[i] ) != -1 ) {
                        tmp = (String) FormulaCalendar.replace( tmp, patternTokens[i],
                                patternTokens[i + 1], new Integer( 0 ),
                                new Integer( 1 ) );
                    }
                }
                result = new SimpleDateFormat( tmp, locale );
            }
            localeNamedDateTimeFormatHash.put( formatString, result );
        }
        return result;
    }

    static NumberFormat currencyFormat( Locale locale ) {
        HashMap<Locale, NumberFormat> currencyFormatHash = currencyFormats.get();
        Object currencyFormat = currencyFormatHash.get( locale );
        if( currencyFormat == null ) {
            NumberFormat format = NumberFormat.getCurrencyInstance( locale );
            currencyFormatHash.put( locale, format );
            return format;
        }
        return (NumberFormat)currencyFormat;
    }

    static NumberFormat numberFormat( Locale locale ) {
        HashMap<Locale, NumberFormat> numberFormatHash = numberFormats.get();
        Object numberFormat = numberFormatHash.get( locale );
        if( numberFormat == null ) {
            NumberFormat format = NumberFormat.getInstance( locale );
            numberFormatHash.put( locale, format );
            return format;
        }
        return (NumberFormat)numberFormat;
    }

    /**
     * Number formats keyed by locale and pattern string. A hit returns early; a miss builds the
     * format from the locale's default instance and then applies the pattern.
     */
    static DecimalFormat decimalFormat( String formatString, Locale locale ) {
        DecimalFormat result = null;
        HashMap<Locale, HashMap<String, DecimalFormat>> hash = decimalFormats.get();
        HashMap<String, DecimalFormat> localeDecimalFormatHash = hash.get( locale );
        if( localeDecimalFormatHash != null ) {
            result = localeDecimalFormatHash.get( formatString );
        } else {
            localeDecimalFormatHash = new HashMap<String, DecimalFormat>();
            hash.put( locale, localeDecimalFormatHash );
        }
        if( result != null ) {
            return result;
        }
        // NumberFormat.getInstance may return a type other than DecimalFormat; in that case a
        // plain DecimalFormat for the default locale is used instead, so the requested locale's
        // symbols are not applied.
        NumberFormat instance = DecimalFormat.getInstance( locale );
        if( !(instance instanceof DecimalFormat) ) {
            instance = new DecimalFormat();
        }
        DecimalFormat format = (DecimalFormat)instance;
        // A null formatString keeps the locale's default pattern and is cached under the null key,
        // which HashMap accepts.
        if( formatString != null ) {
            String lower = formatString.toLowerCase();
            // Keywords map to fixed patterns. In an English locale, 'decimal' formats 1234.5 as
            // 1234.50 with no grouping, and 'percent' formats 0.256 as 26%. Any other string is
            // applied directly and may throw IllegalArgumentException before anything is cached.
            if( lower.equals( "integer" ) ) {
                format.applyPattern( "0" );
            } else if( lower.equals( "decimal" ) ) {
                format.applyPattern( "########0.00" );
            } else if( lower.equals( "percent" ) ) {
                format.applyPattern( "##0%" );
            } else if( lower.equals( "scientific" ) ) {
                format.applyPattern( "0.###E0" );
            } else if( lower.equals( "engineer" ) ) {
                format.applyPattern( "##0.#####E0" );
            } else {
                format.applyPattern( formatString );
            }
        }
        // Cached under the original string, not the lower-cased one.
        localeDecimalFormatHash.put( formatString, format );
        return format;
    }
    
    /**
     * Raw ThreadLocal whose initial value is an empty HashMap, so one class can seed every
     * generically typed cache field above; the assignments to those fields are unchecked.
     */
    private static class HashMapThreadLocal extends ThreadLocal {

        /**
         * {@inheritDoc}
         */
        @Override
        protected Object initialValue() {
            return new HashMap();
        }
    }
}
