/*
 * Supports the formula runtime with several jobs: it builds ReportExceptions that carry a source
 * position and localized type-error text, reads date and time parts, computes date differences,
 * formats numbers and dates as text, does LIKE matching, and evaluates an Evaluable under the
 * runner's debug and null settings. Instance methods use the IFormulaBaseAccess given to the
 * constructor for their locales. Static methods depend only on their arguments and the runner.
 * getEvalValue is the main evaluation path. It asks the debugger first, then evaluates, then
 * replaces a null through getNeutralElement or turns it into a null exception, depending on the
 * runner's null behavior.
 */
package com.inet.report.formula.ast;

import com.inet.lib.util.StringFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.Formula;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaUtils;
import com.inet.report.formula.IFormulaBaseAccess;
import com.inet.report.formula.IFormulaRunner;
import com.inet.report.formula.ObjectPool;
import com.inet.report.formula.Position;
import com.inet.report.formula.debug.DebugBreakException;
import com.inet.report.formula.debug.IFormulaDebugger;
import com.inet.report.formula.number.FormulaNumber;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.Msg;

import java.sql.Time;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Utils for darwin formula language.
 *
 *
 * @see FormulaUtils
 */
public class ASTUtils extends FormulaUtils {

    /**
     * Codes accepted as firstWeekType by datePart. They set the days of the new year that the
     * first week must contain: FIRST_JAN needs 1, FIRST_FOUR_DAYS needs 4 and FIRST_FULL_WEEK
     * needs 7.
     */
    private final static int FIRST_JAN = 1;

    private final static int FIRST_FOUR_DAYS = 2;

    private final static int FIRST_FULL_WEEK = 3;

    /**
     * Millisecond divisors that dateDiff uses to cut both ends down to whole seconds, minutes,
     * hours or days before it subtracts them.
     */
    private final static long TO_SECOND = 1000;

    private final static long TO_MINUTE = 60000;

    private final static long TO_HOUR = 3600000;

    private final static long TO_DAY = 86400000;

    /**
     * Source of the locales used here: the server locale for calendars and separator symbols, the
     * client locale for currency, and the resource locale for the base number format.
     */
    private IFormulaBaseAccess formula;

    /**
     * Constructor.
     *
     * @param formula the formula.
     */
    public ASTUtils(IFormulaBaseAccess formula) {
        super(formula);
        this.formula = formula;
    }

    static ReportException createSQLError() {
        return ReportExceptionFactory.createReportException(ErrorCode.SQLConversionFailed);
    }

    /**
     * Same error as the overload without arguments, but wrapped in a FormulaException so that it
     * carries the given position.
     */
    static ReportException createSQLError(Position pos) {
        return new FormulaException(createSQLError(), pos);
    }

    /**
     * The position is attached only when eval is an EvaluableInternal. For any other Evaluable, or
     * for null, the plain exception is returned without line information.
     */
    static ReportException createFormulaException(ErrorCode code, Evaluable eval, Object... parameters) {
        ReportException e = ReportExceptionFactory.createReportException(code, parameters);
        if (eval instanceof EvaluableInternal) {
            return new FormulaException(e, ((EvaluableInternal)eval).getPosition());
        }
        return e;
    }

    /**
     * Unlike the Evaluable overloads, this one always wraps the exception in a FormulaException
     * with the given position.
     */
    static ReportException createFormulaException(ErrorCode code, Position pos) {
        ReportException e = ReportExceptionFactory.createReportException(code);
        return new FormulaException(e, pos);
    }

    static ReportException createFormulaException(ErrorCode code, Evaluable eval) {
        ReportException e = ReportExceptionFactory.createReportException(code);
        if (eval instanceof EvaluableInternal) {
            return new FormulaException(e, ((EvaluableInternal)eval).getPosition());
        }
        return e;
    }

    /**
     * An explicit position wins over the evaluable's own. When neither gives one, the result is an
     * empty string, so callers can always append the suffix to a message.
     */
    static String getLineSuffix(Position p, Evaluable eval) {
        if (p == null && eval != null && eval instanceof EvaluableInternal) {
            p = ((EvaluableInternal)eval).getPosition();
        }
        if (p == null) {
            return "";
        }
        int line = p.getLine() + 1;
        return Msg.getMsg("lineSuffix", Integer.toString(line));
    }

