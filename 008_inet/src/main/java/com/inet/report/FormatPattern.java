/*
 * Builds spreadsheet FORMAT records for number and date/time cells. resolveNumberFormat and
 * resolveDateFormat read an AbstractValueElement's formatting properties, evaluating their
 * formulas through the XlsFormatHandler, and turn them into a format index. They try a fixed
 * built-in id first, then an existing FormatPattern with equal parameters, and only then construct
 * a new one. Each constructor adds the new pattern to the workbook's styles list and takes 164
 * plus that list's size as its index; buildFormatString or createDateFormat then fills
 * formatString, encodedLength and recordSize, which writeTo serialises. Locale-derived date
 * formats come from parsing a SimpleDateFormat pattern kept in static fields that every call
 * shares until reset() clears them.
 */
package com.inet.report;

import com.inet.lib.list.ObjectList;
import com.inet.report.util.PdfBuffer;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * An instance is either a number format or a date/time format, depending on which constructor ran,
 * and only that group of fields carries meaning. Both kinds live in the same styles list and share
 * index, formatString, encodedLength, recordSize and unicode, which are all writeTo reads.
 */
public class FormatPattern implements Serializable {

    /**
     * Prefixes prepended to a finished format string according to localeFlag. Only entry 1 is ever
     * selected, when localeFlag is 1; any other flag except -1 prepends an empty prefix.
     */
    private static final String[] localeCodes = { "", "[$-2000000]" };

    /**
     * Set by detectDateFormat: true when the locale pattern orders month, day, year, and false in
     * its day-first fallback. A year-first pattern leaves it unchanged. buildDateFormat reads it
     * to choose defaults for codes still -1, and reset() does not clear it.
     */
    private static boolean yearFirst = false;

    /**
     * Value written right after the record id: encodedLength plus 5. For example, a 10-character
     * non-unicode string gives 15.
     */
    private int recordSize;

    /**
     * Format id, 164 plus the number of patterns already in the styles list when the constructor
     * ran, so the first created pattern gets 164 and the next 165. Built-in ids from formatTable
     * and mapFormatType are returned without any pattern.
     */
    private int index;

    /**
     * Byte length of formatString as computed here: its character count, doubled when unicode is
     * set.
     */
    private int encodedLength;

    /**
     * Selects the string encoding in writeTo and the doubling of encodedLength. createNumberFormat
     * sets it from needsCurrenySymbol, so number formats with a currency are unicode;
     * createDateFormat never sets it, so date formats keep false.
     */
    private boolean unicode;

    /**
     * The format code, such as #,##0.00;-#,##0.00;0.00. It is filled by buildFormatString or
     * createDateFormat and stays null until then.
     */
    private String formatString;

    /**
     * Receives currencyType from resolveNumberFormat. 0 means no currency name; any value above 0
     * places one. 1 also makes buildFormatString add fill and alignment padding.
     */
    private int formatType;

    /**
     * Index of the currency name in the workbook's external-names list, or -1 when there is none.
     * buildFormatString writes the name unquoted when this is 0.
     */
    private int symbolIndex;

    /**
     * Number of '0' digits written after the decimal point in the positive and negative sections,
     * and in the zero section when fractionMode is 3.
     */
    private int decimals;

    /**
     * Receives decimalFlag (0 when decimals exist, -1 when not); it takes part only in matching.
     */
    private int groupingFlag;

    /**
     * Receives the thousands-separator flag. 0 adds #,## before the last digit of the positive and
     * negative sections; -1 leaves grouping out.
     */
    private int groupingSize;

    /**
     * Sign style for negatives: 1 a leading minus, 2 a trailing minus, 3 parentheses. Any other
     * value adds no sign marks or padding.
     */
    private int negativeStyle;

    /**
     * Receives the zero-display code, which shapes the third section. 0 writes '0', 1 writes '#'
     * without currency, 2 writes '-', and 3 writes a full number with its decimals.
     */
    private int fractionMode;

    /**
     * Receives the currency position (symbolPos). buildFormatString puts the currency before the
     * digits for 0 and 1 and after them for 2 and 3. The initial 1 is what date patterns keep.
     */
    private int sectionMode = 1;

    /**
     * 1 writes '0' as the last integer digit, so values below one still show a digit; 0 writes
     * '#'.
     */
    private int leadingZero;

    /**
     * Receives the numeral-language index. -1 adds no prefix and lets findOrAddNumberFormat
     * consult formatTable; 1 prepends localeCodes[1].
     */
    private int localeFlag;

    /**
     * Receives the currency-separator string, not the symbol itself. appendEscaped writes it next
     * to the currency name with every character backslash-escaped.
     */
    private String currencySymbol;

    /**
     * Receives the date order code that buildDatePattern uses: 0 year-month-day, 1 day-month-year,
     * 2 month-day-year.
     */
    private int datePosition;

    /**
     * Through the argument order of createDateFormat, this field holds the year type rather than
     * the day type. matchesDateFormat compares it in the same shifted way, so the three must stay
     * in step.
     */
    private int dayType;

    /**
     * Holds the month type: 0 to 3 give m to mmmm, and 4 omits the month.
     */
    private int monthType;

    /**
     * Through the same shift, this field holds the day type (0 d, 1 dd, 2 omitted).
     */
    private int yearType;

    /**
     * Holds the day-of-week type: 0 writes ddd, 1 writes dddd, other values write no weekday.
     */
    private int amPmOrder;

    /**
     * The five date separators in the order prefix, first, second, suffix, weekday.
     * matchesDateFormat requires exactly five entries.
     */
    private String[] dateLabels;

    /**
     * Weekday position: 1 places the weekday after the date, any other value before it.
     */
    private int dayOfWeekPosition;

    /**
     * Holds the day-of-week enclosure code: 1 parentheses, 2 angle brackets, 3 escaped square
     * brackets, others none.
     */
    private int timeBase;

    /**
     * Holds the timeCode: 0 date then time, 1 time then date, 2 date only, 3 time only.
     * findDateFormat filters on this field before any other comparison.
     */
    private int hourType;

    /**
     * Holds the time base; 0 adds AM/PM for a 12-hour clock.
     */
    private int minuteType;

    /**
     * Holds the hour type (0 hh, 1 h, other values omit the hour).
     */
    private int secondType;

    /**
     * Holds the minute type (0 mm, 1 m).
     */
    private int timeSuffixType;

    /**
     * Holds the second type (0 ss, 1 s).
     */
    private int dateFormatType;

    /**
     * Holds the time separator array: entry 0 joins date and time, 1 sits between hour and minute,
     * 2 between minute and second.
     */
    private String[] partLabels = null;

    /**
     * Holds the array passed in the amPm position; matchesTimeFormat compares it entry by entry.
     */
    private String[] separators;

    /**
     * Holds the AM/PM order code; 1 puts AM/PM after the time.
     */
    private int timeCode;

    // Built-in format ids followed by the parameters they stand for.
    private static final int[][] formatTable = {
    { 1, 0, -1, 0, -1, -1, 1, 0, 1, 1 },
    { 2, 0, -1, 2, 0, -1, 1, 0, 1, 1 },
    { 3, 0, -1, 0, -1, 0, 1, 0, 1, 1 },
    { 4, 0, -1, 2, 0, 0, 1, 0, 1, 1 },
    { 9, 2, 1, 0, -1, -1, 1, 0, 1, 1 },
    { 10, 2, 1, 2, 0, -1, 1, 0, 1, 1 } };

    /**
     * Writes the record header (id, recordSize, index) and then the string. The pattern must have
     * been finished by buildFormatString or createDateFormat, because the constructors leave
     * formatString null and the lengths zero.
     */
    void writeTo(PdfBuffer stream) {
        // FORMAT record id
        stream.writeShort(0x041E);
        stream.writeShort(recordSize);
        stream.writeShort(index);

        // Unicode strings go through FormatOutput.writeUnicodeString. The other branch writes
        // encodedLength, a zero short and the bytes from BaseUtils.toBytes.
        if (unicode) {
            FormatOutput.writeUnicodeString(stream, formatString);
        } else {
            stream.write(encodedLength);
            stream.writeShort(0);
            stream.write(BaseUtils.toBytes(formatString));
        }
    }

    /**
     * Creates a format record for a number format and registers it in the workbook.
     */
    FormatPattern(XlsWorkbook workbook, int numberFormatType,
                  int symbolIndex, int decimalCount, int usesGroups,
                  int groupSize, int negStyle, int fraction,
                  int formatSection, int leadingZero, int localeFlag,
                  String currencySymbol) {
        // Each argument lands in the field at the same position. The field comments give the value
        // resolveNumberFormat supplies there, and matchesNumberFormat reads the fields in that
        // same arrangement.
        formatType = numberFormatType;
        this.symbolIndex = symbolIndex;
        decimals = decimalCount;
        groupingFlag = usesGroups;
        groupingSize = groupSize;
        negativeStyle = negStyle;
        fractionMode = fraction;
        sectionMode = formatSection;
        this.leadingZero = leadingZero;
        // The index is taken before the pattern is added, so it equals 164 plus the pattern's own
        // list position; with 3 patterns already present it becomes 167. Date patterns in the list
        // count too.
        ObjectList styles = workbook.getStyles();
        index = 164 + styles.size();
        this.localeFlag = localeFlag;
        // The pattern is counted in the styles list from construction on, before its format string
        // exists, so later indexes never collide with it.
        styles.addElement(this);
        this.currencySymbol = currencySymbol;
    }

    /**
     * Creates a format record for a date/time format and registers it in the workbook.
     */
    FormatPattern(XlsWorkbook workbook, int dateFormatType, int dayType,
                  int monthType, int yearType, int amPmOrder,
                  String[] labels, int weekdayPos, int timeBase,
                  int hourType, int minuteType, int secondType,
                  int timeSuffixType, int contextType,
                  String[] partLabels, String[] separators,
                  int timeCode, int localeFlag) {
        // Arguments land in fields named for other parameters. For example, the dayType parameter
        // (which createDateFormat fills with the year type) goes to dayType, and contextType goes
        // to dateFormatType. findDateFormat, matchesDateFormat and matchesTimeFormat read the
        // fields in that same arrangement.
        datePosition = dateFormatType;
        this.dayType = dayType;
        this.monthType = monthType;
        this.yearType = yearType;
        this.amPmOrder = amPmOrder;
        dateLabels = labels;
        dayOfWeekPosition = weekdayPos;
        this.timeBase = timeBase;
        this.hourType = hourType;
        this.minuteType = minuteType;
        this.secondType = secondType;
        this.timeSuffixType = timeSuffixType;
        this.dateFormatType = contextType;
        this.partLabels = partLabels;
        this.separators = separators;
        this.timeCode = timeCode;
        // The same index rule as for number formats: 164 plus the list size before this pattern is
        // added.
        ObjectList styles = workbook.getStyles();
        index = 164 + styles.size();
        this.localeFlag = localeFlag;
        styles.addElement(this);
    }

