/*
 * Builds, deduplicates and writes out the number and date/time format codes that the spreadsheet
 * export attaches to cells. getNumberFormatId and getDateFormatId read a value element's
 * formatting properties, evaluating formulas when any are set, and return a built-in id where
 * possible. Otherwise they search the context's list of CellFormat2 instances for an equal one and
 * create a new one only when none matches. Each constructor appends its instance to that shared
 * list, which fixes its id, and the pattern is built afterwards by buildFormatString or
 * createDateFormatId; writeRecord relies on that having happened. Per-element results are cached
 * in the element's customData, while the locale-derived pattern and the 12-hour check live in
 * static fields that resetState clears.
 */
package com.inet.report;

import com.inet.lib.list.ObjectList;
import com.inet.report.renderer.ValueRenderUtils;
import com.inet.shared.utils.MemoryStream;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * This class manage cell formatting objects.
 */
public class CellFormat2 implements Serializable {

    /**
     * Id written into the record. For instances created here it is the position in the context's
     * format list plus 164; the built-in paths return small fixed ids without creating any
     * instance.
     */
    private int formatId;

    /**
     * Length of the pattern as written: the character count, doubled when isUnicode is set.
     */
    private int dataLength;

    /**
     * The complete format code, with sections joined by ';' and possibly preceded by a locale
     * prefix; null until buildFormatString or createDateFormatId fills it.
     */
    private String pattern;

    /**
     * Value written as the record length: dataLength plus 5, which covers the two-byte id and the
     * length and zero-short header written in the non-Unicode branch of writeRecord.
     */
    private int recordSize;

    /**
     * Selects the string writer in writeRecord and doubles dataLength; only createNumberFormat
     * sets it, so date formats keep false.
     */
    private boolean isUnicode;

    /**
     * Receives the currency symbol type from getNumberFormatId: 0 means no symbol, any other value
     * makes buildFormatString insert the symbol, and 1 also adds the '* ' fill after it.
     */
    private int formatType;

    /**
     * Index of the currency symbol in the string table.
     */
    private int currencyIndex;

    /**
     * Number of '0' digits after the '.' in the positive and negative sections, and in the zero
     * section when decimalStyle is 3.
     */
    private int decimalPlaces;

    /**
     * Text taken from the context's sheet-name list at separatorIndex; when groupCount is
     * non-zero, each of its characters is written backslash-escaped between digit groups.
     */
    private String thousandsSeparator;

    /**
     * 1 puts '-' before the number, 2 puts '-' after it, and 3 wraps it in parentheses; the other
     * sections get '_' spacers ('_-', '_(' or '_)') in place of the sign text.
     */
    private int negativeType;

    /**
     * Selects the third, zero-value section: 0 writes '0', 1 '#', 2 '-', and 3 a zero with decimal
     * places. getNumberFormatId derives it from the suppress and zero-value settings.
     */
    private int decimalStyle;

    /**
     * Position of the symbol relative to the sign and the number, 0 to 3 (see buildFormatString);
     * the number constructor overwrites it, while date formats keep this default 1.
     */
    private int signPlacement = 1;

    /**
     * 1 makes the last integer digit '0', so a leading zero is shown; any other value writes '#'.
     */
    private int digitMode;

    /**
     * When 0, one standard '#,##' group is written; when positive, that many groups of '#', the
     * escaped thousandsSeparator and '##' are written. getNumberFormatId passes its trace value
     * here, so it also takes part in matching.
     */
    private int groupCount;

    /**
     * Index of the thousands separator in the sheet-name list; -1 means no grouping, and any value
     * of 0 or more enables it.
     */
    private int separatorIndex;

    /**
     * 0 when there are decimal places and -1 otherwise, as derived in getNumberFormatId; it is
     * compared during lookup but never read while the pattern is built.
     */
    private int fractionType;

    /**
     * Numeral language from resolveNumeralLanguage. -1 adds no prefix, 1 prepends
     * localePrefixes[1], and any other value prepends the empty string; it is also compared when
     * matching.
     */
    private int prefixType;

    /**
     * Indexed by prefixType; only entry 1 is ever read.
     */
    private static final String[] localePrefixes = { "", "[$-2000000]" };

    /**
     * Set by parseDateFormatId: true for a month-day-year locale pattern, false for the day-first
     * fallback, and left unchanged for year-first. resolveDateFormat reads it to pick defaults;
     * being static, it carries over between calls and renderers.
     */
    static private boolean reversedOrder = false;

    /**
     * Each row is compared column by column with a requested number format in findNumberFormatId;
     * a match returns column 0 as the id, so no record is created for it.
     */
    private static final int[][] builtInFormatTable = new int[][] {

        // identifier, formatType, currencyIndex,
        // decimalPlaces, fractionType, separatorIndex,
        // negativeType, decimalStyle, signPlacement, digitMode

        { 1, 0, -1, 0, -1, -1, 1, 0, 1, 1 }, { 2, 0, -1, 2, 0, -1, 1, 0, 1, 1 }, { 3, 0, -1, 0, -1, 0, 1, 0, 1, 1 },
        { 4, 0, -1, 2, 0, 0, 1, 0, 1, 1 }, { 9, 2, 1, 0, -1, -1, 1, 0, 1, 1 }, { 10, 2, 1, 2, 0, -1, 1, 0, 1, 1 } };

    /**
     * Replacement time separators by position, used by sanitizeSeparators for the three-slot time
     * array.
     */
    private static final String[] defaultTimeSeparators = { ":", ":", ":" };

    /**
     * Replacement date separators by position, used by sanitizeSeparators; same length as the
     * five-slot date separator arrays.
     */
    private static final String[] defaultDateSeparators = { " ", "-", "-", " ", " " };

    /**
     * 0 gives year-month-day, 1 day-month-year and 2 month-day-year in buildDatePattern; other
     * values fall back to day-month-year.
     */
    private int dateOrder;

    /**
     * 0 writes 'yy', 1 'yyyy', and 2 omits the year.
     */
    private int yearType;

    /**
     * 0 to 3 write one to four 'm', and 4 omits the month.
     */
    private int monthType;

    /**
     * 0 writes 'd', 1 'dd', and 2 omits the day.
     */
    private int dayType;

    /**
     * 0 writes 'ddd', 1 'dddd', and any other value omits the weekday.
     */
    private int dayOfWeekType;

    /**
     * 1 places the weekday after the date; any other value places it before.
     */
    private int dayOfWeekPosition;

    private int dayOfWeekEnclosure; // 0 - none, 1 - parenthesis, 2 - angle brackets, 3 - square brackets

    private String[] dateSeparators; // 0 - prefix, 1 - first, 2 - second, 3 - postfix, 4 - dayofweek

    /**
     * Currency separator text placed, backslash-escaped, between the currency symbol and the
     * number; null means none, or a single space when currency padding applies.
     */
    private String literalPrefix;

    /**
     * As prepared by getDateFormatId, entries 1 and 2 carry a leading backslash unless they are
     * ':'.
     */
    private String[] timeSeparators = null; // 0 - date time separator, 1 - hour minute, 2 - minute second

    /**
     * Number formats keep 0 here, but their null dateSeparators stop them from matching any date
     * lookup.
     */
    private int formatKind; // 0 - date time, 1 - time date, 2 - date, 3 - time

    /**
     * Only 0 adds 'AM/PM' in buildTimePattern; resolveDateFormat maps the k/H hour letters to 1
     * and h/K to 0.
     */
    private int timeBase; // 12 or 24 hour clock

    /**
     * 0 writes 'hh', 1 writes 'h', and any other value omits the hour; minuteType and secondType
     * follow the same codes.
     */
    private int hourType; // 2 digits or 1 digit

    private int minuteType;

    private int secondType;

    /**
     * buildTimePattern tests only for 1; every other value puts 'AM/PM ' in front of the time.
     */
    private int amPmOrder; // 0 - before, 1 - after

    /**
     * Compared in matchesTimeFormat but never read when the pattern is built.
     */
    private String[] amPmStrings;

    /**
     * Registers a number format in the context's list. The id is taken from the list size before
     * the add, so the first custom format gets 164, the next 165 and so on. Ids therefore depend
     * on every format added to that list, and later lookups can find this instance even before its
     * pattern is built.
     */
    CellFormat2( ReportContext2 c2, int _formatType, int _currencyIndex, int decimals, int fractionType,
                 int separatorIndex, int negativeType, int decimalStyle, int signPlacement, int digitMode,
                 int prefixType, String literalPrefix, int groupCount ) {
        this.formatType = _formatType;
        this.currencyIndex = _currencyIndex;
        this.decimalPlaces = decimals;
        this.fractionType = fractionType;

        this.separatorIndex = separatorIndex;
        // A separatorIndex of -1 means no grouping, so no lookup is done and thousandsSeparator
        // stays null.
        if( separatorIndex != -1 ) {
            this.thousandsSeparator = (String)c2.getSheetNames().get( separatorIndex );
        }

        this.negativeType = negativeType;
        this.decimalStyle = decimalStyle;
        this.signPlacement = signPlacement;
        this.digitMode = digitMode;

        ObjectList cellFormats = c2.getCellFormats();

        this.formatId = cellFormats.size() + 164; // ids of custom formats start at 164

        this.prefixType = prefixType;

        cellFormats.addElement( this );
        this.literalPrefix = literalPrefix;

        this.groupCount = groupCount;
    }

    /**
     * Registers a date/time format in the same way. The separator and am/pm arrays are stored by
     * reference, so callers must not change them afterwards; the number fields keep their
     * defaults.
     */
    CellFormat2( ReportContext2 c2, int dateOrder, int yearType, int monthType, int dayType, int dayOfWeekType,

                 String[] dateSeparators, int dayOfWeekPosition, int dayOfWeekEnclosure, int formatKind, int timeBase,
                 int hourType, int minuteType, int secondType, String[] timeSeparators, String[] amPmStrings,
                 int amPmOrder, int prefixType ) {

        this.dateOrder = dateOrder;
        this.yearType = yearType;
        this.monthType = monthType;
        this.dayType = dayType;
        this.dayOfWeekType = dayOfWeekType;
        this.dateSeparators = dateSeparators;

        this.dayOfWeekPosition = dayOfWeekPosition;
        this.dayOfWeekEnclosure = dayOfWeekEnclosure;

        this.formatKind = formatKind;
        this.timeBase = timeBase;
        this.hourType = hourType;
        this.minuteType = minuteType;
        this.secondType = secondType;

        this.timeSeparators = timeSeparators;

        this.amPmStrings = amPmStrings;
        this.amPmOrder = amPmOrder;

        this.prefixType = prefixType;

        ObjectList cellFormats = c2.getCellFormats();

        this.formatId = cellFormats.size() + 164;

        cellFormats.addElement( this );
    }

    /**
     * Writes one format record: type 1054, recordSize, the id, then the pattern. recordSize and
     * dataLength must already describe the pattern, so this may only run after buildFormatString
     * or createDateFormatId.
     */
    void writeRecord( MemoryStream stream ) {
        stream.writeInversShort( 1054 );
        stream.writeInversShort( recordSize );
        stream.writeInversShort( formatId );

        if( isUnicode ) {
            ExcelCell.writeUnicodeString( stream, pattern );
        } else {
            // Non-Unicode layout: the length, a zero short, then the pattern bytes, which together
            // with the id account for the 5 added in recordSize.
            stream.write( dataLength );
            stream.writeInversShort( 0 );
            stream.write( BaseUtils.getBytes( pattern ) );
        }
    }

