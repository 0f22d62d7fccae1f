/*
 * Maintains the formula language's symbol tables. One part is a two-way map between lowercase
 * identifiers and integer symbols. The other is a table of typed signatures for each function
 * symbol, which the parser uses to work out the result type of a call. The static block fills both
 * through addEntry and addSignature, so it relies on the map and table fields declared above it
 * being initialised first, in source order. getFunctionReturnType takes a symbol and the argument
 * nodes, asks each node for its type code, and returns the return type of the first registered
 * signature that accepts those codes, using matchParamType for the wildcard, range and array
 * codes. addUserDefinedFunction hands out free symbols from 1600 to 1999, getCCReturnType turns a
 * Java class into the same type codes, and main runs a self check over every stored signature; all
 * of this state is static and shared by every caller.
 */
package com.inet.report.formula.parser;

import com.inet.report.BaseUtils;
import com.inet.report.FormulaRange;
import com.inet.report.ReportException;
import com.inet.report.formula.ConstantNode;
import com.inet.report.formula.EvalContext;
import com.inet.report.formula.FormulaNode;
import com.inet.report.formula.FormulaParserException;
import com.inet.report.formula.TextRange;

import java.lang.reflect.Method;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Mapping of the formula identifiers to symbols and the signatures of the functions.
 * <p>
 * Syntax for signature:
 * <p>
 * [return type],[parameter types]
 */
public class SignaturesAndMapping {

  /**
   * Identifier string to boxed symbol. Several identifiers may share one symbol as aliases; for
   * example "length" and "len" both map to 1070. A later addEntry for the same identifier replaces
   * its earlier symbol. The map is a raw HashMap, so lookups cast the stored value back to
   * Integer.
   */
  private static HashMap identifierToSymbol = new HashMap();

  /**
   * Reverse map from boxed symbol to identifier. Each symbol key holds a single value, so the
   * alias registered last wins. After "currentdate" and then "today" are both added with 1100,
   * getIdentifierForSymbol(1100) yields "today". addUserDefinedFunction scans the keys of this map
   * to find symbols that are still unused.
   */
  private static HashMap symbolToIdentifier = new HashMap();

  /**
   * Starting index of signatureTable
   */
  private static int signatureBase = 1000;

  /**
   * Number of slots by which addSignature enlarges signatureTable, at either end. Lengths are kept
   * at multiples of this, so registering symbols one after another does not copy the whole array
   * on every call.
   */
  private static int signatureGrowth = 100;

  /**
   * Indexed by symbol minus signatureBase. Each slot is null or holds the signatures for that
   * symbol in the order they were registered. Each signature is an int array whose element 0 is
   * the return type code and whose later elements are the parameter type codes, so {6, 11} means
   * one string parameter and a number result. With the registrations below, the largest symbol
   * that gets a signature is 1520, so the table ends with 600 slots covering symbols 1000 to 1599.
   */
  private static int[][][] signatureTable = new int[0][][];

  /**
   * Error results of addUserDefinedFunction, all negative so they cannot be mistaken for a granted
   * symbol, which is at least 1600. The three cases are: no free symbol is left between 1600 and
   * 1999; the name already belongs to a symbol below 1600; or the name already belongs to a symbol
   * of 2000 or above.
   */
  public static final int ERROR_OUT_OF_LIMIT = -1;

  public static final int ERROR_DUPLICATE_FUNCTION = -2;

  public static final int ERROR_DUPLICATE_CONSTANT = -3;

  /**
   * Parameter types: 6 number, 7 currency, 8 boolean, 9 date, 10 time, 11 string, 15 datetime
   */
  public static final int PARAM_TYPE_ALL = 990;

  /**
   * As a parameter code, PARAM_TYPE_ALL (990) accepts any actual type below 128, that is a plain
   * value that is neither a range nor an array. PARAM_TYPE_ALL_ALL (993) accepts any actual type
   * at all, including the range band 128 to 255 and array codes of 256 and up. Both report the
   * actual type back, so getFunctionReturnType can adopt it. For example, isnull is registered as
   * {8, 993}, so it takes one argument of any type and returns boolean 8.
   */
  public static final int PARAM_TYPE_ALL_ALL = 993;

  /**
   * Used here only as a return type: for iif, previous, next and symbol 1506.
   * getFunctionReturnType does not count it among the wildcard return codes, so it hands 999 back
   * unchanged and leaves it to its caller to decide what the value's real type is.
   */
  public static final int TYPE_LIKE_ALL = 999;

  /**
   * function definitions
   */
  public static final String ABS = "abs";

  /**
   * The identifier constants are the lowercase words the formula language uses. A word receives a
   * symbol only when the static block passes it to addEntry. Lookups go through a HashMap and are
   * therefore case sensitive, so every identifier stored there is lowercase.
   */
  public static final String ASC = "asc";

  public static final String ASCW = "ascw";

  public static final String ATN = "atn";

  public static final String BTT = "bytetotext";

  public static final String CBOOL = "cbool";

  public static final String CCUR = "ccur";

  public static final String CDATE = "cdate";

  public static final String CDATETIME = "cdatetime";

  public static final String CDBL = "cdbl";

  public static final String CHR = "chr";

  public static final String CHRW = "chrw";

  public static final String CONTENTLOCALE = "contentlocale";

  public static final String COS = "cos";

  public static final String CSTR = "cstr";

  public static final String CTIME = "ctime";

  public static final String CURRENTDATE = "currentdate";

  public static final String TODAY = "today";

  public static final String CURRENTTIME = "currenttime";

  public static final String CURRENTDATETIME = "currentdatetime";

  public static final String CURRENTDRILLDOWNLEVEL = "currentdrilldownlevel";

  public static final String CURRENTDRILLDOWNLEVEL2 = "drilldowngrouplevel";

  public static final String DATADATE = "datadate";

  public static final String DATATIME = "datatime";

  public static final String DATATIMEZONE = "datatimezone";

  /**
   * The String field Date shares its simple name with the imported java.sql.Date. Date.class in
   * getCCReturnType still names the class, because a class literal always takes a type name. A
   * bare Date used as an expression in this class means this String. The field Time and
   * java.sql.Time relate to each other in the same way.
   */
  public static final String Date = "date";

  public static final String DateAdd = "dateadd";

  public static final String DateDiff = "datediff";

  public static final String DatePart = "datepart";

  public static final String DateSerial = "dateserial";

  public static final String DateTime = "datetime";

  public static final String DateValue = "datevalue";

  public static final String DateTimeValue = "datetimevalue";

  public static final String DTTD = "datetimetodate";

  public static final String DTTT = "datetimetotime";

  public static final String YMD = "yearmonthday";

  public static final String DMY = "daymonthyear";

  public static final String MDY = "monthdayyear";

  public static final String DTTS = "datetimetoseconds";

  public static final String DateTimeWithTimeZoneOffset = "datetimewithtimezoneoffset";

  public static final String TimeWithTimeZoneOffset = "timewithtimezoneoffset";

  public static final String DateTo2000 = "dateto2000";

  public static final String DTTo2000 = "datetimeto2000";

  public static final String DTSTD = "dtstodate";

  public static final String DTSTDT = "dtstodatetime";

  public static final String DTSTS = "dtstoseconds";

  public static final String DTSTTF = "dtstotimefield";

  public static final String DTSTTS = "dtstotimestring";

  public static final String DTSTo2000 = "dtsto2000";

  public static final String Day = "day";

  public static final String DayOfWeek = "dayofweek";

  public static final String Exp = "exp";

  public static final String ExStr = "extractstring";

  public static final String FAuthor = "fileauthor";

  public static final String FCD = "filecreationdate";

  public static final String FileFormat = "fileformat";

  public static final String Fix = "fix";

  public static final String FNa = "filename";

  public static final String frAccRecTurno = "fraccrecturnover";

  public static final String frCashFlVsTD = "frcashflowvstotaldebt";

  public static final String frCurrentRatio = "frcurrentratio";

  public static final String frDebtEquityR = "frdebtequityratio";

  public static final String frDividendY = "frdividendyield";

  public static final String frEarningsPCS = "frearningspercommonshare";

  public static final String frEquityVsTA = "frequityvstotalassets";

  public static final String frGrossProfitM = "frgrossprofitmargin";

  public static final String frInterestCov = "frinterestcoverage";

  public static final String frInventoryTur = "frinventoryturnover";

  public static final String frNetProfitM = "frnetprofitmargin";

  public static final String frOperatingPM = "froperatingprofitmargin";

  public static final String frPriceER = "frpriceearningsratio";

  public static final String frQuickRatio = "frquickratio";

  public static final String frReturnOnCE = "frreturnoncommonequity";

  public static final String frReturnOnEqu = "frreturnonequity";

  public static final String frReturnOnICap = "frreturnoninvestedcapital";

  public static final String frReturnOnNFA = "frreturnonnetfixedassets";

  public static final String frReturnOnTA = "frreturnontotalassets";

  public static final String GroupN = "groupnumber";

  public static final String GroupS = "groupselection";

  public static final String Hour = "hour";

  public static final String InRGH = "inrepeatedgroupheader";

  public static final String InStr = "instr";

  public static final String InStrRev = "instrrev";

  public static final String Int = "int";

  public static final String IsNull = "isnull";

  public static final String IsNumeric = "isnumeric";

  public static final String IsDate = "isdate";

  public static final String IsDateTime = "isdatetime";

  public static final String IsTime = "istime";

  public static final String LCase = "lcase";

  public static final String Left = "left";

  public static final String Length = "length";

  public static final String Len = "len";

  public static final String Log = "log";

  public static final String LooksLike = "lookslike";

  public static final String LowerCase = "lowercase";

  public static final String LTrim = "ltrim";

  public static final String MATCHES = "matches";

  public static final String Mid = "mid";

  public static final String Minute = "minute";

  public static final String ModD = "modificationdate";

  public static final String ModT = "modificationtime";

  public static final String Month = "month";

  public static final String MonthName = "monthname";

  public static final String Next = "next";

  public static final String Nexti0 = "nextisnull";

  public static final String NextV = "nextvalue";

  public static final String Now = "now";

  public static final String NumericText = "numerictext";

  public static final String OnFiR = "onfirstrecord";

  public static final String OnLaR = "onlastrecord";

  public static final String AFTER_LAST_DETAIL = "afterlastdetail";

  public static final String PageN = "pagenumber";

  public static final String actualPageNumber = "actualpagenumber";

  public static final String PageNofM = "pagenofm";

  public static final String Picture = "picture";

  public static final String Prev = "previous";

  public static final String Previ0 = "previousisnull";

  public static final String PrevV = "previousvalue";

  public static final String PrintDate = "printdate";

  public static final String PrintTime = "printtime";

  public static final String PrintTimeZone = "printtimezone";

  public static final String ProperCase = "propercase";

  public static final String RecN = "recordnumber";

  public static final String RecCount = "recordcount";

  public static final String RecS = "recordselection";

  public static final String Remaind = "remainder";

  public static final String Replace = "replace";

  public static final String ReplicateString = "replicatestring";

  public static final String ReportC = "reportcomments";

  public static final String ReportT = "reporttitle";

  public static final String Right = "right";

  public static final String Rnd = "rnd";

  public static final String Round = "round";

  public static final String RTrim = "rtrim";

  public static final String Second = "second";

  public static final String SELECTIONLOCALE = "selectionlocale";

  public static final String Sgn = "sgn";

  public static final String Sin = "sin";

  public static final String Soundex = "soundex";

  public static final String Space = "space";

  public static final String Split = "split";

  public static final String Sqr = "sqr";

  public static final String StrCmp = "strcmp";

  public static final String StrReverse = "strreverse";

  public static final String Tan = "tan";

  public static final String TextFromFile = "textfromfile";

  public static final String Time = "time";

  public static final String Timer = "timer";

  public static final String TimeSerial = "timeserial";

  public static final String TimeValue = "timevalue";

  public static final String ToNumber = "tonumber";

  public static final String TotPC = "totalpagecount";

  public static final String ToText = "totext";

  public static final String ToWords = "towords";

  public static final String Trim = "trim";

  public static final String TrimLeft = "trimleft";

  public static final String TrimRight = "trimright";

  public static final String Truncate = "truncate";

  public static final String UCase = "ucase";

  public static final String UpperCase = "uppercase";

  public static final String UserName = "username";

  public static final String Val = "val";

  public static final String WeekDay = "weekday";

  public static final String WeekdayName = "weekdayname";

  public static final String Year = "year";

  public static final String BytesFromFile = "bytesfromfile";

  public static final String Translate = "translate";

  public static final String Escape = "escape";

  public static final String LBound = "lbound";

  public static final String IsArray = "isarray";

  public static final String Debug = "debug";

  public static final String IndexOf = "indexof";

  public static final String ServerName = "servername";

  public static final String Unescape = "unescape";

  public static final String DefaultCurrencySymbol = "defaultcurrencysymbol";

  public static final String ToDate = "todate";

  public static final String ToDateTime = "todatetime";

  public static final String ToTime = "totime";

  public static final String UnixTimeStampToDateTime = "unixtimestamptodatetime";

  /**
   * date range definitions
   */
  public static final String Aged0To30Days = "aged0to30days";

  public static final String Aged31To60Days = "aged31to60days";

  public static final String Aged61To90Days = "aged61to90days";

  public static final String AllDatesFTD = "alldatesfromtoday";

  public static final String AllDatesFTM = "alldatesfromtomorrow";

  public static final String AllDatesTTD = "alldatestotoday";

  public static final String AllDatesTY = "alldatestoyesterday";

  public static final String Cal1stQtr = "calendar1stqtr";

  public static final String Cal2ndQtr = "calendar2ndqtr";

  public static final String Cal3rdQtr = "calendar3rdqtr";

  public static final String Cal4thQtr = "calendar4thqtr";

  public static final String Cal1stHalf = "calendar1sthalf";

  public static final String Cal2ndHalf = "calendar2ndhalf";

  public static final String Last7Days = "last7days";

  public static final String LastFullWeek = "lastfullweek";

  public static final String Last4WeeksToSun = "last4weekstosun";

  public static final String LastFullMonth = "lastfullmonth";

  public static final String LastYearMTD = "lastyearmtd";

  public static final String LastYearYTD = "lastyearytd";

  public static final String MonthToDate = "monthtodate";

  public static final String Next30Days = "next30days";

  public static final String Next31To60Days = "next31to60days";

  public static final String Next61To90Days = "next61to90days";

  public static final String Next91To365Days = "next91to365days";

  public static final String Over90Days = "over90days";

  public static final String WeekTDateFSun = "weektodatefromsun";

  public static final String YearToDate = "yeartodate";

  /**
   * summary definitions
   */
  public static final String Sum = "sum";

  public static final String Average = "average";

  public static final String Variance = "variance";

  public static final String StdDev = "stddev";

  public static final String Max = "maximum";

  public static final String Min = "minimum";

  public static final String Count = "count";

  public static final String PopVar = "populationvariance";

  public static final String PopStdDev = "populationstddev";

  public static final String DisCo = "distinctcount";

  public static final String Median = "median";

  public static final String NthLarg = "nthlargest";

  public static final String NthSma = "nthsmallest";

  public static final String NthMF = "nthmostfrequent";

  public static final String Mode = "mode";

  public static final String PercentOfSum = "percentofsum";

  public static final String PercentOfAver = "percentofaverage";

  public static final String PercentOfCount = "percentofcount";

  public static final String PercentOfDCount = "percentofdistinctcount";

  public static final String PercentOfMax = "percentofmaximum";

  public static final String PercentOfMin = "percentofminimum";

  public static final String WAverage = "weightedaverage";

  public static final String Covariance = "covariance";

