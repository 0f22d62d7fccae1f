/*
 * Hands out calendar, date, time and number format objects built from the JDK factories, keeping
 * one instance per thread, per locale and, for the named variants, per name string. Each cache
 * field is a ThreadLocal holding a HashMap, so every thread creates and reads its own maps without
 * any locking, and a format is built only the first time a thread asks for that key. The getters
 * return the cached instance itself, so a caller that changes it (time zone, pattern, lenience)
 * changes what later calls on the same thread receive. Named date and time patterns pass through
 * toJavaPattern before a SimpleDateFormat is built from them.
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
 * This is a general class for caching of formats to improve the calculation
 * speed. The formats are cached per thread and per locale.
 *
 */
public class DateFormatCache {

    /**
     * Calendars per locale for the current thread; unlike the other caches this map starts with
     * one entry, so getCalendar for the default locale returns that pre-built instance without
     * calling Calendar.getInstance(locale).
     */
    private static ThreadLocal<HashMap<Locale, Calendar>> calendarCache                    = new ThreadLocal()
                                                                                           {

                                                                                               // Builds a thread's first map, seeded with
                                                                                               // Calendar.getInstance() under the key
                                                                                               // Locale.getDefault() as read at the moment the
                                                                                               // thread first touches the cache.
                                                                                               protected HashMap<Locale, Calendar> createCalendarMap()
                                                                                               {
                                                                                                   HashMap<Locale, Calendar> map = new HashMap<Locale, Calendar>();
                                                                                                   map.put(
                                                                                                           Locale.getDefault(),
                                                                                                           Calendar.getInstance() );
                                                                                                   return map;
                                                                                               }

                                                                                               /**
                                                                                                * @return the map of calendars
                                                                                                */
                                                                                               @Override
                                                                                               protected Object initialValue()
                                                                                               {
                                                                                                   // ThreadLocal calls this once per thread on its
                                                                                                   // first get, so each thread receives its own seeded
                                                                                                   // map.
                                                                                                   return createCalendarMap();
                                                                                               }
                                                                                           };

    /**
     * Each of these maps holds one format per locale for one fixed style; HashMapThreadLocal
     * creates them empty and the matching getter fills them lazily.
     */
    private static ThreadLocal<HashMap<Locale, DateFormat>>    mediumDateTimeFormats       = new HashMapThreadLocal();

    private static ThreadLocal<HashMap<Locale, DateFormat>>    shortDateFormats            = new HashMapThreadLocal();

    private static ThreadLocal<HashMap<Locale, DateFormat>>    shortTimeFormats            = new HashMapThreadLocal();

    private static ThreadLocal<HashMap<Locale, DateFormat>>    mediumTimeFormats           = new HashMapThreadLocal();

    private static ThreadLocal<HashMap<Locale, DateFormat>>    shortDateTimeFormats        = new HashMapThreadLocal();

    private static ThreadLocal<HashMap<Locale, DateFormat>>    mixedDateTimeFormats        = new HashMapThreadLocal();

    private static ThreadLocal<HashMap<Locale, NumberFormat>>  currencyFormats             = new HashMapThreadLocal();

    private static ThreadLocal<HashMap<Locale, NumberFormat>>  numberFormats               = new HashMapThreadLocal();

    /**
     * Two-level caches: locale first, then the exact name string passed in, mapped to the format
     * built for it.
     */
    private static ThreadLocal<HashMap<Locale, HashMap<String, DateFormat>>> namedDateFormats        = new HashMapThreadLocal();

    private static ThreadLocal<HashMap<Locale, HashMap<String, DateFormat>>> namedTimeFormats        = new HashMapThreadLocal();

    private static ThreadLocal<HashMap<Locale, HashMap<String, DateFormat>>> namedDateTimeFormats    = new HashMapThreadLocal();

    /**
     * Same layout for decimal formats; here a null name is a valid key and stands for the locale's
     * default pattern.
     */
    private static ThreadLocal<HashMap<Locale, HashMap<String, DecimalFormat>>> namedDecimalFormats = new HashMapThreadLocal();

    /**
     * Get a {@link Calendar} instance for the given locale.
     *
     * @param locale the locale
     * @return the cached calendar instance
     */
    public static Calendar getCalendar( Locale locale )
    {
        // The returned Calendar is shared by every later call on this thread with the same locale,
        // so setting its time or fields affects those callers too.
        Calendar calendar = calendarCache.get().get( locale );
        if( calendar == null )
        {
            // Only reached on the first request for this locale on this thread; nothing removes
            // entries, so the calendar then stays cached for the thread's lifetime.
            calendar = Calendar.getInstance( locale );
            calendarCache.get().put( locale, calendar );
        }
        return calendar;
    }

