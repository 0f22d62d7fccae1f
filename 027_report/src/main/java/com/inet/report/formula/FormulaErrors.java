package com.inet.report.formula;

import com.inet.report.Engine;
import com.inet.report.FormulaCurrency;
import com.inet.report.FormulaRange;
import com.inet.report.ImageUtil;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.ReportViewerSupport;
import com.inet.report.rowsource.SortKey;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.Collator;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.RuleBasedCollator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;

/**
 * Comparator for formula values together with helper implementations of formula functions and error messages.
 */
public final class FormulaErrors implements Comparator, Serializable {

    /** Name of the formula that contains the error. */
    String formulaName;

    /** Code of the formula that contains the error. */
    String formulaText;

    /** size of the collator pools */
    private static final int poolSize = Integer.parseInt( ReportViewerSupport.configProperties.getProperty( "MaxActiveRequests", "5" ) ) + 2;

    /** pool of collators with primary strength, handed out in turn */
    private static Comparator[] primaryCollators = new Comparator[poolSize];

    /** pool of collators with tertiary strength, handed out in turn */
    private static Comparator[] secondaryCollators = new Comparator[poolSize];

    private static int primaryIndex = 0;

    private static int secondaryIndex = 0;

    private static final Object primaryLock = "";

    private static final Object secondaryLock = "";

    /**
     * Fills the collator pools.
     */
    static {
        for ( int i = 0 ; i < poolSize ; i++ ) {
            try {
                RuleBasedCollator collator = (RuleBasedCollator)createCollator( Locale.US ).clone();
                RuleBasedCollator collator2 = (RuleBasedCollator)collator.clone();
                collator.setStrength( Collator.PRIMARY );
                collator2.setStrength( Collator.TERTIARY );
                primaryCollators[i] = collator;
                secondaryCollators[i] = collator2;
            } catch ( Throwable t ) {
                // fall back to a plain case insensitive order
                primaryCollators[i] = String.CASE_INSENSITIVE_ORDER;
            }
        }
        if ( ReportViewerSupport.isDetailEnabled() ) {
            ReportViewerSupport.logDebug( "Starting " + poolSize + " collator instances" );
        }
    }

    static final Double ZERO_DOUBLE = new Double( 0.0 );

    static final Date ZERO_DATE = new Date( 0, 0, 0 );

    private static final Integer ZERO_INTEGER = new Integer( 0 );

    /** A FormulaEngine instance. */
    final FormulaEngine context;

    /**
     * Returns the next collator with primary strength from the pool.
     *
     * @return custom collator
     */
    public static Comparator getPrimaryCollator() {
        return nextPrimaryCollator();
    }

    /**
     * Creates our standard collator for comparisons: the rules of the given locale extended by rules for spaces,
     * control characters and dashes.
     *
     * @param locale
     *            the locale whose rules are extended
     * @return collator
     * @throws ParseException
     *             parsing rules failed
     */
    public static RuleBasedCollator createCollator( Locale locale ) throws ParseException {
        RuleBasedCollator pattern = (RuleBasedCollator)Collator.getInstance( locale );
        String rules = pattern.getRules();
        // spaces and control characters
        rules = rules
                + "&\u0301<' ';'\u00A0';'\u2000';'\u2001';'\u2002';'\u2003';'\u2004';'\u2005';'\u2006';'\u2007';'\u2008';'\u2009';'\u200a';'\u3000';'\ufeff';'\r' ;'\t' ;'\n';'\f';'\u000B'";
        // hyphens and dashes
        rules = rules
                + "&'\u000B'<'-';\u00AD;\u2010;\u2011;\u2012;\u2013;\u2014;\u2015;\u2212";
        return new RuleBasedCollator( rules );
    }

    /**
     * Construction.
     *
     * @param engine
     *            a FormulaEngine instance.
     */
    public FormulaErrors( FormulaEngine engine ) {
        this.context = engine;
    }

    /**
     * Helper function to trim trailing blanks in database strings.
     */
    private static final String trimTrailingSpaces( String str ) {
        int i = str.length();
        while ( i > 0 && str.charAt( i - 1 ) == ' ' )
            i--;
        return str.substring( 0, i );
    }

    /**
     * Rough comparison of two arbitrary formula values. For pattern matching see matchesValue!
     *
     * @param a
     *            first value
     * @param b
     *            second value
     * @return -1, 0 or +1
     */
    public static final int compareValues( Object a, Object b ) {
        if ( a == b ) {
            // same value
            return 0;
        } else if ( a == null && "".equals( b ) ) {
            // an empty string is treated as null
            return 0;
        } else if ( a == null && b != null ) {
            return -1;
        } else if ( b == null && "".equals( a ) ) {
            // an empty string is treated as null
            return 0;
        } else if ( b == null && a != null ) {
            return 1;
        } else if ( a instanceof String ) {
            String a_ = trimTrailingSpaces( (String)a );
            if ( b instanceof Object[] ) {
                Object[] srcs = (Object[])b;
                if ( srcs[0] instanceof String ) {
                    for ( int i = 0, multi = srcs.length ; i < multi ; i++ ) {
                        if ( a_.equals( trimTrailingSpaces( (String)srcs[i] ) ) ) {
                            return 0;
                        }
                    }
                    // not found
                }
                return 1;
            } else if ( !( b instanceof String ) ) {
                throw new ClassCastException( "can not compare string and " + b.getClass() );
            }
            // use a collator from the pool
            Comparator collator = nextPrimaryCollator();
            if ( collator != null ) {
                return collator.compare( a_, trimTrailingSpaces( (String)b ) );
            }
            return a_.toLowerCase().compareTo( trimTrailingSpaces( (String)b ).toLowerCase() );
        } else if ( a instanceof BigDecimal && b instanceof BigDecimal ) {
            BigDecimal fa = (BigDecimal)a;
            BigDecimal fb = (BigDecimal)b;
            return fa.compareTo( fb );
        } else if ( a instanceof BigInteger && b instanceof BigInteger ) {
            BigInteger fa = (BigInteger)a;
            BigInteger fb = (BigInteger)b;
            return fa.compareTo( fb );
        } else if ( a instanceof Number && !( b instanceof FormulaRange ) ) {
            double fa = ( (Number)a ).doubleValue();
            double fb;
            if ( b instanceof Number ) {
                fb = ( (Number)b ).doubleValue();
            } else {
                throw new ClassCastException( "Type error: trying to compare a number to a " + b.getClass().toString()
                        + "." );
            }
            return ( fa < fb ) ? -1 : ( fa > fb ) ? 1 : 0;
        } else if ( a instanceof Boolean ) {
            if ( a.equals( b ) ) {
                return 0;
            } else if ( ( (Boolean)a ).booleanValue() ) {
                return +1;
            } else {
                return -1;
            }
        } else if ( a instanceof Time && b instanceof Time ) {
            OperatorNode opde = new OperatorNode( 181, new FormulaValue( a, 10,
                    new ExpressionOptions( -1, -1 ) ), new FormulaValue( b, 10, new ExpressionOptions(
                    -1, -1 ) ), null );
            try {
                Object res = opde.eval( null );
                double nres = ( (Double)res ).doubleValue();
                if ( nres < 0 ) {
                    return -1;
                } else if ( nres > 0 ) {
                    return +1;
                } else {
                    return 0;
                }
            } catch ( Exception e ) {
                return 1;
            }
        } else if ( a instanceof java.util.Date && b instanceof java.util.Date ) {
            long dt = ( (java.util.Date)a ).getTime() - ( (java.util.Date)b ).getTime();
            if ( dt < 0 ) {
                return -1;
            } else if ( dt > 0 ) {
                return 1;
            } else {
                return 0;
            }
        } else if ( a instanceof FormulaRange ) {
            if ( OperatorNode.matchesValue( b, a ).equals( Boolean.TRUE ) ) {
                return 0;
            }
            return 1;
        } else if ( b instanceof FormulaRange ) {
            if ( OperatorNode.matchesValue( a, b ).equals( Boolean.TRUE ) ) {
                return 0;
            }
            return 1;
        } else if ( a instanceof SortKey || b instanceof SortKey ) {
            throw new RuntimeException( "RowSourceObject should be compared with RowSourceComparator." );
        } else {
            // basic type
            if ( a.equals( b ) ) {
                return 0;
            } else {
                return 1;
            }
        }
    }

    /**
     * Find substring within string. Formula Language: Instr.
     *
     * @param o
     *            the string to search in
     * @param ifnd
     *            the pattern to search for
     * @return 1 based position, 0 if not found or if a value is null
     */
    static final Object instr( Object o, Object ifnd ) {
        return instr( new Integer( 1 ), o, ifnd );
    }

    /**
     * Find substring within string. Formula Language: Instr.
     *
     * @param o1
     *            the string to search in, or the integer start index to search from
     * @param o2
     *            the pattern to search for, or the string to search in
     * @param o3
     *            the pattern to search for, or the compare mode
     * @return 1 based position, 0 if not found or if a value is null
     */
    static final Object instr( Object o1, Object o2, Object o3 ) {
        Object v;
        if ( o1 instanceof Number ) { // second form
            v = findSubstring( o1, o2, o3, new Integer( 0 ) );
        } else { // first form
            v = findSubstring( new Integer( 1 ), o1, o2, o3 );
        }
        return v;
    }

    /**
     * Find substring within string. Formula Language: Instr.
     *
     * @param o1
     *            the start index to search from (1 based)
     * @param o2
     *            the string to search in
     * @param o3
     *            the pattern to search for
     * @param o4
     *            0 for a case sensitive search, any other value for a case insensitive search
     * @return 1 based position, 0 if not found or if a value is null
     */
    static final Integer findSubstring( Object o1, Object o2, Object o3, Object o4 ) {
        int start = ( (Number)o1 ).intValue();
        if ( o2 == null || o3 == null ) {
            return ZERO_INTEGER;
        }
        int flags = ( (Number)o4 ).intValue();
        if ( flags != 0 ) {
            o2 = ( (String)o2 ).toLowerCase();
            o3 = ( (String)o3 ).toLowerCase();
        }
        return new Integer( ( (String)o2 ).indexOf( (String)o3, start - 1 ) + 1 );
    }

