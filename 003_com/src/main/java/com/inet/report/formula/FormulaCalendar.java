package com.inet.report.formula;

import com.inet.lib.util.StringFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.FormulaCurrency;
import com.inet.report.FormulaField;
import com.inet.report.FormulaRange;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.LocalizedMessages;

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
 * Calendar related helper functions.
 */
public class FormulaCalendar implements Serializable, Comparator<Object> {

    /**
     * The type missmatch error kind.
     */
    public enum MismatchKind {
        function("TypeMissmatchFuntion"), operation("TypeMissmatchOperation"), array("TypeMissmatchArray");

        private final String messageKey;

        private MismatchKind(String key) {
            this.messageKey = key;
        }

        /**
         * Get the message key as String for the mismatch kind
         * 
         * @return string with the message key
         */
        public String getMessageKey() {
            return messageKey;
        }

    }

    /** serialVersionUID. */
    private static final long serialVersionUID = 5256645178805650675L;

    /** Constant for the number of milliseconds as Long. */
    static private final long TO_SECOND = 1000L;

    /** Constant for the number of milliseconds as Long. */
    static private final long TO_MINUTE = 60000L;

    /** Constant for the number of milliseconds as Long. */
    static private final long TO_HOUR = 3600000L;

    /** Constant for the number of milliseconds as Long. */
    static private final long TO_DAY = 86400000L;

    /** First week of the year is the week of January 1st. */
    private static final int firstJan1 = 1;

    /** First week of the year is the first week with at least four days. */
    private static final int firstFourDays = 2;

    /** First week of the year is the first full week. */
    private static final int firstFullWeek = 3;

    private static Comparator primaryCollator = null, secondaryCollator = null;

    static {
        try {
            RuleBasedCollator primaryRuleBasedCollator = (RuleBasedCollator)createCollator(Locale.US).clone();
            RuleBasedCollator secondaryRuleBasedCollator = (RuleBasedCollator)primaryRuleBasedCollator.clone();
            primaryRuleBasedCollator.setStrength(Collator.SECONDARY);
            secondaryRuleBasedCollator.setStrength(Collator.TERTIARY);
            primaryCollator = primaryRuleBasedCollator;
            secondaryCollator = secondaryRuleBasedCollator;
        } catch (Throwable e) {
            // ignore all unexpected error, simple use the default one as desciped in String.CASE_INSENSITIVE_ORDER
            primaryCollator = String.CASE_INSENSITIVE_ORDER;
        }
    }

    /**
     * Date value built from year, month and day 0, that is 1899-12-31.
     */
    static final Date zeroDate = new Date(0, 0, 0);

    private final LocaleSettings context;

    private com.inet.report.summary.SummaryCalculator summaryAggregator;

    /**
     * Return a copy of the internal primary Collator
     *
     * @return a copy of the private primaryCollator
     */
    public static Comparator copyCollator() {
        if (primaryCollator instanceof RuleBasedCollator) {
            return (Comparator)((RuleBasedCollator)primaryCollator).clone();
        }
        return String.CASE_INSENSITIVE_ORDER;
    }

    /**
     * Construct a calendar for the given settings.
     *
     * @param map for local settings like the locale
     */
    public FormulaCalendar(LocaleSettings map) {
        context = map;
        if (primaryCollator instanceof RuleBasedCollator) {
            primaryCollatorCopy = (Comparator)((RuleBasedCollator)primaryCollator).clone();
        } else {
            primaryCollatorCopy = String.CASE_INSENSITIVE_ORDER;
        }

        if (secondaryCollator != null && secondaryCollator instanceof RuleBasedCollator) {
            secondaryCollatorCopy = (Comparator)((RuleBasedCollator)secondaryCollator).clone();
        } else {
            secondaryCollatorCopy = null;
        }
    }

    /**
     * Create a collator in the given locale
     *
     * @param locale to controll collation
     * @return a collator with given locale
     * @throws ParseException on error
     */
    static public RuleBasedCollator createCollator(Locale locale) throws ParseException {
        // get a language dependent default collator as base
        RuleBasedCollator base = (RuleBasedCollator)Collator.getInstance(locale);

        String rules = base.getRules();
        // add setp to ignore spaces
        String addRule = //
            "&\u00af<' ';'\u00A0';'\u2000';'\u2001';'\u2002';'\u2003';'\u2004';'\u2005';'\u2006';'\u2007';'\u2008';'\u2009';'\u200A';'\u3000';'\uFEFF';'\r';'\t';'\n';'\f';'\u000B'" + //
                "<'-';'\u00AD';'\u2010';'\u2011';'\u2012';'\u2013';'\u2014';'\u2015';'\u2212'" + //
                "<','";
        rules = rules + addRule;
        return new RuleBasedCollator(rules);

    }

    private Comparator primaryCollatorCopy;

    private Comparator secondaryCollatorCopy;

    private static final String trimTrailingSpaces(String s) {
        int n = s.length();
        while (n > 0 && s.charAt(n - 1) == ' ') {
            n--;
        }
        return s.substring(0, n);
    }

    /**
     * Compare two Double or Time objects for <. Returns <DL> <DT>negative
     * <DD>a < b <DT>0 <DD>a == b <DT>positive <DD>a > b </DL>
     * 
     * @param a the object on the left
     * @param b the object on the right
     * @return the comparison value
     */
    public static final int compareValues(Object a, Object b) {
        return compareObjects(a, b, null);
    }

    /**
     * Compare two Double or Time objects for <. Returns <DL> <DT>negative
     * <DD>a < b <DT>0 <DD> a == b <DT>positive <DD>a > b </DL>
     * 
     * @param a the first values
     * @param b the second value
     * @return the comaration value
     */
    public final int compareValuesInContext(Object a, Object b) {
        return compareObjects(a, b, this);
    }