    /**
     * Returns the format id for a numeric value element, using and updating the cache in
     * csf.customData. trace selects a per-trace cache slot; when non-zero, it also uses the
     * element's own thousands separator and is passed on as groupCount. Plain cases return a
     * built-in id. Otherwise an existing CellFormat2 is looked up, and a new one is created only
     * when none matches or a new currency symbol was just added.
     */
    static int getNumberFormatId( ExcelRenderer excelRenderer, AbstractValueElement csf, int trace ) {
        // check number format cache
        if( csf.customData == null ) {
            // The cache object is attached lazily on the first call for an element.
            csf.customData = new CrossTabFormat();
        }

        int formatId = -1;
        // No stored id yet: clearNumberFormatIfUnset disables the cache when no property is a
        // formula. Once an id exists and the cache is disabled, the id stored for this trace is
        // reused; -1 there sends the call through the full computation.
        if( ((CrossTabFormat)csf.customData).getFormatId() == -1 ) {
            clearNumberFormatIfUnset( csf );
        } else if( !((CrossTabFormat)csf.customData).isEnabled() ) {
            formatId = ((CrossTabFormat)csf.customData).getSize( trace );
            if( formatId != -1 ) {
                return formatId;
            }
        }

        // check cache end

        int numberFormatType = PropertyEvaluator.evaluateInt( csf.getNumberFormatTypeFormula(), csf.getNumberFormatType(),
                                               csf.getField() );
        int currencySymbolType = ValueRenderUtils.getCurrencySymbolType( csf );
        String currencySymbol = null;
        int currencyPosition = -1;
        String separator = null;

        // Currency settings are read only when a symbol is wanted or the type is 6; otherwise
        // currencySymbol stays null and currencyPosition stays -1.
        if( currencySymbolType != 0 || numberFormatType == 6 ) {
            currencySymbol = PropertyEvaluator.evaluateString( csf.getCurrencySymbolFormula(), csf.getCurrencySymbol(),
                                                csf.getField() );
            currencyPosition = PropertyEvaluator.evaluateInt( csf.getCurrencyPositionFormula(), csf.getCurrencyPosition(),
                                               csf.getField() );
            separator = PropertyEvaluator.evaluateString( csf.getCurrencySeparatorFormula(), csf.getCurrencySeparator(), csf.getField() );
        }

        int decimals = PropertyEvaluator.evaluateInt( csf.getNDecimalPlacesFormula(), csf.getNDecimalPlaces(), csf.getField() );
        boolean useThousands = PropertyEvaluator.evaluateBoolean( csf.getUseThousandsSeparatorFormula(), csf.getUseThousandsSeparator(),
                                                   csf.getField() );
        // Without grouping the symbol is the empty string, and thousandRef below stays -1.
        String thousandsSeparatorSymbol = useThousands ? PropertyEvaluator.evaluateString(
                                                                            csf.getThousandsSeparatorSymbolFormula(),
                                                                            csf.getThousandsSeparatorSymbol(),
                                                                           csf.getField() ) : "";
        boolean useLeadingZero = PropertyEvaluator.evaluateBoolean( csf.getUseLeadingZeroFormula(), csf.getUseLeadingZero(),
                                                     csf.getField() );
        boolean suppressIfZero = ValueRenderUtils.isSuppressIfZero( csf );
        // The zero-value string drives the zero section; see the nullValue mapping below.
        String negSign = csf.getZeroValueString();
        int negativeType = PropertyEvaluator.evaluateInt( csf.getNegativeTypeFormula(), csf.getNegativeType(), csf.getField() );

        int noStandardCurrencySymbolRef = -1;

        // getSheetName2 supplies the default currency symbol for type 6; getSheetIndex,
        // getBorderWidth and getBorderHeight below supply its fraction digits, symbol position and
        // negative type.
        String standardCurrencyName = excelRenderer.getSheetName2();
        switch( numberFormatType ) {
            // Type 2 can use a built-in id only with no symbol, a leading '-', '0' as zero text, a
            // leading zero and trace 0, and only for 0 or 2 decimals. A symbol containing '%' is
            // reduced to '%' alone.
            case 2:
                if( currencySymbolType == 0 ) {
                    if( negativeType == 1 && "0".equals( negSign ) && useLeadingZero
                        && (trace == 0) ) {
                        formatId = getBuiltInNumberFormatId( decimals, useThousands );
                        if( formatId != -1 ) {
                            ((CrossTabFormat)csf.customData).setFormatId( formatId );
                            return formatId;
                        }
                    }
                } else {
                    if( currencySymbol.indexOf( "%" ) != -1 ) {
                        currencySymbol = "%";
                    }
                }
                break;

            case 6:
                // Without a default currency the type is downgraded to 2 and the symbol settings
                // read above are kept.
                if( standardCurrencyName == null || standardCurrencyName.length() == 0 ) {
                    BaseUtils.error( "default currency is not defined" );
                    numberFormatType = 2;
                    break;
                }
                // Type 6 always uses symbol type 2 and replaces the element's symbol, decimals,
                // position and negative type with the renderer's defaults, logging each
                // difference.
                currencySymbolType = 2;

                if( currencySymbol == null || !currencySymbol.equals( standardCurrencyName ) ) {
                    if( BaseUtils.isWarning() ) {
                        BaseUtils.warning( "currency in currency format differ from standard " + standardCurrencyName );
                    }
                    currencySymbol = standardCurrencyName;
                }

                int standardFractionDigits = excelRenderer.getSheetIndex();

                if( decimals != standardFractionDigits ) {
                    if( BaseUtils.isDebug() ) {
                        BaseUtils.debug( "number of decimal place=" + decimals
                                         + " <> number of default currency fraction digits=" + standardFractionDigits );
                    }
                    decimals = standardFractionDigits;
                }

                currencyPosition = excelRenderer.getBorderWidth();
                negativeType = excelRenderer.getBorderHeight();
                break;

            case 5:
                // Type 5 is forced to symbol type 1 at position 3, with string-table slot 0 used
                // directly instead of searching for the symbol; buildFormatString writes slot 0
                // without quotes.
                if( currencySymbolType != 1 ) {
                    if( BaseUtils.isDebug() ) {
                        BaseUtils.debug( "percent relative position is not floating: corrected" );
                    }
                    currencySymbolType = 1;
                }
                currencySymbol = "%";
                currencyPosition = 3;
                noStandardCurrencySymbolRef = 0;
                break;

            case 4:
                // Type 4 with decimals drops the symbol and returns a built-in id for 0 or 2
                // decimals; other counts break out to build a custom plain number. With 0 decimals
                // it falls through to the default case.
                if( decimals != 0 ) {
                    currencySymbolType = 0;
                    formatId = getBuiltInNumberFormatId( decimals, useThousands );
                    if( formatId != -1 ) {
                        ((CrossTabFormat)csf.customData).setFormatId( formatId );
                        return formatId;
                    }
                    break;
                }
                // fall through

            default:
                // Every other type becomes a plain integer. With decimals forced to 0,
                // getBuiltInNumberFormatId yields 1 or 3, so this case always returns.
                decimals = 0;
                currencySymbolType = 0;
                formatId = getBuiltInNumberFormatId( decimals, useThousands );
                if( formatId != -1 ) {
                    ((CrossTabFormat)csf.customData).setFormatId( formatId );
                    return formatId;
                }
                break;
        }

        int currencyRef = -1; // NO_SYMBOL

        boolean newCurrency = false;
        boolean unicode = false;

        // A symbol gets a string-table reference: slot 0 for the percent case, otherwise the
        // symbol's index, with a match at index 0 turned into 1 so only the percent case refers to
        // slot 0. A symbol missing from the table is appended; no existing format can point at the
        // new index, so the search below is skipped.
        if( currencySymbolType != 0 ) {
            ObjectList stringTable = excelRenderer.getCellModel().getStringTable();
            if( noStandardCurrencySymbolRef != -1 ) {
                currencyRef = noStandardCurrencySymbolRef;
            }

            if( currencyRef == -1 ) {
                currencyRef = stringTable.indexOf( currencySymbol );
                if( currencyRef == 0 ) {
                    currencyRef++;
                }
            }

            if( currencyRef == -1 ) {
                currencyRef = stringTable.size();
                stringTable.addElement( currencySymbol );
                newCurrency = true;
            }
            // Any format with a symbol is flagged Unicode, which doubles dataLength and selects
            // the Unicode writer.
            unicode = true;
        } else {
            currencyRef = -1;
        }

        // Becomes fractionType: 0 with decimals and -1 without, matching column 4 of
        // builtInFormatTable.
        int excelDecimalPlaces = (decimals > 0) ? 0 : -1;

        int thousandRef = -1;
        // With trace 0 the separator reference is always 0. Otherwise the element's symbol is
        // found in, or appended to, the sheet-name list, and the constructor reads it back from
        // that index as thousandsSeparator.
        if( useThousands ) {
            if( trace != 0 ) {
                ReportContext2 c2 = excelRenderer.getCellModel();
                List sheetNames = c2.getSheetNames();
                int index = sheetNames.indexOf( thousandsSeparatorSymbol );
                if( index == -1 ) {
                    sheetNames.add( thousandsSeparatorSymbol );
                    index = sheetNames.size() - 1;
                }
                thousandRef = index;
            } else {
                thousandRef = 0;
            }
        }

        int nullValue;

        // nullValue becomes decimalStyle. Suppress-if-zero gives 1 ('#'), a zero string of '-'
        // gives 2, '0' gives 0, and null or anything else gives 3 (zero with decimals).
        if( suppressIfZero ) {
            nullValue = 1;
        } else {
            if( negSign == null ) {
                nullValue = 3;
            } else if( negSign.equals( "-" ) ) {
                nullValue = 2;
            } else if( negSign.equals( "0" ) ) {
                nullValue = 0;
            } else {
                nullValue = 3;
            }
        }

        // Becomes digitMode: 1 when a leading zero is wanted.
        int leadingZero = 1;
        if( !useLeadingZero ) {
            leadingZero = 0;
        }

        // Becomes prefixType, so formats with different numeral languages never match each other.
        int language = resolveNumeralLanguage( csf, excelRenderer );

        // Arguments map by position: symbol type to formatType, currencyRef to currencyIndex,
        // excelDecimalPlaces to fractionType, thousandRef to separatorIndex, nullValue to
        // decimalStyle, currencyPosition to signPlacement, leadingZero to digitMode, language to
        // prefixType, separator to literalPrefix, and trace to groupCount.
        if( !newCurrency ) {
            formatId = findNumberFormatId( excelRenderer.getCellModel(),

            currencySymbolType, currencyRef, decimals, excelDecimalPlaces, thousandRef, negativeType,
                                           nullValue, currencyPosition, leadingZero, language, separator, trace );
        }

        // A found id is cached both per trace and as the element's id, so the disabled-cache path
        // above can return it on the next call.
        if( formatId >= 0 ) {
            ((CrossTabFormat)csf.customData).setSize( trace, formatId );
            ((CrossTabFormat)csf.customData).setFormatId( formatId );
            return formatId;
        }

        // Same positional mapping as the search, plus the Unicode flag; the new instance registers
        // itself and builds its pattern.
        formatId = createNumberFormat( excelRenderer.getCellModel(),

        currencySymbolType, currencyRef, decimals, excelDecimalPlaces, thousandRef, negativeType, nullValue,
                                       currencyPosition, leadingZero, unicode, language, separator, trace );

        ((CrossTabFormat)csf.customData).setSize( trace, formatId );
        ((CrossTabFormat)csf.customData).setFormatId( formatId );
        return formatId;
    }