    /**
     * Returns the format index for a number element: a built-in id when the settings map onto one,
     * else the index of an equal existing pattern, else the index of a newly built one. Every
     * setting is read through Element.getFormulaValue with the element's formula, plain value and
     * field.
     */
    static int resolveNumberFormat(XlsFormatHandler formatHandler,
            AbstractValueElement valueElement) {

        // The cache object is created on first use. Its left value stores a resolved index, and
        // its enabled flag is switched off for elements that have no formula at all.
        if (valueElement.formatCache == null) {
            valueElement.formatCache = new LayoutBounds();
        }
        // A left value of -1 means no index is stored yet. The formula properties are checked, and
        // if none is set the cache is marked so that an index stored later can be returned at
        // once.
        if (((LayoutBounds) valueElement.formatCache).getLeft() == -1) {
            AbstractValueElement element = valueElement;
            if (element.getNumberFormatTypeFormula() == null &&
                element.suppressIfZeroFormula == null &&
                element.negativeTypeFormula == null &&
                element.useThousandSeparatorsFormula == null &&
                element.useLeadingZeroFormula == null &&
                element.nDecimalPlacesFormula == null &&
                element.roundingTypeFormula == null &&
                element.roundingModeFormula == null &&
                element.currencySymbolTypeFormula == null &&
                element.useOneCurrencySymbolPerPageFormula == null &&
                element.currencyPositionFormula == null &&
                element.thousandsSeparatorSymbolFormula == null &&
                element.decimalSeparatorSymbolFormula == null &&
                element.currencySymbolFormula == null &&
                element.allowFieldClippingFormula == null &&
                element.displayReverseSignFormula == null && element.getCurrencySeparatorFormula() == null) {
                ((LayoutBounds) valueElement.formatCache).setEnabled(false);
            }
        } else if (!((LayoutBounds) valueElement.formatCache).isEnabled()) {
                // Only formula-free elements that already hold an index take this shortcut. An
                // element with a formula goes through the whole resolution on every call, so the
                // formula's current value is used.
                return ((LayoutBounds) valueElement.formatCache).getLeft();
        }

        int index = -1;
        int numberFormatType = Element.getFormulaValue(formatHandler, valueElement.getNumberFormatTypeFormula(),
                valueElement.getNumberFormatType(), valueElement.getField());
        // A currency type of 0 means no currency name is placed; the switch below can override it.
        int currencyType = valueElement.getEffectiveCurrencySymbolType(formatHandler);

        String currencySymbol = null;
        int symbolPos = -1;
        String str = null;
        // Symbol, position and separator are read only when a currency applies or the type is 6;
        // otherwise they stay null and -1.
        if (currencyType != 0 || numberFormatType == 6) {
            currencySymbol = Element.getFormulaValue(formatHandler, valueElement
                    .getCurrencySymbolFormula(), valueElement
                    .getCurrencySymbol(), valueElement.getField());
            symbolPos = Element.getFormulaValue(formatHandler, valueElement
                    .getCurrencyPositionFormula(), valueElement
                    .getCurrencyPosition(), valueElement.getField());
            str = Element.getFormulaValue(formatHandler, valueElement.getCurrencySeparatorFormula(),
                    valueElement.getCurrencySeparator(), valueElement.getField());
        }
        int decimalPlaces = Element.getFormulaValue(formatHandler, valueElement
                .getNDecimalPlacesFormula(),
                valueElement.getNDecimalPlaces(), valueElement.getField());
        boolean f1000Separator = Element.getFormulaValue(
                formatHandler,
                valueElement.getUseThousandsSeparatorFormula(),
                valueElement.getUseThousandsSeparator(), valueElement.getField());
        boolean nullValueLeadingZero = Element.getFormulaValue(formatHandler, valueElement
                .getUseLeadingZeroFormula(), valueElement
                .getUseLeadingZero(), valueElement.getField());
        // Suppression of zero wins over the zero string when lastDigitFormat is derived below.
        boolean nullValue = valueElement.isSuppressIfZero(formatHandler);
        String nullValueString = valueElement.getZeroValueString();
        // The negative style later stored as negativeStyle: 1 leading minus, 2 trailing minus, 3
        // parentheses.
        int negSectionType = Element.getFormulaValue(formatHandler, valueElement
                .getNegativeTypeFormula(),
                valueElement.getNegativeType(), valueElement.getField());

        int symbolIndex = -1;
        // The string returned by clearRenderers serves as the default currency in case 6.
        String defaultCurrency = formatHandler.clearRenderers();
        // Adjusts the settings per number format type. Paths that map onto a built-in id store it
        // in the cache and return at once.
        switch (numberFormatType) {
            case 2:
                if (currencyType == 0) {
                    // Built-in ids are tried only for a leading minus, a zero shown as "0" and a
                    // leading zero. For example, 2 decimals with thousands separators gives id 4,
                    // and 3 decimals gives -1 and falls through to the general search.
                    if (negSectionType == 1 && "0".equals(nullValueString) && nullValueLeadingZero) {
                        index = mapFormatType(decimalPlaces, f1000Separator);
                        if (index != -1) {
                            ((LayoutBounds) valueElement.formatCache).setLeft(index);
                            return index;
                        }
                    }
                    // Leaves the switch with currencyType 0, so a pattern without currency is
                    // searched for or created.
                    break;
                }
                // A symbol containing '%' anywhere is reduced to "%" before the external-name
                // lookup.
                if (currencySymbol.indexOf("%") != -1) {
                    currencySymbol = "%";
                }
                break;
            case 4:
                // With decimals the currency is dropped and a built-in id tried; without decimals
                // control falls into default.
                if (decimalPlaces != 0) {
                    currencyType = 0;
                    index = mapFormatType(decimalPlaces, f1000Separator);
                    if (index != -1) {
                        ((LayoutBounds) valueElement.formatCache).setLeft(index);
                        return index;
                    }
                    break;
                }

                //$FALL-THROUGH$
            default:
                // Integer-style types: decimals are forced to 0 with an error logged and the
                // currency is dropped. mapFormatType with 0 decimals yields 1 or 3, never -1, so
                // this branch returns on every call.
                if (decimalPlaces != 0) {
                    BaseUtils.logError("number of decimal places for integer format: "
                            + decimalPlaces + " instead of 0");
                    decimalPlaces = 0;
                }
                currencyType = 0;
                index = mapFormatType(decimalPlaces, f1000Separator);
                if (index != -1) {
                    ((LayoutBounds) valueElement.formatCache).setLeft(index);
                    return index;
                }
                break;
            // Percent forces currency type 1, the symbol "%", position 3 (currency before any sign
            // suffix), external-name index 0 and no thousands separators. Each correction is
            // logged.
            case 5:
                if (currencyType != 1) {
                    if (BaseUtils.isStatusEnabled()) {
                        BaseUtils
                                .logWarn("percent relative position is not floating? - corrected");
                    }
                    currencyType = 1;
                }
                currencySymbol = "%";
                symbolPos = 3;
                symbolIndex = 0;
                if (f1000Separator) {
                    BaseUtils.logError("procent format defines thousand separators? -corrected");
                    f1000Separator = false;
                }
                break;

            // When a default currency exists, the element's symbol, decimals, position and
            // negative style are replaced by the handler's values. Without one, an error is logged
            // and the element's own values and currency type stay.
            case 6:
                if (defaultCurrency != null && defaultCurrency.length() != 0) {
                    currencyType = 2;
                    if (currencySymbol == null
                            || !currencySymbol.equals(defaultCurrency)) {
                        if (BaseUtils.isStatusEnabled()) {
                            BaseUtils.logWarn("currency in currency format "
                                    + "differ from standard "
                                    + defaultCurrency);
                        }
                        currencySymbol = defaultCurrency;
                    }
                    // resetGroupOffset supplies the decimal count used for the default currency; a
                    // differing element value is replaced.
                    int digits = formatHandler.resetGroupOffset();
                    if (decimalPlaces != digits) {
                        if (BaseUtils.isDebugEnabled()) {
                            BaseUtils
                                    .logDebug("number of decimal place="
                                            + decimalPlaces
                                            + " <> number of default "
                                            + "currency fraction digits="
                                            + digits);
                        }
                        decimalPlaces = digits;
                    }

                    // Use default positive format for all:

                    symbolPos = formatHandler.needsPromptRerun();
                    negSectionType = formatHandler.hasNoRows();
                    break;
                }
                BaseUtils.logError("default currency is not defined");
                int defaultDigits = 2;
                break;
        }

        // Search for symbol.

        boolean symbolIsNew = false;
        boolean needsCurrenySymbol = false;
        // The currency name is looked up in the workbook's external names. A hit at position 0 is
        // reported as 1, and a missing name is appended and marked new.
        if (currencyType != 0) {
            ObjectList externalNames = formatHandler.updateFooterHeight().getExternalNames();
            // The percent case arrives with symbolIndex 0 already set and skips the lookup.
            if (symbolIndex == -1) {
                symbolIndex = externalNames.indexOf(currencySymbol);
                if (symbolIndex == 0) {
                    symbolIndex = 1;
                }
            }
            if (symbolIndex == -1) {
                // The appended name's index is the old list size; with 3 names present it becomes
                // 3.
                symbolIndex = externalNames.size();
                externalNames.addElement(currencySymbol);
                // A name that was just added cannot appear in an existing pattern, so the search
                // for an equal pattern is skipped below.
                symbolIsNew = true;
            }
            needsCurrenySymbol = true;
        } else {
            symbolIndex = -1;
        }

        // Both flags use 0 for present and -1 for absent: 2 decimals gives 0, no decimals gives
        // -1.
        int decimalFlag = decimalPlaces > 0 ? 0 : -1;
        int groupingFlag = f1000Separator ? 0 : -1;

        // Zero display: 1 when zero is suppressed, 2 for the string "-", 0 for "0", and 3 for any
        // other string or none.
        int lastDigitFormat = 3;
        if (nullValue) {
            lastDigitFormat = 1;
        } else if (nullValueString != null) {
            if (nullValueString.equals("-")) {
                lastDigitFormat = 2;
            } else if (nullValueString.equals("0")) {
                lastDigitFormat = 0;
            }
        }

        int leadingZeroFlag = nullValueLeadingZero ? 1 : 0;
        // Becomes the pattern's localeFlag; -1 keeps the built-in table in play.
        int numeralLanguage = getNumeralLanguageIndex(valueElement, formatHandler);

        if (!symbolIsNew) {
            // findOrAddNumberFormat and the constructor take these values in the same positions,
            // so a request meets the same fields it was stored in.
            index = findOrAddNumberFormat(formatHandler.updateFooterHeight(), currencyType, symbolIndex,
                    decimalPlaces, decimalFlag, groupingFlag, negSectionType,
                    lastDigitFormat, symbolPos, leadingZeroFlag, numeralLanguage, str);
        }
        // -1 from the search, or the skipped search after a new symbol, leads to creation below.
        if (index >= 0) {
            ((LayoutBounds) valueElement.formatCache).setLeft(index);
            return index;
        }

        // The new pattern's index is returned; needsCurrenySymbol chooses unicode encoding for its
        // record.
        return createNumberFormat(formatHandler.updateFooterHeight(), currencyType, symbolIndex,
                decimalPlaces, decimalFlag, groupingFlag, negSectionType,
                lastDigitFormat, symbolPos, leadingZeroFlag, needsCurrenySymbol, numeralLanguage, str);
    }

