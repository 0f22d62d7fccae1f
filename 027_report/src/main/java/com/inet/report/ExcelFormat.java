/*
 * Turns the number, currency, date and time settings of report value elements into Excel format
 * pattern strings, gives each an index and writes it as a FORMAT record. getFormatIndex and
 * getDateFormatIndex first reuse an index cached in the element's FormatState, then try Excel's
 * built-in indices where the settings allow, then search the export's shared formats list through
 * findFormat or findDateFormat, and only then build a new entry with createFormat or
 * createDateFormat. Every new instance adds itself to owner.formats and takes 164 plus the list
 * size at that moment, so number and date formats share one sequence in creation order. Default
 * date formats come from the locale's full SimpleDateFormat pattern, which is parsed once into
 * static fields that reset clears.
 */
package com.inet.report;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The ExcelFormat builds Excel number, date and time format strings and can write them as
 * Format records to an Excel file stream.
 * <p>
 * Cells reference formats by index. Excel's built-in formats have fixed indices, custom
 * formats are numbered from 164 on.
 * </p>
 */
final public class ExcelFormat implements Serializable {

  /**
   * Prefixes put in front of a pattern for a numeral language.
   */
  static private final String[] localePrefixes = { "", "[$-2000000]" };

  /**
   *  If true double quotes are placed around literal strings.
   *  If false the strings are appended as they are.
   */
  static private boolean quoteLiterals = true;

  /**
   * Set while parsing the locale pattern. False if the day comes before the month.
   * Used for the defaults of a parsed pattern.
   */
  static private boolean dotDecimal = false;

  /**
   * Number of bytes the pattern takes in the record: one per character, or two per character when
   * wide is set, so a 9-character pattern gives 9 or 18.
   */
  private int dataLength;

  /**
   * Value written as the record length: dataLength plus 5, covering the index, the length and the
   * zero short that writeTo puts before the characters in its narrow branch.
   */
  private int byteLength;

  /**
   * Excel format index that cells refer to; 164 for the first format created in an export, 165 for
   * the second, and so on.
   */
  private int index;

  /**
   * Finished Excel format string, set by buildPattern or createDateFormat before writeTo runs.
   */
  private String pattern;

  /**
   * Export context whose formats list holds this instance and whose valueNames list supplies the
   * currency symbol text.
   */
  private ExportContext owner;

  /**
   * Currency symbol type of the element; 0 means no symbol, and any value above 0 makes
   * buildPattern read the symbol from owner.valueNames at valueIndex.
   */
  private int kind;

  /**
   * Position of the currency symbol in owner.valueNames, or -1 when kind is 0.
   */
  private int valueIndex;

  /**
   * Number of decimal places; each adds one '0' after the decimal point in the positive and
   * negative sections.
   */
  private int decimals;

  /**
   * 0 when decimals is above 0, otherwise -1; compared by matches and against the FORMAT_TABLE
   * rows.
   */
  private int groupSize;

  /**
   * 0 when thousands separators are on, -1 when off; any value of 0 or more puts '#,##' in front
   * of the last digit of the positive and negative sections.
   */
  private int groupPosition;

  /**
   * 1 puts a minus in front of the number, 2 puts a minus behind it, 3 encloses a negative number
   * in parentheses; any other value adds no sign parts.
   */
  private int negativeStyle;

  /**
   * Style of the zero section: 0 writes '0', 1 writes '#' and leaves the currency symbol out, 2
   * writes '-', 3 writes the number with all its decimals.
   */
  private int zeroStyle;

  /**
   * For number formats this holds the currency position 0 to 3 passed in from getFormatIndex; date
   * formats keep the initial 1.
   */
  private int dateStyle = 1;

  /**
   * Leading zero flag of number formats: 1 writes '0' as the last integer digit, so 0.5 shows as
   * 0.5; otherwise '#' is written and Excel shows .5.
   */
  private int percentFlag;

  /**
   * Numeral language; 1 puts localePrefixes[1] in front of the pattern, -1 adds nothing. Compared
   * when matching both number and date formats.
   */
  private int localeIndex;

  /**
   * When true the pattern is counted with two bytes per character and written through
   * ExcelCell.writeUnicodeString. Only createFormat sets it, for number formats with a currency
   * symbol.
   */
  private boolean wide = false;

  /**
   * Currency separator characters of the element; appendEscaped writes each of them
   * backslash-escaped next to the quoted symbol, and null writes nothing or a single space.
   */
  private String escapeChars;

  // Fields of date and time formats.

  private int timeBaseType;

  /**
   * Date formats get their values by constructor position, so the content of these fields follows
   * the argument order rather than the names: timeBaseType holds the date order and this field
   * holds the mode, 0 date then time, 1 time then date, 2 date only, 3 time only.
   */
  private int timeBaseKind;

  /**
   * Holds the year type of the date part: 0 two digits, 1 four digits, 2 none.
   */
  private int hourType;

  /**
   * Holds the month type: 0 to 3 give 'm' to 'mmmm', 4 gives no month.
   */
  private int minuteType;

  /**
   * Holds the time base; 0 makes buildTimePattern append AM/PM.
   */
  private int minuteFlag;

  /**
   * Holds the day type: 0 'd', 1 'dd', 2 no day.
   */
  private int secondType;

  /**
   * Holds the hour type: 0 'hh', 1 'h', other values no hour.
   */
  private int secondFlag;

  /**
   * Holds the day-of-week type: 0 'ddd', 1 'dddd', other values no weekday.
   */
  private int amPmOrder;

  /**
   * Holds the second type: 0 'ss', 1 's', other values no seconds.
   */
  private int amPmFlag;

  /**
   * Holds the three time separators: between date and time, between hour and minute, and between
   * minute and second.
   */
  private String[] dateNames = null;

  /**
   * Holds the AM and PM strings; matchesTime compares them element by element.
   */
  private String[] timeNames;

  /**
   * Holds the era type value, which only matchesDate reads.
   */
  private int amPmPosition;

  /**
   * Holds the calendar type value, which only matchesDate reads.
   */
  private int yearType;

  /**
   * Holds the day-of-week position: 1 places the weekday after the date, other values before it.
   */
  private int dayType;

  /**
   * Holds the minute type: 0 'mm', 1 'm', other values no minutes.
   */
  private int dayOfWeekPosition;

  /**
   * Holds the day-of-week enclosure: 1 parentheses, 2 square brackets, other values none.
   */
  private int monthType;

  /**
   * Holds the five date separators: prefix, between the first and second part, between the second
   * and third, suffix, and the one next to the weekday.
   */
  private String[] timeSeparators;

  /**
   * Holds the AM/PM order that arrives as the constructor's _dateStyle argument; matchesTime
   * compares it.
   */
  private int numeralLanguage;
  
  /**
   * Creates a new instance of ExcelFormat for numbers or currency.
   */
  private ExcelFormat( ExportContext _owner, int _kind, int _valueIndex, 
                       int _decimals, int _groupSize, int _groupPosition, int _negativeStyle, int _zeroStyle, 
                       int _dateStyle, int _percentFlag, int _localeIndex, String _escapeChars) {

    owner = _owner;

    kind = _kind;

    // index in the value names of the owner
    valueIndex = _valueIndex;

    decimals = _decimals;

    groupSize = _groupSize;

    groupPosition = _groupPosition;

    negativeStyle = _negativeStyle;

    zeroStyle = _zeroStyle;

    // dateStyle receives the currency position here, which buildPattern switches on to place the
    // symbol.
    dateStyle = _dateStyle;

    // percentFlag receives the leading-zero flag, not a percent setting.
    percentFlag = _percentFlag;

    // The index is taken before this instance is added, so the first format of an export gets 164
    // and the n-th gets 163 plus n. getFormatIndex runs findFormat first, so equal settings reuse
    // an index instead of getting a second one.
    index = owner.formats.size() + 164;

    localeIndex = _localeIndex;

    // Adding itself here makes every constructed format part of the list that findFormat and
    // findDateFormat search.
    owner.formats.add( this);

    // escapeChars is the element's currency separator, placed next to the symbol by appendQuoted.
    escapeChars = _escapeChars;
  }

  /**
   * Creates a new instance of ExcelFormat for a date or time format.
   */
  private ExcelFormat( ExportContext _owner, int _timeBaseType, int _hourType, int _minuteType, 
                       int _secondType, int _amPmOrder, int _amPmPosition, int _yearType, 
                       String[] _timeSeparators, int _dayType, int _monthType, int _timeBaseKind, 
                       int _minuteFlag, int _secondFlag, int _dayOfWeekPosition, int _amPmFlag, 
                       String[] _dateNames, String[] _timeNames, int _dateStyle, int _localeIndex) {

    owner = _owner;

    timeBaseType = _timeBaseType;

    hourType = _hourType;

    minuteType = _minuteType;

    secondType = _secondType;

    amPmOrder = _amPmOrder;

    amPmPosition = _amPmPosition;

    yearType = _yearType;

    // The five date separators, compared by matchesDate and read by buildDatePattern in the same
    // positions.
    timeSeparators = _timeSeparators;

    dayType = _dayType;

    monthType = _monthType;

    timeBaseKind = _timeBaseKind;

    minuteFlag = _minuteFlag;

    secondFlag = _secondFlag;

    dayOfWeekPosition = _dayOfWeekPosition;

    amPmFlag = _amPmFlag;

    dateNames = _dateNames;

    timeNames = _timeNames;

    // numeralLanguage receives the AM/PM order argument; the numeral language itself goes to
    // localeIndex.
    numeralLanguage = _dateStyle;
    localeIndex = _localeIndex;

    // Same numbering as the number constructor, so number and date formats draw from one index
    // sequence.
    index = owner.formats.size() + 164;

    owner.formats.add( this);
  }