    /**
     * Marks the element's cache disabled only when none of the listed properties has a formula.
     * The first formula found returns early and leaves the cache enabled, so getNumberFormatId
     * recomputes on each call.
     */
    private static void clearNumberFormatIfUnset( AbstractValueElement csf ) {
        if( csf.getNumberFormatTypeFormula() != null ) {
            return;
        }
        if( csf.getSuppressIfZeroFormula() != null ) {
            return;
        }
        if( csf.getNegativeTypeFormula() != null ) {
            return;
        }
        if( csf.getUseThousandsSeparatorFormula() != null ) {
            return;
        }
        if( csf.getUseLeadingZeroFormula() != null ) {
            return;
        }
        if( csf.getNDecimalPlacesFormula() != null ) {
            return;
        }
        if( csf.getRoundingFormula() != null ) {
            return;
        }
        if( csf.getRoundingModeFormula() != null ) {
            return;
        }
        if( csf.getCurrencySymbolTypeFormula() != null ) {
            return;
        }
        if( csf.getUseOneCurrencySymbolPerPageFormula() != null ) {
            return;
        }
        if( csf.getCurrencyPositionFormula() != null ) {
            return;
        }
        if( csf.getThousandsSeparatorSymbolFormula() != null ) {
            return;
        }
        if( csf.getDecimalSeparatorSymbolFormula() != null ) {
            return;
        }
        if( csf.getCurrencySymbolFormula() != null ) {
            return;
        }
        if( csf.getAllowFieldClippingFormula() != null ) {
            return;
        }
        if( csf.getReverseSignForDisplayFormula() != null ) {
            return;
        }
        if( csf.getCurrencySeparatorFormula() != null ) {
            return;
        }
        ((CrossTabFormat)csf.customData).setEnabled( false );
    }

    /**
     * Maps 0 decimals to 1 (3 with grouping) and 2 decimals to 2 (4 with grouping); any other
     * count yields -1, so the caller builds a custom format.
     */
    private static int getBuiltInNumberFormatId( int decimals, boolean useThousands ) {
        int formatId = -1;
        switch( decimals ) {
            case 0:
                formatId = (useThousands ? 3 : 1);
                break;
            case 2:
                formatId = (useThousands ? 4 : 2);
                break;
        }
        return formatId;
    }

    /**
     * Checks the built-in table first, but only for formats with prefixType -1, groupCount 0 and a
     * literal prefix of a single space. It then scans the context's list in insertion order, where
     * the first match wins; it returns -1 when nothing matches.
     */
    private static int findNumberFormatId( ReportContext2 c2, int _formatType, int _currencyIndex, int decimals,
                                           int fractionType, int separatorIndex, int negativeType, int decimalStyle,
                                           int signPlacement, int digitMode, int prefixType, String literalPrefix,
                                           int groupCount ) {

        if( prefixType == -1 && groupCount == 0 ) {

            for( int i = 0; i < builtInFormatTable.length; i++ ) {
                int[] record = builtInFormatTable[i];

                if( record[1] == _formatType &&

                record[2] == _currencyIndex &&

                record[3] == decimals &&

                record[4] == fractionType &&

                record[5] == separatorIndex &&

                record[6] == negativeType &&

                record[7] == decimalStyle &&

                record[8] == signPlacement &&

                record[9] == digitMode &&

                literalPrefix.equals( " " )

                ) {
                    return record[0];
                }
            }

        }

        // Date formats in this list never match a request from getNumberFormatId: they keep
        // formatType 0 and currencyIndex 0, while a request has either a non-zero type or
        // currencyIndex -1.
        ObjectList cellFormats = c2.getCellFormats();
        for( int i = 0; i < cellFormats.size(); ++i ) {
            CellFormat2 cf = (CellFormat2)cellFormats.elementAt( i );
            if( cf.matchesNumberFormat( _formatType, _currencyIndex, decimals, fractionType, separatorIndex,

            negativeType, decimalStyle, signPlacement, digitMode, prefixType, literalPrefix, groupCount ) ) {
                return cf.formatId;
            }
        }

        return -1;
    }

    /**
     * Field-by-field equality with the requested values; literalPrefix matches when both sides are
     * null or both are equal strings.
     */
    private boolean matchesNumberFormat( int formatType,

    int currencyIndex, int decimalPlaces, int fractionType, int separatorIndex,

    int negativeType, int decimalStyle, int signPlacement, int digitMode,

    int prefixType, String literalPrefix, int groupCount ) {

        if( this.formatType != formatType ) {
            return false;
        }

        if( this.currencyIndex != currencyIndex ) {
            return false;
        }

        if( this.decimalPlaces != decimalPlaces ) {
            return false;
        }

        if( this.fractionType != fractionType ) {
            return false;
        }

        if( this.groupCount != groupCount ) {
            return false;
        }

        if( this.separatorIndex != separatorIndex ) {
            return false;
        }

        if( this.negativeType != negativeType ) {
            return false;
        }

        if( this.decimalStyle != decimalStyle ) {
            return false;
        }

        if( this.signPlacement != signPlacement ) {
            return false;
        }

        if( this.digitMode != digitMode ) {
            return false;
        }

        if( this.prefixType != prefixType ) {
            return false;
        }

        // Fails when exactly one side is null or the two strings differ.
        if( (this.literalPrefix != null || literalPrefix != null) &&

        (this.literalPrefix == null || !this.literalPrefix.equals( literalPrefix )) ) {
            return false;
        }

        return true;
    }

    /**
     * Creates and registers a number format, sets the encoding flag, builds the pattern, and
     * returns the new id.
     */
    static private int createNumberFormat( ReportContext2 c2,

    int formatType,

    int currencyIndex,

    int decimals,

    int fractionType,

    int separatorIndex,

    int negativeType,

    int decimalStyle,

    int signPlacement,

    int digitMode,

    boolean isUnicode,

    int prefixType,

    String literalPrefix,

    int groupCount ) {

        CellFormat2 cf = new CellFormat2( c2,

        formatType,

        currencyIndex,

        decimals,

        fractionType,

        separatorIndex,

        negativeType,

        decimalStyle,

        signPlacement,

        digitMode,

        prefixType,

        literalPrefix,

        groupCount );

        // Must be set before buildFormatString, which doubles dataLength for Unicode.
        cf.isUnicode = isUnicode;

        cf.buildFormatString( c2 );

        return cf.formatId;
    }

    /**
     * Builds the three-section code positive;negative;zero. pattern[i] collects the sign and any
     * leading symbol, then the digits; trailer[i] holds text after the number and is appended
     * last. Example: no symbol, negativeType 1, no grouping, digitMode 1, decimalStyle 0 and 2
     * decimals give '0.00;-0.00;0'. The parameter is the owning context, used for its string table
     * and workbook.
     */
    private void buildFormatString( ReportContext2 excelRenderer ) {

        StringBuilder pattern[] = new StringBuilder[3];
        StringBuilder trailer[] = new StringBuilder[3];

        pattern[0] = new StringBuilder();
        pattern[1] = new StringBuilder();
        pattern[2] = new StringBuilder();

        trailer[0] = new StringBuilder();
        trailer[1] = new StringBuilder();
        trailer[2] = new StringBuilder();

        String prefixPrefix = "";
        String prefixSuffix = "";

        // Follows the symbol when formatType is 1; in number-format codes '*' repeats the next
        // character, here a space, to fill the cell.
        String postfixPrefix = "* ";
        String postfixSufix = "-";

        boolean isCurrency = (formatType == 1);

        String integerSeparator = ".";
        String currencyCodes[] = null;
        String negPrefix = "";
        String negSuffix = "";

        // Sets the negative sign text (negPrefix/negSuffix) and the spacers for the other
        // sections. prefixSuffix is '_-' or '_)', and the leading spacer prefixPrefix is set only
        // for formatType 1.
        switch( negativeType ) {
            case 1:
                negPrefix = "-";
                if( isCurrency ) {
                    prefixPrefix = "_-";
                }
                break;

            case 2:
                negSuffix = "-";
                prefixSuffix = "_-";
                break;

            case 3:
                negPrefix = "(";
                negSuffix = ")";
                if( isCurrency ) {
                    prefixPrefix = "_(";
                }
                prefixSuffix = "_)";
                break;
        }

        // Slot 0 of the string table is written bare; any other symbol is written inside double
        // quotes.
        if( formatType > 0 ) {
            String currencySymbol = (String)excelRenderer.getStringTable().elementAt( currencyIndex );
            boolean prepend = (currencyIndex == 0);

            // signPlacement 0 writes the symbol, then the sign; 1 the sign, then the symbol; 2 the
            // sign, the number, the closing sign text, then the symbol; 3 the number, the symbol,
            // then the closing sign text. The zero section omits the symbol whenever decimalStyle
            // is 1.
            switch( signPlacement ) {
                case 0:

                    appendLiteral( false, literalPrefix, pattern[0], currencySymbol, false, prepend == false );
                    appendLiteral( false, literalPrefix, pattern[1], currencySymbol, false, prepend == false );
                    if( decimalStyle != 1 ) {
                        appendLiteral( false, literalPrefix, pattern[2], currencySymbol, false, prepend == false );
                    }

                    if( isCurrency ) {
                        pattern[0].append( postfixPrefix );
                        pattern[1].append( postfixPrefix );
                        pattern[2].append( postfixPrefix );
                    }

                    switch( negativeType ) {
                        case 1:
                            pattern[1].append( "-" );
                            break;

                        case 2:
                            trailer[0].append( prefixSuffix );
                            trailer[1].append( negSuffix );
                            trailer[2].append( prefixSuffix );
                            break;

                        case 3:
                            pattern[1].append( negPrefix );
                            trailer[0].append( prefixSuffix );
                            trailer[1].append( negSuffix );
                            trailer[2].append( prefixSuffix );
                            break;
                    }
                    break;

                case 1:

                    // Here the sign text goes in first and so precedes the symbol. The positive
                    // and zero sections get prefixPrefix, which is empty unless formatType is 1.
                    switch( negativeType ) {
                        case 1:
                            pattern[0].append( prefixPrefix );
                            pattern[1].append( negPrefix );
                            pattern[2].append( prefixPrefix );
                            break;

                        case 2:
                            trailer[0].append( prefixSuffix );
                            trailer[1].append( negSuffix );
                            trailer[2].append( prefixSuffix );
                            break;

                        case 3:
                            pattern[0].append( prefixPrefix );
                            pattern[1].append( negPrefix );
                            pattern[2].append( prefixPrefix );
                            trailer[0].append( prefixSuffix );
                            trailer[1].append( negSuffix );
                            trailer[2].append( prefixSuffix );
                            break;
                    }

                    appendLiteral( false, literalPrefix, pattern[0], currencySymbol, false, prepend == false );
                    appendLiteral( false, literalPrefix, pattern[1], currencySymbol, false, prepend == false );
                    if( decimalStyle != 1 ) {
                        appendLiteral( false, literalPrefix, pattern[2], currencySymbol, false, prepend == false );
                    }

                    if( isCurrency ) {
                        pattern[0].append( postfixPrefix );
                        pattern[1].append( postfixPrefix );
                        pattern[2].append( postfixPrefix );
                    }
                    break;

                case 2:

                    switch( negativeType ) {
                        case 1:
                            pattern[1].append( "-" );
                            break;

                        case 2:
                            trailer[0].append( prefixSuffix );
                            trailer[1].append( negSuffix );
                            trailer[2].append( prefixSuffix );
                            break;

                        case 3:
                            pattern[1].append( negPrefix );
                            trailer[0].append( prefixSuffix );
                            trailer[1].append( negSuffix );
                            trailer[2].append( prefixSuffix );
                            break;
                    }
                    // Padding adds a space next to the symbol only for the workbook's default
                    // currency, only when the renderer flags it, and only when literalPrefix is
                    // null (see appendEscaped). prependCurrency puts the separator text before the
                    // symbol, since the symbol follows the number here.
                    boolean paddCurrency = ((currencyIndex == excelRenderer.workbook.defaultCurrencyIndex) && ExcelRenderer.currencyNeedsPadding);
                    boolean prependCurrency = true;

                    appendLiteral( prependCurrency, literalPrefix, trailer[0], currencySymbol, paddCurrency,
                                   prepend == false );
                    appendLiteral( prependCurrency, literalPrefix, trailer[1], currencySymbol, paddCurrency,
                                   prepend == false );
                    if( decimalStyle != 1 ) {
                        appendLiteral( prependCurrency, literalPrefix, trailer[2], currencySymbol, paddCurrency,
                                       prepend == false );
                    }
                    break;

                case 3:

                    // Same as case 2, except the symbol is appended to the trailers before the
                    // closing sign text, so it sits inside a closing parenthesis.
                    paddCurrency = ((currencyIndex == excelRenderer.workbook.defaultCurrencyIndex) && ExcelRenderer.currencyNeedsPadding);
                    prependCurrency = true;

                    appendLiteral( prependCurrency, literalPrefix, trailer[0], currencySymbol, paddCurrency,
                                   prepend == false );
                    appendLiteral( prependCurrency, literalPrefix, trailer[1], currencySymbol, paddCurrency,
                                   prepend == false );
                    if( decimalStyle != 1 ) {
                        appendLiteral( prependCurrency, literalPrefix, trailer[2], currencySymbol, paddCurrency,
                                       prepend == false );
                    }

                    switch( negativeType ) {
                        case 1:
                            pattern[1].append( "-" );
                            break;

                        case 2:
                            trailer[0].append( prefixSuffix );
                            trailer[1].append( negSuffix );
                            trailer[2].append( prefixSuffix );
                            break;

                        case 3:
                            pattern[1].append( negPrefix );
                            trailer[0].append( prefixSuffix );
                            trailer[1].append( negSuffix );
                            trailer[2].append( prefixSuffix );
                            break;
                    }
                    break;
            }
        } else {
            // Without a symbol only the sign parts are placed, as in signPlacement 0.
            switch( negativeType ) {
                case 1:
                    pattern[1].append( "-" );
                    break;

                case 2:
                    trailer[0].append( prefixSuffix );
                    trailer[1].append( negSuffix );
                    trailer[2].append( prefixSuffix );
                    break;

                case 3:
                    pattern[1].append( negPrefix );
                    trailer[0].append( prefixSuffix );
                    trailer[1].append( negSuffix );
                    trailer[2].append( prefixSuffix );
                    break;
            }
        }

        // Grouping applies only to the positive and negative sections. With groupCount 0 they
        // start '#,##'; with groupCount 1 and separator '.' they start '#\.##'. The integer digit
        // below completes either one, e.g. '#,##0'.
        if( separatorIndex >= 0 ) {
            if( groupCount == 0 ) {
                String sep = ",";
                // thousands separator
                for( int i = 0; i < 2; ++i ) {
                    pattern[i].append( '#' );
                    pattern[i].append( sep );
                    pattern[i].append( '#' );
                    pattern[i].append( '#' );
                }
            } else {
                for( int i = 0; i < 2; ++i ) {
                    for( int j = 0; j < groupCount; j++ ) {
                        pattern[i].append( '#' );
                        for( int k = 0; k < thousandsSeparator.length(); k++ ) {
                            pattern[i].append( '\\' ).append( thousandsSeparator.charAt( k ) );
                        }
                        pattern[i].append( '#' ).append( '#' );
                    }
                }
            }
        }

        // The integer digit closes the integer part of the first two sections; the zero section is
        // built separately below.
        for( int i = 0; i < 2; ++i ) {
            // integer part
            if( digitMode == 1 ) {
                pattern[i].append( '0' );
            } else {
                pattern[i].append( '#' );
            }
        }

        // Zero section by decimalStyle. With style 3 and 2 decimals it is '.00' when digitMode is
        // not 1 and '0.00' when it is; other unknown styles leave it empty.
        if( decimalStyle == 1 ) {
            // suppress zero
            pattern[2].append( '#' );
        } else {
            if( decimalStyle == 0 ) {
                // zero
                pattern[2].append( '0' );
            } else {
                if( decimalStyle == 2 ) {
                    // minus sign
                    pattern[2].append( '-' );
                } else {
                    if( decimalStyle == 3 ) {
                        // zero with decimal places
                        if( decimalPlaces != 0 && digitMode != 1 ) {

                        } else {
                            pattern[2].append( '0' );
                        }

                        if( decimalPlaces > 0 ) {
                            pattern[2].append( '.' );
                            for( int j = 0; j < decimalPlaces; j++ ) {
                                pattern[2].append( '0' );
                            }
                        }
                    }
                }
            }
        }

        // decimal places
        if( decimalPlaces > 0 ) {
            // Decimals go only into the positive and negative sections; the zero section already
            // has its own.
            for( int i = 0; i < 2; ++i ) {
                pattern[i].append( integerSeparator );
                for( int j = 0; j < decimalPlaces; ++j ) {
                    pattern[i].append( '0' );
                }
            }
        }

        // append trailer
        for( int i = 0; i < 3; ++i ) {
            if( trailer[i] != null ) {
                pattern[i].append( trailer[i] );
            }
        }

        // pattern[0] becomes the result. The zero section is joined only when non-empty, so an
        // unknown decimalStyle without a symbol yields two sections.
        pattern[0].append( ';' ).append( pattern[1] );
        if( pattern[2].length() > 0 ) {
            pattern[0].append( ';' ).append( pattern[2] );
        }

        this.pattern = pattern[0].toString();

        // prefixType 1 prepends localePrefixes[1]; any other value apart from -1 prepends the
        // empty string.
        if( prefixType != -1 ) {
            String pref = "";
            switch( prefixType ) {
                case 1:
                    pref = localePrefixes[1];
                    break;
            }

            this.pattern = pref + this.pattern;
        }

        // dataLength counts characters, doubled when isUnicode is set; recordSize adds the 5 bytes
        // used by writeRecord.
        dataLength = this.pattern.length();

        if( isUnicode ) {
            dataLength *= 2;
        }

        recordSize = dataLength + 5;
    }

