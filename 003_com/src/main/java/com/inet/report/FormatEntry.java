/*
 * Collects the number and date/time format codes that a workbook needs and writes each one as a
 * format record. resolveNumberFormat and resolveDateFormat read an element's formatting settings,
 * evaluating formulas when the element's cache is dynamic. Where one fits they return a built-in
 * id. Otherwise they search the workbook's format list through findNumberFormat or findDateFormat
 * and, if nothing matches, create a new FormatEntry, whose constructor appends it to that list and
 * numbers it from 164 upward. Number entries get their code from buildFormatString, date entries
 * from buildDatePattern and buildTimePattern inside createDateFormat, and writeTo later serializes
 * formatId, recordLength and formatCode. Locale-derived date formats rely on static state
 * (localePattern, localPatternChars, hour23Cached, monthFirstOrder), which is filled once and
 * cleared by clearDateInitialization.
 */
package com.inet.report;

import com.inet.lib.list.ObjectList;
import com.inet.report.util.RecordOutputStream;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * This class represents a user-defined format
 */
public class FormatEntry implements Serializable
{
  private static final long serialVersionUID = 4960363263707912551L;

  private final static boolean USE_EXCEL_STANDARD_FORMAT_FOR_CUSTOM = true;

  /**
   * Prefixes put in front of a finished format code; only entry 1 is read, by buildFormatString
   * and createDateFormat when extraFormatId is 1, and every other extraFormatId adds nothing.
   */
  private final static String[] localePrefixes = new String[]{"", "[$-2000000]"};

  /** true if the locale date pattern has the order month, day, year */
  private static boolean monthFirstOrder = false;

  /**
   * number format types
   */
  private final static int UNKNOWN = 0;


  /**
   * Number of bytes written after the length field in writeTo: 5 plus dataLength, set by
   * buildFormatString or createDateFormat, which must run before writeTo.
   */
  private int recordLength;

  /** unique id of this format */
  private int formatId;

  /** length of the format string in bytes */
  private int dataLength;

  /** true, if the format string is written as unicode */
  private boolean unicode;

  /** the format string */
  private String formatCode;

  /**type of this format */
  private int categoryType;

  /** no specification of name */
  private static final int NO_NAME_ID = -1;

  /**
   * Both percent constants hold the same one-character string; resolveNumberFormat reduces any
   * currency symbol containing it to this value and forces it as the symbol of percent formats.
   */
  static final String REGULAR_PROCENT = "%";
  private final static int REGULAR_PROCENT_NAME_ID = 0;

  static final String PROCENT_AS_CURRENCY = "%";
  private final static int PROCENT_AS_CURRENCY_NAME_ID = 1;

  /**
   * Decimal-separator ids passed to the number-format search: 0 when there are decimal places and
   * -1 otherwise, while the separator that buildFormatString writes is always
   * DEFAULT_DEC_SEPARATOR.
   */
  private final static int NO_DEC_SEPARATOR_ID = -1;
  private final static int DEFAULT_DEC_SEPARATOR_ID = 0;
  private final static String DEFAULT_DEC_SEPARATOR = ".";

  /**
   * Replacements used by normalizeSeparators for the three time-portion separators (date-time,
   * hour-minute, minute-second); the array it gets must not be longer than this table.
   */
  private final static String[] defaultSeparators = new String[]{":",":",":",};
  /**
   * Replacements for the five date separators (prefix, first, second, suffix, day of week),
   * indexed the same way as the array built in resolveDateFormat.
   */
  private final static String[] fallbackSeparators =
      new String[]{
                   " ",
                   "-",
                   "-",
                   " ",
                   " ",
                  };

  /** Index for the absence of a thousands separator */
  private final static int NO_1000_SEPARATOR_ID = -1;
  /**
   * Index passed for the thousands separator when dataType is 0; for that case buildFormatString
   * writes DEFAULT_1000_SEPARATOR as a plain ','.
   */
  private final static int DEFAULT_1000_SEPARATOR_ID = 0;
  private final static String DEFAULT_1000_SEPARATOR = ",";

  /**
   * When an entry comes from resolveNumberFormat, the arguments arrive by position: localeIndex
   * holds the currency-symbol index, thousandsSeparatorId the decimal-separator id, nameId the
   * thousands-separator index, currencyStyle the negative style, negativeStyle the currency
   * position, fixedDigits the leading-zero flag, extraFormatId the numeral language, symbolText
   * the currency decimal symbol and leadingZeros the data type.
   */
  private int localeIndex;
  private int decimalPlaces;
  private int thousandsSeparatorId;
  private int nameId;
  private String nameText;
  private int leadingZeros;

  /** style of negative numbers */
  private int currencyStyle;

  /**
   * style for zero values
   */
  private int zeroStyle;

  /**
   * Zero-section codes set by resolveNumberFormat: 3 writes zero with all decimal places, 0 a
   * plain '0', 1 a '#' that shows nothing and drops the symbol, and 2 a '-'.
   */
  private final static int USENULLDEFAULT = 3;
  private final static int USENULLASNULL = 0;
  private final static int USEEMPTYASNULL=1;
  private final static int USEMINUSASNULL=2;

  /**
   * Leading-zero flag values: 1 makes the last integer digit '0', and 0 makes it '#'.
   */
  private final static int USELEADINGZERO = 1;
  private final static int NOLEADINGZERO = 0;

  /**
   * position of the currency symbol
   */
  private int negativeStyle = 1;

  /** 1 = leading zero is shown */
  private int fixedDigits;

  /** locale prefix id of the format string, -1 for none */
  private int extraFormatId;

  /**
   * Ids below this value belong to built-in formats; the n-th entry added to the workbook's format
   * list, counting from 0, gets 164 plus n.
   */
  private final static int FIRST_ADDITIONAL_FORMAT_ID = 164;

  private final static int TAKE_DEFAULT = -1;

  /**
   * Marks a value that the locale pattern did not supply; createDateTimeFormat replaces it with a
   * default, and findNumberFormat consults formatTable only when the numeral language equals it.
   */
  static final int NOT_DEFINED = -1;

  private String symbolText;

  //for date formats:

  private int yearType;
  /**
   * For date entries the fields are filled by position from createDateFormat: yearType holds the
   * date order, monthType the year type, dayType the month type, hourType the day type,
   * timeBaseType the day-of-week type, amPmPosition the day-of-week enclosure, kindCode the format
   * kind, dateOrderCode the time base, stringArrayA the time separators, stringArrayB the AM/PM
   * strings and extraInt the AM/PM order.
   */
  private int monthType;
  private int dayType;
  private int hourType;
  private int timeBaseType;
  private int dayOfWeekPosition;
  private int amPmPosition;
  private int kindCode;
  private int dateOrderCode;
  private int hourTypeCode;
  private int minuteTypeCode;
  private int secondTypeCode;
  private String[] symbolArray;
  private String[] stringArrayA = null;
  private String[] stringArrayB;
  private int extraInt;

  /** builtin number formats: the format id followed by the values compared in findNumberFormat */
  private static final int[][] formatTable = {{1, 0, -1, 0, -1, -1, 1, 0, 1, 1}, {2, 0, -1, 2, 0, -1, 1, 0, 1, 1},
          {3, 0, -1, 0, -1, 0, 1, 0, 1, 1}, {4, 0, -1, 2, 0, 0, 1, 0, 1, 1}, {9, 2, 1, 0, -1, -1, 1, 0, 1, 1},
          {10, 2, 1, 2, 0, -1, 1, 0, 1, 1}};

  /**
   * for number formatting
   * @param book the workbook that collects the formats
   * @param categoryType type of format
   * @param localIndex index of the currency symbol
   * @param decimalPlaces decimal places
   * @param thousandsSeparatorId separator id
   * @param nameId name id
   * @param currencyStyle cirrency style
   * @param zeroStyle zero style
   * @param negativeStyle negative style
   * @param fixedDigits 1 = leading zero is shown
   * @param extraFormatId locale prefix id, -1 for none
   * @param symbolText symbol text
   */
  FormatEntry(XlsWorkbook book,
              int categoryType,
              int localIndex,
              int decimalPlaces,
              int thousandsSeparatorId,
              int nameId,
              int currencyStyle,
              int zeroStyle,
              int negativeStyle,
              int fixedDigits,
              int extraFormatId,
              String symbolText ) {

    // Stores the number settings and then registers the entry; the id is the list size before the
    // append plus 164, so the third entry added gets 166. The format code is not built here;
    // createNumberFormat calls buildFormatString afterwards.
    this.categoryType = categoryType;
    this.localeIndex = localIndex;
    this.decimalPlaces = decimalPlaces;
    this.thousandsSeparatorId = thousandsSeparatorId;
    this.nameId = nameId;
    this.currencyStyle = currencyStyle;
    this.zeroStyle = zeroStyle;
    this.negativeStyle = negativeStyle;
    this.fixedDigits = fixedDigits;

    ObjectList formats = book.getFormats();
    formatId = formats.size() + FIRST_ADDITIONAL_FORMAT_ID;
    this.extraFormatId = extraFormatId;
    formats.addElement(this);

    this.symbolText = symbolText;
  }

  /**
   * for number formatting
   * @param book the workbook that collects the formats
   * @param categoryType type of format
   * @param localIndex index of the currency symbol
   * @param decimalPlaces decimal places
   * @param thousandsSeparatorId separator id
   * @param nameId name id
   * @param currencyStyle cirrency style
   * @param zeroStyle zero style
   * @param negativeStyle negative style
   * @param fixedDigits 1 = leading zero is shown
   * @param extraFormatId locale prefix id, -1 for none
   * @param symbolText symbol text
   * @param leadingZeros print leading zeros
   */
  FormatEntry(XlsWorkbook book,
              int categoryType,
              int localIndex,
              int decimalPlaces,
              int thousandsSeparatorId,
              int nameId,
              int currencyStyle,
              int zeroStyle,
              int negativeStyle,
              int fixedDigits,
              int extraFormatId,
              String symbolText,
              int leadingZeros ) {

    // Works like the constructor above and also stores leadingZeros. It also reads nameText, the
    // thousands-separator string at index nameId in the workbook's separator list, which
    // buildFormatString needs when nameId is not negative and leadingZeros is not 0.
    this.categoryType = categoryType;
    this.localeIndex = localIndex;
    this.decimalPlaces = decimalPlaces;
    this.thousandsSeparatorId = thousandsSeparatorId;
    this.nameId = nameId;
    // resolveNumberFormat passes -1 here when no thousands separator is used, so no lookup happens
    // in that case.
    if (this.nameId != NO_NAME_ID) {
      nameText = (String) book.getThousandsSeparators().get(nameId);
    }
    this.currencyStyle = currencyStyle;
    this.zeroStyle = zeroStyle;
    this.negativeStyle = negativeStyle;
    this.fixedDigits = fixedDigits;

    ObjectList formats = book.getFormats();
    formatId = formats.size() + FIRST_ADDITIONAL_FORMAT_ID;
    this.extraFormatId = extraFormatId;
    formats.addElement(this);

    this.symbolText = symbolText;
    this.leadingZeros = leadingZeros;
  }

  /**
   * for date formatting
   * @param book the workbook that collects the formats
   * @param yearType year type
   * @param monthType month type
   * @param dayType day type
   * @param hourType hour type
   * @param timeBaseType time base type
   * @param symbolArray symbol array
   * @param dayOfWeekPosition day of week position
   * @param amPmPosition am pm position
   * @param kindCode kind
   * @param dateOrderCode order of date
   * @param hourTypeCode hour type
   * @param minuteTypeCode minute type
   * @param secondTypeCode seconde type
   * @param stringArrayA string array a
   * @param stringArrayB string array b
   * @param extraInt extra int
   * @param extraFormatId locale prefix id, -1 for none
   */
  FormatEntry(XlsWorkbook book,
              int yearType,
              int monthType,
              int dayType,
              int hourType,
              int timeBaseType,
              String[] symbolArray,
              int dayOfWeekPosition,
              int amPmPosition,
              int kindCode,
              int dateOrderCode,
              int hourTypeCode,
              int minuteTypeCode,
              int secondTypeCode,
              String[] stringArrayA,
              String[] stringArrayB,
              int extraInt,
              int extraFormatId) {

    // Stores the date/time settings and registers the entry with the next id. formatCode, unicode,
    // dataLength and recordLength are left to createDateFormat, which fills them once the pattern
    // is built.
    this.yearType = yearType;
    this.monthType = monthType;
    this.dayType = dayType;
    this.hourType = hourType;
    this.timeBaseType = timeBaseType;
    this.symbolArray = symbolArray;
    this.dayOfWeekPosition = dayOfWeekPosition;
    this.amPmPosition = amPmPosition;
    this.kindCode = kindCode;
    this.dateOrderCode = dateOrderCode;
    this.hourTypeCode = hourTypeCode;
    this.minuteTypeCode = minuteTypeCode;
    this.secondTypeCode = secondTypeCode;
    this.stringArrayA = stringArrayA;
    this.stringArrayB = stringArrayB;
    this.extraInt = extraInt;
    this.extraFormatId = extraFormatId;

    ObjectList formats = book.getFormats();
    formatId = formats.size() + FIRST_ADDITIONAL_FORMAT_ID;
    formats.addElement(this);
  }

