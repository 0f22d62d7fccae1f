/*
 * Holds one literal value in a formula tree: a value given directly, an array of subformulas or
 * plain objects, or a keyword constant whose int code the constructor maps to a fixed value.
 * Evaluation returns the stored value, except that a Formula[] array is evaluated element by
 * element into a fresh Object[]. getValueType reports the stored type; for Formula[] arrays it
 * first checks that neighbouring elements agree, then derives the array type from the elements.
 * toSql and valueToSql render the value as SQL text, and the inQuery flag is passed on to the
 * database's string conversion. optimize, setReferencing, getEvaluateTime and getReferences
 * recurse only into the elements of array values.
 */
package com.inet.report.formula;

import com.inet.report.Database;
import com.inet.report.FormulaCurrency;
import com.inet.report.FormulaRange;
import com.inet.report.ReportException;
import com.inet.report.i18n.ErrorCode;

import java.io.Serializable;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of a constant value.
 */
@SuppressWarnings("java:S1192")
public class ConstantFormula extends FormulaNode implements Serializable {

  private static final long serialVersionUID = 5583093850479803871L;

  /**
   * value of the constant
   */
  Object value;

  /**
   * type of the constant
   */
  int kind;

  /**
   * Type of the value constant
   */
  int valueType = -1;

  /**
   * default instance
   */
  static final ConstantFormula defaultInstance = new ConstantFormula( null, 0, null );

  /**
   * no const value. No defaults defined
   */
  public static final int noConst = -2001;

  /**
   * false constant
   */
  public static final int False = 2000;

  /**
   * true constant
   */
  public static final int True = 2001;

  /**
   * PI constant
   */
  public static final int Pi = 2010;

  /**
   * use system defaults
   */
  public static final int UseSystem = 2011;

  /**
   * Sunday
   */
  public static final int Sunday = 2020;

  /**
   * Monday
   */
  public static final int Monday = 2021;

  /**
   * Tuesday
   */
  public static final int Tuesday = 2022;

  /**
   * Wednesday
   */
  public static final int Wednesday = 2023;

  /**
   * Thursday
   */
  public static final int Thursday = 2024;

  /**
   * Friday
   */
  public static final int Friday = 2025;

  /**
   * Saturday
   */
  public static final int Saturday = 2026;

  /**
   * WindowsLong
   */
  public static final int WindowsLong = 2040;

  /**
   * WindowsShort
   */
  public static final int WindowsShort = 2041;

  /**
   * Custom
   */
  public static final int Custom = 2042;

  /**
   * GregorianCal
   */
  public static final int GregorianCal = 2043;

  /**
   * GregorEngCal
   */
  public static final int GregorEngCal = 2044;

  /**
   * JapaneseCal
   */
  public static final int JapaneseCal = 2045;

  /**
   * YearMonthDay
   */
  public static final int YearMonthDay = 2046;

  /**
   * DayMonthYear
   */
  public static final int DayMonthYear = 2047;

  /**
   * MonthDayYear
   */
  public static final int MonthDayYear = 2048;

  /**
   * NumericMonth
   */
  public static final int NumericMonth = 2049;
  
  /**
   * LeadZeroMonth
   */
  public static final int LeadZeroMonth = 2050;
  
  /**
   * ShortMonth
   */
  public static final int ShortMonth = 2051;
  
  /**
   * LongMonth
   */
  public static final int LongMonth = 2052;

  /**
   * NoMonth
   */
  public static final int NoMonth = 2053;

  /**
   * NumericDay
   */
  public static final int NumericDay = 2054;

  /**
   * LeadingZeroDay
   */
  public static final int LeadingZeroDay = 2055;

  /**
   * NoDay
   */
  public static final int NoDay = 2056;

  /**
   * ShortYear
   */
  public static final int ShortYear = 2057;

  /**
   * LongYear
   */
  public static final int LongYear = 2058;

  /**
   * NoYear
   */
  public static final int NoYear = 2059;

  /**
   * ShortEra
   */
  public static final int ShortEra = 2060;

  /**
   * LongEra
   */
  public static final int LongEra = 2061;

  /**
   * NoEra
   */
  public static final int NoEra = 2062;

  /**
   * ShortDayOfWeek
   */
  public static final int ShortDayOfWeek = 2063;

  /**
   * LongDayOfWeek
   */
  public static final int LongDayOfWeek = 2064;

  /**
   * NoDayOfWeek
   */
  public static final int NoDayOfWeek = 2065;

  /**
   * DOfWNotEnclos
   */
  public static final int DOfWNotEnclos = 2066;

  /**
   * Day of week in parentheses
   */
  public static final int DOfWInParenth = 2067;

  /**
   * DOfWInFWParent
   */
  public static final int DOfWInFWParent = 2068;