    /**
     * Returns the format id for a date, time or date-time value element. Unless the element asks
     * for a custom format (date or time format type 2), fixed ids or a locale-derived format
     * cached on the renderer are returned. Otherwise the full settings are evaluated, matched
     * against existing formats, and a new format is created when needed.
     */
    static int getDateFormatId( ExcelRenderer excelRenderer, AbstractValueElement csf, int xlType ) {

        if( csf.customData == null ) {
            csf.customData = new CrossTabFormat();
        }

        int formatId = -1;
        // On the first call, if none of the date/time properties is a formula, the cache is
        // disabled. Later calls with a disabled cache return the stored id at once; only the
        // lookup path below stores an id.
        if( ((CrossTabFormat)csf.customData).getFormatId() == -1 ) {
            if( csf.getDateOrderFormula() == null && csf.getYearTypeFormula() == null
                && csf.getMonthTypeFormula() == null && csf.getDayTypeFormula() == null
                && csf.getDayOfWeekTypeFormula() == null && csf.getDateFormatTypeFormula() == null )
            {
                if( csf.getDateEraTypeFormula() == null && csf.getDateCalendarTypeFormula() == null
                    && csf.getDatePrefixSeparatorFormula() == null && csf.getDateFirstSeparatorFormula() == null
                    && csf.getDateSecondSeparatorFormula() == null )
                {
                    if( csf.getDateSuffixSeparatorFormula() == null && csf.getDateTimeSeparatorFormula() == null
                        && csf.getDayOfWeekSeparatorFormula() == null && csf.getDayOfWeekPositionFormula() == null
                        && csf.getDayOfWeekEnclosureFormula() == null )
                    {
                        if( csf.getAmPmOrderFormula() == null && csf.getTimeBaseFormula() == null
                            && csf.getDayOfWeekEnclosureFormula() == null && csf.getHourTypeFormula() == null
                            && csf.getMinuteTypeFormula() == null )
                        {
                            if( csf.getSecondTypeFormula() == null && csf.getHourMinuteSeparatorFormula() == null
                                && csf.getMinuteSecondSeparatorFormula() == null )
                            {
                                ((CrossTabFormat)csf.customData).setEnabled( false );
                            }
                        }
                    }
                }
            }
        } else {
            if( !((CrossTabFormat)csf.customData).isEnabled() ) {
                return ((CrossTabFormat)csf.customData).getFormatId();
            }
        }

        // Type 2 in either the date or the time format type selects a custom pattern; every other
        // combination uses the standard ids below.
        boolean standardFormat = csf.getDateFormatType() != 2 && csf.getTimeFormatType() != 2;

        // Starts from the element's stored properties; when the cache is enabled, the evaluated
        // formulas below replace them.
        int dateOrder = csf.getDateOrder();
        int yearType = csf.getYearType();
        int monthType = csf.getMonthType();
        int dayType = csf.getDayType();
        int dayOfWeekType = csf.getDayOfWeekType();
        int xlDateFormatType = csf.getDateFormatType();
        String prefixSeparator = csf.getDatePrefixSeparator();
        String firstSeparator = csf.getDateFirstSeparator();
        String secondSeparator = csf.getDateSecondSeparator();
        String suffixSeparator = csf.getDateSuffixSeparator();
        String dayOfWeekSeparator = csf.getDayOfWeekSeparator();
        int dayOfWeekPosition = csf.getDayOfWeekPosition();
        int dayOfWeekEnclosure = csf.getDayOfWeekEnclosure();
        int jan12 = 0;
        String[] am_pm = null;

        int default_period_after = 1;
        int default_month_type = 2;
        int default_day_of_week_type = 2;

        // xlType 9 is date only (kind 2) and 10 is time only (kind 3); any other type takes its
        // order from the element, 0 for date-time or 1 for time-date.
        int xlFormatKind;
        switch( xlType ) {
            case 9:
                xlFormatKind = 2;
                break;

            case 10:
                xlFormatKind = 3;
                break;

            default:
                xlFormatKind = ValueRenderUtils.getDateTimeOrder( csf );
        }
        am_pm = new String[2];
        am_pm[0] = csf.getAmString();
        am_pm[1] = csf.getPmString();
        int xlTimeBaseType = csf.getTimeBase();
        int xlHourSeparatorOrder = csf.getAmPmOrder();
        int xlTimeHourType = csf.getHourType();
        int xlMinuteType = csf.getMinuteType();
        int xlSecondType = csf.getSecondType();

        String[] timeSeparators = new String[3]; // 0 - date time separator, 1 - hour minute, 2 - minute second

        timeSeparators[0] = csf.getDateTimeSeparator();
        timeSeparators[1] = csf.getHourMinuteSeparator();
        timeSeparators[2] = csf.getMinuteSecondSeparator();

        // Time separators containing ';' or ')' are replaced with ':' before they enter the
        // pattern.
        sanitizeSeparators( timeSeparators, false );

        dayOfWeekPosition = csf.getDayOfWeekPosition();

        // Enabled means at least one property is a formula, so each property is evaluated against
        // this value's data field.
        if( ((CrossTabFormat)csf.customData).isEnabled() ) {

            dateOrder = PropertyEvaluator.evaluateInt( csf.getDateOrderFormula(), csf.getDateOrder(), csf.dataField );
            yearType = PropertyEvaluator.evaluateInt( csf.getYearTypeFormula(), csf.getYearType(), csf.dataField );
            monthType = PropertyEvaluator.evaluateInt( csf.getMonthTypeFormula(), csf.getMonthType(), csf.dataField );
            dayType = PropertyEvaluator.evaluateInt( csf.getDayTypeFormula(), csf.getDayType(), csf.dataField );
            dayOfWeekType = PropertyEvaluator.evaluateInt( csf.getDayOfWeekTypeFormula(), csf.getDayOfWeekType(), csf.dataField );

            xlDateFormatType = PropertyEvaluator.evaluateInt( csf.getDateFormatTypeFormula(), csf.getDateFormatType(), csf.dataField );

            prefixSeparator = PropertyEvaluator.evaluateString( csf.getDatePrefixSeparatorFormula(), csf.getDatePrefixSeparator(),
                                                 csf.dataField );
            firstSeparator = PropertyEvaluator.evaluateString( csf.getDateFirstSeparatorFormula(), csf.getDateFirstSeparator(),
                                                csf.dataField );
            secondSeparator = PropertyEvaluator.evaluateString( csf.getDateSecondSeparatorFormula(), csf.getDateSecondSeparator(),
                                                 csf.dataField );
            suffixSeparator = PropertyEvaluator.evaluateString( csf.getDateSuffixSeparatorFormula(), csf.getDateSuffixSeparator(),
                                                 csf.dataField );
            dayOfWeekSeparator = PropertyEvaluator.evaluateString( csf.getDayOfWeekSeparatorFormula(), csf.getDayOfWeekSeparator(),

                                                    csf.dataField );
            dayOfWeekPosition = PropertyEvaluator.evaluateInt( csf.getDayOfWeekPositionFormula(), csf.getDayOfWeekPosition(),
                                                csf.dataField );
            dayOfWeekEnclosure = PropertyEvaluator.evaluateInt( csf.getDayOfWeekEnclosureFormula(), csf.getDayOfWeekEnclosure(),
                                                 csf.dataField );

            xlHourSeparatorOrder = PropertyEvaluator.evaluateInt( csf.getAmPmOrderFormula(), csf.getAmPmOrder(), csf.dataField );
            xlTimeBaseType = PropertyEvaluator.evaluateInt( csf.getTimeBaseFormula(), csf.getTimeBase(), csf.dataField );
            xlTimeHourType = PropertyEvaluator.evaluateInt( csf.getHourTypeFormula(), csf.getHourType(), csf.dataField );
            xlMinuteType = PropertyEvaluator.evaluateInt( csf.getMinuteTypeFormula(), csf.getMinuteType(), csf.dataField );
            xlSecondType = PropertyEvaluator.evaluateInt( csf.getSecondTypeFormula(), csf.getSecondType(), csf.dataField );

            timeSeparators[0] = PropertyEvaluator.evaluateString( csf.getDateTimeSeparatorFormula(), csf.getDateTimeSeparator(),
                                                   csf.dataField );
            timeSeparators[1] = PropertyEvaluator.evaluateString( csf.getHourMinuteSeparatorFormula(), csf.getHourMinuteSeparator(),
                                                   csf.dataField );
            timeSeparators[2] = PropertyEvaluator.evaluateString( csf.getMinuteSecondSeparatorFormula(), csf.getMinuteSecondSeparator(),
                                                   csf.dataField );

        }

        // Hour-minute and minute-second separators other than ':' get a backslash so the code
        // reads them as literals, e.g. '.' becomes '\.'. The date-time separator at index 0 is
        // left as it is.
        for( int i = 1; i < 3; i++ ) {
            if( !":".equals( timeSeparators[i] ) ) {
                timeSeparators[i] = "\\" + timeSeparators[i];
            }
        }

        if( standardFormat ) {
            switch( xlDateFormatType ) {
                // Type 0 uses the locale's own pattern. Date-only and unknown types share renderer
                // slot 0 and date-time uses slot 1; each is computed once by parseDateFormatId and
                // reused while non-negative, so the first call's kind decides slot 1. Time-only
                // chooses 19 or 21 by the locale's clock.
                case 0:
                    switch( xlType ) {
                        case 9:
                            if( excelRenderer.getRowHeightsOverride()[0] < 0 ) {
                                excelRenderer.getRowHeightsOverride()[0] = parseDateFormatId( excelRenderer, 2 );
                            }
                            formatId = excelRenderer.getRowHeightsOverride()[0];
                            break;
                        case 10:
                            // uses12HourClock derives the answer from the locale pattern once and
                            // then returns the cached value.
                            if( uses12HourClock( excelRenderer ) ) {
                                formatId = 19;
                            } else {
                                formatId = 21;
                            }
                            break;
                        case 15:
                            if( excelRenderer.getRowHeightsOverride()[1] < 0 ) {
                                excelRenderer.getRowHeightsOverride()[1] = parseDateFormatId( excelRenderer,
                                                                                              xlFormatKind );
                            }
                            formatId = excelRenderer.getRowHeightsOverride()[1];
                            break;
                        default:
                            BaseUtils.info( "unknown data type " + xlType );
                            if( excelRenderer.getRowHeightsOverride()[0] < 0 ) {
                                excelRenderer.getRowHeightsOverride()[0] = parseDateFormatId( excelRenderer, 2 );
                            }
                            formatId = excelRenderer.getRowHeightsOverride()[0];
                            break;
                    }

                    return formatId;

                // Other standard types map to fixed ids: 14 for dates, 19 or 21 for times, and 14,
                // 20 or 22 for date-time depending on the kind.
                default:
                    switch( xlType ) {
                        case 9:
                            formatId = 14;
                            break;

                        case 10:
                            if( uses12HourClock( excelRenderer ) ) {
                                formatId = 19;
                            } else {
                                formatId = 21;
                            }
                            break;
                        case 15:
                            switch( xlFormatKind ) {
                                case 2:
                                    formatId = 14;
                                    break;
                                case 3:
                                    formatId = 20;
                                    break;
                                default:
                                    formatId = 22;
                            }
                            break;
                        default:
                            BaseUtils.info( "Unknown short type " + xlType );
                            formatId = 14;
                            break;

                    }
                    return formatId;
            }
        }

        // Five slots: prefix, first, second, suffix and weekday separator; any slot containing ';'
        // or ')' is replaced by its default.
        String dateSeparators[] = new String[5];

        dateSeparators[0] = prefixSeparator;
        dateSeparators[1] = firstSeparator;
        dateSeparators[2] = secondSeparator;
        dateSeparators[3] = suffixSeparator;
        dateSeparators[4] = dayOfWeekSeparator;

        sanitizeSeparators( dateSeparators, true );

        // The numeral language is matched and stored as prefixType, so language 1 prepends
        // localePrefixes[1].
        int language = resolveNumeralLanguage( csf, excelRenderer );

        formatId = findDateFormatId( excelRenderer.getCellModel(),

        dateOrder, yearType, monthType, dayType, dayOfWeekType, dateSeparators, dayOfWeekPosition, dayOfWeekEnclosure,

        xlFormatKind, xlTimeBaseType, xlTimeHourType, xlMinuteType, xlSecondType, timeSeparators, am_pm,

        xlHourSeparatorOrder, language );

        // Only a found id is stored on the element. A newly created one is returned without being
        // stored, and the next call finds it through this lookup.
        if( formatId >= 0 ) {
            ((CrossTabFormat)csf.customData).setFormatId( formatId );
            return formatId;
        }

        formatId = createDateFormatId( excelRenderer.getCellModel(),

        dateOrder, yearType, monthType, dayType, dayOfWeekType, dateSeparators, dayOfWeekPosition, dayOfWeekEnclosure,

        xlFormatKind, xlTimeBaseType, xlTimeHourType, xlMinuteType, xlSecondType, timeSeparators, am_pm,

        xlHourSeparatorOrder, language );

        return formatId;
    }