    /**
     * Turns an argument number into an ordinal word for messages. When last is true, 1 and 2
     * become the "left" and "right" texts. Numbers outside 1 to 6 fall back to plain digits.
     */
    static String getNumberString(int number, boolean last) {
        switch (number) {
            case 1:
                return last ? Msg.getMsg("left") : Msg.getMsg("first");
            case 2:
                return last ? Msg.getMsg("right") : Msg.getMsg("second");
            case 3:
                return Msg.getMsg("third");
            case 4:
                return Msg.getMsg("fourth");
            case 5:
                return Msg.getMsg("fifth");
            case 6:
                return Msg.getMsg("sixth");
            default:
                return Integer.toString(number);
        }
    }

    static ReportException createTypeError(int number, int[] expected, int type, Position pos, Evaluable eval,
            TypeError errorID) {
        StringBuilder builder = new StringBuilder();
        // Joins the expected type names into "A or B" for two types and "A, B or C" for three. For
        // three, i=0 appends A, i=1 appends a comma and then B, and i=2 appends " or " and then C.
        for (int i = 0; i < expected.length; i++) {
            if (i != expected.length - 1 && i != 0) {
                builder.append(", ");
            }
            if (expected.length > 1 && i == expected.length - 1) {
                builder.append(" ").append(Msg.getMsg("or")).append(" ");
            }
            builder.append(Formula.getValueTypeString(expected[i]));
        }
        // Passes last=false, so the argument is always named with first, second and so on, never
        // left or right.
        String msg = Msg.getMsg(errorID.getMsgID(), getNumberString(number, false), builder.toString(),
                Formula.getValueTypeString(type), getLineSuffix(pos, eval));
        return createFormulaException(ErrorCode.TypeMissmatch, eval, msg);
    }

    static void throwAssignError(int valueTypeMask, Object value, Evaluable eval) throws ReportException {
        String msg = Msg.getMsg("TypeMissmatchVariable", value, Formula.getValueTypeString(valueTypeMask));
        throw createFormulaException(ErrorCode.TypeMissmatch, eval, msg);
    }

    static String toText(Object val) {
        if (val == null) {
            return null;
        }
        return val.toString();
    }

    final Integer year(Object var) {
        return getDateParam(var, Calendar.YEAR);
    }

    final Integer month(Object var) {
        return getDateParam(var, Calendar.MONTH);
    }

    final Integer day(Object var) {
        return getDateParam(var, Calendar.DATE);
    }

    /**
     * Returns null for null input, and 0 for a java.sql.Time, which has no date part. Other
     * non-Date values are converted through DateTime, and any failure there becomes an
     * ArithmeticException.
     */
    private Integer getDateParam(Object var, int param) {
        if (var == null) {
            return null;
        }
        // Must come before the Date check, because java.sql.Time is a subclass of java.util.Date.
        if (var instanceof Time) {
            return 0;
        }
        Calendar calendar = ObjectPool.getCalendar(formula.getServerLocale());
        if (var instanceof Date) {
            calendar.setTime((Date)var);
            // Calendar.MONTH counts from zero, so one is added. A March date gives 2 + 1 = 3.
            return calendar.get(param) + (param == Calendar.MONTH ? 1 : 0);
        } else {
            try {
                calendar.setTime(DateTime(var));
                return calendar.get(param) + (param == Calendar.MONTH ? 1 : 0);
            } catch (Throwable e) {
                throw new ArithmeticException("A date is required here to get the day, month or year: " + var);
            }
        }
    }

    final Integer hour(Object var) {
        return getTimeParam(var, Calendar.HOUR_OF_DAY);
    }

    final Integer minute(Object var) {
        return getTimeParam(var, Calendar.MINUTE);
    }

    final Integer second(Object var) {
        return getTimeParam(var, Calendar.SECOND);
    }

    /**
     * Mirror of getDateParam for time fields. A java.sql.Date gives 0 for every time part, and
     * HOUR_OF_DAY yields hours from 0 to 23.
     */
    private Integer getTimeParam(Object var, int param) {
        if (var == null) {
            return null;
        }
        // Checked before Date because java.sql.Date is a subclass of java.util.Date.
        if (var instanceof java.sql.Date) {
            return 0;
        }
        Calendar calendar = ObjectPool.getCalendar(formula.getServerLocale());
        if (var instanceof Date) {
            calendar.setTime((Date)var);
            return calendar.get(param);
        } else {
            try {
                calendar.setTime(DateTime(var));
                return calendar.get(param);
            } catch (Throwable e) {
                throw new ArithmeticException("A time is required here to get second, minute or hour: " + var);
            }
        }
    }