  /**
   * writes this format record to the stream
   * @param out the output stream
   */
  void writeTo( RecordOutputStream out ) {

    // FORMAT record
    out.writeShort( 1054 );
    // In the single-byte branch the bytes after this field are the two-byte id, one length byte, a
    // two-byte zero and dataLength bytes of code, which is where the 5 in recordLength comes from.
    out.writeShort( recordLength );

    out.writeShort( formatId );
    // unicode is set for number formats that carry a currency symbol and for date codes that
    // contain a character above 0xFF; those codes go through XlsStringWriter, and all others are
    // written as single bytes.
    if (unicode) {
      XlsStringWriter.writeString(out,formatCode);
    }
    else {
      out.write( dataLength );
      out.writeShort( 0 );
      out.write(BaseUtils.getBytes(formatCode));
    }
  }

  /**
   * Returns the excel index of the number format of the element, a new format is created if needed.
   * @param renderer the render context
   * @param element the element
   * @param dataType the value type
   * @return the format id
   */
  static int resolveNumberFormat(XlsFormatContext renderer, AbstractValueElement element, int dataType) {

    //check if format is set
    if (element.xlsFormatCache == null) {
      // Tries, in this order: a cached id, a built-in id from numberFormatIdFor, the id of a
      // matching workbook entry, and the id of a newly created entry. The cache lives on the
      // element and is created on its first use.
      element.xlsFormatCache = new XlsFormatCache();
    }

    // A formatId of -1 means nothing has been resolved for this element yet, and
    // clearIfUnformatted may then mark the cache static. Once an id exists, a static cache answers
    // per dataType, and only a miss (-1) or a dynamic cache leads on to a full evaluation.
    if (((XlsFormatCache)element.xlsFormatCache).getFormatId() == -1) {
       clearIfUnformatted(element);
    }
    else {
      if ( !((XlsFormatCache)element.xlsFormatCache).isDynamic()) {
        int result = ( (XlsFormatCache)element.xlsFormatCache).getFormatIdFor(dataType);
        if (result != -1) {
          return result;
        }
      }
    }

    int formatId = -1;

    // Each setting comes from its formula, evaluated against the element's field, when the element
    // has one, and otherwise from the stored value.
    int type = FormulaEvaluator.evaluateInt(
        element.getNumberFormatTypeFormula(),element.getNumberFormatType(),element.getField());

    int currencyType = element.resolveCurrencySymbolType(renderer);

    String currencySymbol = null;
    int currencyRelativePosition = -1;
    String currencyDecimalSymbol = null;

    // Symbol, position and decimal symbol are read only for formats with a currency type or for
    // number type 6; in all other cases they stay null, -1 and null.
    if (currencyType != 0 || type == 6) {
      currencySymbol = FormulaEvaluator.evaluateString(
          element.getCurrencySymbolFormula(), element.getCurrencySymbol(),element.getField());
      currencyRelativePosition = FormulaEvaluator.evaluateInt(
          element.getCurrencyPositionFormula(), element.getCurrencyPosition(),element.getField());
      currencyDecimalSymbol = FormulaEvaluator.evaluateString(
          element.getCurrencySeparatorFormula(),element.getCurrencySeparator(),element.getField());

    }

    int decimalPlaces = FormulaEvaluator.evaluateInt(
        element.getNDecimalPlacesFormula(),element.getNDecimalPlaces(),element.getField());

    //Indicates if this object should include a thousands separator
    boolean useThousandsSeparator = FormulaEvaluator.evaluateBoolean(
        element.getUseThousandsSeparatorFormula(),element.getUseThousandsSeparator(),element.getField());

    // With the separator switched off, the empty string is kept, and the index further down
    // becomes NO_1000_SEPARATOR_ID.
    String thousandSeparator = useThousandsSeparator ?
        FormulaEvaluator.evaluateString(
            element.getThousandsSeparatorSymbolFormula(),element.getThousandsSeparatorSymbol(),element.getField() ) :
            "";

    //Indicates if this object should show leading zeros
    boolean displayLeadingZeroes = FormulaEvaluator.evaluateBoolean(
        element.getUseLeadingZeroFormula(),element.getUseLeadingZero(),element.getField());

    boolean useNullZero = element.resolveZeroAsEmpty(renderer);
    String defaultReplacementForZeros = element.getZeroValueString();

    int negativeStyleNumber = FormulaEvaluator.evaluateInt(
        element.getNegativeTypeFormula(),element.getNegativeType(),element.getField());

    //integer used to access currency symbol
    int symbolId = NO_DEC_SEPARATOR_ID;
    String defaultCurrency = renderer.getDefaultCurrencySymbol();

    // Handles the number types that can end in a built-in id before any workbook lookup. Types
    // other than 2, 4, 5 and 6 reach the default branch, which forces zero decimals.
    // numberFormatIdFor returns 1 or 3 for zero places, so those types always return there; for
    // example, any such type with a thousands separator returns 3.
    switch (type) {

      case 2: {
        // Without a currency type, a built-in id is used only for the plain case: negative style
        // 1, zero shown as "0", leading zeros on and dataType 0. With 0 or 2 decimal places this
        // returns one of the ids 1 to 4, and any other count goes on to the workbook search.
        if (currencyType == 0) {
          //set from default
          if (negativeStyleNumber == 1&&"0".equals(defaultReplacementForZeros) && displayLeadingZeroes&&dataType==0) {
            formatId = numberFormatIdFor(decimalPlaces,useThousandsSeparator);
            if (formatId!=-1) {
              ((XlsFormatCache)element.xlsFormatCache).setFormatId(formatId);
              return formatId;
            }
          }
        }
        else {
          // A currency symbol that contains the percent sign is reduced to that sign alone, so "
          // %" and "%" become the same registered symbol.
          if (currencySymbol.indexOf(REGULAR_PROCENT)!=-1) {
            currencySymbol = REGULAR_PROCENT;
          }
        }
      }
      break;

      // Type 4 with decimal places other than 0 is treated as a plain number without currency. 2
      // places return the built-in id 2 or 4, other counts go on to the workbook search, and 0
      // places fall through to the default branch.
      case 4: {
        //in this case, number of decimal places may have changed
        if (decimalPlaces!=0) {
          currencyType = 0;
          formatId = numberFormatIdFor(decimalPlaces,useThousandsSeparator);
          if (formatId!=-1) {
            ((XlsFormatCache)element.xlsFormatCache).setFormatId(formatId);
            return formatId;
          }
          //otherwise need new entry
          else{
           break;
          }
        }
      }
      // no break statement
      default: {
        // Logs an error and clamps the count to 0, so the built-in lookup below always finds an
        // id.
        if( decimalPlaces != 0 ) {
          BaseUtils.error("number of decimal places for integer format: "+decimalPlaces+" instead of 0");
          decimalPlaces = 0;
        }
        currencyType = 0;
        formatId = numberFormatIdFor(decimalPlaces,useThousandsSeparator);
        if (formatId!=-1) {
          ((XlsFormatCache)element.xlsFormatCache).setFormatId(formatId);
          return formatId;
        }
      }
      break;

      // Percent always uses currency type 1, the percent string as symbol, position 3 and symbol
      // index 0, so the symbol lookup below is skipped for it.
      case 5: { //percent

        //check if relative postion is as needed; should be true
        if(currencyType!=1) {
          if( BaseUtils.isWarn() ) {
            BaseUtils.warning("percent relative position is not floating? - corrected");
          }
          currencyType = 1;
        }

        currencySymbol = PROCENT_AS_CURRENCY;
        currencyRelativePosition = 3;
        symbolId = 0;
      }
      break;

      // Currency formats take symbol, decimal places, position and negative style from the
      // renderer's default currency and log when the element's own values differ. Without a
      // default currency an error is logged, and the values read above are kept for the rest of
      // the method.
      case 6: { //currency

        if(defaultCurrency!=null&&defaultCurrency.length()!=0) {

          currencyType = 2;

          if(currencySymbol==null||!currencySymbol.equals(defaultCurrency)) {
            if(BaseUtils.isWarn()) {
              BaseUtils.warning("currency in currency format differ from standard "+defaultCurrency);
            }
            currencySymbol = defaultCurrency;
          }

          //the decimal places are taken from the default currency
          int expectedFractionDigits =  renderer.getDefaultCurrencyFractionDigits();
          if(decimalPlaces!=expectedFractionDigits) {
            if(BaseUtils.isDebug()) {
              BaseUtils.debug("number of decimal place="+decimalPlaces+" <> number of default currency fraction digits="+expectedFractionDigits);
            }
            decimalPlaces = expectedFractionDigits;
          }

          currencyRelativePosition = renderer.getDefaultCurrencyPosition();

          //negative style ID will come from default currency format
          negativeStyleNumber = renderer.getDefaultNegativeType();
        }
        else{
          //currency style specified, but no default currency available
          BaseUtils.error("default currency is not defined");
          type = UNKNOWN;
        }
      }
      break;
    }

    //register the currency symbol in the workbook
    boolean symbolAdded = false;
    boolean unicodeSymbol = false;
    // Only formats with a currency type register a symbol, and all of them are flagged unicode, so
    // their code is written through XlsStringWriter.
    if (currencyType != 0) {
      ObjectList symbols = renderer.getWorkbook().getCurrencySymbols();
      // The percent case has already set index 0; otherwise the symbol is looked up, and a match
      // at index 0 is turned into 1. A symbol that is not in the list is appended and takes the
      // old size as its index, so a list of three symbols gives index 3.
      if (symbolId == -1) {
        symbolId = symbols.indexOf(currencySymbol);
        if (symbolId == 0) {
          symbolId = 1;
        }
      }
      if (symbolId == -1) {
        symbolId = symbols.size();
        symbols.addElement(currencySymbol);
        symbolAdded = true;
      }
      unicodeSymbol = true;
    }
    else {
      symbolId = -1;
    }

    //register the thousands separator in the workbook
    int thousandsSeparatorIndex;
    // For dataType other than 0, the separator string is stored in the workbook's separator list
    // (appended if new) and referenced by index; dataType 0 always uses index 0.
    if (useThousandsSeparator) {
      if (dataType != 0) {
        List separators = renderer.getWorkbook().getThousandsSeparators();
        thousandsSeparatorIndex = separators.indexOf(thousandSeparator);
        if (thousandsSeparatorIndex == -1) {
          separators.add(thousandSeparator);
          thousandsSeparatorIndex = separators.size() - 1;
        }
      }
      else {
        thousandsSeparatorIndex = DEFAULT_1000_SEPARATOR_ID;
      }
    }
    else {
      thousandsSeparatorIndex = NO_1000_SEPARATOR_ID;
    }

    //default zero replacement string
    int zeroReplacementFlag = USENULLDEFAULT;
    if(useNullZero) {
      zeroReplacementFlag = USEEMPTYASNULL;
    }
    else if(defaultReplacementForZeros!=null) {
      if(defaultReplacementForZeros.equals("-")) {
        zeroReplacementFlag = USEMINUSASNULL;
      }
      else if(defaultReplacementForZeros.equals("0")) {
        zeroReplacementFlag = USENULLASNULL;
      }
    }

    int displayLeadingZeroesFlag = USELEADINGZERO;
    if(!displayLeadingZeroes) {
      displayLeadingZeroesFlag = NOLEADINGZERO;
    }

    // The numeral language ends up as extraFormatId: 1 adds localePrefixes[1] to the code, and any
    // value other than -1 keeps formatTable from being consulted.
    int localeIndex = resolveNumeralLanguage(element, renderer);

    //a new symbol can not be part of an existing format
    if (!symbolAdded) {
      // Arguments follow the positional order of the stored fields, numbered 1 to 10 in the
      // comments, so an entry matches only when all twelve values are equal, including dataType
      // passed as leadingZeros.
      formatId = findNumberFormat(renderer.getWorkbook(),
                                  //1
                                  currencyType,
                                  //2
                                  symbolId,
                                  //3
                                  decimalPlaces,
                                  //4
                                  decimalPlaces>0?DEFAULT_DEC_SEPARATOR_ID:NO_DEC_SEPARATOR_ID,
                                  //5
                                  thousandsSeparatorIndex,
                                  //6
                                  negativeStyleNumber,
                                  //7
                                  zeroReplacementFlag,
                                  //8
                                  currencyRelativePosition,
                                  //9
                                  displayLeadingZeroesFlag,
                                  //10
                                  localeIndex,
                                  currencyDecimalSymbol,
                                  dataType);
    }

    // A found id is stored both for this dataType and as the element's current id, so the
    // static-cache path above can answer later calls for the same dataType directly.
    if (formatId >= 0) {
      ((XlsFormatCache)element.xlsFormatCache).putFormatId(dataType,formatId);
      ((XlsFormatCache)element.xlsFormatCache).setFormatId(formatId);
      return formatId;
    }

    //if we get here, we need a new format
    int newFormat = createNumberFormat(renderer.getWorkbook(),
                       //1
                       currencyType,
                       //2
                       symbolId,
                       //3
                       decimalPlaces,
                       //4
                       decimalPlaces>0?DEFAULT_DEC_SEPARATOR_ID:NO_DEC_SEPARATOR_ID,
                       //5
                       thousandsSeparatorIndex,
                       //6
                       negativeStyleNumber,
                       //7
                       zeroReplacementFlag,
                       //8
                       currencyRelativePosition,
                       //9
                       displayLeadingZeroesFlag,
                       //unicode
                       unicodeSymbol,
                       //10
                       localeIndex,currencyDecimalSymbol,dataType);

    ((XlsFormatCache)element.xlsFormatCache).putFormatId(dataType,newFormat);
    ((XlsFormatCache)element.xlsFormatCache).setFormatId(newFormat);
    // The new entry's id is cached the same way as a found one, so the next call with the same
    // element and dataType reuses it.
    return newFormat;
  }