    /**
     * Returns the id of the first registered format of the same kind whose date part (kinds 0, 1
     * and 2) and time part (kinds 0, 1 and 3) match, or -1.
     */
    private static int findDateFormatId( ReportContext2 c2,

    int dateOrder, int yearType, int monthType, int dayType, int dayOfWeekType,

    String[] dateSeparators, int dayOfWeekPosition, int dayOfWeekEnclosure,

    int formatKind, int timeBase, int hourType, int minuteType, int secondType,

    String[] timeSeparators, String[] amPmStrings, int amPmOrder, int prefixType ) {

        ObjectList cellFormats = c2.getCellFormats();
        for( int i = 0; i < cellFormats.size(); ++i ) {
            CellFormat2 cf = (CellFormat2)cellFormats.elementAt( i );

            if( cf.formatKind != formatKind ) {
                continue;
            }

            // Kinds 0 and 1 fall through from the date check into the time check; kind 2 returns
            // after the date check, and kind 3 checks only the time. A failed date check breaks
            // out of the switch, and the scan moves to the next format. Number formats have kind 0
            // but null dateSeparators, so matchesDateSeparators rejects them.
            switch( formatKind ) {
                case 0:
                case 1:
                case 2:

                    if( cf.matchesDateSeparators( dateOrder, yearType, monthType, dayType, dayOfWeekType, dateSeparators,
                                                  dayOfWeekPosition, dayOfWeekEnclosure, prefixType ) == false )
                    {
                        break;
                    }
                    if( formatKind == 2 ) {
                        return cf.formatId;
                    }

                case 3:
                    if( cf.matchesTimeFormat( formatKind, timeBase, hourType, minuteType, secondType, timeSeparators,
                                              amPmStrings, amPmOrder, prefixType ) )
                    {
                        return cf.formatId;
                    }
            }
        }

        return -1;
    }

    /**
     * True when all date codes, all five separators and prefixType equal the request; both
     * separator arrays must have exactly five entries.
     */
    private boolean matchesDateSeparators(

    int dateOrder, int yearType, int monthType, int dayType, int dayOfWeekType,

    String[] dateSeparators,

    int dayOfWeekPosition, int dayOfWeekEnclosure, int prefixType ) {

        if( this.dateOrder != dateOrder || this.yearType != yearType || this.monthType != monthType
            || this.dayType != dayType || this.dayOfWeekType != dayOfWeekType
            || this.dayOfWeekPosition != dayOfWeekPosition || this.dayOfWeekEnclosure != dayOfWeekEnclosure )
        {
            return false;
        }

        if( dateSeparators == null || this.dateSeparators == null || this.dateSeparators.length != 5
            || dateSeparators.length != 5 )
        {
            return false;
        }

        if( !this.dateSeparators[0].equals( dateSeparators[0] ) ) {
            return false;
        }

        if( !this.dateSeparators[1].equals( dateSeparators[1] ) ) {
            return false;
        }

        if( !this.dateSeparators[2].equals( dateSeparators[2] ) ) {
            return false;
        }

        if( !this.dateSeparators[3].equals( dateSeparators[3] ) ) {
            return false;
        }

        if( !this.dateSeparators[4].equals( dateSeparators[4] ) ) {
            return false;
        }

        if( this.prefixType != prefixType ) {
            return false;
        }

        return true;
    }

    /**
     * True when kind, clock, hour, minute and second codes, am/pm order, every separator, every
     * am/pm string and prefixType all equal the request; arrays of different length never match.
     */
    private boolean matchesTimeFormat( int formatKind, int timeBase, int hourType, int minuteType, int secondType,

    String[] timeSeparators, String[] amPmStrings, int amPmOrder, int prefixType ) {

        if( this.formatKind != formatKind || this.timeBase != timeBase || this.hourType != hourType
            || this.minuteType != minuteType || this.secondType != secondType || this.amPmOrder != amPmOrder )
        {
            return false;
        }

        if( timeSeparators == null || this.timeSeparators == null
            || this.timeSeparators.length != timeSeparators.length )
        {
            return false;
        }

        if( amPmStrings == null || this.amPmStrings == null || this.amPmStrings.length != amPmStrings.length ) {
            return false;
        }

        for( int i = 0; i < this.timeSeparators.length; i++ ) {
            if( !this.timeSeparators[i].equals( timeSeparators[i] ) ) {
                return false;
            }
        }

        for( int i = 0; i < this.amPmStrings.length; i++ ) {
            if( !this.amPmStrings[i].equals( amPmStrings[i] ) ) {
                return false;
            }
        }

        if( this.prefixType != prefixType ) {
            return false;
        }

        return true;
    }