    /**
     * Returns the specify date part.
     * <p>
     * Legend.<p>
     * "yyyy" = Year<br>
     * "m" = Month<br>
     * "d" = Day<br>
     * "h" = Hour<br>
     * "n" = Minute<br>
     * "s" = Second<br>
     * "w" = Day of Week<br>
     * "ww" = Week of Year<br>
     * "q" = Quarter<br>
     * "y" = Day of Year<br>
     * <p>
     *
     * @param param the part of the date.
     * @param var the date.
     * @return the specify date part or <i>null</i> if the <code>param</code> not exist
     * or <code>var</code> is a unknown data type or <code>var</code> is <i>null</i>.
     */
    final Integer datePart(String param, Date var, Number firstDayOfWeek, Number firstWeekType) {
        if (var == null) {
            return null;
        }
        // Lower-casing makes the part name case-insensitive, so "YYYY" and "yyyy" behave the same.
        param = param.toLowerCase();
        if (param.equals("yyyy")) {
            return year(var);
        }
        if (param.equals("m")) {
            return month(var);
        }
        if (param.equals("d")) {
            return day(var);
        }
        if (param.equals("h")) {
            return hour(var);
        }
        if (param.equals("n")) {
            return minute(var);
        }
        if (param.equals("s")) {
            return second(var);
        }
        if (param.equals("w")) {
            // The day of week is computed by Function.dayOfWeek, which is given firstDayOfWeek.
            return Function.dayOfWeek(var, firstDayOfWeek);
        }
        if (param.equals("q")) {
            // Maps the 1-based month to a quarter. An August date gives month 8, which is quarter
            // 3.
            return quar(month(var));
        }

        // A new calendar is built here, not taken from ObjectPool, because this path changes its
        // first day of week and minimal days. "ww", "y" and unknown part names all reach this
        // point.
        Calendar ergebnis = Calendar.getInstance(formula.getServerLocale());
        ergebnis.setTime(var);
        // Clears the time fields so that only the date takes part in the week and day-of-year
        // results.
        ergebnis.clear(Calendar.HOUR);
        ergebnis.clear(Calendar.HOUR_OF_DAY);
        ergebnis.clear(Calendar.MINUTE);
        ergebnis.clear(Calendar.SECOND);
        // The value goes straight to Calendar.setFirstDayOfWeek, so it uses Calendar's day
        // constants, where 1 is SUNDAY.
        if (firstDayOfWeek != null) {
            ergebnis.setFirstDayOfWeek(firstDayOfWeek.intValue());
        }
        if (firstWeekType != null) {
            // Any other firstWeekType value leaves the locale's default minimal days. For example,
            // with FIRST_FOUR_DAYS and Monday as first day, a January 1 that falls on a Friday has
            // only three days in the new year, so it counts in the previous year's last week.
            switch (firstWeekType.intValue()) {
                case FIRST_JAN:
                    ergebnis.setMinimalDaysInFirstWeek(1);
                    break;
                case FIRST_FOUR_DAYS:
                    ergebnis.setMinimalDaysInFirstWeek(4);
                    break;
                case FIRST_FULL_WEEK:
                    ergebnis.setMinimalDaysInFirstWeek(7);
                    break;
            }
        }
        if (param.equals("ww")) {
            return ergebnis.get(Calendar.WEEK_OF_YEAR);
        }
        if (param.equals("y")) {
            return ergebnis.get(Calendar.DAY_OF_YEAR);
        }
        // An unknown part name gives null, not an exception.
        return null;
    }

    final Object datePart(String param, Date var, Number firstDayOfWeek) {
        return datePart(param, var, firstDayOfWeek, null);
    }

    final Object datePart(String param, Date var) {
        return datePart(param, var, null, null);
    }

    /**
     * A String followed by a Number is read as a pattern plus a decimal count. Other argument
     * lists go to the four-argument form, which shifts them: toText(x, 2, ".") means 2 decimals
     * with "." as group separator.
     */
    String toText(Object value, Object p1, Object p2) {
        if (p1 != null && p1 instanceof String && p2 != null && p2 instanceof Number) {
            return toText(value, p1, p2, null, null);
        }
        return toText(value, p1, p2, null);
    }