  /**
   * DOfWInSquBra
   */
  public static final int DOfWInSquBra = 2069;

  /**
   * DOfWInFWSquBra
   */
  public static final int DOfWInFWSquBra = 2070;

  /**
   * LeadingDayOfW
   */
  public static final int LeadingDayOfW = 2071;

  /**
   * TrailingDayOfW
   */
  public static final int TrailingDayOfW = 2072;

  /**
   * TwelveHour
   */
  public static final int TwelveHour = 2073;

  /**
   * TwentyFourHour
   */
  public static final int TwentyFourHour = 2074;

  /**
   * AMPMBefore
   */
  public static final int AMPMBefore = 2075;

  /**
   * AMPMAfter
   */
  public static final int AMPMAfter = 2076;

  /**
   * NoHour
   */
  public static final int NoHour = 2077;

  /**
   * NumericHour
   */
  public static final int NumericHour = 2078;

  /**
   * LeadingZeroH
   */
  public static final int LeadingZeroH = 2079;

  /**
   * NoMinute
   */
  public static final int NoMinute = 2080;

  /**
   * NumericMinute
   */
  public static final int NumericMinute = 2081;

  /**
   * LeadingZeroMin
   */
  public static final int LeadingZeroMin = 2082;

  /**
   * NoSecond
   */
  public static final int NoSecond = 2083;

  /**
   * NumericSecond
   */
  public static final int NumericSecond = 2084;

  /**
   * LeadingZeroSec
   */
  public static final int LeadingZeroSec = 2085;

  /**
   * DateThenTime
   */
  public static final int DateThenTime = 2086;

  /**
   * TimeThenDate
   */
  public static final int TimeThenDate = 2087;

  /**
   * DateOnly
   */
  public static final int DateOnly = 2088;

  /**
   * TimeOnly
   */
  public static final int TimeOnly = 2089;

  /**
   * DefaultAttribute
   */
  public static final int DefaultAttribute = 2091;

  /**
   * TrueOrFalse
   */
  public static final int TrueOrFalse = 2092;

  /**
   * TOrF
   */
  public static final int TOrF = 2093;

  /**
   * YesOrNo
   */
  public static final int YesOrNo = 2094;

  /**
   * YOrN
   */
  public static final int YOrN = 2095;

  /**
   * OneOrZero
   */
  public static final int OneOrZero = 2096;

  /**
   * Black
   */
  public static final int Black = 2117;

  /**
   * Maroon
   */
  public static final int Maroon = 2118;

  /**
   * Green
   */
  public static final int Green = 2119;

  /**
   * Olive
   */
  public static final int Olive = 2120;

  /**
   * Navy
   */
  public static final int Navy = 2121;

  /**
   * Purple
   */
  public static final int Purple = 2122;

  /**
   * Teal
   */
  public static final int Teal = 2123;

  /**
   * Gray
   */
  public static final int Gray = 2124;

  /**
   * Silver
   */
  public static final int Silver = 2125;

  /**
   * Red
   */
  public static final int Red = 2126;

  /**
   * Lime
   */
  public static final int Lime = 2127;

  /**
   * Yellow
   */
  public static final int Yellow = 2128;

  /**
   * Blue
   */
  public static final int Blue = 2129;

  /**
   * Fuchsia
   */
  public static final int Fuchsia = 2130;

  /**
   * Aqua
   */
  public static final int Aqua = 2131;

  /**
   * White
   */
  public static final int White = 2132;

  /**
   * NoColor
   */
  public static final int NoColor = 2133;

  /**
   * NoLine
   */
  public static final int NoLine = 2150;

  /**
   * SingleLine
   */
  public static final int SingleLine = 2151;

  /**
   * DoubleLine
   */
  public static final int DoubleLine = 2152;

  /**
   * DashedLine
   */
  public static final int DashedLine = 2153;

  /**
   * DottedLine
   */
  public static final int DottedLine = 2154;

  /**
   * Regular
   */
  public static final int Regular = 2160;

  /**
   * Bold
   */
  public static final int Bold = 2161;

  /**
   * Italic
   */
  public static final int Italic = 2162;

  /**
   * BoldItalic
   */
  public static final int BoldItalic = 2163;

  /**
   * DefaultHorAligned
   */
  public static final int DefaultHorAligned = 2170;

  /**
   * LeftAligned
   */
  public static final int LeftAligned = 2171;

  /**
   * CenteredHorizontally
   */
  public static final int CenteredHorizontally = 2172;

  /**
   * RightAligned
   */
  public static final int RightAligned = 2173;

  /**
   * Justified
   */
  public static final int Justified = 2174;

  /**
   * Top
   */
  public static final int Top = 2175;