    /**
     * Registers a new date/time format and builds its pattern by kind: 3 is time only, 2 date
     * only, 0 date then time, and 1 time then date, with timeSeparators[0] between the parts. For
     * example, kind 0 with date 'dd\/mm\/yyyy', separator ' ' and time 'hh:mm' gives 'dd\/mm\/yyyy
     * hh:mm'.
     */
    private static int createDateFormatId(

    ReportContext2 c2,

    int dateOrder, int yearType, int monthType, int dayType, int dayOfWeekType,

    String[] dateSeparators, int dayOfWeekPosition, int dayOfWeekEnclosure,

    int formatKind, int timeBase, int hourType, int minuteType, int secondType,

    String[] timeSeparators, String[] amPmStrings, int amPmOrder, int prefixType ) {

        CellFormat2 cf = new CellFormat2( c2,

        dateOrder, yearType, monthType, dayType, dayOfWeekType,

        dateSeparators,

        dayOfWeekPosition, dayOfWeekEnclosure,

        formatKind, timeBase, hourType, minuteType, secondType,

        timeSeparators,

        amPmStrings,

        amPmOrder,

        prefixType );

        StringBuilder datePattern = null;
        StringBuilder datePattern2 = null;
        StringBuilder timePattern = null;

        switch( formatKind ) {
            case 3:
                datePattern = buildTimePattern( timeBase, hourType, minuteType,

                secondType, timeSeparators, amPmStrings, amPmOrder );

                break;

            case 2:
                datePattern = buildDatePattern( dateOrder, yearType, monthType, dayType, dayOfWeekType, dateSeparators,

                dayOfWeekPosition, dayOfWeekEnclosure );

                break;

            default: // date time format

                // The time part of a combined format passes amPmOrder 1, so 'AM/PM' always follows
                // the time there.
                datePattern2 = buildTimePattern( timeBase, hourType, minuteType,

                secondType, timeSeparators, null, 1 );

                datePattern = buildDatePattern( dateOrder, yearType, monthType, dayType, dayOfWeekType, dateSeparators,

                dayOfWeekPosition, dayOfWeekEnclosure );

                // StringBuilder.append returns the same builder, so datePattern or datePattern2 is
                // extended in place.
                if( formatKind == 0 ) {
                    datePattern = datePattern.append( timeSeparators[0] ).append( datePattern2 );
                } else {
                    datePattern = datePattern2.append( timeSeparators[0] ).append( datePattern );
                }

        }

        if( prefixType != -1 ) {
            String pref = "";
            switch( prefixType ) {
                case 1:
                    pref = localePrefixes[1];
                    break;
            }

            datePattern = new StringBuilder().append( pref ).append( datePattern );

        }

        cf.pattern = datePattern.toString();

        // isUnicode is still false here, since neither the date constructor nor this method sets
        // it, so dataLength equals the character count.
        if( cf.isUnicode ) {
            cf.dataLength = cf.pattern.length() * 2;
        } else {
            cf.dataLength = cf.pattern.length();
        }
        cf.recordSize = cf.dataLength + 5;

        return cf.formatId;
    }

    /**
     * Builds the date code in this order: an optional leading weekday, the prefix separator, day,
     * month and year in dateOrder, then the suffix separator and any trailing weekday. An omitted
     * token is skipped together with its separator. For example, dateOrder 1 with dayType 1,
     * monthType 1, yearType 1 and '/' separators gives 'dd\/mm\/yyyy'.
     */
    private static StringBuilder buildDatePattern(

    int dateOrder, int yearType, int monthType, int dayType, int dayOfWeekType,

    String[] dateSeparators, int dayOfWeekPosition, int dayOfWeekEnclosure ) {

        StringBuilder d;
        StringBuilder m;
        StringBuilder y;
        StringBuilder pattern = new StringBuilder();
        StringBuilder dayOfWeek = new StringBuilder();

        d = new StringBuilder();
        m = new StringBuilder();
        y = new StringBuilder();

        switch( dayType ) {
            case 0:
                d.append( 'd' );
                break;

            case 1:
                d.append( 'd' ).append( 'd' );
                break;

            case 2:
                break;

            default:
                d.append( 'd' ).append( 'd' );
                BaseUtils.info( "day type not defined" );
                break;
        }

        switch( monthType ) {
            case 0:
                m.append( 'm' );
                break;

            case 1:
                m.append( 'm' ).append( 'm' );
                break;

            case 2:
                m.append( 'm' ).append( 'm' ).append( 'm' );
                break;

            case 3:
                m.append( 'm' ).append( 'm' ).append( 'm' ).append( 'm' );
                break;

            case 4:
                break;

            default:
                m.append( 'm' ).append( 'm' );
                BaseUtils.info( "month type not defined" );
                break;
        }

        switch( yearType ) {
            case 0:
                y.append( 'y' ).append( 'y' );
                break;

            case 1:
                y.append( 'y' ).append( 'y' ).append( 'y' ).append( 'y' );
                break;

            case 2:
                break;

            default:
                y.append( 'y' ).append( 'y' );
                BaseUtils.info( "year type not defined" );
                break;
        }

        String lbracket = "";
        String rbracket = "";

        // Square brackets are escaped because '[' has a meaning of its own in format codes;
        // parentheses and angle brackets are written as they are.
        switch( dayOfWeekEnclosure ) {
            case 1:
                lbracket = "(";
                rbracket = ")";
                break;

            case 2:
                lbracket = "<";
                rbracket = ">";
                break;

            case 3:
                lbracket = "\\[";
                rbracket = "\\]";
                break;

            default:
                rbracket = "";
                lbracket = "";
                break;
        }

        // dayOfWeek collects everything written after the date: the suffix separator first, then,
        // for position 1, the weekday separator and the weekday name.
        appendSeparator( dayOfWeek, dateSeparators[3] );
        switch( dayOfWeekType ) {
            case 0:
                // Position 1 puts the weekday after the date; any other position writes it at the
                // very start, followed by its separator.
                switch( dayOfWeekPosition ) {
                    case 1:
                        appendSeparator( dayOfWeek, dateSeparators[4] );
                        dayOfWeek.append( lbracket ).append( "ddd" ).append( rbracket );
                        break;

                    default:
                        pattern.append( lbracket ).append( "ddd" ).append( rbracket );
                        appendSeparator( pattern, dateSeparators[4] );
                }
                break;

            case 1:
                switch( dayOfWeekPosition ) {
                    case 1:
                        appendSeparator( dayOfWeek, dateSeparators[4] );
                        dayOfWeek.append( lbracket ).append( "dddd" ).append( rbracket );
                        break;

                    default:
                        pattern.append( lbracket ).append( "dddd" ).append( rbracket );
                        appendSeparator( pattern, dateSeparators[4] );
                }
                break;
        }

        // The prefix separator comes after a leading weekday, just before the first date token.
        appendSeparator( pattern, dateSeparators[0] );

        StringBuilder arrangedTokens[] = new StringBuilder[3];

        switch( dateOrder ) {
            case 0:
                arrangedTokens[0] = y;
                arrangedTokens[1] = m;
                arrangedTokens[2] = d;
                break;

            case 1:
                arrangedTokens[2] = y;
                arrangedTokens[1] = m;
                arrangedTokens[0] = d;
                break;

            case 2:
                arrangedTokens[2] = y;
                arrangedTokens[0] = m;
                arrangedTokens[1] = d;

                break;

            default:
                BaseUtils.info( "date order not defined" );
                arrangedTokens[2] = y;
                arrangedTokens[1] = m;
                arrangedTokens[0] = d;
        }

        // index holds the slot after the last token written, so the separator before each later
        // token is dateSeparators[index]. With all three tokens present that is 1, then 2; with
        // the middle token empty, the third token is preceded by separator 1.
        int index = -1; // first token

        for( int i = 0; i < 3; ++i ) {
            if( arrangedTokens[i].length() > 0 ) {

                if( index != -1 ) {
                    appendSeparator( pattern, dateSeparators[index] );
                }

                pattern.append( arrangedTokens[i] );
                index = i + 1;
            }
        }

        if( pattern != null && dayOfWeek != null ) {

            if( pattern.length() > 0 && dayOfWeek.length() > 0 ) {

                // When the date ends in 'd' and the weekday part starts with 'd', a space keeps
                // them apart; 'dd' followed by 'dddd' would otherwise read as one 'dddddd' token.
                if( 'd' == pattern.charAt( pattern.length() - 1 ) && 'd' == dayOfWeek.charAt( 0 ) ) {
                    pattern.append( ' ' );
                }
            }
        }
        pattern.append( dayOfWeek );

        return pattern;
    }

    /**
     * Builds 'h'/'hh', 'm'/'mm' and 's'/'ss' tokens, writing timeSeparators[1] or [2] only when a
     * token already precedes; amPmStrings is not read. timeBase 0 adds 'AM/PM'. For example,
     * hourType 1, minuteType 0, secondType 0, ':' separators, timeBase 0 and amPmOrder 1 give
     * 'h:mm:ss AM/PM'.
     */
    private static StringBuilder buildTimePattern(

    int timeBase, int hourType, int minuteType, int secondType,

    String[] timeSeparators, String[] amPmStrings, int amPmOrder ) {

        StringBuilder pattern = new StringBuilder();

        boolean hasFormats = false;

        switch( hourType ) {
            case 0:
                pattern.append( "hh" );
                hasFormats = true;
                break;
            case 1:
                pattern.append( "h" );
                hasFormats = true;
                break;
        }

        switch( minuteType ) {
            case 0:
                if( hasFormats ) {
                    pattern.append( timeSeparators[1] );
                } else {
                    hasFormats = true;
                }
                pattern.append( "mm" );
                break;

            case 1:
                if( hasFormats ) {
                    pattern.append( timeSeparators[1] );
                } else {
                    hasFormats = true;
                }
                pattern.append( "m" );
                break;

        }

        // Seconds do not set hasFormats since nothing follows them; with hour and minute omitted,
        // the seconds are written with no separator.
        switch( secondType ) {
            case 0:
                if( hasFormats ) {
                    pattern.append( timeSeparators[2] );
                }
                pattern.append( "ss" );
                break;

            case 1:
                if( hasFormats ) {
                    pattern.append( timeSeparators[2] );
                }
                pattern.append( "s" );
                break;
        }

        if( timeBase == 0 ) {

            if( amPmOrder == 1 ) {
                pattern.append( " AM/PM" );
            } else {
                // Putting 'AM/PM ' in front needs a new builder, so callers must use the returned
                // builder, not one they passed in.
                pattern = new StringBuilder( "AM/PM " ).append( pattern );
            }
        }

        return pattern;
    }

    /**
     * The standard SimpleDateFormat pattern letters in DateFormatSymbols order. Index 1 is year, 2
     * month, 3 day, 4 and 5 the 24-hour letters k and H, 6 minute, 7 second, 9 weekday, and 15 and
     * 16 the 12-hour letters h and K.
     */
    static char[] standardPatternChars = new char[] { 'G', 'y', 'M', 'd', 'k', 'H', 'm', 's', 'S', 'E', 'D', 'F', 'w',
            'W', 'a', 'h', 'K', 'z' };

    /**
     * Counts how often ch repeats from indexOfFirstChar onwards; for 'yyyy-MM' from 0 with 'y' it
     * returns 4. It returns 0 when the start is past the end or holds another character.
     */
    private static int countPatternChar( String pattern, char ch, int indexOfFirstChar ) {
        int i = 0;

        for( int pos = indexOfFirstChar; pos < pattern.length(); pos++ ) {
            if( pattern.charAt( pos ) != ch ) {
                break;
            }
            i++;
        }
        return i;
    }

    /**
     * Translates a standard letter index into the locale's own letter via localPatternChars and
     * returns the letter's first position in localPattern, or -1 when absent. Throws
     * ParseException when the index lies beyond the local letters; initLocalPattern or
     * initDefaultLocalPattern must have run first.
     */
    private static int patternCharIndex( int patternCharId ) throws ParseException {
        if( patternCharId < localPatternChars.length() ) {

            char ch = localPatternChars.charAt( patternCharId );

            int index = localPattern.indexOf( ch );

            if( ch != standardPatternChars[patternCharId] ) {
                BaseUtils.info( "pattern char mapping " + ch + " : " + standardPatternChars[patternCharId] );
            }
            return index;
        }
        throw new ParseException( localPatternChars, patternCharId );
    }

