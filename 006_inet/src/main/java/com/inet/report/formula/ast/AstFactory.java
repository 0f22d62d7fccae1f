/*
 * Provides the helpers that formula syntax-tree nodes use while they evaluate. It builds localized
 * type-mismatch and formula errors that carry source positions, and it pulls date and time parts
 * out of values. It also computes date differences, formats numbers and dates with optional
 * patterns and separators, and does case-insensitive LIKE matching. Instance methods read the
 * locale, number locale and currency from the FormulaContext passed to the constructor, while the
 * static helpers use only their arguments and the EvalContext. evaluateWithDebug is the central
 * path: a debugger may answer first, then the node is evaluated, null results are handled by the
 * context's null behavior, and thrown errors are filtered or wrapped.
 */
package com.inet.report.formula.ast;

import com.inet.lib.util.StringFunctions;
import com.inet.permissions.AccessDeniedException;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.TotalPageCountException;
import com.inet.report.formula.EvalContext;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormatCache;
import com.inet.report.formula.FormulaContext;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaValueHelper;
import com.inet.report.formula.SourcePosition;
import com.inet.report.formula.debug.FormulaStopException;
import com.inet.report.formula.debug.IFormulaDebugger;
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

public class AstFactory extends FormulaValueHelper
{

    /**
     * Source of the locale, number locale and currency used by the date-part and formatting
     * methods.
     */
    private FormulaContext context;

    /**
     * The same context is passed to the helper superclass and kept here for the lookups made in
     * this class.
     */
    public AstFactory(FormulaContext context)
    {
        super(context);
        this.context = context;
    }

    static ReportException createSqlConversionError()
    {
        return ReportExceptionFactory.createReportException(ReportErrorCode.SQLConversionFailed);
    }

    /**
     * Wraps the SQL conversion failure so it reports where in the formula the conversion happened.
     */
    static ReportException createConversionFailure(SourcePosition position)
    {
        return new FormulaException(createSqlConversionError(), position);
    }

    /**
     * Only nodes that are PositionedNode carry a position, so any other evaluable gets the bare
     * ReportException without location information.
     */
    static ReportException createFormulaException(ReportErrorCode code, Evaluable evaluable, Object... args)
    {
        ReportException exception = ReportExceptionFactory.createReportException(code, args);
        if (evaluable instanceof PositionedNode)
        {
            return new FormulaException(exception, ((PositionedNode)evaluable).getPosition());
        }
        return exception;
    }

    /**
     * Same wrapping rule as createFormulaException, for error codes whose message takes no
     * arguments.
     */
    static ReportException createFormulaExceptionWithoutArgs(ReportErrorCode code, Evaluable evaluable)
    {
        ReportException exception = ReportExceptionFactory.createReportException(code);
        if (evaluable instanceof PositionedNode)
        {
            return new FormulaException(exception, ((PositionedNode)evaluable).getPosition());
        }
        return exception;
    }

    /**
     * An explicit position wins; the evaluable's own position is used only as a fallback. With
     * neither available the suffix is empty, so messages simply end without a line reference.
     */
    static String lineSuffix(SourcePosition position, Evaluable evaluable)
    {
        if (position == null && evaluable instanceof PositionedNode)
        {
            position = ((PositionedNode)evaluable).getPosition();
        }
        if (position == null)
        {
            return "";
        }
        int line = position.getLine() + 1;
        return Msg.getMsg("lineSuffix", Integer.toString(line));
    }

    /**
     * Indexes 1 and 2 read as left and right when sideNames is set (operands of an operator),
     * otherwise as first and second. Indexes 3 to 6 always use ordinal words, and any other index,
     * including 0, falls back to its digits.
     */
    static String ordinalName(int index, boolean sideNames)
    {
        switch (index)
        {
            case 1:
                return sideNames ? Msg.getMsg("left") : Msg.getMsg("first");
            case 2:
                return sideNames ? Msg.getMsg("right") : Msg.getMsg("second");
            case 3:
                return Msg.getMsg("third");
            case 4:
                return Msg.getMsg("fourth");
            case 5:
                return Msg.getMsg("fifth");
            case 6:
                return Msg.getMsg("sixth");
            default:
                return Integer.toString(index);
        }
    }

    /**
     * argIndex is one-based and is turned into an ordinal word; the expected type names are joined
     * into a readable list before the localized message key from kind is filled in.
     */
    static ReportException typeMismatchError(int argIndex, int[] expectedTypes, int actualType, SourcePosition position,
                                           Evaluable evaluable, TypeMismatchKind kind)
    {
        StringBuilder builder = new StringBuilder();
        // Joins the names as a list: three types A, B, C give "A, B or C", two give "A or B", and
        // one gives just "A". The comma is skipped for the first and last entries, and the
        // localized "or" goes before the last entry.
        for (int k = 0; k < expectedTypes.length; k++)
        {
            if (k != expectedTypes.length - 1 && k != 0)
            {
                builder.append(", ");
            }
            if (expectedTypes.length > 1 && k == expectedTypes.length - 1)
            {
                builder.append(" ").append(Msg.getMsg("or")).append(" ");
            }
            builder.append(com.inet.report.formula.FormulaEvaluator.getValueTypeString(expectedTypes[k]));
        }
        String msg = Msg.getMsg(kind.getMessageKey(), ordinalName(argIndex, false), builder.toString(),
            com.inet.report.formula.FormulaEvaluator.getValueTypeString(actualType), lineSuffix(position, evaluable));
        return createFormulaException(ReportErrorCode.TypeMissmatch, evaluable, new Object[] {
            msg
        });
    }