  /**
   * Marks the element's cache static only when none of the listed number-format formulas is set; a
   * static cache lets resolveNumberFormat return stored ids without evaluating anything. A single
   * formula keeps the cache dynamic, and every call then rebuilds the settings from the field's
   * current values.
   */
  private static void clearIfUnformatted(AbstractValueElement element) {
    //no custom format
    if (element.getNumberFormatTypeFormula()==null&&
        element.useThousandsSeparatorFormula==null&&
        element.useLeadingZeroFormula==null&&
        element.nDecimalPlacesFormula==null&&
        element.roundingFormula==null&&
        element.negativeTypeFormula==null&&
        element.currencySymbolTypeFormula==null&&
        element.oneCurrencySymbolPerPageFormula==null&&
        element.currencyPositionFormula==null&&
        element.thousandsSeparatorSymbolFormula==null&&
        element.decimalSeparatorSymbolFormula==null&&
        element.currencySymbolFormula==null&&
        element.reverseSignForDisplayFormula==null&&
        element.allowFieldClippingFormula==null&&
        element.zeroValueStringFormula==null&&
        element.useAccountingFormatFormula==null&&
        element.getCurrencySeparatorFormula()==null) {
      ((XlsFormatCache)element.xlsFormatCache).setDynamic(false);
    }
  }

  /**
   * Maps the two plain cases to built-in ids: 0 places give 1, or 3 with a separator, and 2 places
   * give 2, or 4 with a separator. Any other count returns -1, which callers read as a signal to
   * look further or build a custom format.
   */
  private static int numberFormatIdFor(int decimalPlaces, boolean useThousendsSeparator) {
    int formatId = -1;
    switch (decimalPlaces) {

      case 2 : {
        if (useThousendsSeparator) {
          //"#,##0.00";
          formatId = 4;
        }
        else{
          //0.00
          formatId = 2;
        }
      }
      break;

      case 0 : {
        if (useThousendsSeparator) {
          //"#,##0";
          formatId = 3;
        }
        else {
          //"0";
          formatId = 1;
        }
      }
      break;
    }

    return formatId;
  }

  /**
   * finds Number
   * @param book the workbook
   * @param categoryType category type
   * @param localIndex local index
   * @param decimalPlaces decimal places
   * @param thousandsSeparatorId separator id
   * @param nameId name id
   * @param currencyStyle currency style
   * @param zeroStyle zero style
   * @param negativeStyle negative style
   * @param fixedDigits fixed digits
   * @param extraFormatId locale prefix id, -1 for none
   * @param symbolText symbol text
   * @param leadingZeros leading zeros
   * @return the format id or -1 if not found
   */
  private static int findNumberFormat(XlsWorkbook book,
                                      int categoryType,
                                      int localIndex,
                                      int decimalPlaces,
                                      int thousandsSeparatorId,
                                      int nameId,
                                      int currencyStyle,
                                      int zeroStyle,
                                      int negativeStyle,
                                      int fixedDigits,
                                      int extraFormatId,
                                      String symbolText,
                                      int leadingZeros) {

    // The built-in table is checked only for entries without a numeral language and for dataType
    // 0, passed as leadingZeros. Column 0 of a row is the id returned, columns 1 to 9 must equal
    // the nine int arguments in order, and the symbol text must be a single space.
    if( extraFormatId == NOT_DEFINED && leadingZeros == NOLEADINGZERO ) {
      for( int i = 0; i < formatTable.length; ++i ) {
        int[] formatEntry = formatTable[i];
        if( formatEntry[1] == categoryType &&
            formatEntry[2] == localIndex &&
            formatEntry[3] == decimalPlaces &&
            formatEntry[4] == thousandsSeparatorId &&
            formatEntry[5] == nameId &&
            formatEntry[6] == currencyStyle &&
            formatEntry[7] == zeroStyle &&
            formatEntry[8] == negativeStyle &&
            formatEntry[9] == fixedDigits &&
            symbolText.equals(" ") ) {
          return formatEntry[0];
        }
      }
    }

    // Otherwise the workbook's own entries are scanned in creation order, and the first full match
    // wins. Date entries keep categoryType 0 and localeIndex 0 and never match, because a query
    // with category 0 always carries symbol index -1.
    ObjectList formats = book.getFormats();
    for (int i = 0; i < formats.size(); i++) {
      FormatEntry formatEntry = (FormatEntry) formats.elementAt(i);
      if (formatEntry.matchesNumberFormat( categoryType,
                                           localIndex,
                                           decimalPlaces,
                                           thousandsSeparatorId,
                                           nameId,
                                           currencyStyle,
                                           zeroStyle,
                                           negativeStyle,
                                           fixedDigits,
                                           extraFormatId,
                                           symbolText,
                                           leadingZeros) ) {
        return formatEntry.formatId;
      }
    }
    return -1;
  }

  /**
   * Returns true of this format matches number format of same name
   */
  private boolean matchesNumberFormat( int categoryType,
                                       int pLocalIndex,
                                       int decimalPlaces,
                                       int thousandsSeparatorId,
                                       int nameId,
                                       int currencyStyle,
                                       int zeroStyle,
                                       int negativeStyle,
                                       int fixedDigits,
                                       int extraFormatId,
                                       String symbolText,
                                       int leadingZeros) {

    // Compares each stored number field with the argument in the same position; symbolText matches
    // when both values are null or both hold equal strings.
    return this.categoryType == categoryType &&
           this.localeIndex == pLocalIndex &&
           this.decimalPlaces == decimalPlaces &&
           this.thousandsSeparatorId == thousandsSeparatorId &&
           this.leadingZeros == leadingZeros &&
           this.nameId == nameId &&
           this.currencyStyle == currencyStyle &&
           this.zeroStyle == zeroStyle &&
           this.negativeStyle == negativeStyle &&
           this.fixedDigits == fixedDigits &&
           this.extraFormatId == extraFormatId &&
           (this.symbolText == null && symbolText == null || this.symbolText != null && this.symbolText.equals(symbolText));
  }

  /**
   * Creates and registers the entry first so that its id exists, then sets unicode before
   * buildFormatString, which needs it to compute dataLength and recordLength.
   */
  private static int createNumberFormat(XlsWorkbook book,
                                        int categoryType,
                                        int localIndex,
                                        int decimalPlaces,
                                        int thousandsSeparatorId,
                                        int nameId,
                                        int currencyStyle,
                                        int zeroStyle,
                                        int negativeStyle,
                                        int fixedDigits,
                                        boolean symbolListChanged,
                                        int extraFormatId,
                                        String pSymbolText,
                                        int _leadingZeros) {



    FormatEntry entry = new FormatEntry( book, categoryType, localIndex, decimalPlaces,
                                         thousandsSeparatorId, nameId, currencyStyle,
                                         zeroStyle, negativeStyle, fixedDigits,
                                         extraFormatId, pSymbolText, _leadingZeros);
    entry.unicode = symbolListChanged;
    entry.buildFormatString( book );
    return entry.formatId;
  }

