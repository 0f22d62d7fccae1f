package com.inet.report.formula;

import com.inet.lib.util.StringFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.Engine;
import com.inet.report.EngineReportExceptionFactory;
import com.inet.report.FormulaCurrency;
import com.inet.report.FormulaField;
import com.inet.report.FormulaRange;
import com.inet.report.ImageTools;
import com.inet.report.ReportException;
import com.inet.report.rowsource.RowSourceBase;
import com.inet.report.summary.SummaryCalculator;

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
import java.util.Calendar;
import java.util.Comparator;
import java.util.Locale;

/**
 * Functions for use inside formulas.
 */
public class FormulaFunctions implements Comparator, Serializable {

    private static Comparator looseCollator;
    private static Comparator strictCollator;

    /**
     * Create a new Collator from the rules of the locale, extended by rules for white space, hyphens and comma.
     * See {@link RuleBasedCollator#RuleBasedCollator(String)}
     * 
     * @param locale the locale used as default.
     * @return the created Collator.
     * @throws ParseException in case Collator creation went wrong.
     */
    public static RuleBasedCollator createCollator( Locale locale ) throws ParseException {
        RuleBasedCollator result = (RuleBasedCollator) Collator.getInstance( locale );
        String rebound = result.getRules() // sort white space characters together
                + "&\u00AF<' ';'\u00A0';'\u2000';'\u2001';'\u2002';'\u2003';'\u2004';'\u2005';'\u2006';'\u2007';'\u2008';'\u2009';'\u200A';'\u3000';'\uFEFF';'\r';'\t';'\n';'\f';'\u000B'" //
                // sort hyphens together, after the white space characters
                + "<'-';'\u00AD';'\u2010';'\u2011';'\u2012';'\u2013';'\u2014';'\u2015';'\u2212'" //
                // sort comma after the hyphens
                + "<','";

        result = new RuleBasedCollator( rebound );
        return result;
    }

    static {
        try {
            RuleBasedCollator base = (RuleBasedCollator) createCollator( Locale.US ).clone();
            RuleBasedCollator strict = (RuleBasedCollator) base.clone();

            base.setStrength( Collator.PRIMARY ); // case & accent insensitive
            strict.setStrength( Collator.TERTIARY ); // case sensitive
            looseCollator = base;
            strictCollator = strict;

        } catch( Throwable e ) {
            // fall back to a simple case-insensitive comparison
            looseCollator = String.CASE_INSENSITIVE_ORDER;
        }
    }

    /**
     * Create a new case and accent insensitive Comparator instance for strings.
     * 
     * @return the created Comparator.
     */
    public static Comparator createLooseComparator() {
        if( looseCollator instanceof RuleBasedCollator ) {
            return (Comparator) ((RuleBasedCollator) looseCollator).clone();
        }
        return String.CASE_INSENSITIVE_ORDER;
    }

    private final EvalContext context;

    private Comparator looseComparator;
    private Comparator strictComparator;

    private SummaryCalculator summaryEngine;

    /**
     * Constructor.
     * 
     * @param context the EvalContext
     */
    public FormulaFunctions( EvalContext context ) {
        this.context = context;
        if( looseCollator instanceof RuleBasedCollator ) {
            looseComparator = (Comparator) ((RuleBasedCollator) looseCollator).clone();
        } else {
            looseComparator = String.CASE_INSENSITIVE_ORDER;
        }
        if( strictCollator != null && (strictCollator instanceof RuleBasedCollator) ) {
            strictComparator = (Comparator) ((RuleBasedCollator) strictCollator).clone();
        } else {
            strictComparator = null;
        }
    }

    private static final String trimTrailingSpaces( String s ) {
        int i = s.length();
        while( i > 0 && s.charAt( i - 1 ) == ' ' ) {
            --i;
        }
        return s.substring( 0, i );
    }

    /**
     * Compares two values for equality. This static method has no access to the variable context.
     *
     * @param a the first operand. Must be comparable to b.
     * @param b the second operand. Must be comparable to a.
     * @return < 0 if a < b, 0 if a=b, > 0 if a > b.
     */
    public static final int compareValues( Object a, Object b ) {
        return compareObjects( a, b, null );
    }

    /**
     * Compares two values for equality. This method is called from dynamic context and assumes case-insensitive
     * comparison.
     *
     * @param a the first operand. Must be comparable to b.
     * @param b the second operand. Must be comparable to a.
     * @return < 0 if a < b, 0 if a=b, > 0 if a > b.
     */
    public final int compareFormulaValues( Object a, Object b ) {
        return compareObjects( a, b, this );
    }

    private static final int compareObjects( Object a, Object b, FormulaFunctions fo ) {
        if( a == b ) {
            return 0;
        }
        if( a == null && "".equals( b ) ) {
            return 0;
        }
        if( a == null && b != null ) {
            return -1;
        }
        if( b == null && "".equals( a ) ) {
            return 0;
        }
        if( b == null && a != null ) {
            return 1;
        }

        if( a instanceof String ) {
            String aString = trimTrailingSpaces( (String) a );

            if( b instanceof Object[] ) {
                // aString is equal to one of the values in b
                Object[] strings = (Object[]) b;
                if( strings[0] instanceof String ) {
                    for( int i = 0; i < strings.length; i++ ) {
                        String forString = (String) strings[i];
                        if( aString.equals( trimTrailingSpaces( forString ) ) ) {
                            return 0;
                        }
                    }
                }
                return 1;
            } else if( b instanceof String ) {
                try {
                    if( fo != null ) {
                        return fo.compareStringsLoose( aString, trimTrailingSpaces( (String) b ) );
                    }
                    return compareStrings( aString, trimTrailingSpaces( (String) b ) );
                } catch( Exception ex ) {
                    return aString.toLowerCase().compareTo( trimTrailingSpaces( (String) b ).toLowerCase() );
                }
            } else {
                throw new ClassCastException( "can not compare string and " + (b != null ? b.getClass() : "null") );
            }
        }

        if( a instanceof BigDecimal && b instanceof BigDecimal ) {
            return ((BigDecimal) a).compareTo( (BigDecimal) b );
        }

        if( a instanceof BigInteger && b instanceof BigInteger ) {
            return ((BigInteger) a).compareTo( (BigInteger) b );
        }

        // We have mixed number objects (Integer, Double etc) so I assume that casting to double will do
        if( (a instanceof Number) && !(b instanceof FormulaRange) ) {
            double x = ((Number) a).doubleValue();
            if( b instanceof Number ) {
                double y = ((Number) b).doubleValue();
                if( x < y ) {
                    return -1;
                }
                if( x > y ) {
                    return 1;
                }
                return 0;
            } else {
                throw new ClassCastException( "Type error: trying to compare a number to a " + (b != null ? b.getClass().toString() : "null") + "." );
            }
        }

        if( a instanceof Boolean ) {
            if( a.equals( b ) ) {
                return 0;
            }
            return ((Boolean) a).booleanValue() ? 1 : -1;
        }

        if( fo != null && (a instanceof java.sql.Time) && (b instanceof java.sql.Time) ) {
            // evaluate the difference of both times as a formula operation
            Operation sw = new Operation( 181, new ConstantNode( a, 10, new TextRange( 0, 0, 0, 0 ) ),
                    new ConstantNode( b, 10, new TextRange( 0, 0, 0, 0 ) ), null );
            try {
                double value = ((Double) sw.eval( fo.context )).doubleValue();
                if( value < 0 ) {
                    return -1;
                } else {
                    return (value > 0) ? 1 : 0;
                }
            } catch( Exception er ) {
                return 1;
            }
        }

        if( (a instanceof java.util.Date) && (b instanceof java.util.Date) ) {
            long value = ((java.util.Date) a).getTime() - ((java.util.Date) b).getTime();
            if( value < 0 ) {
                return -1;
            } else {
                return (value > 0) ? 1 : 0;
            }
        }

        if( a instanceof FormulaRange ) {
            return Operation.matchesOperand( b, a, fo ).equals( Boolean.TRUE ) ? 0 : 1;
        }
        if( b instanceof FormulaRange ) {
            return Operation.matchesOperand( a, b, fo ).equals( Boolean.TRUE ) ? 0 : 1;
        }
        if( (a instanceof RowSourceBase) || (b instanceof RowSourceBase) ) {
            throw new RuntimeException( "RowSourceObject should be compared with RowSourceComparator." );
        }
        return a != null ? (a.equals( b ) ? 0 : 1) : (b != null ? 1 : 0);
    }