    /**
     * Reports that a variable's stored value does not match its declared type, naming the value
     * and the type code's display name.
     */
    static ReportException typeMismatchVariableError(int type, Object value, Evaluable evaluable)
    {
        String msg = Msg.getMsg("TypeMissmatchVariable", value, com.inet.report.formula.FormulaEvaluator.getValueTypeString(type));
        return createFormulaException(ReportErrorCode.TypeMissmatch, evaluable, new Object[] {
            msg
        });
    }

    static String toStringOrNull(Object value)
    {
        if (value == null)
        {
            return null;
        }
        return value.toString();
    }

    /**
     * The three date getters pass Calendar.YEAR, Calendar.MONTH and Calendar.DAY_OF_MONTH as the
     * field numbers.
     */
    final Integer getYear(Object value)
    {
        return extractDatePart(value, 1);
    }

    final Integer getMonth(Object value)
    {
        return extractDatePart(value, 2);
    }

    final Integer getDay(Object value)
    {
        return extractDatePart(value, 5);
    }

    /**
     * A null input yields null rather than an error, so missing dates pass through formulas
     * unchanged.
     */
    private Integer extractDatePart(Object value, int field)
    {
        if (value == null)
        {
            return null;
        }
        // A java.sql.Time has no meaningful date part, so year, month and day all read as 0 for
        // it.
        if (value instanceof Time)
        {
            return 0;
        }
        // Uses the calendar that FormatCache supplies for the number locale rather than a fresh
        // instance on each call.
        Calendar calendar = FormatCache.getCalendar(context.getNumberLocale());
        if (value instanceof Date)
        {
            calendar.setTime((Date)value);
            // Calendar months are zero-based, so one is added only for MONTH; a March date gives 2
            // + 1 = 3.
            return calendar.get(field) + (field == Calendar.MONTH ? 1 : 0);
        }
        // Other values are first converted through toDate; any failure, including an Error, is
        // reported as an ArithmeticException that names the value.
        try
        {
            calendar.setTime(toDate(value));
            return calendar.get(field) + (field == Calendar.MONTH ? 1 : 0);
        }
        catch (Throwable ex)
        {
            throw new ArithmeticException("A date is required here to get the day, month or year: " + value);
        }
    }

    /**
     * The three time getters pass Calendar.HOUR_OF_DAY, Calendar.MINUTE and Calendar.SECOND, so
     * hours range from 0 to 23.
     */
    final Integer getHour(Object value)
    {
        return extractTimePart(value, 11);
    }

    final Integer getMinute(Object value)
    {
        return extractTimePart(value, 12);
    }

    final Integer getSecond(Object value)
    {
        return extractTimePart(value, 13);
    }

    /**
     * A null input yields null; a java.sql.Date has no time part, so its hour, minute and second
     * read as 0.
     */
    private Integer extractTimePart(Object value, int field)
    {
        if (value == null)
        {
            return null;
        }
        if (value instanceof java.sql.Date)
        {
            return 0;
        }
        Calendar calendar = FormatCache.getCalendar(context.getNumberLocale());
        if (value instanceof Date)
        {
            calendar.setTime((Date)value);
            return calendar.get(field);
        }
        try
        {
            calendar.setTime(toDate(value));
            return calendar.get(field);
        }
        catch (Throwable ex)
        {
            throw new ArithmeticException("A time is required here to get second, minute or hour: " + value);
        }
    }