  /**
   * CenteredVertically
   */
  public static final int CenteredVertically = 2176;

  /**
   * Bottom
   */
  public static final int Bottom = 2177;

  /**
   * UninterpretedText
   */
  public static final int UninterpretedText = 2180;

  /**
   * RTFText
   */
  public static final int RTFText = 2181;

  /**
   * HTMLText
   */
  public static final int HTMLText = 2182;

  /**
   * AdvancedHTMLText
   */
  public static final int AdvancedHTMLText = 2183;

  /**
   * NoCurrencySymbol
   */
  public static final int NoCurrencySymbol = 2190;

  /**
   * FixedCurrencySymbol
   */
  public static final int FixedCurrencySymbol = 2191;

  /**
   * FloatCurrencySymbol
   */
  public static final int FloatCurrencySymbol = 2192;

  /**
   * LeadCurrInsideNeg
   */
  public static final int LeadCurrInsideNeg = 2193;

  /**
   * LeadCurrOutsideNeg
   */
  public static final int LeadCurrOutsideNeg = 2194;

  /**
   * TrailCurrInsideNeg
   */
  public static final int TrailCurrInsideNeg = 2195;

  /**
   * TrailCurrOutsideNeg
   */
  public static final int TrailCurrOutsideNeg = 2196;

  /**
   * NoNegativeSign
   */
  public static final int NoNegativeSign = 2197;

  /**
   * LeadingMinus
   */
  public static final int LeadingMinus = 2198;

  /**
   * TrailingMinus
   */
  public static final int TrailingMinus = 2199;

  /**
   * BracketedNegatives
   */
  public static final int BracketedNegatives = 2200;

  /**
   * Ascending
   */
  public static final int Ascending = 2201;

  /**
   * Descending
   */
  public static final int Descending = 2202;

  /**
   * Original
   */
  public static final int Original = 2203;

  /**
   * YMD
   */
  public static final int YMD = 2210;

  /**
   * DMY
   */
  public static final int DMY = 2211;

  /**
   * MDY
   */
  public static final int MDY = 2212;

  /**
   * ROTATE_0
   */
  public static final int ROTATE_0 = 2213;

  /**
   * ROTATE_90
   */
  public static final int ROTATE_90 = 2214;

  /**
   * ROTATE_180
   */
  public static final int ROTATE_180 = 2215;

  /**
   * ROTATE_270
   */
  public static final int ROTATE_270 = 2216;

  /**
   * GLYPH_DEFAULT
   */
  public static final int GLYPH_DEFAULT = 2217;

  /**
   * GLYPH_LEFT
   */
  public static final int GLYPH_LEFT = 2218;

  /**
   * GLYPH_RIGHT
   */
  public static final int GLYPH_RIGHT = 2219;

  /**
   * GLYPH_DOWN
   */
  public static final int GLYPH_DOWN = 2220;

  /**
   * GLYPH_UP
   */
  public static final int GLYPH_UP = 2221;

  /**
   * USE_SYSTEM_LONG_TIME
   */
  public static final int USE_SYSTEM_LONG_TIME = 2222;

  /**
   * USE_SYSTEM_MEDIUM_TIME
   */
  public static final int USE_SYSTEM_MEDIUM_TIME = 2223;

  /**
   * USE_SYSTEM_SHORT_TIME
   */
  public static final int USE_SYSTEM_SHORT_TIME = 2224;

  /**
   * USE_SYSTEM_LONG_DATE
   */
  public static final int USE_SYSTEM_LONG_DATE = 2225;

  /**
   * USE_SYSTEM_MEDIUM_DATE
   */
  public static final int USE_SYSTEM_MEDIUM_DATE = 2226;

  /**
   * USE_SYSTEM_SHORT_DATE
   */
  public static final int USE_SYSTEM_SHORT_DATE = 2227;

  /**
   * USE_CUSTOM_FORMAT
   */
  public static final int USE_CUSTOM_FORMAT = 2228;

  /**
   * INTEGER_NUMBER_FORMAT
   */
  public static final int INTEGER_NUMBER_FORMAT = 2229;

  /**
   * FRACTIONAL_NUMBER_FORMAT
   */
  public static final int FRACTIONAL_NUMBER_FORMAT = 2230;

  /**
   * PERCENT_NUMBER_FORMAT
   */
  public static final int PERCENT_NUMBER_FORMAT = 2231;

  /**
   * CURRENCY_NUMBER_FORMAT
   */
  public static final int CURRENCY_NUMBER_FORMAT = 2232;

  /**
   * TOTEXT_DATE_SHORT
   */
  public static final int TOTEXT_DATE_SHORT = 2233;

  /**
   * TOTEXT_DATE_MEDIUM
   */
  public static final int TOTEXT_DATE_MEDIUM = 2234;

