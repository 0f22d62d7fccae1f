package com.inet.report.formula.ast;

import com.inet.lib.util.StringFunctions;
import com.inet.permissions.AccessDeniedException;
import com.inet.report.BaseUtils;
import com.inet.report.FormulaAbortException;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.formula.CalendarFactory;
import com.inet.report.formula.EvaluationContext;
import com.inet.report.formula.Expression;
import com.inet.report.formula.FormulaBase;
import com.inet.report.formula.FormulaContext;
import com.inet.report.formula.FormulaEvaluator2;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.SourceLocation;
import com.inet.report.formula.debug.DebugBreakException;
import com.inet.report.formula.debug.DebugSentinel;
import com.inet.report.formula.number.NumberArithmetic;
import com.inet.report.i18n.Msg;
import com.inet.report.i18n.ReportErrorCode;

import java.sql.Time;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;

/**
 * Predefined set of functions available in formulas.
 *
 */
public class FormulaFunctions extends FormulaBase {

    private FormulaContext context;

    public FormulaFunctions(FormulaContext context) {
        super(context);
        this.context = context;
    }

    /**
     * Creates a {@link ReportException} with {@link ReportErrorCode#SQLConversionFailed}.
     *
     * @return the generated {@link ReportException}.
     */
    static ReportException createConversionError() {
        return ReportExceptionFactory.createReportException(ReportErrorCode.SQLConversionFailed);
    }

    /**
     * Creates a {@link ReportException} with {@link ReportErrorCode#SQLConversionFailed} that contains a
     * {@link FormulaException} for the passed location.
     *
     * @param location the location for which the exception will be created.
     * @return the generated {@link ReportException}.
     */
    static ReportException createLocatedConversionError(SourceLocation location) {
        return new FormulaException(createConversionError(), location);
    }

    /**
     * Creates a {@link FormulaException} for the given expression based on the {@link ReportErrorCode} and array
     * of parameters.
     *
     * @param errorCode the error code of the error.
     * @param expression the {@link Expression} for which the exception will be created.
     * @param params the parameter properties for the {@link FormulaException}.
     * @return the generated {@link ReportException}.
     */
    static ReportException createFormulaError(ReportErrorCode errorCode, Expression expression, Object... params) {
        ReportException error = ReportExceptionFactory.createReportException(errorCode, params);
        if (expression instanceof ChildNode) {
            return new FormulaException(error, ((ChildNode)expression).getLocation());
        }
        return error;
    }

    /**
     * Creates a {@link FormulaException} for an expression based on the {@link ReportErrorCode}.
     *
     * @param errorCode the error code of the exception.
     * @param expression the expression the exception is related to.
     * @return the {@link FormulaException}
     */
    static ReportException createFormulaError(ReportErrorCode errorCode, Expression expression) {
        ReportException error = ReportExceptionFactory.createReportException(errorCode);
        if (expression instanceof ChildNode) {
            return new FormulaException(error, ((ChildNode)expression).getLocation());
        }
        return error;
    }

    /**
     * Returns the line suffix of an expression.
     *
     * @param location the location to use; if <code>null</code> the location of the expression is used.
     * @param expression the expression for which the line suffix will be generated.
     * @return the line suffix.
     */
    static String getLineSuffix(SourceLocation location, Expression expression) {
        // An explicit location wins over the expression's own location; the expression's location
        // is used only when none was passed.
        if (location == null && expression instanceof ChildNode) {
            location = ((ChildNode)expression).getLocation();
        }
        // No location from either source yields an empty suffix, so messages stay valid without a
        // line hint.
        if (location == null) {
            return "";
        }
        // Line indexes are zero-based, while the message shows one-based lines: index 4 becomes
        // "5".
        int line = location.getLineIndex() + 1;
        return Msg.getMsg("lineSuffix", Integer.toString(line));
    }

    /**
     * Returns the ordinal word of an integer number.
     *
     * @param number the number for which the ordinal word will be generated.
     * @param expectLeftAndRight true to return "left" and "right" instead of "first" and "second".
     * @return the ordinal word.
     */
    static String getOrdinalWord(int number, boolean expectLeftAndRight) {
        // Only 1 to 6 have words; any other number, including 0 and negatives, falls back to its
        // decimal digits.
        switch (number) {
            case 1:
                return expectLeftAndRight ? Msg.getMsg("left") : Msg.getMsg("first"); //$NON-NLS-1$
            case 2:
                return expectLeftAndRight ? Msg.getMsg("right") : Msg.getMsg("second"); //$NON-NLS-1$
            case 3:
                return Msg.getMsg("third"); //$NON-NLS-1$
            case 4:
                return Msg.getMsg("fourth"); //$NON-NLS-1$
            case 5:
                return Msg.getMsg("fifth"); //$NON-NLS-1$
            case 6:
                return Msg.getMsg("sixth"); //$NON-NLS-1$
        }
        return Integer.toString(number);
    }