    /**
     * Maps decimals and grouping onto built-in ids: 0 decimals gives 1 without and 3 with
     * separators; 2 decimals gives 2 without and 4 with. Any other decimal count gives -1.
     */
    private static int mapFormatType(int decimalPlaces, boolean f1000Separator) {
        int index = -1;
        switch (decimalPlaces) {
            case 0:
                if (f1000Separator) {
                    index = 3;
                } else {
                    index = 1;
                }
                break;
            case 2:
                if (f1000Separator) {
                    index = 4;
                } else {
                    index = 2;
                }
                break;
        }
        return index;
    }

    /**
     * Searches without creating anything. formatTable is consulted first, but only when localeFlag
     * is -1; then every pattern in the styles list is checked. Returns -1 when nothing matches.
     */
    private static int findOrAddNumberFormat(XlsWorkbook workbook,
                                             int numberFormat, int symbolIndex,
                                             int decimals, int groupingFlag,
                                             int groupingSize, int negativeStyle,
                                             int fractionMode, int sectionMode,
                                             int leadingZero, int localeFlag,
                                             String currenySymbol) {

        // For builtin number formats (No locales)

        if (localeFlag == -1) {
            // Column 0 of a row is the id returned. Columns 1 to 9 are compared in order with the
            // nine int arguments, and the string argument must be a single space.
            for (int i = 0; i < formatTable.length; i++) {
                int[] code = formatTable[i];
                if (code[1] == numberFormat
                        && code[2] == symbolIndex
                        && code[3] == decimals
                        && code[4] == groupingFlag
                        && code[5] == groupingSize
                        && code[6] == negativeStyle
                        && code[7] == fractionMode
                        && code[8] == sectionMode
                        && code[9] == leadingZero
                        && currenySymbol.equals(" ")) {
                    return code[0];
                }
            }
        }

        // Search the formats already created.

        ObjectList styles = workbook.getStyles();
        // Patterns are checked in creation order, and the first whose values all match supplies
        // the index.
        for (int i = 0; i < styles.size(); i++) {
            FormatPattern pattern = (FormatPattern) styles.elementAt(i);
            if (pattern.matchesNumberFormat(numberFormat, symbolIndex, decimals,
                    groupingFlag, groupingSize, negativeStyle, fractionMode,
                    sectionMode, leadingZero, localeFlag, currenySymbol)) {
                return pattern.index;
            }
        }
        return -1;
    }