  public static final String Correlation = "correlation";

  public static final String PthPercentile = "pthpercentile";

  /**
   * array definitions
   */
  public static final String UBound = "ubound";

  public static final String Join = "join";

  public static final String Filt = "filter";

  /**
   * iif definitions
   */
  public static final String IIF = "iif";

  public static final String Choose = "choose";

  public static final String Swi = "switch";

  /**
   * Predefined symbols
   */
  public static final String CR_PI = "crpi";

  public static final String PI = "pi";

  public static final String CR_USE_SYSTEM = "crusesystem";

  // format constants
  public static final String USE_SYSTEM = "usesystem";

  // Day of the week
  public static final String SUNDAY = "sunday";

  public static final String MONDAY = "monday";

  public static final String TUESDAY = "tuesday";

  public static final String WEDNESDAY = "wednesday";

  public static final String THURSDAY = "thursday";

  public static final String FRIDAY = "friday";

  public static final String SATURDAY = "saturday";

  // first day of the week
  public static final String FIRST_JAN1 = "firstjan1";

  public static final String FIRST_FOUR_DAYS = "firstfourdays";

  public static final String FIRST_FULL_WEEK = "firstfullweek";

  public static final String CR_SUNDAY = "crsunday";

  public static final String CR_MONDAY = "crmonday";

  public static final String CR_TUESDAY = "crtuesday";

  public static final String CR_WEDNESDAY = "crwednesday";

  public static final String CR_THURSDAY = "crthursday";

  public static final String CR_FRIDAY = "crfriday";

  public static final String CR_SATURDAY = "crsaturday";

  public static final String CR_FIRST_JAN1 = "crfirstjan1";

  public static final String CR_FIRST_FOUR_DAYS = "crfirstfourdays";

  public static final String CR_FIRST_FULL_WEEK = "crfirstfullweek";

  // Predefinded formats
  public static final String crWindowsLong = "crwindowslong";

  public static final String crWindowsShort = "crwindowsshort";

  public static final String crCustom = "crcustom";

  public static final String crGregorianCal = "crgregoriancalendar";

  public static final String crGregorEngCal = "crgregorianenglishcalendar";

  public static final String crJapaneseCal = "crjapanesecalendar";

  public static final String crYearMonthDay = "cryearmonthday";

  public static final String crDayMonthYear = "crdaymonthyear";

  public static final String crMonthDayYear = "crmonthdayyear";

  public static final String crNumericMonth = "crnumericmonth";

  public static final String crLeadZeroMonth = "crleadingzeromonth";

  public static final String crShortMonth = "crshortmonth";

  public static final String crLongMonth = "crlongmonth";

  public static final String crNoMonth = "crnomonth";

  public static final String crNumericDay = "crnumericday";

  public static final String crLeadingZeroDay = "crleadingzeroday";

  public static final String crNoDay = "crnoday";

  public static final String crShortYear = "crshortyear";

  public static final String crLongYear = "crlongyear";

  public static final String crNoYear = "crnoyear";

  public static final String crShortEra = "crshortera";

  public static final String crLongEra = "crlongera";

  public static final String crNoEra = "crnoera";

  public static final String crShortDayOfWeek = "crshortdayofweek";

  public static final String crLongDayOfWeek = "crlongdayofweek";

  public static final String crNoDayOfWeek = "crnodayofweek";

  public static final String crDOfWNotEnclos = "crdayofweeknotenclosed";

  public static final String crDOfWInParenth = "crdayofweekinparentheses";

  public static final String crDOfWInFWParent = "crdayofweekinfwparentheses";

  public static final String crDOfWInSquBra = "crdayofweekinsquarebrackets";

  public static final String crDOfWInFWSquBra = "crdayofweekinfwsquarebrackets";

  public static final String crLeadingDayOfW = "crleadingdayofweek";

  public static final String crTrailingDayOfW = "crtrailingdayofweek";

  public static final String crTwelveHour = "crtwelvehour";

  public static final String crTwentyFourHour = "crtwentyfourhour";

  public static final String crAMPMBefore = "crampmbefore";

  public static final String crAMPMAfter = "crampmafter";

  public static final String crNoHour = "crnohour";

  public static final String crNumericHour = "crnumerichour";

  public static final String crLeadingZeroH = "crleadingzerohour";

  public static final String crNoMinute = "crnominute";

  public static final String crNumericMinute = "crnumericminute";

  public static final String crLeadingZeroMin = "crleadingzerominute";

  public static final String crNoSecond = "crnosecond";

  public static final String crNumericSecond = "crnumericsecond";

  public static final String crLeadingZeroSec = "crleadingzerosecond";

  public static final String crDateThenTime = "crdatethentime";

  public static final String crTimeThenDate = "crtimethendate";

  public static final String crDateOnly = "crdateonly";

  public static final String crTimeOnly = "crtimeonly";

  public static final String dateThenTime = "datethentime";

  public static final String timeThenDate = "timethendate";

  public static final String dateOnly = "dateonly";

  public static final String timeOnly = "timeonly";

  public static final String crTrueOrFalse = "crtrueorfalse";

  public static final String crTOrF = "crtorf";

  public static final String crYesOrNo = "cryesorno";

  public static final String crYOrN = "cryorn";

  public static final String crOneOrZero = "croneorzero";

  // short versions for text format functions
  public static final String trueOrFalse = "trueorfalse";

  public static final String tOrF = "torf";

  public static final String yesOrNo = "yesorno";

  public static final String yOrN = "yorn";

  public static final String oneOrZero = "oneorzero";

  // short versions for predefined text functions
  public static final String WindowsLong = "windowslong";

  public static final String WindowsShort = "windowsshort";

  public static final String Custom = "custom";

  public static final String GregorianCal = "gregoriancalendar";

  public static final String GregorEngCal = "gregorianenglishcalendar";

  public static final String JapaneseCal = "japanesecalendar";

  public static final String YearMonthDay = "yearmonthday";

  public static final String DayMonthYear = "daymonthyear";

  public static final String MonthDayYear = "monthdayyear";

  public static final String NumericMonth = "numericmonth";

  public static final String LeadZeroMonth = "leadingzeromonth";

  public static final String ShortMonth = "shortmonth";

  public static final String LongMonth = "longmonth";

  public static final String NoMonth = "nomonth";

  public static final String NumericDay = "numericday";

  public static final String LeadingZeroDay = "leadingzeroday";

  public static final String NoDay = "noday";

  public static final String ShortYear = "shortyear";

  public static final String LongYear = "longyear";

  public static final String NoYear = "noyear";

  public static final String ShortEra = "shortera";

  public static final String LongEra = "longera";

  public static final String NoEra = "noera";

  public static final String ShortDayOfWeek = "shortdayofweek";

  public static final String LongDayOfWeek = "longdayofweek";

  public static final String NoDayOfWeek = "nodayofweek";

  public static final String DOfWNotEnclos = "dayofweeknotenclosed";

  public static final String DOfWInParenth = "dayofweekinparentheses";

  public static final String DOfWInFWParent = "dayofweekinfwparentheses";

  public static final String DOfWInSquBra = "dayofweekinsquarebrackets";

  public static final String DOfWInFWSquBra = "dayofweekinfwsquarebrackets";

  public static final String LeadingDayOfW = "leadingdayofweek";

  public static final String TrailingDayOfW = "trailingdayofweek";

  public static final String TwelveHour = "twelvehour";

  public static final String TwentyFourHour = "twentyfourhour";

  public static final String AMPMBefore = "ampmbefore";

  public static final String AMPMAfter = "ampmafter";

  public static final String NoHour = "nohour";

  public static final String NumericHour = "numerichour";

  public static final String LeadingZeroH = "leadingzerohour";

  public static final String NoMinute = "nominute";

  public static final String NumericMinute = "numericminute";

  public static final String LeadingZeroMin = "leadingzerominute";

  public static final String NoSecond = "nosecond";

  public static final String NumericSecond = "numericsecond";

  public static final String LeadingZeroSec = "leadingzerosecond";

  /**
   * context references
   */
  public static final String CurrentFieldValue = "currentfieldvalue";

  public static final String DefaultAttribute = "defaultattribute";

  public static final String GridRowColumnValue = "gridrowcolumnvalue";

  /**
   * colors
   */
  public static final String CR_BLACK = "crblack";

  public static final String CR_MAROON = "crmaroon";

  public static final String CR_GREEN = "crgreen";

  public static final String CR_OLIVE = "crolive";

  public static final String CR_NAVY = "crnavy";

  public static final String CR_PURPLE = "crpurple";

  public static final String CR_TEAL = "crteal";

  public static final String CR_GRAY = "crgray";

  public static final String CR_SILVER = "crsilver";

  public static final String CR_RED = "crred";

  public static final String CR_LIME = "crlime";

  public static final String CR_YELLOW = "cryellow";

  public static final String CR_BLUE = "crblue";

  public static final String CR_FUCHSIA = "crfuchsia";

  public static final String CR_AQUA = "craqua";

  public static final String CR_WHITE = "crwhite";

  public static final String CR_NO_COLOR = "crnocolor";

  public static final String COL = "color";

  public static final String RGB = "rgb";

  public static final String RGBA = "rgba";

  /**
   * colors
   */
  public static final String BLACK = "black";

  public static final String MAROON = "maroon";

  public static final String GREEN = "green";

  public static final String OLIVE = "olive";

  public static final String NAVY = "navy";

  public static final String PURPLE = "purple";

  public static final String TEAL = "teal";

  public static final String GRAY = "gray";

  public static final String SILVER = "silver";

  public static final String RED = "red";

  public static final String LIME = "lime";

  public static final String YELLOW = "yellow";

  public static final String BLUE = "blue";

  public static final String FUCHSIA = "fuchsia";

  public static final String AQUA = "aqua";

  public static final String WHITE = "white";

  public static final String NO_COLOR = "nocolor";

  /**
   * Sort order
   */
  public static final String sortAscending = "ascending";

  public static final String sortDescending = "descending";

  public static final String sortOriginal = "original";

  public static final String sortCrAscending = "crascendingorder";

  public static final String sortCrDescending = "crdescendingorder";

  public static final String sortCrOriginal = "croriginalorder";

  /**
   * Line style
   */
  public static final String CR_NOLINE = "crnoline";

  public static final String CR_SINGLELINE = "crsingleline";

  public static final String CR_DOUBLELINE = "crdoubleline";

  public static final String CR_DASHEDLINE = "crdashedline";

  public static final String CR_DOTTEDLINE = "crdottedline";

  public static final String NOLINE = "noline";

  public static final String SINGLELINE = "singleline";

  public static final String DOUBLELINE = "doubleline";

  public static final String DASHEDLINE = "dashedline";

  public static final String DOTTEDLINE = "dottedline";

  /**
   * Font style
   */
  public static final String CR_REGULAR = "crregular";

  public static final String CR_BOLD = "crbold";

  public static final String CR_ITALIC = "critalic";

  public static final String CR_BOLD_ITALIC = "crbolditalic";

  public static final String REGULAR = "regular";

  public static final String BOLD = "bold";

  public static final String ITALIC = "italic";

  public static final String BOLD_ITALIC = "bolditalic";

  /**
   * Horizontal alignment
   */
  public static final String crDefaultHorAligned = "crdefaulthoraligned";

  public static final String crLeftAligned = "crleftaligned";

  public static final String crCenteredHorizontally = "crcenteredhorizontally";

  public static final String crRightAligned = "crrightaligned";

  public static final String crJustified = "crjustified";

  public static final String DefaultHorAligned = "defaulthoraligned";

  public static final String LeftAligned = "leftaligned";

  public static final String CenteredHorizontally = "centeredhorizontally";

  public static final String RightAligned = "rightaligned";

  public static final String Justified = "justified";

  /**
   * Vertical alignment
   */
  public static final String TOP = "top";

  public static final String CENTER_VERTICALLY = "centeredvertically";

  public static final String BOTTOM = "bottom";

  /**
   * Text interpretation
   */
  public static final String CR_UNINTERPRETED_TEXT = "cruninterpretedtext";

  public static final String CR_RTF_TEXT = "crrtftext";

  public static final String CR_HTML_TEXT = "crhtmltext";

  public static final String CR_ADVANCED_HTML_TEXT = "cradvancedhtmltext";

  public static final String UNINTERPRETED_TEXT = "uninterpretedtext";

  public static final String RTF_TEXT = "rtftext";

  public static final String HTML_TEXT = "htmltext";

  public static final String ADVANCED_HTML_TEXT = "advancedhtmltext";

  /**
   * Currency format
   */
  public static final String crNoCurrencySymbol = "crnocurrencysymbol";

  public static final String crFixedCurrencySymbol = "crfixedcurrencysymbol";

  public static final String crFloatCurrencySymbol = "crfloatingcurrencysymbol";

  public static final String crLeadCurrInsideNeg = "crleadingcurrencyinsidenegative";

  public static final String crLeadCurrOutsideNeg = "crleadingcurrencyoutsidenegative";

  public static final String crTrailCurrInsideNeg = "crtrailingcurrencyinsidenegative";

  public static final String crTrailCurrOutsideNeg = "crtrailingcurrencyoutsidenegative";

  public static final String crNoNegativeSign = "crnonegativesign";

  public static final String crLeadingMinus = "crleadingminus";

  public static final String crTrailingMinus = "crtrailingminus";

  public static final String crBracketedNegatives = "crbracketednegatives";

  /**
   * Text rotation
   */
  public static final String CR_ROTATE_0 = "crrotate0";

  public static final String CR_ROTATE_90 = "crrotate90";

  public static final String CR_ROTATE_180 = "crrotate180";

  public static final String CR_ROTATE_270 = "crrotate270";

  public static final String ROTATE_0 = "rotate0";

  public static final String ROTATE_90 = "rotate90";

  public static final String ROTATE_180 = "rotate180";

  public static final String ROTATE_270 = "rotate270";

  /**
   * Glyph styles
   */
  public static final String CR_GLYPH_DEFAULT = "crglyphdefault";

  public static final String CR_GLYPH_RIGHT = "crglyphright";

  public static final String CR_GLYPH_LEFT = "crglyphleft";

  public static final String CR_GLYPH_DOWN = "crglyphdown";

  public static final String CR_GLYPH_UP = "crglyphup";

  public static final String GLYPH_DEFAULT = "glyphdefault";

  public static final String GLYPH_RIGHT = "glyphright";

  public static final String GLYPH_LEFT = "glyphleft";

  public static final String GLYPH_DOWN = "glyphdown";

  public static final String GLYPH_UP = "glyphup";

  // short versions for currency format
  public static final String NoCurrencySymbol = "nocurrencysymbol";

  public static final String FixedCurrencySymbol = "fixedcurrencysymbol";

  public static final String FloatCurrencySymbol = "floatingcurrencysymbol";

  public static final String LeadCurrInsideNeg = "leadingcurrencyinsidenegative";

  public static final String LeadCurrOutsideNeg = "leadingcurrencyoutsidenegative";

  public static final String TrailCurrInsideNeg = "trailingcurrencyinsidenegative";

  public static final String TrailCurrOutsideNeg = "trailingcurrencyoutsidenegative";

  public static final String NoNegativeSign = "nonegativesign";

  public static final String LeadingMinus = "leadingminus";

  public static final String TrailingMinus = "trailingminus";

  public static final String BracketedNegatives = "bracketednegatives";

  /**
  * array
  */
  public static final String Array = "array";

  /**
  * variables
  */
  public static final String GroupName = "groupname";

  public static final String StoreNumberVar = "storenumbervar";

  public static final String StoreCurrencyVar = "storecurrencyvar";

  public static final String StoreBooleanVar = "storebooleanvar";