    /**
     * Cached answer of uses12HourClock, valid only while hourClockChecked is true; resetState
     * clears both.
     */
    private static boolean uses12HourClock = false;

    private static boolean hourClockChecked = false;

    /**
     * Decides once, from the locale's full date-time pattern, whether times use a 12-hour clock:
     * true when the 'H' letter (index 5) is absent. The checked flag is set before the work, so a
     * failure is not retried, and on any exception the false default remains.
     */
    private static boolean uses12HourClock( ReportContext excelRenderer ) {
        if( hourClockChecked ) {
            return uses12HourClock;
        }

        hourClockChecked = true;

        initLocalPattern( excelRenderer );

        try {

            int h = patternCharIndex( 5 );
            uses12HourClock = (h == -1);

        } catch( Throwable ex ) {
            BaseUtils.printStackTrace( ex );
        }
        return uses12HourClock;
    }

    /**
     * The locale's full date-time pattern with quoted literals removed. initLocalPattern and
     * initDefaultLocalPattern both fill it; whichever runs first while it is null decides the
     * locale for every later use.
     */
    private static String localPattern = null;

    /**
     * Localized pattern letters, indexed like standardPatternChars. resetState does not clear it,
     * so it is replaced only when localPattern is rebuilt.
     */
    private static String localPatternChars = null;