  /**
   * creates Format string
   */
  private void buildFormatString( XlsWorkbook book ) {
    /* Format buffers for all three possible formats (positive, negative and zero)*/
    StringBuffer[] formatBuffers = new StringBuffer[3];
    /* Buffers appended after the number for all three formats*/
    StringBuffer[] afterBuffers = new StringBuffer[3];
    // Three sections are built, positive, negative and zero, each from a prefix buffer (symbol,
    // sign, digits) and an after buffer (trailing sign, padding, symbol); they are joined with ';'
    // at the end.
    formatBuffers[0] = new StringBuffer(); //positive
    formatBuffers[1] = new StringBuffer(); //negative
    formatBuffers[2] = new StringBuffer(); //zero
    afterBuffers[0] = new StringBuffer(); //positive
    afterBuffers[1] = new StringBuffer(); //negative
    afterBuffers[2] = new StringBuffer(); //zero
    // placeholder for the sign if the currency symbol is placed before the number
    String symbolBreak = "";
    // placeholder for the sign after the number
    String symbolBefore = "";
    String currencySymbol = null;
    // posType is the stored negative style: 1 puts '-' before the number, 2 puts '-' after it and
    // pads the other sections with "_-", and 3 wraps negatives in parentheses and pads the others
    // with "_)". In format codes '_' followed by a character reserves that character's width,
    // which keeps positive and negative values aligned.
    int posType = currencyStyle;
    // fill characters after the currency symbol, only appended for category type 1
    String nameStr = ((categoryType == 1) ? "* " : "");
    // sign before the negative number
    String currencyExpBefore = "";
    // sign after the negative number
    String currencyExpAfter = "";
    // The decimal separator written before the decimal zeros is always '.'.
    String currFormat = DEFAULT_DEC_SEPARATOR;

    switch (posType) {

      case 1:
        currencyExpBefore = "-";
        // The leading padding is used only for category type 1, where the symbol is followed by
        // the "* " fill, '*' repeating the next character to fill the cell.
        if (categoryType== 1) {
          symbolBreak = "_-";
        }
        break;
      case 2:
        currencyExpAfter = "-";
        symbolBefore = "_-";
        break;

      case 3:
        // negative values in parentheses
        currencyExpBefore = "(";
        currencyExpAfter = ")";
        if (categoryType== 1) {
          symbolBreak = "_(";
        }
        symbolBefore = "_)";
        break;

      default:
        break;
    }

    // For formats with a currency type, the symbol comes from the workbook's currency list at
    // localeIndex and is quoted unless the index is 0. negativeStyle, which holds the currency
    // position, sets the order: 0 puts the symbol before the sign, 1 the sign before the symbol, 2
    // puts the trailing sign and then the symbol after the number, and 3 the symbol and then the
    // trailing sign.
    if (categoryType> 0) {

      String languageSymbol = (String) book.getCurrencySymbols().elementAt(localeIndex);
      // the symbol is quoted if it is not the default symbol
      boolean defaultLocale = localeIndex == 0;
      switch (negativeStyle) {
        case 0:
          appendQuoted(false, symbolText, formatBuffers[0], languageSymbol, false, !defaultLocale);
          appendQuoted(false, symbolText, formatBuffers[1], languageSymbol, false, !defaultLocale);
          // With the zero style "empty", the zero section gets no symbol, so a zero value shows
          // nothing at all.
          if(zeroStyle != USEEMPTYASNULL) {
            appendQuoted(false, symbolText, formatBuffers[2], languageSymbol, false, !defaultLocale);
          }
          if (categoryType== 1) {
            formatBuffers[0].append(nameStr);
            formatBuffers[1].append(nameStr);
            formatBuffers[2].append(nameStr);
          }
          switch (posType) {
            case 1:
                formatBuffers[1].append("-");
              break;
            case 2:
              afterBuffers[0].append(symbolBefore);
              afterBuffers[1].append(currencyExpAfter);
              afterBuffers[2].append(symbolBefore);
              break;

            case 3:
              formatBuffers[1].append(currencyExpBefore);
              afterBuffers[0].append(symbolBefore);
              afterBuffers[1].append(currencyExpAfter);
              afterBuffers[2].append(symbolBefore);
              break;
            default:
              break;
          }
          break;

        case 1:
          switch (posType) {
            case 1:
              formatBuffers[0].append(symbolBreak);
              formatBuffers[1].append(currencyExpBefore);
              formatBuffers[2].append(symbolBreak);
              break;

            case 2:
              afterBuffers[0].append(symbolBefore);
              afterBuffers[1].append(currencyExpAfter);
              afterBuffers[2].append(symbolBefore);
              break;

            case 3:
              formatBuffers[0].append(symbolBreak);
              formatBuffers[1].append(currencyExpBefore);
              formatBuffers[2].append(symbolBreak);
              afterBuffers[0].append(symbolBefore);
              afterBuffers[1].append(currencyExpAfter);
              afterBuffers[2].append(symbolBefore);
              break;

            default:
              break;
          }
          appendQuoted(false, symbolText, formatBuffers[0], languageSymbol, false, !defaultLocale);
          appendQuoted(false, symbolText, formatBuffers[1], languageSymbol, false, !defaultLocale);
          if(zeroStyle != USEEMPTYASNULL) {
            appendQuoted(false, symbolText, formatBuffers[2], languageSymbol, false, !defaultLocale);
          }

          if (categoryType== 1) {
            formatBuffers[0].append(nameStr);
            formatBuffers[1].append(nameStr);
            formatBuffers[2].append(nameStr);
          }
          break;

        case 2:
          switch (posType) {
            case 1:
                formatBuffers[1].append("-");
              break;
            case 2:
              afterBuffers[0].append(symbolBefore);
              afterBuffers[1].append(currencyExpAfter);
              afterBuffers[2].append(symbolBefore);
              break;

            case 3:
              formatBuffers[1].append(currencyExpBefore);
              afterBuffers[0].append(symbolBefore);
              afterBuffers[1].append(currencyExpAfter);
              afterBuffers[2].append(symbolBefore);
              break;

            default:
              break;
          }
          // The flag is set when the symbol is the context's own currency symbol and
          // XlsFormatContext.revertLanguageTag is on; appendEscaped then writes a space before the
          // symbol when there is no symbolText.
          boolean revertedLanguageTag = localeIndex == book.formatContext.currencySymbolIndex && XlsFormatContext.revertLanguageTag;
          appendQuoted(true, symbolText, afterBuffers[0], languageSymbol, revertedLanguageTag, !defaultLocale);
          appendQuoted(true, symbolText, afterBuffers[1], languageSymbol, revertedLanguageTag, !defaultLocale);
          if(zeroStyle != USEEMPTYASNULL) {
            appendQuoted(true, symbolText, afterBuffers[2], languageSymbol, revertedLanguageTag, !defaultLocale);
          }
          break;

        case 3:
          boolean revertedLanguageTag1 = localeIndex == book.formatContext.currencySymbolIndex && XlsFormatContext.revertLanguageTag;
          appendQuoted(true, symbolText, afterBuffers[0], languageSymbol, revertedLanguageTag1, !defaultLocale);
          appendQuoted(true, symbolText, afterBuffers[1], languageSymbol, revertedLanguageTag1, !defaultLocale);
          if(zeroStyle != USEEMPTYASNULL) {
            appendQuoted(true, symbolText, afterBuffers[2], languageSymbol, revertedLanguageTag1, !defaultLocale);
          }

          switch (posType) {
            case 1:
                formatBuffers[1].append("-");
              break;
            case 2:
              afterBuffers[0].append(symbolBefore);
              afterBuffers[1].append(currencyExpAfter);
              afterBuffers[2].append(symbolBefore);
              break;

            case 3:
              formatBuffers[1].append(currencyExpBefore);
              afterBuffers[0].append(symbolBefore);
              afterBuffers[1].append(currencyExpAfter);
              afterBuffers[2].append(symbolBefore);
              break;

            default:
              break;
          }
          break;
      }
    }

    else {
      /* Regular case*/
      switch (posType) {
        case 1:
            formatBuffers[1].append("-");
          break;
        case 2:
          afterBuffers[0].append(symbolBefore);
          afterBuffers[1].append(currencyExpAfter);
          afterBuffers[2].append(symbolBefore);
          break;

        case 3:
          formatBuffers[1].append(currencyExpBefore);
          afterBuffers[0].append(symbolBefore);
          afterBuffers[1].append(currencyExpAfter);
          afterBuffers[2].append(symbolBefore);
          break;

        default:
          break;
      }
    }

    // Integer digits for the positive and negative sections only. A thousands separator gives
    // "#,##" for dataType 0; for other dataTypes it gives leadingZeros repetitions of '#', the
    // separator with each character escaped, and "##", so separator '.' with leadingZeros 1 gives
    // "#\.##". The last digit is '0' when the leading zero is shown and '#' otherwise.
    for (int i=0;i<2;i++) {
      if( nameId >= 0 ) {
        if( leadingZeros == NOLEADINGZERO ) {
          String comma = DEFAULT_1000_SEPARATOR;
          formatBuffers[i].append( '#' ).append( comma ).append( '#' ).append( '#' );
        }
        else {
          for( int j = 0; j < leadingZeros; ++j ) {
            formatBuffers[i].append( '#' );
            for( int k = 0; k < nameText.length(); ++k ) {
              formatBuffers[i].append( '\\' ).append( nameText.charAt( k ) );
            }
            formatBuffers[i].append( '#' ).append( '#' );
          }
        }
      }
      if (fixedDigits== 1) {
        formatBuffers[i].append( '0' );
      }
      else {
        formatBuffers[i].append( '#' );
      }
    }
    // The zero section is built separately: '#' for empty, '0', '-', or, for the default style, a
    // 0 (when there are no decimals or the leading zero is shown) followed by '.' and the decimal
    // zeros. For example, 2 places without a leading zero give ".00".
    if (zeroStyle== USEEMPTYASNULL) {
      formatBuffers[2].append( '#' );
    }
    else if (zeroStyle==USENULLASNULL) {
      formatBuffers[2].append( '0' );
    }
    else if (zeroStyle==USENULLDEFAULT) {
      if(this.decimalPlaces==0 || this.fixedDigits==1) {
        formatBuffers[2].append( '0' );
      }
      if (this.decimalPlaces>0) {
        formatBuffers[2].append( '.' );
        for(int i=0; i<this.decimalPlaces; i++) {
          formatBuffers[2].append( '0' );
        }
      }
    }
    else if (zeroStyle==USEMINUSASNULL) {
      formatBuffers[2].append( '-' );
    }

    // Decimals go into the first two sections only; 3 places append ".000".
    if (decimalPlaces> 0) {
      for (int i=0;i<2;i++) {
        formatBuffers[i].append( currFormat );
        for(int j=0; j<decimalPlaces; j++) {
          formatBuffers[i].append( '0' );
        }
      }
    }

    // Trailing signs, padding and symbols come after the digits.
    for (int i=0;i<3;i++) {
      if (afterBuffers[i]!=null) {
        formatBuffers[i].append(afterBuffers[i]);
      }
    }
    // Category 0, negative style 1, separator index 0, dataType 0, leading zero shown, 2 places
    // and zero style 0 give "#,##0.00;-#,##0.00;0". The zero section is left out when it is empty.
    formatBuffers[0].append( ';' ).append( formatBuffers[1] );
    if( formatBuffers[2].length() > 0 ) {
      formatBuffers[0].append( ';' ).append( formatBuffers[2] );
    }

    formatCode = formatBuffers[0].toString();
    // A numeral language of 1 puts localePrefixes[1] in front; 0 and any other value add nothing.
    if( extraFormatId != -1 ) {
      String modifier = "";
      switch( extraFormatId ) {
        case 0:
          // nothing to add
          break;
        case 1: {
          modifier = localePrefixes[1];
        }
      }
      formatCode = modifier + formatCode;
    }
    // dataLength counts two bytes per character for the unicode branch of writeTo and one byte
    // otherwise; recordLength adds the 5 header bytes, so a 20-character single-byte code gives
    // 25.
    if( unicode ) {
      dataLength = formatCode.length() * 2;
    }
    else {
      dataLength = formatCode.length();
    }
    recordLength = 5 + dataLength;
  }

  /**
   * @param renderer the render context
   * @param element an element with date/time type
   * @param format the value type: 9 = date, 10 = time, 15 = date time
   * @return the excel index for the XLS format of the date/time value.
   */
  static int resolveDateFormat(XlsFormatContext renderer, AbstractValueElement element,int format) {
    //check if format is set
    if (element.xlsFormatCache == null) {
      // Same lazy cache as in resolveNumberFormat.
      element.xlsFormatCache = new XlsFormatCache();
    }

    // The first call marks the cache static when no date or time formula is set. A static cache
    // that already has an id returns it at once, whatever format kind is requested, while dynamic
    // elements are evaluated again on every call.
    if (((XlsFormatCache)element.xlsFormatCache).getFormatId() == -1) {
      if (element.dateOrderFormula==null&&
               element.yearTypeFormula==null&&
               element.monthTypeFormula==null&&
               element.dayTypeFormula==null&&
               element.dayOfWeekTypeFormula==null&&
               element.getDateFormatTypeFormula()==null&&
               element.timeFormatTypeFormula==null&&
               element.dateTimeOrderFormula==null&&
               element.datePrefixFormula==null&&
               element.firstSeparatorFormula==null&&
               element.secondSeparatorFormula==null&&
               element.dateSuffixFormula==null&&
               element.dateTimeSeparatorFormula==null&&
               element.dayOfWeekSeparatorFormula==null&&
               element.dayOfWeekPositionFormula==null&&
               element.dayOfWeekEnclosureFormula==null&&
               element.amPmOrderFormula==null&&
               element.timeBaseFormula==null&&
               element.dayOfWeekEnclosureFormula==null&&
               element.hourTypeFormula==null&&
               element.minuteTypeFormula==null&&
               element.secondTypeFormula==null&&
               element.hourMinuteSeparatorFormula==null&&
               element.minuteSecondSeparatorFormula==null) {
        ((XlsFormatCache)element.xlsFormatCache).setDynamic(false);
      }
    }
    else {
      if ( !((XlsFormatCache)element.xlsFormatCache).isDynamic()) {
        return ( (XlsFormatCache)element.xlsFormatCache).getFormatId();
      }
    }

    //evaluate all parameters
    boolean useBuiltinFormat = element.getDateFormatType()!=2&&element.getTimeFormatType()!=2;

    // Built-in ids are used unless the date or the time format type is 2. The locals below each
    // take the element field one step to the left of their own name: yearType holds the date
    // order, monthType the year type, dayType the month type, hourType the day type and
    // timeBaseType the day-of-week type. They are passed on by position, and buildDatePattern
    // reads them with those meanings.
    int yearType = element.dateOrder;
    int monthType = element.yearType;
    int dayType = element.monthType;
    int hourType = element.dayType;
    int timeBaseType = element.dayOfWeekType;
    int dateFormatType = element.getDateFormatType();
    String dateFormatsSeparatorString = element.datePrefix;
    String firstSymbol = element.firstSeparator;
    String secondSymbol = element.secondSeparator;
    String lastCharacters = element.dateSuffix;
    String dayOfWeekSymbol = element.dayOfWeekSeparator;
    int dayOfWeekPosition = element.dayOfWeekPosition;
    int dayOfWeekEnclosure = element.dayOfWeekEnclosure;
    String[] amPmSymbol = {null,null};
    // kind of the format: 0 and 1 = date and time, 2 = date, 3 = time
    int amPmPosition;
    // amPmPosition holds the kind of the format: 2 for pure dates (9), 3 for pure times (10), and
    // for date-time values the element's date/time order, where kinds 0 and 1 put the date before
    // or after the time.
    switch (format) {
      case 9:
        amPmPosition=2;
        break;
      case 10:
        amPmPosition=3;
        break;
      default:
        amPmPosition=element.resolveDateTimeOrder(renderer);
        break;
    }

    amPmSymbol[0] = element.getAmString();
    amPmSymbol[1] = element.getPmString();

    int systemTimeBase=element.getTimeBase();
    int amAndPmPosition=element.getAmPmOrder();

    int systemHourType=element.getHourType();
    int systemMinuteType=element.getMinuteType();
    int systemSecondType=element.getSecondType();
    // Index 0 is the separator between date and time, index 1 the hour-minute separator and index
    // 2 the minute-second separator.
    String[] separatorsForTimePortion = {null,null,null};
    separatorsForTimePortion[0] = element.getDateTimeSeparator();
    separatorsForTimePortion[1] = element.getHourMinuteSeparator();
    separatorsForTimePortion[2] = element.getMinuteSecondSeparator();

    // Time separators that contain ')' or ';' are replaced with ':'.
    normalizeSeparators(separatorsForTimePortion,false);

    int systemDayOfWeekPosition=element.getDayOfWeekPosition();

    // For dynamic elements each value is read again from its formula against the element's field,
    // replacing the plain values read above.
    if (((XlsFormatCache)element.xlsFormatCache).isDynamic()) {
      yearType = FormulaEvaluator.evaluateInt(element.dateOrderFormula,element.dateOrder,element.field);
      monthType = FormulaEvaluator.evaluateInt(element.yearTypeFormula,element.yearType,element.field);
      dayType = FormulaEvaluator.evaluateInt(element.monthTypeFormula,element.monthType,element.field);
      hourType = FormulaEvaluator.evaluateInt(element.dayTypeFormula,element.dayType,element.field);
      timeBaseType =  FormulaEvaluator.evaluateInt(element.dayOfWeekTypeFormula,element.dayOfWeekType,element.field);
      dateFormatType = FormulaEvaluator.evaluateInt(element.getDateFormatTypeFormula(),element.getDateFormatType(),element.field);
      dateFormatsSeparatorString = FormulaEvaluator.evaluateString(element.datePrefixFormula,element.datePrefix,element.field);
      firstSymbol = FormulaEvaluator.evaluateString(element.firstSeparatorFormula,element.firstSeparator,element.field);
      secondSymbol = FormulaEvaluator.evaluateString(element.secondSeparatorFormula,element.secondSeparator,element.field);
      lastCharacters = FormulaEvaluator.evaluateString(element.dateSuffixFormula,element.dateSuffix,element.field);
      dayOfWeekSymbol = FormulaEvaluator.evaluateString(element.dayOfWeekSeparatorFormula,element.dayOfWeekSeparator,element.field);
      systemDayOfWeekPosition = FormulaEvaluator.evaluateInt(element.dayOfWeekPositionFormula,element.dayOfWeekPosition,element.field);
      dayOfWeekEnclosure = FormulaEvaluator.evaluateInt(element.dayOfWeekEnclosureFormula,element.dayOfWeekEnclosure,element.field);
      amAndPmPosition =  FormulaEvaluator.evaluateInt(element.amPmOrderFormula,element.amPmOrder,element.field);
      systemTimeBase =  FormulaEvaluator.evaluateInt(element.timeBaseFormula,element.timeBase,element.field);
      systemHourType =  FormulaEvaluator.evaluateInt(element.hourTypeFormula,element.hourType,element.field);
      systemMinuteType =  FormulaEvaluator.evaluateInt(element.minuteTypeFormula,element.minuteType,element.field);
      systemSecondType =  FormulaEvaluator.evaluateInt(element.secondTypeFormula,element.secondType,element.field);
      separatorsForTimePortion[0] = FormulaEvaluator.evaluateString(element.dateTimeSeparatorFormula,element.dateTimeSeparator,element.field);
      separatorsForTimePortion[1] = FormulaEvaluator.evaluateString(element.hourMinuteSeparatorFormula,element.hourMinuteSeparator,element.field);
      separatorsForTimePortion[2] = FormulaEvaluator.evaluateString(element.minuteSecondSeparatorFormula,element.minuteSecondSeparator,element.field);
    }

    // escape the separators of the time portion
    for( int i = 1; i < 3; ++i ) {
      // The hour-minute and minute-second separators get a leading backslash unless they are ':',
      // so the separator is shown literally in the format code; the date-time separator at index 0
      // is used as it is.
      if( !":".equals( separatorsForTimePortion[i] ) ) {
        separatorsForTimePortion[i] = "\\" + separatorsForTimePortion[i];
      }
    }

    int localeNumber = -1;
    // Built-in path: dateFormatType 0 uses locale-derived entries, created once per context
    // through resolveDateTimeFormat and kept in slot 0 (dates) or slot 1 (date-times) of
    // getLocaleFormatIds(); every other type maps straight to fixed ids. Times use 19 when
    // isHour23Locale is true and 21 otherwise. These ids are returned without being stored in the
    // element's cache.
    if( useBuiltinFormat ) {
      switch( dateFormatType ) {
        default: {
          switch( format ) {
            case 9: { // date
              localeNumber = 14;
            }
            break;
            case 10: { // time
              if( isHour23Locale( renderer ) ) {
                localeNumber = 19;
              }
              else {
                localeNumber = 21;
              }
            }
            break;
            case 15: { // date time
              // For date-times the fixed id depends on the kind: 2 gives the date id 14, 3 gives
              // 20, and the combined kinds give 22.
              switch (amPmPosition) {
                case 2:
                  localeNumber = 14;
                  break;
                case 3:
                  localeNumber = 20;
                  break;
                default:
                  localeNumber = 22;
                  break;
              }
            }
            break;
            default: {
              BaseUtils.info("Unknown short type "+format);
              localeNumber = 14;
            }
          }
        }
        break;
        // format of the locale
        case 0: {
          switch (format) {
            case 9: { // date
              // A slot below 0 means not yet resolved. resolveDateTimeFormat can return -1, and in
              // that case the lookup runs again on every call and -1 is returned here.
              if (renderer.getLocaleFormatIds()[0]<0) {
                renderer.getLocaleFormatIds()[0] = resolveDateTimeFormat(renderer,2);
              }
              localeNumber = renderer.getLocaleFormatIds()[0];
            }
            break;
            case 15: { // date time
              if (renderer.getLocaleFormatIds()[1]<0) {
                // Slot 1 is built with the kind of the first date-time value that reaches it, and
                // later date-time values reuse that id whatever their own order.
                renderer.getLocaleFormatIds()[1] = resolveDateTimeFormat(renderer,amPmPosition);
              }
              localeNumber = renderer.getLocaleFormatIds()[1];
            }
            break;
            case 10: { // time
              if (isHour23Locale( renderer ) ) {
                localeNumber = 19;
              }
              else {
                localeNumber = 21;
              }
            }
            break;
            default: {
              BaseUtils.info("unknown data type "+format);
              if (renderer.getLocaleFormatIds()[0]<0) {
                renderer.getLocaleFormatIds()[0] = resolveDateTimeFormat(renderer,2);
              }
              localeNumber = renderer.getLocaleFormatIds()[0];
            }
          }
        }
        break;
      }
      return localeNumber;
    }

    // Date separators in this order: prefix, between the first and second part, between the second
    // and third, suffix, and next to the day of week. normalizeSeparators replaces any entry
    // containing ')' or ';' with the fallback at the same index.
    String[] dateFormatsSeparator = {dateFormatsSeparatorString,firstSymbol,secondSymbol,lastCharacters,dayOfWeekSymbol};

    normalizeSeparators(dateFormatsSeparator,true);

    int languageNumber = resolveNumeralLanguage(element, renderer);

    // Only an id found here is stored in the cache; the id of a newly created entry is returned
    // without that step, and the next call for the element finds that entry in this search.
    int formatId = findDateFormat(renderer.getWorkbook(),
                               //1
                               yearType,
                               //2
                               monthType,
                               //3
                               dayType,
                               //4
                               hourType,
                               //5
                               timeBaseType,
                               //6
                               dateFormatsSeparator,
                               //7
                               systemDayOfWeekPosition,
                               //8
                               dayOfWeekEnclosure,
                               //9
                               amPmPosition,
                               //10
                               systemTimeBase,
                               //11
                               systemHourType,
                               //12
                               systemMinuteType,
                               //13
                               systemSecondType,
                               //14
                               separatorsForTimePortion,
                               //15
                               amPmSymbol,
                               //16
                               amAndPmPosition,
                               //17
                               languageNumber);

    if (formatId>=0) {
      ((XlsFormatCache)element.xlsFormatCache).setFormatId(formatId);
      return formatId;
    }

    //if we get here, we need a new format
    return createDateFormat(renderer.getWorkbook(),
                       //1
                       yearType,
                       //2
                       monthType,
                       //3
                       dayType,
                       //4
                       hourType,
                       //5
                       timeBaseType,
                       //6
                       dateFormatsSeparator,
                       //7
                       systemDayOfWeekPosition,
                       //8
                       dayOfWeekEnclosure,
                       //9
                       amPmPosition,
                       //10
                       systemTimeBase,
                       //11
                       systemHourType,
                       //12
                       systemMinuteType,
                       //13
                       systemSecondType,
                       //14
                       separatorsForTimePortion,
                       //15
                       amPmSymbol,
                       //16
                       amAndPmPosition,
                       //17
                       languageNumber);
  }