  /**
   * Returns the index of the Excel format for a number or currency field.
   */
  static int getFormatIndex( ExportContext owner, AbstractValueElement field) {

    // The state object is created on first use and kept on the element, so later calls for the
    // same element can skip the work.
    if( field.excelFormatState == null) {
      field.excelFormatState = new FormatState();
    }

    // While no index is stored yet, the element is checked for formatting formulas; if none of the
    // listed ones is set, hasFormulas is cleared so a later call can return the stored index at
    // once. Elements with formulas take the full path every time so their formulas are evaluated
    // again.
    if( ((FormatState) field.excelFormatState).formatIndex == -1) {
      if( (field.useSystemDefaultFormatFormula == null) && (field.suppressIfZeroFormula == null)
          && (field.negativeTypeFormula == null) && (field.useThousandsSeparatorsFormula == null)
          && (field.useLeadingZeroFormula == null) && (field.decimalPlacesFormula == null)
          && (field.reverseSignFormula == null) && (field.accountingFormatFormula == null)
          && (field.currencySymbolTypeFormula == null) && (field.oneSymbolPerPageFormula == null)
          && (field.roundingFormula == null) && (field.thousandsSymbolFormula == null)
          && (field.decimalSymbolFormula == null) && (field.currencySymbolFormula == null)
          && (field.clippingFormula == null) && (field.currencyPlacementFormula == null)
          && (field.getCurrencySeparatorFormula() == null)) {

        ((FormatState) field.excelFormatState).hasFormulas = false;
      }
    } else if( !((FormatState) field.excelFormatState).hasFormulas) {
      // Cached path: taken only once an index has been stored for an element without formulas.
      return ((FormatState) field.excelFormatState).formatIndex;
    }

    // Local copies of the element's settings; the formula block below may replace them.
    int ds;
    ds = field.currencySymbolType;
    String df;
    df = field.currencySymbol;
    
    boolean l;
    l = field.useSystemDefaultFormat;
    // With the system default format, the export's default currency symbol replaces the element's
    // symbol when it is set and not empty.
    if( l && ExportContext.defaultCurrencySymbol != null && ExportContext.defaultCurrencySymbol.length() != 0) {
      df = ExportContext.defaultCurrencySymbol;
    }

    int d;
    d = field.negativeType;
    boolean g;
    g = field.useThousandsSeparators;
    int ng;
    ng = field.decimalPlaces;
    int vc;
    vc = field.rounding;
    String n;
    n = field.thousandsSymbol;
    String p;
    p = field.decimalSymbol;
    int cp;
    // Currency position defaults to 1 when the element type provides none.
    cp = 1;
    boolean pc;
    pc = field.useLeadingZero;
    boolean zeroValueHide;
    zeroValueHide = field.suppressIfZero;
    String S;
    S = field.getZeroValueString();
    String digit;
    digit = field.getCurrencySeparator();

    // Only FieldElement and FieldPart report a currency position; other element types log a
    // message and keep 1.
    if( (field instanceof FieldElement)) {
      cp = ((FieldElement) field).getCurrencyPosition();
    } else if( (field instanceof FieldPart)) {
      cp = ((FieldPart) field).getCurrencyPosition();
    } else {
      ReportViewerSupport.logMessage( "-" + field.getClass() + ": currency position not defined");
    }

    // When formulas exist, each setting is evaluated through Element with the formula, its current
    // value and the element's evaluation context.
    if( ((FormatState) field.excelFormatState).hasFormulas) {
      ds = Element.evaluateInt( owner, field.currencySymbolTypeFormula, ds, field.evaluationContext);
      df = Element.evaluateString( owner, field.currencySymbolFormula, df, field.evaluationContext);
      l = Element.evaluateBoolean( owner, field.useSystemDefaultFormatFormula, l, field.evaluationContext);
      d = Element.evaluateInt( owner, field.negativeTypeFormula, d, field.evaluationContext);
      g = Element.evaluateBoolean( owner, field.useThousandsSeparatorsFormula, g, field.evaluationContext);
      ng = Element.evaluateInt( owner, field.decimalPlacesFormula, ng, field.evaluationContext);
      Element.evaluateInt( owner, field.roundingFormula, vc, field.evaluationContext);
      Element.evaluateString( owner, field.thousandsSymbolFormula, n, field.evaluationContext);
      Element.evaluateString( owner, field.decimalSymbolFormula, p, field.evaluationContext);
      pc = Element.evaluateBoolean( owner, field.useLeadingZeroFormula, pc, field.evaluationContext);
      zeroValueHide = Element.evaluateBoolean( owner, field.suppressIfZeroFormula, zeroValueHide, field.evaluationContext);
      digit = Element.evaluateString( owner, field.getCurrencySeparatorFormula(), field.getCurrencySeparator(),
                                      field.evaluationContext);
    }

    int findex;
    findex = -1;

    // Shortcut to Excel's built-in indices for system default formatting without a currency
    // symbol: without separators 0 decimals give 1 and 2 decimals give 2, with separators they
    // give 3 and 4. Other decimal counts leave findex at -1 and fall through to the custom path.
    if( l && (ds == 0)) {
      // Use one of Excel's built-in number formats if possible.

      if( (!g)) {
        switch( ng) {
          case 0:
            findex = 1;
            break;

          case 2:
            findex = 2;
            break;
        }
      } else {
        switch( ng) {
          case 0:
            findex = 3;
            break;

          case 2:
            findex = 4;
            break;
        }
      }

      // No ExcelFormat is created for a built-in index; it is stored in the element's state and
      // returned.
      if( findex > 0) {
        ((FormatState) field.excelFormatState).formatIndex = findex;
        return findex;
      }
    }

    boolean newValue;
    newValue = false;

    boolean sp;
    sp = false;

    int vi;

    // A currency symbol is kept once in owner.valueNames and its position becomes valueIndex. Any
    // symbol containing % is replaced by '%' alone, so all such symbols share one entry.
    if( ds > 0) {
      // Only a debug log when fewer than two value names exist; the result is not affected.
      if( owner.valueNames.size() < 2) {
        if( ReportViewerSupport.isDetailEnabled()) {
          ReportViewerSupport.logDebug( "excel export : size of valueNames=" + owner.valueNames.size());
        }
      }

      if( df.indexOf( "%") != -1) {
        df = "%";
      }

      vi = owner.valueNames.indexOf( df);

      // A symbol not seen before is appended; newValue then marks that no existing format can
      // refer to it, so the search below is skipped.
      if( vi == -1) {
        vi = owner.valueNames.size();
        owner.valueNames.add( df);
        newValue = true;
      }

      // sp becomes the wide flag of a newly created format, so formats with a currency symbol are
      // written as Unicode strings.
      sp = true;
    } else {
      vi = -1;
    }

    // sz and unl become groupSize and groupPosition, 0 for on and -1 for off, the same encoding as
    // the FORMAT_TABLE columns.
    int sz;
    if( ng > 0) {
      sz = 0;
    } else {
      sz = -1;
    }

    int unl;
    if( g) {
      unl = 0;
    } else {
      unl = -1;
    }

    // Zero style: 3 (full number) by default; suppressing zero gives 1, a zero string of '-' gives
    // 2 and '0' gives 0. Suppression wins over any zero string, and other zero strings keep 3.
    int zn;
    zn = 3;

    if( zeroValueHide) {
      zn = 1;
    } else if( S != null) {
      if( S.equals( "-")) {
        zn = 2;
      } else if( S.equals( "0")) {
        zn = 0;
      }
    }

    // Leading zero flag, 1 when the element uses a leading zero, 0 otherwise.
    int p1 = 1;
    if( !pc) {
      p1 = 0;
    }

    // numeral language of the element or the report
    int li;
    li = resolveNumeralLanguage( field, owner);

    // Check if format exists before
    if( !newValue) {
      // The search runs only when the currency symbol was already known; with a new symbol findex
      // stays -1.
      findex = findFormat( owner, ds, vi, ng, sz, unl, d, zn, cp, p1, li, digit);
    }

    // A built-in row match or an existing custom format is stored in the element's state before it
    // is returned.
    if( findex >= 0) {
      ((FormatState) field.excelFormatState).formatIndex = findex;

      return findex;
    }

    // No match: a new format is built, registered with the next index and its index returned.
    findex = createFormat( owner, ds, vi, ng, sz, unl, d, zn, cp, p1, sp, li, digit);

    return findex;
  }
  
  /**
   * Numeral language lookup: the element's own value, else the report default, else 1 when the
   * report locale's language is "ar"; -1 remains when none applies, which adds no prefix and
   * allows the built-in table.
   */
  static private int resolveNumeralLanguage(AbstractValueElement field, ReportContext l) {
	  int li;
	  li = field.getNumeralLanguage();
	  if( li == -1 ) {
		  li = l.defaultNumeralLanguage;
	  }
	  if( (li==-1) && "ar".equals(l.locale.getLanguage())) {
		  li = 1;
	  }
	  return li;
  }

  /**
    * Search for an existing format.
    */
  static private int findFormat(  ExportContext owner, int kind, int valueIndex,
                                  int decimals, int groupSize, int groupPos, int negativeStyle,
                                  int zeroStyle, int currencyP, int sepPercent, int localeIndex, String escChars) {

     if(localeIndex == -1 ) { // built-in formats only without a numeral language
     // A table row matches only when all nine values equal the request and the currency separator
     // is exactly one space. Example: 2 decimals without separators, minus in front, zero as '0',
     // position 1 and leading zero give kind 0, value index -1, 2, 0, -1, 1, 0, 1, 1, which is the
     // row returning index 2.
     for( int i = 0; i < FORMAT_TABLE.length; i++) {

      int[] ef;
      ef = (FORMAT_TABLE[i]);

      if( (ef[1] != kind) || (ef[2] != valueIndex) || (ef[3] != decimals)
          || (ef[4] != groupSize) || (ef[5] != groupPos) || (ef[6] != negativeStyle)
          || (ef[7] != zeroStyle) || (ef[8] != currencyP) || (ef[9] != sepPercent)
          || (!" ".equals( escChars))) {

        continue;
      }

      // The first column of a row is the Excel index it stands for.
      return ef[0];
    }
     }

    // Check format table. If format exist, return index of the entry.
       for( int i = 0; i < owner.formats.size(); i++) {
         // Custom formats are checked in creation order and the first equal one wins. Date formats
         // in the same list keep kind 0 with value index 0, while a request with kind 0 always
         // carries value index -1, so they never match.
         ExcelFormat f;
         f = (ExcelFormat) owner.formats.get( i);
         if( f.matches( kind, valueIndex, decimals, groupSize, groupPos, negativeStyle,
                        zeroStyle, currencyP, sepPercent, localeIndex, escChars)) {
           return f.index;
         }
       }

    // -1 tells the caller to create a new format.
    return -1;
  }