    static final private int compareObjects(Object a, Object b, FormulaCalendar calendar) {
        // shortcut
        if (a == b) {
            return 0;
        }
        if (a == null && "".equals(b)) {
            return 0;
        }
        if (a == null && b != null) {
            return -1;
        }
        if (b == null && "".equals(a)) {
            return 0;
        }
        if (b == null && a != null) {
            return 1;
        }

        if (a instanceof String) {
            String sa = trimTrailingSpaces((String)a);
            if (b instanceof Object[]) {
                // Test for 'in array'
                Object[] ba = (Object[])b;
                if (ba[0] instanceof String) // assume that all items of the array are of the same type (string)
                {
                    for (int i = 0; i < ba.length; i++) {
                        if (sa.equals(trimTrailingSpaces((String)ba[i]))) {
                            return 0;
                        }
                    }
                }
                return 1; // neqaul to all strings in the cases above
            }
            if (b instanceof String) {
                try {
                    if (calendar != null) {
                        return calendar.compareWithCollator(sa, trimTrailingSpaces((String)b));
                    } else {
                        return compareDefault(sa, trimTrailingSpaces((String)b));
                    }
                } catch (Exception e) {
                    // fall back to a lower case comparison of the characters
                }
                String sal = sa.toLowerCase();
                String sbl = trimTrailingSpaces((String)b).toLowerCase();
                return sal.compareTo(sbl);
            }
            throw new ClassCastException("can not compare string and " + ((b != null) ? b.getClass() : "null"));
        }

        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal)a).compareTo((BigDecimal)b);
        }
        if (a instanceof BigInteger && b instanceof BigInteger) {
            return ((BigInteger)a).compareTo((BigInteger)b);
        }

        if (a instanceof Number && !(b instanceof FormulaRange)) {
            double da = ((Number)a).doubleValue();
            if (!(b instanceof Number)) {
                throw new ClassCastException("Type error: trying to compare a number to a " + (b != null ? b.getClass().toString() : "null") + ".");
            }
            double db = ((Number)b).doubleValue();
            if (da < db) {
                return -1;
            } else if (da > db) {
                return 1;
            } else {
                return 0;
            }
        }

        if (a instanceof Boolean) {
            if (a.equals(b)) {
                return 0;
            } else if (((Boolean)a).booleanValue()) {
                return 1;
            } else {
                return -1;
            }
        }

        if (a instanceof Time && b instanceof Time && calendar != null) {
            ConstantNode ref_a = new ConstantNode(a, 10, new SourcePosition(0, 0, 0, 0));
            ConstantNode ref_b = new ConstantNode(b, 10, new SourcePosition(0, 0, 0, 0));
            BinaryOperatorNode bo_op = new BinaryOperatorNode(181, ref_a, ref_b, null);
            try {
                double result = ((Double)bo_op.eval(calendar.context.getEvalContext())).doubleValue();
                if (result < 0) {
                    return -1;
                }
                if (result > 0) {
                    return 1;
                }
                return 0;
            } catch (Exception e) {
                return 1; // Not equal - e.g. join
            }
        }

        if (a instanceof java.util.Date && b instanceof java.util.Date) {
            long dt = ((java.util.Date)a).getTime() - ((java.util.Date)b).getTime();
            if (dt < 0) {
                return -1;
            }
            if (dt > 0) {
                return 1;
            }
            return 0;
        }

        if (a instanceof FormulaRange) {
            return BinaryOperatorNode.inRange(b, a, calendar, calendar.context.getLocale()).equals(Boolean.TRUE) ? 0 : 1;
        } else if (b instanceof FormulaRange) {
            return BinaryOperatorNode.inRange(a, b, calendar, calendar.context.getLocale()).equals(Boolean.TRUE) ? 0 : 1;
        }

        if (a instanceof com.inet.report.rowsource.SortKey || b instanceof com.inet.report.rowsource.SortKey) {
            throw new RuntimeException("RowSourceObject should be compared with RowSourceComparator.");
        }

        // raw objects
        return a != null ? (a.equals(b) ? 0 : 1) : (b != null ? 1 : 0);
    }

    /* operators */

    /**
     * Helper function for the eval method of the Bin Op Instr
     *
     * @param a the string to search in
     * @param b the string to search for
     * @return the 1-based position of b in a or 0 if b is not in a
     */
    static final Object instr(Object a, Object b) {
        return instrWithStart(Integer.valueOf(1), a, b);
    }

    static final Object instrWithStart(Object a, Object b, Object c) {
        // a leading number is the start position, otherwise start at 1 and use the third argument as case flag
        if (a instanceof Number) {
            return instrCore(a, b, c, Integer.valueOf(0)); // case-senstivie
        }
        return instrCore(Integer.valueOf(1), a, b, c);
    }

    static final Integer instrCore(Object d, Object a, Object b, Object c) {
        int start_index = ((Number)d).intValue();
        if (a == null || b == null) {
            return Integer.valueOf(0);
        }
        if (((Number)c).intValue() != 0) {
            a = ((String)a).toLowerCase();
            b = ((String)b).toLowerCase();
        }
        return Integer.valueOf(((String)a).indexOf((String)b, start_index - 1) + 1);
    }

    /* formula functions */

    /**
     * Helper function for the eval method of the Bin Op DateDiff
     *
     * @param o the interval string
     * @param a the first date
     * @param b the second date
     * @param c the first day of the week for the interval 'ww'
     * @return the difference in the given interval or <code>null</code> if a date is <code>null</code>
     */
    static final Object dateDiff(Object o, Object a, Object b, Object c) {
        if (a == null || b == null) {
            return null;
        }

        int dayOneWeek, dayTwoWeek;

        long msOne, msTwo;
        if ((a instanceof java.util.Date) && (b instanceof java.util.Date)) {
            if (o instanceof String) {
                java.util.Date dateA = (java.util.Date)a;
                java.util.Date dateB = (java.util.Date)b;
                msOne = dateA.getTime() - (((dateA.getTimezoneOffset()) * 60) * 1000);
                msTwo = dateB.getTime() - (((dateB.getTimezoneOffset()) * 60) * 1000);
                long diff = msTwo - msOne;
                if (o.equals("ms")) {
                    return diff;
                }
                diff = msTwo / 1000 - msOne / 1000;
                if (o.equals("s")) {
                    return diff;
                }
                diff = msTwo / (60 * 1000) - msOne / (60 * 1000);
                if (o.equals("n")) {
                    return diff;
                }
                diff = msTwo / (60 * 60 * 1000) - msOne / (60 * 60 * 1000);
                if (o.equals("h")) {
                    return (int)diff;
                }
                diff = msTwo / (24 * 60 * 60 * 1000) - msOne / (24 * 60 * 60 * 1000);
                if (o.equals("d")) {
                    return (int)diff;
                }
                long days = diff;
                diff = diff / 7;
                if (o.equals("w")) {
                    return (int)diff;
                }
                if (o.equals("ww")) {
                    // week starts on sunday (1) by default, or on the given week day
                    int result = msOne <= msTwo ? 1 : -1;

                    // compute start weekday from the given value (sunday = 1, saturday = 7)
                    int startWeekDay = 0;
                    if (c instanceof Number) {
                        startWeekDay = ((Number)c).intValue() - 1;
                        if (startWeekDay < 0 || startWeekDay > 6) {
                            startWeekDay = 0;
                        }
                    }

                    // get week days, the later date first
                    if (msOne <= msTwo) {
                        dayOneWeek = dateB.getDay();
                        dayTwoWeek = dateA.getDay();
                    } else {
                        dayOneWeek = dateA.getDay();
                        dayTwoWeek = dateB.getDay();
                        result = -1;
                    }
                    // check if dates are in different weeks
                    int firstDayDiff = (dayOneWeek + 1) % 7;
                    boolean moreThanWeek = !(dayTwoWeek <= firstDayDiff && (days == 0 || dayTwoWeek != firstDayDiff));
                    // if the difference is only a week but we are in a new week, add one week to difference 
                    if ((moreThanWeek && startWeekDay > dayTwoWeek) || (moreThanWeek && startWeekDay < firstDayDiff) || (!moreThanWeek && dayTwoWeek < startWeekDay && startWeekDay < firstDayDiff)) {
                        diff = diff + result;
                    }

                    return (int)diff;
                }

                int yearOne = dateA.getYear() + 1900;
                int yearTwo = dateB.getYear() + 1900;
                diff = yearTwo - yearOne;
                boolean years = diff == 0;

                if (o.equals("yyyy")) {
                    return (int)diff;
                }

                if (o.equals("m")) {
                    if (years) {
                        return dateB.getMonth() - dateA.getMonth();
                    } else {
                        int monthDiff = dateA.getMonth() + 12 * dateA.getYear() - (dateB.getMonth() + 12 * dateB.getYear());
                        return monthDiff * -1;
                    }
                }
                if (o.equals("q")) {
                    if (years) {
                        return dateB.getMonth() / 3 - dateA.getMonth() / 3;
                    } else if (diff > 0) {
                        return (int)(4 * (diff - 1) + (dateB.getMonth() / 3 + 4 - dateA.getMonth() / 3));
                    } else {
                        return (int)(4 * (diff + 1) + dateB.getMonth() / 3 - (4 + dateA.getMonth() / 3));
                    }
                }
            }
            throw new ArithmeticException("dateDiff: A String of the format 'ms', 's', 'n', 'h', 'd', 'w', 'ww', 'm', 'q', or 'yyyy' is required here: " + o);
        }
        throw new ArithmeticException("dateDiff: A datetime is required here: " + a + " " + b);
    }

    static final Object dateDiffDefault(Object a, Object b, Object c) {
        return dateDiffWithOptions(a, b, c, null);
    }

    static final Object dateDiffWithOptions(Object a, Object b, Object c, Object d) {
        return dateDiff(a, b, c, d);
    }

    /**
     * Helper function for the eval method of the Bin Op Hour Of
     *
     * @param a Timestamp or String
     * @return hour 0 - 23
     */
    final Object hourOf(Object a) {
        if (a == null) {
            return null;
        }
        if (a instanceof Date) {
            return Integer.valueOf(0);
        }
        Calendar calendar = FormatFactory.createCalendar(context.getLocale());
        if (a instanceof java.util.Date) {
            calendar.setTime((java.util.Date)a);
            return Integer.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
        }
        try {
            calendar.setTime(toDate(a));
            return Integer.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
        } catch (Throwable e) {
            // do nothing
        }
        throw new ArithmeticException("Hour: A time is required here: " + a);
    }

    /**
     * Helper function for the eval method of the Bin Op Minute Of
     *
     * @param a Timestamp or String
     * @return minute 0 - 59
     */
    final Object minuteOf(Object a) {
        if (a == null) {
            return null;
        }
        if (a instanceof Date) {
            return Integer.valueOf(0);
        }
        Calendar calendar = FormatFactory.createCalendar(context.getLocale());
        if (a instanceof java.util.Date) {
            calendar.setTime((java.util.Date)a);
            return Integer.valueOf(calendar.get(Calendar.MINUTE));
        }
        try {
            calendar.setTime(toDate(a));
            return Integer.valueOf(calendar.get(Calendar.MINUTE));
        } catch (Throwable e) {
            // do nothing
        }
        throw new ArithmeticException("Minute: A time is required here: " + a);
    }

    /**
     * Helper function for the eval method of the Bin Op Second Of
     *
     * @param a Timestamp or String
     * @return second 0 - 59
     */
    final Object secondOf(Object a) {
        if (a == null) {
            return null;
        }
        if (a instanceof Date) {
            return Integer.valueOf(0);
        }
        Calendar calendar = FormatFactory.createCalendar(context.getLocale());
        if (a instanceof java.util.Date) {
            calendar.setTime((java.util.Date)a);
            return Integer.valueOf(calendar.get(Calendar.SECOND));
        }
        try {
            calendar.setTime(toDate(a));
            return Integer.valueOf(calendar.get(Calendar.SECOND));
        } catch (Throwable e) { // do nothing
        }
        throw new ArithmeticException("Second: A time is required here: " + a);
    }

    /**
     * Converts several objects to a date for calculations related to datetime.
     *
     * @param a Object to convert to date, i.e. a String of a {@link java.util.Date} object
     * @return date as {@link java.util.Date}
     * @throws FormulaException if no valid date detected
     */
    public final java.util.Date toDate(Object a) throws FormulaException {
        return DateConversion.toDate(a, context.getEvalContext());
    }

    /**
     * Helper function for the eval method of the Bin Op year Of
     *
     * @param a a String or a Date
     * @return year (as in the date)
     */
    final Object yearOf(Object a) {
        if (a == null) {
            return null;
        }
        if (a instanceof Time) {
            return Integer.valueOf(0);
        }
        Calendar calendar = FormatFactory.createCalendar(context.getLocale());
        if (a instanceof java.util.Date) {
            calendar.setTime((java.util.Date)a);
            return Integer.valueOf(calendar.get(Calendar.YEAR));
        }
        try {
            calendar.setTime(toDate(a));
            return Integer.valueOf(calendar.get(Calendar.YEAR));
        } catch (Throwable e) { // do nothing
        }
        throw new ArithmeticException("Year: A date is required here: " + a);
    }

    /**
     * Helper function for the eval method of the Bin Op Month Of
     *
     * @param a a String or a Date (See other Bin Ops for strings to dates)
     * @return month (1 to 12)
     */
    final Object monthOf(Object a) {
        if (a == null) {
            return null;
        }
        if (a instanceof Time) {
            return Integer.valueOf(0);
        }
        Calendar calendar = FormatFactory.createCalendar(context.getLocale());
        if (a instanceof java.util.Date) {
            calendar.setTime((java.util.Date)a);
            return Integer.valueOf(calendar.get(Calendar.MONTH) + 1);
        }
        try {
            calendar.setTime(toDate(a));
            return Integer.valueOf(calendar.get(Calendar.MONTH) + 1);
        } catch (Throwable e) { // do nothing
        }
        throw new ArithmeticException("Month: A date is required here: " + a);
    }

    /**
     * Helper function for the eval method of the Bin Op Day Of
     *
     * @param a a String or a Date
     * @return day (1 to 31)
     */
    final Object dayOf(Object a) {
        if (a == null) {
            return null;
        }
        if (a instanceof Time) {
            return Integer.valueOf(0);
        }
        Calendar calendar = FormatFactory.createCalendar(context.getLocale());
        if (a instanceof java.util.Date) {
            calendar.setTime((java.util.Date)a);
            return Integer.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
        }
        try {
            calendar.setTime(toDate(a));
            return Integer.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
        } catch (Throwable e) {
            // do nothing
        }
        throw new ArithmeticException("Day: A date is required here: " + a);
    }

    /**
     * The quarter of the month, where the quarters of the year are: 1 January, February, March 2 April, May, June 3 July, August, September 4 October, November,
     * December
     *
     * @param month the month from 1 to 12
     * @return the quarter from 1 to 4, or 0 for an invalid month
     */
    static final int quarterOfMonth(int month) {
        if (month >= 1 && month <= 3) {
            return 1;
        } else if (month >= 4 && month <= 6) {
            return 2;
        } else if (month >= 7 && month <= 9) {
            return 3;
        } else if (month >= 10 && month <= 12) {
            return 4;
        } else {
            return 0;
        }
    }

    /**
     * Helper function for the eval method of the dateAdd Op
     *
     * @param o the interval string
     * @param a the number of intervals to add
     * @param b the date
     * @return the modified date or <code>null</code> if a parameter was <code>null</code>
     */
    static final Timestamp dateAdd(Object o, Object a, Object b) {
        if (o == null || a == null || b == null) {
            return null;
        }
        if ((b instanceof java.util.Date)) {
            if ((b instanceof Date)) {
                b = new java.util.Date(((Date)b).getTime());
            }
            if (o instanceof String) {
                int diff;
                if (a instanceof Number) {
                    diff = ((Number)a).intValue();
                } else
                    throw new ArithmeticException("dateAdd: A Number is required here: " + a);
                if (diff == 0) {
                    if (b instanceof Timestamp) {
                        return (Timestamp)b;
                    } else if (b instanceof java.util.Date) {
                        long time = ((java.util.Date)b).getTime();
                        return new Timestamp(time);
                    } else
                        throw new ArithmeticException("dateAdd: A Date or Datetime is required here: " + b);
                }
                String s = ((String)o).toLowerCase();
                Calendar calendar = FormatFactory.createCalendar(Locale.getDefault());
                calendar.setTime((java.util.Date)b);
                if (s.equals("yyyy")) {
                    calendar.add(Calendar.YEAR, diff);
                }
                if (s.equals("q")) {
                    calendar.add(Calendar.MONTH, 3 * diff);
                }
                if (s.equals("m")) {
                    calendar.add(Calendar.MONTH, diff);
                }
                if (s.equals("ww")) {
                    calendar.add(Calendar.DATE, 7 * diff);
                }
                if (s.equals("w") || s.equals("y") || s.equals("d")) {
                    calendar.add(Calendar.DATE, diff);
                }
                if (s.equals("h")) {
                    calendar.add(Calendar.HOUR, diff);
                }
                if (s.equals("n")) {
                    calendar.add(Calendar.MINUTE, diff);
                }
                if (s.equals("s")) {
                    calendar.add(Calendar.SECOND, diff);
                }
                if (s.equals("ms")) {
                    calendar.add(Calendar.MILLISECOND, diff);
                }
                return new Timestamp(calendar.getTimeInMillis());
            } else
                throw new ArithmeticException("dateAdd: A String is required here: " + o);
        } else
            throw new ArithmeticException("dateAdd: A DateTime is required here: " + b);
    }

    protected static final Integer uBound(Object[] a) {
        if (a != null) {
            return Integer.valueOf(a.length);
        }
        throw new ArithmeticException("uBound: Array variable required here:" + a);
    }

    /**
     * Compares against a matrix of possible values
     * @param v a non null reference value
     * @param a a non multi type array
     * @return Only true or false, no null values
     */
    Boolean matchesAnyLike(String v, Object[] a) {
        for (int i = 0; i < a.length; i++) {
            if (likeMatch(v, a[i])) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    Boolean likeMatch(Object bo1, Object bo2) {
        if (bo1 == null || bo2 == null) {
            // null safe
            return Boolean.FALSE;
        }
        String a = toDisplayString(bo1).toUpperCase();
        if (bo2 instanceof Object[]) {
            return matchesAnyLike(a, (Object[])bo2);
        }
        String b = toDisplayString(bo2).toUpperCase();
        return StringFunctions.likeCaseSensitive(a, b);
    }

    /**
     * Creates the display string of an object. So far it handles types time, date, datetime, string, number,
     * currency and range.
     *
     * @param a the object to create the display string for
     * @return the display string, or null if a is null
     */
    protected String toDisplayString(Object a) {
        if (a == null) {
            return null;
        }
        if (a instanceof Date) {
            return FormatFactory.getDateFormat(context.getFormatLocale()).format(a);
        }
        if (a instanceof Time) {
            return FormatFactory.getTimeFormat(context.getFormatLocale()).format(a);
        }
        if (a instanceof java.util.Date) {
            return FormatFactory.getDateTimeFormat(context.getFormatLocale()).format(a);
        }
        if (a instanceof FormulaCurrency) {
            return FormatFactory.getCurrencyFormat(context.getCurrencyLocale()).format(a);
        }
        if (a instanceof Number) {
            return formatFixedDecimals((Number)a, Integer.valueOf(2));
        }
        if (a instanceof FormulaRange) {
            return rangeToString((FormulaRange)a);
        }
        if (a == PositionedNode.UNDEFINED) {
            return new String();
        }
        String valueStr = a.toString();
        return valueStr;
    }

    /**
     * returns the text for a date range that is exactly one month, one quarter or one week.
     *
     * @param range the range
     * @return the text or null if the range is none of these
     */
    public String specialRangeText(FormulaRange range) {
        int rangeKind = -1;
        try {
            rangeKind = range.getValueType(null);
        } catch (ReportException ex) {
            BaseUtils.printStackTrace(ex);
        }
        if (rangeKind == 137) {
            long fromTime = ((java.util.Date)range.getFrom()).getTime();
            long toTime = ((java.util.Date)range.getTo()).getTime();
            Calendar dayFrom = FormatFactory.createCalendar(context.getLocale());
            dayFrom.clear();
            dayFrom.setTimeInMillis(fromTime);
            Calendar dayTo = Calendar.getInstance();
            dayTo.setTimeInMillis(toTime);
            int fromDate = dayFrom.get(Calendar.DAY_OF_MONTH);
            int fromWeekday = dayFrom.get(Calendar.DAY_OF_WEEK);
            int fromWeek = dayFrom.get(Calendar.WEEK_OF_YEAR);
            int fromMonth = dayFrom.get(Calendar.MONTH);
            int fromYear = dayFrom.get(Calendar.YEAR);
            int toWeek = dayTo.get(Calendar.WEEK_OF_YEAR);
            int toMonth = dayTo.get(Calendar.MONTH);
            int toYear = dayTo.get(Calendar.YEAR);

            // Same month
            if (fromDate == 1) {
                dayTo.add(Calendar.DAY_OF_MONTH, 1);
                if (dayTo.get(Calendar.DAY_OF_MONTH) == 1 && fromMonth == toMonth && fromYear == toYear) {
                    return FormatFactory.createDateFormat("MMMM yyyy", context.getCurrencyLocale()).format(dayFrom.getTime());
                }
                dayTo.add(Calendar.DAY_OF_MONTH, -1);
            }
            // Same Quarter
            if (fromDate == 1 && fromMonth % 3 == 0) {
                dayTo.add(Calendar.DAY_OF_MONTH, 1);
                if (dayTo.get(Calendar.DAY_OF_MONTH) == 1 && fromMonth + 2 == toMonth && fromYear == toYear) {
                    int year = fromMonth / 3 + 1;
                    String qName = null;
                    switch (year) {
                        case 1:
                            qName = "1stQuarterOfYear";
                            break;
                        case 2:
                            qName = "2ndQuarterOfYear";
                            break;
                        case 3:
                            qName = "3rdQuarterOfYear";
                            break;
                        case 4:
                            qName = "4thQuarterOfYear";
                            break;
                    }
                    return LocalizedMessages.getMsg(context.getCurrencyLocale(), qName, Integer.toString(fromYear));
                }
                dayTo.add(Calendar.DAY_OF_MONTH, -1);
            }
            // same week
            if (fromWeekday == dayFrom.getFirstDayOfWeek()) {
                dayTo.add(Calendar.DAY_OF_MONTH, 1);
                if (dayTo.get(Calendar.DAY_OF_WEEK) == dayFrom.getFirstDayOfWeek() && fromWeek == toWeek) {
                    dayTo.add(Calendar.DAY_OF_MONTH, -7);
                    if (dayTo.get(Calendar.YEAR) == fromYear) {
                        if (fromWeek == 1) {
                            fromYear = toYear;
                        }
                        return LocalizedMessages.getMsg("CalendarWeekOfYear", Integer.valueOf(fromWeek), "" + fromYear);
                    }
                }
                dayTo.add(Calendar.DAY_OF_MONTH, -1);
            }
        }
        return null;
    }

    /**
     * Returns the display text of a range.
     *
     * @param range the range
     * @return the display text
     */
    public String rangeToString(FormulaRange range) {
        String specialRangeText = specialRangeText(range);
        if (specialRangeText != null) {
            return specialRangeText;
        }
        return rangeText(toDisplayString(range.getFrom()), toDisplayString(range.getTo()));
    }

    /**
     * for detailed description see {@link #toDisplayString(Object)}.
     *
     * @param number the number to format
     * @param decimals the number of fix decimals
     * @return the display string or null if number is null
     * @see #toDisplayString(Object)
     */
    protected String formatFixedDecimals(Number number, Number decimals) {
        if (number == null) {
            return null;
        }
        int decimalsInt = decimals.intValue();
        NumberFormat format = FormatFactory.getNumberFormat(context.getFormatLocale());
        format.setMaximumFractionDigits(decimalsInt);
        format.setMinimumFractionDigits(decimalsInt);
        return format.format(number);
    }

    /**
     * @param value the object to get string from
     * @param ifNull not used
     * @return the conversion of the to string, or null if value is null
     */
    protected String toStringOrNull(Object value, Object ifNull) {
        if (value == null)
            return null;
        return value.toString();
    }

    /**
     * Format a object with the given format.
     *
     * @param value the value to format
     * @param pattern the pattern to use for performing NumberFormat or DateFormat from SimpleDateFormat
     * @see NumberFormat
     * @see SimpleDateFormat
     * @return the formated object or null, if value is null
     */
    protected String formatWithPattern(Object value, String pattern) {
        if (value == null)
            return null;

        if (pattern == null)
            return null;

        if (value instanceof Date) {
            return FormatFactory.createDateFormat(pattern, context.getFormatLocale()).format(value);
        }
        if (value instanceof Time) {
            return FormatFactory.createTimeFormat(pattern, context.getFormatLocale()).format(value);
        }
        if (value instanceof java.util.Date) {
            return FormatFactory.createDateTimeFormat(pattern, context.getFormatLocale()).format(value);
        }
        if (value instanceof Number) {
            try {
                return FormatFactory.createDecimalFormat(pattern, context.getLocale()).format(value);
            } catch (Exception e) {
                // ignore this and return string result
            }
            return value.toString();
        }

        if (value instanceof FormulaRange) {
            String[] patterns = pattern.split("(?i)\\s+to\\s+");
            FormulaRange range = (FormulaRange)value;
            String from = range.getFrom() != null ? formatWithPattern(range.getFrom(), patterns[0]) : null;
            String to = range.getTo() != null ? formatWithPattern(range.getTo(), patterns[patterns.length >= 2 ? 1 : 0]) : null;
            return rangeText(from, to);
        }
        return value.toString();
    }

    private String rangeText(String from, String to) {
        if (to != null) {
            return (from != null ? from + " " : "") + LocalizedMessages.getMsg("to").toLowerCase() + " " + to;
        } else {
            return LocalizedMessages.getMsg("from").toLowerCase() + " " + from;
        }
    }

    /**
     * Provide formatting of values. For detailed description of parameters and return value see {@link #formatValue(Object, Object, Object, Object, Object)}.
     *
     * @param value
     * @param format
     * @param currency
     * @return formated value
     */
    protected Object formatArgs3(Object value, Object format, Object currency) {
        if ((format != null && format instanceof String) && (currency != null && currency instanceof Number)) {
            return formatValue(value, format, currency, null, null);
        }
        return formatArgs4(value, format, currency, null);
    }

    /**
     * Provide formatting of values. For detailed description of parameters and return value see {@link #formatValue(Object, Object, Object, Object, Object)}.
     *
     * @param value
     * @param pattern
     * @param currency
     * @param fraction
     * @return formated value
     */
    protected Object formatArgs4(Object value, Object pattern, Object currency, Object fraction) {
        if (value == null) {
            return null;
        }
        if ((pattern != null && pattern instanceof String) && (currency != null && currency instanceof Number) && (fraction != null && fraction instanceof String)) {
            return formatValue(value, pattern, currency, fraction, null);
        }
        return formatValue(value, null, pattern, currency, fraction);
    }

    /**
     * Clean pattern from unsuported chars from java NumberFormat for Decimal Format
     * @param pattern the pattern to clean
     * @return the cleaned pattern, "#" if the pattern is null
     */
    private String cleanPattern(String pattern) {
        if (pattern == null || pattern.equals("#")) {
            return "#";
        }

        boolean lastWasSeparator = false;
        boolean hasDivider = false;

        StringBuffer newPattern = new StringBuffer(pattern.length());
        for (int i = 0; i < pattern.length(); i++) {
            char ch = pattern.charAt(i);
            switch (ch) {
                case '0':
                case '#':
                    lastWasSeparator = false;
                    newPattern.append(ch);
                    break;
                case ',':
                    if (!lastWasSeparator && !hasDivider) {
                        newPattern.append(ch);
                        lastWasSeparator = true;
                    }
                    break;
                case '.':
                    if (!hasDivider) {
                        newPattern.append(ch);
                        hasDivider = true;
                    }
                    break;
            }
        }
        return newPattern.toString();
    }

    /**
     * get Value for Format object
     *
     * @param value the value to format
     * @param pattern of the format (or null for default)
     * @param fraction the number of fixed fraction (or null for default)
     * @param currencySymbol the char for the grouping separator (or null for default)
     * @param sepDecimal the char for the decimal separator (or null for default)
     * @return the formatted value or null if value is null
     */
    protected Object formatValue(Object value, Object pattern, Object fraction, Object currencySymbol, Object sepDecimal) {
        if (value == null) {
            return null;
        }

        String currency = null;
        if (value instanceof FormulaCurrency) {
            if (!((pattern != null && pattern instanceof String) || (fraction != null && fraction instanceof Number) || (currencySymbol != null && currencySymbol instanceof String) || (sepDecimal != null && sepDecimal instanceof String))) {
                return FormatFactory.getCurrencyFormat(context.getCurrencyLocale()).format(value);
            }
            currency = FormatFactory.getCurrencyFormat(context.getCurrencyLocale()).getCurrency().getSymbol();
            value = new Double(((FormulaCurrency)value).doubleValue());
        }

        if (value instanceof Number) {

            NumberFormat decimalFormat = FormatFactory.getNumberFormat(context.getFormatLocale());
            if (!((pattern != null && pattern instanceof String) || (fraction != null && fraction instanceof Number) || (currencySymbol != null && currencySymbol instanceof String) || (sepDecimal != null && sepDecimal instanceof String))) {
                try {
                    return decimalFormat.format(value);
                } catch (Exception e) {
                    BaseUtils.printStackTrace(e);
                }
                // if that fails continue to treat it as case of decimal number format with no pattern
            }
            decimalFormat = (NumberFormat)decimalFormat.clone();

            int max;
            if (fraction != null && fraction instanceof Number)
                max = ((Number)fraction).intValue();
            else {
                max = -1;
            }
            DecimalFormatSymbols symbols = null;

            if (currencySymbol != null && currencySymbol instanceof String) {
                // check if we use separator char to construct DecimalFormatSymbols
                char[] sym = ((String)currencySymbol).toCharArray();
                if (sym.length != 0) {
                    symbols = new DecimalFormatSymbols(context.getLocale());
                    symbols.setGroupingSeparator(sym[0]); // only use first character if there are multiple
                    ((DecimalFormat)decimalFormat).setDecimalFormatSymbols(symbols);
                }
            }
            if (sepDecimal != null && sepDecimal instanceof String) {
                // check if we use separator char to construct DecimalFormatSymbols
                char[] sym = ((String)sepDecimal).toCharArray();
                if (sym.length != 0) {
                    if (symbols == null) {
                        symbols = new DecimalFormatSymbols(context.getLocale());
                    }
                    symbols.setDecimalSeparator(sym[0]); // only use first character if there are multiple
                    ((DecimalFormat)decimalFormat).setDecimalFormatSymbols(symbols);
                }
            }

            if (pattern != null && pattern instanceof String) {
                // AmoutWithPlaceHolder
                String patternMask = cleanPattern((String)pattern);
                String patternTemplate = patternMask;

                int fractionDegits = 0;
                int fractionDotPosition = 0;
                boolean useFractionDot = false;
                if (patternMask.indexOf('.') >= 0) {
                    useFractionDot = true;
                    fractionDegits = patternMask.length() - patternMask.indexOf('.') - 1;
                    if (max >= 0 && max < fractionDegits) {
                        patternMask = patternMask.substring(0, patternMask.indexOf('.') + max + 1);
                    }
                }

                boolean useGrouping = false;
                if (patternMask.indexOf(',') >= 0) {
                    useGrouping = true;
                    decimalFormat.setGroupingUsed(true);
                }

                if (max >= 0) {
                    if (fractionDegits < max) {
                        ((DecimalFormat)decimalFormat).setMaximumFractionDigits(fractionDegits);
                    } else {
                        ((DecimalFormat)decimalFormat).setMaximumFractionDigits(max);
                    }
                }
                ((DecimalFormat)decimalFormat).applyPattern(patternMask);

                String amount = null;
                try {
                    amount = decimalFormat.format(value);
                } catch (Exception e) {
                    BaseUtils.printStackTrace(e);

                    if (currency == null)
                        return value.toString();
                    return value.toString() + " " + currency;
                }

                String decSeparator = ".";
                if (useFractionDot) {
                    if (sepDecimal != null && sepDecimal instanceof String) {
                        decSeparator = (String)sepDecimal;
                    } else {
                        decSeparator = Character.toString(((DecimalFormat)decimalFormat).getDecimalFormatSymbols().getDecimalSeparator());
                    }
                    if (!decSeparator.equals("."))
                        patternTemplate = patternTemplate.replaceAll("\\.", decSeparator);
                }

                String groupSeparator = ",";
                if (useGrouping) {
                    if (currencySymbol != null && currencySymbol instanceof String) {
                        groupSeparator = (String)currencySymbol;
                        if (!groupSeparator.equals(",")) {
                            patternTemplate = patternTemplate.replaceAll(",", groupSeparator);
                        }
                    }
                }

                int maxL = patternTemplate.length();
                if (useFractionDot) {
                    maxL = patternTemplate.indexOf(decSeparator);
                }
                int maxA = amount.length();
                if (amount.lastIndexOf(decSeparator) >= 0)
                    maxA = amount.lastIndexOf(decSeparator);
                int max0 = Math.max(maxA, maxL);

                int intLength = max0 + Math.max(amount.length() - maxA, patternTemplate.length() - maxL);
                StringBuffer formatedAmount = new StringBuffer(intLength);

                int templatePosition = max0 - maxL;
                int amountPosition = max0 - maxA;

                for (int i = 0; i < intLength; i++) {
                    char amountCh = ' ';
                    if (i >= amountPosition && i - amountPosition < amount.length()) {
                        amountCh = amount.charAt(i - amountPosition);
                    }
                    char templateCh = '#';
                    if (i >= templatePosition) {
                        templateCh = patternTemplate.charAt(i - templatePosition);
                    }

                    switch (templateCh) {
                        case '0':
                            if (amountCh == ' ') {
                                amountCh = '0';
                            } // And continue

                        default:
                            formatedAmount.append(amountCh);
                            break;
                    }

                }

                amount = formatedAmount.toString();
                if (currency == null)
                    return amount;
                return amount + " " + currency;
            }

            if (max >= 0) {
                decimalFormat.setMinimumFractionDigits(max);
                decimalFormat.setMaximumFractionDigits(max);
            }

            if (symbols != null) {
                ((DecimalFormat)decimalFormat).setDecimalFormatSymbols(symbols);
                ((DecimalFormat)decimalFormat).setGroupingSize(3);
                decimalFormat.setGroupingUsed(true);
            } else {
                decimalFormat.setGroupingUsed(false);
            }
            try {
                String amount = decimalFormat.format(value);
                if (currency == null)
                    return amount;
                return amount + " " + currency;
            } catch (Exception e) {
                BaseUtils.printStackTrace(e);
            }
        }

        if (value instanceof java.util.Date && (pattern != null && pattern instanceof String)) {
            return new SimpleDateFormat((String)pattern).format((java.util.Date)value);
        }
        return value.toString();
    }

    /**
     * b is replaced by c within a, starting at position d, at most e times (all occurrences if e is not a Number).
     * Returns null if a, b or c is null; a, b and c must be Strings. Matching is case sensitive.
     */
    static final protected Object replaceString5(Object a, Object b, Object c, Object d, Object e) {
        return replaceStringCore(a, b, c, d, e, null);
    }

    static final protected Object replaceStringCore(Object a, Object b, Object c, Object d, Object e, Object o) {
        if (a == null || b == null || c == null) {
            return null;
        }
        if (a instanceof String && b instanceof String && c instanceof String) {
            int flag = 0; // Default: search case sensitive
            if (o != null && o instanceof Number) {
                flag = ((Number)o).intValue();
                if (flag != 0) {
                    flag = 1; // Search case insensitive
                }
            }

            int start = 1;
            if (d instanceof Number) {
                start = ((Number)d).intValue();
                if (start <= 0) {
                    start = 1;
                }
                if (start > ((String)a).length()) {
                    start = ((String)a).length();
                }
            }
            int n = -1; // Default: search to end of string
            if (e instanceof Number) {
                n = ((Number)e).intValue();
                if (n == 0 && start == 1) {
                    // return the entire string unchanged
                    return a;
                }
                if (n < -1) {
                    n = -1; // As above.
                }
            }

            String beginning;
            try {
                beginning = ((String)a).substring(start - 1);
            } catch (StringIndexOutOfBoundsException x) {
                return a;
            }

            if (n == 0) {
                // no replacement, return the string from the start position
                return beginning;
            }

            String b1 = (String)b;
            String c1 = (String)c;
            int next = 1; // relative start (offset) within the beginning string
            int blen = b1.length();
            StringBuffer sb = new StringBuffer();
            int countReplacements = 0;
            while (n != 0) {
                int lastNext = 0;
                if (flag == 0) {
                    lastNext = beginning.indexOf(b1, next - 1) + 1;
                } else {
                    lastNext = beginning.toLowerCase().indexOf(b1.toLowerCase(), next - 1) + 1;
                }
                if (lastNext == 0 || blen == 0) {
                    // no more matches
                    // if no matches at all, return the string from the start position
                    if (countReplacements == 0) {
                        return beginning;
                    } else {
                        break;
                    }
                }
                sb.append(beginning.substring(next - 1, lastNext - 1));
                sb.append(c1);
                next = lastNext + blen;
                countReplacements++;
                n--;
            }
            try {
                sb.append(beginning.substring(next - 1));
            } catch (StringIndexOutOfBoundsException x) { // do nothing - empty the end of string
            }

            return sb.toString();
        }
        throw new ArithmeticException("Replace: Strings are required here: " + a + " " + b + " " + c);
    }

    /**
     * Aggregates values for the given type.
     * 
     * @param aggregation aggregation type
     * @param rowNumbers optional row numbers
     * @param values aggregation values
     * @param realType the real value type
     * @return the summary
     * @see com.inet.report.summary.SummaryCalculator#calculate(int, Object[], Object[], int, int, int)
     */
    public Object summaryAggregate(int aggregation, Object[] rowNumbers, Object[] values, int realType) {
        return summaryAggregateRange(aggregation, rowNumbers, values, 0, (rowNumbers != null
                                                                                             ? rowNumbers.length
                                                                                             : 0), realType);
    }

    /**
     * Aggregates values for the given type.
     * 
     * @param aggregation aggregation type
     * @param rowNumbers optional row numbers
     * @param values aggregation values
     * @param offset offset
     * @param length number of elements to be used for the summary
     * @param realType the real value type
     * @return the summary
     * @see com.inet.report.summary.SummaryCalculator#calculate(int, Object[], Object[], int, int, int)
     */
    public Object summaryAggregateRange(int aggregation, Object[] rowNumbers, Object[] values, int offset, int length, int realType) {
        return summaryHelper().calculate(aggregation, rowNumbers, values, offset, length, realType);
    }

    private com.inet.report.summary.SummaryCalculator summaryHelper() {
        if (summaryAggregator == null) {
            summaryAggregator = new com.inet.report.summary.SummaryCalculator();
        }
        return summaryAggregator;
    }

    /**
     * Compare two values.
     * 
     * @param a a value
     * @param b the value to compare to
     * @return a negative <code>int</code> if <code>a</code> is lower than <code>b</code>, zero
     *         (0) if they are equal and a positive int if <code>a</code> is higher
     *         than <code>b</code>.
     * @throws RuntimeException if the values can not be compared
     */
    @Override
    public int compare(Object a, Object b) {
        try {
            return compareValuesInContext(a, b);
        } catch (ClassCastException ex) {
            BaseUtils.error("Objects: " + a.getClass().toString() + " <-> " + b.getClass().toString());
            throw new RuntimeException(LocalizedMessages.getMsg("InvalidDataType", a, b));
        }
    }

    /**
     * @param type the error code
     * @param e the cause
     * @param f the node for the error position
     * @return the created exception
     */
    ReportException errorFromCause(ErrorCode type, Throwable e, FormulaNode f) {
        String message = e != null ? (e.getMessage() != null ? e.getMessage() : e.toString()) : null;
        ReportException ex = ReportExceptionFactory.createReportExceptionWithCause(e, type, message);
        if (f instanceof PositionedNode) {
            return new FormulaException(ex, ((PositionedNode)f).getPosition());
        }
        return ex;
    }

    /**
     * Wrap an exception with the location name.
     * 
     * @param cause the exception to wrap
     * @param pos the position to report
     * @return a {@link FormulaException} that will show the {@link #toString()} of the given exception at the given
     *         location.
     */
    static public FormulaException wrapException(ReportException cause, SourcePosition pos) {
        return new FormulaException(cause, pos);
    }

    /**
     * Create an ReportException from an ErrorCode enum.
     *
     * @param type enum that should be converted
     * @return an ReportException from an ErrorCode emnum
     */
    static ReportException error(ErrorCode type, FormulaNode f) {
        ReportException ex = ReportExceptionFactory.createReportException(type);
        if (f instanceof PositionedNode) {
            return new FormulaException(ex, ((PositionedNode)f).getPosition());
        }
        return ex;
    }

    static ReportException errorAt(ErrorCode type, SourcePosition position) {
        ReportException ex = ReportExceptionFactory.createReportException(type);
        return new FormulaException(ex, position);
    }

    /**
     * Create an ReportException from an ErrorCode enum with some optional parameters.
     *
     * @param type the error code message
     * @param params custom error parameters
     * @return an ReprotException from an ErrorCode enum.
     */
    ReportException errorArgs(ErrorCode type, FormulaNode f, final Object... params) {
        ReportException ex = ReportExceptionFactory.createReportException(type, params);
        if (f instanceof PositionedNode) {
            // set the position of the throw
            return new FormulaException(ex, ((PositionedNode)f).getPosition());
        }
        return ex;
    }

    FormulaException errorArgsAt(ErrorCode type, SourcePosition position, final Object... p) {
        ReportException ex = ReportExceptionFactory.createReportException(type, p);
        return new FormulaException(ex, position);
    }

    void typeMismatchVariable(int index, Object template, FormulaNode f) throws ReportException {
        String templateName = LocalizedMessages.getMsg("TypeMissmatchVariable", template, ValueTypes.getTypeName(index));
        throw errorArgs(ErrorCode.TypeMissmatch, f, templateName);
    }

    public String lineSuffix(SourcePosition pos, FormulaNode f) {
        if (pos == null && f != null && f instanceof PositionedNode) {
            pos = ((PositionedNode)f).getPosition();
        }
        if (pos == null) {
            return "";
        }
        int line = pos.getLine() + 1;
        return LocalizedMessages.getMsg("lineSuffix", Integer.toString(line));
    }

    /**
     * Create an Exception for Type mismatch with an error position.
     *
     * @param templatePosition the position of the parameter in the operation
     * @param formulaType the allowed types
     * @param actualType the actual type
     * @param pos the position of the Operation this typemissmatch occured
     * @param f the node for the error position
     * @param kind the kind of the mismatch
     * @return an ReportException
     */
    ReportException typeMismatchError(int templatePosition, int[] formulaType, int actualType, SourcePosition pos, FormulaNode f, MismatchKind kind) {
        StringBuilder expectedTypes = new StringBuilder();
        for (int i = 0; i < formulaType.length; i++) {
            if (i != formulaType.length - 1 && i != 0) {
                expectedTypes.append(", ");
            }
            // as long as there are more than two items the last one is appended with " or "
            if (formulaType.length > 1 && i == formulaType.length - 1) {
                expectedTypes.append(" ").append(LocalizedMessages.getMsg("or")).append(" ");
            }
            expectedTypes.append(ValueTypes.getTypeName(formulaType[i]));
        }
        String templateName = LocalizedMessages.getMsg(kind.getMessageKey(), positionName(templatePosition, false), expectedTypes.toString(), ValueTypes.getTypeName(actualType),
                                                       lineSuffix(pos, f));
        return errorArgs(ErrorCode.TypeMissmatch, f, templateName);
    }

    /***
     * Create a name for the position of the erroneous parameter. e.g. to create an error string like the weekday position must be between 1 and 7
     *
     * @param position the position of the operation
     * @param local if <code>true</code> the first two positions are named left and right
     * @return The name as String of the position
     */
    public String positionName(int position, boolean local) {
        switch (position) {
            case 1:
                return local ? LocalizedMessages.getMsg("left") : LocalizedMessages.getMsg("first");
            case 2:
                return local ? LocalizedMessages.getMsg("right") : LocalizedMessages.getMsg("second");
            case 3:
                return LocalizedMessages.getMsg("third");
            case 4:
                return LocalizedMessages.getMsg("fourth");
            case 5:
                return LocalizedMessages.getMsg("fifth");
            case 6:
                return LocalizedMessages.getMsg("sixth");
            default:
                return Integer.toString(position);
        }
    }

    static ReportException notExecutableOnDatabase() {
        return new ReportException("Not Executable on Database", -150);
    }
    
    /**
     * Calculates the range of the specified period.
     * 
     * @param period the period to calculate
     * @param date the date
     * @return the calculated range, an array with start and end or <code>null</code> if date is <code>null</code>
     * @throws FormulaException if date can not be converted
     */
    public final java.util.Date[] periodBounds(int period, Object date) throws FormulaException {
        if (date == null) {
            return null;
        }
        Calendar c = FormatFactory.createCalendar(context.getLocale());
        if (date instanceof java.util.Date) {
            c.setTime((java.util.Date)date);
        } else {
            c.setTime(toDate(date));
        }
        c.set(Calendar.MILLISECOND, 0);
        java.util.Date from = null, to = null;
        switch (period) {
            case 0: // day
                c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
                from = c.getTime();
                c.add(Calendar.DATE, 1);
                to = c.getTime();
                break;
            case 1: { // week
                // week starts on Sunday
                int firstDay = c.get(Calendar.DAY_OF_MONTH) - dayOfWeekFirstDay(c.getTime()) + 1;
                c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), firstDay, 0, 0, 0);
                from = c.getTime();
                c.add(Calendar.WEEK_OF_MONTH, 1);
                to = c.getTime();
            }
                break;
            case 2: { // fortnight
                // a fortnight starts on the Sunday of an odd week of the year
                int week = weekNumber(c.getTime());
                int firstDay = c.get(Calendar.DAY_OF_MONTH) - (dayOfWeekFirstDay(c.getTime()) + (week % 2 == 0 ? 7 : 0)) + 1;
                c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), firstDay, 0, 0, 0);
                from = c.getTime();
                c.add(Calendar.WEEK_OF_MONTH, 2);
                to = c.getTime();
            }
                break;
            case 3: // half month
                c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH) < 16 ? 1 : 16, 0, 0, 0);
                from = c.getTime();
                c.add(Calendar.DAY_OF_YEAR, c.get(Calendar.DAY_OF_MONTH) == 1 ? 15 : c.getActualMaximum(Calendar.DAY_OF_MONTH) - 15);
                to = c.getTime();
                break;
            case 4: // month
                c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), 1, 0, 0, 0);
                from = c.getTime();
                c.add(Calendar.MONTH, 1);
                to = c.getTime();
                break;
            case 5: { // quarter
                int m = c.get(Calendar.MONTH);
                int q;
                if (m < 3) {
                    q = 0;
                } else if (m < 6) {
                    q = 3;
                } else if (m < 9) {
                    q = 6;
                } else {
                    q = 9;
                }
                c.set(c.get(Calendar.YEAR), q, 1, 0, 0, 0);
                from = c.getTime();
                c.add(Calendar.MONTH, 3);
                to = c.getTime();
            }
                break;
            case 6: // half year
                c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH) < 6 ? 0 : 6, 1, 0, 0, 0);
                from = c.getTime();
                c.add(Calendar.MONTH, 6);
                to = c.getTime();
                break;
            case 7: // year
                c.set(c.get(Calendar.YEAR), 0, 1, 0, 0, 0);
                from = c.getTime();
                c.add(Calendar.YEAR, 1);
                to = c.getTime();
                break;

            case 8: // second
                c.set(Calendar.MILLISECOND, 0);
                from = c.getTime();
                c.add(Calendar.SECOND, 1);
                to = c.getTime();
                break;
            case 9: // minute
                c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), 0);
                from = c.getTime();
                c.add(Calendar.MINUTE, 1);
                to = c.getTime();
                break;
            case 10: // hour
                c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), 0, 0);
                from = c.getTime();
                c.add(Calendar.HOUR_OF_DAY, 1);
                to = c.getTime();
                break;
            case 11: // half day
                c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.AM_PM) == Calendar.AM ? 0 :
                        12, 0, 0);
                from = c.getTime();
                c.add(Calendar.AM_PM, 1);
                to = c.getTime();
                break;
            default:
                throw new UnsupportedOperationException("Unsupported sectionWillBePrinted: " + period);
        }
        return new java.util.Date[] { (java.util.Date)from, (java.util.Date)to };
    }

    private final static int dayOfWeekFirstDay(java.util.Date x) {
        if (x == null) {
            throw new NullPointerException("Parameter 'x' is null");
        }
        Calendar c = Calendar.getInstance();
        c.setFirstDayOfWeek(getFirstDayOfWeek());
        c.setTime(x);
        return c.get(Calendar.DAY_OF_WEEK);
    }

    private final static int weekNumber(java.util.Date x) {
        if (x == null) {
            throw new NullPointerException("Parameter 'x' is null");
        }
        Calendar c = Calendar.getInstance();
        c.setTime(x);
        c.clear(Calendar.HOUR);
        c.clear(Calendar.HOUR_OF_DAY);
        c.clear(Calendar.MINUTE);
        c.clear(Calendar.SECOND);
        c.setFirstDayOfWeek(getFirstDayOfWeek());
        c.setMinimalDaysInFirstWeek(1);
        int week = c.get(Calendar.WEEK_OF_YEAR);
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DAY_OF_MONTH);
        if (week == 1 && month == 12) {
            c.set(Calendar.DAY_OF_MONTH, day - 7);
            week = c.get(Calendar.WEEK_OF_YEAR) + 1;
        }
        return week;
    }
     
    /**
     * Helper function for the eval method of the datePart
     *
     * @param part the part of the date to return
     * @param date the date
     * @param firstDayOfWeek is the first day of the week, Sunday if null.
     * @param firstWeekOfYear defines the first week of the year.
     *                        1 is the week of Jan 01
     *                        2 is the first week contains four days
     *                        3 is the first week contains a full week
     * @return the requested part or null for an unknown part or a null date
     */
    final Object datePart(String part, java.util.Date date, Number firstDayOfWeek, Number firstWeekOfYear) {
        if (date == null) {
            return null;
        }
        if (firstDayOfWeek == null) {
            firstDayOfWeek = Integer.valueOf(getFirstDayOfWeek());
        }
        if (firstWeekOfYear == null) {
            firstWeekOfYear = Integer.valueOf(firstJan1);
        }
        String sp = part.toLowerCase();
        if (sp.equals("yyyy")) {
            return yearOf(date);
        }
        if (sp.equals("m")) {
            return monthOf(date);
        }
        if (sp.equals("d")) {
            return dayOf(date);
        }
        if (sp.equals("h")) {
            return hourOf(date);
        }
        if (sp.equals("n")) {
            return minuteOf(date);
        }
        if (sp.equals("s")) {
            return secondOf(date);
        }
        if (sp.equals("w")) {
            return DateConversion.weekDay(date, firstDayOfWeek);
        }
        if (sp.equals("q")) {
            return quarterOfMonth(((Integer)monthOf(date)).intValue());
        }

        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.clear(Calendar.HOUR);
        c.clear(Calendar.HOUR_OF_DAY);
        c.clear(Calendar.MINUTE);
        c.clear(Calendar.SECOND);
        c.setFirstDayOfWeek(firstDayOfWeek.intValue());
        switch (firstWeekOfYear.intValue()) {
            case firstFullWeek:
                c.setMinimalDaysInFirstWeek(7);
                break;
            case firstFourDays:
                c.setMinimalDaysInFirstWeek(4);
                break;
            case firstJan1:
            default:
                c.setMinimalDaysInFirstWeek(1);
                break;
        }

        if (sp.equals("ww")) {
            int week = c.get(Calendar.WEEK_OF_YEAR);
            int month = c.get(Calendar.MONTH) + 1;
            int day = c.get(Calendar.DAY_OF_MONTH);
            if (week == 1 && month == 12) {
                c.set(Calendar.DAY_OF_MONTH, day - 7);
                week = c.get(Calendar.WEEK_OF_YEAR) + 1;
            }
            return week;
        }
        if (sp.equals("y")) {
            return c.get(Calendar.DAY_OF_YEAR);
        }
        return null;
    }

    final Object datePartWeek(String part, java.util.Date date, Number firstDayOfWeek) {
        return datePart(part, date, firstDayOfWeek, null);
    }

    final Object datePartDefault(String part, java.util.Date date) {
        return datePart(part, date, null, null);
    }

    /**
     * Compare two string using internal default collator.
     * 
     * @param s1 first string
     * @param s2 second string
     * @return like compare
     */
    public static int compareDefault(String s1, String s2) {
        return primaryCollator.compare(s1, s2);
    }

    /**
     * Compare two string this instance collator.
     *
     * @param s1 first string
     * @param s2 second string
     * @return like compare
     */
    public int compareWithCollator(String s1, String s2) {
        return primaryCollatorCopy.compare(s1, s2);
    }


    /**
     * Compare two string using internal secondary collator.
     *
     * @param s1 first string
     * @param s2 second string
     * @return like compare
     */
    public static int compareSecondary(String s1, String s2) {
        return secondaryCollator.compare(s1, s2);
    }

    /**
     * Compare two string using the secondary collator of this instance.
     * 
     * @param s1 first string
     * @param s2 second string
     * @return like compare
     */
    public int compareSecondaryInstance(String s1, String s2) {
        return secondaryCollatorCopy.compare(s1, s2);
    }

    public static boolean sameFormula(FormulaField f1, FormulaField f2) {
        if (f1 == null) {
            return f2 == null;
        }
        return f2 != null && f1.getFormula().equals(f2.getFormula());
    }

    /**
     * Calculate a default value for the given type.
     * 
     * @param valueType the value type
     * @param pos a position for creating exceptions
     * @param lastCompile if <code>false</code> a debug message is logged for an unknown type.
     * @param context a context
     * @return the default value
     * @throws FormulaException not thrown by this implementation
     */
    static public Object defaultValueFor(int valueType, SourcePosition pos, boolean lastCompile, EvaluationContext context) throws FormulaException {
        switch (valueType) {
            case 7:
            case 11:
                return "";
            case 6:
                return Integer.valueOf(0);
            case 8:
                return Boolean.FALSE;
        }
        if (!lastCompile && BaseUtils.isDebug()) {
            BaseUtils.debug("Using non-typesafe default value in formula "
                            + ((context != null && context.getCurrentField() != null) ? context.getCurrentField().getName() : "UNKNOWN"));
        }
        return PositionedNode.UNDEFINED;
    }

    /**
     * get the location of the formula or the own position or null if also no position exist.
     * 
     * @param f the formula
     * @param pos the position
     * @return a position of the formula or the given position or null
     */
    static public SourcePosition locationOf(FormulaNode f, SourcePosition pos) {
        if (f != null && f instanceof PositionedNode) {
            return ((PositionedNode)f).getPosition();
        } else {
            return pos;
        }
    }

    /**
     * Evaluate the given node.
     * 
     * @param node the node to eval
     * @param pos the position
     * @param valueType the value type
     * @param context the context
     * @return the evaluate object, maybe null.
     * @throws ReportException if execution can not be performed
     * @throws FormulaException if execution can not be performed
     */
    static public Object evaluateNode(FormulaNode node, SourcePosition pos, final int valueType, EvaluationContext context) throws ReportException {
        if (context.isDebug()) {
            com.inet.report.formula.debug.DebugResult result = context.getDebugResult(node, pos, valueType, context);
            if (result != null && result.isValid()) {
                return result.getResult();
            }
        }
        // null behavior: 0 keeps null, 1 returns a default value, 2 throws an exception
        if (context.getNullBehavior() != 0) {
            if (node == null) {
                // if node is not exist, create an default value.
                return defaultValueFor(valueType, pos, true, context);
            }
            Object o = node.eval(context);
            if (o == null && !(node instanceof NullResultNode)) {
                if (context.getNullBehavior() == 1) {
                    int type = valueType;
                    if (type == Integer.MIN_VALUE) {
                        type = node.getValueType(context);
                    }
                    boolean lastCompile = true;
                    if (node instanceof ConstantNode && ((ConstantNode)node).kind == 2400) {
                        lastCompile = false;
                    }

                    return defaultValueFor(type, locationOf(node, pos), lastCompile, context);
                } else if (context.getNullBehavior() == 2) {
                    throw FormulaErrors.createException(ErrorCode.NullValueOccurred, locationOf(node, pos));
                }
            }
            return o;

        } else {
            return (node != null ? (node.eval(context)) : null);
        }
    }

    /**
     * Convert the given value into a default value, if we need it.
     * 
     * This does not check the node!!!
     * 
     * @param node the value that may be null
     * @param valueType the value type
     * @param context the context
     * @return a default value or the original value.
     * @throws FormulaException not thrown by this implementation
     */
    static public Object nullCheck(Object node, int valueType, EvaluationContext context) throws FormulaException {
        if (context.getNullBehavior() != 0 && node == null) {
            return defaultValueFor(valueType, null, true, context);
        } else {
            return node;
        }
    }

    /*
     * Returns Sunday as the first day of the week.
     */
    static final public int getFirstDayOfWeek() {
        return Calendar.SUNDAY;
    }

    /**
     * @param e the exception
     * @param source the node for the error position
     * @return a ReportException from a exception
     */
    public ReportException toFormulaError(Exception e, FormulaNode source) {
        if (e instanceof FormulaException) {
            return (FormulaException)e;
        } else {
            return errorFromCause(ErrorCode.FormulaError, e, source);
        }
    }

}