    /**
     * Get medium Date Time format.
     *
     * @param locale the locale
     * @return the format
     */
    public static DateFormat getMediumDateTimeFormat( Locale locale )
    {
        DateFormat format;
        HashMap<Locale, DateFormat> hash = mediumDateTimeFormats.get();
        Object object;
        // All fixed-style getters follow this pattern: look up the locale in the thread's map,
        // build with the JDK factory on a miss, store and return.
        object = hash.get( locale );
        if( object == null )
        {
            format = DateFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.MEDIUM, locale );
            hash.put( locale, format );
        }
        else
        {
            format = (DateFormat)object;
        }
        return format;
    }

    /**
     * Get the short Date format.
     *
     * @param locale the locale
     * @return the format
     */
    public static DateFormat getShortDateFormat( Locale locale )
    {
        DateFormat format;
        HashMap<Locale, DateFormat> hash = shortDateFormats.get();
        Object object;
        object = hash.get( locale );
        if( object == null )
        {
            format = DateFormat.getDateInstance( DateFormat.SHORT, locale );
            hash.put( locale, format );
        }
        else
        {
            format = (DateFormat)object;
        }
        return format;
    }

    /**
     * Get the short Time format.
     *
     * @param locale the locale
     * @return the format
     */
    static DateFormat getShortTimeFormat( Locale locale )
    {
        DateFormat format;
        HashMap<Locale, DateFormat> hash = shortTimeFormats.get();
        Object object;
        object = hash.get( locale );
        if( object == null )
        {
            format = DateFormat.getTimeInstance( DateFormat.SHORT, locale );
            hash.put( locale, format );
        }
        else
        {
            format = (DateFormat)object;
        }
        return format;
    }

    /**
     * Get the medium Time format.
     *
     * @param locale the locale
     * @return the format
     */
    static DateFormat getMediumTimeFormat( Locale locale )
    {
        DateFormat format;
        HashMap<Locale, DateFormat> hash = mediumTimeFormats.get();
        Object object;
        object = hash.get( locale );
        if( object == null )
        {
            format = DateFormat.getTimeInstance( DateFormat.MEDIUM, locale );
            hash.put( locale, format );
        }
        else
        {
            format = (DateFormat)object;
        }
        return format;
    }

    /**
     * Get the short Date Time format.
     *
     * @param locale the locale
     * @return the format
     */
    public static DateFormat getShortDateTimeFormat( Locale locale )
    {
        DateFormat format;
        HashMap<Locale, DateFormat> hash = shortDateTimeFormats.get();
        Object object;
        object = hash.get( locale );
        if( object == null )
        {
            format = DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.SHORT, locale );
            hash.put( locale, format );
        }
        else
        {
            format = (DateFormat)object;
        }
        return format;
    }

    /**
     * Get a mixed medium Date Time format.
     *
     * @param locale the locale
     * @return the format
     */
    static DateFormat getMixedDateTimeFormat( Locale locale )
    {
        DateFormat format;
        HashMap<Locale, DateFormat> hash = mixedDateTimeFormats.get();
        Object object;
        object = hash.get( locale );
        if( object == null )
        {
            // Mixed means a SHORT date part combined with a MEDIUM time part.
            format = DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.MEDIUM, locale );
            hash.put( locale, format );
        }
        else
        {
            format = (DateFormat)object;
        }
        return format;
    }

    /**
     * Get a {@link SimpleDateFormat} that can handle the given pattern.
     *
     * @param name the pattern, never <code>null</code>
     * @param locale the locale
     * @return the date format
     */
    public static DateFormat getNamedDateFormat( String name, Locale locale )
    {
        DateFormat format = null;
        HashMap<Locale, HashMap<String, DateFormat>> map = namedDateFormats.get();
        // The inner map is keyed by the name exactly as given, while the keyword tests below use a
        // lower-case copy, so "Short" and "short" produce equal formats stored as two separate
        // entries.
        HashMap<String, DateFormat> byNameMatch = map.get( locale );
        if( byNameMatch != null )
        {
            format = byNameMatch.get( name );
        }
        else
        {
            // On the first request for a locale an empty inner map is registered before any format
            // exists, so the put below always has a target.
            byNameMatch = new HashMap<String, DateFormat>();
            map.put( locale, byNameMatch );
        }
        if( format == null )
        {
            // name must not be null here, since toLowerCase is called on it directly.
            String lowerName = name.toLowerCase();
            if( lowerName.equals( "short" ) )
            {
                format = DateFormat.getDateInstance( DateFormat.SHORT, locale );
            }
            else if( lowerName.equals( "medium" ) )
            {
                format = DateFormat.getDateInstance( DateFormat.MEDIUM, locale );
            }
            else if( lowerName.equals( "long" ) )
            {
                // In this method the keyword "long" selects the FULL date style, whereas
                // getNamedTimeFormat maps "long" to LONG.
                format = DateFormat.getDateInstance( DateFormat.FULL, locale );
            }
            else
            {
                // Any other name is taken as a pattern; toJavaPattern rewrites its tokens first,
                // and an invalid pattern makes the SimpleDateFormat constructor throw
                // IllegalArgumentException before anything is cached for the name.
                format = new SimpleDateFormat( toJavaPattern( name ), locale );
            }
            byNameMatch.put( name, format );
        }
        return format;
    }

    /**
     * Pairs read two at a time: an even index holds the token searched for, the following odd
     * index its replacement. Longer tokens come before their shorter prefixes ("dddd" before
     * "ddd", "tt" before "t"), so the longer form is handled first.
     */
    private static final String[] patternTokens = new String[]{ "dddd", "EEEE", "ddd", "EEE", "tt", "a", "t", "a" };

    /**
     * Rewrites a formula date pattern into a SimpleDateFormat pattern by passing each token pair
     * of patternTokens to FormulaCalendarUtil.substituteDefault.
     */
    private static String toJavaPattern( String pattern )
    {
        String ret = pattern;
        for( int i = 0; i < patternTokens.length; i += 2 )
        {
            // The indexOf test skips the call for tokens that do not occur; each step's result
            // feeds the next, so the order of patternTokens matters.
            if( ret.indexOf( patternTokens[i] ) != -1 )
            {
                ret = (String)FormulaCalendarUtil.substituteDefault( ret, patternTokens[i], patternTokens[i + 1], new Integer( 0 ), new Integer( 1 ) );
            }
        }
        return ret;
    }

    /**
     * Get a {@link SimpleDateFormat} that can handle the given pattern.
     *
     * @param name the pattern, may be <code>null</code>
     * @param locale the locale
     * @return the date format, or <code>null</code> if the name is <code>null</code> and nothing is cached
     */
    static DateFormat getNamedTimeFormat( String name, Locale locale )
    {
        DateFormat format = null;
        HashMap<Locale, HashMap<String, DateFormat>> map = namedTimeFormats.get();
        HashMap<String, DateFormat> byNameMatch = map.get( locale );
        if( byNameMatch != null )
        {
            format = byNameMatch.get( name );
        }
        else
        {
            byNameMatch = new HashMap<String, DateFormat>();
            map.put( locale, byNameMatch );
        }
        // Entries are only stored inside this branch, which requires a non-null name, so a null
        // name never finds a cached format and the method returns null for it.
        if( format == null && name != null )
        {
            String lowerName = name.toLowerCase();
            if( lowerName.equals( "short" ) )
            {
                format = DateFormat.getTimeInstance( DateFormat.SHORT, locale );
            }
            else if( lowerName.equals( "medium" ) )
            {
                format = DateFormat.getTimeInstance( DateFormat.MEDIUM, locale );
            }
            else if( lowerName.equals( "long" ) )
            {
                // Here "long" selects the LONG time style.
                format = DateFormat.getTimeInstance( DateFormat.LONG, locale );
            }
            else
            {
                format = new SimpleDateFormat( toJavaPattern( name ), locale );
            }
            byNameMatch.put( name, format );
        }
        return format;
    }

    /**
     * Get a {@link SimpleDateFormat} that can handle the given pattern.
     *
     * @param name the pattern, never <code>null</code>
     * @param locale the locale
     * @return the date format
     */
    static DateFormat getNamedDateTimeFormat( String name, Locale locale )
    {
        DateFormat format = null;
        HashMap<Locale, HashMap<String, DateFormat>> map = namedDateTimeFormats.get();
        HashMap<String, DateFormat> byNameMatch = map.get( locale );
        if( byNameMatch != null )
        {
            format = byNameMatch.get( name );
        }
        else
        {
            byNameMatch = new HashMap<String, DateFormat>();
            map.put( locale, byNameMatch );
        }
        if( format == null )
        {
            // As in getNamedDateFormat, name must not be null.
            String lowerName = name.toLowerCase();
            String pattern;
            if( lowerName.equals( "short" ) )
            {
                format = DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.SHORT, locale );
            }
            else if( lowerName.equals( "medium" ) )
            {
                format = DateFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.MEDIUM, locale );
            }
            else if( lowerName.equals( "long" ) )
            {
                // "long" uses FULL for both the date and the time part.
                format = DateFormat.getDateTimeInstance( DateFormat.FULL, DateFormat.FULL, locale );
            }
            else
            {
                pattern = name;
                // Applies the same token pairs, in the same order, as toJavaPattern.
                for( int i = 0; i < patternTokens.length; i += 2 )
                {
                    if( pattern.indexOf( patternTokens[i] ) != -1 )
                    {
                        pattern = (String)FormulaCalendarUtil.substituteDefault( pattern, patternTokens[i], patternTokens[i + 1], new Integer( 0 ), new Integer( 1 ) );
                    }
                }
                format = new SimpleDateFormat( pattern, locale );
            }
            // Cached under the name as given, not the lower-case copy.
            byNameMatch.put( name, format );
        }
        return format;
    }

    /**
     * Get a currency format.
     *
     * @param locale the locale
     * @return the format
     */
    public static NumberFormat getCurrencyFormat( Locale locale )
    {
        NumberFormat format;
        HashMap<Locale, NumberFormat> hash = currencyFormats.get();
        Object object;
        object = hash.get( locale );
        if( object == null )
        {
            format = NumberFormat.getCurrencyInstance( locale );
            hash.put( locale, format );
        }
        else
        {
            format = (NumberFormat)object;
        }
        return format;
    }

    /**
     * Get a number format.
     *
     * @param locale the locale
     * @return the format
     */
    public static NumberFormat getNumberFormat( Locale locale )
    {
        NumberFormat format;
        HashMap<Locale, NumberFormat> hash = numberFormats.get();
        Object object;
        object = hash.get( locale );
        if( object == null )
        {
            format = NumberFormat.getInstance( locale );
            hash.put( locale, format );
        }
        else
        {
            format = (NumberFormat)object;
        }
        return format;
    }

    /**
     * Get a {@link DecimalFormat} that can handle the given pattern.
     *
     * @param name the pattern, may be <code>null</code> for the locale's default pattern
     * @param locale the locale
     * @return the decimal format
     */
    static DecimalFormat getNamedDecimalFormat( String name, Locale locale )
    {
        DecimalFormat format = null;
        HashMap<Locale, HashMap<String, DecimalFormat>> map = namedDecimalFormats.get();
        HashMap<String, DecimalFormat> byNameMatch = map.get( locale );
        if( byNameMatch != null )
        {
            format = byNameMatch.get( name );
        }
        else
        {
            byNameMatch = new HashMap<String, DecimalFormat>();
            map.put( locale, byNameMatch );
        }
        // A hit returns at once; this includes the null name once it has been cached.
        if( format != null )
        {
            return format;
        }
        // Each miss starts from the locale's default number format, so grouping and decimal
        // symbols come from the locale even when a pattern is applied afterwards.
        NumberFormat numberFormat = DecimalFormat.getInstance( locale );
        // NumberFormat.getInstance is declared to return any NumberFormat; when the locale yields
        // another subclass, a plain DecimalFormat is used, whose symbols come from the default
        // locale rather than the requested one.
        if( !( numberFormat instanceof DecimalFormat ) )
        {
            numberFormat = new DecimalFormat();
        }
        format = (DecimalFormat)numberFormat;
        // With a null name no pattern is applied, and the locale's default format is cached under
        // the null key.
        if( name != null )
        {
            String lowerName = name.toLowerCase();
            if( lowerName.equals( "integer" ) )
            {
                // Pattern "0" prints no fraction digits; with DecimalFormat's default HALF_EVEN
                // rounding, 2.5 becomes "2" and 3.5 becomes "4".
                format.applyPattern( "0" );
            }
            else if( lowerName.equals( "decimal" ) )
            {
                format.applyPattern( "########0.00" );
            }
            else if( lowerName.equals( "percent" ) )
            {
                // The percent pattern multiplies by 100, so 0.256 formats as "26%".
                format.applyPattern( "##0%" );
            }
            else if( lowerName.equals( "scientific" ) )
            {
                // Scientific notation with one integer digit and up to three fraction digits, so
                // 12340 becomes "1.234E4".
                format.applyPattern( "0.###E0" );
            }
            else if( lowerName.equals( "engineer" ) )
            {
                // The ##0 integer part keeps exponents at multiples of three, so 12345 becomes
                // "12.345E3".
                format.applyPattern( "##0.#####E0" );
            }
            else
            {
                // Any other name is taken as a DecimalFormat pattern; applyPattern throws
                // IllegalArgumentException on an invalid one before the put, so nothing is cached
                // for it.
                format.applyPattern( name );
            }
        }
        // The freshly built format is stored under the name as given, including null.
        byNameMatch.put( name, format );
        return format;
    }

    /**
     * Supplies an empty HashMap as each thread's initial value; it is raw-typed so one class
     * serves every cache field regardless of its generic value type.
     */
    private static class HashMapThreadLocal extends ThreadLocal
    {

        /**
         * @return a new HashMap
         */
        @Override
        protected Object initialValue()
        {
            return new HashMap<Object, Object>();
        }
    }
}