  /**
   * finds date format
   * @param book the workbook
   * @param yearType
   * @param monthType
   * @param dayType
   * @param hourType
   * @param timeBaseType
   * @param dateFormatsSeparator
   * @param dayOfWeekPosition
   * @param dayOfWeekEnclosure
   * @param amPmPosition the kind of the format
   * @param systemTimeBase
   * @param systemHourType
   * @param systemMinuteType
   * @param systemSecondType
   * @param separatorsForTimePortion
   * @param amPmSymbol
   * @param amAndPmPosition
   * @param languageNumber
   * @return -1 if no format found
   */
  private static int findDateFormat(XlsWorkbook book,
                                    int yearType,
                                    int monthType,
                                    int dayType,
                                    int hourType,
                                    int timeBaseType,
                                    String[] dateFormatsSeparator,
                                    int dayOfWeekPosition,
                                    int dayOfWeekEnclosure,
                                    int amPmPosition,
                                    int systemTimeBase,
                                    int systemHourType,
                                    int systemMinuteType,
                                    int systemSecondType,
                                    String[] separatorsForTimePortion,
                                    String[] amPmSymbol,
                                    int amAndPmPosition,
                                    int languageNumber) {

    // Considers only entries whose kindCode equals the requested kind. Kinds 0 to 2 must match the
    // date part: kind 2 returns on that alone, kinds 0 and 1 also compare the time part, and kind
    // 3 compares only the time part. Number entries keep kindCode 0 and a null symbolArray, so the
    // date comparison rejects them.
    ObjectList formats = book.getFormats();
    for (int i = 0; i < formats.size(); i++) {
      FormatEntry formatEntry = (FormatEntry) formats.elementAt(i);

      if (formatEntry.kindCode==amPmPosition) {

        switch (amPmPosition) {
          case 0:
          case 1:
          case 2:
            if (!formatEntry.matchesDateFormat(yearType,
                                               monthType,
                                               dayType,
                                               hourType,
                                               timeBaseType,
                                               dateFormatsSeparator,
                                               dayOfWeekPosition,
                                               dayOfWeekEnclosure,
                                               languageNumber) ) {
              //no match, so try the next entry
              continue;
            }
            //if date, all values must match
            if (amPmPosition==2) {
              return formatEntry.formatId;
            }
            break;
          case 3:
            break;
          default:
            // Kinds outside 0 to 3 never match.
            continue;
        }

        //compare the time portion
        if (formatEntry.matchesDatePattern(
            amPmPosition,
            systemTimeBase,
            systemHourType,
            systemMinuteType,
            systemSecondType,
            separatorsForTimePortion,
            amPmSymbol,
            amAndPmPosition,
            languageNumber) ) {
          return formatEntry.formatId;
        }
      }
    }
    return -1;
  }

  /**
   * Returns true of this format matches <b>date</b> format of same name
   */
  private boolean matchesDateFormat(int yearType,
                                    int monthType,
                                    int dayType,
                                    int hourType,
                                    int timeBaseType,
                                    String[] dateFormatsSeparator,
                                    int dayOfWeekPosition,
                                    int dayOfWeekEnclosure,
                                    int languageNumber) {
    // Fields are compared with the argument in the same position, so the stored amPmPosition is
    // checked against the enclosure argument. Both separator arrays must be non-null, have five
    // entries each and be equal entry by entry, and extraFormatId must equal the numeral language.
    return this.yearType == yearType &&
        this.monthType == monthType &&
        this.dayType == dayType &&
        this.hourType == hourType &&
        this.timeBaseType == timeBaseType &&
        this.dayOfWeekPosition == dayOfWeekPosition &&
        this.amPmPosition == dayOfWeekEnclosure &&
        dateFormatsSeparator!=null&&
        this.symbolArray!=null&&
        this.symbolArray.length==5&&
        dateFormatsSeparator.length==5&&
        this.symbolArray[0].equals(dateFormatsSeparator[0])&&
        this.symbolArray[1].equals(dateFormatsSeparator[1])&&
        this.symbolArray[2].equals(dateFormatsSeparator[2])&&
        this.symbolArray[3].equals(dateFormatsSeparator[3])&&
        this.symbolArray[4].equals(dateFormatsSeparator[4])&&
        this.extraFormatId == languageNumber;
  }

  /**
   * Returns true of this format matches the <b>time</b> portion
   */
  private boolean matchesDatePattern(int kindCode,
                                     int dateOrderCode,
                                     int hourTypeCode,
                                     int minuteTypeCode,
                                     int secondTypeCode,
                                     String[] stringArrayA,
                                     String[] stringArrayB,
                                     int extraInt,
                                     int languageNumber) {
    // Time base, hour, minute and second codes and the AM/PM order must be equal; both string
    // arrays must be non-null, of equal length and equal element by element, and extraFormatId
    // must equal the numeral language.
    if (this.kindCode == kindCode &&
        this.dateOrderCode == dateOrderCode &&
        this.hourTypeCode == hourTypeCode &&
        this.minuteTypeCode == minuteTypeCode &&
        this.secondTypeCode == secondTypeCode &&
        this.extraInt == extraInt &&
        this.stringArrayA != null &&
        stringArrayA != null &&
        this.stringArrayA.length == stringArrayA.length &&
        this.stringArrayB != null &&
        stringArrayB != null &&
        this.stringArrayB.length == stringArrayB.length) {
      for (int i = 0; i < this.stringArrayA.length; i++) {
        if (!this.stringArrayA[i].equals(stringArrayA[i])) {
          return false;
        }
      }
      for (int i = 0; i < this.stringArrayB.length; i++) {
        if (!this.stringArrayB[i].equals(stringArrayB[i])) {
          return false;
        }
      }
      if (this.extraFormatId != languageNumber) {
        return false;
      }
      return true;
    }
    return false;
  }