  /**
   * Compare the format type values.
   */
  private boolean matches(int kind, int valueIndex, int decimals, int groupSize,
      int groupPos, int negativeStyle,
      int zeroStyle, int currencyP, int sepPercent, int localeIndex, String escChars) {
    // dateStyle holds the currency position and percentFlag the leading-zero flag for number
    // formats. Escape characters match when both are null or both are equal strings.
    if (this.kind == kind && this.valueIndex == valueIndex &&
        this.decimals == decimals && this.groupSize == groupSize &&
        this.groupPosition == groupPos && this.negativeStyle == negativeStyle &&
        this.zeroStyle == zeroStyle &&
        this.dateStyle == currencyP && this.percentFlag == sepPercent && this.localeIndex==localeIndex &&
        ( (this.escapeChars==null && escChars==null) || ((this.escapeChars!=null) && this.escapeChars.equals(escChars)) ))
    return true;
    return false;
  }

  /**
   * Create a new format,
   */
  static private int createFormat( ExportContext owner, int kind, int valueIndex,
                                   int decimals, int groupSize, int groupPos, int negativeStyle,
                                   int zeroStyle, int currencyP, int sepPercent, boolean bOfflineString,
                                   int localeIndex, String escChars) {

    // The constructor registers the format in owner.formats and fixes its index.
    ExcelFormat f;
    f = new ExcelFormat( owner, kind, valueIndex, decimals, groupSize, groupPos, negativeStyle,
                         zeroStyle, currencyP, sepPercent, localeIndex, escChars);

    // wide must be set before buildPattern, which derives dataLength and byteLength from it.
    f.wide = bOfflineString;

    f.buildPattern();

    return f.index;
  }

  /**
   * Build the format pattern from the parameters
   */
  private void buildPattern() {

    // The pattern is built in three sections, 0 positive, 1 negative and 2 zero; opW collects the
    // front part and the digits of each section and opE its end part, and they are joined as
    // positive;negative;zero at the end.
    StringBuffer opW[];
    opW = new StringBuffer[3];

    StringBuffer opE[];
    opE = new StringBuffer[3];

    opW[0] = new StringBuffer();
    opW[1] = new StringBuffer();
    opW[2] = new StringBuffer();

    opE[0] = new StringBuffer();
    opE[1] = new StringBuffer();
    opE[2] = new StringBuffer();

    // op1 and op2 hold Excel '_x' codes, which reserve the width of character x, so positive and
    // zero values line up with negative ones that show a sign or parenthesis.
    String op1;
    op1 = "";

    String op2;
    op2 = "";

    // '* ' repeats a space to fill the cell, pushing the digits away from a leading symbol; it is
    // added only when bAlignInc is set.
    String alp;
    alp = "* ";

    String alm;
    alm = "-";

    boolean bAlignInc;
    // Fill and front alignment codes are used for kind 1 only.
    bAlignInc = (kind == 1) ? true : false;

    String ifs;
    ifs = ".";

    boolean muc;
    muc = false;

    String mu;
    mu = null;

    String ST1;
    ST1 = "";
    String ST2;
    ST2 = "";

    // ST1 and ST2 are the negative sign parts in front of and behind the number.
    switch( negativeStyle) {
      case 1:
        ST1 = alm;
        if( bAlignInc) {
          op1 = "_-";
        }
        break;

      case 2:
        ST2 = alm;
        op2 = "_-";
        break;

      case 3:
        ST1 = "(";
        ST2 = ")";
        if( bAlignInc) {
          op1 = "_(";
        }
        op2 = "_)";
        break;
    }

    // With a currency symbol, the currency position in dateStyle chooses the layout: 0 and 1 put
    // the symbol in front, 2 and 3 behind. Position 0 writes a minus or opening parenthesis after
    // the symbol, 1 before it; position 2 writes the closing sign parts before the symbol, 3 after
    // it.
    if( kind > 0) {
      String s;
      s = (String) owner.valueNames.get( valueIndex);

      // position of the currency symbol
      switch( dateStyle) {
        case 0:
        {
          // With the symbol in front, it is quoted and its escaped separator characters follow it.
          if( quoteLiterals) {
            appendQuoted( false, escapeChars, opW[0], s, false);
            appendQuoted( false, escapeChars, opW[1], s, false);
            if( zeroStyle != 1) {
              appendQuoted( false, escapeChars, opW[2], s, false);
            }
          } else {
            opW[0].append( s);
            opW[1].append( s);
            if( zeroStyle != 1) {
              opW[2].append( s);
            }
          }
          // Fill space after the symbol, also for the zero section when the symbol is left out
          // there.
          if( bAlignInc) {
            opW[0].append( alp);
            opW[1].append( alp);
            opW[2].append( alp);
          }

          switch( negativeStyle) {
            case 1:
              opW[1].append( alm);
              break;

            case 2:
              opE[0].append( op2);
              opE[1].append( ST2);
              opE[2].append( op2);
              break;

            case 3:
              opW[1].append( ST1);
              opE[0].append( op2);
              opE[1].append( ST2);
              opE[2].append( op2);
              break;
          }
          break;
        }

        case 1:
        {
          // Position 1: sign parts and alignment codes come first, then the symbol and the fill.
          switch( negativeStyle) {
            case 1:
              opW[0].append( op1);
              opW[1].append( ST1);
              opW[2].append( op1);
              break;

            case 2:
              opE[0].append( op2);
              opE[1].append( ST2);
              opE[2].append( op2);
              break;

            case 3:
              opW[0].append( op1);
              opW[1].append( ST1);
              opW[2].append( op1);
              opE[0].append( op2);
              opE[1].append( ST2);
              opE[2].append( op2);
              break;
          }

          if( quoteLiterals) {
            appendQuoted( false, escapeChars, opW[0], s, false);
            appendQuoted( false, escapeChars, opW[1], s, false);
            if( zeroStyle != 1) {
              appendQuoted( false, escapeChars, opW[2], s, false);
            }
          } else {
            opW[0].append( s);
            opW[1].append( s);
            if( zeroStyle != 1) {
              opW[2].append( s);
            }
          }
          if( bAlignInc) {
            opW[0].append( alp);
            opW[1].append( alp);
            opW[2].append( alp);
          }
          break;
        }

        case 2:
        {
          switch( negativeStyle) {
            case 1:
              opW[1].append( alm);
              break;

            case 2:
              opE[0].append( op2);
              opE[1].append( ST2);
              opE[2].append( op2);
              break;

            case 3:
              opW[1].append( ST1);
              opE[0].append( op2);
              opE[1].append( ST2);
              opE[2].append( op2);
              break;
          }
          if( quoteLiterals) {
            // When this symbol is the one ExportContext marks for spacing and spaceBeforeSymbol is
            // set, a space is written before it if there are no escape characters.
            muc = (valueIndex == ExportContext.spacedSymbolIndex && ExportContext.spaceBeforeSymbol) ? true : false;

            appendQuoted( true, escapeChars, opE[0], s, muc);

            appendQuoted( true, escapeChars, opE[1], s, muc);

            if( zeroStyle != 1) {
              appendQuoted( true, escapeChars, opE[2], s, muc);
            }
          } else {
            opE[0].append( s);
            opE[1].append( s);
            if( zeroStyle != 1) {
              opE[2].append( s);
            }
          }
          break;
        }

        case 3:
        {
          // Position 3: the symbol goes into the end parts before the closing sign parts, so for
          // style 3 the parenthesis closes after the symbol.
          if( quoteLiterals) {
            muc = (valueIndex == ExportContext.spacedSymbolIndex && ExportContext.spaceBeforeSymbol) ? true : false;

            appendQuoted( true, escapeChars, opE[0], s, muc);

            appendQuoted( true, escapeChars, opE[1], s, muc);

            if( zeroStyle != 1) {
              appendQuoted( true, escapeChars, opE[2], s, muc);
            }
          } else {
            opE[0].append( s);
            opE[1].append( s);
            if( zeroStyle != 1) {
              opE[2].append( s);
            }
          }

          switch( negativeStyle) {
            case 1:
              opW[1].append( alm);
              break;

            case 2:
              opE[0].append( op2);
              opE[1].append( ST2);
              opE[2].append( op2);
              break;

            case 3:
              opW[1].append( ST1);
              opE[0].append( op2);
              opE[1].append( ST2);
              opE[2].append( op2);
              break;
          }
          break;
        }

      }

    } else {
      // No currency symbol: only the sign parts are added to the sections.
      switch( negativeStyle) {
        case 1:
          opW[1].append( alm);
          break;

        case 2:
          opE[0].append( op2);
          opE[1].append( ST2);
          opE[2].append( op2);
          break;

        case 3:
          opW[1].append( ST1);
          opE[0].append( op2);
          opE[1].append( ST2);
          opE[2].append( op2);
          break;
      }
    }

    // '#,##' in front of the last digit gives a grouped integer part such as '#,##0'.
    if( groupPosition >= 0) {
      String t;
      t = ",";

      for( int i = 0; i <= 1; i++) {
        opW[i].append( '#').append( t).append( '#').append( '#');
      }
    }

    // Last integer digit of the positive and negative sections, '0' or '#' by the leading-zero
    // flag.
    for( int f = 0; f <= 1; f++) {
      if( percentFlag == 1) {
        opW[f].append( '0');
      } else {
        opW[f].append( '#');
      }
    }

    // Zero section; for style 3 with 0 decimals it is '0', and with 2 decimals it is '0.00' when
    // the leading-zero flag is 1 and '.00' otherwise.
    if( zeroStyle == 1) {
      opW[2].append( '#');
    } else if( zeroStyle == 0) {
      opW[2].append( '0');
    } else if( zeroStyle == 3) {
      if( decimals == 0 || percentFlag == 1) {
        opW[2].append( '0');
      }
      if( decimals > 0) {
        opW[2].append( '.');
        for( int i4 = 0; i4 < decimals; i4++) {
          opW[2].append( '0');
        }
      }
    } else if( zeroStyle == 2) {
      opW[2].append( '-');
    }

    // Decimal places for the positive and negative sections only; the zero section got its own
    // above.
    if( decimals > 0) {
      for( int i = 0; i <= 1; i++) {
        opW[i].append( ifs);
        for( int f = 0; f < decimals; f++) {
          opW[i].append( '0');
        }
      }
    }

    // End parts go after the digits, e.g. ')' and '_)' for parentheses or a trailing symbol.
    for( int i = 0; i <= 2; i++) {
      if( opE[i] != null) {
        opW[i].append( opE[i]);
      }
    }

    // Worked example: kind 0, minus in front, 2 decimals, separators on, leading zero and zero
    // style 3 give '#,##0.00;-#,##0.00;0.00'.
    opW[0].append( ';').append( opW[1]);

    // The zero section is left out when it is empty, as with a zeroStyle outside 0 to 3 and no
    // symbol; Excel then formats zero with the positive section.
    if( opW[2].length() > 0) {
      opW[0].append( ';').append( opW[2]);
    }

    pattern = opW[0].toString();
    
    // Only localeIndex 1 has a prefix; other values besides -1 add an empty one.
    if( localeIndex !=-1 ) {
      
      String prefix = "";
      switch( localeIndex ) {
        case 1: prefix=localePrefixes[1];
        break;
      }
      pattern = prefix + pattern;
    }

    // Byte count of the pattern data, two per character when written wide.
    if( wide) {
      dataLength = pattern.length() * 2;
    } else {
      dataLength = pattern.length();
    }
    byteLength = 5 + dataLength;
  }