    String toText(Object value, Object p1, Object p2, Object p3) {
        if (value == null) {
            return null;
        }
        // Only the exact sequence pattern, decimal count, group separator keeps p1 as the pattern.
        // Otherwise the arguments shift into decimal count, group separator and decimal separator.
        if (p1 != null && p1 instanceof String && p2 != null && p2 instanceof Number && p3 != null
                && p3 instanceof String) {
            return toText(value, p1, p2, p3, null);
        }
        return toText(value, null, p1, p2, p3);
    }

    /**
     * Removes everything from a pattern which will not be part of the result
     *
     * @param patternStr a pattern
     * @return cleaned pattern
     */
    private String cleanPattern(String patternStr) {
        // Keeps only '#', '0', the first '.', and any ',' before the decimal point that does not
        // directly follow another ',' or '.'. For example, "$#,,##0.00 USD" becomes "#,##0.00". A
        // null pattern or "#" returns "#".
        if (patternStr != null && !patternStr.equals("#")) {
            boolean lastCharWasCommaOrDot = false;
            boolean decimalSeparatorAppeared = false;
            StringBuilder sb = new StringBuilder(patternStr.length());
            for (int i = 0; i < patternStr.length(); i++) {
                char c = patternStr.charAt(i);
                switch (c) {
                    case '#':
                    case '0':
                        sb.append(c);
                        lastCharWasCommaOrDot = false;
                        break;
                    case ',':
                        if (!lastCharWasCommaOrDot && !decimalSeparatorAppeared) {
                            sb.append(c);
                            lastCharWasCommaOrDot = true;
                        }
                        break;
                    case '.':
                        if (!decimalSeparatorAppeared) {
                            sb.append(c);
                            lastCharWasCommaOrDot = true;
                            decimalSeparatorAppeared = true;
                        }
                        break;
                    default:
                        break;
                }
            }
            return sb.toString();
        }
        return "#";
    }