  /**
   * build date format
   * @param book the workbook
   * @param yearType year type
   * @param monthType month type
   * @param dayType day type
   * @param hourType hour type
   * @param timeBaseType time base type
   * @param symbolArray symbol Array
   * @param dayOfWeekPosition day of week position
   * @param amPmPosition am pm position
   * @param kindCode kind code
   * @param dateOrderCode date order code
   * @param hourTypeCode hour type code
   * @param minuteTypeCode minute type code
   * @param secondTypeCode second type code
   * @param stringArrayA string array a
   * @param stringArrayB string array b
   * @param extraInt extra int
   * @param extraFormatId locale prefix id, -1 for none
   * @return int format id
   */
  private static int createDateFormat(XlsWorkbook book,
                                        int yearType,
                                        int monthType,
                                        int dayType,
                                        int hourType,
                                        int timeBaseType,
                                        String[] symbolArray,
                                        int dayOfWeekPosition,
                                        int amPmPosition,
                                        int kindCode,
                                        int dateOrderCode,
                                        int hourTypeCode,
                                        int minuteTypeCode,
                                        int secondTypeCode,
                                        String[] stringArrayA,
                                        String[] stringArrayB,
                                        int extraInt,
                                        int extraFormatId) {

    // The entry is registered first so that its id is fixed. The pattern is then built by kind: 2
    // date only, 3 time only, 0 date plus the date-time separator plus time, and 1 time plus the
    // separator plus date. buildTimePattern reads dateOrderCode as its time base, stringArrayA as
    // the time separators and extraInt as the AM/PM order.
    FormatEntry entry = new FormatEntry( book, yearType, monthType, dayType,
                                         hourType, timeBaseType, symbolArray,
                                         dayOfWeekPosition, amPmPosition, kindCode,
                                         dateOrderCode, hourTypeCode, minuteTypeCode,
                                         secondTypeCode, stringArrayA, stringArrayB,
                                         extraInt, extraFormatId );
    StringBuffer dateString = null;
    StringBuffer resultString = null;
    switch( kindCode ) {
      case 2:
        resultString = buildDatePattern( yearType, monthType, dayType,
                                         hourType, timeBaseType,
                                         symbolArray, dayOfWeekPosition, amPmPosition );
        break;
      case 3:
        resultString = buildTimePattern( dateOrderCode, hourTypeCode, minuteTypeCode,
                                         secondTypeCode, stringArrayA,
                                         stringArrayB, extraInt );
        break;
      default: {
        dateString = buildDatePattern( yearType, monthType, dayType, hourType, timeBaseType,
                                       symbolArray, dayOfWeekPosition, amPmPosition );
        StringBuffer timeString = buildTimePattern( dateOrderCode, hourTypeCode, minuteTypeCode, secondTypeCode,
                                                    stringArrayA, null, 1 );
        if (kindCode==0) {
          // stringArrayA[0] is the date-time separator, so "dd.mm.yyyy", two spaces and "hh:mm"
          // give "dd.mm.yyyy  hh:mm". The combined kinds pass order 1, so AM/PM always follows the
          // time here.
          resultString = dateString.append(stringArrayA[0]).append(timeString);
        }
        else {
          resultString = timeString.append(stringArrayA[0]).append(dateString);
        }
        break;
      }
    }

    // Same locale prefix handling as in buildFormatString.
    if( extraFormatId != -1 ) {
      String modifier = "";
      switch( extraFormatId ) {
        case 0:
          // nothing to add
          break;
        case 1: {
          modifier = localePrefixes[1];
        }
      }
      resultString = new StringBuffer().append( modifier ).append( resultString );
    }
    entry.formatCode = resultString.toString();
    for( int i = 0; i < entry.formatCode.length(); i++ ) {
      if( entry.formatCode.charAt( i ) > 0xFF ) {
        entry.unicode = true;
      }
    }
    // The entry is written as unicode only if a character lies outside the single-byte range;
    // otherwise the length equals the character count.
    if( entry.unicode ) {
      entry.dataLength = entry.formatCode.length() * 2;
    }
    else {
      entry.dataLength = entry.formatCode.length();
    }
    // Same 5-byte header as for number formats.
    entry.recordLength = 5 + entry.dataLength;
    return entry.formatId;
  }

  /**
   * build date pattern
   * @param dateOrder 0 = year month day, 1 = day month year, 2 = month day year
   * @param yearType year type
   * @param monthType month type
   * @param dayType day type
   * @param dayOfWeekType day of week type
   * @param dateFormatsSeparator date format separators
   * @param dayOfWeekPosition 1 = day of week after the date
   * @param dayOfWeekEnclosure enclosure of the day of week
   * @return Pattern
   */
  private static StringBuffer buildDatePattern( int dateOrder,
                                                int yearType,
                                                int monthType,
                                                int dayType,
                                                int dayOfWeekType,
                                                String[] dateFormatsSeparator,
                                                int dayOfWeekPosition,
                                                int dayOfWeekEnclosure) {

    /* Format of Day (abbrevated, wholeword)*/
    StringBuffer dayString = new StringBuffer();

    /* Format of Month (abbrevated, wholeword)*/
    StringBuffer monthString = new StringBuffer();

    /* Format of year (abbrev, whole)*/
    StringBuffer yearString = new StringBuffer();

    /* the pattern up to the end of the date */
    StringBuffer inString = new StringBuffer();

    /* appended after the date */
    StringBuffer addString = new StringBuffer();

    // Each date part becomes a run of format letters or nothing: day 0 gives 'd', 1 "dd" and 2
    // nothing; month 0 to 3 give 'm' to "mmmm" and 4 nothing; year 0 gives "yy", 1 "yyyy" and 2
    // nothing. Unknown codes are logged and fall back to two letters.
    switch (dayType) {

      case 0: {
        dayString.append('d');
      }
      break;

      case 1:
        dayString.append('d').append('d');
        break;
      case 2:
        break;
      default:
        dayString.append('d').append('d');
        BaseUtils.info("day type not defined");
    }
    switch (monthType) {
      case 0:
        monthString.append('m');
        break;

      case 1:
        monthString.append('m').append('m');
        break;

      case 2:
        monthString.append('m').append('m').append('m');
        break;

      case 3:
        monthString.append('m').append('m').append('m').append('m');
        break;

      case 4:
        break;

      default:
        monthString.append('m').append('m');
        BaseUtils.info("month type not defined");
    }

    switch (yearType) {
      case 0:
        yearString.append('y').append('y');
        break;

      case 1:
        yearString.append('y').append('y').append('y').append('y');
        break;

      case 2:
        break;

      default:
        yearString.append('y').append('y');
        BaseUtils.info("year type not defined");
    }

    String openTag;
    String closeTag;

    // '[' must be escaped in the format string
    switch (dayOfWeekEnclosure) {
      case 1:
        openTag = "(";
        closeTag = ")";
        break;

      case 2:
        openTag = "<";
        closeTag = ">";
        break;

      case 3:
        openTag = "\\[";
        closeTag = "\\]";
        break;

      default:
        closeTag = "";
        openTag = "";
    }
    // addString collects what follows the date: the suffix and, for position 1, the day-of-week
    // separator and the weekday. For any other position the weekday and its separator go into
    // inString ahead of the date prefix. Day-of-week type 0 writes "ddd", 1 writes "dddd", and any
    // other value writes nothing.
    addString.append( dateFormatsSeparator[ 3 ] );
    switch( dayOfWeekType ){
      case 0:{
        switch( dayOfWeekPosition ){
          case 1:
            addString.append( dateFormatsSeparator[ 4 ] ).append( openTag ).append( "ddd" ).append( closeTag );
            break;

          default:
            inString.append( openTag ).append( "ddd" ).append( closeTag ).append( dateFormatsSeparator[ 4 ] );
        }
      }
      break;
      case 1:{
        switch( dayOfWeekPosition ){
          case 1:
            addString.append( dateFormatsSeparator[ 4 ] ).append( openTag ).append( "dddd" ).append( closeTag );
            break;
          default:
            inString.append( openTag ).append( "dddd" ).append( closeTag ).append( dateFormatsSeparator[ 4 ] );
        }
      }
      break;
    }
    inString.append( dateFormatsSeparator[ 0 ] );
    StringBuffer[] buffers = new StringBuffer[3];
    // Order 0 is year-month-day, 1 day-month-year and 2 month-day-year; unknown orders are logged
    // and use day-month-year.
    switch (dateOrder) {
      case 0:
        buffers[0] = yearString;
        buffers[1] = monthString;
        buffers[2] = dayString;
        break;

      case 1:
        buffers[2] = yearString;
        buffers[1] = monthString;
        buffers[0] = dayString;
        break;

      case 2:
        buffers[2] = yearString;
        buffers[0] = monthString;
        buffers[1] = dayString;
        break;

      default:
        BaseUtils.info("date order not defined");
        buffers[2] = yearString;
        buffers[1] = monthString;
        buffers[0] = dayString;
    }

    // Empty parts are skipped, and the separator written before a part is the one that follows the
    // last part written, so a missing middle part leaves the first separator joining the outer
    // two. For example, order 1 with day 1, month 1, year 1 and '.' separators gives "dd.mm.yyyy".
    int separatorIndex = -1;
    for(int i=0;i<3;i++) {
      if(buffers[i].length()>0) {
        if(separatorIndex!=-1) {
          inString.append(dateFormatsSeparator[separatorIndex]);
        }
        inString.append(buffers[i]);
        separatorIndex = i+1;
      }
    }
    // A trailing weekday starting with 'd' right after a day field would merge into one longer
    // run, as with "yyyy-mm-dd" followed by "dddd"; the space keeps the two apart.
    if(inString!=null&&addString!=null&&inString.length()>0&&addString.length()>0&&'d'==inString.charAt(inString.length()-1)&&'d'==addString.charAt(0)) {
      inString.append(' ');
    }
    inString.append(addString);
    return inString;
  }

  /**
   * build time pattern
   * @param timeBase 0 = with AM/PM
   * @param hourType hour type
   * @param minuteType minute type
   * @param secondType second type
   * @param seperatorsForTimePortion separators of the time portion
   * @param amPmStrings the AM/PM strings
   * @param amPmOrder 1 = AM/PM after the time
   * @return pattern
   */
  private static StringBuffer buildTimePattern( int timeBase,
                                                int hourType,
                                                int minuteType,
                                                int secondType,
                                                String[] seperatorsForTimePortion,
                                                String[] amPmStrings,
                                                int amPmOrder) {

    // beforeFirst records whether a part has been written, so separators go only between parts:
    // index 1 before the minutes and index 2 before the seconds. Hour code 0 gives "hh" and 1
    // gives 'h'; minute and second code 0 give two letters and 1 gives one; other codes leave the
    // part out.
    StringBuffer buffer = new StringBuffer();

    int beforeFirst = 0;

    switch( hourType ){
      case 0:
        buffer.append( "hh" );
        beforeFirst = 1;
      break;
      case 1:
        buffer.append( "h" );
        beforeFirst = 1;
      break;
    }

    switch( minuteType ){
      case 0:
        if( beforeFirst != 0 ){
          buffer.append( seperatorsForTimePortion[ 1 ] );
        }
        else{
          beforeFirst = 1;
        }
        buffer.append( "mm" );
        break;

      case 1:
        if( beforeFirst != 0 ){
          buffer.append( seperatorsForTimePortion[ 1 ] );
        }
        else{
          beforeFirst = 1;
        }
        buffer.append( "m" );
        break;
    }

    switch( secondType ){
      case 0:
        if( beforeFirst != 0 ){
          buffer.append( seperatorsForTimePortion[ 2 ] );
        }
        buffer.append( "ss" );
        break;

      case 1:
        if( beforeFirst != 0 ){
          buffer.append( seperatorsForTimePortion[ 2 ] );
        }
        buffer.append( "s" );
        break;
    }

    // Time base 0 adds AM/PM after the time with a leading space when the order is 1, and in front
    // with a trailing space otherwise. For example, hour 1, minute 0, no seconds, ':' separators
    // and order 1 give "h:mm AM/PM".
    if( timeBase == 0 ){
      if( amPmOrder == 1 ){
        buffer.append( " AM/PM" );
      }
      else{
        buffer = new StringBuffer( "AM/PM " ).append( buffer );
      }
    }

    return buffer;
  }

  /**
   * pattern characters in the order of the local pattern chars of DateFormatSymbols
   */
  static char[] patternChars = {'G', 'y', 'M', 'd', 'k', 'H', 'm', 's', 'S',
                                'E', 'D', 'F', 'w', 'W', 'a', 'h', 'K', 'z'};

  /**
   * Indices into the local pattern letters in the order of patternChars: 4 'k' (hour 1 to 24), 5
   * 'H' (hour 0 to 23), 15 'h' (hour 1 to 12) and 16 'K' (hour 0 to 11), plus the year, month,
   * day, minute, second and weekday letters.
   */
  private final static int YEAR_ID = 1;
  private final static int MONTH_ID = 2;
  private final static int DAY_ID = 3;
  private final static int HOUR24_ID = 4;
  private final static int HOUR23_ID = 5;
  private final static int MINUTE_ID = 6;
  private final static int SECOND_ID = 7;
  private final static int DAYINWEEK_ID = 9;
  private final static int HOURINDAY_ID = 15;
  private final static int HOURINAM_PM_ID = 16;

  /** gets the count of patternChar symbols from the pattern
   * @param pattern
   * @param pat
   * @param start
   * @return int
   */
  private static int countPatternChars(String pattern, char pat, int start) {
    // Counts how often pat repeats from start onward, stopping at the first other character;
    // "yyyy.MM" with 'y' at 0 gives 4.
    int count = 0;
    for (int j = start; j < pattern.length(); j++) {
      if (pattern.charAt(j) != pat) {
        return count;
      }
      count++;
    }
    return count;
  }