  /**
   * TOTEXT_DATE_LONG
   */
  public static final int TOTEXT_DATE_LONG = 2235;

  /**
   * TOTEXT_NUMBER_INTEGER
   */
  public static final int TOTEXT_NUMBER_INTEGER = 2237;

  /**
   * TOTEXT_NUMBER_DECIMAL
   */
  public static final int TOTEXT_NUMBER_DECIMAL = 2238;

  /**
   * TOTEXT_NUMBER_PERCENT
   */
  public static final int TOTEXT_NUMBER_PERCENT = 2239;

  /**
   * TOTEXT_NUMBER_SCIENTIFIC
   */
  public static final int TOTEXT_NUMBER_SCIENTIFIC = 2240;

  /**
   * TOTEXT_NUMBER_ENGINEER
   */
  public static final int TOTEXT_NUMBER_ENGINEER = 2241;

  /**
   * array
   */
  public static final int array = 2300;

  /**
   * null value
   */
  public static final int NULL = 2400;

  /**
   * Shared Double returned by the Pi keyword; that constructor branch sets no valueType, so the
   * final check after the switch gives Pi the type 6.
   */
  private static final Double piValue = Math.PI;
  /**
   * Shared Integer values returned by the colour keywords, one per keyword, each exactly the
   * number written here; NoColor below yields -1. None of these branches sets valueType, so each
   * such constant ends up with type 6.
   */
  private static final Integer blackColor = 0x000000;
  private static final Integer maroonColor = 0x000080;
  private static final Integer greenColor = 0x008000;
  private static final Integer oliveColor = 0x008080;
  private static final Integer navyColor = 0x800000;
  private static final Integer purpleColor = 0x800080;
  private static final Integer tealColor = 0x808000;
  private static final Integer grayColor = 0x808080;
  private static final Integer silverColor = 0xC0C0C0;
  private static final Integer redColor = 0x0000FF;
  private static final Integer limeColor = 0x00FF00;
  private static final Integer yellowColor = 0x00FFFF;
  private static final Integer blueColor = 0xFF0000;
  private static final Integer fuchsiaColor = 0xFF00FF;
  private static final Integer aquaColor = 0xFFFF00;
  private static final Integer whiteColor = 0xFFFFFF;
  private static final Integer noColorValue = -1;

  /**
   * False unless setInQuery is called; only the instance toSql reads it, and it is passed to
   * Database.convertStringToSQLSyntax for strings. The public static valueToSql always passes
   * false instead.
   */
  private boolean inQuery;

  /**
   * {@link ConstantFormula} represents a constant value formula element
   */
  public ConstantFormula( Formula[] value, SourceSpan textSpan ) {
    super( textSpan );
    // valueType is left at -1 here, so getValueType never takes its "valueType > 256" branch and
    // derives the array type from the first element plus 256.
    this.kind = ConstantFormula.array;
    this.value = value;
  }

  /**
   * Create a new ConstantFormula...
   *
   * @param value the value
   * @param kind the type of the value; -1 or 0 to detect it from the value
   * @param textSpan the text of this node
   */
  public ConstantFormula( Object value, int kind, SourceSpan textSpan ) {
    super( textSpan );
    // A plain Object[] also counts as an array kind. Its elements need not be formulas.
    if( value instanceof Object[] ) {
      this.kind = ConstantFormula.array;
    } else {
      // noConst marks a value that comes from no keyword; only Object[] values get the array kind.
      this.kind = ConstantFormula.noConst;
    }
    // The caller's kind argument is stored as valueType, not as kind; only -1 and 0 trigger the
    // detection below, and any other number is kept as given.
    this.valueType = kind;
    this.value = value;
    // Example: new ConstantFormula("abc", 0, span) gets valueType 11 and kind noConst, while new
    // ConstantFormula(Boolean.TRUE, -1, span) gets 8. A Formula[] passed here with kind 0 gets
    // kind array and valueType 1024, so getValueType returns 1024 rather than a derived array
    // type.
    if( kind == -1 || kind == 0 ) {
      if( value instanceof Boolean ) {
        this.valueType = 8;
      } else if( value instanceof Number ) {
        this.valueType = 6;
      } else if( value instanceof Date ) {
        this.valueType = 9;
      } else if( value instanceof Time ) {
        this.valueType = 10;
      } else if( value instanceof Timestamp ) {
        this.valueType = 15;
      } else if( value instanceof FormulaCurrency ) {
        this.valueType = 7;
      } else if( value instanceof String ) {
        this.valueType = 11;
      } else {
        // Everything else ends up here, including null values and Object[] arrays.
        this.valueType = 1024;
      }
    }
  }