    /**
     * True when all ten int fields equal the arguments in positional order and both symbol strings
     * are null or equal. The index parameter is compared with symbolIndex.
     */
    private boolean matchesNumberFormat(int numberFormat, int index, int decimals,
                                        int groupingFlag, int groupingSize,
                                        int negativeStyle, int fractionMode,
                                        int sectionMode, int leadingZero,
                                        int localeFlag, String currencySymbol) {

        if (formatType == numberFormat &&
            symbolIndex == index &&
            this.decimals == decimals &&
            this.groupingFlag == groupingFlag &&
            this.groupingSize == groupingSize &&
            this.negativeStyle == negativeStyle &&
            this.fractionMode == fractionMode &&
            this.sectionMode == sectionMode &&
            this.leadingZero == leadingZero &&
            this.localeFlag == localeFlag) {
            if ((this.currencySymbol == null && currencySymbol == null)
                    || (this.currencySymbol != null && this.currencySymbol
                            .equals(currencySymbol))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Constructs and registers the pattern, which fixes its index. unicode is set before
     * buildFormatString because the byte length computed there depends on it.
     */
    private static int createNumberFormat(XlsWorkbook workbook, int format,
                                          int index, int digits, int separator,
                                          int groupSeparator, int negativSection,
                                          int zeroDisplay, int positivSign, int zeroNumber,
                                          boolean option, int localeIndex, String currencySymbol) {

        FormatPattern pattern = new FormatPattern(workbook, format, index, digits,
                separator, groupSeparator, negativSection, zeroDisplay, positivSign, zeroNumber,
                localeIndex, currencySymbol);
        pattern.unicode = option;
        pattern.buildFormatString(workbook);
        return pattern.index;
    }

    /**
     * Builds three sections (positive, negative, zero) in patternParts with trailing text in
     * suffixes, then joins them with ';'. For example, no currency, negative style 1, grouping,
     * leading zero, 2 decimals and zero display 3 give #,##0.00;-#,##0.00;0.00.
     */
    private void buildFormatString(XlsWorkbook workbook) {

        StringBuffer[] patternParts = new StringBuffer[3];
        StringBuffer[] suffixes = new StringBuffer[3];
        patternParts[0] = new StringBuffer();
        patternParts[1] = new StringBuffer();
        patternParts[2] = new StringBuffer();
        suffixes[0] = new StringBuffer();
        suffixes[1] = new StringBuffer();
        suffixes[2] = new StringBuffer();
        String prefix = "";
        String suffix = "";
        String starPrefix = "* ";
        String minusSign = "-";
        // Only currency type 1 pads: it adds a fill after the currency and, in position 1, an
        // alignment prefix before it.
        boolean zeroOnPositive = formatType == 1;
        String decimalSeparator = ".";
        Object widthUnit = null;
        String negativePrefix = "";
        String negativeSuffix = "";
        // In spreadsheet format codes '_' followed by a character reserves that character's width.
        // "_-", "_(" and "_)" therefore keep positive and zero values aligned with negatives that
        // show a sign.
        switch (negativeStyle) {
            case 1:
                negativePrefix = minusSign;

                // Add unison character for alignment:

                if (zeroOnPositive) {
                    // prefix is used only in currency position 1; the other positions write the
                    // minus or opening parenthesis directly.
                    prefix = "_-";
                }
                break;
            case 2:
                negativeSuffix = minusSign;
                suffix = "_-";
                break;
            case 3:
                negativePrefix = "(";
                negativeSuffix = ")";
                if (zeroOnPositive) {
                    prefix = "_(";
                }
                suffix = "_)";
                break;
        }
        // A positive formatType places a currency name, fetched by symbolIndex from the workbook's
        // external names.
        if (formatType > 0) {

            String currency = (String) workbook.getExternalNames().elementAt(symbolIndex);
            // The name at index 0 is written without quotes; every other name is wrapped in double
            // quotes.
            boolean defaultCurrency = symbolIndex == 0;

            switch (sectionMode) {
                // Position 0: the currency comes first, then the fill, then the sign, so a
                // negative reads currency, fill, minus, digits.
                case 0:
                    boolean usesSymbolEnd = false;
                    // With usesSymbolEnd false the escaped separator is written after the name.
                    appendQuoted(usesSymbolEnd, this.currencySymbol, patternParts[0], currency, false, !defaultCurrency);
                    appendQuoted(usesSymbolEnd, this.currencySymbol, patternParts[1], currency, false, !defaultCurrency);
                    // With zero display 1 the zero section gets no currency and keeps only the
                    // fill and '#'.
                    if (fractionMode != 1) {
                        appendQuoted(usesSymbolEnd, this.currencySymbol, patternParts[2], currency, false, !defaultCurrency);
                    }

                    // Add unison character for alignment:

                    if (zeroOnPositive) {
                        // '*' followed by a space repeats the space to fill the cell, pushing the
                        // digits away from the currency.
                        patternParts[0].append(starPrefix);
                        patternParts[1].append(starPrefix);
                        patternParts[2].append(starPrefix);
                    }
                    // Style 3 opens the parenthesis in the negative section and falls through to
                    // add the closing parts; style 2 only adds suffixes. The same switch recurs in
                    // the later positions.
                    switch (negativeStyle) {
                        case 1:
                            patternParts[1].append(minusSign);
                            break;
                        case 3:
                            patternParts[1].append(negativePrefix);

                            //$FALL-THROUGH$
                        case 2:
                            suffixes[0].append(suffix);
                            suffixes[1].append(negativeSuffix);
                            suffixes[2].append(suffix);
                            break;
                    }
                    break;

                // Position 1: the sign parts come first, then the currency and the fill, so a
                // negative reads minus, currency, digits.
                case 1:
                    switch (negativeStyle) {
                        case 1:
                            patternParts[0].append(prefix); // Character for
                                                            // positive
                                                            // sign.
                            patternParts[1].append(negativePrefix);
                            patternParts[2].append(prefix);
                            break;
                        case 3:
                            patternParts[0].append(prefix); // Character for
                                                            // positive
                                                            // sign.
                            patternParts[1].append(negativePrefix);
                            patternParts[2].append(prefix);

                            //$FALL-THROUGH$
                        case 2:
                            suffixes[0].append(suffix); // Character for
                                                        // positive
                                                        // sign.
                            suffixes[1].append(negativeSuffix);
                            suffixes[2].append(suffix);
                            break;
                    }
                    usesSymbolEnd = false;
                    appendQuoted(usesSymbolEnd, this.currencySymbol, patternParts[0], currency, false, !defaultCurrency);
                    appendQuoted(usesSymbolEnd, this.currencySymbol, patternParts[1], currency, false, !defaultCurrency);
                    if (fractionMode != 1) {
                        appendQuoted(usesSymbolEnd, this.currencySymbol, patternParts[2], currency, false, !defaultCurrency);
                    }
                    if (zeroOnPositive) {
                        patternParts[0].append(starPrefix);
                        patternParts[1].append(starPrefix);
                        patternParts[2].append(starPrefix);
                    }
                    break;
                // Position 2: the sign goes before the digits, and the currency is appended to the
                // suffixes after the sign suffix. With parentheses the name therefore follows the
                // closing parenthesis.
                case 2:
                    switch (negativeStyle) {
                        case 1:
                            patternParts[1].append(minusSign);
                            break;
                        case 3:
                            patternParts[1].append(negativePrefix);

                            //$FALL-THROUGH$
                        case 2:
                            suffixes[0].append(suffix);
                            suffixes[1].append(negativeSuffix);
                            suffixes[2].append(suffix);
                            break;
                    }
                    // A null separator becomes a space only when this pattern's symbol is the
                    // workbook owner's default symbol and the static
                    // XlsFormatHandler.negativeParenthesesUsed is set.
                    boolean includeSpace = symbolIndex == workbook.owner.defaultSymbolIndex &&
                            XlsFormatHandler.negativeParenthesesUsed;

                    boolean useEnd = true;
                    appendQuoted(useEnd, this.currencySymbol, suffixes[0], currency, includeSpace, !defaultCurrency);
                    appendQuoted(useEnd, this.currencySymbol, suffixes[1], currency, includeSpace, !defaultCurrency);
                    if (fractionMode != 1) {
                        appendQuoted(useEnd, this.currencySymbol, suffixes[2], currency, includeSpace, !defaultCurrency);
                    }
                    break;
                // Position 3: the currency enters the suffixes before the sign suffix, so with
                // parentheses the name sits inside the closing parenthesis, and with style 2 it
                // sits before the trailing minus.
                case 3:
                    includeSpace = symbolIndex == workbook.owner.defaultSymbolIndex &&
                            XlsFormatHandler.negativeParenthesesUsed;
                    useEnd = true;
                    appendQuoted(useEnd, this.currencySymbol, suffixes[0], currency, includeSpace, !defaultCurrency);
                    appendQuoted(useEnd, this.currencySymbol, suffixes[1], currency, includeSpace, !defaultCurrency);
                    if (fractionMode != 1) {
                        appendQuoted(useEnd, this.currencySymbol, suffixes[2], currency, includeSpace, !defaultCurrency);
                    }
                    switch (negativeStyle) {
                        case 1:
                            patternParts[1].append(minusSign);
                            break;
                        case 3:
                            patternParts[1].append(negativePrefix);

                            //$FALL-THROUGH$
                        case 2:
                            suffixes[0].append(suffix);
                            suffixes[1].append(negativeSuffix);
                            suffixes[2].append(suffix);
                            break;
                    }
                    break;
            }
        } else {

            // Without a currency only the sign parts are added.
            switch (negativeStyle) {
                case 1:
                    patternParts[1].append(minusSign);
                    break;
                case 3:
                    patternParts[1].append(negativePrefix);

                    //$FALL-THROUGH$
                case 2:
                    suffixes[0].append(suffix);
                    suffixes[1].append(negativeSuffix);
                    suffixes[2].append(suffix);
                    break;
            }
        }
        // Grouping adds #,## ahead of the final integer digit, giving #,##0 or #,### once the
        // digit below is written.
        if (groupingSize >= 0) {
            String groupingSeparator = ",";

            // Only the positive and negative sections get digits here; the zero section is written
            // from fractionMode below.
            for (int i = 0; i < 2; i++) {
                patternParts[i].append('#').append(groupingSeparator).append(
                        '#').append('#');
            }
        }

        // Add leading zero or not:

        for (int i = 0; i < 2; i++) {
            // leadingZero 1 gives 0.50 for one half, 0 gives .50.
            if (leadingZero == 1) {
                patternParts[i].append('0');
            } else {
                patternParts[i].append('#');
            }
        }

        // The third section depends on the fraction mode.

        if (fractionMode == 1) {
            // '#' shows no digit for a zero, so a suppressed zero displays as empty.
            patternParts[2].append('#');
        } else if (fractionMode == 0) {
            patternParts[2].append('0');
        } else if (fractionMode == 3) {
            // With zero display 3 the third section is a full number: '0' when there are no
            // decimals or a leading zero is wanted, then '.' and one '0' per decimal. 2 decimals
            // with a leading zero give 0.00, without one .00.
            if (decimals == 0 || leadingZero == 1) {
                patternParts[2].append('0');
            }
            if (decimals > 0) {
                patternParts[2].append('.');
                for (int i = 0; i < decimals; i++) {
                    patternParts[2].append('0');
                }
            }
        } else if (fractionMode == 2) {
            // The zero section shows a literal '-'.
            patternParts[2].append('-');
        }

        // Add decimail characters:

        if (decimals > 0) {
            // Each of the first two sections gets '.' followed by one '0' per decimal place.
            for (int i = 0; i < 2; i++) {
                patternParts[i].append(decimalSeparator);
                for (int j = 0; j < decimals; j++) {
                    patternParts[i].append('0');
                }
            }
        }
        // Suffixes come last, so trailing signs, padding and any currency placed in positions 2
        // and 3 follow the digits.
        for (int i = 0; i < 3; i++) {
            if (suffixes[i] != null) {
                patternParts[i].append(suffixes[i]);
            }
        }

        // Join the sections with ';', the third only if not empty.

        patternParts[0].append(';').append(patternParts[1]);
        // When the zero section stayed empty the code has only two sections, such as 0.00;-0.00.
        if (patternParts[2].length() > 0) {
            patternParts[0].append(';').append(patternParts[2]);
        }
        formatString = patternParts[0].toString();

        // Add file locale at start of format string:

        if (localeFlag != -1) {
            // Any flag other than -1 and 1 prepends the empty prefix.
            prefix = "";
            switch (localeFlag) {
                case 1:
                    prefix = localeCodes[1];
                    break;
            }
            formatString = prefix + formatString;
        }

        // Byte length: characters times two for unicode, otherwise the character count. recordSize
        // adds 5, so a 20-character unicode string gives 40 and 45.
        if (unicode) {
            encodedLength = formatString.length() * 2;
        } else {
            encodedLength = formatString.length();
        }
        recordSize = encodedLength + 5;
    }

    /**
     * Returns the format index for a date, time or date-time element. fieldType 9 forces date-only
     * and 10 time-only; other types take the element's date-time order. Elements asking for the
     * system default get fixed ids or locale-derived formats; all others get an equal existing
     * pattern or a new one.
     */
    static int resolveDateFormat(XlsFormatHandler formatHandler,
            AbstractValueElement valueElement, int fieldType) {

        // Same cache scheme as resolveNumberFormat: -1 means nothing stored, and a disabled flag
        // marks an element free of formulas.
        if (valueElement.formatCache == null) {
            valueElement.formatCache = new LayoutBounds();
        }
        if (((LayoutBounds) valueElement.formatCache).getLeft() == -1) {
            AbstractValueElement element = valueElement;
            if (element.dateOrderFormula == null && element.yearTypeFormula == null &&
                element.monthTypeFormula == null &&
                element.dayTypeFormula == null && element.dayOfWeekTypeFormula == null &&
                element.getDateFormatTypeFormula() == null &&
                element.calendarTypeFormula == null && element.eraTypeFormula == null &&
                element.datePrefixSeparatorFormula == null && element.dateFirstSeparatorFormula == null &&
                element.dateSecondSeparatorFormula == null && element.dateSuffixSeparatorFormula == null &&
                element.dateTimeSeparatorFormula == null && element.dayOfWeekSeparatorFormula == null &&
                element.dayOfWeekPositionFormula == null && element.dayOfWeekEnclosureFormula == null &&
                element.amPmOrderFormula == null && element.timeBaseFormula == null &&
                element.dayOfWeekEnclosureFormula == null && element.hourTypeFormula == null &&
                element.minuteTypeFormula == null && element.secondTypeFormula == null &&
                element.hourMinuteSeparatorFormula == null && element.minuteSecondSeparatorFormula == null) {
                ((LayoutBounds) valueElement.formatCache).setEnabled(false);
            }
        } else if (!((LayoutBounds) valueElement.formatCache).isEnabled()) {
            return ((LayoutBounds) valueElement.formatCache).getLeft();
        }

        // Selects the context-specific branch below; the variables collected before it are then
        // not used.
        boolean isContextSpecific = valueElement.getUseSystemDefaultFormat();
        int dateFormatType = valueElement.dateOrder;
        int yearType = valueElement.yearType;
        int monthType = valueElement.monthType;
        int dayType = valueElement.dayType;
        int dayOfWeekType = valueElement.dayOfWeekType;
        int contextType = valueElement.getDateFormatType();
        String prefixSeparator = valueElement.datePrefixSeparator;
        String separator1 = valueElement.dateFirstSeparator;
        String separator2 = valueElement.dateSecondSeparator;
        String suffixSeparator = valueElement.dateSuffixSeparator;
        String dayOfWeekSeparator = valueElement.dayOfWeekSeparator;
        int dayOfWeekPosition = valueElement.dayOfWeekPosition;
        // The weekday enclosure code is held in a variable named useSystemDefaultFormat and passed
        // on as the enclosure.
        int useSystemDefaultFormat = valueElement.dayOfWeekEnclosure;
        int timeCode = 0;
        String[] amPm = new String[2];
        String hourMinuteSeparator = null;
        int timeBase = 1;
        int timeSuffixType = 1;
        int hourType = 2;
        int minuteType = 2;
        int secondType = 2;

        // fieldType 9 gives timeCode 2 (date only) and 10 gives 3 (time only); other types ask the
        // element for its effective date-time order.
        switch (fieldType) {
            case 9:
                timeCode = 2;
                break;
            case 10:
                timeCode = 3;
                break;
            default:
                timeCode = valueElement.getEffectiveDateTimeOrder(formatHandler);
                break;

        }
        // Getter values replace the initial defaults before any formula is considered.
        amPm[0] = valueElement.getAmString();
        amPm[1] = valueElement.getPmString();
        timeBase = valueElement.getTimeBase();
        timeSuffixType = valueElement.getAmPmOrder();
        hourType = valueElement.getHourType();
        minuteType = valueElement.getMinuteType();
        secondType = valueElement.getSecondType();
        // Entry 0 joins date and time, 1 separates hour and minute, and 2 separates minute and
        // second.
        String[] str = new String[3];
        str[0] = valueElement.getDateTimeSeparator();
        str[1] = valueElement.getHourMinuteSeparator();
        str[2] = valueElement.getMinuteSecondSeparator();
        dayOfWeekPosition = valueElement.getDayOfWeekPosition();

        // Formulas are evaluated only while the cache's enabled flag is on; it was switched off
        // above for elements without any formula.
        if (((LayoutBounds) valueElement.formatCache).isEnabled()) {
            dateFormatType = Element.getFormulaValue(formatHandler, valueElement.dateOrderFormula, valueElement.dateOrder, valueElement.field);
            yearType = Element.getFormulaValue(formatHandler, valueElement.yearTypeFormula, valueElement.yearType, valueElement.field);
            monthType = Element.getFormulaValue(formatHandler, valueElement.monthTypeFormula, valueElement.monthType, valueElement.field);
            dayType = Element.getFormulaValue(formatHandler, valueElement.dayTypeFormula, valueElement.dayType, valueElement.field);
            dayOfWeekType = Element.getFormulaValue(formatHandler, valueElement.dayOfWeekTypeFormula, valueElement.dayOfWeekType, valueElement.field);
            contextType = Element.getFormulaValue(formatHandler, valueElement.getDateFormatTypeFormula(), valueElement.getDateFormatType(), valueElement.field);
            prefixSeparator = Element.getFormulaValue(formatHandler, valueElement.datePrefixSeparatorFormula, valueElement.datePrefixSeparator, valueElement.field);
            separator1 = Element.getFormulaValue(formatHandler, valueElement.dateFirstSeparatorFormula, valueElement.dateFirstSeparator, valueElement.field);
            separator2 = Element.getFormulaValue(formatHandler, valueElement.dateSecondSeparatorFormula, valueElement.dateSecondSeparator, valueElement.field);
            suffixSeparator = Element.getFormulaValue(formatHandler, valueElement.dateSuffixSeparatorFormula, valueElement.dateSuffixSeparator, valueElement.field);
            dayOfWeekSeparator = Element.getFormulaValue(formatHandler, valueElement.dayOfWeekSeparatorFormula, valueElement.dayOfWeekSeparator, valueElement.field);
            dayOfWeekPosition = Element.getFormulaValue(formatHandler, valueElement.dayOfWeekPositionFormula, valueElement.dayOfWeekPosition, valueElement.field);
            useSystemDefaultFormat = Element.getFormulaValue(formatHandler, valueElement.dayOfWeekEnclosureFormula, valueElement.dayOfWeekEnclosure, valueElement.field);
            timeSuffixType = Element.getFormulaValue(formatHandler, valueElement.amPmOrderFormula, valueElement.amPmOrder, valueElement.field);
            timeBase = Element.getFormulaValue(formatHandler, valueElement.timeBaseFormula, valueElement.timeBase, valueElement.field);
            hourType = Element.getFormulaValue(formatHandler, valueElement.hourTypeFormula, valueElement.hourType, valueElement.field);
            minuteType = Element.getFormulaValue(formatHandler, valueElement.minuteTypeFormula, valueElement.minuteType, valueElement.field);
            secondType = Element.getFormulaValue(formatHandler, valueElement.secondTypeFormula, valueElement.secondType, valueElement.field);
            str[0] = Element.getFormulaValue(formatHandler, valueElement.dateTimeSeparatorFormula, valueElement.dateTimeSeparator, valueElement.field);
            str[1] = Element.getFormulaValue(formatHandler, valueElement.hourMinuteSeparatorFormula, valueElement.hourMinuteSeparator, valueElement.field);
            str[2] = Element.getFormulaValue(formatHandler, valueElement.minuteSecondSeparatorFormula, valueElement.minuteSecondSeparator, valueElement.field);
        }

        // Escape time separators other than ':':

        for (int i = 1; i < 3; i++) {
            // Time separators other than ':' get a leading backslash so the format shows them
            // literally, e.g. "." becomes "\."; entry 0, the date-time separator, is left as it
            // is.
            if (!":".equals(str[i])) {
                str[i] = '\\' + str[i];
            }
        }
        // The system-default path returns before any pattern search, and its fixed ids are not
        // stored in the element's cache.
        if (isContextSpecific) {
            switch (contextType) {
                // contextType 0 derives the format from the locale pattern and keeps it in the
                // handler's popColumnState() slots: slot 0 for date-only and unknown types, slot 1
                // for type 15, which detects with the element's timeCode. While a slot is
                // negative, detection runs again.
                case 0:
                    switch (fieldType) {
                        case 9:
                            if (formatHandler.popColumnState()[0] < 0) {
                                formatHandler.popColumnState()[0] = detectDateFormat(formatHandler,
                                        2);
                            }
                            return formatHandler.popColumnState()[0];
                        case 10:
                            // usesTwelveHourClock caches its answer statically, so every report
                            // gets the same choice between ids 19 and 21 until reset().
                            if (usesTwelveHourClock(formatHandler)) {
                                return 19;
                            }
                            return 21;
                        case 15:
                            if (formatHandler.popColumnState()[1] < 0) {
                                formatHandler.popColumnState()[1] = detectDateFormat(formatHandler,
                                        timeCode);
                            }
                            return formatHandler.popColumnState()[1];
                        default:
                            BaseUtils.logInfo("unknown data type " + fieldType);
                            if (formatHandler.popColumnState()[0] < 0) {
                                formatHandler.popColumnState()[0] = detectDateFormat(formatHandler,
                                        2);
                            }
                            return formatHandler.popColumnState()[0];
                    }

                // Every other context type maps field type and timeCode onto fixed built-in ids
                // without creating a pattern.
                default:
                    switch (fieldType) {
                        case 9:
                            return 14;
                        case 10:
                            if (usesTwelveHourClock(formatHandler)) {
                                return 19;
                            }
                            return 21;
                        case 15:
                            switch (timeCode) {
                                case 2:
                                    return 14;
                                case 3:
                                    return 20;
                                default:
                                    return 22;
                            }
                        default:
                            BaseUtils.logInfo("Unknown short type " + fieldType);
                            return 14;
                    }

            }
        }
        // Separators in the order buildDatePattern reads them: prefix, first, second, suffix,
        // weekday.
        String[] separators = new String[5];
        separators[0] = prefixSeparator;
        separators[1] = separator1;
        separators[2] = separator2;
        separators[3] = suffixSeparator;
        separators[4] = dayOfWeekSeparator;
        // Becomes the pattern's localeFlag; 1 prepends localeCodes[1].
        int numeralLanguage = getNumeralLanguageIndex(valueElement, formatHandler);
        // findDateFormat and createDateFormat take the same arguments in the same order, so a
        // created pattern is found by the next equal request.
        int index = findDateFormat(formatHandler.updateFooterHeight(), dateFormatType, yearType,
                monthType, dayType, dayOfWeekType,
                separators, dayOfWeekPosition,
                useSystemDefaultFormat, timeCode,
                timeBase, hourType, minuteType,
                secondType, str, amPm, timeSuffixType, numeralLanguage);
        // Only an index found by the search is cached; this path and the one below are the only
        // exits after the system-default branch.
        if (index >= 0) {
            ((LayoutBounds) valueElement.formatCache).setLeft(index);
            return index;
        }
        return createDateFormat(formatHandler.updateFooterHeight(), dateFormatType, yearType, monthType,
                dayType, dayOfWeekType, separators, dayOfWeekPosition,
                useSystemDefaultFormat, timeCode, timeBase, hourType,
                minuteType, secondType, str, amPm, timeSuffixType, numeralLanguage);
    }

    /**
     * Scans the styles list for patterns whose hourType field (which holds the timeCode) equals
     * timeCode. Codes 0, 1 and 2 need a date match, and code 2 returns on it. Codes 0, 1 and 3
     * then need a time match, and any other code never matches.
     */
    private static int findDateFormat(XlsWorkbook workbook, int dateOrder, int yearType,
                                      int monthType, int dayType, int dayOfWeekType,
                                      String[] dateSeparators, int dayOfWeekPosition,
                                      int dayOfWeekEnclosure, int timeCode,
                                      int timeBase, int hourType, int minuteType, int secondType,
                                      String[] timeSeparators, String[] amPm, int amPmOrder,
                                      int localeFlag) {

        ObjectList styles = workbook.getStyles();
        for (int i = 0; i < styles.size(); i++) {
            FormatPattern pattern = (FormatPattern) styles.elementAt(i);
            // Number patterns keep hourType at 0 and so pass this filter only for timeCode 0.
            if (pattern.hourType == timeCode) {
                switch (timeCode) {
                    case 0: // Date before time.

                    case 1: // Time before date.

                    case 2: // Only date.

                        // Arguments are passed positionally; matchesDateFormat's parameter names
                        // differ but line up with the fields the constructor filled at those
                        // positions.
                        if (!pattern.matchesDateFormat(dateOrder, yearType,
                                monthType, dayType, dayOfWeekType, dateSeparators,
                                dayOfWeekPosition, dayOfWeekEnclosure, localeFlag)) {
                            continue;
                        }
                        if (timeCode == 2) {
                            return pattern.index;
                        }
                        break;

                    case 3: // Only time.

                        break;
                    default:
                        continue;
                }
                if (pattern.matchesTimeFormat(timeCode, timeBase,
                        hourType, minuteType, secondType, timeSeparators,
                        amPm, amPmOrder, localeFlag)) {
                    return pattern.index;
                }
            }
        }
        return -1;
    }

    /**
     * Compares each parameter with the field filled from the same constructor position. Both
     * separator arrays must have exactly five entries, equal by equals, and the locale flags must
     * agree.
     */
    private boolean matchesDateFormat(int datePosition, int dayType,
                                      int monthType, int yearType, int dayOfWeekType,
                                      String[] separators, int dayOfWeekPosition, int timeBase,
                                      int localeFlag) {
        if (this.datePosition == datePosition
                && this.dayType == dayType
                && this.monthType == monthType
                && this.yearType == yearType
                && this.amPmOrder == dayOfWeekType
                && this.dayOfWeekPosition == dayOfWeekPosition
                && this.timeBase == timeBase
                && separators != null
                && this.dateLabels != null
                && this.dateLabels.length == 5
                && separators.length == 5
                && this.dateLabels[0].equals(separators[0])
                && this.dateLabels[1].equals(separators[1])
                && this.dateLabels[2].equals(separators[2])
                && this.dateLabels[3].equals(separators[3])
                && this.dateLabels[4].equals(separators[4])) {
            if (this.localeFlag == localeFlag) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares by constructor position: the hourType field against the time code, minuteType
     * against the time base, and so on. The stored time separators and AM/PM array must equal the
     * given arrays in length and in every entry, and the locale flags must agree.
     */
    private boolean matchesTimeFormat(int hourType, int minuteType, int secondType,
                                      int timeBase, int timeCode,
                                      String[] timeSeparators, String[] partLabels,
                                      int amPmOrder, int localeFlag) {

        if (this.hourType == hourType &&
            this.minuteType == minuteType
                && this.secondType == secondType
                && this.timeSuffixType == timeBase
                && this.dateFormatType == timeCode
                && this.timeCode == amPmOrder) {
            // A pattern without stored arrays, or with arrays of a different length, never
            // matches.
            if (this.partLabels != null
                    && timeSeparators != null
                    && this.partLabels.length == timeSeparators.length) {
                if (this.separators != null && partLabels != null
                        && this.separators.length == partLabels.length) {
                    for (int i = 0; i < this.partLabels.length; i++) {
                        if (!this.partLabels[i].equals(timeSeparators[i])) {
                            return false;
                        }
                    }
                    for (int i = 0; i < this.separators.length; i++) {
                        if (!this.separators[i].equals(partLabels[i])) {
                            return false;
                        }
                    }
                    if (this.localeFlag != localeFlag) {
                        return false;
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Constructs and registers the pattern, which fixes its index. It then builds the date part,
     * the time part or both, joins them with timeSeparators[0] in the order timeCode gives, adds
     * the locale prefix and computes the lengths.
     */
    private static int createDateFormat(XlsWorkbook workbook, int dateOrder, int yearType,
                                        int monthType, int dayType, int dayOfWeekType,
                                        String[] dateSeparators, int dayOfWeekPosition,
                                        int dayOfWeekEnclosure, int timeCode,
                                        int timeBase, int hourType, int minuteType, int secondType,
                                        String[] timeSeparators, String[] amPm, int amPmOrder,
                                        int localeFlag) {

        FormatPattern pattern = new FormatPattern(workbook, dateOrder, yearType, monthType,
                dayType, dayOfWeekType, dateSeparators, dayOfWeekPosition,
                dayOfWeekEnclosure, timeCode, timeBase, hourType, minuteType, secondType,
                timeSeparators, amPm, amPmOrder, localeFlag);

        StringBuffer formatString = null;
        StringBuffer dateFormat;
        StringBuffer timeFormat;
        // Codes 2 and 3 build a single part; every other code, including 0 and 1, builds both.
        switch (timeCode) {
            case 2: // Only date.

                formatString = buildDatePattern(dateOrder, yearType,
                        monthType, dayType, dayOfWeekType,
                        dateSeparators, dayOfWeekPosition, dayOfWeekEnclosure);
                break;
            case 3: // Only time.

                formatString = buildTimePattern(timeBase, hourType,
                        minuteType, secondType, timeSeparators, amPm,
                        amPmOrder);
                break;
            default: // Both.

                dateFormat = buildDatePattern(dateOrder, yearType,
                        monthType, dayType, dayOfWeekType,
                        dateSeparators, dayOfWeekPosition, dayOfWeekEnclosure);
                // In a combined format the time part gets no AM/PM array and order 1, so AM/PM,
                // when used, follows the time.
                timeFormat = buildTimePattern(timeBase, hourType, minuteType,
                        secondType, timeSeparators, null, 1);
                // Code 0 puts the date first, e.g. dd.mm.yyyy, the two-space separator, then
                // hh:mm:ss; any other code reverses the parts.
                if (timeCode == 0) {
                    formatString = dateFormat.append(timeSeparators[0]).append(
                            timeFormat);
                } else {
                    formatString = timeFormat.append(timeSeparators[0])
                            .append(dateFormat);
                }
                break;
        }

        // Add file locale at start of format string:

        if (localeFlag != -1) {
            String prefix = "";
            switch (localeFlag) {
                case 1:
                    prefix = localeCodes[1];
                    break;
            }
            formatString = new StringBuffer().append(prefix)
                    .append(formatString);
        }
        pattern.formatString = formatString.toString();

        // unicode is never set on this path, so the byte length equals the character count.
        if (pattern.unicode) {
            pattern.encodedLength = pattern.formatString.length() * 2;
        } else {
            pattern.encodedLength = pattern.formatString.length();
        }
        pattern.recordSize = pattern.encodedLength + 5;
        return pattern.index;
    }

    /**
     * Builds date text from type codes. Day or year code 2 and month code 4 omit that part, and
     * unknown codes log and fall back to two letters. The weekday goes before the date in
     * datePart1 or after it in datePart2, and the parts are joined with the separator following
     * the previous present part.
     */
    private static StringBuffer buildDatePattern(int dateOrder, int yearType,
                                                 int monthType, int dayType, int dayOfWeekType,
                                                 String[] dateSeparators, int dayOfWeekPosition,
                                                 int dayOfWeekEnclosure) {

        StringBuffer dayFormat = new StringBuffer();
        StringBuffer monthFormat = new StringBuffer();
        StringBuffer yearFormat = new StringBuffer();
        StringBuffer datePart1 = new StringBuffer();
        StringBuffer datePart2 = new StringBuffer();
        // Day codes: 0 gives d, 1 gives dd, 2 omits the day.
        switch (dayType) {
            case 0:
                dayFormat.append('d');
                break;
            case 1:
                dayFormat.append('d').append('d');
                break;
            case 2:
                break;
            default:
                dayFormat.append('d').append('d');
                BaseUtils.logInfo("day type not defined");
                break;
        }
        switch (monthType) {
            case 0:
                monthFormat.append('m');
                break;
            case 1:
                monthFormat.append('m').append('m');
                break;
            case 2:
                monthFormat.append('m').append('m').append('m');
                break;
            case 3:
                monthFormat.append('m').append('m').append('m').append('m');
                break;
            case 4:
                break;
            default:
                monthFormat.append('m').append('m');
                BaseUtils.logInfo("month type not defined");
                break;
        }
        switch (yearType) {
            case 0:
                yearFormat.append('y').append('y');
                break;
            case 1:
                yearFormat.append('y').append('y').append('y').append('y');
                break;
            case 2:
                break;
            default:
                yearFormat.append('y').append('y');
                BaseUtils.logInfo("year type not defined");
                break;
        }
        String startChar;
        String endChar;
        // Brackets are backslash-escaped so the format shows them literally.
        switch (dayOfWeekEnclosure) {
            case 1:
                startChar = "(";
                endChar = ")";
                break;
            case 2:
                startChar = "<";
                endChar = ">";
                break;
            case 3:
                startChar = "\\[";
                endChar = "\\]";
                break;
            default:
                startChar = "";
                endChar = "";
                break;
        }
        // datePart2 starts with the suffix separator, so a weekday placed after the date follows
        // it.
        datePart2.append(dateSeparators[3]);
        // Type 0 writes ddd, type 1 dddd, and any other type writes no weekday. Position 1 puts it
        // after the date with separator 4 before it; any other position puts it first with
        // separator 4 after it.
        switch (dayOfWeekType) {
            case 0:
                switch (dayOfWeekPosition) {
                    case 1:
                        datePart2.append(dateSeparators[4]).append(startChar)
                                .append("ddd").append(endChar);
                        break;
                    default:
                        datePart1.append(startChar).append("ddd").append(endChar)
                                .append(dateSeparators[4]);
                        break;
                }
                break;
            case 1:
                switch (dayOfWeekPosition) {
                    case 1:
                        datePart2.append(dateSeparators[4]).append(startChar)
                                .append("dddd").append(endChar);
                        break;
                    default:
                        datePart1.append(startChar).append("dddd").append(endChar)
                                .append(dateSeparators[4]);
                        break;
                }
                break;
        }
        // The prefix separator follows any leading weekday, so it sits directly before the first
        // date part.
        datePart1.append(dateSeparators[0]);
        StringBuffer[] segments = new StringBuffer[3];
        // Each order fills the three segment slots; an unknown order logs and uses day, month,
        // year.
        switch (dateOrder) {
            case 0: // Year, month, day:

                segments[0] = yearFormat;
                segments[1] = monthFormat;
                segments[2] = dayFormat;
                break;
            case 1: // Day, month, year:

                segments[2] = yearFormat;
                segments[1] = monthFormat;
                segments[0] = dayFormat;
                break;
            case 2: // Month, day, year:

                segments[2] = yearFormat;
                segments[0] = monthFormat;
                segments[1] = dayFormat;
                break;
            default:
                BaseUtils.logInfo("date order not defined");
                segments[2] = yearFormat;
                segments[1] = monthFormat;
                segments[0] = dayFormat;
        }
        // index remembers the slot after the last written segment, so the separator before the
        // second part is [1] and before the third is [2]. If the middle part is omitted, the outer
        // parts are joined by [1]. Day-month-year with "." separators and two-letter codes gives
        // dd.mm.yyyy.
        int index = -1;
        for (int i = 0; i < 3; i++) {
            if (segments[i].length() > 0) {
                if (index != -1) {
                    datePart1.append(dateSeparators[index]);
                }
                datePart1.append(segments[i]);
                index = i + 1;
            }
        }

        // Keep a trailing 'd' apart from a following 'd':

        if (datePart1 != null && datePart2 != null && datePart1.length() > 0
                && datePart2.length() > 0
                && 'd' == datePart1.charAt(datePart1.length() - 1)
                && 'd' == datePart2.charAt(0)) {
            // Without the space, a date ending in d followed directly by a weekday would merge:
            // yyyy-mm-dd plus dddd would read as dddddd.
            datePart1.append(' ');
        }
        datePart1.append(datePart2);
        return datePart1;
    }

    /**
     * Writes hour, minute and second codes with separators 1 and 2; codes other than 0 and 1 omit
     * that part. Types 0, 0, 0 with ':' separators give hh:mm:ss.
     */
    private static StringBuffer buildTimePattern(int timeBase, int hourType, int minuteType,
                                                 int secondType, String[] timeSeparators,
                                                 String[] amPm, int amPmOrder) {

        StringBuffer strBuffer = new StringBuffer();
        boolean needsSeparator = false;
        switch (hourType) {
            case 0:
                strBuffer.append("hh");
                needsSeparator = true;
                break;
            case 1:
                strBuffer.append("h");
                needsSeparator = true;
                break;
            default:
                break;

        }
        // Without an hour, minutes get no separator but set needsSeparator, so seconds after them
        // still get separator 2.
        switch (minuteType) {
            case 0:
                if (needsSeparator) {
                    strBuffer.append(timeSeparators[1]);
                } else {
                    needsSeparator = true;
                }
                strBuffer.append("mm");
                break;
            case 1:
                if (needsSeparator) {
                    strBuffer.append(timeSeparators[1]);
                } else {
                    needsSeparator = true;
                }
                strBuffer.append("m");
                break;
            default:
                break;
        }
        // Seconds get separator 2 whenever an hour or minute was written before them.
        switch (secondType) {
            case 0:
                if (needsSeparator) {
                    strBuffer.append(timeSeparators[2]);
                }
                strBuffer.append("ss");
                break;
            case 1:
                if (needsSeparator) {
                    strBuffer.append(timeSeparators[2]);
                }
                strBuffer.append("s");
                break;
            default:
                break;
        }
        // AM/PM follows the time after a space when amPmOrder is 1; any other order puts AM/PM and
        // a space before it.
        if (timeBase == 0) { // Use 12 hour clock:

            if (amPmOrder == 1) {
                strBuffer.append(" AM/PM");
            } else {
                StringBuffer newBuffer = new StringBuffer("AM/PM ");
                newBuffer.append(strBuffer);
                strBuffer = newBuffer;
            }
        }
        return strBuffer;
    }

    /**
     * The pattern letters in the order DateFormatSymbols lists local pattern characters, so index
     * 1 is 'y', 5 is 'H' and 15 is 'h'. findLocalPatternIndex logs whenever a locale maps a
     * position to a different letter.
     */
    static char[] patternChars = { 'G', 'y', 'M', 'd', 'k', 'H', 'm', 's', 'S', 'E', 'D', 'F', 'w', 'W', 'a', 'h', 'K', 'z' };

    /**
     * Counts how often currentChar repeats from index onward, stopping at the first other
     * character. 'y' at 0 in yyyy.MM.dd gives 4, and an index at or past the end gives 0.
     */
    private static int countPatternChars(String pattern, char currentChar, int index) {
        int count = 0;
        for (int i = index; i < pattern.length(); i++) {

            char ch = pattern.charAt(i);

            if (ch == currentChar) {
                count++;
            } else {
                break;
            }
        }
        return count;
    }

    /**
     * Looks up the localized letter at position index of localPatternChars and returns its first
     * position in localPattern, or -1 if absent. An index beyond those characters throws
     * ParseException. Both statics must be initialised first.
     */
    private static int findLocalPatternIndex(int index) throws ParseException {
        if (index < localPatternChars.length()) {
            char ch = localPatternChars.charAt(index);
            int count = localPattern.indexOf(ch);
            if (ch != patternChars[index]) {
                BaseUtils
                        .logInfo("pattern char mapping " + ch + " : " + patternChars[index]);
            }
            return count;
        }
        throw new ParseException(localPatternChars, index);
    }

    /**
     * Cached result of usesTwelveHourClock, shared by all reports until reset().
     */
    private static boolean twelveHourClock = false;

    /**
     * Set once the clock has been checked, whether or not the check succeeded.
     */
    private static boolean clockChecked = false;

    /**
     * @param report
     *            for locale
     * @return true if the locale pattern has no 'H' hour field.
     */
    private static boolean usesTwelveHourClock(Report report) {
        // clockChecked is set before the lookup, so a failed lookup is cached as well and leaves
        // false.
        if (clockChecked) {
            return twelveHourClock;
        }
        clockChecked = true;
        // initLocalPattern does nothing once localPattern is set, including when
        // initDefaultLocalPattern set it from the default locale.
        initLocalPattern(report);
        try {
            // Index 5 is 'H'. If the locale's letter for it is missing from the pattern, the
            // result is -1 and the flag becomes true.
            int index = findLocalPatternIndex(5);

            twelveHourClock = index == -1;
        } catch (Throwable e) {
            BaseUtils.printStackTrace(e);
        }
        return twelveHourClock;
    }

    /**
     * The locale's FULL date-time pattern with quoted text removed; null means not yet
     * initialised.
     */
    private static String localPattern = null;

    /**
     * Local pattern letters of the same locale, indexed like patternChars; reset() leaves them in
     * place.
     */
    private static String localPatternChars = null;

    /**
     * This method is only called to find out if 12-hour clock applies.
     */
    private static void initLocalPattern(Report report) {
        // Runs once until reset(); the first initialiser to run fills the statics for both.
        if (null != localPattern) {
            return;
        }

        // Initialise:

        Locale locale = null;
        try {
            // If the locale cannot be read, an error is logged and locale stays null.
            locale = report.getLocaleProvider().getLocale();
        } catch (Throwable e) {
            BaseUtils.logError("xls export: can not determine locale");
        }
        // The FULL date and FULL time style is taken; its localized pattern and local pattern
        // characters feed every later lookup.
        SimpleDateFormat format = (SimpleDateFormat) DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, locale);
        localPattern = format.toLocalizedPattern();

        localPatternChars = format.getDateFormatSymbols().getLocalPatternChars();
        if (BaseUtils.isDebugEnabled()) {
            BaseUtils.logDebug("local pattern chars =" + localPatternChars);
        }
        // A blank pattern is replaced by an empty string, which stops later re-initialisation and
        // makes every lookup return -1.
        if (localPattern == null || localPattern.trim().length() == 0) {
            if (BaseUtils.isDebugEnabled()) {
                BaseUtils.logDebug("date pattern not found");
            }
            localPattern = "";
            return;
        }
        if (BaseUtils.isDebugEnabled()) {
            BaseUtils.logDebug("local pattern =" + localPattern);
        }
        // Quoted literal text is removed so that letters inside quotes are not taken for fields.
        removeQuotedParts();
    }

    /**
     * Same as initLocalPattern but for the JVM's default locale. It is used by detectDateFormat;
     * whichever initialiser runs first fills the shared statics.
     */
    private static void initDefaultLocalPattern() {
        if (null != localPattern) {
            return;
        }

        // Initialise:

        SimpleDateFormat format = (SimpleDateFormat) DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL);
        localPattern = format.toLocalizedPattern();

        localPatternChars = format.getDateFormatSymbols().getLocalPatternChars();
        if (BaseUtils.isDebugEnabled()) {
            BaseUtils.logDebug("local pattern chars =" + localPatternChars);
        }
        if (localPattern == null || localPattern.trim().length() == 0) {
            if (BaseUtils.isDebugEnabled()) {
                BaseUtils.logDebug("date pattern not found");
            }
            localPattern = "";
            return;
        }
        if (BaseUtils.isDebugEnabled()) {
            BaseUtils.logDebug("local pattern =" + localPattern);
        }
        removeQuotedParts();
    }

    /**
     * Removes every quoted part, quotes included, from the local pattern.
     */
    private static void removeQuotedParts() {
        // Each pass removes the first quoted span, quotes included, and repeats. A quote without a
        // partner ends the loop and stays in place. EEEE d 'de' MMMM becomes EEEE d  MMMM.
        boolean hasTurned;
        do {

            // Find first '

            int quotePos = 0;
            int endPos = 0;
            boolean hasTurned3 = false;
            hasTurned = false;
            for (; quotePos < localPattern.length(); quotePos++) {
                if (localPattern.charAt(quotePos) == '\'') {
                    hasTurned3 = true;
                    break;
                }
            }
            if (hasTurned3) {

                // Find second '

                for (endPos = quotePos + 1; endPos < localPattern.length(); endPos++) {
                    if (localPattern.charAt(endPos) == '\'') {
                        hasTurned = true;
                        break;
                    }
                }
                if (hasTurned) {
                    StringBuffer newPattern = new StringBuffer();
                    newPattern.append(localPattern.substring(0, quotePos));
                    // Text after the closing quote is kept only when some exists.
                    if (endPos < localPattern.length() - 1) {
                        newPattern.append(localPattern.substring(endPos + 1));
                    }
                    localPattern = newPattern.toString();
                }
            }
        } while (hasTurned);
    }

    /**
     * Derives a date/time format from the pattern of the default locale.
     */
    private static int detectDateFormat(XlsFormatHandler formatHandler, int fieldType) {
        initDefaultLocalPattern();
        int dateFormatType = 1;
        int yearType = 2;
        int monthType = 4;
        int dayType = 2;
        int dayTypeOfWeek = 2;
        int dayTypeOfWeekPlacement = 0;
        int yearPosition = -1;
        int monthPosition = -1;
        int dayPosition = -1;
        int weekPosition = -1;
        int yearCount = 0;
        int monthCount = 0;
        int dayCount = 0;
        int dayTypeOfWeekCount = 0;
        String separator1 = null;
        String separator2 = null;
        String separator3 = null;

        // Time-only formats need no date fields, so their date codes keep the initial values for
        // buildDateFormat.
        if (fieldType != 3) {
            try {
                yearPosition = findLocalPatternIndex(1);
                if (yearPosition == -1) {
                    return -1;
                }
                char ch = localPatternChars.charAt(1);
                yearCount = countPatternChars(localPattern, ch, yearPosition);
                // Four letters give 4-digit years (type 1) and two letters 2-digit years (type 0);
                // other counts log and use type 1.
                switch (yearCount) {
                    case 4:
                        yearType = 1;
                        break;
                    case 2:
                        yearType = 0;
                        break;
                    default:
                        BaseUtils.logInfo("year char found " + yearCount);
                        yearType = 1;
                        break;
                }
                monthPosition = findLocalPatternIndex(2);
                if (monthPosition == -1) {
                    return -1;
                }
                ch = localPatternChars.charAt(2);
                monthCount = countPatternChars(localPattern, ch, monthPosition);
                // Runs of 1 to 4 letters map to month types 0 to 3; any longer run uses 3.
                switch (monthCount) {
                    case 1:
                        monthType = 0;
                        break;
                    case 2:
                        monthType = 1;
                        break;
                    case 3:
                        monthType = 2;
                        break;
                    case 4:
                        monthType = 3;
                        break;
                    default:
                        BaseUtils.logInfo("month count " + monthCount);
                        monthType = 3;
                        break;
                }
                dayPosition = findLocalPatternIndex(3);
                if (dayPosition == -1) {
                    BaseUtils.logInfo("day not found in   " + localPatternChars);
                    return -1;
                }
                ch = localPatternChars.charAt(3);
                dayCount = countPatternChars(localPattern, ch, dayPosition);
                // One letter gives type 0 and two give type 1; any other count logs and uses 0.
                switch (dayCount) {
                    case 1:
                        dayType = 0;
                        break;
                    case 2:
                        dayType = 1;
                        break;
                    default:
                        BaseUtils.logInfo("day count " + dayCount);
                        dayType = 0;
                        break;
                }
                // Three weekday letters give type 0 and four give type 1. Any other count, or no
                // weekday at all, uses 1 with a log.
                weekPosition = findLocalPatternIndex(9);
                if (weekPosition != -1) {
                    ch = localPatternChars.charAt(9);
                    dayTypeOfWeekCount = countPatternChars(localPattern, ch, weekPosition);
                    switch (dayTypeOfWeekCount) {
                        case 3:
                            dayTypeOfWeek = 0;
                            break;
                        case 4:
                            dayTypeOfWeek = 1;
                            break;
                        default:
                            BaseUtils.logInfo("day in week count " + dayTypeOfWeekCount);
                            dayTypeOfWeek = 1;
                            break;
                    }
                } else {
                    BaseUtils.logInfo("day in week not found in   " + localPattern);
                    dayTypeOfWeek = 1;
                }
            } catch (ParseException e) {
                BaseUtils.printStackTrace(e);
                return -1;
            }
            int start;
            int end;
            // For a pattern such as EEEE, MMMM d, yyyy the month at 6, day at 11 and year at 14
            // give order 2 with separators " " and ", ". The weekday at 0 lies before start 6, so
            // its placement is 0 with separator ", ".
            if (yearPosition < monthPosition && monthPosition < dayPosition) {
                dateFormatType = 0;
                // A separator is the text from the end of one field's run to the start of the
                // next. Runs that touch leave it null and log.
                if (yearPosition + yearCount >= monthPosition) {
                    BaseUtils.logInfo("separator 1 not found in " + localPattern);
                } else {
                    separator1 = localPattern.substring(yearPosition + yearCount, monthPosition);
                }
                if (monthPosition + monthCount >= dayPosition) {
                    BaseUtils.logInfo("separator 2 not found in " + localPattern);
                } else {
                    separator2 = localPattern.substring(monthPosition + monthCount, dayPosition);
                }
                start = yearPosition;
                end = dayPosition + dayCount;
            } else if (monthPosition < dayPosition && dayPosition < yearPosition) {
                dateFormatType = 2;
                if (monthPosition + monthCount >= dayPosition) {
                    BaseUtils.logInfo("separator 1 not found in " + localPattern);
                } else {
                    separator1 = localPattern.substring(monthPosition + monthCount, dayPosition);
                }
                if (dayPosition + dayCount >= yearPosition) {
                    BaseUtils.logInfo("separator 2 not found in " + localPattern);
                } else {
                    separator2 = localPattern.substring(dayPosition + dayCount, yearPosition);
                }
                // Month-day-year sets yearFirst, which buildDateFormat uses to pick 12-hour style
                // defaults.
                yearFirst = true;
                start = monthPosition;
                end = yearPosition + yearCount;
            } else {
                // Every order other than the two above is treated as day-month-year; an order that
                // isn't really day-month-year is logged.
                dateFormatType = 1;
                if (dayPosition >= monthPosition || monthPosition >= yearPosition) {
                    BaseUtils.logInfo("Unknown format dmy: " + dayPosition + ',' +
                                      monthPosition + ',' + yearPosition);
                }
                if (dayPosition + dayCount >= monthPosition) {
                    BaseUtils.logInfo("separator 1 not found in " + localPattern);
                } else {
                    separator1 = localPattern.substring(dayPosition + dayCount, monthPosition);
                }
                if (monthPosition + monthCount >= yearPosition) {
                    BaseUtils.logInfo("separator 2 not found in " + localPattern);
                } else {
                    separator2 = localPattern.substring(monthPosition + monthCount, yearPosition);
                }
                yearFirst = false;
                start = dayPosition;
                end = yearPosition + yearCount;
            }
            // A weekday after the date end gets placement 1 and the text between as separator. One
            // before the start gets placement 0 and the text between its run and the date. One
            // inside the date logs and keeps a null separator.
            if (weekPosition != -1) {
                if (weekPosition > end) {
                    dayTypeOfWeekPlacement = 1;
                    separator3 = localPattern.substring(end, weekPosition);
                } else if (weekPosition < start) {
                    dayTypeOfWeekPlacement = 0;
                    separator3 = localPattern.substring(weekPosition + dayTypeOfWeekCount, start);
                } else {
                    dayTypeOfWeekPlacement = 0;
                    BaseUtils.logInfo("day of week position not found in " + localPattern);
                }
            } else {
                // With no weekday in the pattern the separator is a single space and the placement
                // before the date.
                separator3 = " ";
                dayTypeOfWeekPlacement = 0;
            }

        }
        char hourChar = ' ';
        char minuteChar = ' ';
        char secondChar = ' ';
        int hourPosition = -1;
        int minutePosition = -1;
        int secondPosition = -1;
        int hourCount = 0;
        int minuteCount = 0;
        int secondCount = 0;
        int timePartCount = 0;
        int hourPatternIndex = -1;
        // The hour letters k, H, h and K (indices 4, 5, 15 and 16) are probed in turn.
        // timePartCount counts how many occur, and the last one found sets hourChar and
        // hourPatternIndex.
        try {
            hourPosition = findLocalPatternIndex(4);
            if (hourPosition != -1) {
                hourChar = localPatternChars.charAt(4);
                timePartCount++;
                hourPatternIndex = 4;
            }
        } catch (Throwable e) {
        }
        try {
            hourPosition = findLocalPatternIndex(5);
            if (hourPosition != -1) {
                hourChar = localPatternChars.charAt(5);
                if (hourPosition != -1) {
                    timePartCount++;
                }
                hourPatternIndex = 5;
            }
        } catch (ParseException e) {
        }
        try {
            hourPosition = findLocalPatternIndex(15);
            if (hourPosition != -1) {
                hourChar = localPatternChars.charAt(15);
                if (hourPosition != -1) {
                    timePartCount++;
                }
                hourPatternIndex = 15;
            }
        } catch (ParseException e) {
        }
        try {
            hourPosition = findLocalPatternIndex(16);
            if (hourPosition != -1) {
                hourChar = localPatternChars.charAt(16);
                if (hourPosition != -1) {
                    timePartCount++;
                }
                hourPatternIndex = 16;
            }
        } catch (ParseException e) {
        }
        int timeBase;
        // Exactly one hour letter decides the base: k or H give 1 (24-hour), h or K give 0
        // (12-hour). None or several leave -1 for buildDateFormat to fill.
        if (timePartCount != 1) {
            BaseUtils.logInfo("hour types count " + timePartCount + " in " + localPattern);
            timeBase = -1;
        } else {
            switch (hourPatternIndex) {
                case 4:
                case 5:
                    timeBase = 1;
                    break;
                case 15:
                case 16:
                    timeBase = 0;
                    break;
                default:
                    BaseUtils.logInfo("unknown time base " + localPattern);
                    timeBase = 1;
                    break;
            }
        }
        int hourType;
        // One letter gives hour type 1 (h) and two give 0 (hh), matching buildTimePattern; minutes
        // and seconds below follow the same mapping.
        if (hourPosition != -1) {
            hourCount = countPatternChars(localPattern, hourChar, hourPosition);
            switch (hourCount) {
                case 1:
                    hourType = 1;
                    break;
                case 2:
                    hourType = 0;
                    break;
                default:
                    hourType = 0;
                    BaseUtils.logInfo("unknown hour type in " + localPattern);
                    break;
            }
        } else {
            hourType = -1;
        }
        // A missing minute or second letter leaves -1, which buildDateFormat turns into type 0.
        try {
            minutePosition = findLocalPatternIndex(6);
        } catch (ParseException e) {
        }
        int minuteType;
        if (minutePosition != -1) {
            minuteChar = localPatternChars.charAt(6);
            minuteCount = countPatternChars(localPattern, minuteChar, minutePosition);
            switch (minuteCount) {
                case 1:
                    minuteType = 1;
                    break;
                case 2:
                    minuteType = 0;
                    break;
                default:
                    minuteType = 0;
                    BaseUtils.logInfo("unknown minute type in " + localPattern);
                    break;
            }
        } else {
            minuteType = -1;
        }
        try {
            secondPosition = findLocalPatternIndex(7);
        } catch (ParseException e) {
        }
        int secondType;
        if (secondPosition != -1) {
            secondChar = localPatternChars.charAt(7);
            secondCount = countPatternChars(localPattern, secondChar, secondPosition);
            switch (secondCount) {
                case 1:
                    secondType = 1;
                    break;
                case 2:
                    secondType = 0;
                    break;
                default:
                    secondType = 0;
                    BaseUtils.logInfo("unknown second type in " + localPattern);
                    break;
            }
        } else {
            secondType = -1;
        }
        // The timeCode passed in as fieldType goes on to buildDateFormat and decides which parts
        // the created format contains.
        return buildDateFormat(formatHandler, dateFormatType, yearType, monthType, dayType,
                dayTypeOfWeek, separator1, separator2, separator3,
                dayTypeOfWeekPlacement, fieldType, timeBase, hourType,
                minuteType, secondType);
    }

    /**
     * Fills any -1 code with a default, several of them chosen by yearFirst. It then creates a
     * pattern with fixed time separators, no weekday enclosure and localeFlag -1. No search for an
     * equal pattern happens; the caller's slot cache keeps this to once per slot.
     */
    private static int buildDateFormat(XlsFormatHandler formatHandler, int dateFormatType,
                                       int yearType, int monthType, int dayType, int dayTypeOfWeek,
                                       String separator1, String separator2,
                                       String separator3, int dayTypeOfWeekPlacement,
                                       int fieldType, int timeBase, int hourType, int minuteType,
                                       int secondType) {

        String[] dateSeparators = new String[5];
        String[] timeSeparators = new String[3];

        // With yearFirst set, the defaults become month-day-year order, a 12-hour base and a
        // one-letter hour.
        if (dateFormatType == -1) {
            dateFormatType = yearFirst ? 2 : 1;
        }
        if (yearType == -1) {
            yearType = 1;
        }
        if (monthType == -1) {
            monthType = 3;
        }
        if (dayType == -1) {
            dayType = yearFirst ? 0 : 1;
        }
        if (dayTypeOfWeek == -1) {
            dayTypeOfWeek = 1;
        }
        if (dayTypeOfWeekPlacement == -1) {
            dayTypeOfWeekPlacement = 0;
        }
        // Enclosure 0 writes no brackets around the weekday.
        int specialDay = 0;

        if (timeBase == -1) {
            timeBase = yearFirst ? 0 : 1;
        }
        if (hourType == -1) {
            hourType = yearFirst ? 1 : 0;
        }
        if (minuteType == -1) {
            minuteType = 0;
        }
        if (secondType == -1) {
            secondType = 0;
        }
        // Passed in the amPm position; entry 0 is AM/PM for a 12-hour base and empty otherwise.
        String[] partLabels = new String[2];
        if (timeBase == 0) {
            partLabels[0] = "AM/PM";
        } else {
            partLabels[0] = "";
        }
        int amPmOrder = 1;
        // Prefix and suffix separators are empty; the first, second and weekday separators come
        // from detection.
        dateSeparators[0] = "";
        dateSeparators[1] = separator1;
        dateSeparators[2] = separator2;
        dateSeparators[3] = "";
        dateSeparators[4] = separator3;
        // Two spaces join date and time, and ':' separates hour, minute and second.
        timeSeparators[0] = "  ";
        timeSeparators[1] = ":";
        timeSeparators[2] = ":";
        return createDateFormat(formatHandler.updateFooterHeight(), dateFormatType, yearType, monthType, dayType,
                dayTypeOfWeek, dateSeparators, dayTypeOfWeekPlacement, specialDay,
                fieldType, timeBase, hourType, minuteType, secondType, timeSeparators,
                partLabels, amPmOrder, -1);
    }

    /**
     * Clears the cached clock result and the local pattern so that the next lookup re-reads the
     * locale. localPatternChars and yearFirst keep their values.
     */
    static void reset() {
        clockChecked = twelveHourClock = false;
        localPattern = null;
    }

    /**
     * Writes the currency name, in double quotes when quoted is true, with the escaped symbol
     * string before it when locationFlag is true and after it otherwise. locationFlag false,
     * symbol " ", name EUR and quoted true give "EUR" followed by a backslash and a space.
     */
    static void appendQuoted(boolean locationFlag, String symbol,
                             StringBuffer buffer, String name,
                             boolean stopExecution, boolean quoted) {
        if (locationFlag) {
            appendEscaped(buffer, symbol, stopExecution);
        }
        if (quoted) {
            buffer.append("\"");
        }
        buffer.append(name);
        if (quoted) {
            buffer.append("\"");
        }
        if (!locationFlag) {
            appendEscaped(buffer, symbol, stopExecution);
        }
    }

    /**
     * Backslash-escapes every character so the format shows it literally: " " becomes "\ " and
     * ".-" becomes "\.\-". A null string adds one plain space, and only when continuePart is true.
     */
    private static void appendEscaped(StringBuffer buffer, String name,
                                      boolean continuePart) {
        if (name != null) {
            for (int i = 0; i < name.length(); i++) {
                buffer.append('\\');
                buffer.append(name.charAt(i));
            }
        } else if (continuePart) {
            buffer.append(' ');
        }
    }

    /**
     * Uses the element's numeral language, else the report's, else 1 for a report locale whose
     * language is "ar", else -1. The result becomes localeFlag, where -1 allows built-in number
     * ids and 1 adds the locale prefix.
     */
    static int getNumeralLanguageIndex(AbstractValueElement element, Report report) {
        int language = element.getNumeralLanguage();

        // Use overall language.

        if (language == -1) {
            language = report.numeralLanguage;
        }

        // Use report locale:

        if (language == -1 && "ar".equals(report.locale.getLanguage())) {
            // Only the Arabic language code switches the flag on; every other locale keeps -1.
            language = 1;
        }
        return language;
    }
}