  /**
   * Built-in Excel number formats: index, followed by the values of kind, value index, decimals,
   * group size, group position, negative style, zero style, currency position and leading zero.
   */
  private static final int[][] FORMAT_TABLE = {
  	  	{
          1, 0, -1, 0, -1, -1,
          1, 0, 1, 1
          }, {
              2, 0, -1, 2, 0, -1,
              1, 0, 1, 1
          },
          {
              3, 0, -1, 0, -1, 0,
              1, 0, 1, 1
          }, {
              4, 0, -1, 2, 0, 0,
              1, 0, 1, 1
          },
          {
              9, 2, 0, 0, -1, -1,
              1, 0, 1, 1
          }, {
              10, 2, 0, 2, 0, -1,
              1, 0, 1, 1
          }
  };

  /**
   * SimpleDateFormat's standard pattern letters in the order of
   * DateFormatSymbols.getLocalPatternChars, so index i here and in localPatternChars name the same
   * field; mapPatternChar and parseDatePattern use these indices.
   */
  static char[] patternLetters = { 'G', // 0
      'y', // 1
      'M', // 2
      'd', // 3
      'k', // 4
      'H', // 5
      'm', // 6
      's', // 7
      'S', // 8
      'E', // 9
      'D', // 10
      'F', // 11
      'w', // 12
      'W', // 13
      'a', // 14
      'h', // 15
      'K', // 16
      'z' // 17
  };

  /**
   * Cached result of checkAmPmSupported: true when the locale pattern contains the 0-23 hour
   * letter.
   */
  private static boolean amPmDisabled = false;

  /**
   * Set once checkAmPmSupported has probed; cleared by reset.
   */
  private static boolean localeProbed = false;

  /**
   * Localized full date-time pattern with quoted literals removed; shared by all exports until
   * reset sets it to null.
   */
  private static String localPattern = null;

  /**
   * Localized pattern letters belonging to localPattern, in patternLetters order.
   */
  private static String localPatternChars = null;

  /**
  * Write the format record.
   */
  final void writeTo( com.inet.report.util.ByteWriter _out) {

    // record type FORMAT (0x041E)
    _out.writeShort( 1054);

    // record length
    _out.writeShort( byteLength);

    // index of the format
    _out.writeShort( index);

    // Wide patterns go through ExcelCell.writeUnicodeString; narrow ones are written as the
    // length, a zero short and the bytes from ReportViewerSupport.stringToBytes, matching the 5
    // extra bytes counted in byteLength.
    if( wide) {
      ExcelCell.writeUnicodeString( _out, pattern);
    } else {
      // length of the format string
      _out.write( dataLength);
      _out.writeShort( 0);

      _out.write( ReportViewerSupport.stringToBytes( pattern));
    }
  }

  /**
   * Returns the index of the Excel format for a date, time or date-time field.
   */
  static int getDateFormatIndex( ExportContext owner, AbstractValueElement field, int recordType) {

    // Same per-element cache as getFormatIndex, with the date formula fields deciding hasFormulas.
    if( field.excelFormatState == null) {
      field.excelFormatState = new FormatState();
    }

    if( ((FormatState) field.excelFormatState).formatIndex == -1) {
      if( (field.dateOrderFormula == null) && (field.yearTypeFormula == null)
          && (field.monthTypeFormula == null) && (field.dayTypeFormula == null)
          && (field.dayOfWeekTypeFormula == null) && (field.systemDateFormatTypeFormula == null)
          && (field.eraTypeFormula == null) && (field.calendarTypeFormula == null)
          && (field.datePrefixSeparatorFormula == null) && (field.dateFirstSeparatorFormula == null)
          && (field.dateSecondSeparatorFormula == null) && (field.dateSuffixSeparatorFormula == null)
          && (field.dayOfWeekSeparatorFormula == null) && (field.dayOfWeekPositionFormula == null)
          && (field.dayOfWeekEnclosureFormula == null)) {

        ((FormatState) field.excelFormatState).hasFormulas = false;
      }
    } else if( !((FormatState) field.excelFormatState).hasFormulas) {
      // Cached path for elements whose index is stored and which have no date formulas.
      return ((FormatState) field.excelFormatState).formatIndex;
    }

    // Locals hold, by position: yy the date order, dm the year type, dd the month type, we the day
    // type, tm the day-of-week type, am the system date format type, mm the era type and yr the
    // calendar type.
    boolean l;
    l = field.useSystemDefaultFormat;
    int yy;
    yy = field.dateOrder;
    int dm;
    dm = field.yearType;
    int dd;
    dd = field.monthType;
    int we;
    we = field.dayType;
    int tm;
    tm = field.dayOfWeekType;
    int am;
    am = field.systemDateFormatType;
    int mm;
    mm = field.eraType;
    int yr;
    yr = field.calendarType;
    String ytd;
    ytd = field.datePrefixSeparator;
    String dmt;
    dmt = field.dateFirstSeparator;
    String ky;
    ky = field.dateSecondSeparator;
    String ts1;
    ts1 = field.dateSuffixSeparator;
    String dts;
    dts = field.dayOfWeekSeparator;
    int tlo;
    tlo = 0;
    int im;
    im = field.dayOfWeekEnclosure;
    int dtcs;
    dtcs = 0;
    String ampm1;

    String[] amS;
    amS = new String[2];

    String mu;
    mu = null;
    int tbt;
    tbt = 0;
    int tyo;
    tyo = 0;
    int thT;
    thT = 0;
    int tmT;
    tmT = 0;
    int tst;
    tst = 0;
    String st;

    String[] tSe;

    // 0: date and time, 1: time and date, 2: date only, 3: time only
    int case1;
    // Record type 9 asks for a date only and 10 for a time only; any other type takes the order
    // from the element.
    switch( recordType) {
      case 9:
        case1 = 2;
        break;

      case 10:
        case1 = 3;
        break;

      default:
        case1 = field.getDateTimeOrder( owner);
        break;
    }

    // AM and PM strings of the element; they are stored as timeNames and compared when matching.
    ampm1 = field.getAmString();
    amS[0] = ampm1;

    ampm1 = field.getPmString();
    amS[1] = ampm1;

    tbt = field.getTimeBase();
    tyo = field.getAmPmOrder();
    thT = field.getHourType();
    tmT = field.getMinuteType();
    tst = field.getSecondType();

    // Time separators in the order date-time, hour-minute and minute-second.
    tSe = new String[3];
    st = field.getDateTimeSeparator();
    tSe[0] = st;

    st = field.getHourMinuteSeparator();
    tSe[1] = st;
    st = field.getMinuteSecondSeparator();
    tSe[2] = st;
    tlo = field.getDayOfWeekPosition();

    // Only the date settings have formulas; the time settings read above are used as they are.
    if( ((FormatState) field.excelFormatState).hasFormulas) {
      yy = Element.evaluateInt( owner, field.dateOrderFormula, field.dateOrder, field.evaluationContext);
      dm = Element.evaluateInt( owner, field.yearTypeFormula, field.yearType, field.evaluationContext);
      dd = Element.evaluateInt( owner, field.monthTypeFormula, field.monthType, field.evaluationContext);
      we = Element.evaluateInt( owner, field.dayTypeFormula, field.dayType, field.evaluationContext);
      tm = Element.evaluateInt( owner, field.dayOfWeekTypeFormula, field.dayOfWeekType, field.evaluationContext);
      am = Element.evaluateInt( owner, field.systemDateFormatTypeFormula, field.systemDateFormatType, field.evaluationContext);
      mm = Element.evaluateInt( owner, field.eraTypeFormula, field.eraType, field.evaluationContext);
      yr = Element.evaluateInt( owner, field.calendarTypeFormula, field.calendarType, field.evaluationContext);

      ytd = Element.evaluateString( owner, field.datePrefixSeparatorFormula, field.datePrefixSeparator, field.evaluationContext);
      dmt = Element.evaluateString( owner, field.dateFirstSeparatorFormula, field.dateFirstSeparator, field.evaluationContext);
      ky = Element.evaluateString( owner, field.dateSecondSeparatorFormula, field.dateSecondSeparator, field.evaluationContext);
      ts1 = Element.evaluateString( owner, field.dateSuffixSeparatorFormula, field.dateSuffixSeparator, field.evaluationContext);
      dts = Element.evaluateString( owner, field.dayOfWeekSeparatorFormula, field.dayOfWeekSeparator, field.evaluationContext);
      tlo = Element.evaluateInt( owner, field.dayOfWeekPositionFormula, field.dayOfWeekPosition, field.evaluationContext);
      im = Element.evaluateInt( owner, field.dayOfWeekEnclosureFormula, field.dayOfWeekEnclosure, field.evaluationContext);
    }

    // System default formatting for system date format types below 2, except a date-time record
    // whose order is not 0 (date then time), which goes on to a custom format.
    if( l && (am < 2) && ((recordType != 15) || (case1 == 0))) {
      switch( am) {
        // Type 0 uses the locale's full pattern, parsed on demand and kept in
        // owner.defaultDateFormats, slot 0 for dates and slot 1 for date-time. A result of -1
        // stays below zero, so it is parsed again on the next call.
        case 0:
          if( recordType == 9) {
            if( owner.defaultDateFormats[0] < 0) {
              owner.defaultDateFormats[0] = parseDatePattern( owner, 2);
            }
            return owner.defaultDateFormats[0];
          }
          // Time only maps to built-in 21 when the locale pattern uses the 0-23 hour letter and to
          // 19 otherwise.
          if( recordType == 10) {
            boolean bApA;
            bApA = checkAmPmSupported( owner);
            if( bApA) {
              return 21;
            }
            return 19;
          }
          if( recordType == 15) {
            if( owner.defaultDateFormats[1] < 0) {
              owner.defaultDateFormats[1] = parseDatePattern( owner, case1);
            }
            return owner.defaultDateFormats[1];
          }

          // Other record types log a message and fall back to the default date format.
          ReportViewerSupport.logMessage( "unknown data type " + recordType);

          if( owner.defaultDateFormats[0] < 0) {
            owner.defaultDateFormats[0] = parseDatePattern( owner, 2);
          }

          return owner.defaultDateFormats[0];

        // Any other type below 2 uses fixed built-in indices: 14 for dates, 19 or 21 for times, 22
        // for date-time and 14 for anything else.
        default:
          if( recordType == 9) {
            return 14;
          }
          if( recordType == 10) {
            boolean bApA;
            bApA = checkAmPmSupported( owner);
            if( bApA) {
              return 21;
            }
            return 19;
          }
          if( recordType == 15) {
            return 22;
          }
          ReportViewerSupport.logMessage( "Unknown short type " + recordType);
          return 14;
      }
    }

    // dTh is the five-part date separator array: prefix, first separator, second separator, suffix
    // and the day-of-week separator; buildDatePattern reads the same positions.
    String[] dTh;
    dTh = new String[5];

    dTh[0] = ytd;
    dTh[1] = dmt;
    dTh[2] = ky;
    dTh[3] = ts1;
    dTh[4] = dts;

    int li;
    li = resolveNumeralLanguage( field, owner);

    int findex1;

    // Arguments are passed by position; the parameter names of findDateFormat and createDateFormat
    // do not describe them, their meaning follows this call and the field comments.
    findex1 = findDateFormat( owner, yy, dm, dd, we, tm, mm, yr, dTh, tlo, im, case1, tbt, thT, tmT,
                              tst, tSe, amS, tyo, li);

    // A found index is kept in the element's state before it is returned.
    if( findex1 >= 0) {
      ((FormatState) field.excelFormatState).formatIndex = findex1;
      return findex1;
    }

    findex1 = createDateFormat( owner, yy, dm, dd, we, tm, mm, yr, dTh, tlo, im, case1, tbt, thT,
                                tmT, tst, tSe, amS, tyo, li);

    return findex1;
  }