    /**
     * Returns the number of intervals of a given type between two dates.
     *
     * @param interval
     *            A String expression that is the interval you want to use to measure the difference bewteen the 2 dates
     * @param d1
     *            The first date
     * @param d2
     *            The second date
     * @param w
     *            The first day of the week for "ww": 1 = Sunday, 2 = Monday, ... 7 = Saturday; other values count as
     *            Sunday
     * @return the number of intervals of the given type between the two dates, null if a date is null
     */
    private static Object dateDiffCore( Object interval, Object d1, Object d2, Object w ) {
        long m = 60;

        if ( d1 == null || d2 == null ) {
            return null;
        }
        if ( !( d1 instanceof java.util.Date ) || !( d2 instanceof java.util.Date ) ) {
            throw new ArithmeticException( "dateDiff: A datetime is required here: " + d1 + " " + d2 );
        }

        if ( !( interval instanceof String ) ) {
            throw new ArithmeticException(
                    "dateDiff: A String of the format 's', 'n', 'h', 'd', 'w', 'ww', 'm', 'q', or 'yyyy' is required here: "
                            + interval );
        }

        java.util.Date v1 = (java.util.Date)d1;
        java.util.Date v2 = (java.util.Date)d2;

        long zoneOffsetMs1 = ( -1 ) * v1.getTimezoneOffset() * 60 * 1000;
        long zoneOffsetMs2 = ( -1 ) * v2.getTimezoneOffset() * 60 * 1000;

        long t1 = v1.getTime() + zoneOffsetMs1;
        long t2 = v2.getTime() + zoneOffsetMs2;

        long r;

        // Seconds
        long dt = ( t2 / 1000 ) - ( t1 / 1000 );
        if ( interval.equals( "s" ) ) {
            return new Long( dt );
        }

        // Minutes
        dt = ( t2 / 1000 / m ) - ( t1 / 1000 / m );
        if ( interval.equals( "n" ) ) {
            return new Long( dt );
        }

        // Hours
        dt = ( t2 / 1000 / m / m ) - ( t1 / 1000 / m / m );
        if ( interval.equals( "h" ) ) {
            return new Integer( (int)dt );
        }

        // Days
        dt = ( t2 / 1000 / m / m / 24 ) - ( t1 / 1000 / m / m / 24 );
        if ( interval.equals( "d" ) ) {
            return new Integer( (int)dt );
        }
        long days = dt;

        // Weeks
        dt /= 7;
        if ( interval.equals( "w" ) ) {
            return new Integer( (int)dt );
        }

        // Calendar weeks also know the first day of week
        if ( interval.equals( "ww" ) ) {
            int firstDay = 0;
            if ( w instanceof Number ) {
                firstDay = ( (Number)w ).intValue() - 1;
                if ( firstDay < 0 || firstDay > 6 ) {
                    firstDay = 0;
                }
            }
            int laterDay, earlierDay, s;
            if ( t1 <= t2 ) {
                laterDay = v2.getDay();
                earlierDay = v1.getDay();
                s = 1;
            } else {
                laterDay = v1.getDay();
                earlierDay = v2.getDay();
                s = -1;
            }
            int t = ( laterDay + 1 ) % 7;
            boolean wraps = !( earlierDay <= t && ( days == 0 || earlierDay != t ) );
            if ( ( wraps && firstDay > earlierDay ) || ( wraps && firstDay < t )
                    || ( !wraps && earlierDay < firstDay && firstDay < t ) ) {
                dt += s;
            }
            return new Integer( (int)dt );
        }

        int x1, x2, y1 = v1.getYear() + 1900, y2 = v2.getYear() + 1900, s;

        // Years
        dt = y2 - y1;
        if ( interval.equals( "yyyy" ) ) {
            return new Integer( (int)dt );
        }

        s = 0;
        if ( dt == 0 ) {
            s = 1;
        }

        // Months
        if ( interval.equals( "m" ) ) {
            if ( s != 0 ) {
                return new Integer( v2.getMonth() - v1.getMonth() );
            } else {
                x2 = v1.getMonth() + 12 * v1.getYear();
                x1 = v2.getMonth() + 12 * v2.getYear();
                r = x1 - x2;
                return new Integer( (int)r );
            }
        }

        // Quarters
        if ( interval.equals( "q" ) ) {
            if ( s != 0 ) {
                return new Integer( ( v2.getMonth() / 3 ) - ( v1.getMonth() / 3 ) );
            } else if ( dt > 0 ) {
                return new Integer( 4 * ( (int)dt - 1 ) + ( ( v2.getMonth() / 3 ) + 4 - ( v1.getMonth() / 3 ) ) );
            } else {
                return new Integer( 4 * ( (int)dt + 1 ) - ( v2.getMonth() / 3 ) - ( 4 - ( v1.getMonth() / 3 ) ) );
            }
        }

        throw new ArithmeticException(
                "dateDiff: A String of the format 's', 'n', 'h', 'd', 'w', 'ww', 'm', 'q', or 'yyyy' is required here: "
                        + interval );
    }

    /**
     * Same as function above without a first day of week.
     *
     * @param a
     *            the time unit to measure in: "s", "n", "h", "d", "w", "ww", "q", "m" or "yyyy"
     * @param b
     *            the first date
     * @param c
     *            the second date
     * @return number of intervals between two date values
     * @see #dateDiffCore(Object,Object,Object,Object)
     */
    static final Object dateDiff( Object a, Object b, Object c ) {
        return dateDiff( a, b, c, null );
    }

    /**
     * Returns the number of intervals between two date values.
     *
     * @param a
     *            the time unit to measure in: "s", "n", "h", "d", "w", "ww", "q", "m" or "yyyy"
     * @param b
     *            the first date
     * @param c
     *            the second date
     * @param d
     *            the first day of week
     * @return number of intervals between two date values
     * @see #dateDiffCore(Object,Object,Object,Object)
     */
    static final Object dateDiff( Object a, Object b, Object c, Object d ) {
        return dateDiffCore( a, b, c, d );
    }

    /**
     * Hour part of a datetime. Formula Language: hour.
     *
     * @param fi
     *            a argument
     * @return hour part or 0 for a date without time
     */
    static final Object hour( Object fi ) {
        if ( fi == null ) {
            return null;
        } else if ( fi instanceof Date ) {
            return ZERO_INTEGER;
        }
        Calendar cal = DateFormatCache.getCalendar();
        if ( fi instanceof java.util.Date ) {
            cal.setTime( (java.util.Date)fi );
            return new Integer( cal.get( Calendar.HOUR_OF_DAY ) );
        } else {
            try {
                cal.setTime( FormulaErrors.toDate( fi ) );
                return new Integer( cal.get( Calendar.HOUR_OF_DAY ) );
            } catch ( Throwable e ) {
                throw new ArithmeticException( "Hour: A time is required here: " + fi );
            }
        }
    }

    /**
     * Minute part of a datetime. Formula Language: minute.
     *
     * @param fi
     *            (Object) a datetime.
     * @return (Integer) minute part of a datetime.
     */
    static final Object minute( Object fi ) {
        if ( fi == null ) {
            return null;
        } else if ( fi instanceof Date ) {
            return ZERO_INTEGER;
        }
        Calendar cal = DateFormatCache.getCalendar();
        if ( fi instanceof java.util.Date ) {
            cal.setTime( (java.util.Date)fi );
            return new Integer( cal.get( Calendar.MINUTE ) );
        } else {
            try {
                cal.setTime( FormulaErrors.toDate( fi ) );
                return new Integer( cal.get( Calendar.MINUTE ) );
            } catch ( Throwable e ) {
                throw new ArithmeticException( "Minute: A time is required here: " + fi );
            }
        }
    }

    /**
     * Second part of a datetime. Formula Language: second.
     *
     * @param a
     *            (Object) a datetime.
     * @return (Integer) second part of a datetime.
     */
    static final Object second( Object a ) {
        if ( a == null ) {
            return null;
        } else if ( a instanceof Date ) {
            return ZERO_INTEGER;
        }
        Calendar cal = DateFormatCache.getCalendar();
        if ( a instanceof java.util.Date ) {
            cal.setTime( (java.util.Date)a );
            return new Integer( cal.get( Calendar.SECOND ) );
        } else {
            try {
                cal.setTime( FormulaErrors.toDate( a ) );
                return new Integer( cal.get( Calendar.SECOND ) );
            } catch ( Throwable e ) {
                throw new ArithmeticException( "Second: A time is required here: " + a );
            }
        }
    }

    /**
     * Converts a value to a java.util.Date.
     *
     * @param a
     *            a date value
     * @return java.util.Date
     */
    public static final java.util.Date toDate( Object a ) {
        return FunctionCall.toDate( a );
    }

    /**
     * Year part of a datetime. Formula Language: year.
     *
     * @param a
     *            (Object) a datetime.
     * @return (Integer) year part of a datetime.
     * @see java.util.Calendar
     */
    static final Object year( Object a ) {
        if ( a == null ) {
            return null;
        } else if ( a instanceof Time ) {
            return ZERO_INTEGER;
        }
        Calendar cal = DateFormatCache.getCalendar();
        if ( a instanceof java.util.Date ) {
            cal.setTime( (java.util.Date)a );
            return new Integer( cal.get( Calendar.YEAR ) );
        } else {
            try {
                cal.setTime( FormulaErrors.toDate( a ) );
                return new Integer( cal.get( Calendar.YEAR ) );
            } catch ( Throwable e ) {
                throw new ArithmeticException( "Year: A date is required here: " + a );
            }
        }
    }

    /**
     * Month part of a datetime ( 1-12 ). Formula language: month
     *
     * @param a
     *            a datetime
     * @return month part of a datetime as Integer
     * @see java.util.Calendar
     */
    static final Object month( Object a ) {
        if ( a == null ) {
            return null;
        } else if ( a instanceof Time ) {
            return ZERO_INTEGER;
        }
        Calendar cal = DateFormatCache.getCalendar();
        if ( a instanceof java.util.Date ) {
            cal.setTime( (java.util.Date)a );
            return new Integer( cal.get( Calendar.MONTH ) + 1 );
        } else {
            try {
                cal.setTime( FormulaErrors.toDate( a ) );
                return new Integer( cal.get( Calendar.MONTH ) + 1 );
            } catch ( Throwable e ) {
                throw new ArithmeticException( "Month: A date is required here: " + a );
            }
        }
    }