    final static Object instr( Object value, Object subString ) {
        return instrWithStart( Integer.valueOf( 1 ), value, subString );
    }

    final static Object instrWithStart( Object start, Object value, Object subString ) {
        if( start instanceof Number ) {
            return instrImpl( start, value, subString, Integer.valueOf( 0 ) );
        }
        return instrImpl( Integer.valueOf( 1 ), start, value, subString );
    }

    final static Integer instrImpl( Object start, Object value, Object subString, Object compare ) {
        int _start = ((Number) start).intValue();
        if( value == null || subString == null ) {
            return 0;
        }
        String str;
        String sub;
        if( ((Number) compare).intValue() != 0 ) {
            str = ((String) value).toLowerCase();
            sub = ((String) subString).toLowerCase();
        } else {
            str = (String) value;
            sub = (String) subString;
        }
        return Integer.valueOf( str.indexOf( sub, _start - 1 ) + 1 );
    }

    /**
     * Returns the number of intervals between two Dates.
     * 
     * @param interval the type of interval.
     * @param date1 the start date.
     * @param date2 the end date.
     * @param nwd the first day of the week for the interval "ww", 1 for Sunday.
     * @return the number of intervals between two dates.
     */
    final static Object dateDiffImpl( Object interval, Object date1, Object date2, Object nwd ) {
        if( date1 == null || date2 == null ) {
            return null;
        }
        if( !(date1 instanceof java.util.Date) || !(date2 instanceof java.util.Date) ) {
            throw new ArithmeticException( "dateDiff: A datetime is required here: " + date1 + " " + date2 );
        }

        if( interval instanceof String ) {
            long big = ((java.util.Date) date1).getTime() - ((java.util.Date) date1).getTimezoneOffset() * 60 * 1000;
            long small = ((java.util.Date) date2).getTime() - ((java.util.Date) date2).getTimezoneOffset() * 60 * 1000;

            long secs = small / 1000 - big / 1000;
            if( interval.equals( "s" ) ) {
                return Long.valueOf( secs );
            }

            long mins = small / 1000 / 60 - big / 1000 / 60;
            if( interval.equals( "n" ) ) {
                return Long.valueOf( mins );
            }

            long hours = small / 1000 / 60 / 60 - big / 1000 / 60 / 60;
            if( interval.equals( "h" ) ) {
                return Integer.valueOf( (int) hours );
            }

            long days = small / 1000 / 60 / 60 / 24 - big / 1000 / 60 / 60 / 24;
            if( interval.equals( "d" ) ) {
                return Integer.valueOf( (int) days );
            }

            long weeks = days / 7;
            if( interval.equals( "w" ) ) {
                return Integer.valueOf( (int) weeks );
            }

            if( interval.equals( "ww" ) ) {
                int fdow = 0;
                if( nwd instanceof Number ) {
                    // Return int in range 0 (Sunday) to 6 (Saturday)
                    fdow = ((Number) nwd).intValue() - 1;
                    if( fdow < 0 || fdow > 6 ) {
                        fdow = 0;
                    }
                }

                int firstend;
                int secondend;
                int dir;
                if( big <= small ) {
                    firstend = ((java.util.Date) date2).getDay();
                    secondend = ((java.util.Date) date1).getDay();
                    dir = 1;
                } else {
                    firstend = ((java.util.Date) date1).getDay();
                    secondend = ((java.util.Date) date2).getDay();
                    dir = -1;
                }

                int weekstart = (firstend + 1) % 7;
                boolean differentWeek = (secondend > weekstart) || (days != 0 && secondend == weekstart);
                if( (differentWeek && fdow > secondend) || (differentWeek && fdow < weekstart) || (!differentWeek && secondend < fdow && fdow < weekstart) ) {
                    weeks += dir;
                }
                return Integer.valueOf( (int) weeks );
            }

            int firstyear = ((java.util.Date) date1).getYear() + 1900;
            int years = ((java.util.Date) date2).getYear() + 1900 - firstyear;
            boolean sameyear = years == 0;
            if( interval.equals( "yyyy" ) ) {
                return Integer.valueOf( years );
            }

            if( interval.equals( "m" ) ) {
                if( sameyear ) {
                    return Integer.valueOf( ((java.util.Date) date2).getMonth() - ((java.util.Date) date1).getMonth() );
                } else {
                    int months = ((java.util.Date) date1).getMonth() + 12 * ((java.util.Date) date1).getYear() - (((java.util.Date) date2).getMonth() + 12 * ((java.util.Date) date2).getYear());
                    return Integer.valueOf( -months );
                }
            }

            if( interval.equals( "q" ) ) {
                if( sameyear ) {
                    return Integer.valueOf( ((java.util.Date) date2).getMonth() / 3 - ((java.util.Date) date1).getMonth() / 3 );
                } else if( years > 0 ) {
                    return Integer.valueOf( 4 * (years - 1) + (((java.util.Date) date2).getMonth() / 3 + (4 - (((java.util.Date) date1).getMonth() / 3))) );
                } else {
                    return Integer.valueOf( 4 * (years + 1) - ((java.util.Date) date1).getMonth() / 3 - (4 - (((java.util.Date) date2).getMonth() / 3)) );
                }
            }
        }
        throw new ArithmeticException( "dateDiff: A String of the format 's', 'n', 'h', 'd', 'w', 'ww', 'm', 'q', or 'yyyy' is required here: " + interval );
    }

    final static Object dateDiff( Object interval, Object date1, Object date2 ) {
        return dateDiffEntry( interval, date1, date2, null );
    }

    final static Object dateDiffEntry( Object interval, Object date1, Object date2, Object nwd ) {
        return dateDiffImpl( interval, date1, date2, nwd );
    }

    final Object hour( Object p ) {
        if( p == null ) {
            return null;
        }
        if( p instanceof java.sql.Date ) {
            return Integer.valueOf( 0 );
        } else {
            Calendar cal = FormatCache.getCalendar();
            if( p instanceof java.util.Date ) {
                cal.setTime( (java.util.Date) p );
                return Integer.valueOf( cal.get( Calendar.HOUR_OF_DAY ) );
            }
            try {
                cal.setTime( toDate( p ) );
                return Integer.valueOf( cal.get( Calendar.HOUR_OF_DAY ) );
            } catch( Throwable er ) {
                throw new ArithmeticException( "Hour: A time is required here: " + p );
            }
        }
    }