    /**
     * Matches the interval code without regard to case, so "YYYY" and "yyyy" behave alike. The
     * date must be non-null; an unrecognized code returns null.
     */
    final Integer datePartValue(String part, Date date, Number weekStart, Number minimalDays)
    {
        if (date == null)
        {
            return null;
        }
        String lower = part.toLowerCase();
        if (lower.equals("yyyy"))
        {
            return getYear(date);
        }
        if (lower.equals("m"))
        {
            return getMonth(date);
        }
        if (lower.equals("d"))
        {
            return getDay(date);
        }
        if (lower.equals("h"))
        {
            return getHour(date);
        }
        if (lower.equals("n"))
        {
            return getMinute(date);
        }
        if (lower.equals("s"))
        {
            return getSecond(date);
        }
        if (lower.equals("ms"))
        {
            // Passes Calendar.MILLISECOND straight to the time extractor, since there is no
            // dedicated getter for it.
            return extractTimePart(date, 14);
        }
        if (lower.equals("w"))
        {
            // Weekday numbering is delegated to FunctionNode.dayOfWeek, which receives the
            // optional week start.
            return FunctionNode.dayOfWeek(date, weekStart);
        }
        if (lower.equals("q"))
        {
            // getMonth is one-based, so a month of 11 becomes quarter 4.
            return quarterOf(getMonth(date));
        }
        // Week-of-year and day-of-year need the week settings changed, so a fresh Calendar is
        // built here instead of the shared FormatCache one.
        Calendar calendar = Calendar.getInstance(context.getNumberLocale());
        calendar.setTime(date);
        // Clears Calendar.HOUR, HOUR_OF_DAY, MINUTE and SECOND so that only the date part drives
        // the week and day counts.
        calendar.clear(10);
        calendar.clear(11);
        calendar.clear(12);
        calendar.clear(13);
        if (weekStart != null)
        {
            // The week start number is passed as is to setFirstDayOfWeek, which counts days from 1
            // for Sunday to 7 for Saturday.
            calendar.setFirstDayOfWeek(weekStart.intValue());
        }
        if (minimalDays != null)
        {
            // Maps the option codes 1, 2 and 3 to at least 1, 4 or 7 days in the first week. Any
            // other value keeps the locale's default.
            switch (minimalDays.intValue())
            {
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
        // Reads Calendar.WEEK_OF_YEAR under the week settings applied above.
        if (lower.equals("ww"))
        {
            return calendar.get(3);
        }
        // Reads Calendar.DAY_OF_YEAR, so January 1 gives 1.
        if (lower.equals("y"))
        {
            return calendar.get(6);
        }
        return null;
    }

    final Object datePartValueWithWeekStart(String part, Date date, Number weekStart)
    {
        return datePartValue(part, date, weekStart, null);
    }

    final Object datePartValueSimple(String part, Date date)
    {
        return datePartValue(part, date, null, null);
    }

    /**
     * A String followed by a Number is treated as pattern plus decimal count. Any other pair goes
     * through formatValueWithPattern, where arg1 becomes the precision or date pattern and arg2
     * the grouping separator or AM text.
     */
    String formatValue(Object value, Object arg1, Object arg2)
    {
        if (arg1 != null && arg1 instanceof String && arg2 != null && arg2 instanceof Number)
        {
            return formatNumberOrDate(value, arg1, arg2, null, null);
        }
        return formatValueWithPattern(value, arg1, arg2, null);
    }

    /**
     * A null value yields null before any argument is examined.
     */
    String formatValueWithPattern(Object value, Object arg1, Object arg2, Object arg3)
    {
        if (value == null)
        {
            return null;
        }
        // The full signature (pattern, decimals, grouping separator) fills the first three
        // formatting slots.
        if (arg1 instanceof String && arg2 instanceof Number && arg3 instanceof String)
        {
            return formatNumberOrDate(value, arg1, arg2, arg3, null);
        }
        // Otherwise the arguments shift by one slot: arg1 is the precision or date pattern, and
        // arg2 and arg3 are the separators (or the AM and PM texts for dates).
        return formatNumberOrDate(value, null, arg1, arg2, arg3);
    }

    /**
     * Keeps only '#', '0', the first grouping separator before the decimal point and the first decimal point.
     */
    private String normalizeNumberPattern(String pattern)
    {
        if (pattern == null || pattern.equals("#"))
        {
            return "#";
        }
        // groupingSeen is reset after every digit, so only runs of commas collapse. "#,,##0"
        // becomes "#,##0", "#,##,##0" keeps both commas, and commas after the decimal point are
        // dropped. Characters other than '#', '0', ',' and '.' are removed.
        int groupingSeen = 0;
        int decimalSeen = 0;
        StringBuilder builder = new StringBuilder(pattern.length());
        for (int index = 0; index < pattern.length(); index++)
        {
            char ch = pattern.charAt(index);
            switch (ch)
            {
                case '#':
                case '0':
                {
                    builder.append(ch);
                    groupingSeen = 0;
                    break;
                }
                case ',':
                    if (groupingSeen == 0 && decimalSeen == 0)
                    {
                        builder.append(ch);
                        groupingSeen = 1;
                    }
                    break;
                case '.':
                    if (decimalSeen == 0)
                    {
                        builder.append(ch);
                        decimalSeen = 1;
                    }
                    break;
            }
        }
        return builder.toString();
    }

    /**
     * Handles numbers (optionally through a pattern) and dates (optionally through a
     * SimpleDateFormat pattern with replacement AM and PM texts); any other value is returned as
     * its toString. Only the first character of each separator string is used inside
     * DecimalFormatSymbols.
     */
    String formatNumberOrDate(Object value, Object pattern, Object precisionOrPattern, Object groupSeparator, Object decimalSeparator)
    {
        if (value == null)
        {
            return null;
        }
        String suffix = null;
        // A currency value with no formatting arguments at all uses the locale's currency format
        // directly. Once any argument is given, it is formatted as a plain number and the currency
        // symbol is appended after a space.
        if (com.inet.report.formula.number.FormulaNumber.isCurrency(value))
        {
            if (!(pattern instanceof String) && !(precisionOrPattern instanceof Number) && !(groupSeparator instanceof String)
                && !(decimalSeparator instanceof String))
            {
                return FormatCache.getCurrencyFormat(context.getLocale(), context.getCurrency()).format(value);
            }
            suffix = context.getCurrency().getSymbol(context.getLocale());
        }
        if (value instanceof Number)
        {
            DecimalFormatSymbols symbols;
            // The cached locale format is cloned so the settings below do not change the shared
            // instance; baseFormat is read again later for the locale's decimal separator.
            NumberFormat baseFormat = FormatCache.getNumberFormat(context.getLocale());
            NumberFormat format = (NumberFormat)baseFormat.clone();
            int decimals = -1;
            // -1 marks "no decimal count given"; the fraction digits are changed only when a
            // non-negative count arrives.
            if (precisionOrPattern != null && precisionOrPattern instanceof Number)
            {
                decimals = ((Number)precisionOrPattern).intValue();
            }
            symbols = null;
            // An empty separator string leaves the locale symbols in place; only the first
            // character of a longer string is used.
            if (groupSeparator instanceof String)
            {
                char[] chars = ((String)groupSeparator).toCharArray();
                if (chars.length != 0)
                {
                    symbols = new DecimalFormatSymbols(context.getNumberLocale());
                    symbols.setGroupingSeparator(chars[0]);
                    ((DecimalFormat)format).setDecimalFormatSymbols(symbols);
                }
            }
            if (decimalSeparator instanceof String)
            {
                char[] chars = ((String)decimalSeparator).toCharArray();
                if (chars.length != 0)
                {
                    if (symbols == null)
                    {
                        symbols = new DecimalFormatSymbols(context.getNumberLocale());
                    }
                    symbols.setDecimalSeparator(chars[0]);
                    ((DecimalFormat)format).setDecimalFormatSymbols(symbols);
                }
            }
            // The pattern path aligns the formatted text against the pattern text itself, so '0'
            // positions are padded even where the format did not produce digits.
            if (pattern instanceof String)
            {
                String normalized = normalizeNumberPattern((String)pattern);
                // patternText follows the cut pattern. Example: pattern "0.00" with 1 decimal is
                // cut to "0.0", which formats 3.14159 as "3.1".
                String patternText = normalized;
                int fractionDigitsInPattern = 0;
                int groupingPresent = 0;
                int decimalPresent = 0;
                // Character code 46 is '.', the only decimal point normalizeNumberPattern keeps;
                // everything after it counts as fraction digits.
                if (normalized.indexOf(46) >= 0)
                {
                    decimalPresent = 1;
                    fractionDigitsInPattern = normalized.length() - normalized.indexOf(46) - 1;
                    // The pattern is cut only when fewer decimals are requested than the pattern
                    // has. A larger count never lengthens the pattern.
                    if (decimals >= 0 && decimals < fractionDigitsInPattern)
                    {
                        normalized = normalized.substring(0, normalized.indexOf(46) + decimals + 1);
                        patternText = normalized;
                    }
                }
                // Character code 44 is ',', so grouping is switched on whenever the normalized
                // pattern still holds a comma.
                if (normalized.indexOf(44) >= 0)
                {
                    groupingPresent = 1;
                    format.setGroupingUsed(true);
                }
                // The fraction-digit cap is the smaller of the pattern's fraction digits and the
                // requested decimals; with pattern "0.00" and 5 decimals the cap is 2.
                if (decimals >= 0)
                {
                    if (fractionDigitsInPattern < decimals)
                    {
                        ((DecimalFormat)format).setMaximumFractionDigits(fractionDigitsInPattern);
                    }
                    else
                    {
                        ((DecimalFormat)format).setMaximumFractionDigits(decimals);
                    }
                }
                ((DecimalFormat)format).applyPattern(normalized);
                String formatted;
                // If formatting fails, the stack trace is printed and the plain toString is
                // returned, with the currency symbol appended when one was set.
                try
                {
                    formatted = format.format(value);
                }
                catch (Exception ex)
                {
                    BaseUtils.printStackTrace(ex);
                    return suffix != null ? value.toString() + " " + suffix : value.toString();
                }
                // The pattern text is rewritten with the same decimal separator the format used,
                // so both strings can be lined up at that separator. The whole separator string is
                // used here.
                String decimalSep = ".";
                if (decimalPresent != 0)
                {
                    if (decimalSeparator instanceof String)
                    {
                        decimalSep = (String)decimalSeparator;
                    }
                    else
                    {
                        decimalSep = Character.toString(((DecimalFormat)baseFormat).getDecimalFormatSymbols().getDecimalSeparator());
                    }
                    if (!decimalSep.equals("."))
                    {
                        patternText = patternText.replaceAll("\\.", Matcher.quoteReplacement(decimalSep));
                    }
                }
                // The grouping characters in the pattern text are swapped for the custom
                // separator, so they line up with the grouping characters in the formatted output.
                if (groupingPresent != 0 && groupSeparator instanceof String)
                {
                    String groupSep = (String)groupSeparator;
                    if (!groupSep.equals(","))
                    {
                        patternText = patternText.replaceAll(",", Matcher.quoteReplacement(groupSep));
                    }
                }
                // align the formatted text and the pattern at the decimal separator, padding '0' positions with zeros
                int patternDecimalIndex = decimalPresent != 0 ? patternText.indexOf(decimalSep) : patternText.length();
                int formattedDecimalIndex = decimalPresent != 0 && formatted.lastIndexOf(decimalSep) >= 0 ? formatted.lastIndexOf(decimalSep) : formatted.length();
                int maxIndex = Math.max(formattedDecimalIndex, patternDecimalIndex);
                // Worked example: formatted "3.5" against pattern "00.00" gives decimal indexes 1
                // and 2, maxIndex 2 and total length 2 + max(2, 3) = 5. The formatted text is
                // shifted right by one, and the result is "03.50".
                int totalLength = maxIndex + Math.max(formatted.length() - formattedDecimalIndex, patternText.length() - patternDecimalIndex);
                StringBuilder builder = new StringBuilder(totalLength);
                int patternOffset = maxIndex - patternDecimalIndex;
                int formattedOffset = maxIndex - formattedDecimalIndex;
                for (int index = 0; index < totalLength; index++)
                {
                    // Positions before the formatted text starts, or after it ends, read as a
                    // space.
                    char ch = index >= formattedOffset ? (index - formattedOffset < formatted.length() ? formatted.charAt(index - formattedOffset)
                        : ' ') : ' ';
                    // Positions left of the pattern count as '#'. Only a '0' in the pattern
                    // replaces a missing character with a zero; every other pattern character
                    // keeps what the format produced, including padding spaces.
                    switch (index >= patternOffset ? patternText.charAt(index - patternOffset) : '#')
                    {
                        case '0':
                        {
                            if (ch != ' ')
                            {
                                builder.append(ch);
                                break;
                            }
                            builder.append('0');
                            break;
                        }
                        default:
                        {
                            builder.append(ch);
                            break;
                        }
                    }
                }
                String result = builder.toString();
                return suffix != null ? result + " " + suffix : result;
            }
            // Without a pattern, a given decimal count fixes both the minimum and maximum fraction
            // digits, so 2 decimals format 3 as "3.00".
            if (decimals >= 0)
            {
                format.setMinimumFractionDigits(decimals);
                format.setMaximumFractionDigits(decimals);
            }
            // Grouping is used only when a custom separator was supplied, and then in groups of
            // three. Without custom symbols, grouping is switched off.
            if (symbols != null)
            {
                ((DecimalFormat)format).setDecimalFormatSymbols(symbols);
                ((DecimalFormat)format).setGroupingSize(3);
                format.setGroupingUsed(true);
            }
            else
            {
                format.setGroupingUsed(false);
            }
            try
            {
                String text = format.format(value);
                return suffix != null ? text + " " + suffix : text;
            }
            catch (Exception ex)
            {
                // On a formatting failure, control falls through to the plain toString at the end,
                // without the currency symbol.
                BaseUtils.printStackTrace(ex);
            }
        }
        else if (value instanceof Date)
        {
            // A String in the second slot is a date pattern, and the next two slots replace the AM
            // and PM texts. The PM text is replaced only when the AM text is given as well.
            if (precisionOrPattern instanceof String)
            {
                DateFormatSymbols symbols = new DateFormatSymbols(context.getLocale());
                if (groupSeparator instanceof String)
                {
                    String[] amPmStrings = symbols.getAmPmStrings();
                    amPmStrings[0] = (String)groupSeparator;
                    if (decimalSeparator instanceof String)
                    {
                        amPmStrings[1] = (String)decimalSeparator;
                    }
                    symbols.setAmPmStrings(amPmStrings);
                }
                // Every 't' in the pattern becomes the am/pm marker letter 'a' of
                // SimpleDateFormat, so "hh:mm t" is read as "hh:mm a".
                String javaPattern = ((String)precisionOrPattern).replace('t', 'a');
                return new SimpleDateFormat(javaPattern, symbols).format((Date)value);
            }
            // A date without a pattern uses the shared display conversion with its second argument
            // set to false.
            return toDisplayString(value, false);
        }
        return value.toString();
    }

    /**
     * Returns TRUE on the first candidate that matches, FALSE if none match, including an empty
     * array.
     */
    Boolean likeAny(String value, Object[] candidates)
    {
        for (int index = 0; index < candidates.length; index++)
        {
            if (likeMatch(value, candidates[index]))
            {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * A null value or pattern never matches. Both sides are upper-cased before the case-sensitive
     * matcher runs, so the comparison ignores case.
     */
    Boolean likeMatch(Object value, Object pattern)
    {
        if (value == null || pattern == null)
        {
            return Boolean.FALSE;
        }
        String upper = toDisplayString(value, false).toUpperCase();
        // An array pattern means "matches any of these", and each element is tested again through
        // likeMatch.
        if (pattern instanceof Object[])
        {
            return likeAny(upper, (Object[])(Object[])pattern);
        }
        return StringFunctions.likeCaseSensitive(upper, toDisplayString(pattern, false).toUpperCase());
    }

    /**
     * An existing FormulaException is passed through unchanged so its position is kept; anything
     * else is wrapped under the general FormulaError code.
     */
    static ReportException toFormulaException(Exception ex, Evaluable evaluable)
    {
        if (ex instanceof FormulaException)
        {
            return (FormulaException)ex;
        }
        return createFormulaError(ReportErrorCode.FormulaError, ex, evaluable);
    }

    /**
     * Type codes 6 and 7 default to integer 0, 8 to FALSE and 11 to the empty string. Every other
     * type gets the NON_TYPESAFE_DEFAULT marker; in debug mode, a call with typeSafe false also
     * logs the formula field's name, or "UNKNOWN".
     */
    static Object defaultValueFor(int type, SourcePosition position, boolean typeSafe, EvalContext ctx) throws FormulaException
    {
        switch (type)
        {
            case 6:
            case 7:
                return 0;
            case 8:
                return Boolean.FALSE;
            case 11:
                return "";
            default:
                if (!typeSafe && BaseUtils.isDebug())
                {
                    BaseUtils.debug("Using non-typesafe default value in formula "
                        + (ctx != null && ctx.getFormulaField() != null ? ctx.getFormulaField().getName() : "UNKNOWN"));
                }
                return PositionedNode.NON_TYPESAFE_DEFAULT;
        }
    }

    /**
     * Substitutes a type-safe default only when the value is null and the context's null behavior
     * is non-zero; otherwise the value is returned unchanged.
     */
    static Object applyNullBehavior(Object value, int type, EvalContext ctx) throws ReportException
    {
        if (ctx.getNullBehavior() != 0 && value == null)
        {
            return defaultValueFor(type, null, true, ctx);
        }
        return value;
    }

    /**
     * Returns the node's own position even when that position is null; the fallback is used only
     * for evaluables that are not PositionedNode.
     */
    static SourcePosition positionOf(Evaluable evaluable, SourcePosition fallback)
    {
        if (evaluable != null && evaluable instanceof PositionedNode)
        {
            return ((PositionedNode)evaluable).getPosition();
        }
        return fallback;
    }

    /**
     * Central evaluation entry. valueType may be Integer.MIN_VALUE to mean "ask the node". Errors
     * other than ReportException and AccessDeniedException leave this method wrapped as formula
     * errors, except for the cases handled in the catch block.
     */
    public static Object evaluateWithDebug(Evaluable evaluable, SourcePosition pos, int valueType, EvalContext ctx)
        throws ReportException
    {
        try
        {
            int restoreFlag = 0;
            // In debug mode the node's own position replaces pos, and the debugger's handleCall
            // runs before evaluation.
            if (ctx.isDebug())
            {
                if (evaluable instanceof PositionedNode)
                {
                    SourcePosition position = ((PositionedNode)evaluable).getPosition();
                    if (position != null)
                    {
                        pos = position;
                    }
                    // For function id 1222 the context's evaluating flag is set, and the finally
                    // block below clears it again after evaluation.
                    if (evaluable instanceof FunctionNode && ((FunctionNode)evaluable).getFunctionId() == 1222)
                    {
                        ctx.setEvaluating(true);
                        restoreFlag = 1;
                    }
                }
                // A non-null debugger result replaces evaluation. The RETURN_NULL marker lets the
                // debugger force a null result, since a plain null means "evaluate normally".
                Object result = ctx.handleCall(evaluable, pos, valueType, ctx);
                if (result != null)
                {
                    if (result == IFormulaDebugger.RETURN_NULL)
                    {
                        return null;
                    }
                    return result;
                }
            }
            try
            {
                // Null behavior 0 evaluates plainly. Behavior 1 swaps a null result for the type's
                // default, and behavior 2 turns a null result into an error; any other non-zero
                // value returns the null as is.
                if (ctx.getNullBehavior() != 0)
                {
                    if (evaluable == null)
                    {
                        return defaultValueFor(valueType, pos, true, ctx);
                    }
                    Object result = evaluable.eval(ctx);
                    // A null result from an ExitLoop node is kept as null, so leaving a loop is
                    // not turned into a default value or an error.
                    if (result == null && !(evaluable instanceof ExitLoop))
                    {
                        if (ctx.getNullBehavior() == 1)
                        {
                            if (valueType == Integer.MIN_VALUE)
                            {
                                valueType = evaluable.getValueType(ctx);
                            }
                            boolean typeSafe = true;
                            // A Constant of kind 2400 gets its default marked as not type-safe,
                            // which triggers the debug log in defaultValueFor.
                            if (evaluable instanceof Constant && ((Constant)evaluable).getKind() == 2400)
                            {
                                typeSafe = false;
                            }
                            return defaultValueFor(valueType, positionOf(evaluable, pos), typeSafe, ctx);
                        }
                        if (ctx.getNullBehavior() == 2)
                        {
                            throw ErrorCodeException.create(ReportErrorCode.NullValueOccurred, positionOf(evaluable, pos));
                        }
                    }
                    return result;
                }
                // With null behavior 0, a missing evaluable evaluates to null.
                return evaluable != null ? evaluable.eval(ctx) : null;
            }
            finally
            {
                // The flag is cleared here, before the catch block below runs.
                if (restoreFlag != 0)
                {
                    ctx.setEvaluating(false);
                }
            }
        }
        catch (ReportException | Error | RuntimeException error)
        {
            // An ErrorCodeException raised while evaluating function id 1222 is turned into TRUE
            // instead of being thrown.
            if (error instanceof ErrorCodeException && evaluable instanceof FunctionNode && ((FunctionNode)evaluable).getFunctionId() == 1222)
            {
                return Boolean.TRUE;
            }
            // In debug mode every error except FormulaStopException reaches the debugger's
            // handleException. Aborted ErrorCodeExceptions and TotalPageCountException are
            // rethrown before the debugger sees them.
            if (ctx.isDebug() && error.getClass() != FormulaStopException.class)
            {
                if (evaluable instanceof PositionedNode)
                {
                    SourcePosition position = ((PositionedNode)evaluable).getPosition();
                    if (position != null)
                    {
                        pos = position;
                    }
                }
                if (ctx.isAborted() && error instanceof ErrorCodeException)
                {
                    throw error;
                }
                if (error instanceof TotalPageCountException)
                {
                    throw error;
                }
                ctx.handleException(evaluable, pos, valueType, ctx, error);
            }
            // TotalPageCountException and FormulaStopException always propagate unchanged, debug
            // mode or not.
            if (error instanceof TotalPageCountException)
            {
                throw error;
            }
            if (error instanceof FormulaStopException)
            {
                throw error;
            }
            // Runtime exceptions and Errors are wrapped with a user-friendly message.
            // ReportException and AccessDeniedException keep their own type.
            if (!(error instanceof ReportException) && !(error instanceof AccessDeniedException))
            {
                throw createFormulaErrorWithArgs(ReportErrorCode.FormulaError, error, evaluable, StringFunctions.getUserFriendlyErrorMessage(error));
            }
            throw error;
        }
    }

    /**
     * A null start or end yields null; non-Date arguments, a non-String interval or an unknown
     * interval code raise an exception. Each unit counts boundaries crossed rather than elapsed
     * time, so 10:59:59 to 11:00:00 is 1 hour and 1 minute apart.
     */
    static final Number dateDiff(Object interval, Object start, Object end, Object weekStartArg)
    {
        if (start == null || end == null)
        {
            return null;
        }
        if (!(start instanceof Date) || !(end instanceof Date))
        {
            throw new ArithmeticException("dateDiff: A datetime is required here: " + start + " " + end);
        }
        if (interval instanceof String)
        {
            Date startDate = (Date)start;
            Date endDate = (Date)end;
            // When both values are Time, they are rebuilt from hours, minutes and seconds alone,
            // so any date component they carry does not affect the difference.
            if (startDate instanceof Time && endDate instanceof Time)
            {
                startDate = new Time(startDate.getHours(), startDate.getMinutes(), startDate.getSeconds());
                endDate = new Time(endDate.getHours(), endDate.getMinutes(), endDate.getSeconds());
            }
            // getTimezoneOffset is in minutes, so subtracting offset × 60 × 1000 moves each
            // instant onto local wall-clock milliseconds before the division-based counts below.
            long startMillis = startDate.getTime() - (long)startDate.getTimezoneOffset() * 60 * 1000;
            long endMillis = endDate.getTime() - (long)endDate.getTimezoneOffset() * 60 * 1000;
            long diffMillis = endMillis - startMillis;
            if (interval.equals("ms"))
            {
                return diffMillis;
            }

            // Each unit floors both endpoints separately before subtracting. 59.9 s and 60.1 s are
            // one second-boundary apart even though only 0.2 s elapse.
            long diffSeconds = endMillis / 1000 - startMillis / 1000;
            if (interval.equals("s"))
            {
                return diffSeconds;
            }

            long diffMinutes = endMillis / 60000 - startMillis / 60000;
            if (interval.equals("n"))
            {
                return diffMinutes;
            }

            long diffHours = endMillis / 3600000 - startMillis / 3600000;
            if (interval.equals("h"))
            {
                return (int)diffHours;
            }

            // Units of a day or larger are refused when either value is a Time.
            if (startDate instanceof Time || endDate instanceof Time)
            {
                throw new IllegalArgumentException("dateDiff: cannot use interval '" + interval + "' for time values, only 'ms', 's', 'n' and 'h' are allowed in that case");
            }

            // Days are counted as local midnights crossed, so 23:00 to 01:00 of the next day is 1
            // day.
            long diffDays = endMillis / 86400000 - startMillis / 86400000;
            if (interval.equals("d"))
            {
                return (int)diffDays;
            }

            // "w" counts whole seven-day spans: 13 days give 1 week.
            long diffWeeks = diffDays / 7;
            if (interval.equals("w"))
            {
                return (int)diffWeeks;
            }

            if (interval.equals("ww"))
            {
                // counts crossings of the configured first day of the week
                int weekStartDay = 0;
                // The week start argument runs from 1 to 7 and is shifted to Date.getDay
                // numbering, where 0 is Sunday. Values outside that range fall back to Sunday.
                if (weekStartArg instanceof Number)
                {
                    weekStartDay = ((Number)weekStartArg).intValue() - 1;
                    if (weekStartDay < 0 || weekStartDay > 6)
                    {
                        weekStartDay = 0;
                    }
                }

                int firstWeekday;
                int secondWeekday;
                int direction;

                // The weekdays are ordered so the later date comes first, and direction carries
                // the sign of the adjustment added to the whole-week count.
                if (startMillis <= endMillis)
                {
                    firstWeekday = endDate.getDay();
                    secondWeekday = startDate.getDay();
                    direction = 1;
                }
                else
                {
                    firstWeekday = startDate.getDay();
                    secondWeekday = endDate.getDay();
                    direction = -1;
                }

                // Worked example: Saturday to the following Monday with a Sunday start gives
                // firstWeekday 1, secondWeekday 6 and nextDay 2. boundary is 1, and 0 < 2 adds one
                // week, so one Sunday is crossed and the result is 1. Monday to Wednesday of the
                // same week adds nothing.
                int nextDay = (firstWeekday + 1) % 7;
                int boundary = (secondWeekday > nextDay || (diffDays != 0 && secondWeekday == nextDay)) ? 1 : 0;

                if ((boundary != 0 && weekStartDay > secondWeekday)
                    || (boundary != 0 && weekStartDay < nextDay)
                    || (boundary == 0 && secondWeekday < weekStartDay && weekStartDay < nextDay))
                {
                    diffWeeks += direction;
                }
                return (int)diffWeeks;
            }

            // Date.getYear counts from 1900, so 1900 is added back; "yyyy" compares calendar years
            // only, so Dec 31 to Jan 1 of the next year is 1.
            int startYear = startDate.getYear() + 1900;
            int yearDiff = endDate.getYear() + 1900 - startYear;
            int sameYear = yearDiff == 0 ? 1 : 0;
            if (interval.equals("yyyy"))
            {
                return yearDiff;
            }
            if (interval.equals("m"))
            {
                if (sameYear != 0)
                {
                    return endDate.getMonth() - startDate.getMonth();
                }
                // Counts months since 1900 for both dates. Nov 2020 to Feb 2021 gives 1450 and
                // 1453, so the result is 3.
                int monthDiff = startDate.getMonth() + 12 * startDate.getYear()
                    - (endDate.getMonth() + 12 * endDate.getYear());
                return -monthDiff;
            }
            if (interval.equals("q"))
            {
                if (sameYear != 0)
                {
                    return endDate.getMonth() / 3 - startDate.getMonth() / 3;
                }
                if (yearDiff > 0)
                {
                    // Quarter indexes run from 0 to 3. Nov 2020 (index 3) to Feb 2021 (index 0)
                    // gives 4 × 0 + (0 + 4 - 3) = 1.
                    return 4 * (yearDiff - 1) + (endDate.getMonth() / 3 + 4 - startDate.getMonth() / 3);
                }
                // Backward across years: Feb 2021 to Nov 2020 gives yearDiff -1, so 4 × 0 - 0 - (4
                // - 3) = -1.
                return 4 * (yearDiff + 1) - startDate.getMonth() / 3 - (4 - endDate.getMonth() / 3);
            }
        }
        // Reached for a non-String interval and for any string that matches none of the codes
        // above.
        throw new ArithmeticException("dateDiff: A String of the format 'ms', 's', 'n', 'h', 'd', 'w', 'ww', 'm', 'q', or 'yyyy' is required here: "
            + interval);
    }

    static final Object dateDiffDefault(Object interval, Object start, Object end)
    {
        return dateDiff(interval, start, end, null);
    }

    /**
     * Expects a one-based month; values outside 1 to 12 give 0 rather than an error.
     */
    static final int quarterOf(int month)
    {
        if (month >= 1 && month <= 3)
        {
            return 1;
        }
        if (month >= 4 && month <= 6)
        {
            return 2;
        }
        if (month >= 7 && month <= 9)
        {
            return 3;
        }
        if (month >= 10 && month <= 12)
        {
            return 4;
        }
        return 0;
    }

    /**
     * An argument counts as optional exactly when it is a BinaryNode whose left side is a
     * NamedVariable.
     */
    protected static boolean isOptionalArgument(Evaluable evaluable)
    {
        if (evaluable instanceof BinaryNode && ((BinaryNode)evaluable).getLeft() instanceof NamedVariable)
        {
            return true;
        }
        return false;
    }

}