  static private int findDateFormat( ExportContext owner, int yearType, int dayType, int monthType,
                                     int dayOfWeekPosition, int timeTimeType, int monthTimeType, int yearTimeType,
                                     String[] dateFormatS, int dayofweekposition, int timeFlag, int mode, int timeBaseType,
                                     int hourType, int minuteType, int secondType, String[] timeFormatS, String[] ampmFormatS,
                                     int formatorder, int localeIndex) {

    // Formats of another mode are skipped at once. Number formats keep timeBaseKind 0, so they
    // reach matchesDate only for mode 0, where their null timeSeparators make it fail.
    for( int i = 0; i < owner.formats.size(); i++) {
      ExcelFormat f;
      f = (ExcelFormat) owner.formats.get( i);

      if( f.timeBaseKind != mode) {
        continue;
      }

      // Modes 0 and 1 need the date part and then the time part to match, mode 2 only the date
      // part, mode 3 only the time part; other modes never match.
      switch( mode) {
        case 0:
        case 1:
        case 2:
          if( !f.matchesDate( yearType, dayType, monthType, dayOfWeekPosition, timeTimeType,
                              monthTimeType, yearTimeType, dateFormatS, dayofweekposition,
                              timeFlag, localeIndex)) {
            continue;
          }
          if( mode == 2) {
            return f.index;
          }
          break;

        case 3:
          break;

        default:
          continue;
      }

      if( f.matchesTime( mode, timeBaseType, hourType, minuteType, secondType, timeFormatS,
                         ampmFormatS, formatorder, localeIndex)) {
        return f.index;
      }
    }

    return -1;
  }

  /**
   * Compares the date part: each parameter sits in the position of the constructor argument that
   * filled the compared field, so a stored format meets exactly the values it was created from.
   * Both separator arrays must have five entries, and the numeral language must also match.
   */
  private boolean matchesDate( int yearType, int dayType, int monthType, int dayOfWeekPosition,
                               int timeTimeType, int monthTimeType, int yearTimeType,
                               String[] dateFormatS, int dayofweekposition, int timeFlag,
                               int localeIndex) {

    // compare format type values

    if( (this.timeBaseType == yearType) &&
        (this.hourType == dayType) && (this.minuteType == monthType) &&
        (this.secondType == dayOfWeekPosition) && (this.amPmOrder == timeTimeType) &&
        (this.amPmPosition == monthTimeType) && (this.yearType == yearTimeType) &&
        (this.dayType == dayofweekposition) && (this.monthType == timeFlag) &&
        (dateFormatS != null && this.timeSeparators !=null && this.timeSeparators.length == 5 && dateFormatS.length == 5) &&
        (this.timeSeparators[0].equals( dateFormatS[0]))
        &&
        (this.timeSeparators[1].equals( dateFormatS[1]))
        &&
        (this.timeSeparators[2].equals( dateFormatS[2]))
        &&
        (this.timeSeparators[3].equals( dateFormatS[3])) 
        && 
        (this.timeSeparators[4].equals( dateFormatS[4]))
        && 
        (localeIndex == this.localeIndex)) {
      return true;
    }
    return false;
  }

  /**
   * Compares the time part: mode, time base, hour, minute and second types, AM/PM order, the three
   * time separators and the AM/PM strings element by element, and finally the numeral language.
   * Arrays of different length, or a null on either side, never match.
   */
  private boolean matchesTime( int mode, int timeBaseType, int hourType, int minuteType,
                               int secondType, String[] timeFormatS, String[] ampmFormatS, int amFormat,
                               int localeIndex) {

    if( (this.timeBaseKind == mode) && (this.minuteFlag == timeBaseType)
        && (this.secondFlag == hourType) && (this.dayOfWeekPosition == minuteType)
        && (this.amPmFlag == secondType) && (this.numeralLanguage == amFormat) 
        &&
        (this.dateNames != null && timeFormatS != null && this.dateNames.length == timeFormatS.length 
            && this.timeNames != null && ampmFormatS !=null && this.timeNames.length ==ampmFormatS.length )
        ) {
      for( int i = 0; i < this.dateNames.length; i++) {
        if( !this.dateNames[i].equals( timeFormatS[i])) {
          return false;
        }
      }

      for( int i = 0; i < this.timeNames.length; i++) {
        if( !this.timeNames[i].equals( ampmFormatS[i])) {
          return false;
        }
      }

      if( this.localeIndex != localeIndex ) {
        return false;
      }
      
      return true;
    }

    return false;
  }

  /**
   * Create a new date or time format, store it and return index.
   */
  static private int createDateFormat( ExportContext owner, int yearType, int dayType, int monthType,
                                       int dayOfWeekPosition, int timeTimeType, int monthTimeType, int yearTimeType,
                                       String[] dateFormatS, int dayofweekposition, int timeFlag, int mode, int timeBaseType,
                                       int hourType, int minuteType, int secondType, String[] timeFormatS, String[] ampmFormatS,
                                       int formatorder, int localeIndex) {

    // The constructor registers the format before its pattern exists; pattern and lengths are
    // filled in below.
    ExcelFormat f;
    f = new ExcelFormat( owner, yearType, dayType, monthType, dayOfWeekPosition, timeTimeType,
                         monthTimeType, yearTimeType, dateFormatS, dayofweekposition, timeFlag, mode,
                         timeBaseType, hourType, minuteType, secondType, timeFormatS, ampmFormatS,
                         formatorder, localeIndex);

    StringBuffer sb2;
    sb2 = null;
    StringBuffer sb3;
    sb3 = null;
    StringBuffer sb4;
    sb4 = null;

    StringBuffer sb;
    // Mode 2 builds only the date and mode 3 only the time; mode 0 joins date, date-time separator
    // and time, mode 1 the reverse.
    switch( mode) {
      case 2:
        sb = buildDatePattern( yearType, dayType, monthType, dayOfWeekPosition, timeTimeType,
                               dateFormatS, dayofweekposition, timeFlag);
        break;

      case 3:
        sb = buildTimePattern( timeBaseType, hourType, minuteType, secondType, timeFormatS);
        break;

      default:
        sb2 = buildDatePattern( yearType, dayType, monthType, dayOfWeekPosition, timeTimeType,
                                dateFormatS, dayofweekposition, timeFlag);

        sb3 = buildTimePattern( timeBaseType, hourType, minuteType, secondType, timeFormatS);
        if( mode == 0) {
          // Example: date 'dd.mm.yyyy', separator ' ' and time 'hh:mm' give 'dd.mm.yyyy hh:mm'.
          sb = sb2.append( timeFormatS[0]).append( sb3);
        } else {
          sb = sb3.append( timeFormatS[0]).append( sb2);
        }
        break;
    }

    // Same prefix rule as buildPattern: localeIndex 1 adds localePrefixes[1], other values besides
    // -1 add nothing.
    if( localeIndex !=-1 ) {
      String prefix = "";
      switch( localeIndex ){
      case 1: prefix=localePrefixes[1];
      break;
      }
      sb4 = new StringBuffer();
      sb4.append( prefix);
      sb4.append( sb);
      sb = sb4;
    }

    f.pattern = sb.toString();

    // wide is set only in createFormat, so date formats always count one byte per character here.
    if( f.wide) {
      f.dataLength = f.pattern.length() * 2;
    } else {
      f.dataLength = f.pattern.length();
    }
    f.byteLength = 5 + f.dataLength;

    return f.index;
  }