    /**
     * Creates a {@link ReportException} describing that an argument has an unexpected type.
     *
     * @param argPos position of the argument that has an invalid type.
     * @param argTypes the allowed types for the specified argument.
     * @param argType the actual type of the argument.
     * @param location the location the exception refers to.
     * @param errorPosition the expression the error occurred in. Could be <code>null</code>.
     * @param messageKey the message key to get the message.
     * @return the generated {@link ReportException}.
     */
    static ReportException createArgumentTypeError(int argPos, int argTypes[], int argType, SourceLocation location, Expression errorPosition, MessageTemplate messageKey) {
        // Builds the list of allowed type names: three types give "A, B or C", two give "A or B",
        // one gives just "A".
        StringBuilder typeBuffer = new StringBuilder();
        for(int i=0; i<argTypes.length; i++) {
            // The comma goes only between middle entries; the last entry gets " or " instead, so
            // no comma sits before it.
            if(i!=argTypes.length-1 && i!=0) {
                typeBuffer.append(", ");
            }
            if(argTypes.length>1 && i==argTypes.length-1) {
                typeBuffer.append(" ").append(Msg.getMsg("or")).append(" ");
            }
            typeBuffer.append(FormulaEvaluator2.typeName(argTypes[i]));
        }
        String message = Msg.getMsg(messageKey.getPattern(), getOrdinalWord(argPos, false), typeBuffer.toString(), FormulaEvaluator2.typeName(argType), getLineSuffix(location, errorPosition));
        return createFormulaError(ReportErrorCode.TypeMissmatch, errorPosition, message);
    }

    /**
     * Creates a {@link ReportException} describing that a formula or parameter result has an unexpected type.
     *
     * @param type the expected type.
     * @param varName the variable name.
     * @param t the {@link Expression} the error occurred in. Could be <code>null</code>.
     * @return The {@link ReportException}.
     */
    static ReportException createVariableTypeError(int type, Object varName, Expression t) {
        String message = Msg.getMsg("TypeMissmatchVariable", varName, FormulaEvaluator2.typeName(type)); //$NON-NLS-1$
        return createFormulaError(ReportErrorCode.TypeMissmatch, t, message);
    }

    static String toStringOrNull(Object obj) {
        if (obj == null) {
            return null;
        } else {
            return obj.toString();
        }
    }

    final Integer getYear(Object obj) {
        return getDatePart(obj, Calendar.YEAR);
    }

    final Integer getMonth(Object obj) {
        return getDatePart(obj, Calendar.MONTH);
    }

    final Integer getDay(Object obj) {
        return getDatePart(obj, Calendar.DAY_OF_MONTH);
    }

    private Integer getDatePart(Object obj, int field) {
        if (obj == null) {
            return null;
        }
        // A Time has no date part, so day, month and year are reported as 0 rather than read from
        // its epoch date.
        if (obj instanceof Time) {
            return 0;
        }
        Calendar calendar = CalendarFactory.getCalendar(context.getSecondaryLocale());
        if (obj instanceof Date) {
            calendar.setTime((Date)obj);
            // Calendar months run from 0, so 1 is added to give January as 1 and December as 12.
            return calendar.get(field) + (field == Calendar.MONTH ? 1 : 0);
        }
        // Values that are not dates are converted first; any failure, including an Error, becomes
        // an ArithmeticException naming the value.
        try {
            calendar.setTime(toDate(obj));
            return calendar.get(field) + (field == Calendar.MONTH ? 1 : 0);
        } catch (Throwable e) {
            throw new ArithmeticException("A date is required here to get the day, month or year: " + obj);
        }
    }

    final Integer getHour(Object obj) {
        return getTimePart(obj, Calendar.HOUR_OF_DAY);
    }

    final Integer getMinute(Object obj) {
        return getTimePart(obj, Calendar.MINUTE);
    }

    final Integer getSecond(Object obj) {
        return getTimePart(obj, Calendar.SECOND);
    }

    private Integer getTimePart(Object obj, int field) {
        if (obj == null) {
            return null;
        }
        // A java.sql.Date carries no time of day, so hour, minute, second and millisecond are
        // reported as 0.
        if (obj instanceof java.sql.Date) {
            return 0;
        }
        Calendar calendar = CalendarFactory.getCalendar(context.getSecondaryLocale());
        if (obj instanceof Date) {
            calendar.setTime((Date)obj);
            return calendar.get(field);
        }
        try {
            calendar.setTime(toDate(obj));
            return calendar.get(field);
        } catch (Throwable e) {
            throw new ArithmeticException("A time is required here to get second, minute or hour: " + obj);
        }
    }

