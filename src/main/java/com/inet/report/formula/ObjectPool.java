package com.inet.report.formula;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * The ObjectPool stores per-thread instances of expensive objects like calendars and
 * formats for use in the formula engine.
 *
 */
public class ObjectPool {
    /**
     * One map per thread, because Calendar is mutable and not thread-safe; each thread starts with
     * a calendar for the default locale.
     */
    private static ThreadLocal<HashMap<Locale, Calendar>> calendars = new ThreadLocal<HashMap<Locale, Calendar>>() {
        @Override
        protected HashMap<Locale, Calendar> initialValue() {
            HashMap<Locale, Calendar> ret = new HashMap<Locale, Calendar>();
            ret.put( Locale.getDefault(), Calendar.getInstance() );
            return ret;
        }
    };
    /**
     * Every pool is thread-local for the same reason: DateFormat and NumberFormat hold mutable
     * state and must not be shared across threads.
     */
    private static ThreadLocal<HashMap<Locale, DateFormat>> dateFormats = new ThreadLocalHashMap();
    private static ThreadLocal<HashMap<Locale, DateFormat>> shortDateFormats = new ThreadLocalHashMap();
    private static ThreadLocal<HashMap<Locale, DateFormat>> shortTimeFormats = new ThreadLocalHashMap();
    private static ThreadLocal<HashMap<Locale, DateFormat>> mediumTimeFormats = new ThreadLocalHashMap();
    private static ThreadLocal<HashMap<Locale, DateFormat>> shortDateShortTimeFormat = new ThreadLocalHashMap();
    private static ThreadLocal<HashMap<Locale, DateFormat>> shortDateMediumTimeFormat = new ThreadLocalHashMap();

    private static ThreadLocal<HashMap<Locale, NumberFormat>> numberFormatsCurrency = new ThreadLocalHashMap();
    private static ThreadLocal<HashMap<Locale, NumberFormat>> numberFormats = new ThreadLocalHashMap();

    private static ThreadLocal<HashMap<Locale, HashMap<String, DateFormat>>> dateFormat = new ThreadLocalHashMap();
    private static ThreadLocal<HashMap<Locale, HashMap<String, DateFormat>>> timeFormat = new ThreadLocalHashMap();
    private static ThreadLocal<HashMap<Locale, HashMap<String, DateFormat>>> dateTimeFormat = new ThreadLocalHashMap();
    private static ThreadLocal<HashMap<Locale, HashMap<String, DecimalFormat>>> numberFormat = new ThreadLocalHashMap();

    /**
     * Pairs of (formula token, SimpleDateFormat token): even indexes are searched, the following
     * odd index replaces them. Longer tokens come before their prefixes, so "dddd" is replaced
     * before "ddd", and "tt" before "t".
     */
    private static final String[] DFORM =
        { "dddd", "EEEE", "ddd", "EEE", "tt", "a", "t", "a" };

    /**
     * Gets a cached Calendar-instance for given locale
     *
     * @param locale the Locale
     * @return a cached instance of Calendar
     */
    public static Calendar getCalendar( Locale locale ) {
        // Callers receive the cached instance itself; any field they set stays set for the next
        // caller on the same thread.
        Calendar cal = calendars.get().get( locale );
        if( cal == null ) {
            cal = Calendar.getInstance( locale );
            calendars.get().put( locale, cal );
        }
        return cal;
    }