    /**
     * Month day ( 1-31/30 ). Formula Language: day
     *
     * @param a
     *            a datetime
     * @return month day as Integer
     */
    static final Object day( Object a ) {
        if ( a == null ) {
            return null;
        } else if ( a instanceof Time ) {
            return ZERO_INTEGER;
        }
        Calendar cal = DateFormatCache.getCalendar();
        if ( a instanceof java.util.Date ) {
            cal.setTime( (java.util.Date)a );
            return new Integer( cal.get( Calendar.DAY_OF_MONTH ) );
        }
        try {
            cal.setTime( FormulaErrors.toDate( a ) );
            return new Integer( cal.get( Calendar.DAY_OF_MONTH ) );
        } catch ( Throwable e ) {
            throw new ArithmeticException( "Day: A date is required here: " + a );
        }
    }

    /**
     * Quarter for given month.
     *
     * @param m
     *            month as an integer from 1 to 12
     * @return quarter as an integer from 1 to 4, 0 for an invalid month
     */
    private static int quarterOfMonth( int m ) {
        if ( 1 <= m && m <= 3 ) {
            return 1;
        } else if ( 4 <= m && m <= 6 ) {
            return 2;
        } else if ( 7 <= m && m <= 9 ) {
            return 3;
        } else if ( 10 <= m && m <= 12 ) {
            return 4;
        }
        return 0;
    }

    /**
     * Adds an interval to a date value.
     *
     * @param a
     *            the interval: "s", "n", "h", "d", "w", "y", "ww", "q", "m" or "yyyy".
     * @param b
     *            an integer value to add.
     * @param c
     *            a date value to add the interval.
     * @return the result date.
     */
    static final Timestamp dateAdd( Object a, Object b, Object c ) {
        if ( a == null || b == null || c == null ) {
            return null;
        } else if ( c instanceof java.util.Date ) {
            if ( c instanceof Date ) {
                c = new java.util.Date( ( (Date)c ).getTime() );
            }
            if ( a instanceof String ) {
                if ( b instanceof Number ) {
                    int i = ( (Number)b ).intValue();
                    if ( i == 0 ) {
                        if ( c instanceof Timestamp ) {
                            return (Timestamp)c;
                        }
                        if ( c instanceof java.util.Date ) {
                            return new Timestamp( ( (java.util.Date)c ).getTime() );
                        }
                        throw new ArithmeticException( "dateAdd: A Date or Datetime is required here: " + c );
                    }
                    String s = ( (String)a ).toLowerCase();
                    Calendar cal = DateFormatCache.getCalendar();
                    cal.setTime( (java.util.Date)c );
                    if ( s.equals( "yyyy" ) ) {
                        cal.add( Calendar.YEAR, i );
                    }
                    if ( s.equals( "q" ) ) {
                        cal.add( Calendar.MONTH, 3 * i );
                    }
                    if ( s.equals( "m" ) ) {
                        cal.add( Calendar.MONTH, i );
                    }
                    if ( s.equals( "ww" ) ) {
                        cal.add( Calendar.DAY_OF_MONTH, 7 * i );
                    }
                    if ( s.equals( "w" ) || s.equals( "y" ) || s.equals( "d" ) ) {
                        cal.add( Calendar.DAY_OF_MONTH, i );
                    }
                    if ( s.equals( "h" ) ) {
                        cal.add( Calendar.HOUR, i );
                    }
                    if ( s.equals( "n" ) ) {
                        cal.add( Calendar.MINUTE, i );
                    }
                    if ( s.equals( "s" ) ) {
                        cal.add( Calendar.SECOND, i );
                    }
                    return new Timestamp( cal.getTimeInMillis() );
                }
                throw new ArithmeticException( "dateAdd: A Number is required here: " + b );
            }
            throw new ArithmeticException( "dateAdd: A String is required here: " + a );
        }
        throw new ArithmeticException( "dateAdd: A DateTime is required here: " + c );
    }

    /* --------------------- Built-in Functions --------------------------------------------------------------------- */
    /**
     * Returns the sum of all values in a particular summary row as a number. Formula Language: sum.
     *
     * @param list
     *            a list of input objects
     * @param start
     *            start index into the list of values to take into consideration
     * @param pastEnd
     *            exclusive index of the last element to take into consideration
     * @return the sum
     */
    private static Object sum( Object[] list, int start, int pastEnd ) {
        if ( start == pastEnd ) {
            return ZERO_DOUBLE;
        }

        double sum = 0;
        Object x = null;
        boolean lnull = true;
        for ( int i = start ; i < pastEnd ; i++ ) {
            x = list[i];
            if ( x != null ) {
                lnull = false;
                break;
            }
        }
        if ( lnull ) {
            return null;
        }

        if ( x instanceof BigDecimal ) {
            BigDecimal res = new BigDecimal( 0.0 );
            for ( int i = start ; i < pastEnd ; i++ ) {
                Number xn = (Number)list[i];
                if ( xn != null ) {
                    if ( xn instanceof BigDecimal ) {
                        res = res.add( (BigDecimal)xn );
                    } else {
                        res = res.add( new BigDecimal( xn.doubleValue() ) );
                    }
                }
            }
            return res;
        } else if ( x instanceof Number ) {
            for ( int i = start ; i < pastEnd ; i++ ) {
                if ( list[i] != null ) {
                    sum += ( (Number)list[i] ).doubleValue();
                }
            }
        }
        if ( x instanceof FormulaCurrency ) {
            return new FormulaCurrency( sum );
        }
        return new Double( sum );
    }

    /**
     * Average. Formula Language: avg. Returns the average of all values that came in with this particular summary row
     * as a number.
     *
     * @param list
     *            a list of input objects
     * @param a
     *            start index into the list of values to take into consideration
     * @param b
     *            exclusive index of the last element to take into consideration
     * @return the average
     */
    private static final Object average( Object[] list, int a, int b ) {
        if ( a == b ) {
            return ZERO_DOUBLE;
        }

        Object x = null;
        boolean lnull = true;
        for ( int i = a ; i < b ; i++ ) {
            x = list[i];
            if ( x != null ) {
                lnull = false;
                break;
            }
        }
        if ( lnull ) {
            return null;
        }

        int count = 0;
        if ( list == null || list.length == 0 ) {
            return ZERO_DOUBLE;
        }
        int to = b;
        int start = a;
        if ( x instanceof BigDecimal ) {
            BigDecimal res = new BigDecimal( 0.0 );
            for ( int i = start ; i < to ; i++ ) {
                Number xn = (Number)list[i];
                if ( xn != null ) {
                    count++;
                    if ( xn != null ) {
                        if ( xn instanceof BigDecimal ) {
                            res = res.add( (BigDecimal)xn );
                        } else {
                            res = res.add( new BigDecimal( xn.doubleValue() ) );
                        }
                    }
                }
            }
            if ( count == 0 ) {
                return ZERO_DOUBLE;
            }
            return new Double( res.divide( new BigDecimal( (double)count ), 16, BigDecimal.ROUND_HALF_UP ).doubleValue() );
        } else {
            double sum = 0;
            if ( x instanceof Number ) {
                for ( int i = start ; i < to ; i++ ) {
                    if ( list[i] != null ) {
                        count++;
                        sum += ( (Number)list[i] ).doubleValue();
                    }
                }
            }
            if ( count == 0 ) {
                return ZERO_DOUBLE;
            }
            if ( x instanceof FormulaCurrency ) {
                return new FormulaCurrency( sum / count );
            } else {
                return new Double( sum / count );
            }
        }
    }

    /**
     * Population standard deviation of all values.
     *
     * @param list
     *            a list of input objects
     * @param a
     *            start index into the list of values to take into consideration
     * @param b
     *            exclusive index of the last element to take into consideration
     * @return the population standard deviation
     */
    private static Double populationStdDev( Object[] list, int a, int b ) {
        Double dev = populationVariance( list, a, b );
        if ( dev == null ) {
            return null;
        }
        double ds = dev.doubleValue();
        return new Double( Math.sqrt( ds ) );
    }

    /**
     * Sample variance of all values.
     *
     * @param list
     *            a list of input objects
     * @param a
     *            start index into the list of values to take into consideration
     * @param b
     *            exclusive index of the last element to take into consideration
     * @return sample variance of all values
     */
    private static Double sampleVariance( Object[] list, int a, int b ) {
        if ( a == b ) {
            return ZERO_DOUBLE;
        }
        Object aver = average( list, a, b );
        if ( aver == null ) {
            return null;
        }
        double avg = 0;
        int i, count = 0;
        if ( aver instanceof BigDecimal ) {
            BigDecimal sum = new BigDecimal( 0.0 );
            BigDecimal avg_ = (BigDecimal)aver;
            for ( i = a ; i < b ; i++ ) {
                BigDecimal v2 = (BigDecimal)list[i];
                if ( v2 != null ) {
                    v2 = v2.subtract( avg_ );
                    sum = sum.add( v2.multiply( v2 ) );
                    count++;
                }
            }
            if ( count > 1 ) {
                sum = sum.divide( new BigDecimal( (double)( count - 1 ) ), 16, BigDecimal.ROUND_HALF_UP );
            } else {
                sum = new BigDecimal( 0.0 );
            }
            return new Double( sum.doubleValue() );
        } else {
            double dev = 0;
            avg = ( (Number)aver ).doubleValue();
            for ( i = a ; i < b ; i++ ) {
                if ( list[i] != null && list[i] instanceof Number ) {
                    double v = ( (Number)list[i] ).doubleValue() - avg;
                    dev += v * v;
                    count++;
                }
            }
            if ( count > 1 ) {
                dev /= count - 1;
            } else {
                dev = 0;
            }
            return new Double( dev );
        }
    }

    /**
     * Population variance of all values.
     *
     * @param list
     *            a list of input objects
     * @param a
     *            start index into the list of values to take into consideration
     * @param b
     *            exclusive index of the last element to take into consideration
     * @return population variance of all values
     * @see #sampleVariance( Object[], int, int )
     */
    private static Double populationVariance( Object[] list, int a, int b ) {
        if ( a == b ) {
            return ZERO_DOUBLE;
        }
        Object aver = average( list, a, b );
        if ( aver == null ) {
            return null;
        }
        double avg = 0;
        int i, count = 0;
        double dev = 0;
        if ( aver instanceof BigDecimal ) {
            BigDecimal sum = new BigDecimal( 0.0 );
            BigDecimal avg_ = (BigDecimal)aver;
            for ( i = a ; i < b ; i++ ) {
                BigDecimal v2 = (BigDecimal)list[i];
                if ( v2 != null ) {
                    v2 = v2.subtract( avg_ );
                    sum = sum.add( v2.multiply( v2 ) );
                    count++;
                }
            }
            if ( count > 0 ) {
                sum = sum.divide( new BigDecimal( (double)( count - 1 ) ), 16, BigDecimal.ROUND_HALF_UP );
            } else {
                sum = new BigDecimal( 0.0 );
            }
            return new Double( sum.doubleValue() );
        }

        avg = ( (Number)aver ).doubleValue();
        for ( i = a ; i < b ; i++ ) {
            if ( list[i] != null ) {
                double v = ( (Number)list[i] ).doubleValue() - avg;
                dev += v * v;
                count++;
            }
        }
        if ( count > 0 ) {
            dev /= count;
        } else {
            dev = 0;
        }
        return new Double( dev );
    }