  public static final String StoreDateVar = "storedatevar";

  public static final String StoreStringVar = "storestringvar";

  public static final String FetchNumberVar = "fetchnumbervar";

  public static final String FetchCurrencyVar = "fetchcurrencyvar";

  public static final String FetchBooleanVar = "fetchbooleanvar";

  public static final String FetchDateVar = "fetchdatevar";

  public static final String FetchStringVar = "fetchstringvar";

  public static final String MakeArray = "makearray";

  public static final String Redim = "redim";

  /**
  *   financial functions
  */
  public static final String DDB = "ddb";

  public static final String FV = "fv";

  public static final String Pmt = "pmt";

  public static final String PPmt = "ppmt";

  public static final String IPmt = "ipmt";

  public static final String PV = "pv";

  public static final String NPV = "npv";

  public static final String NPer = "nper";

  public static final String MIRR = "mirr";

  public static final String IRR = "irr";

  public static final String Rate = "rate";

  public static final String SLN = "sln";

  public static final String SYD = "syd";

  /**
   * evaluation time
   */
  public static final String EvaluateAfter = "evaluateafter";

  public static final String BeforeReadingRecords = "beforereadingrecords";

  public static final String WhileReadingRecords = "whilereadingrecords";

  public static final String WhilePrintingRecords = "whileprintingrecords";

  /**
   * short versions for time/date format
   */
  public static final String nullLiteral = "null";

  public static final String useSystemLongTime = "longtimeformat";

  public static final String useSystemMediumTime = "mediumtimeformat";

  public static final String useSystemShortTime = "shorttimeformat";

  public static final String useSystemLongDate = "longdateformat";

  public static final String useSystemMediumDate = "mediumdateformat";

  public static final String useSystemShortDate = "shortdateformat";

  public static final String useCustomFormat = "usecustomformat";

  public static final String integerNumberFormat = "integernumberformat";

  public static final String fractionalNumberFormat = "fractionalnumberformat";

  public static final String percentNumberFormat = "percentnumberformat";

  public static final String currencyNumberFormat = "currencynumberformat";

  /**
   * number to text formats
   */
  public static final String toTextDateShort = "systemshort";

  public static final String toTextDateMedium = "systemmedium";

  public static final String toTextDateLong = "systemlong";

  public static final String toTextNumberInteger = "integerformat";

  public static final String toTextNumberDecimal = "decimalformat";

  public static final String toTextNumberPercent = "percentformat";

  public static final String toTextNumberScientific = "scientificformat";

  public static final String toTextNumberEngineer = "engineerformat";

  /**
   * Maps a lowercase group condition phrase, with spaces kept, to its numeric code. The two sets
   * of phrases reuse the same numbers: "any change" and "daily" both give 0. A code on its own
   * therefore does not tell which phrase produced it. The map is public and mutable and is filled
   * once in the static block.
   */
  public static final HashMap GROUP_CONDITION = new HashMap();