  /**
   * build a date pattern for the excel date record
   */
  static private StringBuffer buildDatePattern( int dateOrder, int yearType, int monthType,
                                                int dayType, int dayOfWeekType, String[] dateFormatS,
                                                int dayOfWeekPosition, int dayOfWeekEnclosure) {

    // sb1 collects the day, sb1s the month, sb2 the year, sb the text in front of the date with a
    // leading weekday, and sbszd the suffix with a trailing weekday.
    StringBuffer sb1;
    sb1 = new StringBuffer();
    StringBuffer sb1s;
    sb1s = new StringBuffer();
    StringBuffer sb2;
    sb2 = new StringBuffer();
    StringBuffer sb;
    sb = new StringBuffer();
    StringBuffer sbszd;
    sbszd = new StringBuffer();

    // Day
    switch( dayType) {
      case 0:
        sb1.append( 'd');
        break;

      case 1:
        sb1.append( 'd');
        sb1.append( 'd');
        break;

      case 2:
        break;

      // Unknown types fall back to two digits and log a message; month and year below do the same.
      default:
        sb1.append( 'd');
        sb1.append( 'd');
        ReportViewerSupport.logMessage( "day type not defined");
    }

    // Month
    switch( monthType) {
      case 0:
        sb1s.append( 'm');
        break;

      case 1:
        sb1s.append( 'm');
        sb1s.append( 'm');
        break;

      case 2:
        sb1s.append( 'm');
        sb1s.append( 'm');
        sb1s.append( 'm');
        break;

      case 3:
        sb1s.append( 'm');
        sb1s.append( 'm');
        sb1s.append( 'm');
        sb1s.append( 'm');
        break;

      case 4:
        break;

      default:
        sb1s.append( 'm');
        sb1s.append( 'm');
        ReportViewerSupport.logMessage( "month type not defined");
    }

    // Year
    switch( yearType) {
      case 0:
        sb2.append( 'y');
        sb2.append( 'y');
        break;

      case 1:
        sb2.append( 'y');
        sb2.append( 'y');
        sb2.append( 'y');
        sb2.append( 'y');
        break;

      case 2:
        break;

      default:
        sb2.append( 'y');
        sb2.append( 'y');
        ReportViewerSupport.logMessage( "year type not defined");
    }

    // Enclosure of the day of week
    String bm;
    String em;
    switch( dayOfWeekEnclosure) {
      case 1:
        bm = "(";
        em = ")";
        break;

      case 2:
        bm = "[";
        em = "]";
        break;

      default:
        bm = "";
        em = "";
        break;
    }

    // The suffix always comes first in sbszd, so a trailing weekday follows it.
    sbszd.append( dateFormatS[3]);

    // Weekday types other than 0 and 1 add no weekday.
    switch( dayOfWeekType) {
      case 0:
        switch( dayOfWeekPosition) {
          case 1: // after the date
            sbszd.append( dateFormatS[4]).append( bm).append( "ddd").append( em);
            break;

          default: // before the date
            sb.append( bm).append( "ddd").append( em).append( dateFormatS[4]);
            break;
        }
        break;

      case 1: // long week day format
        switch( dayOfWeekPosition) {
          case 1: // after the date
            sbszd.append( dateFormatS[4]).append( bm).append( "dddd").append( em);
            break;

          default: // before the date
            sb.append( bm).append( "dddd").append( em).append( dateFormatS[4]);
            break;
        }
        break;
    }

    // The prefix separator comes after a leading weekday and before the first date part.
    sb.append( dateFormatS[0]);

    StringBuffer[] sba;
    sba = new StringBuffer[3];

    // Order of day, month and year.
    // 0: year month day; 1: day month year; 2: month day year

    switch( dateOrder) {
      case 0:
        sba[0] = sb2;
        sba[1] = sb1s;
        sba[2] = sb1;
        break;

      case 1:
        sba[2] = sb2;
        sba[1] = sb1s;
        sba[0] = sb1;
        break;

      case 2:
        sba[2] = sb2;
        sba[0] = sb1s;
        sba[1] = sb1;
        break;

      default:
        ReportViewerSupport.logMessage( "date order not defined");
        sba[2] = sb2;
        sba[1] = sb1s;
        sba[0] = sb1;
    }

    int last;
    last = -1;

    // Empty parts are skipped; the separator in front of a part is dateFormatS[k], where k is one
    // past the previous non-empty part. Example: order 2 with 'mmmm', 'd', 'yyyy', separators ' '
    // and ', ', and a long leading weekday with separator ', ' gives 'dddd, mmmm d, yyyy'.
    for( int i = 0; i < 0 + 3; i++) {
      if( sba[i].length() > 0) {
        if( last != -1) {
          sb.append( dateFormatS[last]);
        }
        sb.append( sba[i]);
        last = i + 1;
      }
    }
    sb.append( sbszd);

    return sb;
  }

  /**
   * build a time pattern for the excel date record
   */
  static private StringBuffer buildTimePattern( int timeBaseType, int hourType, int minuteType,
                                                int secondType, String[] timeFormatS) {

    // ts records that a part has been written, so a separator is only put between parts.
    StringBuffer s2;
    s2 = new StringBuffer();

    boolean ts;
    ts = false;

    switch( hourType) {
      case 0:  // with 2 digit leading zero
        s2.append( "hh");
        ts = true;
        break;

      case 1:  // no leading zero
        s2.append( "h");
        ts = true;
        break;

      default:
        break;
    }

    switch( minuteType) {
      case 0:  // with 2 digit leading zero

        // The hour-minute separator is only written after an hour.
        if( ts) {
          s2.append( timeFormatS[1]);
        } else {
          ts = true;
        }

        s2.append( "mm");
        break;

      case 1:  // no leading zero

        if( ts) {
          s2.append( timeFormatS[1]);
        } else {
          ts = true;
        }

        s2.append( "m");
        break;

      default:
        break;
    }

    switch( secondType) {
      case 0:  // with 2 digit leading zero
        // Seconds take the minute-second separator after an hour or a minute.
        if( ts) {
          s2.append( timeFormatS[2]);
        }
        s2.append( "ss");
        break;

      case 1:  // no leading zero
        if( ts) {
          s2.append( timeFormatS[2]);
        }
        s2.append( "s");
        break;

      default:
        break;
    }

    // Time base 0 is the 12-hour clock; example: base 0, hour type 1, minute and second type 0
    // with ':' separators give 'h:mm:ss AM/PM'.
    if( timeBaseType == 0) {
      s2.append( " AM/PM");
    }

    return s2;
  }

  /**
   * Length of the run of c starting at start; 'yyyy, MMM' from 0 with 'y' gives 4, and a start at
   * or past the end or on another character gives 0.
   */
  private static int countChar( String s, char c, int start) {
    int count;
    count = 0;
    for( int p = start; p < s.length(); p++) {
      if( s.charAt( p) == c) {
        count++;
      } else {
        break;
      }
    }
    return count;
  }

  /**
   * Map a pattern char index to the position of the locale pattern char in the local pattern.
   */
  private static int mapPatternChar( int p)
      throws ParseException {

    // p is a DateFormat field index into localPatternChars; the localized letter is searched in
    // localPattern and its first position returned, or -1 when the pattern lacks it. An index
    // beyond the localized letters throws ParseException, which callers treat as a letter that is
    // not available.
    if( p < localPatternChars.length()) {

      char c;
      c = localPatternChars.charAt( p);

      int idx;
      idx = localPattern.indexOf( c);

      // Only logs when the locale uses a letter other than the standard one; the mapping still
      // proceeds.
      if( c != patternLetters[p]) {
        ReportViewerSupport.logMessage( "pattern char mapping " + c + " : " + patternLetters[p]);
      }
      return idx;
    }
    throw new ParseException( localPatternChars, p);

  }

  /**
   * Probes the locale pattern once per reset; true means the pattern uses the 0-23 hour letter,
   * which callers answer with built-in 21 instead of 19.
   */
  private static boolean checkAmPmSupported( ReportContext owner) {
    if( localeProbed) {
      return amPmDisabled;
    }

    // Set before probing, so a failed probe is not retried and amPmDisabled keeps its previous
    // value.
    localeProbed = true;

    loadLocalePattern( owner);

    try {
      int p;
      // 5 is the hour char H (0-23)
      p = mapPatternChar( 5);
      amPmDisabled = (p != -1);
    } catch( Throwable e) {
      ReportViewerSupport.logTrace( e);
    }

    return amPmDisabled;
  }

