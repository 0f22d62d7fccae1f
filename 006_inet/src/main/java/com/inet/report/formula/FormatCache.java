/*
 * Hands out calendars, date/time formats and number formats kept per thread and per locale, so
 * repeated formula formatting reuses instances instead of building new ones. Each cache is a
 * ThreadLocal whose per-thread HashMap is created lazily by LocaleThreadLocal, so no instance is
 * handed to two threads. Every getter follows one pattern: look up the locale (and, for the named
 * caches, then the pattern string), build the format on a miss and store it. Named date, time and
 * date-time lookups map the keywords short, medium and long to built-in styles, and otherwise
 * rewrite day and am/pm tokens before building a SimpleDateFormat. Callers receive the cached
 * instance itself, so settings changed on it, such as the currency set by getCurrencyFormat,
 * persist for the next caller on that thread.
 */
package com.inet.report.formula;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Thread local caches of calendars, date formats and number formats per locale.
 */
public class FormatCache {

    /**
     * Creates an empty HashMap for each thread on its first get, so every cache field below starts
     * empty per thread and never needs a null check.
     */
    private static final class LocaleThreadLocal<T extends HashMap<?, ?>> extends ThreadLocal<T> {

        public LocaleThreadLocal() {
            super();
        }

        /**
         * The map is always a HashMap keyed by Locale; the cast to T is unchecked and relies on
         * each field declaring a HashMap type.
         */
        protected T createMap() {
            return (T)new HashMap<Locale, Object>();
        }

        /**
         * @see java.lang.ThreadLocal#initialValue()
         */
        @Override
        protected T initialValue() {
            return createMap();
        }
    }

    private static ThreadLocal<HashMap<Locale, Calendar>> calendarCache = new LocaleThreadLocal<HashMap<Locale, Calendar>>();

    private static ThreadLocal<HashMap<Locale, DateFormat>> defaultDateTimeCache = new LocaleThreadLocal<HashMap<Locale, DateFormat>>();

    private static ThreadLocal<HashMap<Locale, DateFormat>> defaultDateCache = new LocaleThreadLocal<HashMap<Locale, DateFormat>>();

    private static ThreadLocal<HashMap<Locale, DateFormat>> shortTimeCache = new LocaleThreadLocal<HashMap<Locale, DateFormat>>();

    private static ThreadLocal<HashMap<Locale, DateFormat>> mediumTimeCache = new LocaleThreadLocal<HashMap<Locale, DateFormat>>();

    private static ThreadLocal<HashMap<Locale, DateFormat>> shortDateTimeCache = new LocaleThreadLocal<HashMap<Locale, DateFormat>>();

    private static ThreadLocal<HashMap<Locale, DateFormat>> shortDateMediumTimeCache = new LocaleThreadLocal<HashMap<Locale, DateFormat>>();

    private static ThreadLocal<HashMap<Locale, NumberFormat>> currencyCache = new LocaleThreadLocal<HashMap<Locale, NumberFormat>>();

    private static ThreadLocal<HashMap<Locale, NumberFormat>> numberCache = new LocaleThreadLocal<HashMap<Locale, NumberFormat>>();

    /**
     * Two-level caches: the outer map is keyed by Locale and the inner map by the pattern string
     * passed in, so the same pattern in two locales gives two separate formats.
     */
    private static ThreadLocal<HashMap<Locale, HashMap<String, DateFormat>>> namedDateCache = new LocaleThreadLocal<HashMap<Locale, HashMap<String, DateFormat>>>();

    private static ThreadLocal<HashMap<Locale, HashMap<String, DateFormat>>> namedTimeCache = new LocaleThreadLocal<HashMap<Locale, HashMap<String, DateFormat>>>();

    private static ThreadLocal<HashMap<Locale, HashMap<String, DateFormat>>> namedDateTimeCache = new LocaleThreadLocal<HashMap<Locale, HashMap<String, DateFormat>>>();

    private static ThreadLocal<HashMap<Locale, HashMap<String, DecimalFormat>>> decimalCache = new LocaleThreadLocal<HashMap<Locale, HashMap<String, DecimalFormat>>>();

    /**
     * Pairs of search token and replacement, read two at a time by translatePattern and
     * getNamedDateTimeFormat; longer tokens come first, so 'dddd' is tried before 'ddd' and 'tt'
     * before 't'.
     */
    private static final String[] patternTokens = new String[]{ "dddd", "EEEE", "ddd", "EEE", "tt", "a", "t", "a" };