  /**
   * Add the symbols, the group conditions and the signatures for the functions
   */
  static {

    // Each addEntry call stores both directions of the mapping. Call order matters wherever
    // identifiers share a symbol, because the reverse map keeps the identifier added last.
    // addUserDefinedFunction treats symbols below 1600 as functions and symbols of 2000 and above
    // as constants. No symbol registered in this block lies between 1600 and 1999, so that whole
    // band stays free for user functions.
    addEntry(SignaturesAndMapping.ABS, 1000);
    addEntry(SignaturesAndMapping.Aged0To30Days, 1151);
    addEntry(SignaturesAndMapping.Aged31To60Days, 1152);
    addEntry(SignaturesAndMapping.Aged61To90Days, 1153);
    addEntry(SignaturesAndMapping.AllDatesFTD, 1149);
    addEntry(SignaturesAndMapping.AllDatesFTM, 1150);
    addEntry(SignaturesAndMapping.AllDatesTTD, 1147);
    addEntry(SignaturesAndMapping.AllDatesTY, 1148);
    addEntry(SignaturesAndMapping.ASC, 1091);
    addEntry(SignaturesAndMapping.ASCW, 1097);
    addEntry(SignaturesAndMapping.ATN, 1009);
    addEntry(SignaturesAndMapping.BTT, 1275);
    addEntry(SignaturesAndMapping.BytesFromFile, 1332);
    addEntry(SignaturesAndMapping.CBOOL, 1190);
    addEntry(SignaturesAndMapping.CCUR, 1192);
    addEntry(SignaturesAndMapping.CDATE, 1103);
    addEntry(SignaturesAndMapping.CDBL, 1078);
    addEntry(SignaturesAndMapping.CDATETIME, 1105);
    addEntry(SignaturesAndMapping.CSTR, 1079);
    addEntry(SignaturesAndMapping.CTIME, 1104);
    addEntry(SignaturesAndMapping.Cal1stQtr, 1159);
    addEntry(SignaturesAndMapping.Cal2ndQtr, 1160);
    addEntry(SignaturesAndMapping.Cal3rdQtr, 1161);
    addEntry(SignaturesAndMapping.Cal4thQtr, 1162);
    addEntry(SignaturesAndMapping.Cal1stHalf, 1163);
    addEntry(SignaturesAndMapping.Cal2ndHalf, 1164);
    addEntry(SignaturesAndMapping.CHR, 1090);
    addEntry(SignaturesAndMapping.CHRW, 1096);
    addEntry(SignaturesAndMapping.COS, 1007);
    addEntry(SignaturesAndMapping.CURRENTDATE, 1100);
    addEntry(SignaturesAndMapping.TODAY, 1100); // alias for CURRENTDATE
    addEntry(SignaturesAndMapping.CURRENTTIME, 1101);
    addEntry(SignaturesAndMapping.CURRENTDATETIME, 1102);
    addEntry(SignaturesAndMapping.CURRENTDRILLDOWNLEVEL, 1510);
    addEntry(SignaturesAndMapping.CURRENTDRILLDOWNLEVEL2, 1510); // alias for CURRENTDRILLDOWNLEVEL
    addEntry(SignaturesAndMapping.DATATIME, 1245);
    addEntry(SignaturesAndMapping.DATADATE, 1244);
    // cdate, date, dateserial and datevalue all map to 1103, so they share every signature
    // registered for 1103. Those signatures accept a string, a number, a datetime or a date, plus
    // a three-number year, month and day form. The reverse map for 1103 ends at "datevalue", the
    // last of the four added.
    addEntry(SignaturesAndMapping.Date, 1103);
    addEntry(SignaturesAndMapping.DateAdd, 1124);
    addEntry(SignaturesAndMapping.DateDiff, 1125);
    addEntry(SignaturesAndMapping.DatePart, 1126);
    addEntry(SignaturesAndMapping.DateSerial, 1103);
    addEntry(SignaturesAndMapping.DateTime, 1105);
    addEntry(SignaturesAndMapping.DateValue, 1103);
    addEntry(SignaturesAndMapping.DateTimeValue, 1108);
    addEntry(SignaturesAndMapping.DateTimeValue, 1105);
    addEntry(SignaturesAndMapping.DateTimeWithTimeZoneOffset, 1360);
    addEntry(SignaturesAndMapping.TimeWithTimeZoneOffset, 1361);
    addEntry(SignaturesAndMapping.Day, 1116);
    addEntry(SignaturesAndMapping.DayOfWeek, 1117);
    addEntry(SignaturesAndMapping.DateTo2000, 1260);
    addEntry(SignaturesAndMapping.Debug, 1334);
    addEntry(SignaturesAndMapping.DTTS, 1304);
    addEntry(SignaturesAndMapping.DTSTD, 1266);
    addEntry(SignaturesAndMapping.DTSTDT, 1300);
    addEntry(SignaturesAndMapping.DTSTS, 1268);
    addEntry(SignaturesAndMapping.DTSTTF, 1301);
    addEntry(SignaturesAndMapping.DTSTTS, 1267);
    addEntry(SignaturesAndMapping.DTSTo2000, 1261);
    addEntry(SignaturesAndMapping.DTTo2000, 1299);
    addEntry(SignaturesAndMapping.DTTD, 1302);
    addEntry(SignaturesAndMapping.DTTT, 1303);
    addEntry(SignaturesAndMapping.Escape, 1338);
    addEntry(SignaturesAndMapping.YMD, 2210);
    addEntry(SignaturesAndMapping.DMY, 2211);
    addEntry(SignaturesAndMapping.MDY, 2212);
    addEntry(SignaturesAndMapping.Exp, 1012);
    addEntry(SignaturesAndMapping.ExStr, 1272);
    addEntry(SignaturesAndMapping.FAuthor, 1249);
    addEntry(SignaturesAndMapping.FCD, 1250);
    addEntry(SignaturesAndMapping.FileFormat, 1251);
    addEntry(SignaturesAndMapping.Fix, 1004);
    addEntry(SignaturesAndMapping.FNa, 1248);
    addEntry(SignaturesAndMapping.GroupN, 1229);
    addEntry(SignaturesAndMapping.frAccRecTurno, 1291);
    addEntry(SignaturesAndMapping.frCashFlVsTD, 1284);
    addEntry(SignaturesAndMapping.frCurrentRatio, 1276);
    addEntry(SignaturesAndMapping.frDebtEquityR, 1278);
    addEntry(SignaturesAndMapping.frDividendY, 1294);
    addEntry(SignaturesAndMapping.frEarningsPCS, 1290);
    addEntry(SignaturesAndMapping.frEquityVsTA, 1279);
    addEntry(SignaturesAndMapping.frGrossProfitM, 1281);
    addEntry(SignaturesAndMapping.frInterestCov, 1283);
    addEntry(SignaturesAndMapping.frInventoryTur, 1292);
    addEntry(SignaturesAndMapping.frNetProfitM, 1280);
    addEntry(SignaturesAndMapping.frOperatingPM, 1282);
    addEntry(SignaturesAndMapping.frPriceER, 1293);
    addEntry(SignaturesAndMapping.frQuickRatio, 1277);
    addEntry(SignaturesAndMapping.frReturnOnCE, 1289);
    addEntry(SignaturesAndMapping.frReturnOnEqu, 1285);
    addEntry(SignaturesAndMapping.frReturnOnICap, 1288);
    addEntry(SignaturesAndMapping.frReturnOnNFA, 1286);
    addEntry(SignaturesAndMapping.frReturnOnTA, 1287);
    addEntry(SignaturesAndMapping.GroupS, 1231);
    addEntry(SignaturesAndMapping.Hour, 1118);
    addEntry(SignaturesAndMapping.IndexOf, 1335);
    addEntry(SignaturesAndMapping.InRGH, 1232);
    addEntry(SignaturesAndMapping.InStr, 1083);
    addEntry(SignaturesAndMapping.InStrRev, 1084);
    addEntry(SignaturesAndMapping.Int, 1002);
    addEntry(SignaturesAndMapping.IsArray, 1340);
    addEntry(SignaturesAndMapping.IsDate, 1111);
    addEntry(SignaturesAndMapping.IsDateTime, 1113);
    addEntry(SignaturesAndMapping.IsNull, 1222);
    addEntry(SignaturesAndMapping.IsNumeric, 1077);
    addEntry(SignaturesAndMapping.IsTime, 1112);
    addEntry(SignaturesAndMapping.Last7Days, 1143);
    addEntry(SignaturesAndMapping.LastFullWeek, 1145);
    addEntry(SignaturesAndMapping.Last4WeeksToSun, 1144);
    addEntry(SignaturesAndMapping.LastFullMonth, 1146);
    addEntry(SignaturesAndMapping.LastYearMTD, 1165);
    addEntry(SignaturesAndMapping.LastYearYTD, 1166);
    addEntry(SignaturesAndMapping.LBound, 1339);
    addEntry(SignaturesAndMapping.Left, 1087);
    addEntry(SignaturesAndMapping.Length, 1070);
    // length and len share 1070, whose signatures are {6, 11} and {6, 14}. Each takes one
    // argument, which must be a string (11) or the byte array code 14 that getCCReturnType gives
    // for byte[], and returns a number.
    addEntry(SignaturesAndMapping.Len, 1070);
    addEntry(SignaturesAndMapping.Log, 1013);
    addEntry(SignaturesAndMapping.LooksLike, 1297);
    addEntry(SignaturesAndMapping.LowerCase, 1075);
    addEntry(SignaturesAndMapping.LCase, 1075);
    addEntry(SignaturesAndMapping.LTrim, 1072);
    addEntry(SignaturesAndMapping.MATCHES, 1520);
    addEntry(SignaturesAndMapping.Mid, 1086);
    addEntry(SignaturesAndMapping.Minute, 1119);
    addEntry(SignaturesAndMapping.ModD, 1242);
    addEntry(SignaturesAndMapping.ModT, 1243);
    addEntry(SignaturesAndMapping.Month, 1115);
    addEntry(SignaturesAndMapping.MonthName, 1121);
    addEntry(SignaturesAndMapping.MonthToDate, 1141);
    addEntry(SignaturesAndMapping.Next, 1221);
    // next and nextvalue share 1221, and previous and previousvalue share 1220. Both symbols are
    // registered as {999, 993}: any single argument, with a result of 999 that
    // getFunctionReturnType passes back unchanged.
    addEntry(SignaturesAndMapping.NextV, 1221);
    addEntry(SignaturesAndMapping.Nexti0, 1224);
    addEntry(SignaturesAndMapping.Next30Days, 1155);
    addEntry(SignaturesAndMapping.Next31To60Days, 1156);
    addEntry(SignaturesAndMapping.Next61To90Days, 1157);
    addEntry(SignaturesAndMapping.Next91To365Days, 1158);
    addEntry(SignaturesAndMapping.Now, 1295);
    addEntry(SignaturesAndMapping.NumericText, 1077);
    addEntry(SignaturesAndMapping.OnFiR, 1233);
    addEntry(SignaturesAndMapping.OnLaR, 1234);
    addEntry(SignaturesAndMapping.AFTER_LAST_DETAIL, 1236);
    addEntry(SignaturesAndMapping.Over90Days, 1154);
    addEntry(SignaturesAndMapping.PageN, 1225);
    addEntry(SignaturesAndMapping.actualPageNumber, 1514);
    addEntry(SignaturesAndMapping.PageNofM, 1227);
    addEntry(SignaturesAndMapping.Picture, 1296);
    addEntry(SignaturesAndMapping.Prev, 1220);
    addEntry(SignaturesAndMapping.PrevV, 1220);
    addEntry(SignaturesAndMapping.Previ0, 1223);
    addEntry(SignaturesAndMapping.PrintDate, 1240);
    addEntry(SignaturesAndMapping.PrintTime, 1241);
    addEntry(SignaturesAndMapping.ProperCase, 1098);
    addEntry(SignaturesAndMapping.RecN, 1228);
    addEntry(SignaturesAndMapping.RecCount, 1235);
    addEntry(SignaturesAndMapping.RecS, 1230);
    addEntry(SignaturesAndMapping.Remaind, 1005);
    addEntry(SignaturesAndMapping.Replace, 1093);
    addEntry(SignaturesAndMapping.ReplicateString, 1081);
    addEntry(SignaturesAndMapping.ReportC, 1247);
    addEntry(SignaturesAndMapping.ReportT, 1246);
    addEntry(SignaturesAndMapping.Right, 1088);
    addEntry(SignaturesAndMapping.Rnd, 1014);
    addEntry(SignaturesAndMapping.Round, 1003);
    addEntry(SignaturesAndMapping.RTrim, 1073);
    addEntry(SignaturesAndMapping.Second, 1120);
    addEntry(SignaturesAndMapping.Sgn, 1001);
    addEntry(SignaturesAndMapping.Sin, 1006);
    addEntry(SignaturesAndMapping.Soundex, 1298);
    addEntry(SignaturesAndMapping.Space, 1082);
    addEntry(SignaturesAndMapping.Split, 1095);
    addEntry(SignaturesAndMapping.Sqr, 1011);
    addEntry(SignaturesAndMapping.ServerName, 1336);
    addEntry(SignaturesAndMapping.StrCmp, 1085);
    addEntry(SignaturesAndMapping.StrReverse, 1076);
    addEntry(SignaturesAndMapping.Tan, 1008);
    addEntry(SignaturesAndMapping.TextFromFile, 1252);
    addEntry(SignaturesAndMapping.Time, 1104);
    addEntry(SignaturesAndMapping.TimeValue, 1104);
    addEntry(SignaturesAndMapping.Timer, 1123);
    addEntry(SignaturesAndMapping.TimeSerial, 1110);
    addEntry(SignaturesAndMapping.ToDate, 1362);
    addEntry(SignaturesAndMapping.ToDateTime, 1364);
    addEntry(SignaturesAndMapping.ToNumber, 1078);
    addEntry(SignaturesAndMapping.TotPC, 1226);
    addEntry(SignaturesAndMapping.ToText, 1079);
    addEntry(SignaturesAndMapping.ToTime, 1363);
    addEntry(SignaturesAndMapping.ToWords, 1080);
    addEntry(SignaturesAndMapping.Translate, 1333);
    addEntry(SignaturesAndMapping.Trim, 1071);
    addEntry(SignaturesAndMapping.TrimLeft, 1072);
    addEntry(SignaturesAndMapping.TrimRight, 1073);
    // truncate and fix share 1004. It is registered with number and currency forms for one
    // argument and the number-number and currency-number forms for two arguments, so the currency
    // form keeps a currency result of 7.
    addEntry(SignaturesAndMapping.Truncate, 1004);
    addEntry(SignaturesAndMapping.UnixTimeStampToDateTime, 1515);
    addEntry(SignaturesAndMapping.Unescape, 1337);
    addEntry(SignaturesAndMapping.UpperCase, 1074);
    addEntry(SignaturesAndMapping.UCase, 1074);
    addEntry(SignaturesAndMapping.UserName, 1253);
    addEntry(SignaturesAndMapping.Val, 1089);
    addEntry(SignaturesAndMapping.WeekDay, 1117);
    addEntry(SignaturesAndMapping.WeekdayName, 1122);
    addEntry(SignaturesAndMapping.WeekTDateFSun, 1140);
    addEntry(SignaturesAndMapping.Year, 1114);
    addEntry(SignaturesAndMapping.YearToDate, 1142);
    addEntry(SignaturesAndMapping.DefaultCurrencySymbol, 1509);

    addEntry(SignaturesAndMapping.Sum, 1020);
    addEntry(SignaturesAndMapping.Average, 1021);
    addEntry(SignaturesAndMapping.Variance, 1024);
    addEntry(SignaturesAndMapping.StdDev, 1022);
    addEntry(SignaturesAndMapping.Max, 1026);
    addEntry(SignaturesAndMapping.Min, 1027);
    addEntry(SignaturesAndMapping.Count, 1028);
    addEntry(SignaturesAndMapping.PopVar, 1025);
    addEntry(SignaturesAndMapping.PopStdDev, 1023);
    addEntry(SignaturesAndMapping.DisCo, 1029);
    addEntry(SignaturesAndMapping.Median, 1033);
    addEntry(SignaturesAndMapping.NthLarg, 1035);
    addEntry(SignaturesAndMapping.NthSma, 1036);
    addEntry(SignaturesAndMapping.Mode, 1037);
    addEntry(SignaturesAndMapping.NthMF, 1038);

    addEntry(SignaturesAndMapping.PercentOfSum, 1039);
    addEntry(SignaturesAndMapping.PercentOfAver, 1040);
    addEntry(SignaturesAndMapping.PercentOfCount, 1043);
    addEntry(SignaturesAndMapping.PercentOfDCount, 1044);
    addEntry(SignaturesAndMapping.PercentOfMax, 1041);
    addEntry(SignaturesAndMapping.PercentOfMin, 1042);

    addEntry(SignaturesAndMapping.WAverage, 1032);
    addEntry(SignaturesAndMapping.Covariance, 1031);
    addEntry(SignaturesAndMapping.Correlation, 1030);
    addEntry(SignaturesAndMapping.PthPercentile, 1034);

    addEntry(SignaturesAndMapping.UBound, 1171);
    addEntry(SignaturesAndMapping.Join, 1094);
    addEntry(SignaturesAndMapping.Filt, 1092);

    addEntry(SignaturesAndMapping.IIF, 1201);
    addEntry(SignaturesAndMapping.Choose, 1200);
    addEntry(SignaturesAndMapping.Swi, 1202);

    addEntry(SignaturesAndMapping.DDB, 1050);
    addEntry(SignaturesAndMapping.FV, 1051);
    addEntry(SignaturesAndMapping.Pmt, 1057);
    addEntry(SignaturesAndMapping.PPmt, 1058);
    addEntry(SignaturesAndMapping.IPmt, 1052);
    addEntry(SignaturesAndMapping.PV, 1059);
    addEntry(SignaturesAndMapping.NPV, 1056);
    addEntry(SignaturesAndMapping.NPer, 1055);
    addEntry(SignaturesAndMapping.MIRR, 1054);
    addEntry(SignaturesAndMapping.IRR, 1053);
    addEntry(SignaturesAndMapping.Rate, 1060);
    addEntry(SignaturesAndMapping.SLN, 1061);
    addEntry(SignaturesAndMapping.SYD, 1062);

    addEntry(SignaturesAndMapping.StoreNumberVar, 1305);
    addEntry(SignaturesAndMapping.StoreCurrencyVar, 1308);
    addEntry(SignaturesAndMapping.StoreBooleanVar, 1309);
    addEntry(SignaturesAndMapping.StoreDateVar, 1307);
    addEntry(SignaturesAndMapping.StoreStringVar, 1306);

    addEntry(SignaturesAndMapping.FetchNumberVar, 1310);
    addEntry(SignaturesAndMapping.FetchCurrencyVar, 1313);
    addEntry(SignaturesAndMapping.FetchBooleanVar, 1314);
    addEntry(SignaturesAndMapping.FetchDateVar, 1312);
    addEntry(SignaturesAndMapping.FetchStringVar, 1311);
    addEntry(SignaturesAndMapping.GroupName, 1331);

    // The cr-prefixed and plain spellings of each constant from here on are registered with the
    // same symbol, so either spelling parses to the same value. For example, crpi and pi both
    // become 2010, and crred and red both become 2126.
    addEntry(SignaturesAndMapping.CR_PI, 2010);
    addEntry(SignaturesAndMapping.PI, 2010);
    addEntry(SignaturesAndMapping.CR_USE_SYSTEM, 2011);
    addEntry(SignaturesAndMapping.USE_SYSTEM, 2011);

    addEntry(SignaturesAndMapping.CR_SUNDAY, 2020);
    addEntry(SignaturesAndMapping.CR_MONDAY, 2021);
    addEntry(SignaturesAndMapping.CR_TUESDAY, 2022);
    addEntry(SignaturesAndMapping.CR_WEDNESDAY, 2023);
    addEntry(SignaturesAndMapping.CR_THURSDAY, 2024);
    addEntry(SignaturesAndMapping.CR_FRIDAY, 2025);
    addEntry(SignaturesAndMapping.CR_SATURDAY, 2026);

    addEntry(SignaturesAndMapping.SUNDAY, 2020);
    addEntry(SignaturesAndMapping.MONDAY, 2021);
    addEntry(SignaturesAndMapping.TUESDAY, 2022);
    addEntry(SignaturesAndMapping.WEDNESDAY, 2023);
    addEntry(SignaturesAndMapping.THURSDAY, 2024);
    addEntry(SignaturesAndMapping.FRIDAY, 2025);
    addEntry(SignaturesAndMapping.SATURDAY, 2026);

    // The first-week constants reuse 2020 to 2022, the symbols already given to sunday, monday and
    // tuesday. These identifiers and the day names therefore parse to equal symbols. The reverse
    // map for 2020 to 2022 ends at "firstjan1", "firstfourdays" and "firstfullweek", the last ones
    // added.
    addEntry(SignaturesAndMapping.CR_FIRST_JAN1, 2020);
    addEntry(SignaturesAndMapping.CR_FIRST_FOUR_DAYS, 2021);
    addEntry(SignaturesAndMapping.CR_FIRST_FULL_WEEK, 2022);

    addEntry(SignaturesAndMapping.FIRST_JAN1, 2020);
    addEntry(SignaturesAndMapping.FIRST_FOUR_DAYS, 2021);
    addEntry(SignaturesAndMapping.FIRST_FULL_WEEK, 2022);

    addEntry(SignaturesAndMapping.crWindowsLong, 2040);
    addEntry(SignaturesAndMapping.crWindowsShort, 2041);
    addEntry(SignaturesAndMapping.crCustom, 2042);
    addEntry(SignaturesAndMapping.crGregorianCal, 2043);
    addEntry(SignaturesAndMapping.crGregorEngCal, 2044);
    addEntry(SignaturesAndMapping.crJapaneseCal, 2045);
    addEntry(SignaturesAndMapping.crYearMonthDay, 2046);
    addEntry(SignaturesAndMapping.crDayMonthYear, 2047);
    addEntry(SignaturesAndMapping.crMonthDayYear, 2048);
    addEntry(SignaturesAndMapping.crNumericMonth, 2049);
    addEntry(SignaturesAndMapping.crLeadZeroMonth, 2050);
    addEntry(SignaturesAndMapping.crShortMonth, 2051);
    addEntry(SignaturesAndMapping.crLongMonth, 2052);
    addEntry(SignaturesAndMapping.crNoMonth, 2053);
    addEntry(SignaturesAndMapping.crNumericDay, 2054);
    addEntry(SignaturesAndMapping.crLeadingZeroDay, 2055);
    addEntry(SignaturesAndMapping.crNoDay, 2056);
    addEntry(SignaturesAndMapping.crShortYear, 2057);
    addEntry(SignaturesAndMapping.crLongYear, 2058);
    addEntry(SignaturesAndMapping.crNoYear, 2059);
    addEntry(SignaturesAndMapping.crShortEra, 2060);
    addEntry(SignaturesAndMapping.crLongEra, 2061);
    addEntry(SignaturesAndMapping.crNoEra, 2062);
    addEntry(SignaturesAndMapping.crShortDayOfWeek, 2063);
    addEntry(SignaturesAndMapping.crLongDayOfWeek, 2064);
    addEntry(SignaturesAndMapping.crNoDayOfWeek, 2065);
    addEntry(SignaturesAndMapping.crDOfWNotEnclos, 2066);
    addEntry(SignaturesAndMapping.crDOfWInParenth, 2067);
    addEntry(SignaturesAndMapping.crDOfWInFWParent, 2068);
    addEntry(SignaturesAndMapping.crDOfWInSquBra, 2069);
    addEntry(SignaturesAndMapping.crDOfWInFWSquBra, 2070);
    addEntry(SignaturesAndMapping.crLeadingDayOfW, 2071);
    addEntry(SignaturesAndMapping.crTrailingDayOfW, 2072);
    addEntry(SignaturesAndMapping.crTwelveHour, 2073);
    addEntry(SignaturesAndMapping.crTwentyFourHour, 2074);
    addEntry(SignaturesAndMapping.crAMPMBefore, 2075);
    addEntry(SignaturesAndMapping.crAMPMAfter, 2076);
    addEntry(SignaturesAndMapping.crNoHour, 2077);
    addEntry(SignaturesAndMapping.crNumericHour, 2078);
    addEntry(SignaturesAndMapping.crLeadingZeroH, 2079);
    addEntry(SignaturesAndMapping.crNoMinute, 2080);
    addEntry(SignaturesAndMapping.crNumericMinute, 2081);
    addEntry(SignaturesAndMapping.crLeadingZeroMin, 2082);
    addEntry(SignaturesAndMapping.crNoSecond, 2083);
    addEntry(SignaturesAndMapping.crNumericSecond, 2084);
    addEntry(SignaturesAndMapping.crLeadingZeroSec, 2085);
    addEntry(SignaturesAndMapping.crDateThenTime, 2086);
    addEntry(SignaturesAndMapping.crTimeThenDate, 2087);
    addEntry(SignaturesAndMapping.crDateOnly, 2088);
    addEntry(SignaturesAndMapping.crTimeOnly, 2089);

    addEntry(SignaturesAndMapping.dateThenTime, 2086);
    addEntry(SignaturesAndMapping.timeThenDate, 2087);
    addEntry(SignaturesAndMapping.dateOnly, 2088);
    addEntry(SignaturesAndMapping.timeOnly, 2089);

    addEntry(SignaturesAndMapping.trueOrFalse, 2092);
    addEntry(SignaturesAndMapping.tOrF, 2093);
    addEntry(SignaturesAndMapping.yesOrNo, 2094);
    addEntry(SignaturesAndMapping.yOrN, 2095);
    addEntry(SignaturesAndMapping.oneOrZero, 2096);

    addEntry(SignaturesAndMapping.crTrueOrFalse, 2092);
    addEntry(SignaturesAndMapping.crTOrF, 2093);
    addEntry(SignaturesAndMapping.crYesOrNo, 2094);
    addEntry(SignaturesAndMapping.crYOrN, 2095);
    addEntry(SignaturesAndMapping.crOneOrZero, 2096);

    addEntry(SignaturesAndMapping.WindowsLong, 2040);
    addEntry(SignaturesAndMapping.WindowsShort, 2041);
    addEntry(SignaturesAndMapping.Custom, 2042);
    addEntry(SignaturesAndMapping.GregorianCal, 2043);
    addEntry(SignaturesAndMapping.GregorEngCal, 2044);
    addEntry(SignaturesAndMapping.JapaneseCal, 2045);
    addEntry(SignaturesAndMapping.YearMonthDay, 2046);
    addEntry(SignaturesAndMapping.DayMonthYear, 2047);
    addEntry(SignaturesAndMapping.MonthDayYear, 2048);
    addEntry(SignaturesAndMapping.NumericMonth, 2049);
    addEntry(SignaturesAndMapping.LeadZeroMonth, 2050);
    addEntry(SignaturesAndMapping.ShortMonth, 2051);
    addEntry(SignaturesAndMapping.LongMonth, 2052);
    addEntry(SignaturesAndMapping.NoMonth, 2053);
    addEntry(SignaturesAndMapping.NumericDay, 2054);
    addEntry(SignaturesAndMapping.LeadingZeroDay, 2055);
    addEntry(SignaturesAndMapping.NoDay, 2056);
    addEntry(SignaturesAndMapping.ShortYear, 2057);
    addEntry(SignaturesAndMapping.LongYear, 2058);
    addEntry(SignaturesAndMapping.NoYear, 2059);
    addEntry(SignaturesAndMapping.ShortEra, 2060);
    addEntry(SignaturesAndMapping.LongEra, 2061);
    addEntry(SignaturesAndMapping.NoEra, 2062);
    addEntry(SignaturesAndMapping.ShortDayOfWeek, 2063);
    addEntry(SignaturesAndMapping.LongDayOfWeek, 2064);
    addEntry(SignaturesAndMapping.NoDayOfWeek, 2065);
    addEntry(SignaturesAndMapping.DOfWNotEnclos, 2066);
    addEntry(SignaturesAndMapping.DOfWInParenth, 2067);
    addEntry(SignaturesAndMapping.DOfWInFWParent, 2068);
    addEntry(SignaturesAndMapping.DOfWInSquBra, 2069);
    addEntry(SignaturesAndMapping.DOfWInFWSquBra, 2070);
    addEntry(SignaturesAndMapping.LeadingDayOfW, 2071);
    addEntry(SignaturesAndMapping.TrailingDayOfW, 2072);
    addEntry(SignaturesAndMapping.TwelveHour, 2073);
    addEntry(SignaturesAndMapping.TwentyFourHour, 2074);
    addEntry(SignaturesAndMapping.AMPMBefore, 2075);
    addEntry(SignaturesAndMapping.AMPMAfter, 2076);
    addEntry(SignaturesAndMapping.NoHour, 2077);
    addEntry(SignaturesAndMapping.NumericHour, 2078);
    addEntry(SignaturesAndMapping.LeadingZeroH, 2079);
    addEntry(SignaturesAndMapping.NoMinute, 2080);
    addEntry(SignaturesAndMapping.NumericMinute, 2081);
    addEntry(SignaturesAndMapping.LeadingZeroMin, 2082);
    addEntry(SignaturesAndMapping.NoSecond, 2083);
    addEntry(SignaturesAndMapping.NumericSecond, 2084);
    addEntry(SignaturesAndMapping.LeadingZeroSec, 2085);

    // color and rgb share 1330. Its only signature, registered further down, is {6, 6, 6, 6}:
    // three numbers in and a number out.
    addEntry(SignaturesAndMapping.COL, 1330);
    addEntry(SignaturesAndMapping.RGB, 1330);
    addEntry(SignaturesAndMapping.RGBA, 1370);
    addEntry(SignaturesAndMapping.BLACK, 2117);
    addEntry(SignaturesAndMapping.MAROON, 2118);
    addEntry(SignaturesAndMapping.GREEN, 2119);
    addEntry(SignaturesAndMapping.OLIVE, 2120);
    addEntry(SignaturesAndMapping.NAVY, 2121);
    addEntry(SignaturesAndMapping.PURPLE, 2122);
    addEntry(SignaturesAndMapping.TEAL, 2123);
    addEntry(SignaturesAndMapping.GRAY, 2124);
    addEntry(SignaturesAndMapping.SILVER, 2125);
    addEntry(SignaturesAndMapping.RED, 2126);
    addEntry(SignaturesAndMapping.LIME, 2127);
    addEntry(SignaturesAndMapping.YELLOW, 2128);
    addEntry(SignaturesAndMapping.BLUE, 2129);
    addEntry(SignaturesAndMapping.FUCHSIA, 2130);
    addEntry(SignaturesAndMapping.AQUA, 2131);
    addEntry(SignaturesAndMapping.WHITE, 2132);
    addEntry(SignaturesAndMapping.NO_COLOR, 2133);

    addEntry(SignaturesAndMapping.sortAscending, 2201);
    addEntry(SignaturesAndMapping.sortDescending, 2202);
    addEntry(SignaturesAndMapping.sortOriginal, 2203);

    addEntry(SignaturesAndMapping.sortCrAscending, 2201);
    addEntry(SignaturesAndMapping.sortCrDescending, 2202);
    addEntry(SignaturesAndMapping.sortCrOriginal, 2203);

    addEntry(SignaturesAndMapping.CR_BLACK, 2117);
    addEntry(SignaturesAndMapping.CR_MAROON, 2118);
    addEntry(SignaturesAndMapping.CR_GREEN, 2119);
    addEntry(SignaturesAndMapping.CR_OLIVE, 2120);
    addEntry(SignaturesAndMapping.CR_NAVY, 2121);
    addEntry(SignaturesAndMapping.CR_PURPLE, 2122);
    addEntry(SignaturesAndMapping.CR_TEAL, 2123);
    addEntry(SignaturesAndMapping.CR_GRAY, 2124);
    addEntry(SignaturesAndMapping.CR_SILVER, 2125);
    addEntry(SignaturesAndMapping.CR_RED, 2126);
    addEntry(SignaturesAndMapping.CR_LIME, 2127);
    addEntry(SignaturesAndMapping.CR_YELLOW, 2128);
    addEntry(SignaturesAndMapping.CR_BLUE, 2129);
    addEntry(SignaturesAndMapping.CR_FUCHSIA, 2130);
    addEntry(SignaturesAndMapping.CR_AQUA, 2131);
    addEntry(SignaturesAndMapping.CR_WHITE, 2132);
    addEntry(SignaturesAndMapping.CR_NO_COLOR, 2133);
    addEntry(SignaturesAndMapping.CR_REGULAR, 2160);
    addEntry(SignaturesAndMapping.CR_BOLD, 2161);
    addEntry(SignaturesAndMapping.CR_ITALIC, 2162);
    addEntry(SignaturesAndMapping.CR_BOLD_ITALIC, 2163);
    addEntry(SignaturesAndMapping.REGULAR, 2160);
    addEntry(SignaturesAndMapping.BOLD, 2161);
    addEntry(SignaturesAndMapping.ITALIC, 2162);
    addEntry(SignaturesAndMapping.BOLD_ITALIC, 2163);
    addEntry(SignaturesAndMapping.CR_NOLINE, 2150);
    addEntry(SignaturesAndMapping.CR_SINGLELINE, 2151);
    addEntry(SignaturesAndMapping.CR_DOUBLELINE, 2152);
    addEntry(SignaturesAndMapping.CR_DASHEDLINE, 2153);
    addEntry(SignaturesAndMapping.CR_DOTTEDLINE, 2154);
    addEntry(SignaturesAndMapping.NOLINE, 2150);
    addEntry(SignaturesAndMapping.SINGLELINE, 2151);
    addEntry(SignaturesAndMapping.DOUBLELINE, 2152);
    addEntry(SignaturesAndMapping.DASHEDLINE, 2153);
    addEntry(SignaturesAndMapping.DOTTEDLINE, 2154);
    addEntry(SignaturesAndMapping.DefaultHorAligned, 2170);
    addEntry(SignaturesAndMapping.LeftAligned, 2171);
    addEntry(SignaturesAndMapping.CenteredHorizontally, 2172);
    addEntry(SignaturesAndMapping.RightAligned, 2173);
    addEntry(SignaturesAndMapping.Justified, 2174);
    addEntry(SignaturesAndMapping.crDefaultHorAligned, 2170);
    addEntry(SignaturesAndMapping.crLeftAligned, 2171);
    addEntry(SignaturesAndMapping.crCenteredHorizontally, 2172);
    addEntry(SignaturesAndMapping.crRightAligned, 2173);
    addEntry(SignaturesAndMapping.crJustified, 2174);
    addEntry(SignaturesAndMapping.TOP, 2175);
    addEntry(SignaturesAndMapping.CENTER_VERTICALLY, 2176);
    addEntry(SignaturesAndMapping.BOTTOM, 2177);
    addEntry(SignaturesAndMapping.CR_UNINTERPRETED_TEXT, 2180);
    addEntry(SignaturesAndMapping.CR_RTF_TEXT, 2181);
    addEntry(SignaturesAndMapping.CR_HTML_TEXT, 2182);
    addEntry(SignaturesAndMapping.CR_ADVANCED_HTML_TEXT, 2183);
    addEntry(SignaturesAndMapping.UNINTERPRETED_TEXT, 2180);
    addEntry(SignaturesAndMapping.RTF_TEXT, 2181);
    addEntry(SignaturesAndMapping.HTML_TEXT, 2182);
    addEntry(SignaturesAndMapping.ADVANCED_HTML_TEXT, 2183);
    addEntry(SignaturesAndMapping.crNoCurrencySymbol, 2190);
    addEntry(SignaturesAndMapping.crFixedCurrencySymbol, 2191);
    addEntry(SignaturesAndMapping.crFloatCurrencySymbol, 2192);
    addEntry(SignaturesAndMapping.crLeadCurrInsideNeg, 2193);
    addEntry(SignaturesAndMapping.crLeadCurrOutsideNeg, 2194);
    addEntry(SignaturesAndMapping.crTrailCurrInsideNeg, 2195);
    addEntry(SignaturesAndMapping.crTrailCurrOutsideNeg, 2196);
    addEntry(SignaturesAndMapping.crNoNegativeSign, 2197);
    addEntry(SignaturesAndMapping.crLeadingMinus, 2198);
    addEntry(SignaturesAndMapping.crTrailingMinus, 2199);
    addEntry(SignaturesAndMapping.crBracketedNegatives, 2200);
    addEntry(SignaturesAndMapping.CR_ROTATE_0, 2213);
    addEntry(SignaturesAndMapping.CR_ROTATE_90, 2214);
    addEntry(SignaturesAndMapping.CR_ROTATE_180, 2215);
    addEntry(SignaturesAndMapping.CR_ROTATE_270, 2216);
    addEntry(SignaturesAndMapping.ROTATE_0, 2213);
    addEntry(SignaturesAndMapping.ROTATE_90, 2214);
    addEntry(SignaturesAndMapping.ROTATE_180, 2215);
    addEntry(SignaturesAndMapping.ROTATE_270, 2216);
    addEntry(SignaturesAndMapping.CR_GLYPH_DEFAULT, 2217);
    addEntry(SignaturesAndMapping.CR_GLYPH_RIGHT, 2219);
    addEntry(SignaturesAndMapping.CR_GLYPH_LEFT, 2218);
    addEntry(SignaturesAndMapping.CR_GLYPH_DOWN, 2220);
    addEntry(SignaturesAndMapping.CR_GLYPH_UP, 2221);
    addEntry(SignaturesAndMapping.GLYPH_DEFAULT, 2217);
    addEntry(SignaturesAndMapping.GLYPH_RIGHT, 2219);
    addEntry(SignaturesAndMapping.GLYPH_LEFT, 2218);
    addEntry(SignaturesAndMapping.GLYPH_DOWN, 2220);
    addEntry(SignaturesAndMapping.GLYPH_UP, 2221);
    addEntry(SignaturesAndMapping.NoCurrencySymbol, 2190);
    addEntry(SignaturesAndMapping.FixedCurrencySymbol, 2191);
    addEntry(SignaturesAndMapping.FloatCurrencySymbol, 2192);
    addEntry(SignaturesAndMapping.LeadCurrInsideNeg, 2193);
    addEntry(SignaturesAndMapping.LeadCurrOutsideNeg, 2194);
    addEntry(SignaturesAndMapping.TrailCurrInsideNeg, 2195);
    addEntry(SignaturesAndMapping.TrailCurrOutsideNeg, 2196);
    addEntry(SignaturesAndMapping.NoNegativeSign, 2197);
    addEntry(SignaturesAndMapping.LeadingMinus, 2198);
    addEntry(SignaturesAndMapping.TrailingMinus, 2199);
    addEntry(SignaturesAndMapping.BracketedNegatives, 2200);

    // The literal null is itself a named symbol. At 2400 it is the highest symbol registered in
    // this block, which is the value getMappingEnd returns unless later entries go higher.
    addEntry(SignaturesAndMapping.nullLiteral, 2400);

    // These function names are written as string literals rather than constants. Their signatures
    // appear further down: 1500 is {8, 993}, 1501 is {11, 11}, 1502 is {8, 11, 993}, 1503 is {0}
    // and 1504 is {6}.
    addEntry("inetlog", 1500);
    addEntry("inetgetproperty", 1501);
    addEntry("inetsetproperty", 1502);
    addEntry("inetstop", 1503);
    addEntry("inetpagecount", 1504);
    addEntry(SignaturesAndMapping.CurrentFieldValue, 1507);
    addEntry(SignaturesAndMapping.GridRowColumnValue, 1506);
    addEntry(SignaturesAndMapping.CONTENTLOCALE, 1352);
    addEntry(SignaturesAndMapping.PrintTimeZone, 1350);
    addEntry(SignaturesAndMapping.DATATIMEZONE, 1351);
    addEntry(SignaturesAndMapping.SELECTIONLOCALE, 1353);
    addEntry(SignaturesAndMapping.useSystemLongTime, 2222);
    addEntry(SignaturesAndMapping.useSystemMediumTime, 2223);
    addEntry(SignaturesAndMapping.useSystemShortTime, 2224);
    addEntry(SignaturesAndMapping.useSystemLongDate, 2225);
    addEntry(SignaturesAndMapping.useSystemMediumDate, 2226);
    addEntry(SignaturesAndMapping.useSystemShortDate, 2227);
    addEntry(SignaturesAndMapping.useCustomFormat, 2228);
    addEntry(SignaturesAndMapping.integerNumberFormat, 2229);
    addEntry(SignaturesAndMapping.fractionalNumberFormat, 2230);
    addEntry(SignaturesAndMapping.percentNumberFormat, 2231);
    addEntry(SignaturesAndMapping.currencyNumberFormat, 2232);
    addEntry("webusername", 1511);
    addEntry("iswebuserinrole", 1512);
    addEntry("fireaccessdenied", 1513);

    addEntry(SignaturesAndMapping.toTextDateShort, 2233);
    addEntry(SignaturesAndMapping.toTextDateMedium, 2234);
    addEntry(SignaturesAndMapping.toTextDateLong, 2235);
    addEntry(SignaturesAndMapping.toTextNumberInteger, 2237);
    addEntry(SignaturesAndMapping.toTextNumberDecimal, 2238);
    addEntry(SignaturesAndMapping.toTextNumberPercent, 2239);
    addEntry(SignaturesAndMapping.toTextNumberScientific, 2240);
    addEntry(SignaturesAndMapping.toTextNumberEngineer, 2241);

    // group conditions
    GROUP_CONDITION.put("any change", 0);
    // The values autobox to Integer. The first seven phrases describe changes of a boolean value
    // and use 0 to 6. The interval phrases from "daily" onward start again at 0 and run to 11.
    GROUP_CONDITION.put("change to yes", 1);
    GROUP_CONDITION.put("change to no", 2);
    GROUP_CONDITION.put("every yes", 3);
    GROUP_CONDITION.put("every no", 4);
    GROUP_CONDITION.put("next is yes", 5);
    GROUP_CONDITION.put("next is no", 6);
    GROUP_CONDITION.put("daily", 0);
    GROUP_CONDITION.put("weekly", 1);
    GROUP_CONDITION.put("biweekly", 2);
    GROUP_CONDITION.put("semimonthly", 3);
    GROUP_CONDITION.put("monthly", 4);
    GROUP_CONDITION.put("quarterly", 5);
    GROUP_CONDITION.put("semiannually", 6);
    GROUP_CONDITION.put("annually", 7);
    GROUP_CONDITION.put("by second", 8);
    GROUP_CONDITION.put("by minute", 9);
    GROUP_CONDITION.put("by hour", 10);
    GROUP_CONDITION.put("by ampm", 11);

    // signature arrays are named by return type and parameter types:
    // N number, C currency, B boolean, D date, T time, S string, Dt datetime
    int[] sigN = {6};
    // One-element arrays are signatures without parameters, holding only the return type. When a
    // call has no arguments, getFunctionReturnType returns element 0 of the first such signature
    // straight away. For example, currentdate (1100, sigD) yields 9.
    int[] sigD = {9};
    int[] sigT = {10};
    int[] sigS = {11};
    int[] sigB = {8};
    // 137 lies in the 128 to 255 band that matchParamType treats as ranges; it is 128 plus the
    // date code 9. Every date range name from 1140 to 1166 returns it, and a one-argument totext
    // accepts it as an exact parameter code.
    int[] sigDateRange = {137};
    addSignature(1014, sigN);
    addSignature(1510, sigN);
    addSignature(1100, sigD);
    addSignature(1101, sigT);
    // Varargs turns the single 15 into a new array {15}. So currentdatetime takes no parameters
    // and returns the datetime code.
    addSignature(1102, 15);
    addSignature(1123, sigN);
    addSignature(1140, sigDateRange);
    addSignature(1141, sigDateRange);
    addSignature(1142, sigDateRange);
    addSignature(1143, sigDateRange);
    addSignature(1144, sigDateRange);
    addSignature(1145, sigDateRange);
    addSignature(1146, sigDateRange);
    addSignature(1147, sigDateRange);
    addSignature(1148, sigDateRange);
    addSignature(1149, sigDateRange);
    addSignature(1150, sigDateRange);
    addSignature(1151, sigDateRange);
    addSignature(1152, sigDateRange);
    addSignature(1153, sigDateRange);
    addSignature(1154, sigDateRange);
    addSignature(1155, sigDateRange);
    addSignature(1156, sigDateRange);
    addSignature(1157, sigDateRange);
    addSignature(1158, sigDateRange);
    addSignature(1159, sigDateRange);
    addSignature(1160, sigDateRange);
    addSignature(1161, sigDateRange);
    addSignature(1162, sigDateRange);
    addSignature(1163, sigDateRange);
    addSignature(1164, sigDateRange);
    addSignature(1165, sigDateRange);
    addSignature(1166, sigDateRange);
    addSignature(1232, sigB);
    addSignature(1233, sigB);
    addSignature(1234, sigB);
    addSignature(1514, sigN);
    addSignature(1225, sigN);
    addSignature(1226, sigN);
    addSignature(1228, sigN);
    addSignature(1235, sigN);
    addSignature(1229, sigN);
    addSignature(1230, sigS);
    addSignature(1231, sigS);
    addSignature(1227, sigS);
    addSignature(1240, sigD);
    addSignature(1242, sigD);
    addSignature(1244, sigD);
    addSignature(1250, sigD);
    addSignature(1241, sigT);
    addSignature(1243, sigT);
    addSignature(1245, sigT);
    addSignature(1246, sigS);
    addSignature(1247, sigS);
    addSignature(1248, sigS);
    addSignature(1249, sigS);
    addSignature(1251, sigS);
    addSignature(1295, sigS);
    addSignature(1352, sigS);
    addSignature(1351, sigS);
    addSignature(1350, sigS);
    // inetstop gets a signature with no parameters whose return code is 0.
    addSignature(1503, 0);
    addSignature(1504, sigN);
    addSignature(1509, sigS);
    addSignature(1336, sigS);
    addSignature(1510, sigN);

    // Two-element signatures take one parameter. Names list the return type first, so sigNS is {6,
    // 11}: a number returned from a string argument. sigBAny is {8, 993}: a boolean returned from
    // an argument of any type.
    int[] sigNN = {6, 6};
    int[] sigCC = {7, 7};
    int[] sigSS = {11, 11};
    int[] sigSN = {11, 6};
    int[] sigNS = {6, 11};
    int[] sigND = {6, 9};
    int[] sigNDt = {6, 15};
    int[] sigNT = {6, 10};
    int[] sigDS = {9, 11};
    int[] sigDN = {9, 6};
    int[] sigDD = {9, 9};
    int[] sigDDt = {9, 15};
    int[] sigTS = {10, 11};
    int[] sigTN = {10, 6};
    int[] sigTDt = {10, 15};
    int[] sigTT = {10, 10};
    int[] sigDtS = {15, 11};
    int[] sigDtN = {15, 6};
    int[] sigDtD = {15, 9};
    int[] sigDtDt = {15, 15};
    int[] sigBAny = {8, 993};
    int[] sigLikeAnyAny = {999, 993};
    int[] sigNArray = {6, 256};
    // Symbol 1506, gridrowcolumnvalue, takes any single argument and returns 999 as registered.
    addSignature(1506, 999, 993);
    // addSignatures stores each array as its own signature, in argument order, and the number form
    // comes first. abs(x) therefore returns 6 for a number argument and 7 for a currency argument.
    // A string argument matches neither form, and the call ends in the "No matching signature
    // found" exception.
    addSignatures(1000, sigNN, sigCC);
    addSignatures(1001, sigNN, sigCC);
    addSignatures(1002, sigNN, sigCC);
    addSignatures(1006, sigNN, sigCC);
    addSignatures(1007, sigNN, sigCC);
    addSignatures(1008, sigNN, sigCC);
    addSignatures(1009, sigNN, sigCC);
    addSignatures(1011, sigNN, sigCC);
    addSignatures(1012, sigNN, sigCC);
    addSignatures(1013, sigNN, sigCC);
    addSignatures(1014, sigNN, sigCC);
    addSignatures(1003, sigNN, sigCC);
    addSignatures(1004, sigNN, sigCC);
    // irr uses exact array codes rather than the 256 wildcard, so only these two argument types
    // are accepted. 262 is the number array code that getCCReturnType gives for Number[], and 263
    // is 256 plus the currency code 7.
    addSignature(1053, 6, 262);
    addSignature(1053, 6, 263);
    addSignature(1070, sigNS);
    addSignature(1070, 6, 14);
    addSignature(1089, sigNS);
    addSignature(1091, sigNS);
    addSignature(1097, sigNS);
    addSignature(1071, sigSS);
    addSignature(1072, sigSS);
    addSignature(1073, sigSS);
    addSignature(1074, sigSS);
    addSignature(1075, sigSS);
    addSignature(1076, sigSS);
    // split returns 267, the string array code that getCCReturnType gives for String[]. Its
    // argument is a single string.
    addSignature(1095, 267, 11);
    addSignature(1077, 8, 11);
    // tonumber and cdbl (1078) accept a string, a currency or a number. Each form returns 6.
    // Because only the first matching signature counts, their order does not change the result
    // here.
    addSignature(1078, sigNS);
    addSignature(1078, 6, 7);
    addSignature(1078, sigNN);
    // One-argument totext and cstr forms. The argument is first checked against the exact range
    // codes 137 and 143, then against the 990 wildcard. Worked example, totext(5): the types are
    // {6}; {11, 137} and {11, 143} reject it; {11, 990} captures 6. The return code 11 is not a
    // wildcard, so the result is 11.
    addSignature(1079, 11, 137);
    addSignature(1079, 11, 143);
    addSignature(1079, 11, 990);
    addSignature(1082, sigSN);
    addSignature(1090, sigSN);
    addSignature(1096, sigSN);
    addSignature(1080, sigSN);
    addSignature(1094, 11, 267);
    addSignature(1098, sigSS);
    addSignatures(1103, sigDS, sigDN, sigDDt, sigDD);
    addSignatures(1106, sigDS, sigDN, sigDDt, sigDD);
    addSignatures(1104, sigTS, sigTN, sigTDt, sigTT);
    addSignatures(1107, sigTS, sigTN, sigTDt, sigTT);
    addSignatures(1105, sigDtS, sigDtN, sigDtDt, sigDtD);
    addSignatures(1108, sigDtS, sigDtN, sigDtDt, sigDtD);
    // isdate, istime and isdatetime accept one argument of any type through 993 and always return
    // boolean 8.
    addSignature(1111, sigBAny);
    addSignature(1112, sigBAny);
    addSignature(1113, sigBAny);
    addSignatures(1114, sigNS, sigND, sigNDt);
    addSignatures(1115, sigNS, sigND, sigNDt);
    addSignatures(1116, sigNS, sigND, sigNDt);
    addSignatures(1117, sigND, sigNDt);
    addSignatures(1118, sigNS, sigNT, sigNDt);
    addSignatures(1119, sigNS, sigNT, sigNDt);
    addSignatures(1120, sigNS, sigNT, sigNDt);
    addSignature(1121, sigSN);
    addSignature(1122, sigSN);
    // cbool accepts a number, a currency or a boolean; ccur accepts a number, a currency or a
    // string. Each form has its own signature because matchParamType requires exact codes unless
    // the signature holds a wildcard.
    addSignature(1190, 8, 6);
    addSignature(1190, 8, 7);
    addSignature(1190, 8, 8);
    addSignature(1192, 7, 6);
    addSignature(1192, 7, 7);
    addSignature(1192, 7, 11);
    addSignature(1220, sigLikeAnyAny);
    addSignature(1221, sigLikeAnyAny);
    addSignature(1223, sigBAny);
    addSignature(1224, sigBAny);
    addSignature(1222, sigBAny);
    addSignature(1340, sigBAny);
    addSignature(1275, sigSN);
    addSignature(1298, sigSS);
    // groupname takes exactly one parameter, and it must carry type code 20; no wildcard applies
    // here.
    addSignature(1331, 11, 20);
    addSignature(1300, 15, 11);
    addSignature(1301, 10, 11);
    addSignature(1268, sigNS);
    addSignature(1267, sigSS);
    addSignature(1266, 9, 11);
    addSignature(1302, 9, 15);
    addSignature(1303, 10, 15);
    addSignature(1304, 6, 15);
    addSignature(1311, sigSS);
    addSignature(1310, sigNS);
    addSignature(1312, sigDS);
    addSignature(1313, 7, 11);
    addSignature(1314, 8, 11);
    addSignature(1500, sigBAny);
    addSignature(1501, sigSS);
    addSignature(1252, sigSS);
    addSignature(1253, sigSN);
    // bytesfromfile takes a string and returns 14, the code getCCReturnType gives for byte[].
    addSignature(1332, 14, 11);
    addSignature(1333, sigSS);
    addSignature(1338, sigSS);
    addSignature(1337, sigSS);
    // lbound and ubound accept any array through the 256 wildcard and return a number. The
    // captured array type is ignored because 6 is not a wildcard return.
    addSignature(1339, sigNArray);
    addSignature(1171, sigNArray);
    addSignature(1334, sigSS);

    // Three-element signatures take two parameters, again named with the return type first.
    int[] sigNNN = {6, 6, 6};
    int[] sigNSS = {6, 11, 11};
    int[] sigSSN = {11, 11, 6};
    int[] sigSSS = {11, 11, 11};
    int[] sigSNB = {11, 6, 8};
    int[] sigCCN = {7, 7, 6};
    int[] sigN26N = {6, 26, 6};
    int[] sigN27N = {6, 27, 6};
    int[] sigN20N = {6, 20, 6};
    addSignatures(1003, sigNNN, sigCCN);
    addSignatures(1004, sigNNN, sigCCN);
    addSignatures(1005, sigNNN, sigCCN);
    // The percent summaries accept only the exact codes 26 or 27 (1039, 1040) or 20 (1041 to 1044)
    // as their first argument, followed by a number.
    addSignatures(1039, sigN26N, sigN27N);
    addSignatures(1040, sigN26N, sigN27N);
    addSignature(1041, sigN20N);
    addSignature(1042, sigN20N);
    addSignature(1043, sigN20N);
    addSignature(1044, sigN20N);
    addSignature(1053, 6, 262, 6);
    addSignature(1053, 6, 263, 6);
    addSignature(1056, 6, 6, 262);
    addSignature(1056, 6, 6, 263);
    // Two-argument totext forms pair a value (number, currency, date, time or datetime) with
    // either a number or a string. Every pair is listed on its own, because one 990 wildcard could
    // not restrict the second argument to depend on the first.
    addSignature(1079, 11, 6, 6);
    addSignature(1079, 11, 7, 6);
    addSignature(1079, 11, 9, 6);
    addSignature(1079, 11, 10, 6);
    addSignature(1079, 11, 15, 6);
    addSignature(1079, 11, 6, 11);
    addSignature(1079, 11, 7, 11);
    addSignature(1079, 11, 9, 11);
    addSignature(1079, 11, 10, 11);
    addSignature(1079, 11, 15, 11);
    addSignature(1080, 11, 6, 6);
    addSignature(1085, sigNSS);
    addSignature(1083, sigNSS);
    addSignature(1084, sigNSS);
    addSignature(1086, 11, 11, 6);
    addSignature(1081, sigSSN);
    addSignature(1087, sigSSN);
    addSignature(1088, sigSSN);
    addSignature(1092, 11, 267, 11);
    addSignature(1094, 11, 267, 11);
    addSignature(1095, 267, 11, 11);
    // datetime also builds a datetime from a date and a time.
    addSignature(1105, 15, 9, 10);
    addSignature(1117, 6, 9, 6);
    addSignature(1121, sigSNB);
    addSignature(1122, sigSNB);
    addSignature(1126, 6, 11, 15);
    addSignature(1126, 6, 11, 9);
    addSignature(1260, 9, 9, 6);
    addSignature(1299, 9, 15, 6);
    addSignature(1261, 11, 15, 6);
    addSignature(1261, 11, 9, 6);
    addSignature(1276, sigNNN);
    addSignature(1278, sigNNN);
    addSignature(1279, sigNNN);
    addSignature(1280, sigNNN);
    addSignature(1281, sigNNN);
    addSignature(1282, sigNNN);
    addSignature(1283, sigNNN);
    addSignature(1284, sigNNN);
    addSignature(1285, sigNNN);
    addSignature(1286, sigNNN);
    addSignature(1287, sigNNN);
    addSignature(1293, sigNNN);
    addSignature(1294, sigNNN);
    addSignature(1296, sigSSS);
    addSignature(1297, 8, 11, 11);
    addSignature(1520, 8, 11, 11);
    addSignature(1305, 6, 11, 6);
    addSignature(1306, sigSSS);
    addSignature(1307, 9, 11, 9);
    addSignature(1308, 7, 11, 7);
    addSignature(1309, 8, 11, 8);
    // inetsetproperty takes a string name and a value of any type, and returns boolean.
    addSignature(1502, 8, 11, 993);
    addSignature(1252, sigSSS);
    addSignature(1335, sigNSS);
    addSignature(1362, 9, 11, 11);
    addSignature(1363, 10, 11, 11);
    addSignature(1364, 15, 11, 11);
    // todatetime has two three-argument forms with different results. An array third argument (256
    // wildcard) yields a string, while a string third argument yields a datetime.
    addSignature(1364, 11, 11, 256);
    // unixtimestamptodatetime takes a number, optionally followed by a string, and returns
    // datetime. The inline array is stored like any other signature.
    addSignatures(1515, sigDtN, new int[]{15, 6, 11});

    // Four-element signatures take three parameters.
    int[] sigNNNN = {6, 6, 6, 6};
    int[] sigNNNC = {6, 6, 6, 7};
    int[] sigNNCC = {6, 6, 7, 7};
    int[] sigNNCN = {6, 6, 7, 6};
    int[] sigNCCN = {6, 7, 7, 6};
    int[] sigNCNN = {6, 7, 6, 6};
    int[] sigNSSN = {6, 11, 11, 6};
    int[] sigSSSS = {11, 11, 11, 11};
    int[] sigDNNN = {9, 6, 6, 6};
    int[] sigTNNN = {10, 6, 6, 6};
    int[] sigDtNNN = {15, 6, 6, 6};
    // Symbol 1183 takes an array (256) or a range (128) as its second element.
    // getFunctionReturnType returns from its switch for 1183 before it reads the table, so these
    // entries are read only by main's self check.
    addSignature(1183, 6, 256, 6, 6);
    addSignature(1183, 6, 128, 6, 6);
    addSignatures(1051, sigNNNN, sigNNNC);
    addSignatures(1057, sigNNNN, sigNNNC);
    addSignatures(1059, sigNNNN, sigNNNC);
    addSignatures(1058, sigNNNN, sigNNNC);
    addSignature(1054, 6, 262, 6, 6);
    addSignature(1054, 6, 263, 6, 6);
    // rate and nper list each mix of number and currency arguments separately, since currency 7
    // never matches a number 6 exactly. The result is always a number.
    addSignatures(1060, sigNNNN, sigNNNC, sigNNCC, sigNNCN);
    addSignatures(1055, sigNNNN, sigNNNC, sigNNCC, sigNNCN);
    addSignatures(1061, sigNNNN, sigNNCN, sigNCCN, sigNCNN);
    addSignature(1079, 11, 6, 6, 11);
    addSignature(1079, 11, 6, 11, 6);
    addSignature(1079, 11, 7, 6, 11);
    addSignature(1079, 11, 7, 11, 6);
    addSignature(1079, 11, 10, 11, 11);
    addSignature(1079, 11, 15, 11, 11);
    addSignature(1083, 6, 6, 11, 11);
    addSignature(1083, sigNSSN);
    addSignature(1084, sigNSSN);
    addSignature(1085, sigNSSN);
    addSignature(1086, 11, 11, 6, 6);
    addSignature(1092, 267, 267, 11, 8);
    addSignature(1272, sigSSSS);
    addSignature(1093, sigSSSS);
    addSignature(1095, 267, 11, 11, 6);
    addSignature(1103, sigDNNN);
    addSignature(1106, sigDNNN);
    addSignature(1109, sigDNNN);
    addSignature(1109, 9, 11, 11, 11);
    addSignature(1104, sigTNNN);
    addSignature(1107, sigTNNN);
    addSignature(1110, sigTNNN);
    addSignature(1110, 10, 11, 11, 11);
    addSignature(1105, sigDtNNN);
    addSignature(1108, sigDtNNN);
    addSignature(1122, 11, 6, 8, 6);
    addSignature(1124, 15, 11, 6, 15);
    addSignature(1124, 15, 11, 6, 9);
    addSignature(1125, 6, 11, 15, 15);
    addSignature(1125, 6, 11, 9, 9);
    addSignature(1126, 6, 11, 15, 6);
    // iif worked example: iif(true, 1, 2) has types {8, 6, 6}. 8 matches exactly (0), and the
    // first 990 captures 6. All three parameters match, so the return code 999 is given back
    // unchanged; it is not converted to the captured 6.
    addSignature(1201, 999, 8, 990, 990);
    addSignature(1277, sigNNNN);
    addSignature(1288, sigNNNN);
    addSignature(1289, sigNNNN);
    addSignature(1290, sigNNNN);
    addSignature(1291, sigNNNN);
    addSignature(1292, sigNNNN);
    addSignature(1330, sigNNNN);
    // timewithtimezoneoffset and datetimewithtimezoneoffset accept a date, datetime or time
    // followed by two strings, returning a time or a datetime respectively.
    addSignature(1361, 10, 9, 11, 11);
    addSignature(1361, 10, 15, 11, 11);
    addSignature(1361, 10, 10, 11, 11);
    addSignature(1360, 15, 9, 11, 11);
    addSignature(1360, 15, 15, 11, 11);
    addSignature(1360, 15, 10, 11, 11);

    // Five-element signatures take four parameters, spelling out every number and currency mix for
    // the financial functions.
    int[] sigNNNNN = {6, 6, 6, 6, 6};
    int[] sigNNCNN = {6, 6, 7, 6, 6};
    int[] sigNCCNN = {6, 7, 7, 6, 6};
    int[] sigNCNNN = {6, 7, 6, 6, 6};
    int[] sigNNNNC = {6, 6, 6, 6, 7};
    int[] sigNNNCC = {6, 6, 6, 7, 7};
    int[] sigNNNCN = {6, 6, 6, 7, 6};
    int[] sigNNCNC = {6, 6, 7, 6, 7};
    int[] sigNNCCC = {6, 6, 7, 7, 7};
    int[] sigNNCCN = {6, 6, 7, 7, 6};
    addSignature(1183, 6, 256, 256, 6, 6);
    addSignature(1183, 6, 128, 256, 6, 6);
    addSignature(1183, 6, 256, 128, 6, 6);
    addSignature(1183, 6, 128, 128, 6, 6);
    addSignatures(1050, sigNNNNN, sigNNCNN, sigNCCNN, sigNCNNN);
    addSignatures(1062, sigNNNNN, sigNNCNN, sigNCCNN, sigNCNNN);
    addSignatures(1051, sigNNNNN, sigNNNNC, sigNNNCN, sigNNNCC);
    addSignatures(1057, sigNNNNN, sigNNNNC, sigNNNCN, sigNNNCC);
    addSignatures(1058, sigNNNNN, sigNNNNC, sigNNNCN, sigNNNCC);
    addSignatures(1059, sigNNNNN, sigNNNNC, sigNNNCN, sigNNNCC);
    addSignatures(1052, sigNNNNN, sigNNNNC);
    // nper and rate with four arguments need eight signatures, one for each number or currency
    // choice among the last three arguments that are allowed to vary.
    addSignatures(1055, sigNNNNN, sigNNNNC, sigNNNCN, sigNNNCC, sigNNCNC, sigNNCCC, sigNNCCN, sigNNCNN);
    addSignatures(1060, sigNNNNN, sigNNNNC, sigNNNCN, sigNNNCC, sigNNCNC, sigNNCCC, sigNNCCN, sigNNCNN);
    addSignature(1079, 11, 6, 6, 11, 11);
    addSignature(1079, 11, 6, 11, 6, 11);
    addSignature(1079, 11, 7, 6, 11, 11);
    addSignature(1079, 11, 7, 11, 6, 11);
    addSignature(1079, 11, 10, 11, 11, 11);
    addSignature(1079, 11, 15, 11, 11, 11);
    addSignature(1083, 6, 6, 11, 11, 6);
    addSignature(1084, 6, 11, 11, 6, 6);
    addSignature(1092, 267, 267, 11, 8, 6);
    addSignature(1093, 11, 11, 11, 11, 6);
    addSignature(1095, 267, 11, 11, 6, 6);
    addSignature(1093, 11, 11, 11, 11, 6);
    addSignature(1125, 6, 11, 15, 15, 6);
    addSignature(1126, 6, 11, 15, 6, 6);

    // Six-element signatures take five parameters.
    int[] sigNNNNNN = {6, 6, 6, 6, 6, 6};
    int[] sigNNNNCN = {6, 6, 6, 6, 7, 6};
    int[] sigNNNCNN = {6, 6, 6, 7, 6, 6};
    int[] sigNNNCCN = {6, 6, 6, 7, 7, 6};
    int[] sigNNCNNN = {6, 6, 7, 6, 6, 6};
    int[] sigNNCNCN = {6, 6, 7, 6, 7, 6};
    int[] sigNNCCNN = {6, 6, 7, 7, 6, 6};
    int[] sigNNCCCN = {6, 6, 7, 7, 7, 6};
    addSignature(1050, 6, 6, 6, 6, 6, 6);
    addSignature(1050, 6, 7, 6, 6, 6, 6);
    addSignature(1050, 6, 6, 7, 6, 6, 6);
    addSignature(1050, 6, 7, 7, 6, 6, 6);
    addSignatures(1051, sigNNNNNN, sigNNNCCN, sigNNNNCN, sigNNNCNN);
    addSignatures(1057, sigNNNNNN, sigNNNCCN, sigNNNNCN, sigNNNCNN);
    addSignatures(1058, sigNNNNNN, sigNNNCCN, sigNNNNCN, sigNNNCNN);
    addSignatures(1059, sigNNNNNN, sigNNNCCN, sigNNNNCN, sigNNNCNN);
    addSignatures(1055, sigNNNNNN, sigNNNCCN, sigNNNNCN, sigNNNCNN, sigNNCNNN, sigNNCCCN, sigNNCNCN, sigNNCCNN);
    addSignatures(1060, sigNNNNNN, sigNNNCCN, sigNNNNCN, sigNNNCNN, sigNNCNNN, sigNNCCCN, sigNNCNCN, sigNNCCNN);
    addSignature(1052, sigNNNNNN);
    addSignature(1052, sigNNNNCN);
    addSignature(1052, 6, 6, 6, 6, 6, 7);
    addSignature(1052, 6, 6, 6, 6, 7, 7);
    addSignature(1079, 11, 6, 11, 6, 11, 11);
    addSignature(1079, 11, 7, 11, 6, 11, 11);
    addSignature(1093, 11, 11, 11, 11, 6, 6);

    // Seven-element signatures take six parameters; the last two add a datetime built from six
    // numbers.
    int[] sigNNNNNNN = {6, 6, 6, 6, 6, 6, 6};
    int[] sigNNNNNCN = {6, 6, 6, 6, 6, 7, 6};
    int[] sigNNNNCNN = {6, 6, 6, 6, 7, 6, 6};
    int[] sigNNNNCCN = {6, 6, 6, 6, 7, 7, 6};
    int[] sigNNCNNNN = {6, 6, 7, 6, 6, 6, 6};
    int[] sigNNCNCNN = {6, 6, 7, 6, 7, 6, 6};
    int[] sigNNCCNNN = {6, 6, 7, 7, 6, 6, 6};
    int[] sigNNCCCNN = {6, 6, 7, 7, 7, 6, 6};
    int[] sigDtNNNNNN = {15, 6, 6, 6, 6, 6, 6};
    addSignatures(1058, sigNNNNNNN, sigNNNNCCN, sigNNNNNCN, sigNNNNCNN);
    addSignatures(1052, sigNNNNNNN, sigNNNNCCN, sigNNNNNCN, sigNNNNCNN);
    addSignatures(1060, sigNNNNNNN, sigNNNNCCN, sigNNNNNCN, sigNNNNCNN, sigNNCNNNN, sigNNCCCNN, sigNNCNCNN, sigNNCCNNN);
    addSignature(1093, 11, 11, 11, 11, 6, 6, 6);
    addSignature(1105, sigDtNNNNNN);
    addSignature(1108, sigDtNNNNNN);
  }