    final Object minute( Object p ) {
        if( p == null ) {
            return null;
        }
        if( p instanceof java.sql.Date ) {
            return Integer.valueOf( 0 );
        } else {
            Calendar cal = FormatCache.getCalendar();
            if( p instanceof java.util.Date ) {
                cal.setTime( (java.util.Date) p );
                return Integer.valueOf( cal.get( Calendar.MINUTE ) );
            }
            try {
                cal.setTime( toDate( p ) );
                return Integer.valueOf( cal.get( Calendar.MINUTE ) );
            } catch( Throwable er ) {
                throw new ArithmeticException( "Minute: A time is required here: " + p );
            }
        }
    }

    final Object second( Object p ) {
        if( p == null ) {
            return null;
        }
        if( p instanceof java.sql.Date ) {
            return Integer.valueOf( 0 );
        } else {
            Calendar cal = FormatCache.getCalendar();
            if( p instanceof java.util.Date ) {
                cal.setTime( (java.util.Date) p );
                return Integer.valueOf( cal.get( Calendar.SECOND ) );
            }
            try {
                cal.setTime( toDate( p ) );
                return Integer.valueOf( cal.get( Calendar.SECOND ) );
            } catch( Throwable er ) {
                throw new ArithmeticException( "Second: A time is required here: " + p );
            }
        }
    }

    /**
     * Converts object to date.
     * 
     * @param p the object to convert.
     * @return date helds the content of object.
     * @throws FormulaException if the conversion fails.
     */
    public final java.util.Date toDate( Object p ) throws FormulaException {
        return FunctionCall.toDate( p, context );
    }

    final Object year( Object p ) {
        if( p == null ) {
            return null;
        }
        if( p instanceof java.sql.Time ) {
            return Integer.valueOf( 0 );
        } else {
            Calendar cal = FormatCache.getCalendar();
            if( p instanceof java.util.Date ) {
                cal.setTime( (java.util.Date) p );
                return Integer.valueOf( cal.get( Calendar.YEAR ) );
            } else {
                try {
                    cal.setTime( toDate( p ) );
                    return Integer.valueOf( cal.get( Calendar.YEAR ) );
                } catch( Throwable er ) {
                    throw new ArithmeticException( "Year: A date is required here: " + p );
                }
            }
        }
    }

    final Object month( Object p ) {
        if( p == null ) {
            return null;
        }
        if( p instanceof java.sql.Time ) {
            return Integer.valueOf( 0 );
        } else {
            Calendar cal = FormatCache.getCalendar();
            if( p instanceof java.util.Date ) {
                cal.setTime( (java.util.Date) p );
                return Integer.valueOf( cal.get( Calendar.MONTH ) + 1 );
            } else {
                try {
                    cal.setTime( toDate( p ) );
                    return Integer.valueOf( cal.get( Calendar.MONTH ) + 1 );
                } catch( Throwable er ) {
                    throw new ArithmeticException( "Month: A date is required here: " + p );
                }
            }
        }
    }

    final Object day( Object p ) {
        if( p == null ) {
            return null;
        }
        if( p instanceof java.sql.Time ) {
            return Integer.valueOf( 0 );
        } else {
            Calendar cal = FormatCache.getCalendar();
            if( p instanceof java.util.Date ) {
                cal.setTime( (java.util.Date) p );
                return Integer.valueOf( cal.get( Calendar.DAY_OF_MONTH ) );
            } else {
                try {
                    cal.setTime( toDate( p ) );
                    return Integer.valueOf( cal.get( Calendar.DAY_OF_MONTH ) );
                } catch( Throwable er ) {
                    throw new ArithmeticException( "Day: A date is required here: " + p );
                }
            }
        }
    }

    static final int quarter( int month ) {
        if( month >= 1 && month <= 3 ) {
            return 1;
        }
        if( month >= 4 && month <= 6 ) {
            return 2;
        }
        if( month >= 7 && month <= 9 ) {
            return 3;
        }
        if( month >= 10 && month <= 12 ) {
            return 4;
        }
        return 0; // Error
    }

    static final Date zeroDate = new Date( 0, 0, 0 );

    /**
     * Add interval elements to a date.
     * 
     * @param interval interval elements "s", "n" etc.
     * @param number the number to add.
     * @param date the target date.
     * @return the final date.
     */
    static final Timestamp dateAdd( Object interval, Object number, Object date ) {
        if( interval == null || number == null || date == null ) {
            return null;
        }
        if( !(date instanceof java.util.Date) ) {
            throw new ArithmeticException( "dateAdd: A DateTime is required here: " + date );
        }
        if( date instanceof java.sql.Date ) {
            date = new java.util.Date( ((java.sql.Date) date).getTime() );
        }
        if( !(interval instanceof String) ) {
            throw new ArithmeticException( "dateAdd: A String is required here: " + interval );
        }
        if( !(number instanceof Number) ) {
            throw new ArithmeticException( "dateAdd: A Number is required here: " + number );
        }
        int num = ((Number) number).intValue();
        if( num == 0 ) {
            if( date instanceof Timestamp ) {
                return (Timestamp) date;
            }
            if( date instanceof java.util.Date ) {
                return new Timestamp( ((java.util.Date) date).getTime() );
            }
            throw new ArithmeticException( "dateAdd: A Date or Datetime is required here: " + date );
        }
        String s = ((String) interval).toLowerCase();

        Calendar date2 = FormatCache.getCalendar();

        date2.setTime( (java.util.Date) date );
        if( s.equals( "yyyy" ) ) {
            date2.add( Calendar.YEAR, num );
        }
        if( s.equals( "q" ) ) {
            date2.add( Calendar.MONTH, 3 * num );
        }
        if( s.equals( "m" ) ) {
            date2.add( Calendar.MONTH, num );
        }
        if( s.equals( "ww" ) ) {
            date2.add( Calendar.DAY_OF_MONTH, 7 * num );
        }
        if( s.equals( "w" ) || s.equals( "y" ) || s.equals( "d" ) ) {
            date2.add( Calendar.DAY_OF_MONTH, num );
        }
        if( s.equals( "h" ) ) {
            date2.add( Calendar.HOUR, num );
        }
        if( s.equals( "n" ) ) {
            date2.add( Calendar.MINUTE, num );
        }
        if( s.equals( "s" ) ) {
            date2.add( Calendar.SECOND, num );
        }
        return new Timestamp( date2.getTimeInMillis() );
    }

    // Array functions
    protected static final Integer uBound( Object al[] ) {
        if( al != null ) {
            return al.length;
        }
        throw new ArithmeticException( "uBound: Array variable required here:" + al );
    }