    /**
     * Reduces the values with compareValues: the current value is replaced by a non-null value that it compares
     * greater than. Starts with the first value.
     *
     * @param x
     *            an array of values
     * @param a
     *            index of the first element to consider
     * @param b
     *            exclusive index of the last element to consider
     * @return the resulting value
     */
    private static Object max( Object[] x, int a, int b ) {
        Object max = null;
        for ( int i = a ; i < b ; i++ ) {
            if ( max == null ) {
                max = x[i];
            } else if ( x[i] != null && compareValues( max, x[i] ) > 0 ) {
                max = x[i];
            }
        }
        return max;
    }

    /**
     * Reduces the values with compareValues: the current value is replaced by any value that it compares smaller
     * than. <code>null</code> is smaller than everything else.
     *
     * @param x
     *            an array of values
     * @param a
     *            index of the first element to consider
     * @param b
     *            exclusive index of the last element to consider
     * @return the resulting value
     */
    private static Object min( Object[] x, int a, int b ) {
        Object min = null;
        for ( int i = a ; i < b ; i++ ) {
            if ( compareValues( min, x[i] ) < 0 ) {
                min = x[i];
            }
        }
        return min;
    }

    /**
     * Count Values. Count of all values in a particular summary row. Formula Language: Count. <code>null</code> values
     * are not being counted.
     *
     * @param x
     *            an array of values
     * @param a
     *            index of the first element to consider
     * @param b
     *            exclusive index of the last element to consider
     * @return number of values, <code>null</code> values being ignored
     */
    private static Integer count( Object[] x, int a, int b ) {
        int count = 0;
        for ( int i = a ; i < b ; i++ ) {
            if ( x[i] != null ) {
                count++;
            }
        }
        return new Integer( count );
    }

    /**
     * Returns the upper bound (actual size) of the array. Formula Language: uBound.
     *
     * @param x
     *            object array
     * @return the upper bound
     */
    protected static final Integer uBound( Object[] x ) {
        if ( x != null ) {
            return new Integer( x.length );
        } else {
            throw new ArithmeticException( "uBound: Array variable required here:" + x );
        }
    }

    /**
     * Sample standard deviation.
     *
     * @param list
     *            a list of input objects
     * @param a
     *            start index into the list of values to take into consideration
     * @param b
     *            exclusive index of the last element to take into consideration
     * @return the sample standard deviation
     */
    private static Double sampleStdDev( Object[] list, int a, int b ) {
        Double dev = sampleVariance( list, a, b );
        if ( dev == null ) {
            return null;
        }
        double ds = dev.doubleValue();
        return new Double( Math.sqrt( ds ) );
    }