  /**
   * Maps an identifier to a symbol and the symbol back to the identifier.
   *
   * @param identifier the identifier
   * @param symbol the symbol
   */
  public static void addEntry( String identifier, int symbol ) {

    // One Integer object is stored both as the value of the first map and as the key of the
    // second. Later lookups box a new Integer and still find it, because Integer keys compare by
    // value.
    Integer symbolInteger = new Integer( symbol );
    // Replacing the symbol of an identifier here does not remove the old symbol's reverse entry,
    // which keeps naming this identifier.
    identifierToSymbol.put( identifier, symbolInteger );
    // Re-registering a symbol replaces its identifier, which is why the last alias added is the
    // one getIdentifierForSymbol reports.
    symbolToIdentifier.put( symbolInteger, identifier );
  }

  /**
   * Extend the symbol-mapping
   *
   * @param arrayToAdd the method to add
   * @return the symbol of the function or an error code
   */
  public static int addUserDefinedFunction( Method arrayToAdd ) {

    // Only the method's simple name is used, looked up case-sensitively. The method's parameter
    // and return types are not read, and no signature is added here. A name that is already
    // registered skips allocation and is judged below purely by which band its existing symbol
    // lies in.
    int offset = getSymbolForIdentifier( arrayToAdd.getName() );
    // A negative result here means the name is unknown, since getSymbolForIdentifier returns -1
    // for a missing identifier.
    if( offset < 0 ) {
      // find a new offset
      offset = 1600;
      // Linear scan from 1600 for the first symbol not yet used as a reverse key. Built-in symbols
      // never fall in this band, so only earlier user functions occupy it.
      while( offset < 2000 && symbolToIdentifier.containsKey( new Integer( offset ) ) ) {
        offset++;
      }
      // The loop stops at 2000 only when all 400 symbols from 1600 to 1999 are taken; in that case
      // the name is not registered.
      if( offset >= 2000 ) {
        return ERROR_OUT_OF_LIMIT;
      }
      // Registers both directions, so the next call for the same name finds this symbol and
      // returns it without allocating another.
      addEntry( arrayToAdd.getName(), offset );
    }
    // An existing name below 1600 is a built-in function. For example, a method named abs maps to
    // 1000 and gets ERROR_DUPLICATE_FUNCTION.
    if( offset < 1600 ) {
      return ERROR_DUPLICATE_FUNCTION;
    }
    // An existing name at 2000 or above is a constant. For example, a method named red maps to
    // 2126 and gets ERROR_DUPLICATE_CONSTANT.
    if( offset >= 2000 ) {
      return ERROR_DUPLICATE_CONSTANT;
    }
    // Worked example: on an empty user band, the first new name gets 1600 and the second 1601.
    // Calling again with the first name returns 1600.
    return offset;
  }