    /**
     * Global cache for the calendar object.
     *
     * @param loc
     * @return The cached calendar but with currents timezone set.
     */
    public static Calendar getCalendar( Locale loc ) {
        final Calendar c;
        // On a miss Calendar.getInstance builds a calendar for the locale; on a hit the same
        // object is returned, which callers may have changed. Either way the default timezone is
        // set again, so a change to the JVM default after caching still reaches the calendar.
        Calendar result = calendarCache.get().get( loc );
        if( result == null ) {
            c = Calendar.getInstance( loc );
            calendarCache.get().put( loc, c );
        } else {
            c = result;
        }
        // update timezone
        c.setTimeZone( TimeZone.getDefault() );
        return c;
    }

    /**
     * Gets the cached default DateTime format which is mediumDate mediumTime.
     *
     * @param loc
     * @return The cached default DateTime format.
     */
    public static DateFormat getDefaultDateTime( Locale loc ) {
        HashMap<Locale, DateFormat> cache = defaultDateTimeCache.get();
        DateFormat result = cache.get( loc );
        if( result == null ) {
            // Each locale gets its format built once per thread; later calls on that thread return
            // this same instance.
            result = DateFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.MEDIUM, loc );
            cache.put( loc, result );
        }
        return result;
    }

    /**
     * @param loc
     * @return The cached default Date format which is SHORT.
     */
    public static DateFormat getDefaultDate( Locale loc ) {
        HashMap<Locale, DateFormat> cache = defaultDateCache.get();
        DateFormat result = cache.get( loc );
        if( result == null ) {
            result = DateFormat.getDateInstance( DateFormat.SHORT, loc );
            cache.put( loc, result );
        }
        return result;
    }

    /**
     * @param loc
     * @return The cached Short format which is SHORT.
     */
    static DateFormat getShortTime( Locale loc ) {
        HashMap<Locale, DateFormat> cache = shortTimeCache.get();
        DateFormat result = cache.get( loc );
        if( result == null ) {
            result = DateFormat.getTimeInstance( DateFormat.SHORT, loc );
            cache.put( loc, result );
        }
        return result;
    }

    /**
     * @param loc
     * @return The cached time format which is MEDIUM
     */
    static DateFormat getMediumTime( Locale loc ) {
        HashMap<Locale, DateFormat> cache = mediumTimeCache.get();
        DateFormat result = cache.get( loc );
        if( result == null ) {
            result = DateFormat.getTimeInstance( DateFormat.MEDIUM, loc );
            cache.put( loc, result );
        }
        return result;
    }

    /**
     * @param loc
     * @return The cached Short DateTime format which is SHORT, SHORT
     */
    public static DateFormat getShortDateTime( Locale loc ) {
        HashMap<Locale, DateFormat> cache = shortDateTimeCache.get();
        DateFormat result = cache.get( loc );
        if( result == null ) {
            result = DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.SHORT, loc );
            cache.put( loc, result );
        }
        return result;
    }

    /**
     * @param loc
     * @return The cached DateTime format which is SHORT, MEDIUM
     */
    static DateFormat getShortDateMediumTime( Locale loc ) {
        // Unlike getDefaultDateTime, which uses MEDIUM for both parts, this combines a SHORT date
        // with a MEDIUM time.
        HashMap<Locale, DateFormat> cache = shortDateMediumTimeCache.get();
        DateFormat result = cache.get( loc );
        if( result == null ) {
            result = DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.MEDIUM, loc );
            cache.put( loc, result );
        }
        return result;
    }

    /**
     * Get a date format that is cached for the given pattern.
     *
     * @param pattern
     *            the current visual pattern
     * @return the format, not null
     */
    public static DateFormat getNamedDateFormat( String pattern, Locale loc ) {
        DateFormat retval = null;
        HashMap<Locale, HashMap<String, DateFormat>> map = namedDateCache.get();

        HashMap<String, DateFormat> patternCache = map.get( loc );
        if( patternCache != null ) {
            retval = patternCache.get( pattern );
        } else {
            // A locale seen for the first time gets an empty pattern map stored at once, so the
            // put below always has a map to write to.
            patternCache = new HashMap<String, DateFormat>();
            map.put( loc, patternCache );
        }

        if( retval == null ) {
            // pattern must not be null on a miss, as toLowerCase is called on it; the cache lookup
            // matches the exact text, so 'Short' and 'short' are stored as separate entries that
            // both build the SHORT format.
            String tmp = pattern.toLowerCase();
            if( tmp.equals( "short" ) ) {
                retval = DateFormat.getDateInstance( DateFormat.SHORT, loc );
            } else if( tmp.equals( "medium" ) ) {
                retval = DateFormat.getDateInstance( DateFormat.MEDIUM, loc );
            } else if( tmp.equals( "long" ) ) {
                // The keyword long selects DateFormat.FULL here, whereas getNamedTimeFormat maps
                // it to LONG.
                retval = DateFormat.getDateInstance( DateFormat.FULL, loc );
            } else {
                // Any other text is treated as a pattern; after token rewriting it must be valid
                // SimpleDateFormat syntax, otherwise the constructor's IllegalArgumentException
                // propagates and nothing is cached for it.
                retval = new SimpleDateFormat( translatePattern( pattern ), loc );
            }
            patternCache.put( pattern, retval );
        }

        return retval;
    }

    /**
     * Rewrites each token of patternTokens found in the pattern to its partner via
     * FormulaValueHelper.replaceText, checking the pairs in array order; a pattern containing none
     * of the tokens is returned unchanged.
     */
    private static String translatePattern( String pattern ) {
        String result = pattern;
        for( int i = 0; i < patternTokens.length; i += 2 ) {
            if( result.indexOf( patternTokens[i] ) != -1 ) {
                result = (String)FormulaValueHelper.replaceText( result, patternTokens[i], patternTokens[i + 1],
                                                                 new Integer( 0 ), new Integer( 1 ) );
            }
        }
        return result;
    }

    /**
     * Get a time format that is cached for the given pattern.
     *
     * @param pattern
     *            the current visual pattern
     * @return the format
     */
    static DateFormat getNamedTimeFormat( String pattern, Locale loc ) {
        // Time counterpart of getNamedDateFormat with its own cache; the keywords map to time
        // styles, with long as LONG.
        DateFormat retval = null;
        HashMap<Locale, HashMap<String, DateFormat>> map = namedTimeCache.get();

        HashMap<String, DateFormat> patternCache = map.get( loc );
        if( patternCache != null ) {
            retval = patternCache.get( pattern );
        } else {
            patternCache = new HashMap<String, DateFormat>();
            map.put( loc, patternCache );
        }

        // A null pattern builds and caches nothing, so the method returns null for it.
        if( retval == null && pattern != null ) {
            // check for pattern keywords
            String tmp = pattern.toLowerCase();
            if( tmp.equals( "short" ) ) {
                retval = DateFormat.getTimeInstance( DateFormat.SHORT, loc );
            } else if( tmp.equals( "medium" ) ) {
                retval = DateFormat.getTimeInstance( DateFormat.MEDIUM, loc );
            } else if( tmp.equals( "long" ) ) {
                retval = DateFormat.getTimeInstance( DateFormat.LONG, loc );
            } else {
                retval = new SimpleDateFormat( translatePattern( pattern ), loc );
            }
            patternCache.put( pattern, retval );
        }

        return retval;
    }

    /**
     * Get a date-time format that is cached for the given pattern.
     *
     * @param pattern
     *            the current visual pattern
     * @return the format, not null
     */
    static DateFormat getNamedDateTimeFormat( String pattern, Locale loc ) {
        DateFormat retval = null;
        HashMap<Locale, HashMap<String, DateFormat>> map = namedDateTimeCache.get();

        HashMap<String, DateFormat> patternCache = map.get( loc );
        if( patternCache != null ) {
            retval = patternCache.get( pattern );
        } else {
            patternCache = new HashMap<String, DateFormat>();
            map.put( loc, patternCache );
        }

        // pattern must not be null on a miss; the keyword long uses FULL for both the date and the
        // time part.
        if( retval == null ) {
            String tmp = pattern.toLowerCase();
            if( tmp.equals( "short" ) ) {
                retval = DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.SHORT, loc );
            } else if( tmp.equals( "medium" ) ) {
                retval = DateFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.MEDIUM, loc );
            } else if( tmp.equals( "long" ) ) {
                retval = DateFormat.getDateTimeInstance( DateFormat.FULL, DateFormat.FULL, loc );
            } else {
                // Same token rewriting as translatePattern, done inline on a copy of the pattern.
                tmp = pattern;
                for( int i = 0; i < patternTokens.length; i += 2 ) {
                    if( tmp.indexOf( patternTokens[i] ) != -1 ) {
                        tmp = (String)FormulaValueHelper.replaceText( tmp, patternTokens[i], patternTokens[i + 1],
                                                                      new Integer( 0 ), new Integer( 1 ) );
                    }
                }
                retval = new SimpleDateFormat( tmp, loc );
            }
            patternCache.put( pattern, retval );
        }

        return retval;
    }

    /**
     * Gets the currency format.
     *
     * @return The currency format.
     */
    public static NumberFormat getCurrencyFormat( Locale loc, Currency curr ) {
        // One currency format per locale and thread serves all currencies; the currency is
        // switched on that single instance as needed.
        HashMap<Locale, NumberFormat> cache = currencyCache.get();
        NumberFormat result = cache.get( loc );
        if( result == null ) {
            NumberFormat nf = NumberFormat.getCurrencyInstance( loc );
            cache.put( loc, nf );
            result = nf;
        }
        // A null currency becomes the ISO 4217 code XXX, which stands for no currency.
        if( curr == null ) {
            curr = Currency.getInstance( "XXX" );
        }
        // Currency.getInstance returns one instance per code, so the reference comparison detects
        // a change; setCurrency runs only when the cached format holds another currency, and the
        // change stays on the cached instance.
        if( curr != result.getCurrency() ) {
            result.setCurrency( curr );
        }
        return result;
    }

    /**
     * @param loc
     * @return number format that are cached for the locale
     */
    public static NumberFormat getNumberFormat( Locale loc ) {
        HashMap<Locale, NumberFormat> cache = numberCache.get();
        NumberFormat result = cache.get( loc );
        if( result == null ) {
            NumberFormat nf = NumberFormat.getInstance( loc );
            cache.put( loc, nf );
            return nf;
        }
        return result;
    }

    /**
     * format that are cached for the locale
     *
     * @param pattern
     *            the standard pattern
     * @param loc
     *            the locale that should be used for format
     * @return the cached format
     */
    static DecimalFormat getDecimalFormat( String pattern, Locale loc ) {
        // Unlike the named date caches, a null pattern is accepted and caches the locale's default
        // decimal format under the null key.
        DecimalFormat retval = null;
        HashMap<Locale, HashMap<String, DecimalFormat>> map = decimalCache.get();

        HashMap<String, DecimalFormat> patternCache = map.get( loc );
        if( patternCache != null ) {
            retval = patternCache.get( pattern );
        } else {
            patternCache = new HashMap<String, DecimalFormat>();
            map.put( loc, patternCache );
        }

        if( retval != null ) {
            return retval;
        }

        // NumberFormat.getInstance may return a type other than DecimalFormat for some locales;
        // then a DecimalFormat for the default locale is used instead, so the requested locale's
        // symbols are not applied.
        NumberFormat nf = NumberFormat.getInstance( loc );
        if( !( nf instanceof DecimalFormat ) ) {
            nf = new DecimalFormat();
        }

        retval = (DecimalFormat)nf;

        if( pattern != null ) {
            String tmp = pattern.toLowerCase();
            // Keywords are matched ignoring case, e.g. 'Decimal' applies ########0.00, so 3.5
            // prints as 3.50 with the locale's decimal separator, and 'percent' applies ##0%, so
            // 0.25 prints as 25%.
            if( tmp.equals( "integer" ) ) {
                retval.applyPattern( "0" );
            } else if( tmp.equals( "decimal" ) ) {
                retval.applyPattern( "########0.00" );
            } else if( tmp.equals( "percent" ) ) {
                retval.applyPattern( "##0%" );
            } else if( tmp.equals( "scientific" ) ) {
                retval.applyPattern( "0.###E0" );
            } else if( tmp.equals( "engineer" ) ) {
                retval.applyPattern( "##0.#####E0" );
            } else {
                // Any other text is applied as a DecimalFormat pattern; an invalid one throws
                // IllegalArgumentException before anything is cached for it.
                retval.applyPattern( pattern );
            }
        }

        // The cache key is the original pattern text, not the lower-cased keyword, so 'Percent'
        // and 'percent' are stored separately.
        patternCache.put( pattern, retval );
        return retval;
    }

}