    Boolean likeAny( String newtxt, Object l[] ) {
        for( int i = 0; i < l.length; i++ ) {
            if( like( newtxt, l[i] ) ) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    Boolean like( Object text, Object pattern ) {
        if( text == null || pattern == null ) {
            return Boolean.FALSE;
        }
        String newtxt = toText( text );
        newtxt = newtxt.toUpperCase();

        if( pattern instanceof Object[] ) {
            return likeAny( newtxt, (Object[]) pattern );
        } else {
            String temp = toText( pattern );
            temp = temp.toUpperCase();
            return StringFunctions.likeCaseSensitive( newtxt, temp );
        }
    }

    protected String toText( Object value ) {
        if( value == null ) {
            return null;
        }

        if( value instanceof java.sql.Date ) {
            return FormatCache.getDateFormat( context.getRenderData().formatLocale ).format( value );
        }
        if( value instanceof java.sql.Time ) {
            return FormatCache.getTimeFormat( context.getRenderData().formatLocale ).format( value );
        }
        if( value instanceof java.util.Date ) {
            return FormatCache.getDateTimeShortFormat( context.getRenderData().formatLocale ).format( value );
        }
        if( value instanceof FormulaCurrency ) {
            return FormatCache.getCurrencyFormat( context.getRenderData().displayLocale ).format( value );
        }

        if( value instanceof Number ) {
            return formatFixed( (Number) value, Integer.valueOf( 2 ) );
        }
        if( value instanceof FormulaRange ) {
            return rangeToText( (FormulaRange) value );
        }
        if( value == LocatedFormula.EMPTY ) {
            return new String();
        }
        return value.toString();
    }

    public String rangeToText( FormulaRange value ) {
        int valTyp = -1;
        try {
            valTyp = value.getValueType( context );
        } catch( ReportException e ) {
            BaseUtils.error( e );
        }
        if( valTyp == 137 ) {
            long start = ((java.util.Date) value.getFrom()).getTime();
            long end = ((java.util.Date) value.getTo()).getTime();

            Calendar calendar = FormatCache.getCalendar();
            calendar.clear();
            calendar.setTimeInMillis( start );
            Calendar endcalendar = Calendar.getInstance();
            endcalendar.setTimeInMillis( end );
            int day_start = calendar.get( Calendar.DAY_OF_MONTH );
            int dow_start = calendar.get( Calendar.DAY_OF_WEEK );
            int week_start = calendar.get( Calendar.WEEK_OF_YEAR );
            int month_start = calendar.get( Calendar.MONTH );
            int year_start = calendar.get( Calendar.YEAR );
            int week_end = endcalendar.get( Calendar.WEEK_OF_YEAR );
            int month_end = endcalendar.get( Calendar.MONTH );
            int year_end = endcalendar.get( Calendar.YEAR );

            if( day_start == 1 ) {
                endcalendar.add( Calendar.DATE, 1 );
                if( endcalendar.get( Calendar.DAY_OF_MONTH ) == 1 && month_start == month_end && year_start == year_end ) {
                    // can be translated to monthname
                    return FormatCache.getNamedDateFormat( "MMMM yyyy", context.getRenderData().displayLocale ).format( calendar.getTime() );
                }
                endcalendar.add( Calendar.DATE, -1 );
            }
            if( day_start == 1 && month_start % 3 == 0 ) {
                endcalendar.add( Calendar.DATE, 1 );
                if( endcalendar.get( Calendar.DAY_OF_MONTH ) == 1 && month_start + 2 == month_end && year_start == year_end ) {
                    // can be translated to quarter
                    String key = null;
                    switch( month_start / 3 + 1 ) {
                        case 1 :
                            key = "1stQuarterOfYear";
                            break;
                        case 2 :
                            key = "2ndQuarterOfYear";
                            break;
                        case 3 :
                            key = "3rdQuarterOfYear";
                            break;
                        case 4 :
                            key = "4thQuarterOfYear";
                            break;
                        default :
                            break;
                    }
                    return context.getRenderData().getEngine().getMsg( key, Integer.valueOf( year_start ) );
                }
                endcalendar.add( Calendar.DATE, -1 );
            }
            if( dow_start == calendar.getFirstDayOfWeek() ) {
                endcalendar.add( Calendar.DATE, 1 );
                if( endcalendar.get( Calendar.DAY_OF_WEEK ) == calendar.getFirstDayOfWeek() && week_start == week_end ) {
                    endcalendar.add( Calendar.DATE, -7 );
                    if( endcalendar.get( Calendar.YEAR ) == year_start ) {
                        // can be translated to calendarweek
                        endcalendar.add( Calendar.DATE, 3 );
                        return context.getRenderData().getEngine().getMsg( "CalendarWeekOfYear", new Object[]{ Integer.valueOf( week_start ), "" + endcalendar.get( Calendar.YEAR ) } );
                    }
                }
                endcalendar.add( Calendar.DATE, -1 );
            }
        }
        return context.getRenderData().getEngine().getMsg( "FromDateToDate", new Object[]{ toText( value.getFrom() ), toText( value.getTo() ) } );
    }

    protected String formatFixed( Number value, Number digits ) {
        if( value == null ) {
            return null;
        }
        int precision = digits.intValue();
        NumberFormat n = FormatCache.getNumberFormat( context.getRenderData().formatLocale );
        n.setMaximumFractionDigits( precision );
        n.setMinimumFractionDigits( precision );
        return n.format( value );
    }

    /**
     * Formats as plain number, ignores all formatting options.
     * 
     * @param value the value to format.
     * @param stuff ignored.
     * @return the formated number.
     */
    protected String toPlainString( Object value, Object stuff ) {
        if( value == null ) {
            return null;
        }

        return value.toString();
    }

    protected String formatWithPattern( Object value, String pattern ) {
        if( value == null ) {
            return null;
        }
        if( pattern == null ) {
            return null;
        }

        if( value instanceof java.sql.Date ) {
            return FormatCache.getNamedDateFormat( pattern, context.getRenderData().formatLocale ).format( value );
        } else if( value instanceof java.sql.Time ) {
            return FormatCache.getNamedTimeFormat( pattern, context.getRenderData().formatLocale ).format( value );
        } else if( value instanceof java.util.Date ) {
            return FormatCache.getNamedDateTimeFormat( pattern, context.getRenderData().formatLocale ).format( value );
        } else if( value instanceof Number ) {
            try {
                DecimalFormat n = FormatCache.getDecimalFormat( pattern, context.getRenderData().numberLocale );
                n.setGroupingUsed( false );
                return n.format( value );
            } catch( Exception er ) {
                return value.toString();
            }
        }
        return value.toString();
    }

    // Use the pattern variant if a pattern string and a number are given
    protected Object formatValue( Object value, Object digits, Object group ) {
        if( digits != null && (digits instanceof String) && group != null && (group instanceof Number) ) {
            return formatNumber( value, digits, group, null, null );
        }
        return formatValueWithSymbols( value, digits, group, null );
    }

    // Do a loose check i.e. allow symbols
    protected Object formatValueWithSymbols( Object value, Object digits, Object group, Object symbol ) {
        if( value == null ) {
            return null;
        }
        if( digits != null && (digits instanceof String) && group != null && (group instanceof Number) && symbol != null && (symbol instanceof String) ) {
            return formatNumber( value, digits, group, symbol, null );
        }
        return formatNumber( value, null, digits, group, symbol );
    }

    private String stripFormatPattern( String p ) {
        if( p == null || p.equals( "#" ) ) {
            return "#";
        }

        boolean lastgroup = false;
        boolean lastpoint = false;

        StringBuffer buf = new StringBuffer( p.length() );
        for( int i = 0; i < p.length(); i++ ) {
            char c = p.charAt( i );
            switch( c ) {
                case '0' :
                case '#' :
                    buf.append( c );
                    lastgroup = false;
                    break;
                case '.' :
                    if( lastpoint ) {
                        break;
                    }
                    buf.append( c );
                    lastpoint = true;
                    break;
                case ',' :
                    if( lastgroup || lastpoint ) {
                        break;
                    }
                    buf.append( c );
                    lastgroup = true;
                    lastpoint = false;
                    break;
            }
        }
        return buf.toString();
    }

    // Format a number value, check for group and decimal Strings, then do a strict(as possible) match
    protected Object formatNumber( Object value, Object digits, Object group, Object decimal, Object thousand ) {
        if( value == null ) {
            return null;
        }
        String currency = null;
        if( value instanceof FormulaCurrency ) {
            if( digits != null && (digits instanceof String) || group != null && (group instanceof Number) || decimal != null && (decimal instanceof String) || thousand != null && (thousand instanceof String) ) {
                currency = FormatCache.getCurrencyFormat( context.getRenderData().displayLocale ).getCurrency().getSymbol();
                value = Double.valueOf( ((FormulaCurrency) value).doubleValue() );
            } else {
                return FormatCache.getCurrencyFormat( context.getRenderData().displayLocale ).format( value );
            }
        }
        if( value instanceof Number ) {
            NumberFormat standard = FormatCache.getNumberFormat( context.getRenderData().formatLocale );
            if( !(digits != null && (digits instanceof String) || group != null && (group instanceof Number) || decimal != null && (decimal instanceof String) || thousand != null && (thousand instanceof String)) ) {
                try {
                    return standard.format( value );
                } catch( Exception er ) {
                    BaseUtils.error( er );
                }
            }

            // Get a new formatter to clobber
            NumberFormat n = (NumberFormat) standard.clone();
            int precision = -1;
            if( group != null && (group instanceof Number) ) {
                precision = ((Number) group).intValue();
            }
            DecimalFormatSymbols symbols = null;
            if( decimal != null && (decimal instanceof String) ) {
                char[] buffer = ((String) decimal).toCharArray();
                if( buffer.length != 0 ) {
                    symbols = new DecimalFormatSymbols( context.getRenderData().numberLocale );
                    symbols.setGroupingSeparator( buffer[0] );
                    ((DecimalFormat) n).setDecimalFormatSymbols( symbols );
                }
            }
            if( thousand != null && (thousand instanceof String) ) {
                char[] buffer = ((String) thousand).toCharArray();
                if( buffer.length != 0 ) {
                    if( symbols == null ) {
                        symbols = new DecimalFormatSymbols( context.getRenderData().numberLocale );
                    }
                    symbols.setDecimalSeparator( buffer[0] );
                    ((DecimalFormat) n).setDecimalFormatSymbols( symbols );
                }
            }

            if( digits != null && (digits instanceof String) ) {
                String p = stripFormatPattern( (String) digits );
                String origpattern = p;
                int sigdigits = 0; // What we have
                boolean usegrouping = false;
                boolean decimals = false;
                if( p.indexOf( '.' ) >= 0 ) {
                    decimals = true;
                    sigdigits = p.length() - p.indexOf( '.' ) - 1;
                    if( precision >= 0 && precision < sigdigits ) {
                        sigdigits = precision;
                        p = p.substring( 0, p.indexOf( '.' ) + sigdigits + 1 );
                    }
                }
                if( p.indexOf( ',' ) >= 0 ) {
                    usegrouping = true;
                    n.setGroupingUsed( true );
                }

                if( precision >= 0 ) {
                    if( sigdigits < precision ) {
                        ((DecimalFormat) n).setMaximumFractionDigits( sigdigits );
                    } else {
                        ((DecimalFormat) n).setMaximumFractionDigits( precision );
                    }
                }

                ((DecimalFormat) n).applyPattern( p );
                String result = null;

                try {
                    result = n.format( value );
                } catch( Exception er ) {
                    BaseUtils.error( er );
                    if( currency != null ) {
                        return value.toString() + " " + currency;
                    }
                    return value.toString();
                }

                String dec = ".";
                if( decimals ) {
                    if( thousand != null && (thousand instanceof String) ) {
                        dec = (String) thousand;
                    } else {
                        dec = Character.toString( ((DecimalFormat) standard).getDecimalFormatSymbols().getDecimalSeparator() );
                    }
                    if( !dec.equals( "." ) ) {
                        origpattern = origpattern.replaceAll( "\\.", dec );
                    }
                }
                if( usegrouping ) {
                    String sep = ",";
                    if( decimal != null && (decimal instanceof String) ) {
                        sep = (String) decimal;
                        if( !sep.equals( "," ) ) {
                            origpattern = origpattern.replaceAll( ",", sep );
                        }
                    }
                }

                // Align the formatted value with the pattern at the decimal separator,
                // filling missing places of '0' characters in the pattern with zeros.

                // Location of pattern seperator; if no seperator, characters before place holders are prefixes
                int patPrefix = origpattern.length();
                if( decimals ) {
                    patPrefix = origpattern.indexOf( dec );
                }
                // Separator location; if no seperator there are no prefixes
                int locPrefix = result.length();
                if( result.lastIndexOf( dec ) >= 0 ) {
                    locPrefix = result.lastIndexOf( dec );
                }

                int newlocPrefix = Math.max( locPrefix, patPrefix );
                int size = newlocPrefix + Math.max( result.length() - locPrefix, origpattern.length() - patPrefix );
                StringBuffer newresult = new StringBuffer( size );
                int prefptr = newlocPrefix - patPrefix;
                int locptr = newlocPrefix - locPrefix;

                for( int i = 0; i < size; i++ ) {
                    char locc = ' ';

                    if( i >= locptr ) {
                        if( i - locptr < result.length() ) {
                            locc = result.charAt( i - locptr );
                        }
                    }

                    char patc = '#';
                    if( i >= prefptr ) {
                        patc = origpattern.charAt( i - prefptr );
                    }

                    switch( patc ) {
                        case '0' :
                            if( locc == ' ' ) {
                                newresult.append( '0' );
                            } else {
                                newresult.append( locc );
                            }
                            break;
                        default :
                            newresult.append( locc );
                            break;
                    }
                }
                result = newresult.toString();
                // Add in any source currency
                if( currency != null ) {
                    result = result + " " + currency;
                }
                return result;
            } else {
                if( precision >= 0 ) {
                    n.setMinimumFractionDigits( precision );
                    n.setMaximumFractionDigits( precision );
                }
                if( symbols != null ) {
                    ((DecimalFormat) n).setDecimalFormatSymbols( symbols );
                    ((DecimalFormat) n).setGroupingSize( 3 );
                    n.setGroupingUsed( true );
                } else {
                    n.setGroupingUsed( false );
                }
                try {
                    String result = n.format( value );
                    // Add in any source currency
                    if( currency != null ) {
                        return result + " " + currency;
                    }
                    return result;
                } catch( Exception er ) {
                    BaseUtils.error( er );
                }
            }
        }
        if( value instanceof java.util.Date ) {
            if( digits != null && (digits instanceof String) ) {
                SimpleDateFormat sdf = new SimpleDateFormat( (String) digits );
                return sdf.format( (java.util.Date) value );
            }
        }
        return value.toString();
    }

    protected static final Object replace( Object s, Object match, Object rep, Object start, Object truncate ) {
        return replaceImpl( s, match, rep, start, truncate, null );
    }

    protected static final Object replaceImpl( Object s, Object match, Object rep, Object start, Object truncate, Object compare ) {
        if( s == null || match == null || rep == null ) {
            return null;
        }
        if( !(s instanceof String && match instanceof String && rep instanceof String) ) {
            throw new ArithmeticException( "Replace: Strings are required here: " + s + " " + match + " " + rep );
        }
        boolean caseInsensitive = false;
        if( compare != null && (compare instanceof Number) ) {
            caseInsensitive = ((Number) compare).intValue() != 0;
        }
        // Start from here
        int location = 1;
        if( start instanceof Number ) {
            location = ((Number) start).intValue();
            if( location <= 0 ) {
                location = 1;
            }
            if( location > ((String) s).length() ) {
                location = ((String) s).length();
            }
        }
        // Number of times to change
        int count = -1;
        if( truncate instanceof Number ) {
            count = ((Number) truncate).intValue();
            if( count == 0 && location == 1 ) {
                return s;
            }
            if( count < -1 ) {
                count = -1;
            }
        }
        String esubst = "";
        String subst = "";
        try {
            subst = ((String) s).substring( location - 1 );
        } catch( StringIndexOutOfBoundsException er ) {
            return s;
        }

        if( count == 0 ) {
            return subst;
        }

        String find = (String) match;
        String repl = (String) rep;
        int indx2 = 1;
        int flen = find.length();
        if( flen == 0 && count < 0 ) {
            return subst;
        }
        StringBuffer buf = new StringBuffer();
        int ptr = 0;
        int count2 = count;
        int loc = 0;
        do {
            loc = 0;
            if( caseInsensitive == false ) {
                loc = subst.indexOf( find, indx2 - 1 ) + 1;
            } else {
                loc = subst.toLowerCase().indexOf( find.toLowerCase(), indx2 - 1 ) + 1;
            }

            if( loc != 0 ) {
                buf.append( subst.substring( indx2 - 1, loc - 1 ) );
                buf.append( repl );
                indx2 = loc + flen;
                count2--;
            } else {
                if( ptr == 0 ) {
                    return subst;
                }
            }
            ptr++;
        } while( !(loc == 0 || count2 == 0) );
        try {
            buf.append( subst.substring( indx2 - 1 ) );
        } catch( StringIndexOutOfBoundsException er ) { // ignore
        }
        return buf.toString();
    }

    /*************************** generic interfaces to summary engine *******************************/

    /**
     * Run the summary over an array of values.
     *
     * @param type the type of the summary.
     * @param set values to calculate.
     * @param groups the group indexes to calculate different groups. When <code>groups == null</code> all values will
     *            be summarized.
     * @param flags the summary flags.
     * @return the summarized value. Can be <code>null</code>;
     */
    public Object runSummary( int type, Object[] set, Object[] groups, int flags ) {
        return runSummaryRange( type, set, groups, 0, set.length, flags );
    }

    /**
     * Run the summary over a part of the values stores in the array.
     *
     * @param type the summary type to execute.
     * @param set a list of values to summarize.
     * @param groups the group indexes to calculate different groups. When <code>groups == null</code> all values will
     *            be summarized.
     * @param from the first element to summarize.
     * @param to the last element to summarize. Exclusive.
     * @param flags the summary flags.
     * @return the summarized value.
     */
    public Object runSummaryRange( int type, Object[] set, Object[] groups, int from, int to, int flags ) {
        return getSummaryEngine().calculate( type, set, groups, from, to, flags );
    }

    private SummaryCalculator getSummaryEngine() {
        if( summaryEngine == null ) {
            summaryEngine = new SummaryCalculator();
        }
        return summaryEngine;
    }

    /**
     * Implement the {@link java.util.Comparator} interface for sorting. This method will throw a RuntimeException if
     * it finds uncompatible objects.
     *
     * @param a the first entry
     * @param b the second entry
     * @return >0 if a>b, 0 is a=b, <0 if a<b
     */
    public int compare( Object a, Object b ) {
        try {
            return compareFormulaValues( a, b );
        } catch( ClassCastException err ) {
            BaseUtils.debug( "Objects: " + a.getClass().toString() + " <-> " + b.getClass().toString() );
            Engine engine = getEngine();
            String error = engine.getMsg( "InvalidDataType", a, b );
            throw new RuntimeException( error );
        }
    }

    ReportException newExceptionWithCause( String key, Throwable cause, FormulaNode node ) {
        ReportException err = EngineReportExceptionFactory.createReportExceptionCause( context.getRenderData().getEngine(), key, cause );
        if( node instanceof LocatedFormula ) {
            return new FormulaException( err, ((LocatedFormula) node).getLocation() );
        }
        return err;
    }

    ReportException newException( String key, FormulaNode node ) {
        ReportException err = EngineReportExceptionFactory.createReportException( context.getRenderData().getEngine(), key );
        if( node instanceof LocatedFormula ) {
            return new FormulaException( err, ((LocatedFormula) node).getLocation() );
        }
        return err;
    }

    public static FormulaException newFormulaException( ReportException err, TextRange location ) {
        return new FormulaException( err, location );
    }

    static ReportException newEngineException( Engine engine, String key, FormulaNode node ) {
        ReportException err = EngineReportExceptionFactory.createReportException( engine, key );
        if( node instanceof LocatedFormula ) {
            return new FormulaException( err, ((LocatedFormula) node).getLocation() );
        }
        return err;
    }

    static ReportException newEngineExceptionAt( Engine engine, String key, TextRange location ) {
        ReportException err = EngineReportExceptionFactory.createReportException( engine, key );
        return new FormulaException( err, location );
    }

    ReportException newExceptionWithArgs( String key, Object a, Object b, FormulaNode node ) {
        ReportException err = EngineReportExceptionFactory.createReportException( context.getRenderData().getEngine(), key, a, b );
        if( node instanceof LocatedFormula ) {
            return new FormulaException( err, ((LocatedFormula) node).getLocation() );
        }
        return err;
    }

    /**
     * Gets the engine related to a report this instance is running on.
     * 
     * @return engine related to the current report.
     */
    Engine getEngine() {
        Engine engine = null;
        if( context != null && context.getRenderData() != null ) {
            engine = context.getRenderData().getEngine();
        } else {
            engine = ImageTools.getRenderData().getEngine();
        }
        if( engine == null ) {
            engine = new Engine();
            ImageTools.getRenderData().setEngine( engine );
        }
        return engine;
    }

    void throwAssignMismatch( int type, Object val, FormulaNode node ) throws ReportException {
        throw newEngineException( context.getRenderData().getEngine(), "Types do not match.\nCannot assign " + val + " to a " + EvalContext.getTypeName( type ) + " variable.", node );
    }

    /**
     * Create a new formula exception, that is related to a error and position inside the source of the formula.
     * 
     * @param err the error.
     * @param loc the location inside the formula (optional).
     * @param node the related formula node (optional).
     * @return the exception.
     */
    ReportException newExceptionAtLine( String err, TextRange loc, FormulaNode node ) {
        String message = err + " (at line " + (loc != null ? Integer.toString( loc.getStartLine() + 1 ) : "<unknown>") + ")";
        if( loc == null ) {
            if( node != null && node instanceof LocatedFormula ) {
                loc = ((LocatedFormula) node).getLocation();
            }
        }
        return newEngineExceptionAt( context.getRenderData().getEngine(), message, loc );
    }

    /**
     * Create a exception of a type missmatch inside a part of a statement.
     * 
     * @param operand the number of the type that was wrong.
     * @param type the prefered types.
     * @param was the received predicted type.
     * @param loc the position of the errer.
     * @param node the formula node the error is attached to.
     * @param actualType is it an type of a function parameter or of an operation.
     * @return the exception.
     */
    ReportException newTypeMismatchException( int operand, int[] type, int was, TextRange loc, FormulaNode node, boolean actualType ) {
        StringBuilder errorTypes = new StringBuilder();
        for( int i = 0; i < type.length; i++ ) {
            if( i != type.length - 1 && i != 0 ) {
                errorTypes.append( ", " );
            }
            if( type.length > 1 && i == type.length - 1 ) {
                errorTypes.append( " or " );
            }
            errorTypes.append( EvalContext.getTypeName( type[i] ) );
        }

        String expectedType;
        if( actualType ) {
            expectedType = "Type missmatch in " + operandName( operand, false ) + " argument. The function requires a " + errorTypes.toString() + " here," + " inferred was a " + EvalContext.getTypeName( was ) + ".";
        } else {
            expectedType = "Type missmatch in " + operandName( operand, true ) + " operand. The operation requires a " + errorTypes.toString() + " here," + " inferred was a " + EvalContext.getTypeName( was ) + ".";
        }
        return newExceptionAtLine( expectedType, loc, node );

    }

    private static String operandName( int operand, boolean formatstyle ) {
        switch( operand ) {
            case 1 :
                return formatstyle ? "left" : "first";
            case 2 :
                return formatstyle ? "right" : "second";
            case 3 :
                return "third";
            case 4 :
                return "fourth";
            case 5 :
                return "fifth";
            case 6 :
                return "sixth";
            default :
                return Integer.toString( operand );
        }
    }

    /**
     * Create a new type missmatch error.
     * 
     * @param prefered the prefered type
     * @param was the type that was found
     * @param loc the position of the error
     * @param node the node that is responsible for the error
     * @return the exception
     */
    ReportException newTypeError( int prefered, int was, TextRange loc, FormulaNode node ) {
        String err = "Type Error:\n\t required type: " + EvalContext.getTypeName( prefered ) + "\n" + "\t inferred type: " + EvalContext.getTypeName( was );
        return newExceptionAtLine( err, loc, node );
    }

    static ReportException newNotExecutableException() {
        return new ReportException( "Not Executable on Database", -150 );
    }

    /**
     * Truncate date to appropriate section.
     * 
     * @param sectionWillBePrinted the section to truncate to
     * @param date the date to truncate.
     * @return the truncated date.
     * @throws FormulaException if the value can not be converted to a date.
     */
    public final java.util.Date truncateDate( int sectionWillBePrinted, Object date ) throws FormulaException {
        if( date == null ) {
            return null;
        }
        Calendar cal = FormatCache.getCalendar();

        if( date instanceof java.util.Date ) {
            cal.setTime( (java.util.Date) date );
        } else {
            cal.setTime( toDate( date ) );
        }
        cal.set( Calendar.MILLISECOND, 0 );

        switch( sectionWillBePrinted ) {
            case 0 :
                cal.set( cal.get( Calendar.YEAR ), cal.get( Calendar.MONTH ), cal.get( Calendar.DAY_OF_MONTH ), 0, 0, 0 );
                break;
            case 1 : {
                int day = cal.get( Calendar.DAY_OF_MONTH ) - dayOfWeekIndex( cal.getTime() ) + 1;
                cal.set( cal.get( Calendar.YEAR ), cal.get( Calendar.MONTH ), day, 0, 0, 0 );
                break;
            }
            case 2 : {
                int w = weekOfYear( cal.getTime() );
                int dow = dayOfWeekIndex( cal.getTime() );
                if( w % 2 == 0 ) {
                    dow += 7;
                }
                int day = cal.get( Calendar.DAY_OF_MONTH ) - dow + 1;
                cal.set( cal.get( Calendar.YEAR ), cal.get( Calendar.MONTH ), day, 0, 0, 0 );
                break;
            }
            case 3 :
                cal.set( cal.get( Calendar.YEAR ), cal.get( Calendar.MONTH ), cal.get( Calendar.DAY_OF_MONTH ) < 16 ? 1 : 16, 0, 0, 0 );
                break;
            case 4 :
                cal.set( cal.get( Calendar.YEAR ), cal.get( Calendar.MONTH ), 1, 0, 0, 0 );
                break;
            case 5 : {
                int month = cal.get( Calendar.MONTH );
                if( month < 3 ) {
                    month = 0;
                } else if( month < 6 ) {
                    month = 3;
                } else if( month < 9 ) {
                    month = 6;
                } else {
                    month = 9;
                }
                cal.set( cal.get( Calendar.YEAR ), month, 1, 0, 0, 0 );
                break;
            }
            case 6 :
                cal.set( cal.get( Calendar.YEAR ), cal.get( Calendar.MONTH ) < 6 ? 0 : 6, 1, 0, 0, 0 );
                break;
            case 7 :
                cal.set( cal.get( Calendar.YEAR ), 0, 1, 0, 0, 0 );
                break;
            case 8 :
                cal.set( Calendar.MILLISECOND, 0 );
                break;
            case 9 :
                cal.set( cal.get( Calendar.YEAR ), cal.get( Calendar.MONTH ), cal.get( Calendar.DAY_OF_MONTH ), cal.get( Calendar.HOUR_OF_DAY ), cal.get( Calendar.MINUTE ), 0 );
                break;
            case 10 :
                cal.set( cal.get( Calendar.YEAR ), cal.get( Calendar.MONTH ), cal.get( Calendar.DAY_OF_MONTH ), cal.get( Calendar.HOUR_OF_DAY ), 0, 0 );
                break;
            case 11 :
                cal.set( cal.get( Calendar.YEAR ), cal.get( Calendar.MONTH ), cal.get( Calendar.DAY_OF_MONTH ), cal.get( Calendar.AM_PM ) == Calendar.AM ? 0 : 12, 0, 0 );
                break;
            default :
                throw new UnsupportedOperationException( "Unsupported sectionWillBePrinted: " + sectionWillBePrinted );
        }
        return cal.getTime();
    }
    private final static int dayOfWeekIndex( java.util.Date x ) {
        if( x == null ) {
            throw new NullPointerException( "Parameter 'x' is null" );
        }
        Calendar cal = Calendar.getInstance();
        long time = cal.getTimeInMillis();

        int originalFirstDay = cal.getFirstDayOfWeek();
        cal.setFirstDayOfWeek( defaultFirstDayOfWeek() );
        cal.setTime( x );
        int wd = cal.get( Calendar.DAY_OF_WEEK );
        cal.setFirstDayOfWeek( originalFirstDay );
        cal.setTimeInMillis( time );
        return wd;
    }

    /**
     * Returns the week of the year with one minimal day in the first week. Days at the end of December that fall into
     * week 1 are counted as the week after the preceding one.
     * 
     * @param x the date in which we seek the weeknumber.
     * @return number of the week of the year.
     */
    private final static int weekOfYear( java.util.Date x ) {
        if( x == null ) {
            throw new NullPointerException( "Parameter 'x' is null" );
        }
        Calendar cal = Calendar.getInstance();
        int originalFirstDayOfWeek = cal.getFirstDayOfWeek();
        int originalMinimalDaysInFirstWeek = cal.getMinimalDaysInFirstWeek();
        long time = cal.getTimeInMillis();

        cal.setTime( x );
        cal.clear( Calendar.HOUR );
        cal.clear( Calendar.HOUR_OF_DAY );
        cal.clear( Calendar.MINUTE );
        cal.clear( Calendar.SECOND );
        cal.setFirstDayOfWeek( defaultFirstDayOfWeek() );
        cal.setMinimalDaysInFirstWeek( 1 );

        int wk = cal.get( Calendar.WEEK_OF_YEAR );
        int month = cal.get( Calendar.MONTH ) + 1;
        int day = cal.get( Calendar.DAY_OF_MONTH );
        if( wk == 1 && month == 12 ) {// adjust the last days of December were we get 01 but its 53
            cal.set( Calendar.DAY_OF_MONTH, day - 7 );
            wk = cal.get( Calendar.WEEK_OF_YEAR ) + 1;
        }

        cal.setTimeInMillis( time );
        cal.setFirstDayOfWeek( originalFirstDayOfWeek );
        cal.setMinimalDaysInFirstWeek( originalMinimalDaysInFirstWeek );
        return wk;
    }

    final Object datePart( String intervalType, java.util.Date date, Number firstDayOfWeek, Number firstWeekOfYear ) {
        if( date == null ) {
            return null;
        }
        if( firstDayOfWeek == null ) {
            firstDayOfWeek = Integer.valueOf( defaultFirstDayOfWeek() );
        }
        if( firstWeekOfYear == null ) {
            firstWeekOfYear = Integer.valueOf( 1 );
        }

        String interval = intervalType.toLowerCase();
        if( interval.equals( "yyyy" ) ) {
            return year( date );
        }
        if( interval.equals( "m" ) ) {
            return month( date );
        }
        if( interval.equals( "d" ) ) {
            return day( date );
        }
        if( interval.equals( "h" ) ) {
            return hour( date );
        }
        if( interval.equals( "n" ) ) {
            return minute( date );
        }
        if( interval.equals( "s" ) ) {
            return second( date );
        }
        if( interval.equals( "w" ) ) {
            return FunctionCall.weekday( date, firstDayOfWeek );
        }
        if( interval.equals( "q" ) ) {
            int month = ((Integer) month( date )).intValue();
            return quarter( month );
        }

        // Calendar for all other use
        Calendar c = Calendar.getInstance();
        c.setTime( date );
        c.clear( Calendar.HOUR );
        c.clear( Calendar.HOUR_OF_DAY );
        c.clear( Calendar.MINUTE );
        c.clear( Calendar.SECOND );
        c.setFirstDayOfWeek( firstDayOfWeek.intValue() );

        switch( firstWeekOfYear.intValue() ) {
            case 1 :
                c.setMinimalDaysInFirstWeek( 1 );
                break;
            case 2 :
                c.setMinimalDaysInFirstWeek( 4 );
                break;
            case 3 :
                c.setMinimalDaysInFirstWeek( 7 );
                break;
            default :
                c.setMinimalDaysInFirstWeek( 1 );
                break;
        }
        if( interval.equals( "ww" ) ) {
            // calc week of year manually
            int wk = c.get( Calendar.WEEK_OF_YEAR );
            int month = c.get( Calendar.MONTH ) + 1;
            int day = c.get( Calendar.DAY_OF_MONTH );
            if( wk == 1 && month == 12 ) {// adjust the last days of December were we get 01 but its 53
                c.set( Calendar.DAY_OF_MONTH, day - 7 );
                wk = c.get( Calendar.WEEK_OF_YEAR ) + 1;
            }
            return wk;
        }
        if( interval.equals( "y" ) ) {
            return c.get( Calendar.DAY_OF_YEAR );
        }

        return null;
    }

    final Object datePartWithWeek( String intervalType, java.util.Date date, Number firstDayOfWeek ) {
        return datePart( intervalType, date, firstDayOfWeek, null );
    }

    final Object datePartSimple( String intervalType, java.util.Date date ) {
        return datePart( intervalType, date, null, null );
    }

    /**
     * Compares two strings for equality. This static method has no access to the variable context and uses the shared
     * case-insensitive collator.
     *
     * @return < 0 if a < b, 0 if a=b, > 0 if a > b.
     */
    public static int compareStrings( String a, String b ) {
        return looseCollator.compare( a, b );
    }

    /**
     * Compares two strings for equality. This method is called from dynamic context and assumes case-insensitive
     * comparison.
     *
     * @return < 0 if a < b, 0 if a=b, > 0 if a > b.
     */
    public int compareStringsLoose( String a, String b ) {
        return looseComparator.compare( a, b );
    }

    /**
     * Compares two strings for equality. This method is called from dynamic context and assumes case-sensitive
     * comparison.
     * 
     * @param a the first string.
     * @param b the second string.
     * @return < 0 if a < b, 0 if a=b, > 0 if a > b.
     */
    public int compareStringsStrict( String a, String b ) {
        return strictComparator.compare( a, b );
    }

    /**
     * Returns true if both fields are null or if their formulas are equal.
     */
    public static boolean sameFormula( FormulaField f1, FormulaField f2 ) {
        if( f1 == null ) {
            return f2 == null;
        }
        return f2 != null && f1.getFormula().equals( f2.getFormula() );
    }

    /**
     * Retrieves the default value for the formula field if nothing is set for the field. Follows the data type of the
     * field.
     * 
     * @param type the data type of the field.
     * @param loc the location inside the formula.
     * @param ignoreThis - force the value as default if typesafe is not activated..
     * @param context the evaluation context of the report currently being evaluated
     * @return the default value for a field.
     * @throws FormulaException
     */
    public static Object defaultValue( int type, TextRange loc, boolean ignoreThis, EvalContext context ) throws FormulaException {
        switch( type ) {
            case 6 :
                return Integer.valueOf( 0 );
            case 7 :
            case 11 :
                return "";
            case 8 :
                return Boolean.FALSE;
            default :
                if( !ignoreThis ) {
                    if( BaseUtils.isDebug() ) {
                        BaseUtils.debug( (Object) ("Using non-typesafe default value in formula " + ((context != null && context.getFormulaField() != null) ? context.getFormulaField().getName() : "UNKNOWN")) );
                    }
                }
                return LocatedFormula.EMPTY;
        }
    }

    /**
     * Find the location of a node.
     * 
     * @param node the node to look for the location
     * @param loc the default location if the builtin location of the node can't be resolved.
     * @return the location of the node or the default location.
     */
    public static TextRange nodeLocation( FormulaNode node, TextRange loc ) {
        if( node == null || !(node instanceof LocatedFormula) ) {
            return loc;
        }
        return ((LocatedFormula) node).getLocation();
    }

    /**
     * Evaluate a node, or if the node is a <code>null</code> node, return the default value.
     * 
     * @param node the node to evaluate.
     * @param location the code location where the node is evaluated.
     * @param type the type of the default value.
     * @param context the evaluation context.
     * @return the value represented by the node.
     * @throws ReportException
     */
    public static Object evalWithNullCheck( FormulaNode node, TextRange location, int type, EvalContext context ) throws ReportException {
        if( context.getFormulaField().getNullBehavior() != 0 ) {
            if( node == null ) {
                return defaultValue( type, location, true, context );
            }
            Object res = node.eval( context );
            if( res == null ) {
                if( node instanceof ExitStatement ) {
                    // an exit statement returns null without a default value
                    return null;
                }
                if( context.getFormulaField().getNullBehavior() == 1 ) {
                    if( type == Integer.MIN_VALUE ) {
                        type = node.getValueType( context );
                    }
                    boolean typesafe = true;
                    if( node instanceof ConstantNode && ((ConstantNode) node).valueType == 2400 ) {
                        typesafe = false;
                    }
                    return defaultValue( type, nodeLocation( node, location ), typesafe, context );
                } else if( context.getFormulaField().getNullBehavior() == 2 ) {
                    throw FormulaErrors.newException( "NullValueOccurred", nodeLocation( node, location ) );
                }
            }
            return res;
        }
        return node != null ? node.eval( context ) : null;
    }

    public static Object checkNull( Object value, int type, EvalContext context ) throws ReportException {
        if( context.getFormulaField().getNullBehavior() != 0 && value == null ) {
            return defaultValue( type, null, true, context );
        }
        return value;
    }

    final static int defaultFirstDayOfWeek() {
        return 1;
    }

}