  /**
   * Create a new ConstantFormula.
   *
   * @param kind the type of the constant
   * @param textSpan the text of this node
   */
  public ConstantFormula( final int kind, SourceSpan textSpan ) {
    super( textSpan );
    // kind keeps the keyword code so callers can tell keywords apart, because the switch maps many
    // unrelated keywords to the same small integer.
    this.kind = kind;
    switch( kind ) {
      case False:
        // True and False are the only keywords apart from the ToText strings and NULL that set
        // valueType explicitly; all other non-null results get 6 after the switch.
        value = Boolean.FALSE;
        valueType = 8;
        break;
      case True:
        value = Boolean.TRUE;
        valueType = 8;
        break;
      case Pi:
        value = piValue;
        break;
      // Each group below maps the first option of many keyword families to the same ordinal; for
      // example, NumericMonth, NoLine and Ascending all yield Integer 0, and only kind still
      // distinguishes them.
      case UseSystem:
      case WindowsLong:
      case YearMonthDay:
      case NumericMonth:
      case NumericDay:
      case ShortYear:
      case ShortEra:
      case ShortDayOfWeek:
      case DOfWNotEnclos:
      case LeadingDayOfW:
      case TwelveHour:
      case AMPMBefore:
      case LeadingZeroH:
      case LeadingZeroMin:
      case LeadingZeroSec:
      case DateThenTime:
      case TrueOrFalse:
      case NoLine:
      case Regular:
      case DefaultHorAligned:
      case UninterpretedText:
      case NoCurrencySymbol:
      case LeadCurrOutsideNeg:
      case NoNegativeSign:
      case Ascending:
      case YMD:
      case ROTATE_0:
      case GLYPH_DEFAULT:
      case USE_SYSTEM_LONG_TIME:
      case USE_SYSTEM_LONG_DATE:
        value = 0;
        break;
      // The weekday keywords are spread over the groups so that Sunday yields 1, Monday 2, and so
      // on through Saturday at 7.
      case Sunday:
      case WindowsShort:
      case GregorianCal:
      case DayMonthYear:
      case LeadZeroMonth:
      case LeadingZeroDay:
      case LongYear:
      case LongEra:
      case LongDayOfWeek:
      case DOfWInParenth:
      case TrailingDayOfW:
      case TwentyFourHour:
      case AMPMAfter:
      case NumericHour:
      case NumericMinute:
      case NumericSecond:
      case TimeThenDate:
      case TOrF:
      case SingleLine:
      case Bold:
      case LeftAligned:
      case Top:
      case RTFText:
      case FixedCurrencySymbol:
      case LeadCurrInsideNeg:
      case LeadingMinus:
      case Descending:
      case DMY:
      case GLYPH_RIGHT:
      case USE_SYSTEM_SHORT_TIME:
      case USE_SYSTEM_SHORT_DATE:
        value = 1;
        break;
      case Monday:
      case Custom:
      case GregorEngCal:
      case MonthDayYear:
      case ShortMonth:
      case NoDay:
      case NoYear:
      case NoEra:
      case NoDayOfWeek:
      case DOfWInFWParent:
      case NoHour:
      case NoMinute:
      case NoSecond:
      case DateOnly:
      case YesOrNo:
      case DoubleLine:
      case Italic:
      case CenteredHorizontally:
      case CenteredVertically:
      case HTMLText:
      case FloatCurrencySymbol:
      case TrailCurrOutsideNeg:
      case TrailingMinus:
      case Original:
      case MDY:
      case GLYPH_LEFT:
      case USE_CUSTOM_FORMAT:
        value = 2;
        break;
      case Tuesday:
      case JapaneseCal:
      case LongMonth:
      case DOfWInSquBra:
      case TimeOnly:
      case YOrN:
      case DashedLine:
      case BoldItalic:
      case RightAligned:
      case Bottom:
      case AdvancedHTMLText:
      case TrailCurrInsideNeg:
      case BracketedNegatives:
      case GLYPH_DOWN:
      case USE_SYSTEM_MEDIUM_TIME:
      case USE_SYSTEM_MEDIUM_DATE:
      case INTEGER_NUMBER_FORMAT:
        value = 3;
        break;
      case Wednesday:
      case NoMonth:
      case DOfWInFWSquBra:
      case OneOrZero:
      case DottedLine:
      case Justified:
      case GLYPH_UP:
      case FRACTIONAL_NUMBER_FORMAT:
        value = 4;
        break;
      case Thursday:
      case PERCENT_NUMBER_FORMAT:
        value = 5;
        break;
      case Friday:
      case CURRENCY_NUMBER_FORMAT:
        value = 6;
        break;
      case Saturday:
        value = 7;
        break;
      // ROTATE_0 is in the 0 group above; the other rotation keywords yield the number in their
      // name, e.g. ROTATE_90 gives 90.
      case ROTATE_90:
        value = 90;
        break;
      case ROTATE_180:
        value = 180;
        break;
      case ROTATE_270:
        value = 270;
        break;
      // value stays null and valueType stays -1, because the check after the switch needs a
      // non-null value; toSql therefore throws for this constant, since -1 has every bit set.
      case DefaultAttribute:
        value = null;
        break;
      case Black:
        value = blackColor;
        break;
      case Maroon:
        value = maroonColor;
        break;
      case Green:
        value = greenColor;
        break;
      case Olive:
        value = oliveColor;
        break;
      case Navy:
        value = navyColor;
        break;
      case Purple:
        value = purpleColor;
        break;
      case Teal:
        value = tealColor;
        break;
      case Gray:
        value = grayColor;
        break;
      case Silver:
        value = silverColor;
        break;
      case Red:
        value = redColor;
        break;
      case Lime:
        value = limeColor;
        break;
      case Yellow:
        value = yellowColor;
        break;
      case Blue:
        value = blueColor;
        break;
      case Fuchsia:
        value = fuchsiaColor;
        break;
      case Aqua:
        value = aquaColor;
        break;
      case White:
        value = whiteColor;
        break;
      // NoColor yields -1, which differs from every other colour value, all of which are
      // non-negative.
      case NoColor:
        value = noColorValue;
        break;
      // The ToText keywords yield fixed strings with valueType 11, the same type the other
      // constructor detects for String values.
      case TOTEXT_DATE_SHORT:
        value = "short";
        valueType = 11;
        break;
      case TOTEXT_DATE_MEDIUM:
        value = "medium";
        valueType = 11;
        break;
      case TOTEXT_DATE_LONG:
        value = "long";
        valueType = 11;
        break;
      case TOTEXT_NUMBER_INTEGER:
        value = "integer";
        valueType = 11;
        break;
      case TOTEXT_NUMBER_DECIMAL:
        value = "decimal";
        valueType = 11;
        break;
      case TOTEXT_NUMBER_PERCENT:
        value = "percent";
        valueType = 11;
        break;
      case TOTEXT_NUMBER_SCIENTIFIC:
        value = "scientific";
        valueType = 11;
        break;
      case TOTEXT_NUMBER_ENGINEER:
        value = "engineer";
        valueType = 11;
        break;
      // NULL stores a null value with the type 1024, the same type that undetected objects get;
      // getValueType can reject it when the context's null check is on.
      case NULL:
        value = null;
        valueType = 1024;
        break;
      // Codes not listed, including array and noConst, leave value null and valueType -1.
      default:
        break;
    }
    // Fills in the type for keywords whose branch set only a value, e.g. Navy gets valueType 6
    // with the value navyColor, and so does Saturday with 7.
    if( valueType == -1 && value != null ) {
      valueType = 6;
    }
  }