    /* --------------------- WILDCARD PATTERN MATCHING ----------------------------------------------------------------- */
    private Boolean matchAny( String a, Object patterns[] ) {
        for ( int count = 0 ; count < patterns.length ; count++ ) {
            if ( matchesLike( a, patterns[count] ).booleanValue() ) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Case insensitive wildcard match. Formula Language: like
     *
     * @param a
     *            any source text value
     * @param b
     *            pattern or array of patterns to test
     * @return <code>true</code> a is ok.
     */
    final Boolean matchesLike( Object a, Object b ) {
        if ( a == null || b == null ) {
            return Boolean.FALSE;
        }
        a = toText( a ).toUpperCase();
        if ( b instanceof Object[] ) {
            return matchAny( (String)a, (Object[])b );
        }
        b = toText( b ).toUpperCase();
        return wildcardMatch( (String)a, (String)b );
    }

    /**
     * Evaluates if the string matches a wildcard pattern with '*' (any number of characters) and '?' (a single
     * character). The pattern is expected in the same case as the string.
     *
     * @param src
     *            string to verify
     * @param pattern
     *            pattern to match
     * @return is match
     */
    public static Boolean wildcardMatch( String src, String pattern ) {
        if ( pattern.length() == 0 ) {
            return Boolean.FALSE;
        }
        int i = 0, j = 0, m;
        boolean stored = false;
        char srcs[] = src.toCharArray(), pas[] = pattern.toCharArray(), pa;
        outer: while ( pas.length > i && srcs.length > j ) {
            pa = pas[i];
            i++;
            switch ( pa ) {
            case '*':
                // 0 or more of any
                stored = true;
                continue;

            case '?':
                // skip a single character
                j++;
                continue;

            default:
                // after a '*': jump to the next occurrence of this character in the source
                if ( stored ) {
                    while ( j < srcs.length && srcs[j] != pa ) {
                        j++;
                    }
                    if ( j >= srcs.length ) {
                        return Boolean.FALSE;
                    }
                    m = i - 1; // character marker
                    j++;
                    // now scan for minimal equality
                    while ( pas.length > i && srcs.length > j ) {
                        pa = pas[i];
                        i++;
                        if ( srcs[j] == pa ) {
                            j++;
                            continue;
                        } else if ( pa == '*' || pa == '?' ) {
                            i--; // several wildcards in one row - start from the first wildcard
                        } else { // or reset the pattern parser to the earlier state
                            i = m;
                            continue outer;
                        }
                        break;
                    }
                    if ( pas.length == i && srcs.length > j ) {
                        // text is left over: let the '*' take one more character and search again
                        j = j - ( i - m ) + 1;
                        i = m;
                        continue outer;
                    }
                    stored = false;
                    continue;
                } else {
                    if ( srcs[j] == pa ) {
                        j++;
                    } else {
                        return Boolean.FALSE;
                    }
                }
            }
        }
        // the rest of the pattern may only consist of '*'
        while ( pas.length > i ) {
            if ( pas[i++] != '*' ) {
                return Boolean.FALSE;
            }
        }
        if ( srcs.length > j && stored == false ) {
            // unmatched characters left in the source
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Get the string representation for a formula value. Null value give null, that is not an empty string.
     *
     * @param a
     *            any formula value
     * @return the corresponding string
     */
    protected final String toText( Object a ) {
        if ( a == null ) {
            return null;
        }
        if ( a instanceof Date ) {
            return DateFormatCache.getDateFormat( context.report.locale ).format( a );
        }
        if ( a instanceof Time ) {
            return DateFormatCache.getTimeFormat( context.report.locale ).format( a );
        }
        if ( a instanceof java.util.Date ) {
            return DateFormatCache.getLongDateTimeFormat( context.report.locale ).format( a );
        }
        if ( a instanceof FormulaCurrency ) {
            return DateFormatCache.getCurrencyFormat( context.report.dataLocale ).format( a );
        }
        if ( a instanceof Number ) {
            return formatWithDigits( (Number)a, new Integer( 2 ) );
        }
        if ( a instanceof FormulaRange ) {
            return formatRange( (FormulaRange)a );
        }
        return a.toString();
    }

    /**
     * Transforms a FormulaRange, mainly a date interval to a suitable representation. For date ranges this method
     * recognizes whole months, quarters and calendar weeks, in which cases the returning string does not contain
     * the single dates from and to, but the name of the month, quarter or week.
     *
     * @param r
     *            some FormulaRange, e.g. from a date interval
     * @return most suitable textual representation
     */
    private String formatRange( FormulaRange r ) {
        int t = -1;
        try {
            t = r.getValueType( context );
        } catch ( ReportException e ) {
            ReportViewerSupport.logTrace( e );
        }
        if ( t == 137 ) {
            // it is a date range
            long a = ( (java.util.Date)r.getFrom() ).getTime(), b = ( (java.util.Date)r.getTo() ).getTime();
            Calendar calendar = DateFormatCache.getCalendar(), calendar2 = Calendar.getInstance();
            calendar.setTimeInMillis( a );
            calendar2.setTimeInMillis( b );
            int dy1 = calendar.get( Calendar.DAY_OF_MONTH ), wd = calendar.get( Calendar.DAY_OF_WEEK ), cw = calendar
                    .get( Calendar.WEEK_OF_YEAR ), m1st = calendar.get( Calendar.MONTH ), y1st = calendar
                    .get( Calendar.YEAR ), cw2 = calendar2.get( Calendar.WEEK_OF_YEAR ), m2nd = calendar2
                    .get( Calendar.MONTH ), y2nd = calendar2.get( Calendar.YEAR );
            if ( dy1 == 1 ) {
                calendar2.add( Calendar.DAY_OF_MONTH, 1 );
                int d2nd = calendar2.get( Calendar.DAY_OF_MONTH );
                if ( d2nd == 1 && m1st == m2nd && y1st == y2nd ) { // the whole month is in this bracket
                    return DateFormatCache.getSimpleDateFormat( "MMMM yyyy" ).format( calendar.getTime() );
                }
                calendar2.add( Calendar.DAY_OF_MONTH, -1 ); // go back
            }
            if ( dy1 == 1 && m1st % 3 == 0 ) {
                calendar2.add( Calendar.DAY_OF_MONTH, 1 );
                int d2nd = calendar2.get( Calendar.DAY_OF_MONTH );
                if ( d2nd == 1 && m1st + 2 == m2nd && y1st == y2nd ) { // the whole quarter is in this bracket
                    int quarter = m1st / 3 + 1;
                    String key = null;
                    switch ( quarter ) {
                    case 1:
                        key = "1stQuarterOfYear";
                        break;
                    case 2:
                        key = "2ndQuarterOfYear";
                        break;
                    case 3:
                        key = "3rdQuarterOfYear";
                        break;
                    case 4:
                        key = "4thQuarterOfYear";
                        break;
                    default:
                        break;
                    }
                    return context.report.getEngine().getMsg( key, new Integer( y1st ) );
                }
                calendar2.add( Calendar.DAY_OF_MONTH, -1 ); // go back
            }
            if ( wd == calendar.getFirstDayOfWeek() ) {
                calendar2.add( Calendar.DAY_OF_MONTH, 1 );
                int wd2nd = calendar2.get( Calendar.DAY_OF_WEEK );
                if ( wd2nd == calendar.getFirstDayOfWeek() && cw == cw2 ) { // a whole calendar week
                    calendar2.add( Calendar.DAY_OF_MONTH, -7 );
                    if ( calendar2.get( Calendar.YEAR ) == y1st ) {
                        calendar2.add( Calendar.DAY_OF_MONTH, 3 );
                        return context.report.getEngine().getMsg( "CalendarWeekOfYear",
                                new Object[] { new Integer( cw ), calendar2.get( Calendar.YEAR ) + "" } );
                    }
                }
                calendar2.add( Calendar.DAY_OF_MONTH, -1 );
            }
        }
        return context.report.getEngine().getMsg(
                "FromDateToDate",
                new Object[] { toText( (java.util.Date)r.getFrom() ), toText( (java.util.Date)r.getTo() ) } );
    }

    /**
     * Format date.
     *
     * @param d
     *            a date value
     * @param p
     *            a date format string
     * @return formated date string
     */
    static String formatDate( java.util.Date d, String p ) {
        if ( d == null || p == null ) {
            return null;
        } else {
            SimpleDateFormat format = DateFormatCache.getSimpleDateFormat( p );
            return format.format( d );
        }
    }

    /**
     * Formats a number with a DecimalFormat pattern. If the pattern can not be applied, the result of toString() is
     * returned.
     *
     * @param num
     *            a number
     * @param pattern
     *            pattern to apply to the number
     * @return formated as a String.
     */
    protected static String formatNumber( Number num, String pattern ) {
        if ( num == null ) {
            return null;
        }
        DecimalFormat decimalFormat = new DecimalFormat();
        try {
            decimalFormat.applyPattern( pattern );
            return decimalFormat.format( num );
        } catch ( Exception _e ) {
            return num.toString();
        }
    }

    /**
     * Formats a number with the number format of the report locale and a fixed count of fraction digits.
     *
     * @param num
     *            number to format
     * @param digits
     *            digits after decimal point
     * @return string
     */
    protected final String formatWithDigits( Number num, Number digits ) {
        if ( num == null ) {
            return null;
        }
        int d = digits.intValue();
        NumberFormat nf = (NumberFormat)DateFormatCache.getNumberFormat( context.report.locale ).clone();
        nf.setMaximumFractionDigits( d );
        nf.setMinimumFractionDigits( d );
        return nf.format( num ); // rounds if nb of decimal of x greater than digits given as 2nd argument
    }

    /**
     * Just convert any inner value into its string representation.
     *
     * @param o
     *            an object having a toString() implementation.
     * @return the string result of o.toString()
     */
    protected static String toStringOrNull( Object o ) {
        if ( o == null ) {
            return null;
        } else {
            return o.toString();
        }
    }

    /**
     * Formats a value. Formula Language: Format.
     *
     * @param a
     *            any formula value
     * @param p
     *            number of fraction digits for numbers
     * @param defNumberFormat
     *            thousands separator for numbers
     * @return formated number, date or text value depending on a
     */
    protected final Object formatValue( Object a, Object p, Object defNumberFormat ) {
        return formatValue( a, p, defNumberFormat, null );
    }

    /**
     * Formats a value.
     *
     * @param a
     *            any formula value
     * @param p
     *            number of fraction digits for numbers
     * @param defNumberFormat
     *            thousands separator for numbers
     * @param defDateTimeFormat
     *            decimal separator for numbers
     * @return formated number, date or text value depending on a
     */
    protected final Object formatValue( Object a, Object p, Object defNumberFormat, Object defDateTimeFormat ) {
        if ( a == null ) {
            return null;
        }
        return formatValueWithPatterns( a, null, p, defNumberFormat, defDateTimeFormat );
    }

    /**
     * Formats a value with optional patterns.
     *
     * @param a
     *            any formula value
     * @param numpattern
     *            a DecimalFormat pattern for numbers or a SimpleDateFormat pattern for dates
     * @param defNumberFormat
     *            number of fraction digits for numbers
     * @param thousands
     *            thousands separator for numbers
     * @param decimals
     *            decimal separator for numbers
     * @return formated number, date or text value depending on a
     */
    protected final Object formatValueWithPatterns( Object a, Object numpattern, Object defNumberFormat,
            Object thousands, Object decimals ) {
        if ( a == null ) {
            return null;
        }
        if ( a instanceof FormulaCurrency ) {
            NumberFormat nf = DateFormatCache.getCurrencyFormat( context.report.dataLocale );
            return nf.format( a );
        } else if ( a instanceof Number ) {
            NumberFormat nf = DateFormatCache.getNumberFormat( context.report.locale );
            if ( ( numpattern == null || !( numpattern instanceof String ) )
                    && ( defNumberFormat == null || !( defNumberFormat instanceof Number ) )
                    && ( thousands == null || !( thousands instanceof String ) )
                    && ( decimals == null || !( decimals instanceof String ) ) ) {
                // format simply according to default
                try {
                    return nf.format( a );
                } catch ( Exception e ) {
                    ReportViewerSupport.logTrace( e );
                }
            }
            // prepare format to handle number according to options
            nf = (NumberFormat)nf.clone();
            if ( numpattern != null && numpattern instanceof String ) {
                ( (DecimalFormat)nf ).applyPattern( (String)numpattern );
            }
            if ( defNumberFormat != null && defNumberFormat instanceof Number ) {
                nf.setMinimumFractionDigits( ( (Number)defNumberFormat ).intValue() );
                nf.setMaximumFractionDigits( ( (Number)defNumberFormat ).intValue() );
            }
            DecimalFormatSymbols dfs = new DecimalFormatSymbols();
            if ( thousands != null && thousands instanceof String ) {
                char[] thousandy = ( (String)thousands ).toCharArray();
                if ( thousandy.length != 0 ) {
                    dfs.setGroupingSeparator( thousandy[0] );
                    ( (DecimalFormat)nf ).setDecimalFormatSymbols( dfs );
                    nf.setGroupingUsed( true );
                    ( (DecimalFormat)nf ).setGroupingSize( 3 );
                } else {
                    nf.setGroupingUsed( false );
                }
            }
            if ( decimals != null && decimals instanceof String ) {
                char[] decQuad = ( (String)decimals ).toCharArray();
                if ( decQuad.length != 0 ) {
                    dfs.setDecimalSeparator( decQuad[0] );
                    ( (DecimalFormat)nf ).setDecimalFormatSymbols( dfs );
                }
            }
            try {
                return nf.format( a );
            } catch ( Exception e ) {
                ReportViewerSupport.logTrace( e );
            }
        }
        if ( a instanceof java.util.Date && numpattern != null && numpattern instanceof String ) {
            SimpleDateFormat df = new SimpleDateFormat( (String)numpattern );
            return df.format( (java.util.Date)a );
        }
        // catch all, if string format invalid, or no format found...
        return a.toString();
    }

    /**
     * General-purpose function to replace strings within strings. Syntax: Replace( <string variable or constant>, <original string variable or constant> , <replacement string variable or constant> [, <start> ] [, <count> ] [, <compare> ] )
     *
     * @param a
     *            the input string
     * @param search
     *            the string to search for
     * @param replace
     *            the string for replace search field with
     * @param start
     *            start replacing here, defaults to 1
     * @param count
     *            number of replacements, default to infinity
     * @return the input string with replacements
     */
    protected static final Object replaceText( Object a, Object search, Object replace, Object start, Object count ) {
        return replaceText( a, search, replace, start, count, null );
    }

    /**
     * General-purpose function to replace strings within strings. Syntax: Replace( <string variable or constant>, <original string variable or constant> , <replacement string variable or constant> [, <start> ] [, <count> ] [, <compare> ] )
     *
     * @param a
     *            the input string
     * @param b
     *            the string to search for
     * @param c
     *            the string for replace search field with
     * @param start
     *            start replacing here, defaults to 1
     * @param count
     *            number of replacements, default to infinity
     * @param compare
     *            0 for case sensitive, any other number for case insensitive search
     * @return the input string with replacements
     */
    protected static final Object replaceText( Object a, Object b, Object c, Object start, Object count, Object compare ) {
        if ( a == null || b == null || c == null ) {
            return null;
        }
        String s, m, n;
        int readPos, index, l;
        StringBuffer buffer;
        if ( a instanceof String && b instanceof String && c instanceof String ) {
            int cmp = 0;
            if ( compare != null && compare instanceof Number ) {
                cmp = ( (Number)compare ).intValue();
                cmp = cmp != 0 ? 1 : 0; // only take care of case sensitivity
            }
            int startPos = 1;
            if ( start instanceof Number ) {
                startPos = ( (Number)start ).intValue();
                startPos = startPos <= 0 ? 1 : startPos;
                startPos = startPos > ( (String)a ).length() ? ( (String)a ).length() : startPos;
            }
            int iterCount = -1;
            if ( count instanceof Number ) {
                iterCount = ( (Number)count ).intValue();
                if ( iterCount == 0 && startPos == 1 ) {
                    return a;
                }
                iterCount = iterCount < -1 ? -1 : iterCount;
            }
            s = null;
            try { // start offsets the input
                s = ( (String)a ).substring( startPos - 1 );
            } catch ( StringIndexOutOfBoundsException e ) {
                return a;
            }
            if ( iterCount == 0 ) {
                return s;
            }
            m = (String)b;
            n = (String)c;
            readPos = 1;
            l = m.length();
            if ( l == 0 && iterCount < 0 ) {
                // an empty search string would be found forever
                return s;
            }
            buffer = new StringBuffer();
            boolean notFound = true;
            while ( iterCount != 0 ) {
                if ( cmp == 0 ) {
                    index = s.indexOf( m, readPos - 1 ) + 1;
                } else {
                    index = s.toLowerCase().indexOf( m.toLowerCase(), readPos - 1 ) + 1;
                }
                if ( index != 0 ) {
                    buffer.append( s.substring( readPos - 1, index - 1 ) );
                    buffer.append( n );
                    readPos = index + l;
                    iterCount--;
                } else if ( notFound ) {
                    return s;
                }
                notFound = false;
                if ( index != 0 && iterCount != 0 ) {
                    continue;
                }
                try {
                    buffer.append( s.substring( readPos - 1 ) );
                } catch ( StringIndexOutOfBoundsException e ) {}
                break;
            }
            return buffer.toString();
        } else {
            throw new ArithmeticException( "Replace: Strings are required here: " + a + " " + b + " " + c );
        }
    }

    private static Object average( Object[] list ) {
        return average( list, 0, list.length );
    }

    private static Object min( Object[] list ) {
        return min( list, 0, list.length );
    }

    private static Object max( Object[] list ) {
        return max( list, 0, list.length );
    }

    /**
     * Evaluates an aggregation function over the whole list.
     *
     * @param k
     *            function code
     * @param list
     *            the input list
     * @param list2
     *            the input list of the 2nd parameter
     * @param format
     *            optional argument with additional information for the function
     * @return function result value
     */
    public final Object evaluate( int k, Object[] list, Object[] list2, int format ) {
        return evaluateFunction( k, list, list2, 0, list.length, format );
    }

    /**
     * Evaluates an aggregation function that computes a single value from a range of input values.
     *
     * @param k
     *            function code
     * @param list
     *            the input list
     * @param list2
     *            the input list of the 2nd parameter
     * @param a
     *            start index within the list
     * @param b
     *            exclusive end index within the list
     * @param format
     *            optional argument with additional information for the function
     * @return function result value
     */
    public final Object evaluateFunction( int k, Object[] list, Object[] list2, int a, int b, int format ) {
        Object result = null;
        switch ( k ) {
        case 0:
            result = sum( list, a, b );
            break;
        case 1:
            result = average( list, a, b );
            break;
        case 2:
            result = sampleVariance( list, a, b );
            break;
        case 3:
            result = sampleStdDev( list, a, b );
            break;
        case 4:
            result = min( list, a, b );
            break;
        case 5:
            result = max( list, a, b );
            break;
        case 6:
            result = count( list, a, b );
            break;
        case 7: {
            result = populationVariance( list, a, b );
            break;
        }
        case 8: {
            result = populationStdDev( list, a, b );
            break;
        }
        case 9: {
            result = countDistinct( list, a, b );
            break;
        }
        case 10: {
            if ( list == null || list2 == null ) {
                result = null;
            } else if ( list.length < list2.length ) {
                break;
            } else {
                result = correlation( list, list2, a, b );
            }
            break;
        }
        case 11: {
            if ( list == null || list2 == null ) {
                result = null;
            } else if ( list.length < list2.length ) {
                break;
            } else {
                result = covariance( list, list2, a, b );
            }
            break;
        }
        case 12: {
            if ( list == null || list2 == null ) {
                result = null;
            } else if ( list.length < list2.length ) {
                break;
            } else {
                result = weightedAverageRange( list, list2, a, b );
            }
            break;
        }
        case 13: {
            result = median( list, a, b );
            break;
        }
        case 14: {
            result = percentile( list, format, a, b );
            break;
        }
        case 15: {
            result = nthLargest( list, a, b, format );
            break;
        }
        case 16: {
            result = nthSmallest( list, a, b, format );
            break;
        }
        case 17: {
            result = mode( list, a, b );
            break;
        }
        case 18: {
            result = modeOfRank( list, a, b, format );
            break;
        }
        case 19: {
            result = uBound( list );
            break;
        }
        case 20: {
            // the value at the start index, else the first value
            if ( a >= list.length || a < 0 ) {
                if ( list.length > 0 ) {
                    result = list[0];
                } else {
                    result = new Double( 0.0 );
                }
            } else {
                result = list[a];
            }
            break;
        }
        default:
            break;
        }
        return result;
    }

    /* ----------------------- statistical functions ------------------------------------ */

    private Object mode( Object[] list, int a, int b ) {
        return modeOfRank( list, a, b, 1 );
    }

    private Object percentile( Object[] list, int t, int a, int b ) {
        int length = b - a;
        if ( t < 0 || t > 100 ) {
            return null;
        }
        if ( list == null ) {
            return ZERO_DOUBLE;
        }
        if ( a > b ) {
            return ZERO_DOUBLE;
        }
        if ( t == 0 ) {
            return max( list, a, b );
        }
        if ( t == 50 ) {
            return median( list, a, b );
        }
        if ( t == 100 ) {
            return min( list, a, b );
        }
        Object[] copy = new Object[length];
        System.arraycopy( list, a, copy, 0, length );
        Arrays.sort( copy, this );
        double perc = ( ( length + 1 ) * t / 100.0 );
        if ( perc % ( (int)perc ) == 0 ) {
            return copy[(int)perc - 1];
        } else if ( (int)perc == 0 ) {
            return copy[0];
        } else if ( (int)perc == length ) {
            return copy[length - 1];
        } else {
            return average( copy, (int)perc - 1, (int)perc + 1 );
        }
    }

    /**
     * Covariance function.
     *
     * @param f
     *            first list of values
     * @param h
     *            second list of values
     * @param l
     *            start index
     * @param u
     *            exclusive end index
     * @return covariance
     */
    private static Double covariance( Object[] f, Object[] h, int l, int u ) {
        if ( f == null || h == null ) {
            return ZERO_DOUBLE;
        }
        if ( l > u ) {
            return ZERO_DOUBLE;
        }
        Object avgf = average( f, l, u ), avgh = average( h, l, u );
        if ( avgf == null || avgh == null ) {
            return null;
        }
        double af = ( (Number)avgf ).doubleValue(), ah = ( (Number)avgh ).doubleValue();
        int n = u - l;
        double df[] = new double[n], dh[] = new double[n];
        for ( int i = 0 ; i < n ; i++ ) {
            if ( f[l + i] instanceof Number && h[l + i] instanceof Number ) {
                df[i] = ( (Number)f[l + i] ).doubleValue() - af;
                dh[i] = ( (Number)h[l + i] ).doubleValue() - ah;
            } else {
                return new Double( 0.0 );
            }
        }
        Double[] products = new Double[n];
        for ( int i = 0 ; i < n ; i++ ) {
            products[i] = new Double( df[i] * dh[i] );
        }
        return (Double)average( products );
    }

    /**
     * Correlation function.
     *
     * @param f1
     *            first list of values
     * @param f2
     *            second list of values
     * @param l
     *            start index
     * @param u
     *            end index
     * @return double value
     */
    static final Double correlation( Object[] f1, Object[] f2, int l, int u ) {
        Double cov = covariance( f1, f2, l, u );
        if ( cov == null ) {
            return null;
        }
        double c = cov.doubleValue(); // covariance on subspace (l,u)
        Double pdt = populationStdDev( f1, l, u );
        double s1 = pdt.doubleValue();
        Double pdr = populationStdDev( f2, l, u );
        double s2 = pdr.doubleValue();
        return new Double( c / ( s1 * s2 ) );
    }

    private Object modeOfRank( Object[] list, int a, int b, int rank ) {
        int length = b - a;
        // the mode is the most frequent value in the range; rank selects the rank-th frequency
        if ( rank < 1 || rank > length || length < 0 ) {
            return null;
        }
        if ( list == null ) {
            return null;
        }
        Object[] copy = new Object[length];
        System.arraycopy( list, a, copy, 0, length );
        Arrays.sort( copy, this );
        int[] rangeEquals = new int[length];
        int k = 0;
        for ( int i = 0 ; i < length ; i++ ) {
            rangeEquals[k]++;
            if ( ( i + 1 ) == length ) {
                break;
            }
            if ( compareValues( copy[i], copy[i + 1] ) != 0 ) {
                k++;
            }
        }
        if ( rank > ( k + 1 ) ) {
            return null;
        }
        Integer[] ranking = new Integer[k + 1];
        for ( int i = 0 ; i < k + 1 ; i++ ) {
            ranking[i] = new Integer( rangeEquals[i] );
        }
        Integer seq = (Integer)nthLargest( ranking, 0, ranking.length, rank );
        if ( seq == null ) {
            return null;
        }
        int count = seq.intValue();
        int bpos = 0;
        for ( int i = 0 ; i < k + 1 ; i++ ) {
            if ( rangeEquals[i] == count ) {
                break;
            } else {
                bpos += rangeEquals[i];
            }
        }
        // bpos is now the start of the group with that frequency
        Object mode = copy[bpos];
        if ( mode != null ) {
            return mode;
        }
        return null;
    }

    private Object median( Object[] list, int a, int b ) {
        if ( list == null || list.length == 0 ) {
            return null;
        }
        if ( a >= b ) {
            return null;
        }
        ArrayList nonRangers = new ArrayList(); // only non-null items
        for ( int i = a ; i < b ; i++ ) {
            Object xi = list[i];
            if ( xi != null ) {
                nonRangers.add( xi );
            }
        }
        int length = nonRangers.size();
        if ( length == 0 ) {
            return null;
        }
        Object[] copy = nonRangers.toArray();
        Arrays.sort( copy, this );
        if ( length % 2 != 0 ) {
            // odd count: select the inner value
            return copy[length / 2];
        } else {
            Object k = copy[length / 2], j = copy[length / 2 - 1];
            if ( !( k instanceof Number ) || !( j instanceof Number ) ) {
                throw new ArithmeticException( "Median: A number is required here: " + k + "," + j );
            }
            return new Double( ( ( (Number)k ).doubleValue() + ( (Number)j ).doubleValue() ) / 2.0 );
        }
    }

    /**
     * Returns the n-th largest value of the range.
     */
    private Object nthLargest( Object[] list, int a, int b, int n ) {
        int length = b - a;
        if ( n < 1 || n > length ) {
            return null;
        }
        if ( list == null ) {
            return ZERO_DOUBLE;
        }
        if ( a > b ) {
            return ZERO_DOUBLE;
        }
        Object[] copy = new Object[length];
        System.arraycopy( list, a, copy, 0, length );
        Arrays.sort( copy, this );
        ArrayList range = new ArrayList();
        for ( int i = 0 ; i < length ; i++ ) {
            range.add( copy[i] );
        }
        int cc = range.size();
        if ( n > cc ) {
            return null;
        }
        Object x = range.get( cc - n );
        if ( x != null ) {
            return x;
        }
        for ( int i = cc - n ; i >= 0 ; i-- ) {
            x = range.get( i );
            if ( x != null ) {
                return x;
            }
        }
        return null;
    }

    /**
     * Returns the n-th smallest value of the range.
     */
    private Object nthSmallest( Object[] list, int a, int b, int n ) {
        int length = b - a;
        if ( n < 1 || n > length ) {
            return null;
        }
        if ( list == null ) {
            return null;
        }
        if ( a > b ) {
            return null;
        }
        Object[] copy = new Object[length];
        System.arraycopy( list, a, copy, 0, length );
        Arrays.sort( copy, this );
        ArrayList range = new ArrayList();
        for ( int i = 0 ; i < length ; i++ ) {
            range.add( copy[i] );
        }
        int cc = range.size();
        if ( n > cc ) {
            return null;
        }
        Object x = range.get( n - 1 );
        if ( x != null ) {
            return x;
        }
        for ( int i = n ; i < cc ; i++ ) {
            x = range.get( i );
            if ( x != null ) {
                return x;
            }
        }
        return null;
    }

    /**
     * Counts the distinct non-null values of the range.
     *
     * @param list
     *            input list
     * @param a
     *            start index of valid input range, inclusive
     * @param b
     *            end
     * @return number of distinct items
     */
    private static Double countDistinct( Object[] list, int a, int b ) {
        if ( a >= b ) {
            return ZERO_DOUBLE;
        }
        // initial capacity of the set
        int maxCount = ( b - a ) * 2 / 3;
        int m = Math.min( maxCount, 1000 );
        HashSet distinctItemz = new HashSet( m );
        Object obj;
        for ( int i = a ; i < b ; i++ ) {
            obj = list[i];
            if ( obj != null ) {
                distinctItemz.add( obj );
            }
        }
        return new Double( distinctItemz.size() );
    }

    /**
     * Compare formula values. This compares formula values which could mean dates, numbers, text,... according to the
     * compareValues function.
     *
     * @param a
     *            a object.
     * @param b
     *            a other object
     * @return the same as compareTo in int.
     * @see java.util.Comparator
     */
    public final int compare( Object a, Object b ) {
        try {
            return compareValues( a, b );
        } catch ( ClassCastException e ) {
            ReportViewerSupport.logWarning( "Objects: " + a.getClass().toString() + " <-> " + b.getClass().toString() );
            Engine eng = getEngine();
            throw new RuntimeException( eng.getMsg( "InvalidDataType", a, b ) );
        }
    }

    /**
     * Add formula info to error message.
     *
     * @param s
     *            text message for the error
     * @return message followed by formula info ( name, code ).
     */
    private String decorateMessage( String s ) {
        String t = s + "\n in Formula ";
        if ( formulaName != null && formulaName.length() > 0 ) {
            t += "\"" + formulaName + "\":\n";
        } else {
            t += ":\n";
        }
        t += formulaText;
        return t;
    }

    /**
     * Creates an error message together with the throwable as cause. The message is enriched with some information
     * about the current formula.
     *
     * @param msgKey
     *            text message for the error
     * @param cause
     *            causing exception for stacktrace
     * @return the corresponding ReportException
     */
    final ReportException createException( String msgKey, Throwable cause ) {
        String msg = decorateMessage( msgKey );
        ReportException re = ReportExceptionFactory.createReportExceptionCause( context.report.getEngine(), msg, cause );
        return re;
    }

    /**
     * Creates a localized error message.
     *
     * @param msgKey
     *            key to msg.properties for specific exception type identifier
     * @return the corresponding ReportException
     */
    final ReportException createException( String msgKey ) {
        return ReportExceptionFactory.createReportException( context.report.getEngine(), msgKey );
    }

    /**
     * Creates a localized error message.
     *
     * @param msgKey
     *            key to msg.properties for specific exception type identifier
     * @param arg
     *            argument for text formatting
     * @return the corresponding ReportException
     */
    final ReportException createException( String msgKey, Object arg ) {
        return ReportExceptionFactory.createReportException( context.report.getEngine(), msgKey, arg );
    }

    /**
     * Creates a localized error message.
     *
     * @param msgKey
     *            key to msg.properties for specific exception type identifier
     * @param arg1
     *            first argument for text formatting
     * @param arg2
     *            second argument for text formatting
     * @return the corresponding ReportException
     */
    final ReportException createException( String msgKey, Object arg1, Object arg2 ) {
        return ReportExceptionFactory
                .createReportException( context.report.getEngine(), msgKey, arg1, arg2 );
    }

    /**
     * Returns the engine of the report, or of the default report if there is no report. Creates an engine if none
     * is set.
     *
     * @return report engine
     */
    final Engine getEngine() {
        Engine engine;
        if ( context != null && context.report != null ) {
            engine = context.report.getEngine();
        } else {
            engine = ImageUtil.getDefaultReport().getEngine();
        }
        if ( engine == null ) {
            engine = new Engine();
            ImageUtil.getDefaultReport().setEngine( engine );
        }
        return engine;
    }

    /**
     * Replaces the occurrences of nbsp within the given string by a simple space character. Afterwards the trim() method
     * is executed on the given string. Returns the new string.
     *
     * @param str
     *            the input string
     * @return the trimmed string
     */
    static final String trimNbsp( String str ) {
        return str.replace( '\u00A0', ' ' ).trim();
    }

    /**
     * Removes the first and last char from the given string if the first char is '{' and the last char is '}'.
     * Afterwards will be executed a trimNbsp.
     *
     * @param str
     *            the input string
     * @return string without first or last chars if they are both braces
     */
    static final String stripBraces( String str ) {
        if ( str == null ) {
            return null;
        } else if ( str.length() > 1 && str.charAt( 0 ) == '{' && str.charAt( str.length() - 1 ) == '}' ) {
            return trimNbsp( str.substring( 1, str.length() - 1 ) );
        } else {
            return str;
        }
    }

    /**
     * Compute weighted average of a range. The second range contains the weights.
     *
     * @param f1
     *            source range for weighted avg. operation
     * @param f2
     *            weights
     * @param l
     *            start index
     * @param u
     *            exclusive end index
     * @return a weighted avg. number
     */
    private static Double weightedAverageRange( Object[] f1, Object[] f2, int l, int u ) {
        Object[] fnew = new Object[u - l];
        Object[] hnew = new Object[u - l];
        System.arraycopy( f1, l, fnew, 0, u - l );
        System.arraycopy( f2, l, hnew, 0, u - l );
        return weightedAverage( fnew, hnew );
    }

    private static Double weightedAverage( Object[] range, Object[] weights ) {
        double sum = 0;
        double totalweight = 0;
        if ( range == null || range.length == 0 ) {
            return ZERO_DOUBLE;
        }
        if ( weights == null || weights.length == 0 ) {
            return ZERO_DOUBLE;
        }
        if ( range.length > weights.length ) {
            return ZERO_DOUBLE;
        }
        for ( int i = 0 ; i < range.length ; i++ ) {
            if ( range[i] instanceof Number && weights[i] instanceof Number ) {
                double weight = ( (Number)weights[i] ).doubleValue();
                sum += ( (Number)range[i] ).doubleValue() * weight;
                totalweight += weight;
            }
        }
        if ( totalweight == 0 ) {
            return null;
        }
        return new Double( sum / totalweight );
    }

    /**
     * Throws the exception for a value that can not be assigned to a variable.
     *
     * @param type
     *            the variable type
     * @param o
     *            an object
     * @param fi
     *            <code>Expression</code>, for error highlighting only.
     * @param fo
     *            <code>ExpressionOptions</code>, for error highlighting only.
     * @throws ReportException
     *             typemismatch
     */
    final void throwTypeMismatch( int type, Object o, Expression fi, ExpressionOptions fo ) throws ReportException {
        throw ReportExceptionFactory.createReportException( context.report.getEngine(), "Types do not match.\nCannot assign "
                + o + " to " + FormulaEngine.describeValueType( type ) + " variable." + "\n while executing\n" + fi
                + " at line " + fo );
    }

    /**
     * Creates a ReportException which signals an problem of a function argument.
     *
     * @param msg
     *            the main error message
     * @param fo
     *            The ExpressionOptions of the function.
     * @param fi
     *            The Expression node representing the function.
     * @return a ReportException containing some information of the given parameter.
     */
    final ReportException createFunctionException( String msg, ExpressionOptions fo, Expression fi ) {
        String str = msg + "\nwhile application of function \n" + fi + " at line " + fo;
        return ReportExceptionFactory.createReportException( context.report.getEngine(), str );
    }

    /**
     * Creates a ReportException describing an problem with the type of an argument.
     *
     * @param fc
     *            the number of the argument.
     * @param required
     *            the required types.
     * @param found
     *            the type found.
     * @param fo
     *            The ExpressionOptions of the function.
     * @param fi
     *            The Expression node representing the function.
     * @return a ReportException containing some information of the given parameter.
     */
    final ReportException createArgumentTypeException( int fc, int[] required, int found, ExpressionOptions fo,
            Expression fi ) {
        String types = "";
        for ( int i = 0 ; i < required.length ; i++ ) {
            if ( i != required.length - 1 && i != 0 ) {
                types += ", ";
            }
            if ( required.length > 1 && i == required.length - 1 ) {
                types += " or ";
            }
            types += FormulaEngine.describeValueType( required[i] );
        }
        return createFunctionException( "Type Error in " + fc + ". Argument :\n" + "\t required type: " + types + "\n"
                + "\t inferred type: " + FormulaEngine.describeValueType( found ), fo, fi );
    }

    /**
     * Creates a ReportException describing an problem with the type resulting from an calculation.
     *
     * @param required
     *            the required type.
     * @param found
     *            the type found.
     * @param fo
     *            The ExpressionOptions of the function.
     * @param fi
     *            The Expression node representing the function.
     * @return a ReportException containing some information of the given parameter.
     */
    final ReportException createTypeException( int required, int found, ExpressionOptions fo, Expression fi ) {
        return createFunctionException( "Type Error:\n\t required type: " + FormulaEngine.describeValueType( required )
                + "\n" + "\t inferred type: " + FormulaEngine.describeValueType( found ), fo, fi );
    }

    /**
     * Creates the exception for something that can not be executed on the database.
     *
     * @return the corresponding ReportException
     */
    static ReportException createNotExecutableException() {
        return new ReportException( "Not Executable on Database", -150 );
    }

    /**
     * Truncates a date to the start of the given unit: 0 day, 1 week starting on Sunday, 2 two weeks, 3 half month,
     * 4 month, 5 quarter, 6 half year, 7 year, 8 second, 9 minute, 10 hour, 11 half day.
     *
     * @param unit
     *            the unit to truncate to
     * @param value
     *            a date value
     * @return the truncated date, null if value is null
     */
    public static final java.util.Date truncateDate( int unit, Object value ) {
        if ( value == null ) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        if ( value instanceof java.util.Date ) {
            calendar.setTime( (java.util.Date)value );
        } else {
            calendar.setTime( toDate( value ) );
        }
        calendar.set( Calendar.MILLISECOND, 0 );
        switch ( unit ) {
        case 0:
            calendar.set( calendar.get( Calendar.YEAR ), calendar.get( Calendar.MONTH ),
                    calendar.get( Calendar.DAY_OF_MONTH ), 0, 0, 0 );
            break;
        case 1: {
            int day = calendar.get( Calendar.DAY_OF_MONTH ) - dayOfWeek( calendar.getTime() ) + 1;
            calendar.set( calendar.get( Calendar.YEAR ), calendar.get( Calendar.MONTH ), day, 0, 0, 0 );
            break;
        }
        case 2: {
            int week = weekOfYear( calendar.getTime() );
            int weekday = dayOfWeek( calendar.getTime() );
            if ( week % 2 == 0 ) {
                weekday += 7;
            }
            int day = calendar.get( Calendar.DAY_OF_MONTH ) - weekday + 1;
            calendar.set( calendar.get( Calendar.YEAR ), calendar.get( Calendar.MONTH ), day, 0, 0, 0 );
            break;
        }
        case 3:
            calendar.set( calendar.get( Calendar.YEAR ), calendar.get( Calendar.MONTH ),
                    calendar.get( Calendar.DAY_OF_MONTH ) < 16 ? 1 : 16, 0, 0, 0 );
            break;
        case 4:
            calendar.set( calendar.get( Calendar.YEAR ), calendar.get( Calendar.MONTH ), 1, 0, 0, 0 );
            break;
        case 5: {
            int month = calendar.get( Calendar.MONTH );
            int startMonth;
            if ( month < 3 ) {
                startMonth = 0;
            } else if ( month < 6 ) {
                startMonth = 3;
            } else if ( month < 9 ) {
                startMonth = 6;
            } else {
                startMonth = 9;
            }
            calendar.set( calendar.get( Calendar.YEAR ), startMonth, 1, 0, 0, 0 );
            break;
        }
        case 6:
            calendar.set( calendar.get( Calendar.YEAR ), calendar.get( Calendar.MONTH ) < 6 ? 0 : 6, 1, 0, 0, 0 );
            break;
        case 7:
            calendar.set( calendar.get( Calendar.YEAR ), 0, 1, 0, 0, 0 );
            break;
        case 8:
            calendar.set( Calendar.MILLISECOND, 0 );
            break;
        case 9:
            calendar.set( calendar.get( Calendar.YEAR ), calendar.get( Calendar.MONTH ),
                    calendar.get( Calendar.DAY_OF_MONTH ), calendar.get( Calendar.HOUR_OF_DAY ),
                    calendar.get( Calendar.MINUTE ), 0 );
            break;
        case 10:
            calendar.set( calendar.get( Calendar.YEAR ), calendar.get( Calendar.MONTH ),
                    calendar.get( Calendar.DAY_OF_MONTH ), calendar.get( Calendar.HOUR_OF_DAY ), 0, 0 );
            break;
        case 11:
            calendar.set( calendar.get( Calendar.YEAR ), calendar.get( Calendar.MONTH ),
                    calendar.get( Calendar.DAY_OF_MONTH ), calendar.get( Calendar.AM_PM ) == 0 ? 0 : 12, 0, 0 );
            break;
        default:
            throw new UnsupportedOperationException( "Unsupported sectionWillBePrinted: " + unit );
        }
        return calendar.getTime();
    }

    /**
     * Day of week of a date, 1 for Sunday up to 7 for Saturday.
     */
    private static final int dayOfWeek( java.util.Date date ) {
        if ( date == null ) {
            throw new NullPointerException( "Parameter 'x' is null" );
        }
        Calendar calendar = DateFormatCache.getCalendar();
        long timeInMillis = calendar.getTimeInMillis();
        int firstDayOfWeek = calendar.getFirstDayOfWeek();
        calendar.setFirstDayOfWeek( Calendar.SUNDAY );
        calendar.setTime( date );
        int day = calendar.get( Calendar.DAY_OF_WEEK );
        // restore the shared calendar
        calendar.setFirstDayOfWeek( firstDayOfWeek );
        calendar.setTimeInMillis( timeInMillis );
        return day;
    }

    /**
     * Week of year of a date, with weeks starting on Sunday and the first week containing January 1st.
     */
    private static final int weekOfYear( java.util.Date date ) {
        if ( date == null ) {
            throw new NullPointerException( "Parameter 'x' is null" );
        }
        Calendar calendar = DateFormatCache.getCalendar();
        int firstDayOfWeek = calendar.getFirstDayOfWeek();
        int minimalDaysInFirstWeek = calendar.getMinimalDaysInFirstWeek();
        long timeInMillis = calendar.getTimeInMillis();
        calendar.setTime( date );
        calendar.clear( Calendar.HOUR );
        calendar.clear( Calendar.HOUR_OF_DAY );
        calendar.clear( Calendar.MINUTE );
        calendar.clear( Calendar.SECOND );
        calendar.setFirstDayOfWeek( Calendar.SUNDAY );
        calendar.setMinimalDaysInFirstWeek( 1 );
        int week = calendar.get( Calendar.WEEK_OF_YEAR );
        int month = calendar.get( Calendar.MONTH ) + 1;
        int day = calendar.get( Calendar.DAY_OF_MONTH );
        if ( week == 1 && month == 12 ) {
            // the last days of December count to the last week of the year
            calendar.set( Calendar.DAY_OF_MONTH, day - 7 );
            week = calendar.get( Calendar.WEEK_OF_YEAR ) + 1;
        }
        // restore the shared calendar
        calendar.setTimeInMillis( timeInMillis );
        calendar.setFirstDayOfWeek( firstDayOfWeek );
        calendar.setMinimalDaysInFirstWeek( minimalDaysInFirstWeek );
        return week;
    }

    /**
     * Returns a part of a date. Formula Language: DatePart.
     *
     * @param interval
     *            the part: "yyyy", "q", "m", "y", "d", "w", "ww", "h", "n" or "s"
     * @param date
     *            the date
     * @param firstDayOfWeek
     *            the first day of week, defaults to 1
     * @param firstWeekOfYear
     *            1 for the week of January 1st, 2 for the first week with 4 days, 3 for the first full week
     * @return the part of the date, null for a null date or an unknown interval
     */
    static final Object datePart( String interval, java.util.Date date, Number firstDayOfWeek, Number firstWeekOfYear ) {
        if ( date == null ) {
            return null;
        }
        if ( firstDayOfWeek == null ) {
            firstDayOfWeek = new Integer( 1 );
        }
        if ( firstWeekOfYear == null ) {
            firstWeekOfYear = new Integer( 1 );
        }
        String s = interval.toLowerCase();
        if ( s.equals( "yyyy" ) ) {
            return year( date );
        }
        if ( s.equals( "m" ) ) {
            return month( date );
        }
        if ( s.equals( "d" ) ) {
            return day( date );
        }
        if ( s.equals( "h" ) ) {
            return hour( date );
        }
        if ( s.equals( "n" ) ) {
            return minute( date );
        }
        if ( s.equals( "s" ) ) {
            return second( date );
        }
        if ( s.equals( "w" ) ) {
            return FunctionCall.weekday( date, firstDayOfWeek );
        }
        if ( s.equals( "q" ) ) {
            return new Integer( quarterOfMonth( ( (Integer)month( date ) ).intValue() ) );
        }
        Calendar calendar = (Calendar)DateFormatCache.getCalendar().clone();
        calendar.setTime( date );
        calendar.clear( Calendar.HOUR );
        calendar.clear( Calendar.HOUR_OF_DAY );
        calendar.clear( Calendar.MINUTE );
        calendar.clear( Calendar.SECOND );
        calendar.setFirstDayOfWeek( firstDayOfWeek.intValue() );
        switch ( firstWeekOfYear.intValue() ) {
        case 1:
            calendar.setMinimalDaysInFirstWeek( 1 );
            break;
        case 2:
            calendar.setMinimalDaysInFirstWeek( 4 );
            break;
        case 3:
            calendar.setMinimalDaysInFirstWeek( 7 );
            break;
        default:
            calendar.setMinimalDaysInFirstWeek( 1 );
            break;
        }
        if ( s.equals( "ww" ) ) {
            int week = calendar.get( Calendar.WEEK_OF_YEAR );
            int month = calendar.get( Calendar.MONTH ) + 1;
            int day = calendar.get( Calendar.DAY_OF_MONTH );
            if ( week == 1 && month == 12 ) {
                // the last days of December count to the last week of the year
                calendar.set( Calendar.DAY_OF_MONTH, day - 7 );
                week = calendar.get( Calendar.WEEK_OF_YEAR ) + 1;
            }
            return new Integer( week );
        }
        if ( s.equals( "y" ) ) {
            return new Integer( calendar.get( Calendar.DAY_OF_YEAR ) );
        }
        return null;
    }

    static final Object datePart( String interval, java.util.Date date, Number firstDayOfWeek ) {
        return datePart( interval, date, firstDayOfWeek, null );
    }

    static final Object datePart( String interval, java.util.Date date ) {
        return datePart( interval, date, null, null );
    }

    /**
     * Gets a primary collator from the pool.
     *
     * @return primary collator
     */
    private static Comparator nextPrimaryCollator() {
        Comparator c;
        synchronized ( primaryLock ) {
            primaryIndex++;
            if ( primaryIndex == poolSize ) {
                primaryIndex = 0;
            }
            c = primaryCollators[primaryIndex];
        }
        return c;
    }

    /**
     * Gets a collator with tertiary strength from the pool.
     *
     * @return secondary collator
     */
    public static Comparator nextSecondaryCollator() {
        Comparator c;
        synchronized ( secondaryLock ) {
            secondaryIndex++;
            if ( secondaryIndex == poolSize ) {
                secondaryIndex = 0;
            }
            c = secondaryCollators[secondaryIndex];
        }
        return c;
    }
}