  /**
   * @param i index of the pattern char
   * @return the position of the pattern char in the locale pattern or -1
   * @throws ParseException if the index is not a local pattern char
   */
  private static int patternCharIndex(int i) throws ParseException {
    // Looks up the locale's letter for index i and returns its first position in localePattern, or
    // -1; a letter that differs from patternChars is only logged. initLocalePattern or
    // initDefaultPattern must have run first, and an index beyond the local letters raises
    // ParseException.
    if (i<localPatternChars.length()) {
      char patternChar = localPatternChars.charAt(i);
      int index = localePattern.indexOf(patternChar);
      if (patternChar != patternChars[i]) {
        BaseUtils.info("pattern char mapping "+patternChar+" : "+patternChars[i]);
      }
      return index;
    }
    else {
      throw new ParseException(localPatternChars,i);
    }
  }

  /**
   * These two flags cache the answer of isHour23Locale for the whole JVM until
   * clearDateInitialization resets them.
   */
  private static boolean hour23Cached = false;
  private static boolean localeInitialized = false;
  private static final char esc_char = '\'';


  /**
   * @param renderer a render context
   * @return true if the hour (0-23) pattern char is not found in the date time pattern of the locale
   */
  private static boolean isHour23Locale(ReportRenderer renderer) {
    // The flag is set before the lookup, so a failure inside is logged once and false stays
    // cached. The result is true when the locale pattern has no 0-to-23 hour letter, and
    // resolveDateFormat then picks id 19 for times rather than 21.
    if (localeInitialized) {
      return hour23Cached;
    }
    localeInitialized = true;
    initLocalePattern(renderer);
    try {
      //gets the hour23 hour between 0 and 23 pattern char
      int hour23= patternCharIndex(HOUR23_ID);
      hour23Cached = hour23 == -1;
    }
    catch (Throwable T) {
      BaseUtils.printStackTrace(T);
    }
    return hour23Cached;
  }


  /**
   * the date time pattern of the locale without quoted text
   */
  private static String localePattern = null;
  /**
   * The locale's pattern letters in the order of patternChars, filled together with localePattern.
   */
  private static String localPatternChars = null;

  /**
   * initializes localePattern and localPatternChars for the locale of the engine
   * @param renderer a report render
   */
  private static void initLocalePattern(ReportRenderer renderer) {
    // Runs only while localePattern is null. It shares that guard with initDefaultPattern, so
    // whichever runs first fixes the pattern for both: this one uses the engine's locale, the
    // other the JVM default. The FULL date-time pattern is read in localized letters, and an empty
    // pattern is stored as an empty string.
    if (localePattern != null) {
      return;
    }
    Locale tl = null;
    try {
      tl = renderer.getEngine().getLocale();
    }
    catch (Throwable t) {
      BaseUtils.error("xls export: can not determine locale");
    }
    SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getDateTimeInstance(DateFormat.FULL,
        DateFormat.FULL, tl);
    localePattern = sdf.toLocalizedPattern();
    localPatternChars = sdf.getDateFormatSymbols().getLocalPatternChars();
    if (BaseUtils.isDebug()) {
      BaseUtils.debug("local pattern chars ="+localPatternChars);
    }
    if (localePattern == null || localePattern.trim().length() == 0) {
      if (BaseUtils.isDebug()) {
        BaseUtils.debug("date pattern not found");
      }
      localePattern = "";
      return;
    }
    if (BaseUtils.isDebug()) {
      BaseUtils.debug("local pattern ="+localePattern);
    }

    /* remove substrings between ' and '*/
    boolean substitutionFound = true;
    // Repeatedly removes the first pair of quotes together with the quoted text, so "EEEE 'at' HH"
    // becomes "EEEE  HH" and letters inside literals are not read as fields. A quote without a
    // partner ends the loop and stays in the pattern.
    while(substitutionFound) {
      substitutionFound = false;
      boolean startFound = false;
      int start = 0;
      //location of quote
      int firstQuote = -1;
      for (start = 0; start < localePattern.length(); start++) {
        if (localePattern.charAt(start)==esc_char) {
          startFound = true;
          firstQuote = start;
          break;
        }
      }
      if (startFound) {
        boolean endFound = false;
        //location of closing quote
        int lastQuote = -1;

        int end;
        for (end = start+1; end < localePattern.length(); end++) {
          if (localePattern.charAt(end)==esc_char) {
            endFound = true;
            lastQuote = end;
            break;
          }
        }
        if (endFound) {
          //substitute the substring in the initial pattern
          StringBuffer hstr = new StringBuffer();
          //copy start
          hstr.append(localePattern.substring(0,firstQuote));
          //copy end without quotes
          if (lastQuote<localePattern.length()-1) {
            hstr.append(localePattern.substring(lastQuote+1));
          }
          localePattern = hstr.toString();
          substitutionFound = true;
        }
      }
    }
  }

  /**
   * Same as initLocalePattern but uses the JVM's default locale; it does nothing when a pattern is
   * already set.
   */
  private static void initDefaultPattern( ) {
    if( localePattern != null )
      return;
    SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getDateTimeInstance(DateFormat.FULL,
        DateFormat.FULL );
    localePattern = sdf.toLocalizedPattern();
    localPatternChars = sdf.getDateFormatSymbols().getLocalPatternChars();

    if( BaseUtils.isDebug() )
      BaseUtils.debug("local pattern chars ="+localPatternChars);

    if (localePattern == null || localePattern.trim().length() == 0) {
      if( BaseUtils.isDebug() )
        BaseUtils.debug("date pattern not found");
      localePattern = "";
      return;
    }
    if( BaseUtils.isDebug() )
      BaseUtils.debug("local pattern ="+localePattern);

    /* remove substrings between ' and '*/
    boolean substitutionFound = true;
    while(substitutionFound) {
      substitutionFound = false;
      boolean startFound = false;
      int start = 0;
      //location of quote
      int firstQuote = -1;
      for (start = 0; start < localePattern.length(); start++) {
        if (localePattern.charAt(start)==esc_char) {
          startFound = true;
          firstQuote = start;
          break;
        }
      }
      if (startFound) {
        boolean endFound = false;
        //location of closing quote
        int lastQuote = -1;
        int end;
        for (end = start+1; end < localePattern.length(); end++) {
          if (localePattern.charAt(end)==esc_char) {
            endFound = true;
            lastQuote = end;
            break;
          }
        }
        if (endFound) {
          //substitute the substring in the initial pattern
          StringBuffer hstr = new StringBuffer();
          //copy start
          hstr.append(localePattern.substring(0,firstQuote));
          //copy end without quotes
          if (lastQuote<localePattern.length()-1) {
            hstr.append(localePattern.substring(lastQuote+1));
          }
          localePattern = hstr.toString();
          substitutionFound = true;
        }
      }
    }
  }

  /**
   * resolves the format of the default date time pattern
   * @param renderer the render context
   * @param amPmPosition the kind of the format, 3 = time only
   * @return -1 if not found
   */
  private static int resolveDateTimeFormat(XlsFormatContext renderer,int amPmPosition) {

    // Derives a date/time format from the locale pattern and creates a new entry for it through
    // createDateTimeFormat. The year, month, day and weekday defaults below are the codes that
    // write nothing, and they remain in place for kind 3, which reads only the time.
    initDefaultPattern();

    //default values
    int dateOrderCode = 1;
    int yearType = 2;
    int monthType = 4;
    int dayType = 2;
    int dayOfWeekType = 2;
    int dayOfWeekTypePosition = 0;
    int dayOfWeekCount = 0;

    String symbolbeforeYear = null;
    String symbolBetweenDateParts = null;
    String symbolWeekDayStartEnd = null;

    // For every kind except 3, year, month and day must all be present, or -1 is returned. Letter
    // counts map to codes: year 4 gives 1 and 2 gives 0; month 1 to 4 give 0 to 3; day 1 gives 0
    // and 2 gives 1; weekday 3 gives 0 and 4 gives 1. Other counts are logged and use year 1,
    // month 3, day 0 and weekday 1, and a missing weekday also gives 1.
    if (amPmPosition != 3) {
      int yearPosition;
      int yearCount;
      int monthPosition;
      int monthCount;
      int dayPosition;
      int dayCount;
      int dayOfWeekPosition;
      char localeKDChar;
      try {
        yearPosition = patternCharIndex(YEAR_ID);
        if (yearPosition == -1) {
          return -1;
        }
        localeKDChar = localPatternChars.charAt(YEAR_ID);
        yearCount = countPatternChars(localePattern, localeKDChar, yearPosition);
        switch (yearCount) {
          case 4:
            yearType = 1;
            break;

          case 2:
            yearType = 0;
            break;

          default:
            BaseUtils.info("year char found "+yearCount);
            yearType = 1;
        }

        monthPosition = patternCharIndex(MONTH_ID);
        if (monthPosition == -1) {
          return -1;
        }
        localeKDChar = localPatternChars.charAt(MONTH_ID);
        monthCount = countPatternChars(localePattern, localeKDChar, monthPosition);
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
            BaseUtils.info("month count "+monthCount);
            monthType = 3;
        }

        dayPosition = patternCharIndex(DAY_ID);
        if (dayPosition == -1) {
          BaseUtils.info("day not found in   "+localPatternChars);
          return -1;
        }
        localeKDChar = localPatternChars.charAt(DAY_ID);
        dayCount = countPatternChars(localePattern, localeKDChar, dayPosition);
        switch (dayCount) {
          case 1:
            dayType = 0;
            break;

          case 2:
            dayType = 1;
            break;

          default:
            BaseUtils.info("day count "+dayCount);
            dayType = 0;
        }

        dayOfWeekPosition = patternCharIndex(DAYINWEEK_ID);
        if (dayOfWeekPosition != -1) {
          localeKDChar = localPatternChars.charAt(DAYINWEEK_ID);
          dayOfWeekCount = countPatternChars(localePattern, localeKDChar, dayOfWeekPosition);
          switch (dayOfWeekCount) {
            case 3:
              dayOfWeekType = 0;
              break;

            case 4:
              dayOfWeekType = 1;
              break;

            default:
              BaseUtils.info("day in week count "+dayOfWeekCount);
              dayOfWeekType = 1;
          }
        }
        else {
          BaseUtils.info("day in week not found in   "+localePattern);
          dayOfWeekType = 1;
        }
      }
      catch (ParseException pex) {
        BaseUtils.printStackTrace(pex);
        return -1;
      }
      //get the order and the delimiters of the date parts
      int dateStart;
      int dateEnd;
      // Part order follows the letter positions: y<m<d gives order 0, m<d<y gives order 2 and sets
      // monthFirstOrder, and anything else gives order 1 and clears it. The text between the first
      // and second part and between the second and third becomes the two separators, left null
      // when the parts touch. For "EEEE, dd.MM.yyyy HH:mm" this gives order 1, separators '.' and
      // '.', and the date span 6 to 16.
      if (yearPosition < monthPosition && monthPosition < dayPosition) {
        dateOrderCode = 0;
        if (yearPosition + yearCount>=monthPosition) {
          BaseUtils.info("separator 1 not found in "+localePattern);
        }
        else {
          symbolbeforeYear = localePattern.substring(yearPosition + yearCount, monthPosition);
        }
        if (monthPosition + monthCount >=dayPosition) {
          BaseUtils.info("separator 2 not found in "+localePattern);
        }
        else {
          symbolBetweenDateParts = localePattern.substring(monthPosition + monthCount,dayPosition);
        }
        dateStart = yearPosition;
        dateEnd = dayPosition + dayCount;
      }
      else if (monthPosition < dayPosition && dayPosition < yearPosition) {
        dateOrderCode = 2;
        if (monthPosition + monthCount>=dayPosition) {
          BaseUtils.info("separator 1 not found in "+localePattern);
        }
        else{
          symbolbeforeYear = localePattern.substring(monthPosition + monthCount, dayPosition);
        }
        if (dayPosition + dayCount>=yearPosition) {
          BaseUtils.info("separator 2 not found in "+localePattern);
        }
        else {
          symbolBetweenDateParts = localePattern.substring(dayPosition + dayCount, yearPosition);
        }
        monthFirstOrder = true;
        dateStart = monthPosition;
        dateEnd = yearPosition + yearCount;
      }
      else {
        dateOrderCode = 1;
        if (dayPosition >= monthPosition || monthPosition >= yearPosition) {
          BaseUtils.info("Unknown format dmy: " + dayPosition + ',' + monthPosition + ',' + yearPosition);
        }
        if (dayPosition + dayCount>=monthPosition) {
          BaseUtils.info("separator 1 not found in "+localePattern);
        }
        else {
          symbolbeforeYear = localePattern.substring(dayPosition + dayCount, monthPosition);
        }
        if (monthPosition + monthCount>=yearPosition) {
          BaseUtils.info("separator 2 not found in "+localePattern);
        }
        else {
          symbolBetweenDateParts = localePattern.substring(monthPosition + monthCount,yearPosition);
        }
        monthFirstOrder = false;
        dateStart = dayPosition;
        dateEnd = yearPosition + yearCount;
      }

      // A weekday after the date span gives position 1 and takes the text between the span's end
      // and the weekday as its separator. A weekday before the span gives position 0 and the text
      // between the weekday's end and the span's start, which is ", " in the example above. A
      // weekday inside the span keeps a null separator, and no weekday at all gives " ".
      if(dayOfWeekPosition!=NOT_DEFINED) {
        if (dayOfWeekPosition>dateEnd) {
          dayOfWeekTypePosition = 1;
          symbolWeekDayStartEnd = localePattern.substring(dateEnd,dayOfWeekPosition);
        }
        else if (dayOfWeekPosition<dateStart) {
          dayOfWeekTypePosition = 0;
          symbolWeekDayStartEnd = localePattern.substring(dayOfWeekPosition+dayOfWeekCount,dateStart);
        }
        else {
          dayOfWeekTypePosition = 0;
          BaseUtils.info("day of week position not found in "+localePattern);
        }
      }
      else {
        symbolWeekDayStartEnd = " ";
        dayOfWeekTypePosition = 0;
      }

    }