  /**
   * @see com.inet.report.formula.FormulaNode#getValueType(com.inet.report.formula.EvalContext)
   */
  @Override
  public int getValueType( EvalContext ctx ) throws ReportException {
    // Only Formula[] arrays are inspected here; a plain Object[] from the other constructor has
    // the same kind but returns its stored valueType below.
    if( kind == array && value instanceof Formula[] ) {
      // With no element to take a type from, an empty array reports 256, which matches the
      // "element type plus 256" rule for an element type of 0.
      if( ( (Formula[])value ).length == 0 ) { // empty array
        return 256;
      }
      // Only adjacent pairs are compared. A pair passes when the types are equal, differ by
      // exactly 128 in either direction, or either one is 1024. Example: element types 6, 6, 11
      // fail at i = 1, and the error names position 2 and expects 6. Types 6, 1024, 11 pass,
      // because each pair contains 1024.
      for( int i = 0; i < ( (Formula[])value ).length - 1; i++ ) {
        int vt1 = ( (Formula[])value )[i].getValueType( ctx );
        int vt2 = ( (Formula[])value )[i + 1].getValueType( ctx );
        if( vt1 != vt2 && vt1 - 128 != vt2 && vt1 != vt2 - 128
            && vt1 != 1024 && vt2 != 1024 ) {
          // The reported position i + 1 is the index of the second element of the failing pair,
          // and the expected type is the type of the first element.
          throw ctx.getErrorFactory().createTypeMismatch( i + 1, new int[] { vt1 }, vt2, getText(), this, FormulaErrors.Kind.array );
        }
      }
      // A valueType above 256 (only possible here when a caller passed it explicitly or detection
      // gave 1024) wins. Otherwise the first element's type is offset by 256; for example,
      // elements of type 6 give 262.
      if( valueType > 256 ) {
        return valueType;
      } else {
        return ( (Formula[])value )[0].getValueType( ctx ) + 256;
      }
    } else if( kind == NULL && ctx != null && ctx.isNullCheckEnabled() && ctx.getNullBehavior() == 1 ) {
      // null values are not allowed in this context
      throw FormulaException.create( ErrorCode.NoDefaultAvailable, getText(), FormulaTypeNames.getTypeName( valueType ) );
    }
    // The stored type is returned for non-array constants and for NULL when the context does not
    // forbid nulls; it can still be -1 for DefaultAttribute or an unknown keyword code.
    return valueType;
  }