  /**
   * Get symbol to an identifier
   *
   * @param id identifier
   * @return symbol
   */
  public static int getSymbolForIdentifier( String id ) {

    // Returns -1 for an identifier that was never added, including null, because HashMap.get gives
    // null for a missing key.
    Integer i = (Integer)identifierToSymbol.get( id );
    return i != null ? i.intValue() : -1;
  }

  /**
   * Get the identifier for a symbol.
   *
   * @param symbol symbol
   * @return symbol name
   */
  public static String getIdentifierForSymbol( int symbol ) {

    // Returns null when no identifier was registered for the symbol. For a shared symbol it
    // returns the alias added last.
    return (String)symbolToIdentifier.get( new Integer( symbol ) );
  }

  /**
   * The single int becomes a one-element varargs array, that is a signature with this return type
   * and no parameters.
   */
  public static void addSignatureEntry( int functionSymbol, int parameterTypes ) {

    addSignature( functionSymbol, parameterTypes );
  }

  /**
   * Each array becomes a separate signature, added in the order given, which is the order
   * getFunctionReturnType tries them in.
   */
  public static void addSignatures( int functionSymbol, int[]... parameterTypes ) {

    for( int[] signature : parameterTypes ) {
      addSignature( functionSymbol, signature );
    }
  }