    String toText(Object value, Object p1, Object decimalCount, Object groupSeparator, Object decimalSeparator) {
        if (value == null) {
            return null;
        }
        String currencyString = null;
        // A currency value formatted without any option uses the client locale's currency format
        // in full. If options are given, the currency symbol is instead appended after the
        // formatted number, separated by a space.
        if (FormulaNumber.isCurrency(value)) {
            if ((p1 instanceof String) || decimalCount instanceof Number || groupSeparator instanceof String
                    || decimalSeparator instanceof String) {
                currencyString =
                        ObjectPool.getNumberFormatCurrency(formula.getClientLocale()).getCurrency()
                                .getSymbol();
            } else {
                // use default
                return ObjectPool.getNumberFormatCurrency(formula.getClientLocale()).format(value);
            }
        }
        if (value instanceof Number) {
            NumberFormat numberFormat = ObjectPool.getNumberFormat(formula.getRessourceLocale());
            // Cloned because the following steps change its settings, which leaves the instance
            // returned by ObjectPool unchanged.
            NumberFormat formatter = (NumberFormat)numberFormat.clone();
            // -1 means no decimal count was given.
            int decimals = -1;
            if (decimalCount != null && decimalCount instanceof Number) {
                decimals = ((Number)decimalCount).intValue();
            }
            DecimalFormatSymbols symbols = null;
            // Only the first character of a separator string is used, and empty strings are
            // ignored. The symbols start from the server locale.
            if (groupSeparator instanceof String) {
                char[] sep = ((String)groupSeparator).toCharArray();
                if (sep.length != 0) {
                    symbols = new DecimalFormatSymbols(formula.getServerLocale());
                    symbols.setGroupingSeparator(sep[0]);
                    ((DecimalFormat)formatter).setDecimalFormatSymbols(symbols);
                }
            }
            if (decimalSeparator instanceof String) {
                char[] sep = ((String)decimalSeparator).toCharArray();
                if (sep.length != 0) {
                    if (symbols == null) {
                        symbols = new DecimalFormatSymbols(formula.getServerLocale());
                    }
                    symbols.setDecimalSeparator(sep[0]);
                    ((DecimalFormat)formatter).setDecimalFormatSymbols(symbols);
                }
            }
            if (p1 instanceof String) {
                String pattern = p1.toString();
                pattern = cleanPattern(pattern);
                String finalPattern = pattern;
                int dp = 0;
                boolean grouping = false;
                boolean decimal = false;
                // dp is the number of digits after the point in the cleaned pattern. A smaller
                // decimal count cuts the pattern: "#,##0.000" with 1 decimal becomes "#,##0.0".
                if (pattern.indexOf('.') >= 0) {
                    decimal = true;
                    dp = pattern.length() - pattern.indexOf('.') - 1;
                    if (decimals >= 0 && decimals < dp) {
                        pattern = pattern.substring(0, pattern.indexOf('.') + decimals + 1);
                        finalPattern = pattern;
                    }
                }
                if (pattern.indexOf(',') >= 0) {
                    grouping = true;
                    formatter.setGroupingUsed(true);
                }
                if (decimals >= 0) {
                    if (dp < decimals) {
                        ((DecimalFormat)formatter).setMaximumFractionDigits(dp);
                    } else {
                        ((DecimalFormat)formatter).setMaximumFractionDigits(decimals);
                    }
                }

                ((DecimalFormat)formatter).applyPattern(pattern);
                String replacement = null;
                // If formatting fails, the error is logged and the value's plain text is returned,
                // still with the currency symbol when there is one.
                try {
                    replacement = formatter.format(value);
                } catch (Exception e) {
                    BaseUtils.printStackTrace(e);
                    return currencyString != null ? value.toString() + " " + currencyString : value.toString();
                }
                // The output's decimal separator is the custom one if given, otherwise the
                // resource locale's. finalPattern is rewritten with the same separators so that
                // pattern and output can be aligned at the decimal point.
                String dec = ".";
                if (decimal) {
                    if (decimalSeparator instanceof String) {
                        dec = (String)decimalSeparator;
                    } else {
                        dec = Character.toString(((DecimalFormat)numberFormat).getDecimalFormatSymbols()
                                .getDecimalSeparator());
                    }
                    if (!dec.equals(".")) {
                        finalPattern = finalPattern.replaceAll("\\.", dec);
                    }
                }
                if (grouping && groupSeparator instanceof String) {
                    String groups = (String)groupSeparator;
                    if (!groups.equals(",")) {
                        finalPattern = finalPattern.replaceAll(",", groups);
                    }
                }
                // Aligns the output against the pattern at the decimal point and pads whichever is
                // shorter on the left. Pattern positions that are missing count as '#', and output
                // positions that are missing count as spaces. A '0' in the pattern turns a space
                // into '0'. For example, 5 with "####0.00" gives "5.00", which aligns with suffix
                // 4 to "    5.00".
                int pointIndexPattern = decimal ? finalPattern.indexOf(dec) : finalPattern.length();
                int pointIndex = decimal && replacement.lastIndexOf(dec) >= 0 ? replacement.lastIndexOf(dec) : replacement.length();
                int longest = Math.max(pointIndex, pointIndexPattern);
                int totalLength = longest + Math.max(replacement.length() - pointIndex, finalPattern.length() - pointIndexPattern);
                StringBuilder sb = new StringBuilder(totalLength);
                int prefix = longest - pointIndexPattern;
                int suffix = longest - pointIndex;
                for (int i = 0; i < totalLength; i++) {
                    char c = i >= suffix ? i - suffix < replacement.length() ? replacement.charAt(i - suffix) : ' ' : ' ';
                    char p = i >= prefix ? finalPattern.charAt(i - prefix) : '#';
                    switch (p) {
                        case '0':
                            if (c != ' ') {
                                sb.append(c);
                            } else {
                                sb.append('0');
                            }
                            break;
                        case '#':
                        default:
                            sb.append(c);
                            break;
                    }
                }
                String result = sb.toString();
                return currencyString != null ? result + " " + currencyString : result;
            } else {
                // Without a pattern, the decimal count fixes both the minimum and maximum fraction
                // digits. Grouping by threes is switched on only when custom separator symbols
                // were given. For example, 1234.5 with 2 decimals gives 1234 and 50 around the
                // locale's separator, with no grouping.
                if (decimals >= 0) {
                    formatter.setMinimumFractionDigits(decimals);
                    formatter.setMaximumFractionDigits(decimals);
                }
                if (symbols != null) {
                    ((DecimalFormat)formatter).setDecimalFormatSymbols(symbols);
                    ((DecimalFormat)formatter).setGroupingSize(3);
                    formatter.setGroupingUsed(true);
                } else {
                    formatter.setGroupingUsed(false);
                }
                try {
                    String result = formatter.format(value);
                    return currencyString != null ? result + " " + currencyString : result;
                } catch (Exception e) {
                    // After a formatting failure, the code falls through to the plain toString at
                    // the end, so the currency symbol is dropped.
                    BaseUtils.printStackTrace(e);
                }
            }
        }
        if (value instanceof Date) {
            if (p1 != null && p1 instanceof String) {
                // SimpleDateFormat built from a pattern alone uses the JVM's default format
                // locale, not the formula's locales.
                SimpleDateFormat format = new SimpleDateFormat((String)p1);
                return format.format((Date)value);
            }
        }
        return value.toString();
    }