  /**
   * @see com.inet.report.formula.FormulaNode#eval(com.inet.report.formula.EvalContext)
   */
  @Override
  public Object eval( EvalContext ctx ) throws ReportException {
    // Formula[] arrays are evaluated on every call into a new Object[], keeping null elements as
    // null. A plain Object[] is returned as the stored instance, not a copy.
    if( kind == array ) {
      Object[] array = (Object[])value;
      if( value instanceof Formula[] ) {
        Object[] result = new Object[array.length];
        for( int i = 0; i < result.length; i++ ) {
          if( ( (Formula[])value )[i] != null ) {
            result[i] = ( (Formula[])value )[i].eval( ctx );
          } else {
            result[i] = null;
          }
        }
        array = result;
      }
      return array;
    }
    // For keywords and directly given values this is the value fixed at construction, possibly
    // null.
    return value;
  }

  /**
   * @see com.inet.report.formula.FormulaNode#checkContext(com.inet.report.formula.EvalContext, int)
   */
  @Override
  public void checkContext( EvalContext c, int maxCount ) {/* nothing to check */ }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getEvaluateTime( EvalContext ctx ) throws ReportException {
    // An array's evaluate time is the largest one among its Formula elements; plain elements count
    // 0. For example, elements with times 1 and 3 give 3. Non-array constants and null arrays
    // always give 0.
    if( value != null && kind == array ) {
      int time = 0;
      int length = ( (Object[])value ).length;
      for( int i = 0; i < length; i++ ) {
        Object v = ( (Object[])value )[i];
        if( v instanceof Formula ) {
          int evalTime = ( (Formula)v ).getEvaluateTime( ctx );
          if( evalTime > time ) {
            time = evalTime;
          }
        }
      }
      return time;
    }
    return 0;
  }

  /**
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    // Arrays print as "[a,b]" using String.valueOf for each element, so strings appear without
    // quotes and null elements as "null". An array kind with a null value prints "[]".
    String s = "";
    if( kind == array ) {
      Object[] a = (Object[])value;
      s += "[";
      if( a != null ) {
        for( int i = 0; i < a.length; i++ ) {
          s += String.valueOf( a[i] );
          if( i != a.length - 1 ) {
            s += ",";
          }
        }
      }
      s += "]";
    } else {
      s += String.valueOf( value );
    }
    return s;
  }

  /**
   * @see com.inet.report.formula.FormulaNode#toSql(com.inet.report.formula.EvalContext, com.inet.report.Database, boolean,
   *      boolean)
   */
  @Override
  public String toSql( EvalContext ctx, Database db, boolean keepIdent, boolean pref )
      throws ReportException {
    // The check uses bits 0x100 and 0x80 of valueType. NULL has type 1024, which has neither bit,
    // so it renders as "null". A null value with type -1, such as DefaultAttribute, has both bits
    // and is rejected.
    if( value == null && ( (valueType & 0x100) != 0 || (valueType & 0x80) != 0 ) ) {
      throw FormulaErrors.createSqlConversionError();
    }
    // The stored value goes to the private overload with this node's inQuery flag; arrays are
    // rendered from their stored elements, not from evaluated results.
    return valueToSql( value, ctx, db, getInQuery() );
  }

  /**
   * Convert the value to SQL
   *
   * @param value - the value
   * @param ctx - the context
   * @param db - the db
   * @return the SQL of this value
   * @throws ReportException - if an error occurs
   */
  public static String valueToSql( Object value, final EvalContext ctx, final Database db ) throws ReportException {
    // Always converts with inQuery false; array elements that are not formulas also come back
    // through here, so nested strings never use the query form.
    return valueToSql( value, ctx, db, false );
  }