  /**
   * The array passed in is stored as is, without a copy. The static block's shared arrays such as
   * sigNN therefore sit in many slots at once, and a later change to one of them would show in all
   * those slots.
   */
  public static void addSignature( int functionSymbol, int... parameterTypes ) {

    // A symbol below the current base: the table is grown at the front. Worked example: with base
    // 1000 and 600 slots, adding 990 gives diff 10 and newLength 610, rounded up to 700. The old
    // slots are copied starting at index 10 and the base becomes 990, so symbol 1000 is still
    // found at 1000 minus 990, index 10.
    if( functionSymbol < signatureBase ) {
      // there is no more space at the start of the table
      int diff = signatureBase - functionSymbol;
      int newLength = diff + signatureTable.length;
      if( newLength % signatureGrowth != 0 ) {
        newLength += signatureGrowth - ( newLength % signatureGrowth );
      }
      int[][][] nst = new int[newLength][][];
      System.arraycopy( signatureTable, 0, nst, diff, signatureTable.length );
      signatureTable = nst;
      signatureBase = functionSymbol;
    }
    // Grows at the end one step at a time until the symbol fits. With 100 slots, adding 1510 takes
    // five passes, to 200, 300, 400, 500 and 600 slots, after which 1510 is below 1000 plus 600.
    while( functionSymbol >= signatureBase + signatureTable.length ) {
      // the table is too small, increase the size
      int[][][] nst = new int[signatureTable.length + signatureGrowth][][];
      System.arraycopy( signatureTable, 0, nst, 0, signatureTable.length );
      signatureTable = nst;
    }
    // A null slot means the symbol has no signatures yet, so a one-entry list is created for it.
    int[][] list = signatureTable[functionSymbol - signatureBase];
    if( list == null ) {
      list = new int[1][];
      list[0] = parameterTypes;
      signatureTable[functionSymbol - signatureBase] = list;
    } else {
      // extend the list
      int[][] nl = new int[list.length + 1][];
      System.arraycopy( list, 0, nl, 0, list.length );
      list = nl;
      list[list.length - 1] = parameterTypes;
    }
    // The store is needed for the extension branch, since that branch built a new array that the
    // table does not yet reference.
    signatureTable[functionSymbol - signatureBase] = list;
  }