  /**
   * Fills the static pattern cache from the owner's locale, unless a previous call already filled
   * it.
   */
  private static void loadLocalePattern(ReportContext owner) {
    if( localPattern != null) {
      return;
    }

    Locale l = null;
    try {
      l = owner.getLocaleProvider().getLocale();
    } catch( Throwable e ) {
      ReportViewerSupport.logWarning( "xls export: can not determine locale");
    }
    SimpleDateFormat sdf;
    // Full date and full time style, so the pattern carries the locale's longest date and time
    // form.
    sdf = (SimpleDateFormat) DateFormat.getDateTimeInstance( DateFormat.FULL, DateFormat.FULL, l);

    localPattern = sdf.toLocalizedPattern();

    DateFormatSymbols dfs;
    dfs = sdf.getDateFormatSymbols();

    localPatternChars = dfs.getLocalPatternChars();

    if( ReportViewerSupport.isDetailEnabled()) {
      ReportViewerSupport.logDebug( "local pattern chars =" + localPatternChars);
    }

    // An empty pattern is stored as an empty string so later calls do not reload it;
    // mapPatternChar then finds no letter.
    if( (localPattern == null) || (localPattern.trim().length() == 0)) {
      if( ReportViewerSupport.isDetailEnabled()) {
        ReportViewerSupport.logDebug( "date pattern not found");
      }

      localPattern = "";

      return;
    }

    if( ReportViewerSupport.isDetailEnabled()) {
      ReportViewerSupport.logDebug( "local pattern =" + localPattern);
    }

    // Quoted literals are removed so that letters inside them cannot be found by mapPatternChar;
    // each pass cuts from the first quote through the next quote. Example: "d 'de' MMMM" becomes
    // "d  MMMM". An unmatched quote ends the loop and stays in the pattern.
    while( true) {
      boolean f1;
      f1 = false;
      boolean f2;
      f2 = false;

      int n;
      n = 0;

      // Suche erstes Literal
      int i;
      for( i = 0; i < localPattern.length(); i++) {
        char c;
        c = localPattern.charAt( i);
        if( c == '\'') {
          f1 = true;
          break;
        }
      }

      // Ende wenn kein Steuerzeichen mehr gefunden.
      if( !f1) {
        break;
      }

      // Suche zweites Literal
      for( n = i + 1; n < localPattern.length(); n++) {
        char c;
        c = localPattern.charAt( n);
        if( c == '\'') {
          f2 = true;
          break;
        }
      }

      boolean ok;
      ok = f1 && f2;

      // Wenn Literal gefunden ist, dann löschen und wiederholen.
      if( ok) {
        StringBuffer sb;
        sb = new StringBuffer();
        sb.append( localPattern.substring( 0, i));
        // Nothing is appended when the closing quote is the last character.
        if( n < (localPattern.length() - 1)) {
          sb.append( localPattern.substring( n + 1));
        }
        localPattern = sb.toString();
      }

      if( !ok) {
        break;
      }
    }
  }

  /**
   * Same steps as loadLocalePattern, but with the JVM's default locale; both fill the same static
   * fields, so whichever runs first after reset decides the pattern the other one sees.
   */
  private static void loadDefaultPattern() {
    if( localPattern != null) {
      return;
    }

    SimpleDateFormat sdf;
    sdf = (SimpleDateFormat) DateFormat.getDateTimeInstance( DateFormat.FULL, DateFormat.FULL);

    localPattern = sdf.toLocalizedPattern();

    DateFormatSymbols dfs;
    dfs = sdf.getDateFormatSymbols();

    localPatternChars = dfs.getLocalPatternChars();

    if( ReportViewerSupport.isDetailEnabled()) {
      ReportViewerSupport.logDebug( "local pattern chars =" + localPatternChars);
    }

    if( (localPattern == null) || (localPattern.trim().length() == 0)) {
      if( ReportViewerSupport.isDetailEnabled()) {
        ReportViewerSupport.logDebug( "date pattern not found");
      }

      localPattern = "";

      return;
    }

    if( ReportViewerSupport.isDetailEnabled()) {
      ReportViewerSupport.logDebug( "local pattern =" + localPattern);
    }

    // Same literal removal as in loadLocalePattern.
    while( true) {
      boolean f1;
      f1 = false;
      boolean f2;
      f2 = false;

      int n;
      n = 0;

      // Suche erstes Literal
      int i;
      for( i = 0; i < localPattern.length(); i++) {
        char c;
        c = localPattern.charAt( i);
        if( c == '\'') {
          f1 = true;
          break;
        }
      }

      // Ende wenn kein Steuerzeichen mehr gefunden.
      if( !f1) {
        break;
      }

      // Suche zweites Literal
      for( n = i + 1; n < localPattern.length(); n++) {
        char c;
        c = localPattern.charAt( n);
        if( c == '\'') {
          f2 = true;
          break;
        }
      }

      boolean ok;
      ok = f1 && f2;

      // Wenn Literal gefunden ist, dann löschen und wiederholen.
      if( ok) {
        StringBuffer sb;
        sb = new StringBuffer();
        sb.append( localPattern.substring( 0, i));
        if( n < (localPattern.length() - 1)) {
          sb.append( localPattern.substring( n + 1));
        }
        localPattern = sb.toString();
      }

      if( !ok) {
        break;
      }
    }
  }

  /**
   * Parse the date pattern of the default locale, map it to an excel pattern and register it.
   *
   * @return the format index or -1 if year, month or day can not be found
   */
  static private int parseDatePattern( ExportContext owner, int type) {
    // Uses the cached pattern when one exists, otherwise the default locale's.
    loadDefaultPattern();

    // These defaults mean no year, month, day or weekday, and they are kept for type 3, which
    // skips the date parsing.
    int dateOrder = 1;
    int yearType = 2;
    int monthType = 4;
    int dayType = 2;
    int dayOfWeekType = 2;
    int dayOfWeekPosition = 0;
    int dayOfWeekCount = 0;

    String s1;
    s1 = null;

    String s2;
    s2 = null;

    String s3;
    s3 = null;

    if( type != 3) {
      int yearPos;
      int yearCount;
      int monthPos;
      int monthCount;
      int dayPos;
      int dayCount;
      int dayOfWeekPos;
      try {
        // Year
        yearPos = mapPatternChar( 1);

        // A missing year, month or day ends parsing with -1, which getDateFormatIndex stores and
        // returns.
        if( yearPos == -1) {
          // Pattern don't have this character.
          return -1;
        }

        char c;
        c = localPatternChars.charAt( 1);

        // Run length of the localized year letter: 4 gives four-digit years, 2 two digits, and any
        // other count is logged and treated as four.
        yearCount = countChar( localPattern, c, yearPos);

        if( yearCount == 4) {
          yearType = 1;
        } else if( yearCount == 2) {
          yearType = 0;
        } else {
          ReportViewerSupport.logMessage( "year char found " + yearCount);
          yearType = 1;
        }

        // Month
        monthPos = mapPatternChar( 2);
        if( monthPos == -1) {
          return -1;
        }

        c = localPatternChars.charAt( 2);
        monthCount = countChar( localPattern, c, monthPos);

        // One to four letters give month types 0 to 3; longer runs are logged and treated as 3.
        switch( monthCount) {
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
            ReportViewerSupport.logMessage( "month count " + monthCount);
            monthType = 3;
            break;
        }

        // Day of the month
        dayPos = mapPatternChar( 3);

        if( dayPos == -1) {
          ReportViewerSupport.logMessage( "day not found in   " + localPatternChars);
          return -1;
        }

        c = localPatternChars.charAt( 3);
        dayCount = countChar( localPattern, c, dayPos);

        // One letter gives 'd', two give 'dd'; other counts are logged and treated as 'd'.
        switch( dayCount) {
          case 1:
            dayType = 0;
            break;

          case 2:
            dayType = 1;
            break;

          default:
            ReportViewerSupport.logMessage( "day count " + dayCount);
            dayType = 0;
            break;
        }

        // Day of the week
        dayOfWeekPos = mapPatternChar( 9);
        // Three letters give the short weekday, four the long one; other counts and a missing
        // weekday are logged and set the long type.
        if( dayOfWeekPos != -1) {
          c = localPatternChars.charAt( 9);

          dayOfWeekCount = countChar( localPattern, c, dayOfWeekPos);

          switch( dayOfWeekCount) {
            case 3:
              dayOfWeekType = 0;
              break;

            case 4:
              dayOfWeekType = 1;
              break;

            default:
              ReportViewerSupport.logMessage( "day in week count " + dayOfWeekCount);
              dayOfWeekType = 1;
              break;
          }
        } else {
          ReportViewerSupport.logMessage( "day in week not found in   " + localPattern);
          dayOfWeekType = 1;
        }
      } catch( ParseException e) {
        ReportViewerSupport.logTrace( e);
        return -1;
      }

      // start and end of the date part without the day of week
      int start;
      int end;

      // The order follows the positions of the three parts. Example: 'EEEE, MMMM d, yyyy' has the
      // month at 6, the day at 11 and the year at 14, so order 2, separators ' ' and ', ', start 6
      // and end 18.
      if( (yearPos < monthPos) && (monthPos < dayPos)) {
        // year month day
        dateOrder = 0;
        // A separator is taken only when text lies between the parts; otherwise it stays null and
        // a message is logged.
        if( yearPos + yearCount >= monthPos) {
          ReportViewerSupport.logMessage( "separator 1 not found in " + localPattern);
        } else {
          s1 = localPattern.substring( yearPos + yearCount, monthPos);
        }
        if( monthPos + monthCount >= dayPos) {
          ReportViewerSupport.logMessage( "separator 2 not found in " + localPattern);
        } else {
          s2 = localPattern.substring( monthPos + monthCount, dayPos);
        }
        // Records the order for registerFormat's defaults: year-first sets dotDecimal to true when
        // a separator was found, month-first sets it to true and day-first to false.
        if( s1 != null) {
          if( s1.indexOf( '.') != -1) {
            dotDecimal = false;
          }
          dotDecimal = true;
        } else if( s2 != null) {
          if( s2.indexOf( '.') != -1) {
            dotDecimal = false;
          }
          dotDecimal = true;
        }
        start = yearPos;
        end = dayPos + dayCount;
      } else if( (monthPos < dayPos) && (dayPos < yearPos)) {
        // month day year
        dateOrder = 2;
        if( monthPos + monthCount >= dayPos) {
          ReportViewerSupport.logMessage( "separator 1 not found in " + localPattern);
        } else {
          s1 = localPattern.substring( monthPos + monthCount, dayPos);
        }
        if( dayPos + dayCount >= yearPos) {
          ReportViewerSupport.logMessage( "separator 2 not found in " + localPattern);
        } else {
          s2 = localPattern.substring( dayPos + dayCount, yearPos);
        }
        dotDecimal = true;
        start = monthPos;
        end = yearPos + yearCount;
      } else {
        // day month year
        dateOrder = 1;
        // Any order not caught above is treated as day month year, with a log when the positions
        // are not really in that order.
        if( dayPos >= monthPos || monthPos >= yearPos) {
          ReportViewerSupport.logMessage( "Unknown format dmy: " + dayPos + ',' + monthPos + ',' + yearPos);
        }
        if( dayPos + dayCount >= monthPos) {
          ReportViewerSupport.logMessage( "separator 1 not found in " + localPattern);
        } else {
          s1 = localPattern.substring( dayPos + dayCount, monthPos);
        }
        if( monthPos + monthCount >= yearPos) {
          ReportViewerSupport.logMessage( "separator 2 not found in " + localPattern);
        } else {
          s2 = localPattern.substring( monthPos + monthCount, yearPos);
        }
        dotDecimal = false;
        start = dayPos;
        end = yearPos + yearCount;
      }

      // The weekday side comes from the date span, and its separator is the text between weekday
      // and date. In the example above the weekday at 0 with 4 letters lies before start 6, so
      // position 0 and separator ', '.
      if( dayOfWeekPos != -1) {
        if( dayOfWeekPos > end) {
          dayOfWeekPosition = 1;
          s3 = localPattern.substring( end, dayOfWeekPos);
        } else if( dayOfWeekPos < start) {
          dayOfWeekPosition = 0;
          s3 = localPattern.substring( dayOfWeekPos + dayOfWeekCount, start);
        } else {
          dayOfWeekPosition = 0;
          ReportViewerSupport.logMessage( "day of week position not found in " + localPattern);
        }
      } else {
        // Without a weekday the separator is one space.
        s3 = " ";
        dayOfWeekPosition = 0;
      }
    }

    // Time

    char c1;
    // Hour letters k, H, h and K are tried in turn; hourCharCount counts those present and
    // hourChar keeps the last one found.
    c1 = ' ';

    int hourPos = -1;
    int minutePos = -1;
    int secondPos = -1;
    int hourCharCount = 0;
    int hourChar = -1;

    try {
      hourPos = mapPatternChar( 4);
      if( hourPos != -1) {
        c1 = localPatternChars.charAt( 4);
        hourCharCount++;
        hourChar = 4;
      }
    } catch( Throwable t) {
      // the pattern char is not available
    }

    try {
      hourPos = mapPatternChar( 5);
      if( hourPos != -1) {
        c1 = localPatternChars.charAt( 5);
        if( hourPos != -1) {
          hourCharCount++;
        }
        hourChar = 5;
      }
    } catch( ParseException e) {
      // the pattern char is not available
    }

    try {
      hourPos = mapPatternChar( 15);
      if( hourPos != -1) {
        c1 = localPatternChars.charAt( 15);
        if( hourPos != -1) {
          hourCharCount++;
        }
        hourChar = 15;
      }
    } catch( ParseException e) {
      // the pattern char is not available
    }

    try {
      hourPos = mapPatternChar( 16);
      if( hourPos != -1) {
        c1 = localPatternChars.charAt( 16);
        if( hourPos != -1) {
          hourCharCount++;
        }
        hourChar = 16;
      }
    } catch( ParseException e) {
      // the pattern char is not available
    }

    int timeBase;
    // Exactly one hour letter decides the time base: k or H give 1 (24-hour), h or K give 0
    // (AM/PM); none or several give -1, which registerFormat replaces with its default.
    if( hourCharCount != 1) {
      ReportViewerSupport.logMessage( "hour types count " + hourCharCount + " in " + localPattern);
      timeBase = -1;
    } else {
      switch( hourChar) {
        case 4:
        case 5:
          timeBase = 1;
          break;

        case 15:
        case 16:
          timeBase = 0;
          break;

        default:
          ReportViewerSupport.logMessage( "unknown time base " + localPattern);
          timeBase = 1;
          break;
      }
    }

    int hourType;
    if( hourPos != -1) {
      // A run of one letter gives hour type 1 ('h'), two give 0 ('hh'), other runs are logged and
      // treated as 0.
      switch( countChar( localPattern, c1, hourPos)) {
        case 1:
          hourType = 1;
          break;

        case 2:
          hourType = 0;
          break;

        default:
          hourType = 0;
          ReportViewerSupport.logMessage( "unknown hour type in " + localPattern);
          break;
      }
    } else {
      hourType = -1;
    }

    try {
      minutePos = mapPatternChar( 6);
    } catch( ParseException e) {
      // the pattern char is not available
    }

    int minuteType;
    if( minutePos != -1) {
      char c = localPatternChars.charAt( 6);
      // One letter gives minute type 1 ('m'), two give 0 ('mm'); a missing minute gives -1, which
      // registerFormat turns into 0.
      switch( countChar( localPattern, c, minutePos)) {
        case 1:
          minuteType = 1;
          break;

        case 2:
          minuteType = 0;
          break;

        default:
          minuteType = 0;
          ReportViewerSupport.logMessage( "unknown minute type in " + localPattern);
          break;
      }
    } else {
      minuteType = -1;
    }

    try {
      secondPos = mapPatternChar( 7);
    } catch( ParseException e) {
      // the pattern char is not available
    }

    int secondType;
    if( secondPos != -1) {
      char c = localPatternChars.charAt( 7);
      // One letter gives second type 1 ('s'), two give 0 ('ss'); a missing second gives -1, which
      // registerFormat turns into 0.
      switch( countChar( localPattern, c, secondPos)) {
        case 1:
          secondType = 1;
          break;

        case 2:
          secondType = 0;
          break;

        default:
          secondType = 0;
          ReportViewerSupport.logMessage( "unknown second type in " + localPattern);
          break;
      }
    } else {
      secondType = -1;
    }

    int findex1;

    // Argument order matches registerFormat: date order, year, month, day and weekday types, the
    // two date separators, the weekday separator, weekday position, pattern type, time base, then
    // hour, minute and second types.
    findex1 = registerFormat( owner, dateOrder, yearType, monthType, dayType, dayOfWeekType, s1, s2, s3,
                              dayOfWeekPosition, type, timeBase, hourType, minuteType, secondType);

    return findex1;
  }