    /**
     * Returns TRUE as soon as any pattern matches. An empty pattern array gives FALSE.
     */
    Boolean lookslike(String value, Object[] pattern) {
        for (int i = 0; i < pattern.length; i++) {
            if (lookslike(value, pattern[i])) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    Boolean lookslike(Object value, Object pattern) {
        if (value == null || pattern == null) {
            return Boolean.FALSE;
        }
        // Both sides are upper-cased before a case-sensitive LIKE is run, which makes the match
        // case-insensitive. An array pattern recurses element by element with the already
        // upper-cased value.
        String v = toText(value, false).toUpperCase();
        if (pattern instanceof Object[]) {
            return lookslike(v, (Object[])pattern);
        }
        String p = toText(pattern, false);
        return StringFunctions.likeCaseSensitive(v, p.toUpperCase());
    }

    /**
     * A FormulaException is passed through unchanged so that it keeps its position. Any other
     * exception is wrapped as FormulaError.
     */
    static ReportException wrapException(Exception e, Evaluable eval) {
        if (e instanceof FormulaException) {
            return (FormulaException)e;
        }
        return FormulaUtils.createFormulaException(ErrorCode.FormulaError, e, eval);
    }

    /**
     * Masks 6 and 7 give Integer 0, 8 gives FALSE and 11 gives an empty string. Every other mask
     * gives UNDEFINED_RETURN. When throwException is false, that case only adds a debug log line
     * naming the current formula field. This method never throws.
     */
    static Object getNeutralElement(int valueTypeMask, Position pos, boolean throwException, IFormulaRunner runner)
            throws FormulaException {
        switch (valueTypeMask) {
            case 6:
            case 7:
                return 0;
            case 8:
                return Boolean.FALSE;
            case 11:
                return "";
            default:
                if (!throwException && BaseUtils.isDebug()) {
                    String fmField;
                    if (runner == null || runner.getCurrentFmField() == null) {
                        fmField = "UNKNOWN";
                    } else {
                        fmField = runner.getCurrentFmField().getName();
                    }
                    BaseUtils.debug("Using non-typesafe default value in formula " + fmField);
                }
                return EvaluableInternal.UNDEFINED_RETURN;
        }
    }

    static Object getValue(Object result, int valueTypeMask, IFormulaRunner runner) throws ReportException {
        // Any null behavior other than 0 replaces a null result with the neutral element of the
        // mask.
        if (runner.getNullBehavior() != 0 && result == null) {
            return getNeutralElement(valueTypeMask, null, true, runner);
        }
        return result;
    }

    /**
     * Prefers the evaluable's own position, even when that position is null. getEvalValue, by
     * contrast, keeps pos when the evaluable's position is null.
     */
    static Position getPosition(Evaluable e, Position pos) {
        if (e == null || !(e instanceof EvaluableInternal)) {
            return pos;
        }
        return ((EvaluableInternal)e).getPosition();
    }

    // Evaluates the given evaluable, respecting the debugger and the null behavior of the runner.
    public static Object getEvalValue(Evaluable e, Position pos, int returnTypeMask, IFormulaRunner runner)
            throws ReportException {
        try {
            // In debug mode, the debugger may supply the value. A non-null answer is returned,
            // with the RETURN_NULL sentinel mapped to null. A plain null means the evaluation
            // continues normally.
            if (runner.isDebug()) {
                if (e instanceof EvaluableInternal) {
                    Position pos1 = ((EvaluableInternal)e).getPosition();
                    if (pos1 != null) {
                        pos = pos1;
                    }
                }
                Object eval = runner.handleCall(e, pos, returnTypeMask, runner);
                if (eval != null) {
                    if (eval == IFormulaDebugger.RETURN_NULL) {
                        return null;
                    } else {
                        return eval;
                    }
                }
            }
            if (runner.getNullBehavior() != 0) {
                // A missing evaluable yields the neutral element of the requested type, not null.
                if (e == null) {
                    return getNeutralElement(returnTypeMask, pos, true, runner);
                }
                Object eval = e.eval(runner);
                // ExitLoop's null result is passed through unchanged. Null behavior 1 substitutes
                // a neutral element, 2 throws FormulaNullException, and any other value returns
                // null.
                if (eval == null && !(e instanceof ExitLoop)) {
                    if (runner.getNullBehavior() == 1) {
                        // Integer.MIN_VALUE marks an unknown return type, so the evaluable is
                        // asked for its own.
                        if (returnTypeMask == Integer.MIN_VALUE) {
                            returnTypeMask = e.getValueType(runner);
                        }
                        boolean typeSafe = true;
                        // An Objekt with constant id 2400 is passed as not type-safe, so
                        // getNeutralElement logs it in debug mode.
                        if (e instanceof Objekt && ((Objekt)e).getConstantID() == 2400) {
                            typeSafe = false;
                        }
                        return getNeutralElement(returnTypeMask, getPosition(e, pos), typeSafe, runner);
                    } else if (runner.getNullBehavior() == 2) {
                        throw FormulaNullException.create(ErrorCode.NullValueOccurred, getPosition(e, pos));
                    }
                }
                return eval;
            } else {
                return e != null ? e.eval(runner) : null;
            }
        } catch (ReportException | Error | RuntimeException e2) {
            // The debugger sees every failure except an exact DebugBreakException. The exception
            // is always rethrown afterwards.
            if (runner.isDebug() && e2.getClass() != DebugBreakException.class) {
                if (e instanceof EvaluableInternal) {
                    Position pos1 = ((EvaluableInternal)e).getPosition();
                    if (pos1 != null) {
                        pos = pos1;
                    }
                }
                runner.handleException(e, pos, returnTypeMask, runner, e2);
            }
            throw e2;
        }
    }

    /**
     * Returns the interval between <code>begin</code> and <code>end</code>.<p>
     * Legend.<p>
     * "ms" = Milliseconds<br>
     * "s" = Seconds<br>
     * "n" = Minutes<br>
     * "h" = Hours<br>
     * "d" = Days<br>
     * "w" = Weeks<br>
     * "ww" = Weeks, uses forDayOfWeek<br>
     * "m" = Months<br>
     * "q" = Quarter<br>
     * "yyyy" = Years<br>
     * <p>
     *
     * @param intervall
     *            the intervall.
     * @param begin
     *            the lower border.
     * @param end
     *            the upper border.
     * @return the interval between <code>begin</code> and <code>end</code> of
     *         format <code>intervall</code> or <i>null</i> if <code>begin</code> or
     *         <code>end</code> is <i>null</i>.
     */
    final static Number dateDiff(Object intervall, Object begin, Object end, Object forDayOfWeek) {
        if (begin == null || end == null) {
            return null;
        }
        if (!(begin instanceof Date) || !(end instanceof Date)) {
            throw new ArithmeticException("dateDiff: A datetime is required here: " + begin + " " + end);
        }
        if (intervall instanceof String) {
            Date beg = (Date)begin;
            Date en = (Date)end;
            //Use the timezone offset to fix the time difference caused by summertime
            long start = beg.getTime() - beg.getTimezoneOffset() * TO_SECOND * 60;
            // getTimezoneOffset is in minutes and is positive west of UTC. Under UTC+1 it is -60,
            // so 3,600,000 ms are added and both ends become local wall-clock times.
            long stop = en.getTime() - en.getTimezoneOffset() * TO_SECOND * 60;
            long diff = stop - start;
            if (((String)intervall).equals("ms")) {
                return Long.valueOf(diff);
            }
            // Each unit truncates both ends before subtracting, so it counts unit boundaries
            // crossed. 10:59:59 to 11:00:00 gives 1 hour although the times are one second apart.
            long longDiff = stop / TO_SECOND - start / TO_SECOND;
            if (((String)intervall).equals("s")) {
                return Long.valueOf(longDiff);
            }
            longDiff = stop / TO_MINUTE - start / TO_MINUTE;
            if (((String)intervall).equals("n")) {
                return Long.valueOf(longDiff);
            }
            longDiff = stop / TO_HOUR - start / TO_HOUR;
            if (((String)intervall).equals("h")) {
                return Integer.valueOf((int)longDiff);
            }
            longDiff = stop / TO_DAY - start / TO_DAY;
            long dayDiff = longDiff;
            if (((String)intervall).equals("d")) {
                return Integer.valueOf((int)longDiff);
            }
            // Whole days divided by 7, truncated. A 13-day span gives 1 week.
            longDiff /= 7;
            if (((String)intervall).equals("w")) {
                return Integer.valueOf((int)longDiff);
            }
            // Counts the chosen weekday after begin up to and including end. forDayOfWeek 1 to 7
            // maps to Date.getDay values 0 to 6, and anything else falls back to 0. For example,
            // Monday to the Wednesday 9 days later gives 1 full week. earlyDay becomes (3+1)%7=4
            // and lateDay is 1, and counting Wednesdays (3) fits 1<3<4, which adds one for a
            // result of 2.
            if (((String)intervall).equals("ww")) {
                int dow = 0;
                if (forDayOfWeek instanceof Number) {
                    dow = ((Number)forDayOfWeek).intValue() - 1;
                    if (dow < 0 || dow > 6) {
                        dow = 0;
                    }
                }
                int earlyDay;
                int lateDay;
                int sign;
                if (start <= stop) {
                    earlyDay = en.getDay();
                    lateDay = beg.getDay();
                    sign = 1;
                } else {
                    earlyDay = beg.getDay();
                    lateDay = en.getDay();
                    sign = -1;
                }
                earlyDay = (earlyDay + 1) % 7;
                boolean isNextWeek = lateDay > earlyDay || (dayDiff != 0 && lateDay == earlyDay);
                if (isNextWeek && dow > lateDay || isNextWeek && dow < earlyDay || !isNextWeek && lateDay < dow
                        && dow < earlyDay) {
                    longDiff += sign;
                }
                return Integer.valueOf((int)longDiff);
            }
            // Only calendar years are compared, so December 31 to the following January 1 is 1
            // year.
            int yearDiff = beg.getYear() + 1900;
            yearDiff = en.getYear() + 1900 - yearDiff;
            boolean isSameYear = yearDiff == 0;
            if (((String)intervall).equals("yyyy")) {
                return Integer.valueOf(yearDiff);
            }
            if (((String)intervall).equals("m")) {
                // Within one year, the result is the difference of the zero-based month indexes.
                if (isSameYear) {
                    return Integer.valueOf(en.getMonth() - beg.getMonth());
                }
                // Across years the sign is kept as well. For example, Mar of year 120 to Jan of
                // year 121 gives 2 + 1440 - (0 + 1452) = -10, which becomes 10.
                int ret = beg.getMonth() + 12 * beg.getYear() - (en.getMonth() + 12 * en.getYear());
                return Integer.valueOf(-ret);
            }
            // month/3 gives quarter indexes 0 to 3. Going forward, November of one year to
            // February of the next gives 4*0 + (0 + 4 - 3) = 1. The reverse direction gives -1.
            if (((String)intervall).equals("q")) {
                if (isSameYear) {
                    return Integer.valueOf(en.getMonth() / 3 - beg.getMonth() / 3);
                } else if (yearDiff > 0) {
                    //future dates
                    return Integer.valueOf(4 * (yearDiff - 1) + (en.getMonth() / 3 + 4 - beg.getMonth() / 3));
                } else {
                    return Integer.valueOf(4 * (yearDiff + 1) - beg.getMonth() / 3 - (4 - en.getMonth() / 3));
                }
            }
        }
        // Reached for a non-String or an unknown interval name.
        throw new ArithmeticException("dateDiff: A String of the format 'ms', 's', 'n', 'h', 'd', 'w', 'ww', 'm', 'q', or 'yyyy' is required here: "
                + intervall);
    }

    final static Object dateDiff(Object param, Object begin, Object end) {
        return dateDiff(param, begin, end, null);
    }

    /**
     * Expects a 1-based month. Values outside 1 to 12 give 0.
     */
    final static int quar(int month) {
        if (month >= 1 && month <= 3) {
            return 1;
        }
        if (month >= 4 && month <= 6) {
            return 2;
        }
        if (month >= 7 && month <= 9) {
            return 3;
        }
        if (month >= 10 && month <= 12) {
            return 4;
        }
        return 0;
    }

    /**
     * Returns true if the args is comparison with a variable on the left -> x < 5
     *
     * @param e the evaluable description.
     * @return boolean
     */
    protected static boolean isVoidComparison(Evaluable e) {
        // True for any Operation whose left operand is an IVariable, whatever the operator.
        if (e instanceof Operation && ((Operation)e).getLeftOperand() instanceof IVariable) {
            return true;
        }
        return false;
    }
}