  /**
   * Returns the largest symbol in the reverse map, or 0 when the map is empty or holds no positive
   * symbol. With the static registrations this is 2400, the null literal, because user symbols
   * stay below 2000.
   */
  public static int getMappingEnd() {

    int maxValue = 0;
    // The unchecked cast assumes Integer keys, which is all addEntry ever writes. A key of another
    // type, put through the map that getSymbolToIdentifier exposes, would make this loop throw
    // ClassCastException.
    for( Integer key : (Set<Integer>)symbolToIdentifier.keySet() ) {
      int value = key.intValue();
      if( value > maxValue ) {
        maxValue = value;
      }
    }
    return maxValue;
  }

  /**
   * The body is empty, so this never throws. Argument counts are enforced only by signature
   * matching in getFunctionReturnType, which requires the exact number of parameters.
   */
  public static void checkParameterCount( int symbol, int parameterCount, Token token ) throws ReportException {
    // the parameter count is not checked
  }

  /**
   * Works out the type code a call produces. Three symbols are decided from the context or from
   * their first argument in the switch. For every other symbol, the argument types are gathered
   * and then matched in order against that symbol's registered signatures. Callers get either a
   * type code or a ReportException with code 20 when nothing matches.
   */
  public static int getFunctionReturnType( int symbol, FormulaNode[] parameters, EvalContext context, Token token )
      throws ReportException {

    // Currently has no effect, since checkParameterCount never throws.
    checkParameterCount( symbol, parameters.length, token );
    switch( symbol ) {
      case 1183: {
        // For 1183, only the first argument is inspected: its type code and its evaluated value
        // both come from the same context.
        int type = parameters[0].getValueType( context );
        // The value must evaluate to a Number. Any other class would throw ClassCastException, and
        // a null result would throw NullPointerException at intValue.
        Number groupLevel = ( (Number)parameters[0].eval( context ) );
        // 0x80 is the 128 bit that marks the range band. Worked examples: level 2 with a plain
        // number (type 6) returns 6; level 4 with type 134 returns 134 mod 128, which is 6. Level
        // 2 with type 134 also takes the second branch, because its range bit is set.
        if( groupLevel.intValue() != 4 && groupLevel.intValue() != 5 && ( type & 0x80 ) == 0 ) {
          return 6;
        } else {
          // The remainder drops the range bit. For array codes it gives the same remainder as for
          // the element code alone, since 256 is a multiple of 128, so 262 also yields 6.
          return type % 128;
        }
      }
      case 1507:
        // currentfieldvalue is valid only while a formula is evaluated for a field. Otherwise
        // parsing fails with the "CFVforFieldsOnly" message, which receives the token's text.
        if( context.formulaField.currentField == null ) {
          throw FormulaParserException.create( "CFVforFieldsOnly", false, token, new Object[]{ token.getText() } );
        }
        // The result is the current field's own value type, so no signature is consulted.
        return ( context.formulaField.currentField.getValueType() );
      case 1508:
        // Symbol 1508 needs a default attribute. Without one, parsing fails with the
        // "DAforPropertiesOnly" message.
        if( context.formulaField.defaultAttribut == null ) {
          throw FormulaParserException.create( "DAforPropertiesOnly", false, token, new Object[]{ token.getText() } );
        }
        // The type comes from the runtime class of the attribute value, through the same mapping
        // used for Java values.
        return ( getCCReturnType( context.formulaField.defaultAttribut.getClass() ) );
    }

    int[][] subTable = null;
    // now we must find the parameter types of the parameters
    int[] parameterTypes = new int[parameters.length];
    // Each node reports its type under the given context; this array is what every signature is
    // matched against.
    for( int pi = 0; pi < parameters.length; pi++ ) {
      parameterTypes[pi] = parameters[pi].getValueType( context );
    }

    // find matching list of parameter types, check every one
    int found = -1;
    // A symbol below signatureBase or beyond the end of the table throws
    // ArrayIndexOutOfBoundsException. A symbol whose slot is null makes the loop throw
    // NullPointerException. Neither of these is a ReportException.
    for( int[] paramType : signatureTable[symbol - signatureBase] ) {
      int returnType = -1;
      // With no arguments, only a one-element signature can match. The first one found is returned
      // at once, without trying any later signatures.
      if( parameters.length == 0 ) {
        // special treatment for signature without parameters defining Fun()/Fun
        if( paramType.length == 1 ) {
          return paramType[0];
        }
      }
      // pi is declared outside the loop because its final value, after the loop ends or breaks,
      // tells whether all expected parameters matched.
      int pi;
      // Stops at the shorter of the expected list and the actual arguments. pi counts from 1
      // because element 0 of a signature is the return type, so the argument index is pi minus 1.
      for( pi = 1; pi < paramType.length && pi <= parameterTypes.length; pi++ ) {
        // A negative result ends this signature; 0 is an exact match; a positive value is an
        // actual type captured by a wildcard. Only the first captured type is kept, and exact
        // matches never set it.
        int paramResult = matchParamType( parameterTypes[pi - 1], paramType[pi] );
        if( paramResult < 0 ) {
          break;
        } else if( returnType < 0 && paramResult > 0 ) {
          // we have a type here
          returnType = paramResult;
        }
      }

      // pi reaches the signature length only when every expected parameter matched. The inner test
      // then also requires the same number of actual arguments. For abs(1, 2) against {6, 6}, the
      // loop ends with pi 2, but 2 differs from 3, so the signature is skipped.
      if( pi == paramType.length ) {
        if( pi == parameterTypes.length + 1 ) {
          // OK found return type
          if( returnType < 0 ) {
            // No wildcard captured a type, so the registered return type is used as is.
            return paramType[0];
          } else if( paramType[0] == 128 || paramType[0] == 256 || paramType[0] == PARAM_TYPE_ALL
              || paramType[0] == PARAM_TYPE_ALL_ALL ) {
            // special any return type -> return and remember the type
            return returnType;
          } else {
            // A fixed return type wins even when a wildcard captured the argument type. totext(5)
            // against {11, 990} returns 11, not 6.
            return paramType[0];
          }
        }
      }
    }
    // Reached when no signature matched in both types and count. The code 20 is passed to
    // ReportException together with the message.
    throw new ReportException( "No matching signature found", 20 );
  }

  /**
   * Returns -1 to reject, 0 for an exact match, or the actual type when a wildcard accepts it. The
   * wildcard tests come first, so an expected code of 128 or 256 always acts as a wildcard and
   * never as an exact code. An actual type of 0 accepted by 993 returns 0 and looks like an exact
   * match.
   */
  private static int matchParamType( int type, int test ) {

    // 990 accepts only values below the range band. A number array (262) or a range (134) passed
    // where 990 is expected is rejected.
    if( test == PARAM_TYPE_ALL ) {
      // we accept all types of real data, no calculations
      if( type < 128 ) {
        return type;
      } else {
        return -1;
      }
    } else if( test == 128 ) {
      // range type
      if( type >= 128 && type < 256 ) {
        // Range band: a range of numbers, 134, is accepted and reported as 134.
        return type;
      } else {
        return -1;
      }
    } else if( test == 256 ) {
      // array type
      if( type >= 256 ) {
        // Any code from 256 up counts as an array, including 384 and 1280 from getCCReturnType.
        return type;
      } else {
        return -1;
      }
    } else if( test == PARAM_TYPE_ALL_ALL ) {
      // 993 accepts every type, so getFunctionReturnType receives the actual type.
      return type;
    } else if( test == type ) {
      // everything fits
      return 0;
    }
    // A non-wildcard code must match the actual type exactly; for example, currency 7 never
    // satisfies a number 6.
    return -1;
  }

  /**
   * Runs a self check of the signatures.
   */
  public static void main( String[] args ) {

    // Self check in two passes over every stored signature. The first pass asks
    // checkParameterCount about each signature's parameter count. The second builds constant
    // arguments of the declared types and checks that getFunctionReturnType returns the declared
    // result. Problems are logged as warnings, and the method throws nothing it does not catch.
    BaseUtils.logInfo( "Running Selfcheck..." );
    BaseUtils.logInfo( "Paramter number check:" );
    for( int i = 0; i < signatureTable.length; i++ ) {
      int[][] checkList = signatureTable[i];
      if( checkList != null ) {
        // Slot index plus signatureBase gives the symbol back, the reverse of the indexing used in
        // addSignature.
        int symbol = i + signatureBase;
        for( int[] entry : checkList ) {
          try {
            // The count passed is the signature length minus one, leaving out the return type
            // slot.
            checkParameterCount( symbol, entry.length - 1,
                new Token( 301, 0, 0, "", 0, 0,
                    (String)symbolToIdentifier.get( new Integer( symbol ) ) ) );
          } catch( ReportException re ) {
            BaseUtils.logWarn( (String)symbolToIdentifier.get( new Integer( symbol ) ) + " failed for parameter number "
                + entry.length );
          }
        }
      }
    }
    BaseUtils.logInfo( "Done" );
    BaseUtils.logInfo( "Paramter type check:" );
    // A single zero-sized text range is shared by every constant node built below.
    TextRange tr = new TextRange( 0, 0, 0, 0 );
    for( int i = 0; i < signatureTable.length; i++ ) {
      int[][] checkList = signatureTable[i];
      if( checkList != null ) {
        int symbol = i + signatureBase;
        for( int[] entry : checkList ) {
          try {
            FormulaNode[] checkParameter = new FormulaNode[entry.length - 1];
            for( int pi = 1; pi < entry.length; pi++ ) {
              // Wildcard parameters are fed a plain number (6). The value is always Integer 1,
              // whatever type code the node declares.
              if( entry[pi] == PARAM_TYPE_ALL || entry[pi] == PARAM_TYPE_ALL_ALL ) {
                checkParameter[pi - 1] = new ConstantNode( Integer.valueOf( 1 ), 6, tr );
              } else if( entry[pi] == 256 ) {
                // The array wildcard is fed a number array, code 262.
                checkParameter[pi - 1] = new ConstantNode( Integer.valueOf( 1 ), 262, tr );
              } else if( entry[pi] == 128 ) {
                // The range wildcard is fed a number range, code 134.
                checkParameter[pi - 1] = new ConstantNode( Integer.valueOf( 1 ), 134, tr );
              } else {
                // Exact codes are passed through unchanged, so the argument matches that parameter
                // exactly.
                checkParameter[pi - 1] = new ConstantNode( Integer.valueOf( 1 ), entry[pi], tr );
              }
            }
            // The check is run with a null context. A result that differs from element 0 means
            // either that an earlier signature with the same arity accepted these arguments and
            // returned another type, or that a wildcard return gave the captured type instead.
            if( getFunctionReturnType( symbol, checkParameter, null, new Token( 301,
                0, 0, "", 0, 0, (String)symbolToIdentifier.get( new Integer( symbol ) ) ) ) != entry[0] ) {
              BaseUtils.logWarn( (String)symbolToIdentifier.get( new Integer( symbol ) ) + ":" + symbol
                  + " type check failed for parameter number " + ( entry.length - 1 ) + ". Unexpected result" );
              // Repeats the same call after a mismatch; the value it returns is not used.
              getFunctionReturnType( symbol, checkParameter, null, new Token( 301,
                  0, 0, "", 0, 0, (String)symbolToIdentifier.get( new Integer( symbol ) ) ) );
            }
          } catch( ReportException re ) {
            // A ReportException here means no signature matched the generated arguments at all,
            // including the one they were built from.
            re.printStackTrace();
            BaseUtils.logWarn( (String)symbolToIdentifier.get( new Integer( symbol ) ) + ":" + symbol
                + " type check failed for parameter number " + ( entry.length - 1 ) );
          }
        }
      }
    }
    BaseUtils.logInfo( "Done" );
  }

  /**
   * Maps a Java class to a type code: 6, 8, 9, 10, 11 and 15 for scalars, 128 for a range, 1024
   * for other objects, and 256 added to the element code for arrays. It returns -1 for a null
   * class, since the resulting NullPointerException is caught, and for a primitive class such as
   * int.class, which none of the tests accept.
   */
  public static int getCCReturnType( Class clazz ) {

    try {
      if( clazz.isArray() ) {
        // byte[] is checked before the component type, because byte.class is primitive and would
        // not pass any of the wrapper tests below.
        if( clazz.equals( byte[].class ) ) {
          return ( 14 );
        }
        Class ni = clazz.getComponentType();
        // Number covers its subclasses, such as Integer and BigDecimal, so any such array maps to
        // 262.
        if( Number.class.isAssignableFrom( ni ) ) {
          return ( 262 );
        } else if( String.class.isAssignableFrom( ni ) ) {
          return ( 267 );
        } else if( Boolean.class.isAssignableFrom( ni ) ) {
          return ( 264 );
        } else if( Date.class.isAssignableFrom( ni ) ) {
          // java.sql.Date, Time and Timestamp are tested before java.util.Date because all three
          // extend it. Testing java.util.Date first would turn a Timestamp array into 265 instead
          // of 271.
          return ( 265 );
        } else if( Time.class.isAssignableFrom( ni ) ) {
          return ( 266 );
        } else if( Timestamp.class.isAssignableFrom( ni ) ) {
          return ( 271 );
        } else if( java.util.Date.class.isAssignableFrom( ni ) ) {
          // Any other java.util.Date subclass is treated as a date array.
          return ( 265 );
        } else if( FormulaRange.class.isAssignableFrom( ni ) ) {
          return ( 384 );
        } else if( Object.class.isAssignableFrom( ni ) ) {
          // Any other reference component, including nested arrays such as String[][], gives 1280.
          // Primitive components other than byte skip this whole block and reach the Object test
          // below, so int[] maps to 1024.
          return ( 1280 );
        }
      }
      if( clazz == Object.class ) {
        // Object itself is mapped before the subclass tests, with the same code the final test
        // would give it.
        return ( 1024 );
      }
      if( Number.class.isAssignableFrom( clazz ) ) {
        return ( 6 );
      }
      if( String.class.isAssignableFrom( clazz ) ) {
        return ( 11 );
      }
      if( Boolean.class.isAssignableFrom( clazz ) ) {
        return ( 8 );
      }
      if( Date.class.isAssignableFrom( clazz ) ) {
        // The same ordering applies as for arrays: the java.sql types come before java.util.Date,
        // so a Timestamp maps to 15 and not to 9.
        return ( 9 );
      }
      if( Time.class.isAssignableFrom( clazz ) ) {
        return ( 10 );
      }
      if( Timestamp.class.isAssignableFrom( clazz ) ) {
        return ( 15 );
      }
      if( java.util.Date.class.isAssignableFrom( clazz ) ) {
        return ( 9 );
      }
      if( FormulaRange.class.isAssignableFrom( clazz ) ) {
        return ( 128 );
      }
      if( Object.class.isAssignableFrom( clazz ) ) {
        // Any remaining class or interface is assignable to Object and maps to 1024. Only
        // primitive classes fall through to the -1 below.
        return ( 1024 );
      }
    } catch( Exception e ) {
      // do nothing
    }
    // Reached for a primitive class, or after the catch for a null argument.
    return ( -1 );
  }

  public static Map getIdentifierToSymbol() {

    // Returns the shared map itself, so any change made through it is seen by every lookup in this
    // class.
    return identifierToSymbol;
  }

  public static Map getSymbolToIdentifier() {

    // Returns the shared reverse map itself. Putting non-Integer keys into it would break the cast
    // in getMappingEnd.
    return symbolToIdentifier;
  }

}