  private static String valueToSql( Object value, final EvalContext ctx, final Database db, final boolean inq )
          throws ReportException {
    // A null value becomes the SQL keyword null, not a quoted string.
    if( value == null ) {
      return "null";
    }
    if( value instanceof Formula ) {
      // Range and currency formulas render themselves. A nested ConstantFormula goes through its
      // own toSql, so it uses its own inQuery flag, not the flag passed here. Any other Formula
      // kind cannot be converted at this point.
      if( value instanceof FormulaRange || value instanceof FormulaCurrency ) {
        return ( (Formula)value ).toSql( ctx, db, false, false );
      }
      if( value instanceof ConstantFormula ) {
        return ( (ConstantFormula)value ).toSql( ctx, db, false, false );
      }
      throw FormulaErrors.createSqlConversionError();
    }
    if( value instanceof String ) {
      // Quoting and escaping are left to the Database implementation, which also receives the
      // inQuery flag.
      return db.convertStringToSQLSyntax( (String)value, inq );
    }
    // JDBC escape syntax is used for dates, times and timestamps.
    if( value instanceof java.sql.Date ) {
      // java.sql.Date.toString gives yyyy-mm-dd, and similarly Time and Timestamp give the formats
      // the JDBC escapes expect.
      return "{d '" + value + "'}";
    }
    if( value instanceof java.sql.Time ) {
      return "{t '" + value + "'}";
    }
    if( value instanceof java.sql.Timestamp ) {
      return "{ts '" + value + "'}";
    }
    // Must come after the three java.sql checks, because those types all extend java.util.Date.
    // Any other Date subclass is converted through its millisecond value into a timestamp escape.
    if( value instanceof java.util.Date ) { //final check if it is a java date
      return "{ts '" + new java.sql.Timestamp( ( (java.util.Date)value ).getTime() ) + "'}";
    }
    if( value instanceof Boolean ) {
      // Booleans become constant predicates, so they can be used directly as conditions.
      return ( (Boolean)value ).booleanValue() ? "(1=1)" : "(1=0)";
    }
    // Arrays render as a parenthesized comma list. Formula elements use their own toSql, while
    // other elements recurse; for example, {1, 2} gives "(1,2)".
    if( value instanceof Object[] ) { // if array
      String s = "(";
      for( int x = 0; x < ( (Object[])value ).length; x++ ) {
        if( x > 0 ) {
          s += ',';
        }
        Object obj = ( (Object[])value )[x];
        if( obj instanceof Formula ) {
          s += ( (Formula)obj ).toSql( ctx, db, false, false );
        } else {
          s += valueToSql( obj, ctx, db );
        }
      }
      return s + ')';
    }
    // Numbers and any other objects fall back to toString; for example, Integer 3 gives "3".
    return value.toString();
  }

  /**
   * @see com.inet.report.formula.Formula#optimize(com.inet.report.formula.EvalContext)
   */
  @Override
  public Formula optimize( EvalContext ctx ) throws ReportException {
    // Formula elements are replaced in place inside the stored array, which is the same array the
    // constructor received. The node itself is always returned, because a constant has nothing to
    // fold.
    if( this.value instanceof Object[] ) {
      Object[] objArray = (Object[])this.value;
      for( int i = 0; i < objArray.length; i++ ) {
        if( objArray[i] instanceof Formula ) {
          objArray[i] = ( (Formula)objArray[i] ).optimize( ctx );
        }
      }
    }
    return this;
  }

  /**
   * @see com.inet.report.formula.FormulaNode#setReferencing(com.inet.report.formula.EvalContext)
   */
  @Override
  public void setReferencing( EvalContext ctx ) throws ReportException {
    if( kind == array ) {
      // An array kind can carry a null value when the keyword constructor is called with the array
      // code.
      if( value == null ) {
        return;
      }
      // When kind is array, only the Formula elements are visited. Plain object elements are
      // skipped.
      Object[] array = (Object[])value;
      for( int i = 0; i < array.length; i++ ) {
        if( array[i] instanceof Formula ) {
          ( (Formula)array[i] ).setReferencing( ctx );
        }
      }
    }
  }

  /**
   * Sets whether string values are converted to SQL for use in a query.
   *
   * @param inquery the new state
   */
  public void setInQuery( boolean inquery ) {
    this.inQuery = inquery;
  }

  /**
   * Returns whether string values are converted to SQL for use in a query.
   *
   * @return the state
   */
  public boolean getInQuery() {
    return inQuery;
  }

  /**
   * Helper to check, if this value is an array.
   *
   * @return true if it is an array
   */
  public boolean isArray() {
    // True for both array constructors and for the keyword constructor called with the array code,
    // even though the value is null in that last case.
    return kind == array;
  }

  @Override
  public FormulaReference[] getReferences() {
    // References come only from array values, gathered by collectReferences over the whole array.
    // null rather than an empty array is returned when none are found and for all non-array
    // constants.
    if( value instanceof Object[] ) {
      List<FormulaReference> refList = new ArrayList<>();
      collectReferences( (Object[])value, refList );
      if( refList.size() > 0 ) {
        return refList.toArray( new FormulaReference[refList.size()] );
      }
    }
    return null;
  }
}