    final Integer getDatePartByName(String name, Date date, Number firstWeekDay, Number firstWeekOfYear) {
        if (date == null) {
            return null;
        }
        // Part names match regardless of case, so "YYYY" and "yyyy" both give the year.
        String nameLC = name.toLowerCase();
        if (nameLC.equals("yyyy")) { //$NON-NLS-1$
            return getYear(date);
        } else if (nameLC.equals("m")) { //$NON-NLS-1$
            return getMonth(date);
        } else if (nameLC.equals("d")) { //$NON-NLS-1$
            return getDay(date);
        } else if (nameLC.equals("h")) { //$NON-NLS-1$
            return getHour(date);
        } else if (nameLC.equals("n")) { //$NON-NLS-1$
            return getMinute(date);
        } else if (nameLC.equals("s")) { //$NON-NLS-1$
            return getSecond(date);
        }	else if(nameLC.equals("ms")) { //$NON-NLS-1$
        	return getTimePart(date, Calendar.MILLISECOND);
        } else if (nameLC.equals("w")) { //$NON-NLS-1$
            return FunctionNode.getWeekday(date, firstWeekDay);
        }	else if(nameLC.equals("q")){ //$NON-NLS-1$
        	// The month from getMonth is already one-based, which is what getQuarter expects.
        	return getQuarter(getMonth(date));
        } else {
            // Only "ww" and "y" reach this calendar; any other unknown name falls through and
            // returns null.
            Calendar calendar = Calendar.getInstance(context.getSecondaryLocale());
            calendar.setTime(date);
            // Clearing the time fields leaves week and day-of-year results based only on the date.
            calendar.clear(Calendar.HOUR);
            calendar.clear(Calendar.HOUR_OF_DAY);
            calendar.clear(Calendar.MINUTE);
            calendar.clear(Calendar.SECOND);
            // firstWeekDay is passed straight to the Calendar, so it must use Calendar day
            // numbers, where Sunday is 1.
            if(firstWeekDay!=null)
        	calendar.setFirstDayOfWeek(firstWeekDay.intValue());
            if(firstWeekOfYear!=null) {
        	// 1-week of Jan. 1, 2-first four-day week, 3-first full week, any other value keeps the calendar default.
        	switch(firstWeekOfYear.intValue()) {
        	case 1:
        	    calendar.setMinimalDaysInFirstWeek(1);
        	    break;
        	case 2:
        	    calendar.setMinimalDaysInFirstWeek(4);
        	    break;
        	case 3:
        	    calendar.setMinimalDaysInFirstWeek(7);
        	    break;
        	}
            }
            if (nameLC.equals("ww")) { //$NON-NLS-1$
                return calendar.get(Calendar.WEEK_OF_YEAR);
            } else if (nameLC.equals("y")) { //$NON-NLS-1$
                return calendar.get(Calendar.DAY_OF_YEAR);
            }
        }
        return null;
    }

    final Object getDatePartByName(String name, Date date, Number firstWeekDay) {
        return getDatePartByName(name, date, firstWeekDay, null);
    }

    final Object getDatePartByName(String name, Date date) {
        return getDatePartByName(name, date, null);
    }

    String formatValue(Object value, Object part1, Object part2) {
        // A String pattern followed by a Number count is taken as pattern plus decimals; any other
        // mix goes through the options form.
        if ((part1 != null && part1 instanceof String) && (part2 != null && part2 instanceof Number)) {
            return formatValueWithPattern(value, part1, part2, null, null);
        }
        return formatValueWithOptions(value, part1, part2, null);
    }

    String formatValueWithOptions(Object value, Object part1, Object part2, Object part3) {
        if (value == null) {
            return null;
        }

        // With a pattern, a count and a separator, the call is taken as pattern, decimals and
        // grouping separator; otherwise the arguments shift right and the pattern is left empty.
        if ((part1 instanceof String) && (part2 instanceof Number) && (part3 instanceof String)) {
            return formatValueWithPattern(value, part1, part2, part3, null);
        }

        return formatValueWithPattern(value, null, part1, part2, part3);
    }