    char hourChar = ' ';
    int hourPosition = NOT_DEFINED;
    int minutePosition = NOT_DEFINED;
    int secondPosition = NOT_DEFINED;
    int hourFieldCount = 0;
    int hourField = NOT_DEFINED;

    //gets the hour24 hour between 1 and 24 pattern char
    try {
      // Each of the four hour letters is looked up in turn; hourFieldCount counts how many occur
      // and hourField keeps the last one found.
      hourPosition = patternCharIndex(HOUR24_ID);
      if( hourPosition != -1 ){
        hourChar = localPatternChars.charAt(HOUR24_ID);
        hourFieldCount++;
        hourField = HOUR24_ID;
      }
    }
    catch (Throwable t) {

    }

    //gets the hour23 hour between 0 and 23 pattern char
    try {

      hourPosition = patternCharIndex(HOUR23_ID);
      if( hourPosition != -1 ){
        hourChar = localPatternChars.charAt(HOUR23_ID);
        if( hourPosition != -1 ){
          hourFieldCount++;
        }
        hourField = HOUR23_ID;
      }
    }
    catch (ParseException pex) {}

    //gets time hour in day pattern char
    try {

      hourPosition = patternCharIndex(HOURINDAY_ID);
      if( hourPosition != -1 ){
        hourChar = localPatternChars.charAt(HOURINDAY_ID);
        if( hourPosition != -1 ){
          hourFieldCount++;
        }
        hourField = HOURINDAY_ID;
      }
    }
    catch (ParseException pex) {}

    //gets hour in am pm pattern char
    try {

      hourPosition = patternCharIndex(HOURINAM_PM_ID);
      if( hourPosition != -1 ){
        hourChar = localPatternChars.charAt(HOURINAM_PM_ID);
        if( hourPosition != -1 ){
          hourFieldCount++;
        }
        hourField = HOURINAM_PM_ID;
      }
    }
    catch (ParseException pex) {}

    int timeBase;
    // Exactly one hour letter decides the time base: 'k' or 'H' give 1 (24-hour) and 'h' or 'K'
    // give 0 (AM/PM). No letter or several letters leave -1, which createDateTimeFormat replaces
    // with a default.
    if( hourFieldCount != 1 ){
      BaseUtils.info("hour types count "+hourFieldCount+" in "+localePattern);
      timeBase = -1;
    }
    else{
      switch( hourField ){
        case HOUR24_ID:
        case HOUR23_ID:
          timeBase = 1;
          break;
        case HOURINDAY_ID:
        case HOURINAM_PM_ID:
          timeBase = 0;
          break;
        default:
          BaseUtils.info("unknown time base "+localePattern);
          timeBase = 1;
      }
    }

    int hourTypeCode;
    // One hour letter gives code 1 and two give code 0, the same mapping as for minutes and
    // seconds below; -1 is left for createDateTimeFormat to fill.
    if (hourPosition != -1) {
      switch (countPatternChars(localePattern, hourChar, hourPosition)) {

        case 1:
          hourTypeCode = 1;
          break;

        case 2:
          hourTypeCode = 0;
          break;

        default:
          hourTypeCode = 0;
          BaseUtils.info("unknown hour type in "+localePattern);
      }
    }
    else {
      hourTypeCode = -1;
    }

    try {
      minutePosition = patternCharIndex(MINUTE_ID);
    }
    catch (ParseException pex) {}
    int minuteTypeCode;
    if (minutePosition != -1) {
      char localeKDChar = localPatternChars.charAt(MINUTE_ID);
      switch (countPatternChars(localePattern, localeKDChar, minutePosition)) {

        case 1:
          minuteTypeCode = 1;
          break;

        case 2:
          minuteTypeCode = 0;
          break;

        default:
          minuteTypeCode = 0;
          BaseUtils.info("unknown minute type in "+localePattern);
      }
    }
    else {
      minuteTypeCode = -1;
    }

    try {
      secondPosition = patternCharIndex(SECOND_ID);
    }
    catch (ParseException pex) {}
    int secondTypeCode;
    if (secondPosition != -1) {
      char localeKDChar = localPatternChars.charAt(SECOND_ID);
      switch (countPatternChars(localePattern, localeKDChar, secondPosition)) {

        case 1:
          secondTypeCode = 1;
          break;

        case 2:
          secondTypeCode = 0;
          break;

        default:
          secondTypeCode = 0;
          BaseUtils.info("unknown second type in "+localePattern);
      }
    }
    else {
      secondTypeCode = -1;
    }

   return createDateTimeFormat(renderer,
                                dateOrderCode,
                                yearType,
                                monthType,
                                dayType,
                                dayOfWeekType,
                                symbolbeforeYear,
                                symbolBetweenDateParts,
                                symbolWeekDayStartEnd,
                                dayOfWeekTypePosition,
                                amPmPosition,
                                timeBase,
                                hourTypeCode,
                                minuteTypeCode,
                                secondTypeCode);
  }


  /**
   * creates date time format, undefined values are replaced by defaults
   * @param renderer the render context
   * @param dateOrderCode
   * @param yearType
   * @param monthType
   * @param dayType
   * @param dayOfWeekType
   * @param symbolbeforeYear
   * @param symbolBetweenDateParts
   * @param symbolWeekDayStartEnd
   * @param dayOfWeekTypePosition
   * @param kindCode
   * @param timeBase
   * @param hourTypeCode
   * @param minuteTypeCode
   * @param secondTypeCode
   * @return format id
   */
  private static int createDateTimeFormat(XlsFormatContext renderer,
                                            int dateOrderCode,
                                            int yearType,
                                            int monthType,
                                            int dayType,
                                            int dayOfWeekType,
                                            String symbolbeforeYear,
                                            String symbolBetweenDateParts,
                                            String symbolWeekDayStartEnd,
                                            int dayOfWeekTypePosition,
                                            int kindCode,
                                            int timeBase,
                                            int hourTypeCode,
                                            int minuteTypeCode,
                                            int secondTypeCode) {

  // Replaces every -1 with a default, and several defaults depend on monthFirstOrder as last set
  // by resolveDateTimeFormat. With month-first order the defaults are date order 2, day 'd', the
  // AM/PM time base and hour 'h'; otherwise they are day-month-year, "dd", 24-hour and "hh".
  String[] symbolArray = new String[5];
  String[] timeValueSeparation = new String[3];

  if (dateOrderCode == NOT_DEFINED) {
    dateOrderCode = monthFirstOrder ? 2 : 1;
  }
  if (yearType == NOT_DEFINED) {
    yearType = 1;
  }
  if (monthType == NOT_DEFINED) {
    monthType = 3;
  }
  if (dayType == NOT_DEFINED) {
    dayType = monthFirstOrder ? 0 : 1;
  }
  if (dayOfWeekType == NOT_DEFINED) {
    dayOfWeekType = 1;
  }
  if (dayOfWeekTypePosition == NOT_DEFINED) {
    dayOfWeekTypePosition = 0;
  }
  int dayOfWeekEnclosure = 0;
  if (timeBase == NOT_DEFINED) {
    timeBase = monthFirstOrder ? 0 : 1;
  }
  if (hourTypeCode == NOT_DEFINED) {
    hourTypeCode = monthFirstOrder ? 1 : 0;
  }
  if (minuteTypeCode == NOT_DEFINED) {
    minuteTypeCode = 0;
  }
  if (secondTypeCode == NOT_DEFINED) {
    secondTypeCode = 0;
  }

  // The AM/PM strings stored with the entry in position 15: "AM/PM" for the 12-hour base and an
  // empty string otherwise; the second slot stays null.
  String[] stringArrayA = new String[2];
  if( timeBase == 0 ) {
    stringArrayA[0] = "AM/PM";
  }
  else{
    stringArrayA[0] = "";
  }
  int amPmOrder = 1;

  // Date separators in the order buildDatePattern expects: no prefix, the two separators found in
  // the locale pattern, no suffix, and the weekday separator.
  symbolArray[0] = "";
  symbolArray[1] = symbolbeforeYear;
  symbolArray[2] = symbolBetweenDateParts;
  symbolArray[3] = "";
  symbolArray[4] = symbolWeekDayStartEnd;

  // Two spaces between date and time and ':' between hour, minute and second; the language
  // argument -1 adds no prefix.
  timeValueSeparation[0] = "  ";
  timeValueSeparation[1] = ":";
  timeValueSeparation[2] = ":";

  return createDateFormat(renderer.getWorkbook(),
                          //1
                          dateOrderCode,
                          //2
                          yearType,
                          //3
                          monthType,
                          //4
                          dayType,
                          //5
                          dayOfWeekType,
                          //6
                          symbolArray,
                          //7
                          dayOfWeekTypePosition,
                          //8
                          dayOfWeekEnclosure,
                          //9
                          kindCode,
                          //10
                          timeBase,
                          //11
                          hourTypeCode,
                          //12
                          minuteTypeCode,
                          //13
                          secondTypeCode,
                          //14
                          timeValueSeparation,
                          //15
                          stringArrayA,
                          //16
                          amPmOrder,
                          //17
                          -1);

  }

  /**
   * clears date initialisation
   */
  static void clearDateInitialization() {
    // Clears the cached hour flag and the shared locale pattern so that the next isHour23Locale
    // call or date-time lookup reads the pattern again; monthFirstOrder and localPatternChars keep
    // their values until then.
    hour23Cached = false;
    localeInitialized = false;

    localePattern = null;
  }

  /**
   * Writes the currency symbol, in double quotes when disableLanguageDefaults is set, with the
   * escaped extra text on the side facing the number: before the symbol when isBefore is true
   * (symbol after the number) and after it otherwise. Symbol kr, text " ", quoting on and isBefore
   * false give "kr" followed by a backslash and a space.
   */
  static void appendQuoted(boolean isBefore, String escapeSymbols, StringBuffer sb, String language, boolean doRevert, boolean disableLanguageDefaults) {
    if (isBefore) {
      appendEscaped(sb, escapeSymbols, doRevert);
    }
    if (disableLanguageDefaults) {
      sb.append("\"");
    }
    sb.append( language);
    if (disableLanguageDefaults) {
      sb.append("\"");
    }
    if (!isBefore) {
      appendEscaped(sb, escapeSymbols, doRevert);
    }
  }

  /**
   * Puts a backslash before each character so it is shown literally; with no text and doRevert
   * set, a single space is written instead.
   */
  private static void appendEscaped(StringBuffer sb, String escapeSymbols, boolean doRevert) {
    if (escapeSymbols != null) {
      for (int i=0; i<escapeSymbols.length(); i++) {
        sb.append('\\');
        sb.append(escapeSymbols.charAt(i));
      }
    }
    else if (doRevert) {
      sb.append(' ');
    }
  }

  /**
   * resolve default language id for excel format code. returns a language id or
   * -1 for default.
   */
  static int resolveNumeralLanguage(AbstractValueElement ae,ReportRenderer renderer) {

    // The element's own setting takes priority, then the renderer's; when both are -1 and the
    // renderer's locale language is "ar", 1 is used, which makes the format code start with
    // localePrefixes[1].
    int languageFromEngine = ae.getNumeralLanguage();
    if (languageFromEngine==-1) {
      languageFromEngine = renderer.numeralLanguage;
    }

    if (languageFromEngine==-1&&"ar".equals(renderer.locale.getLanguage())) {
      languageFromEngine = 1;
    }
    return languageFromEngine;
  }

  /**
   * returns the default decimal separator.
   */
  static String decimalSeparator() {
    // The same '.' that buildFormatString writes before the decimal zeros.
    return DEFAULT_DEC_SEPARATOR;
  }

  /**
   * Replaces separators that contain ')' or ';' by a default separator.
   * @param inputArr the separators
   * @param isDateFormatString true for the separators of the date portion, false for the time portion
   */
  private static void normalizeSeparators(String[] inputArr, boolean isDateFormatString) {
    // Replaces a whole entry with the table value at the same index when it contains ')' or ';'.
    // The date table has five entries and the time table three, so the array must not be longer
    // than its table. The scan goes on over the old string, so a second match only sets the same
    // value again.
    for(int i=0;i<inputArr.length;i++) {
      String sstr = inputArr[i];
      for(int j=0;j<sstr.length();j++) {
        char c = sstr.charAt(j);
        switch(c) {
          case ')':
          case ';':
            if (isDateFormatString) {
              inputArr[i] = fallbackSeparators[i];
            }
            else {
              inputArr[i] = defaultSeparators[i];
            }
            if (BaseUtils.isDebug()) {
              BaseUtils.debug("Date-time separators with character "+c+" can not be used; instead the character "+inputArr[i]+" is applied");
            }
        }
      }
    }
  }
}