    /**
     * Gets a cached {@link DateFormat}-instance for given locale, using the format
     * {@link DateFormat#MEDIUM} for date and time
     *
     * @param locale the Locale
     * @return the DateFormat instance
     */
    public static DateFormat getDateTimeFormat( Locale locale ) {
        HashMap<Locale, DateFormat> map = dateFormats.get();
        DateFormat df = map.get( locale );
        if( df == null ) {
            df = DateFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.MEDIUM, locale );
            map.put( locale, df );
        }
        return df;
    }

    /**
     * Gets a cached {@link DateFormat}-instance for given locale, using the format
     * {@link DateFormat#SHORT}
     *
     * @param locale the Locale
     * @return the DateFormat instance
     */
    public static DateFormat getShortDateFormat( Locale locale ) {
        HashMap<Locale, DateFormat> map = shortDateFormats.get();
        DateFormat df = map.get( locale );
        if( df == null ) {
            df = DateFormat.getDateInstance( DateFormat.SHORT, locale );
            map.put( locale, df );
        }
        return df;
    }

    /**
     * Gets a cached {@link DateFormat}-instance for given locale, using the format
     * {@link DateFormat#SHORT}
     *
     * @param locale the Locale
     * @return the DateFormat instance
     */
    static DateFormat getShortTimeFormat( Locale locale ) {
        HashMap<Locale, DateFormat> map = shortTimeFormats.get();
        DateFormat df = map.get( locale );
        if( df == null ) {
            df = DateFormat.getTimeInstance( DateFormat.SHORT, locale );
            map.put( locale, df );
        }
        return df;
    }

    /**
     * Gets a cached {@link DateFormat}-instance for given locale, using the format
     * {@link DateFormat#MEDIUM}
     *
     * @param locale the Locale
     * @return the DateFormat instance
     */
    static DateFormat getMediumTimeFormat( Locale locale ) {
        HashMap<Locale, DateFormat> map = mediumTimeFormats.get();
        DateFormat df = map.get( locale );
        if( df == null ) {
            df = DateFormat.getTimeInstance( DateFormat.MEDIUM, locale );
            map.put( locale, df );
        }
        return df;
    }

    /**
     * Gets a cached {@link DateFormat}-instance for given locale, using the format
     * {@link DateFormat#SHORT}
     *
     * @param locale the Locale
     * @return the DateFormat instance
     */
    public static DateFormat getShortDateShortTimeFormat( Locale locale ) {
        HashMap<Locale, DateFormat> map = shortDateShortTimeFormat.get();
        DateFormat df = map.get( locale );
        if( df == null ) {
            df = DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.SHORT, locale );
            map.put( locale, df );
        }
        return df;
    }

    /**
     * Gets a cached {@link DateFormat}-instance for given locale, using the format
     * {@link DateFormat#SHORT} for date and {@link DateFormat#MEDIUM} for time
     *
     * @param locale the Locale
     * @return the DateFormat instance
     */
    static DateFormat getShortDateMediumTimeFormat( Locale locale ) {
        HashMap<Locale, DateFormat> map = shortDateMediumTimeFormat.get();
        DateFormat df = map.get( locale );
        if( df == null ) {
            df = DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.MEDIUM, locale );
            map.put( locale, df );
        }
        return df;
    }

    /**
     * Gets a cached {@link DateFormat}-instance for given locale
     *
     * @param basePattern the custom date pattern
     * @param locale the Locale
     * @return the DateFormat instance
     */
    public static DateFormat getDateFormat( String basePattern, Locale locale ) {
        DateFormat df = null;
        HashMap<Locale, HashMap<String, DateFormat>> map = dateFormat.get();
        HashMap<String, DateFormat> tmp = map.get( locale );
        if( tmp != null ) {
            df = tmp.get( basePattern );
        } else {
            tmp = new HashMap<String, DateFormat>();
            map.put( locale, tmp );
        }
        if( df == null ) {
            // The keywords are matched ignoring case, but the cache key stays the original string,
            // so "Short" and "short" get separate entries.
            String pattern = basePattern.toLowerCase();
            if( pattern.equals( "short" ) ) {
                df = DateFormat.getDateInstance( DateFormat.SHORT, locale );
            } else if( pattern.equals( "medium" ) ) {
                df = DateFormat.getDateInstance( DateFormat.MEDIUM, locale );
            } else if( pattern.equals( "long" ) ) {
                df = DateFormat.getDateInstance( DateFormat.FULL, locale );
            } else {
                // Every pattern that is not a keyword goes to SimpleDateFormat after the token
                // conversion; an invalid pattern makes SimpleDateFormat throw
                // IllegalArgumentException and nothing is cached.
                pattern = convertPattern( basePattern );
                df = new SimpleDateFormat( pattern, locale );
            }
            tmp.put( basePattern, df );
        }
        return df;
    }

    /**
     * Converts day name and am/pm tokens of the pattern to the SimpleDateFormat tokens.
     *
     * @param pattern the date pattern
     * @return the converted pattern
     */
    private static String convertPattern( String pattern ) {
        String pat = pattern;

        // The step of 2 walks the pairs in DFORM; the check for presence avoids calling replace
        // when the token is missing.
        for( int i = 0; i < DFORM.length; i += 2 ) {
            if( pat.indexOf( DFORM[i] ) != -1 ) {
                pat = (String)FormulaUtils.replace( pat, DFORM[i], DFORM[i + 1], new Integer( 0 ),
                    new Integer( 1 ) );
            }
        }
        return pat;
    }

    /** 
     * get the time format
     *
     * @param basePattern the basePattern
     * @param locale the {@link Locale}
     * @return the {@link DateFormat}
     */
    static DateFormat getTimeFormat( String basePattern, Locale locale ) {
        DateFormat df = null;
        HashMap<Locale, HashMap<String, DateFormat>> map = timeFormat.get();
        HashMap<String, DateFormat> tmp = map.get( locale );
        if( tmp != null ) {
            df = tmp.get( basePattern );
        } else {
            tmp = new HashMap<String, DateFormat>();
            map.put( locale, tmp );
        }
        if( df == null ) {
            // A null pattern yields null and nothing is cached, so the next call with null repeats
            // the lookup.
            if( basePattern != null ) {
                String pattern = basePattern.toLowerCase();
                if( pattern.equals( "short" ) ) {
                    df = DateFormat.getTimeInstance( DateFormat.SHORT, locale );
                } else if( pattern.equals( "medium" ) ) {
                    df = DateFormat.getTimeInstance( DateFormat.MEDIUM, locale );
                } else if( pattern.equals( "long" ) ) {
                    df = DateFormat.getTimeInstance( DateFormat.LONG, locale );
                } else {
                    pattern = convertPattern( basePattern );
                    df = new SimpleDateFormat( pattern, locale );
                }
                tmp.put( basePattern, df );
            }
        }
        return df;
    }

    /**
     * Get the date time format.
     *
     * @param basePattern the based pattern
     * @param locale the {@link Locale}
     * @return the {@link DateFormat}
     */
    static DateFormat getDateTimeFormat( String basePattern, Locale locale ) {
        DateFormat df = null;
        HashMap<Locale, HashMap<String, DateFormat>> map = dateTimeFormat.get();
        HashMap<String, DateFormat> tmp = map.get( locale );
        if( tmp != null ) {
            df = tmp.get( basePattern );
        } else {
            tmp = new HashMap<String, DateFormat>();
            map.put( locale, tmp );
        }
        if( df == null ) {
            String pattern = basePattern.toLowerCase();
            if( pattern.equals( "short" ) ) {
                df = DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.SHORT, locale );
            } else if( pattern.equals( "medium" ) ) {
                df = DateFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.MEDIUM, locale );
            } else if( pattern.equals( "long" ) ) {
                df = DateFormat.getDateTimeInstance( DateFormat.FULL, DateFormat.FULL, locale );
            } else {
                // Same token conversion as convertPattern, written out inline.
                pattern = basePattern;

                // convert day name and am/pm tokens to the SimpleDateFormat tokens
                for( int i = 0; i < DFORM.length; i += 2 ) {
                    if( pattern.indexOf( DFORM[i] ) != -1 ) {
                        pattern = (String)FormulaUtils.replace( pattern, DFORM[i], DFORM[i + 1], new Integer( 0 ),
                            new Integer( 1 ) );
                    }
                }
                df = new SimpleDateFormat( pattern, locale );
            }
            tmp.put( basePattern, df );
        }
        return df;
    }

    /**
     * Gets a cached NumberFormat-instance for given locale using the format.
     * {@link NumberFormat#getCurrencyInstance()}.
     *
     * @param locale the Locale
     * @return the NumberFormat instance
     */
    public static NumberFormat getNumberFormatCurrency( Locale locale ) {
        HashMap<Locale, NumberFormat> map = numberFormatsCurrency.get();
        NumberFormat nf = map.get( locale );
        if( nf == null ) {
            nf = NumberFormat.getCurrencyInstance( locale );
            map.put( locale, nf );
        }
        return nf;

    }

    /**
     * Gets a cached {@link NumberFormat}-instance for given locale using the format
     * {@link NumberFormat#getInstance()}.
     *
     * @param locale the Locale
     * @return the NumberFormat instance
     */
    public static NumberFormat getNumberFormat( Locale locale ) {
        HashMap<Locale, NumberFormat> map = numberFormats.get();
        NumberFormat nf = map.get( locale );
        if( nf == null ) {
            nf = NumberFormat.getInstance( locale );
            map.put( locale, nf );
        }
        return nf;

    }

    /**
     * Get the number format.
     *
     * @param basePattern the pattern
     * @param locale the {@link Locale}
     * @return the {@link DecimalFormat}
     */
    static DecimalFormat getNumberFormat( String basePattern, Locale locale ) {
        DecimalFormat df = null;
        HashMap<Locale, HashMap<String, DecimalFormat>> map = numberFormat.get();
        HashMap<String, DecimalFormat> tmp = map.get( locale );
        if( tmp != null ) {
            df = tmp.get( basePattern );
        } else {
            tmp = new HashMap<String, DecimalFormat>();
            map.put( locale, tmp );
        }
        // A hit returns the cached formatter as is; on a miss a new formatter is built and stored
        // under the exact basePattern, null included.
        if( df != null ) {
            return df;
        }
        NumberFormat n = DecimalFormat.getInstance( locale );
        // getInstance may return a NumberFormat that is not a DecimalFormat
        if( !( n instanceof DecimalFormat ) ) {
            // A plain DecimalFormat has default symbols, not the locale's, but it does support
            // applyPattern.
            n = new DecimalFormat();
        }
        df = (DecimalFormat)n;

        // With a null pattern the locale's default pattern is kept and cached under the null key.
        if( basePattern != null ) {
            String pattern = basePattern.toLowerCase();
            if( pattern.equals( "integer" ) ) {
                df.applyPattern( "0" );
            } else if( pattern.equals( "decimal" ) ) {
                // Examples: "decimal" formats 1234.5 as 1234.50, "percent" formats 0.256 as 26%,
                // "scientific" formats 12345 as 1.234E4 (1.2345 rounded to three places).
                df.applyPattern( "########0.00" );
            } else if( pattern.equals( "percent" ) ) {
                df.applyPattern( "##0%" );
            } else if( pattern.equals( "scientific" ) ) {
                df.applyPattern( "0.###E0" );
            } else if( pattern.equals( "engineer" ) ) {
                df.applyPattern( "##0.#####E0" );
            } else {
                // Anything else is taken as a raw DecimalFormat pattern; an invalid one makes
                // applyPattern throw IllegalArgumentException before the instance is cached.
                df.applyPattern( basePattern );
            }
        }
        tmp.put( basePattern, df );
        return df;
    }

    /**
     * Raw type, so one subclass can supply the empty initial map for every typed pool above.
     */
    @SuppressWarnings( "rawtypes" )
    private static class ThreadLocalHashMap extends ThreadLocal {
        @Override
        protected Object initialValue() {
            return new HashMap<Object, Object>();
        }
    }
}