    /**
     * Fills localPattern and localPatternChars from the engine's locale, but only while
     * localPattern is null. An empty pattern is stored as '' and skips the literal removal.
     */
    private static void initLocalPattern( ReportContext excelRenderer ) {

        if( localPattern != null ) {
            return;
        }

        Locale locale = null;

        try {
            locale = excelRenderer.getEngine().getLocale();
        } catch( Throwable ex ) {

            BaseUtils.error( "xls export: can not determine locale" );
        }

        SimpleDateFormat dateTimeFormat = (SimpleDateFormat)DateFormat.getDateTimeInstance( DateFormat.FULL,
                                                                                            DateFormat.FULL, locale );
        localPattern = dateTimeFormat.toLocalizedPattern();
        localPatternChars = dateTimeFormat.getDateFormatSymbols().getLocalPatternChars();

        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "local pattern chars =" + localPatternChars );
        }

        if( localPattern == null || localPattern.trim().length() == 0 ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "date pattern not found" );
            }
            localPattern = "";

            return;
        }

        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "local pattern =" + localPattern );
        }

        int i;

        // remove quoted literals from the pattern
        while( true ) {

            // Each pass removes the first quoted literal, quotes included, so letters inside it
            // are not taken as pattern letters; e.g. "d MMM yyyy 'at' HH:mm" becomes "d MMM yyyy
            // HH:mm". The loop ends when no quote or no closing quote is left.
            i = 0;
            int startAt = 0;
            int endAt = 0;
            boolean found1 = false;
            boolean found2 = false;

            // fetch first ' char
            for( i = startAt; i < localPattern.length(); i++ ) {
                if( localPattern.charAt( i ) == '\'' ) {
                    startAt = i;
                    found1 = true;
                    break;
                }
            }

            if( found1 == false ) {
                break;
            }

            // fetch second ' char
            for( i = startAt + 1; i < localPattern.length(); i++ ) {
                if( localPattern.charAt( i ) == '\'' ) {
                    endAt = i;
                    found2 = true;
                    break;
                }
            }

            // no closing quote: leave the pattern as it is
            if( found2 == true ) {
                StringBuilder sb = new StringBuilder();
                sb.append( localPattern.substring( 0, startAt ) );
                if( endAt < localPattern.length() - 1 ) {
                    sb.append( localPattern.substring( endAt + 1 ) );
                }
                localPattern = sb.toString();
            }

            if( found2 == false ) {
                break;
            }
        }
    }

    /**
     * Same as initLocalPattern but uses the JVM default locale; this is the one parseDateFormatId
     * calls.
     */
    private static void initDefaultLocalPattern() {

        if( localPattern != null ) {
            return;
        }

        SimpleDateFormat dateTimeFormat = (SimpleDateFormat)DateFormat.getDateTimeInstance( DateFormat.FULL,
                                                                                            DateFormat.FULL );
        localPattern = dateTimeFormat.toLocalizedPattern();
        localPatternChars = dateTimeFormat.getDateFormatSymbols().getLocalPatternChars();

        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "local pattern chars =" + localPatternChars );
        }

        if( localPattern == null || localPattern.trim().length() == 0 ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "date pattern not found" );
            }
            localPattern = "";

            return;
        }

        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "local pattern =" + localPattern );
        }

        int i;

        // remove quoted literals from the pattern
        while( true ) {

            // Same quoted-literal removal as in initLocalPattern.
            i = 0;
            int startAt = 0;
            int endAt = 0;
            boolean found1 = false;
            boolean found2 = false;

            // fetch first ' char
            for( i = startAt; i < localPattern.length(); i++ ) {
                if( localPattern.charAt( i ) == '\'' ) {
                    startAt = i;
                    found1 = true;
                    break;
                }
            }

            if( found1 == false ) {
                break;
            }

            // fetch second ' char
            for( i = startAt + 1; i < localPattern.length(); i++ ) {
                if( localPattern.charAt( i ) == '\'' ) {
                    endAt = i;
                    found2 = true;
                    break;
                }
            }

            // no closing quote: leave the pattern as it is
            if( found2 == true ) {
                StringBuilder sb = new StringBuilder();
                sb.append( localPattern.substring( 0, startAt ) );
                if( endAt < localPattern.length() - 1 ) {
                    sb.append( localPattern.substring( endAt + 1 ) );
                }
                localPattern = sb.toString();
            }

            if( found2 == false ) {
                break;
            }
        }
    }

    /**
     * Derives a format from the default locale's full date-time pattern and creates it through
     * resolveDateFormat. Returns its id, or -1 when year, month or day cannot be located. dateType
     * 3 skips the date analysis; the initial date codes (year 2, month 4, day 2, weekday 2) are
     * buildDatePattern's omit codes, giving a time-only format. Each call creates a new format.
     */
    private static int parseDateFormatId( ExcelRenderer excelRenderer, int dateType ) {

        initDefaultLocalPattern();

        int dateOrder = 1;
        int yearType = 2;
        int monthType = 4;
        int dayType = 2;
        int dayOfWeekType = 2;
        int dayOfWeekPosition = 0;
        int xlTimeHourType = -1;
        int xlMinuteType = -1;
        int xlSecondType = -1;

        String firstSeparator = null;
        String secondSeparator = null;
        String dayOfWeekSeparator = null;

        int dayPos = -1;
        int monthPos = -1;
        int yearPos = -1;

        int weekPos = -1;

        int count = 0;
        int index = 0;
        int yearCount = 0;
        int monthCount = 0;
        int dayCount = 0;
        int day_week_char_count = 0;

        // fetch date order and separators
        if( dateType != 3 ) {

            try {
                if( (yearPos = patternCharIndex( 1 )) == -1 ) {
                    return -1;
                }
                char yearChar = localPatternChars.charAt( 1 );
                yearCount = countPatternChar( localPattern, yearChar, yearPos );
                // 4 letters give yearType 1 ('yyyy'), 2 give 0 ('yy'), and any other count falls
                // back to 1.
                if( yearCount == 4 ) {
                    yearType = 1;
                } else if( yearCount == 2 ) {
                    yearType = 0;
                } else {
                    BaseUtils.info( "year char found " + yearCount );
                    yearType = 1;
                }

                if( (monthPos = patternCharIndex( 2 )) == -1 ) {
                    return -1;
                }

                char monthChar = localPatternChars.charAt( 2 );
                monthCount = countPatternChar( localPattern, monthChar, monthPos );
                // 1 to 4 letters map to monthType 0 to 3; longer runs use 3.
                switch( monthCount ) {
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
                        BaseUtils.info( "month count " + monthCount );
                        monthType = 3;
                }

                if( (dayPos = patternCharIndex( 3 )) == -1 ) {
                    BaseUtils.info( "day not found in   " + localPatternChars );
                    return -1;
                }
                char dayChar = localPatternChars.charAt( 3 );
                dayCount = countPatternChar( localPattern, dayChar, dayPos );
                // 1 letter gives dayType 0 and 2 letters give 1; any other count gives 0.
                switch( dayCount ) {
                    case 1:
                        dayType = 0;
                        break;

                    case 2:
                        dayType = 1;
                        break;

                    default:
                        BaseUtils.info( "day count " + dayCount );
                        dayType = 0;
                }

                weekPos = patternCharIndex( 9 );

                if( weekPos != -1 ) {
                    char dayOfWeekChar = localPatternChars.charAt( 9 );
                    day_week_char_count = countPatternChar( localPattern, dayOfWeekChar, weekPos );

                    // 3 letters give the short weekday (0); 4 or any other count gives the full
                    // name (1), as does a missing weekday letter.
                    switch( day_week_char_count ) {
                        case 3:
                            dayOfWeekType = 0;
                            break;

                        case 4:
                            dayOfWeekType = 1;
                            break;

                        default:
                            BaseUtils.info( "day in week count " + day_week_char_count );
                            dayOfWeekType = 1;
                    }
                } else {
                    BaseUtils.info( "day in week not found in   " + localPattern );
                    dayOfWeekType = 1;
                }

            } catch( ParseException ex ) {
                BaseUtils.printStackTrace( ex );
                return -1;
            }

            int start = 0;
            int end = 0;

            // Positions decide the order: year before month before day gives 0, month before day
            // before year gives 2, and anything else 1. Separators are the text between adjacent
            // tokens and stay null when tokens touch. For 'EEEE, MMMM d, yyyy h:mm:ss a z' the
            // order is 2, with first separator ' ' and second ', '.
            if( yearPos < monthPos && monthPos < dayPos ) {
                dateOrder = 0;

                if( yearPos + yearCount >= monthPos ) {
                    BaseUtils.info( "separator 1 not found in " + localPattern );
                } else {
                    firstSeparator = localPattern.substring( yearPos + yearCount, monthPos );
                }

                if( monthPos + monthCount >= dayPos ) {
                    BaseUtils.info( "separator 2 not found in " + localPattern );
                } else {
                    secondSeparator = localPattern.substring( monthPos + monthCount, dayPos );
                }

                start = yearPos;
                end = dayPos + dayCount;
            } else if( monthPos < dayPos && dayPos < yearPos ) {
                dateOrder = 2;

                if( monthPos + monthCount >= dayPos ) {
                    BaseUtils.info( "separator 1 not found in " + localPattern );
                } else {
                    firstSeparator = localPattern.substring( monthPos + monthCount, dayPos );
                }

                if( dayPos + dayCount >= yearPos ) {
                    BaseUtils.info( "separator 2 not found in " + localPattern );
                } else {
                    secondSeparator = localPattern.substring( dayPos + dayCount, yearPos );
                }

                // Records month-first ordering for resolveDateFormat's defaults.
                reversedOrder = true;

                start = monthPos;
                end = yearPos + yearCount;
            } else {
                dateOrder = 1;

                if( dayPos >= monthPos || monthPos >= yearPos ) {
                    BaseUtils.info( "Unknown format dmy: " + dayPos + ',' + monthPos + ',' + yearPos );
                }

                if( dayPos + dayCount >= monthPos ) {
                    BaseUtils.info( "separator 1 not found in " + localPattern );
                } else {
                    firstSeparator = localPattern.substring( dayPos + dayCount, monthPos );
                }

                if( monthPos + monthCount >= yearPos ) {
                    BaseUtils.info( "separator 2 not found in " + localPattern );
                } else {
                    secondSeparator = localPattern.substring( monthPos + monthCount, yearPos );
                }

                reversedOrder = false;

                start = dayPos;
                end = yearPos + yearCount;
            }

            // fetch day in week
            if( weekPos != -1 ) {

                // start and end span the three date tokens. A weekday after end goes after the
                // date, with the text in between as its separator; one before start goes in front,
                // with the text up to the first token. In the example above the weekday is in
                // front and its separator is ', '.
                if( weekPos > end ) {
                    dayOfWeekPosition = 1;
                    dayOfWeekSeparator = localPattern.substring( end, weekPos );
                } else if( weekPos < start ) {
                    dayOfWeekPosition = 0;
                    dayOfWeekSeparator = localPattern.substring( weekPos + day_week_char_count, start );
                } else {
                    dayOfWeekPosition = 0;
                    BaseUtils.info( "day of week position not found in " + localPattern );
                }
            } else {
                // Without a weekday letter the separator defaults to a single space.
                dayOfWeekSeparator = " ";
                dayOfWeekPosition = 0;
            }
        }

        char hourChar = ' ';
        char minuteChar = ' ';
        char secondChar = ' ';

        int hourPos = -1;
        int minutePos = -1;
        int secondPos = -1;

        count = 0;
        hourPos = -1;
        index = 0;
        int hourTypes = 0;
        int xlTimeBaseType = -1;
        int hourKindIndex = -1;
        // Each lookup of k, H, h and K counts a letter that is found. Exactly one kind found gives
        // time base 1 for k or H and 0 for h or K; any other count leaves -1 for resolveDateFormat
        // to fill.
        try {
            hourPos = patternCharIndex( 4 );
            if( hourPos != -1 ) {
                hourChar = localPatternChars.charAt( 4 );
                if( hourPos != -1 ) {
                    hourTypes++;
                }
                hourKindIndex = 4;
            }

        } catch( Throwable ex ) {
        }
        try {
            hourPos = patternCharIndex( 5 );
            if( hourPos != -1 ) {
                hourChar = localPatternChars.charAt( 5 );
                if( hourPos != -1 ) {
                    hourTypes++;
                }
                hourKindIndex = 5;
            }

        } catch( ParseException ex ) {
        }
        try {
            hourPos = patternCharIndex( 15 );
            if( hourPos != -1 ) {
                hourChar = localPatternChars.charAt( 15 );
                if( hourPos != -1 ) {
                    hourTypes++;
                }

                hourKindIndex = 15;
            }

        } catch( ParseException ex ) {
        }
        try {
            hourPos = patternCharIndex( 16 );
            if( hourPos != -1 ) {
                hourChar = localPatternChars.charAt( 16 );
                if( hourPos != -1 ) {
                    hourTypes++;
                }

                hourKindIndex = 16;
            }

        } catch( ParseException ex ) {
        }

        if( hourTypes != 1 ) {

            BaseUtils.info( "hour types count " + hourTypes + " in " + localPattern );
            xlTimeBaseType = -1;
        } else {
            switch( hourKindIndex ) {
                case 4:
                case 5:
                    xlTimeBaseType = 1;
                    break;

                case 15:
                case 16:
                    xlTimeBaseType = 0;
                    break;

                default:
                    BaseUtils.info( "unknown time base " + localPattern );
                    xlTimeBaseType = 1;
                    break;
            }
        }

        // Run length of the hour letter: 1 gives hourType 1 ('h'), 2 or longer gives 0 ('hh'), and
        // -1 remains when hourPos is -1.
        if( hourPos != -1 ) {
            count = countPatternChar( localPattern, hourChar, hourPos );
            switch( count ) {

                case 1:
                    xlTimeHourType = 1;
                    break;

                case 2:
                    xlTimeHourType = 0;
                    break;

                default:
                    xlTimeHourType = 0;
                    BaseUtils.info( "unknown hour type in " + localPattern );
            }

        } else {
            xlTimeHourType = -1;
        }

        // Minutes and seconds use the same run-length mapping; a missing letter leaves -1 for
        // resolveDateFormat.
        try {
            minutePos = patternCharIndex( 6 );
        } catch( ParseException ex ) {
        }
        if( minutePos != -1 ) {
            minuteChar = localPatternChars.charAt( 6 );
            count = countPatternChar( localPattern, minuteChar, minutePos );
            switch( count ) {

                case 1:
                    xlMinuteType = 1;
                    break;

                case 2:
                    xlMinuteType = 0;
                    break;

                default:
                    xlMinuteType = 0;
                    BaseUtils.info( "unknown minute type in " + localPattern );
            }
        } else {
            xlMinuteType = -1;
        }

        try {
            secondPos = patternCharIndex( 7 );
        } catch( ParseException ex ) {
        }

        if( secondPos != -1 ) {
            secondChar = localPatternChars.charAt( 7 );
            count = countPatternChar( localPattern, secondChar, secondPos );
            switch( count ) {

                case 1:
                    xlSecondType = 1;
                    break;
                case 2:
                    xlSecondType = 0;
                    break;
                default:
                    xlSecondType = 0;
                    BaseUtils.info( "unknown second type in " + localPattern );
            }
        } else {
            xlSecondType = -1;
        }

        return resolveDateFormat( excelRenderer, dateOrder, yearType, monthType, dayType, dayOfWeekType, firstSeparator,
                                  secondSeparator, dayOfWeekSeparator, dayOfWeekPosition, dateType, xlTimeBaseType,
                                  xlTimeHourType, xlMinuteType, xlSecondType );

    }

    /**
     * Replaces each -1 with a default, using reversedOrder to choose month-first defaults (12-hour
     * clock, 'h', day 'd') or day-first ones (24-hour clock, 'hh', day 'dd'). It always creates a
     * new format, with fixed time separators, empty prefix and suffix separators, amPmOrder 1 and
     * no prefix.
     */
    private static int resolveDateFormat( ExcelRenderer excelRenderer,

    int dateOrder, int yearType, int monthType, int dayType, int dayOfWeekType, String firstSeparator,

    String secondSeparator, String dayOfWeekSeparator, int dayOfWeekPosition,

    int dateType, int timeBase, int hourType, int minuteType, int secondType ) {

        String[] dateSeparators = new String[5];
        String[] timeSeparators = new String[3];
        String[] amPmStrings;

        if( dateOrder == -1 ) {
            dateOrder = (reversedOrder ? 2 : 1);
        }

        if( yearType == -1 ) {
            yearType = 1;
        }

        if( monthType == -1 ) {
            monthType = 3;
        }

        if( dayType == -1 ) {
            dayType = (reversedOrder ? 0 : 1);
        }

        if( dayOfWeekType == -1 ) {
            dayOfWeekType = 1;
        }

        if( dayOfWeekPosition == -1 ) {
            dayOfWeekPosition = 0;
        }

        int dayOfWeekEnclosure = 0;

        if( timeBase == -1 ) {
            timeBase = (reversedOrder ? 0 : 1);
        }

        if( hourType == -1 ) {
            hourType = (reversedOrder ? 1 : 0);
        }

        if( minuteType == -1 ) {
            minuteType = 0;
        }

        if( secondType == -1 ) {
            secondType = 0;
        }

        // Only the first entry is set; it records whether the format shows AM/PM and takes part
        // only in comparisons.
        amPmStrings = new String[2];

        if( timeBase == 0 ) {
            amPmStrings[0] = "AM/PM";
        } else {
            amPmStrings[0] = "";
        }

        int day_hour_order = 1;

        dateSeparators[0] = "";
        dateSeparators[1] = firstSeparator;
        dateSeparators[2] = secondSeparator;
        dateSeparators[3] = "";
        dateSeparators[4] = dayOfWeekSeparator;

        // Index 0, two spaces, joins the date and time parts of combined formats.
        timeSeparators[0] = "  ";
        timeSeparators[1] = ":";
        timeSeparators[2] = ":";

        return createDateFormatId( excelRenderer.getCellModel(),

        dateOrder, yearType, monthType, dayType, dayOfWeekType,

        dateSeparators,

        dayOfWeekPosition, dayOfWeekEnclosure,

        dateType, timeBase, hourType, minuteType, secondType,

        timeSeparators,

        amPmStrings,

        day_hour_order,

        -1 );

    }

    /**
     * Clears the clock cache and localPattern so the next use re-reads the locale; reversedOrder
     * and localPatternChars keep their values until they are rebuilt.
     */
    static void resetState() {

        uses12HourClock = false;
        hourClockChecked = false;
        localPattern = null;

    }

    /**
     * Appends s, in double quotes when prepend2 is true, with the escaped literalPrefix before it
     * when prepend is true and after it otherwise. For example, prepend false, literalPrefix ' ',
     * quotes on and s 'EUR' give "EUR" followed by a backslash and a space.
     */
    static void appendLiteral( boolean prepend, String literalPrefix, StringBuilder sb, String s, boolean paddCurrency,
                               boolean prepend2 ) {
        if( prepend ) {
            appendEscaped( sb, literalPrefix, paddCurrency );
        }

        if( prepend2 ) {
            sb.append( "\"" );
        }

        sb.append( s );

        if( prepend2 ) {
            sb.append( "\"" );
        }

        if( !prepend ) {
            appendEscaped( sb, literalPrefix, paddCurrency );
        }
    }

    /**
     * Writes each literalPrefix character preceded by a backslash so the code reads it as literal
     * text. With no literalPrefix it writes a single space only when paddCurrency is set, and
     * nothing otherwise.
     */
    private static void appendEscaped( StringBuilder sb, String literalPrefix, boolean paddCurrency ) {
        if( literalPrefix != null ) {
            for( int i = 0; i < literalPrefix.length(); ++i ) {
                sb.append( '\\' ).append( literalPrefix.charAt( i ) );
            }
        } else if( paddCurrency ) {
            sb.append( ' ' );
        }
    }

    /**
     * @param csf represents the number to be exported
     * @param excelRenderer the renderer which contains the report engine
     * @return the numeral language to render the number with
     */
    static int resolveNumeralLanguage( AbstractValueElement csf, ReportContext excelRenderer ) {
        // The result is stored as prefixType in both number and date formats, where 1 makes the
        // pattern start with localePrefixes[1] and -1 adds no prefix.
        int numeralLanguage = csf.getNumeralLanguage();

        // use report language by default
        if( numeralLanguage == -1 ) {
            numeralLanguage = excelRenderer.getNumeralLanguage();
        }

        // if still default use default language, for languages that need it
        if( numeralLanguage == -1 && "ar".equals( excelRenderer.locale.getLanguage() ) ) {
            numeralLanguage = 1;
        }
        return numeralLanguage;
    }

    /**
     * Always '.', the same character buildFormatString writes before the decimals.
     */
    static String decimalSymbol() {
        return ".";
    }

    /**
     * Replaces in place every entry containing ';' or ')' with the default at the same index, from
     * the date or the time table; null entries are left alone. ';' would otherwise be read as a
     * section break in the code. Arrays passed in must not be longer than the matching default
     * table.
     */
    private static void sanitizeSeparators( String[] timeSeparators, boolean date ) {
        for( int i = 0; i < timeSeparators.length; i++ ) {
            String token = timeSeparators[i];
            if( token != null ) {
                for( int j = 0; j < token.length(); j++ ) {
                    switch( token.charAt( j ) ) {
                        case ';':
                        case ')':
                            if( date ) {
                                timeSeparators[i] = defaultDateSeparators[i];
                            } else {
                                timeSeparators[i] = defaultTimeSeparators[i];
                            }
                            if( BaseUtils.isDebug() ) {
                                BaseUtils.debug( "Date-time separators with character " + token.charAt( j )
                                                 + " can not be used; instead the character " + timeSeparators[i]
                                                 + " is applied" );
                            }
                     }
                }
            }
        }
    }

    /**
     * Escapes '/' with a backslash before appending it; every other separator is appended
     * unchanged.
     */
    private static void appendSeparator( StringBuilder s, String sep ) {
        if( "/".equals( sep ) ) {
            s.append( '\\' );
        }
        s.append( sep );
    }

}