    private String normalizeNumberPattern(final String pattern) {
        // A null or bare "#" pattern is returned as "#" unchanged.
        if (pattern == null || pattern.equals("#")) {
            return "#";
        }

        // Keeps only '#', '0', ',' and '.'. The first '.' is kept, later ones are dropped. A ','
        // is dropped after another ',' and after the '.'. Example: "#,,##0.00.0x" becomes
        // "#,##0.000".
        boolean lastElementDelimeter = false;
        boolean delimeter = false;
        final StringBuilder builder = new StringBuilder(pattern.length());
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            switch (c) {
                case ',':
                    if (!lastElementDelimeter && !delimeter) {
                        builder.append(c);
                        lastElementDelimeter = true;
                    }
                break;
                case '.':
                    if (!delimeter) {
                        builder.append(c);
                        delimeter = true;
                    }
                break;
                case '#':
                case '0':
                    builder.append(c);
                    lastElementDelimeter = false;
                break;
                default:
            break;
            }
        }
        return builder.toString();
    }

    String formatValueWithPattern(Object value, Object part1, Object part2, Object part3, Object part4) {
        if (value == null) {
            return null;
        }

        String cur = null;
        if (NumberArithmetic.isNumeric(value)) {
            // Numeric values with any formatting argument get the currency symbol appended later;
            // with no arguments the locale currency format is used as it is.
            if ((part1 instanceof String) || (part2 instanceof Number) || (part3 instanceof String) || (part4 instanceof String)) {
                cur = context.getCurrency().getSymbol(context.getPrimaryLocale());
            } else {
                return CalendarFactory.getCurrencyFormat(context.getPrimaryLocale(), context.getCurrency()).format(value);
            }
        }

        if (value instanceof Number) {
            NumberFormat fac = CalendarFactory.getNumberFormat(context.getPrimaryLocale());
            // The shared locale format is cloned, because separators and patterns are changed
            // below.
            NumberFormat clone = (NumberFormat)fac.clone();

            int pNum = -1;
            // pNum is -1 when no decimal count is given, which means the precision is left as the
            // pattern or locale sets it.
            if ((part2 != null) && (part2 instanceof Number)) {
                pNum = ((Number)part2).intValue();
            }

            DecimalFormatSymbols syms = null;
            if (part3 instanceof String) {
                char[] chars = ((String)part3).toCharArray();
                // Only the first character of the separator string is used; an empty string keeps
                // the locale separator.
                if (chars.length != 0) {
                    syms = new DecimalFormatSymbols(context.getSecondaryLocale());
                    syms.setGroupingSeparator(chars[0]);
                    ((DecimalFormat)clone).setDecimalFormatSymbols(syms);
                }
            }

            if (part4 instanceof String) {
                char[] chars = ((String)part4).toCharArray();
                if (chars.length != 0) {
                    if (syms == null) {
                        syms = new DecimalFormatSymbols(context.getSecondaryLocale());
                    }
                    syms.setDecimalSeparator(chars[0]);
                    ((DecimalFormat)clone).setDecimalFormatSymbols(syms);
                }
            }

            if (part1 instanceof String) {
                String init = normalizeNumberPattern(part1.toString());
                String initOrigin = init;
                int precision = 0;
                boolean comma = false;
                boolean point = false;

                if (init.indexOf('.') >= 0) {
                    point = true;
                    // Precision is the number of pattern characters after the '.': "#,##0.000"
                    // gives 3; a smaller pNum of 1 cuts the pattern to "#,##0.0".
                    precision = init.length() - init.indexOf('.') - 1;
                    if (pNum >= 0) {
                        if (pNum < precision) {
                            init = init.substring(0, init.indexOf('.') + pNum + 1);
                        }
                    }
                }

                String astr = ""; //$NON-NLS-1$
                if (init.indexOf(',') >= 0) {
                    comma = true;
                    clone.setGroupingUsed(true);
                }
                if (pNum >= 0) {
                    if (precision < pNum) {
                        ((DecimalFormat)clone).setMaximumFractionDigits(precision);
                    } else {
                        ((DecimalFormat)clone).setMaximumFractionDigits(pNum);
                    }
                }

                ((DecimalFormat)clone).applyPattern(init);
                try {
                    astr = clone.format(value);
                } catch (Exception e) {
                    BaseUtils.printStackTrace(e);
                    // If formatting fails, the raw value is returned, with the currency symbol
                    // after it when one applies.
                    return cur != null ? value.toString() + " " + cur : value.toString();
                }

                // From here the output is laid out against the pattern's original positions, so
                // the pattern's '.' and ',' are first turned into the separators actually used.
                String decimalSeparator = "."; //$NON-NLS-1$
                if (point) {
                    if (part4 instanceof String) {
                        decimalSeparator = (String)part4;
                    } else {
                        decimalSeparator = Character.toString(((DecimalFormat)fac).getDecimalFormatSymbols().getDecimalSeparator());
                    }
                    if (!decimalSeparator.equals(".")) { //$NON-NLS-1$
                        initOrigin = initOrigin.replaceAll("\\.", Matcher.quoteReplacement(decimalSeparator)); //$NON-NLS-1$
                    }
                }
                if (comma) {
                    if (part3 instanceof String) {
                        String delimeter = ((String)part3);
                        if (!delimeter.equals(",")) { //$NON-NLS-1$
                            initOrigin = initOrigin.replaceAll(",", Matcher.quoteReplacement(delimeter)); //$NON-NLS-1$
                        }
                    }
                }

                // Both strings are aligned on the decimal separator: the pattern column at index1
                // meets the formatted text at index2, and the width covers the longer part on each
                // side.
                int index1 = (point ? initOrigin.indexOf(decimalSeparator) : initOrigin.length());
                int index2 = (point && astr.lastIndexOf(decimalSeparator) >= 0 ? astr.lastIndexOf(decimalSeparator) : astr.length());
                int firstBefore = Math.max(index2, index1);
                // Example: the pattern "000.00" and the text "5.5" align on the '.'; index1 is 3
                // and index2 is 1, so firstBefore is 3 and valLen is 3 + max(2, 3) = 6.
                int valLen = firstBefore + Math.max(astr.length() - index2, initOrigin.length() - index1);
                StringBuilder strBuffer = new StringBuilder(valLen);

                int diff1 = firstBefore - index1;
                int diff2 = firstBefore - index2;
                for (int itt1 = 0; itt1 < valLen; itt1++) {
                    char c1 = ' ';
                    // Positions outside the formatted text read as blank. Blanks meeting a '0' in
                    // the pattern become '0'; all other blanks stay as spaces, so the result is
                    // padded on the left.
                    if (itt1 >= diff2) {
                        if (itt1 - diff2 < astr.length()) {
                            c1 = astr.charAt(itt1 - diff2);
                        }
                    }
                    char c2 = '#';
                    // Positions to the left of where the pattern starts act like '#'.
                    if (itt1 >= diff1) {
                        c2 = initOrigin.charAt(itt1 - diff1);
                    }
                    switch (c2) {
                        case '0':
                            if (c1 == ' ') {
                                strBuffer.append('0');
                            } else {
                                strBuffer.append(c1);
                            }
                        break;

                        case '.':
                        case ',':
                        case '#':
                        default:
                            strBuffer.append(c1);
                        break;
                    }
                }
                String result = strBuffer.toString();
                if (cur != null) {
                    result = result + " " + cur; //$NON-NLS-1$
                }
                return result;
            } else {
                // default
                if (pNum >= 0) {
                    clone.setMinimumFractionDigits(pNum);
                    clone.setMaximumFractionDigits(pNum);
                }

                // Custom separators turn on grouping in threes; without them the default path
                // turns grouping off.
                if (syms != null) {
                    ((DecimalFormat)clone).setDecimalFormatSymbols(syms);
                    ((DecimalFormat)clone).setGroupingSize(3);
                    clone.setGroupingUsed(true);
                } else {
                    clone.setGroupingUsed(false);
                }
                try {
                    String result = clone.format(value);
                    if (cur != null) {
                        result = result + " " + cur; //$NON-NLS-1$
                    }
                    return result;
                } catch (Exception e) {
                    BaseUtils.printStackTrace(e);
                }
            }
        } else if (value instanceof Date) {
            // For dates the pattern is the second argument, and 't' is turned into 'a' so that it
            // prints the AM/PM marker.
            if (part2 instanceof String) {
                DateFormatSymbols syms = new DateFormatSymbols(context.getPrimaryLocale());
                // The third and fourth arguments replace the AM and PM texts; a PM text alone is
                // ignored.
                if (part3 instanceof String) {
                    String[] strings = syms.getAmPmStrings();
                    strings[0] = (String)part3;
                    if (part4 instanceof String) {
                        strings[1] = (String)part4;
                    }
                    syms.setAmPmStrings(strings);
                }
                String p2 = part2.toString();
                p2 = p2.replace('t', 'a');
                return new SimpleDateFormat(p2, syms).format((Date)value);
            } else {
                return valueToString(value, false);
            }
        }

        // Any value that is neither a number nor a date is returned as its toString, with no
        // currency symbol added.
        return value.toString();
    }

    Boolean matchesAny(String value, Object[] f) {
        for (int i = 0; i < f.length; i++) {
            if (matchesLike(value, f[i])) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    Boolean matchesLike(Object val, Object f) {
        if (val == null || f == null) {
            return Boolean.FALSE;
        }

        // The match ignores case because both sides are upper-cased before likeCaseSensitive is
        // called; an array pattern matches when any of its elements matches.
        String value = valueToString(val, false).toUpperCase();
        if (f instanceof Object[]) {
            return matchesAny(value, (Object[])f);
        }

        return StringFunctions.likeCaseSensitive(value, valueToString(f, false).toUpperCase());
    }

    /**
     * Converts a {@link Exception} into a {@link FormulaException} with the respective {@link Expression} if
     * possible.
     *
     * @param exception the exception to convert.
     * @param t the {@link Expression} for which the exception occurred.
     * @return the converted {@link FormulaException}.
     */
    static ReportException toFormulaError(Exception exception, Expression t) {
        // A FormulaException is returned as it is, so its location is kept rather than wrapped
        // again.
        if (exception instanceof FormulaException) {
            return (FormulaException)exception;
        } else {
            return FormulaBase.createError(ReportErrorCode.FormulaError, exception, t);
        }
    }

    /**
     * Gets the default value for a certain type.
     *
     * @param valueType the type the default value will be get for
     * @param location optional location the error refers to
     * @param typeSafe false if the default value is not type safe; this is logged in debug mode.
     * @param evalContext the EvaluationContext
     * @return the default value
     */
    @SuppressWarnings("unused")
    static Object getDefaultValue(int valueType, SourceLocation location, boolean typeSafe, EvaluationContext evalContext) throws FormulaException {
        // Value types 6 and 7 default to 0, type 8 to false and type 11 to the empty string. Every
        // other type gets the shared DEFAULT_VALUE marker.
        switch(valueType) {
            case 6:
            case 7:
                return 0;
            case 8:
                return false;
            case 11:
                return "";
        }
        if (!typeSafe) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("Using non-typesafe default value in formula " + ((evalContext != null && evalContext.getVariable() != null) ? evalContext.getVariable().getName() : "UNKNOWN"));
            }
        }
        return ChildNode.DEFAULT_VALUE;
    }

    /**
     * Checks the result of an evaluation against null / uses the default value for a certain type, if null will be
     * ignored.
     *
     * @param result the result of the evaluation
     * @param valueType the type the default value will be used for, if required
     * @param evalContext the corresponding eval context
     * @return the Object itself or the default value
     */
    @SuppressWarnings("unused")
    static Object applyNullBehavior(Object result, int valueType, EvaluationContext evalContext) throws ReportException {
        // null behavior 0 passes null values through unchanged
        if (evalContext.getNullBehavior() != 0 && result == null) {
            return getDefaultValue(valueType, null, true, evalContext);
        }

        return result;
    }

    /**
     * Receives the optional error position from an expression for a given position
     *
     * @param expr the expression to take the error position from
     * @param location the fallback error position, if the expression is null or does not has a possible error position.
     * @return the new or the old error position
     */
    static SourceLocation getErrorPosition(Expression expr, SourceLocation location) {
        if (expr != null && (expr instanceof ChildNode)) {
            return ((ChildNode)expr).getLocation();
        }
        return location;
    }

    /**
     * Expression#eval(EvaluationContext) of the given {@link Expression} is executed with the enabling of null handling
     * (as long as enabled in the evaluation context) (not applied if the expression is of type {@link NullableNode})
     *
     * @param copy
     *            the {@link Expression} to evaluate
     * @param location
     *            the optional error position
     * @param valueType
     *            the type the default value will be used for, if required
     * @param evalContext
     *            the corresponding eval context
     * @return the result of the evaluation, or when enabled (in the evaluation context) and null, the default value
     *         according to the given type, or throws a {@link FormulaException} with {@link ReportErrorCode#NullValueOccurred}.
     * @throws ReportException if the evaluation fails
     */
    public static Object evaluateSafely(Expression copy, SourceLocation location, int valueType, EvaluationContext evalContext) throws ReportException {
        try {
            boolean guiButtonExec = false;
            // In debug mode the debugger may supply the result; a non-null result is returned, and
            // NULL_VALUE stands for a real null.
            if (evalContext.isDebug()) {
                if (copy instanceof ChildNode) {
                    SourceLocation l = ((ChildNode)copy).getLocation();
                    if (l != null) {
                        location = l;
                    }
                    // Function 1222 suspends debugging while it runs; the finally block turns
                    // debugging back on even when it throws.
                    if (copy instanceof FunctionNode && ((FunctionNode)copy).getFunctionId() == 1222) {
                        guiButtonExec = true;
                        evalContext.setDebugSuspended(true);
                    }
                }
                Object debugResult = evalContext.debugEval(copy, location, valueType, evalContext);
                if (debugResult != null) {
                    if (debugResult == DebugSentinel.NULL_VALUE) {
                        return null;
                    }
                    return debugResult;
                }
            }
            try {
                // null behavior: 0 = as is, 1 = use default value, 2 = throw an error
                if (evalContext.getNullBehavior() != 0) {
                    if (copy == null) {
                        return getDefaultValue(valueType, location, true, evalContext);
                    } else {
                        Object result = copy.eval(evalContext);
                        // NullableNode results may be null on purpose, so null behavior is not
                        // applied to them.
                        if ((result == null) && !(copy instanceof NullableNode)) {
                            if (evalContext.getNullBehavior() == 1) {
                                if (valueType == Integer.MIN_VALUE) {
                                    // auto-detect value type if not specified by call
                                    valueType = copy.getValueType(evalContext);
                                }
                                boolean typeSafe = true;
                                if (copy instanceof ConstantNode && ((ConstantNode)copy).getConstantKind() == 2400) {
                                    // this constant kind gets a non-typesafe default value
                                    typeSafe = false;
                                }
                                return getDefaultValue(valueType, getErrorPosition(copy, location), typeSafe, evalContext);
                            } else if (evalContext.getNullBehavior() == 2) {
                                throw ErrorFactory.create(ReportErrorCode.NullValueOccurred, getErrorPosition(copy, location));
                            }
                        }
                        return result;
                    }
                }
                // Null behavior 0 evaluates with no null handling, and a missing expression gives
                // null.
                return copy != null ? copy.eval(evalContext) : null;
            } finally {
                if (guiButtonExec) {
                    evalContext.setDebugSuspended(false);
                }
            }
        } catch (ReportException | Error | RuntimeException e) {
            // An ErrorFactory failure inside function 1222 counts as TRUE instead of being passed
            // on.
            if (e instanceof ErrorFactory && (copy instanceof FunctionNode) && ((FunctionNode)copy).getFunctionId() == 1222) {
                return Boolean.TRUE;
            }
            if (evalContext.isDebug() && e.getClass() != DebugBreakException.class) {
                if (copy instanceof ChildNode) {
                    SourceLocation l = ((ChildNode)copy).getLocation();
                    if (l != null) {
                        location = l;
                    }
                }
                // Aborts, and errors when break-on-error is set, pass through before debugError so
                // the debugger doesn't report them.
                if (evalContext.isBreakOnError() && e instanceof ErrorFactory) {
                    throw e;
                }
                if (e instanceof FormulaAbortException) {
                    throw e;
                }
                evalContext.debugError(copy, location, valueType, evalContext, e);
            }
            if (e instanceof FormulaAbortException) {
                throw e;
            } else if (e instanceof DebugBreakException) {
                throw e;
            } else if (!(e instanceof ReportException) && !(e instanceof AccessDeniedException)) {
                throw FormulaBase.createError(ReportErrorCode.FormulaError, e, copy, StringFunctions.getUserFriendlyErrorMessage(e));
            }
            throw e;
        }
    }

    static final Number dateDiff(Object intervalObj, Object dObj1, Object dObj2, Object firstWeekDay) {
        if (dObj1 == null || dObj2 == null) {
            return null;
        }
        if (!(dObj1 instanceof Date && dObj2 instanceof Date)) {
            throw new ArithmeticException("dateDiff: A datetime is required here: " + dObj1 + " " + dObj2);
        }
        if (intervalObj instanceof String) {
            Date d1 = (Date)dObj1;
            Date d2 = (Date)dObj2;

            // For two Time values only the time of day counts; rebuilding them drops any date part
            // they carry.
            if (d1 instanceof Time && d2 instanceof Time) {
                d1 = new Time(d1.getHours(), d1.getMinutes(), d1.getSeconds());
                d2 = new Time(d2.getHours(), d2.getMinutes(), d2.getSeconds());
            }
            long time1 = d1.getTime();
            // Subtracting the timezone offset moves both instants to local wall-clock time, so
            // unit boundaries fall at local midnight and on local hours.
            time1 -= (60 * 1000 * d1.getTimezoneOffset());
            long time2 = d2.getTime();
            time2 -= (60 * 1000 * d2.getTimezoneOffset());
            long diff = time2 - time1;
            long l = 0;

            if (intervalObj.equals("ms")) {
                return diff;
            }
            // Each unit counts the boundaries crossed, not the elapsed time: 10:59:59.900 to
            // 11:00:00.100 is 0 in whole seconds elapsed but 1 with "s".
            l = time2 / 1000 - time1 / 1000;

            if (intervalObj.equals("s")) {
                return l;
            }
            l = time2 / 60000 - time1 / 60000;

            if (intervalObj.equals("n")) {
                return l;
            }
            l = time2 / (1000 * 60 * 60) - time1 / (1000 * 60 * 60);

            if (intervalObj.equals("h")) {
                return (int)l;
            }

            // Day-based intervals and longer ones are refused when either value is a Time.
            if (d1 instanceof Time || d2 instanceof Time) {
                throw new IllegalArgumentException("dateDiff: cannot use interval '" + intervalObj
                        + "' for time values, only 'ms', 's', 'n' and 'h' are allowed in that case");
            }

            l = time2 / (1000 * 60 * 60 * 24) - time1 / (1000 * 60 * 60 * 24);

            if (intervalObj.equals("d")) {
                return (int)l;
            }

            long days = l;
            // "w" counts whole 7-day spans and truncates toward zero: 13 days gives 1.
            l = l / 7;

            if (intervalObj.equals("w")) {
                return (int)l;
            }

            // "ww" counts how many times the week-start day is crossed. firstWeekDay runs from 1
            // to 7, and any value outside that range falls back to Sunday.
            if (intervalObj.equals("ww")) {
                int firstDay = 0;
                if (firstWeekDay instanceof Number) {
                    firstDay = ((Number)firstWeekDay).intValue() - 1;
                    if (firstDay < 0 || firstDay > 6) {
                        firstDay = 0;
                    }
                }
                int t2;
                int t1;
                int dir;
                if (time1 <= time2) {
                    t1 = d2.getDay();
                    t2 = d1.getDay();
                    dir = 1;
                } else {
                    t1 = d1.getDay();
                    t2 = d2.getDay();
                    dir = -1;
                }
                // Both dates are swapped into ascending order, and dir restores the sign.
                t1 = (t1 + 1) % 7;
                boolean wrap = t2 > t1 || (days != 0 && t2 == t1); // if at least one week difference or on earlier day of week, then t2 is earlier than t1
                if ((wrap && firstDay > t2) || (wrap && firstDay < t1) || (!wrap && t2 < firstDay && firstDay < t1)) {
                    // if t2 is earlier than t1, then firstDay must be later in the week than t2 or earlier than t1 for acceptance
                    // if t2 is later than t1, then firstDay must be later in the week than t2 and earlier than t1 for acceptance
                    l += dir;
                }
                return (int)l;
            }

            int year1 = d1.getYear() + 1900;
            int year2 = d2.getYear() + 1900;
            boolean sameYear = (year2 - year1 == 0);
            int quarters = 0;
            if (intervalObj.equals("yyyy")) {
                return year2 - year1;
            } else if (intervalObj.equals("m")) {
                if (sameYear) {
                    return d2.getMonth() - d1.getMonth();
                } else {
                    // For "m" across years the sign is kept, as for a span within one year.
                    l = d1.getMonth() + 12 * d1.getYear() - (d2.getMonth() + 12 * d2.getYear());
                    return (int)-l;
                }
            } else if (intervalObj.equals("q")) {
                if (sameYear) {
                    quarters = d2.getMonth() / 3 - d1.getMonth() / 3;
                } else {
                    if (year2 - year1 > 0) {
                        // Example: from November 2020 (quarter index 3) to February 2022 (index 0)
                        // gives 4*(2-1) + (0 + 4 - 3) = 5.
                        quarters = 4 * (year2 - year1 - 1) + ((d2.getMonth() / 3) + 4 - (d1.getMonth() / 3));
                    } else {
                        quarters = 4 * (year2 - year1 + 1) - (4 - (d2.getMonth() / 3)) - (d1.getMonth() / 3);
                    }
                }
                return quarters;
            }
        }
        throw new ArithmeticException("dateDiff: A String of the format 'ms', 's', 'n', 'h', 'd', 'w', 'ww', 'm', 'q', or 'yyyy' is required here: " + intervalObj);
    }

    static final Object dateDiffOf(Object intervalObj, Object dObj1, Object dObj2) {
        return dateDiff(intervalObj, dObj1, dObj2, null);
    }

    /**
     * Expects a one-based month and returns 0 for anything outside 1 to 12.
     */
    static final int getQuarter(int month) {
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
        // Error
        return 0;
    }

    /**
     * Returns true if the formula expression is a null marker, i.e. an operator expression whose left operand is
     * an {@link Assignable}.
     *
     * @param expr The expression that is to be tested.
     * @return true if the formula expression is a null marker, false otherwise.
     */
    protected static boolean isNullMarker(Expression expr) {
    	// Any operator expression whose left operand is an Assignable counts, whatever its
    	// operator.
    	if ((expr instanceof OperatorExpression) && (((OperatorExpression)expr).getLeftOperand() instanceof Assignable)) {
    		return true;
    	}
    	return false;
    }
}