  /**
   * Register a parsed pattern as format and return the index in the format list.
   */
  static private int registerFormat(  ExportContext owner, int yy, int dm, int dd, int we, int tm,
                                      String tps1, String tps2, String ts2, int amPmOrder, int patternType,
                                      int useTimeType, int hourType, int minuteType, int secondType) {

    // Parameters by position: yy date order, dm year type, dd month type, we day type, tm weekday
    // type, tps1 and tps2 the date separators, ts2 the weekday separator, amPmOrder the weekday
    // position, patternType the mode and useTimeType the time base.
    String ampmFormat[];
    ampmFormat = new String[5];

    String timeFormat[];
    timeFormat = new String[3];

    // -1 values get defaults, some following dotDecimal; with a day-first pattern it is false,
    // which gives day-month-year order, 'dd' days, the 24-hour base and hour type 0.
    if( yy == -1) {
      yy = dotDecimal ? 2 : 1;
    }

    if( dm == -1) {
      dm = 1;
    }

    if( dd == -1) {
      dd = 3;
    }

    if( we == -1) {
      we = dotDecimal ? 0 : 1;
    }

    if( tm == -1) {
      tm = 1;
    }

    if( amPmOrder == -1) {
      amPmOrder = 0;
    }

    if( useTimeType == -1) {
      useTimeType = dotDecimal ? 0 : 1;
    }

    if( hourType == -1) {
      hourType = dotDecimal ? 1 : 0;
    }

    if( minuteType == -1) {
      minuteType = 0;
    }

    if( secondType == -1) {
      secondType = 0;
    }

    String amS[];

    amS = new String[2];

    // The AM/PM array carries 'AM/PM' only for a 12-hour base; it is used for matching, while
    // buildTimePattern adds ' AM/PM' to the pattern itself.
    if( useTimeType == 0) {
      amS[0] = "AM/PM";
    } else {
      amS[0] = "";
    }

    // Five-part date separators: no prefix or suffix, the parsed separators between the parts, and
    // the weekday separator last.
    ampmFormat[0] = "";
    ampmFormat[1] = tps1;
    ampmFormat[2] = tps2;
    ampmFormat[3] = "";
    ampmFormat[4] = ts2;

    // Fixed time separators: two spaces between date and time, colons inside the time.
    timeFormat[0] = "  ";
    timeFormat[1] = ":";
    timeFormat[2] = ":";

    int findex;
    // Era type 2, calendar type 1, enclosure 0, AM/PM order 1 and no numeral language are fixed
    // here; createDateFormat is called without a search, so each call creates and registers a new
    // format.
    findex = createDateFormat( owner, yy, dm, dd, we, tm, 2, 1, ampmFormat, amPmOrder, 0, patternType,
                               useTimeType, hourType, minuteType, secondType, timeFormat,
                               amS, 1, -1);

    return findex;
  }

  /**
   * Clears the cached information about the locale pattern.
   */
  static void reset() {
    // localPatternChars is not cleared, but the next load replaces it because loading checks
    // localPattern only.
    amPmDisabled = false;
    localeProbed = false;
    localPattern = null;
  }

  /**
   * Writes the symbol in double quotes with the escaped separator on the side facing the number:
   * in front of the symbol when bAllowFree is true (symbol after the number), behind it otherwise.
   * Example: symbol $ with separator ' ' and bAllowFree true gives a backslash, a space, then "$".
   */
  private static void appendQuoted(boolean bAllowFree, String escapeChars, StringBuffer muc, String muck, boolean bEscapeQuote) {
    if(bAllowFree) {
      appendEscaped(muc, escapeChars, bEscapeQuote);
    }
    muc.append("\"");
    muc.append(muck);
    muc.append("\"");
    if(!bAllowFree) {
      appendEscaped(muc, escapeChars, bEscapeQuote);
    }
  }
  
  /**
   * Each character is written as a backslash followed by the character, which Excel shows as
   * literal text; with no escape characters, bEscapeQuote writes a plain space instead.
   */
  private static void appendEscaped(StringBuffer muc, String escapeChars, boolean bEscapeQuote) {
    if(escapeChars !=null ) {
      for(int i=0; i< escapeChars.length(); i++) {
        muc.append('\\');
        muc.append(escapeChars.charAt(i));
      }
    } else if( bEscapeQuote ) {
      muc.append(' ');
    }
  }
}
