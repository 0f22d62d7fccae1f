package com.inet.report.formula.ast;

import com.inet.report.FormulaRange;
import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.Formula;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaUtils;
import com.inet.report.formula.IFormulaRunner;
import com.inet.report.formula.Position;
import com.inet.report.formula.number.FormulaNumber;
import com.inet.report.i18n.ErrorCode;

import java.io.Serializable;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * AST Knoten für Konstanten
 */
@SuppressWarnings({"deprecation", "JavaDoc"})
public class Objekt extends EvaluableBase implements Serializable
{
    private static final long serialVersionUID = 5583093850479803871L;

    Object value;

    int konst;

    int valueType = -1;

    /**
     * Konstante ohne Wert
     * @design
     */
    final static Objekt NOTHING = new Objekt( null, 0, null);

    /**
     * ID einer Konstanten, die angibt dass die Konstante nicht aus einem Crystal Konstant Token stammt
     */
    public final static int noConst = -2001;

    //Ab hier folgen die Konstanten aus dem Crystal Basic
    //boolean Konstanten
    /**
     * ID für "False" Konstante in der Formel
     * @design
     */
    public final static int False = 2000;

    /**
     * ID für "True" Konstante in der Formel
     * @design
     */
    public final static int True = 2001;

    /**
     * ID für "Pi" Konstante in der Formel
     * @design
     */
    public final static int Pi = 2010;

    /**
     * ID für "UseSystem" Konstante in der Formel
     * @design
     */
    public final static int UseSystem = 2011;

    /**
     * ID für "Sunday" Konstante in der Formel
     * @design
     */
    public final static int Sunday = 2020;

    /**
     * ID für "Monday" Konstante in der Formel
     * @design
     */
    public final static int Monday = 2021;

    /**
     * ID für "Tuesday" Konstante in der Formel
     * @design
     */
    public final static int Tuesday = 2022;

    /**
     * ID für "Wednesday" Konstante in der Formel
     * @design
     */
    public final static int Wednesday = 2023;

    /**
     * ID für "Thursday" Konstante in der Formel
     * @design
     */
    public final static int Thursday = 2024;

    /**
     * ID für "Friday" Konstante in der Formel
     * @design
     */
    public final static int Friday = 2025;

    /**
     * ID für "Saturday" Konstante in der Formel
     * @design
     */
    public final static int Saturday = 2026;

    //DateFormat Konstanten
    /**
     * ID für "Windows Long Date" Konstante in der Formel
     * @design
     */
    public final static int WindowsLong = 2040;

    /**
     * ID für "Windows Short Date" Konstante in der Formel
     * @design
     */
    public final static int WindowsShort = 2041;

    /**
     * ID für "Custom" Konstante in der Formel
     * @design
     */
    public final static int Custom = 2042;

    /**
     * ID für "Gregorian Cal." Konstante in der Formel
     * @design
     */
    public final static int GregorianCal = 2043;

    /**
     * ID für "Gregor Eng.Cal." Konstante in der Formel
     * @design
     */
    public final static int GregorEngCal = 2044;

    /**
     * ID für "Japanese Cal." Konstante in der Formel
     * @design
     */
    public final static int JapaneseCal = 2045;

    /**
     * ID für "Year Month Day" Konstante in der Formel
     * @design
     */
    public final static int YearMonthDay = 2046;

    /**
     * ID für "Day Month Year" Konstante in der Formel
     * @design
     */
    public final static int DayMonthYear = 2047;

    /**
     * ID für "Month Day Year" Konstante in der Formel
     * @design
     */
    public final static int MonthDayYear = 2048;

    //MonthFormat Konstanten
    /**
     * ID für "Numeric Month" Konstante in der Formel
     * @design
     */
    public final static int NumericMonth = 2049;

    /**
     * ID für "Lead Zero Month" Konstante in der Formel
     * @design
     */
    public final static int LeadZeroMonth = 2050;

    /**
     * ID für "Short Month" Konstante in der Formel
     * @design
     */
    public final static int ShortMonth = 2051;

    /**
     * ID für "Long Month" Konstante in der Formel
     * @design
     */
    public final static int LongMonth = 2052;

    /**
     * ID für "No Month" Konstante in der Formel
     * @design
     */
    public final static int NoMonth = 2053;

    //DayFormat Konstanten
    /**
     * ID für "Numeric Day" Konstante in der Formel
     * @design
     */
    public final static int NumericDay = 2054;

    /**
     * ID für "Leading Zero Day" Konstante in der Formel
     * @design
     */
    public final static int LeadingZeroDay = 2055;

    /**
     * ID für "No Day" Konstante in der Formel
     * @design
     */
    public final static int NoDay = 2056;

    //YearFormat Konstanten
    /**
     * ID für "Short Year" Konstante in der Formel
     * @design
     */
    public final static int ShortYear = 2057;

    /**
     * ID für "Long Year" Konstante in der Formel
     * @design
     */
    public final static int LongYear = 2058;

    /**
     * ID für "No Year" Konstante in der Formel
     * @design
     */
    public final static int NoYear = 2059;

    //EraFormat Konstanten
    /**
     * ID für "Short Era" Konstante in der Formel
     * @design
     */
    public final static int ShortEra = 2060;

    /**
     * ID für "Long Era" Konstante in der Formel
     * @design
     */
    public final static int LongEra = 2061;

    /**
     * ID für "No Era" Konstante in der Formel
     * @design
     */
    public final static int NoEra = 2062;

    //DayOfWeek Konstanten
    /**
     * ID für "Short Day of Week" Konstante in der Formel
     * @design
     */
    public final static int ShortDayOfWeek = 2063;

    /**
     * ID für "Long Day of Week" Konstante in der Formel
     * @design
     */
    public final static int LongDayOfWeek = 2064;

    /**
     * ID für "NoDay of Week" Konstante in der Formel
     * @design
     */
    public final static int NoDayOfWeek = 2065;

    /**
     * ID für "Day of Week not enclos." Konstante in der Formel
     * @design
     */
    public final static int DOfWNotEnclos = 2066;

    /**
     * ID für "Day of Week in Parenth" Konstante in der Formel
     * @design
     */
    public final static int DOfWInParenth = 2067;

    /**
     * ID für "Day of Week in FW Parent" Konstante in der Formel
     * @design
     */
    public final static int DOfWInFWParent = 2068;

    /**
     * ID für "Day of Week in Squ Bra" Konstante in der Formel
     * @design
     */
    public final static int DOfWInSquBra = 2069;

    /**
     * ID für "Day of Week in FW SquBra" Konstante in der Formel
     * @design
     */
    public final static int DOfWInFWSquBra = 2070;

    /**
     * ID für "Leading DayOW" Konstante in der Formel
     * @design
     */
    public final static int LeadingDayOfW = 2071;

    /**
     * ID für "Trailing DayOW" Konstante in der Formel
     * @design
     */
    public final static int TrailingDayOfW = 2072;

    //HourFormat Konstanten
    /**
     * ID für "Twelve Hour" Konstante in der Formel
     * @design
     */
    public final static int TwelveHour = 2073;

    /**
     * ID für "Twentyfour Hour" Konstante in der Formel
     * @design
     */
    public final static int TwentyFourHour = 2074;

    /**
     * ID für "AM/PM Before" Konstante in der Formel
     * @design
     */
    public final static int AMPMBefore = 2075;

    /**
     * ID für "AM/PM After" Konstante in der Formel
     * @design
     */
    public final static int AMPMAfter = 2076;

    /**
     * ID für "No Hour" Konstante in der Formel
     * @design
     */
    public final static int NoHour = 2077;

    /**
     * ID für "Numeric Hour" Konstante in der Formel
     * @design
     */
    public final static int NumericHour = 2078;

    /**
     * ID für "Leading ZeroH" Konstante in der Formel
     * @design
     */
    public final static int LeadingZeroH = 2079;

    /**
     * ID für "No Minute" Konstante in der Formel
     * @design
     */
    public final static int NoMinute = 2080;

    //MinuteFormat Konstanten
    /**
     * ID für "Numeric Minute" Konstante in der Formel
     * @design
     */
    public final static int NumericMinute = 2081;

    /**
     * ID für "Leading Zero Minute" Konstante in der Formel
     * @design
     */
    public final static int LeadingZeroMin = 2082;

    /**
     * ID für "No Second" Konstante in der Formel
     * @design
     */
    public final static int NoSecond = 2083;

    //SecondFormat Konstanten
    /**
     * ID für "Numeric Second" Konstante in der Formel
     * @design
     */
    public final static int NumericSecond = 2084;

    /**
     * ID für "Leading Zero Second" Konstante in der Formel
     * @design
     */
    public final static int LeadingZeroSec = 2085;

    //DateType Konstanten
    /**
     * ID für "Date then Time" Konstante in der Formel
     * @design
     */
    public final static int DateThenTime = 2086;

    /**
     * ID für "Time then Date" Konstante in der Formel
     * @design
     */
    public final static int TimeThenDate = 2087;

    /**
     * ID für "Date Only" Konstante in der Formel
     * @design
     */
    public final static int DateOnly = 2088;

    /**
     * ID für "Time Only" Konstante in der Formel
     * @design
     */
    public final static int TimeOnly = 2089;

    /**
     * ID für "Default Attibute" Konstante in der Formel
     * @design
     */
    public final static int DefaultAttribute = 2091;

    //BooleanOutputFormat Konstanten
    /**
     * ID für "True or False" Konstante in der Formel
     * @design
     */
    public final static int TrueOrFalse = 2092;

    /**
     * ID für "T or F" Konstante in der Formel
     * @design
     */
    public final static int TOrF = 2093;

    /**
     * ID für "Yes or No" Konstante in der Formel
     * @design
     */
    public final static int YesOrNo = 2094;

    /**
     * ID für "Y or N" Konstante in der Formel
     * @design
     */
    public final static int YOrN = 2095;

    /**
     * ID für "One or Zero" Konstante in der Formel
     * @design
     */
    public final static int OneOrZero = 2096;

    //Color Konstanten
    /**
     * ID für "Black" Konstante in der Formel
     * @design
     */
    public final static int Black = 2117;

    /**
     * ID für "Maroon" Konstante in der Formel
     * @design
     */
    public final static int Maroon = 2118;

    /**
     * ID für "Green" Konstante in der Formel
     * @design
     */
    public final static int Green = 2119;

    /**
     * ID für "Olive" Konstante in der Formel
     * @design
     */
    public final static int Olive = 2120;

    /**
     * ID für "Navy" Konstante in der Formel
     * @design
     */
    public final static int Navy = 2121;

    /**
     * ID für "Purple" Konstante in der Formel
     * @design
     */
    public final static int Purple = 2122;

    /**
     * ID für "Teal" Konstante in der Formel
     * @design
     */
    public final static int Teal = 2123;

    /**
     * ID für "Gray" Konstante in der Formel
     * @design
     */
    public final static int Gray = 2124;

    /**
     * ID für "Silver" Konstante in der Formel
     * @design
     */
    public final static int Silver = 2125;

    /**
     * ID für "Red" Konstante in der Formel
     * @design
     */
    public final static int Red = 2126;

    /**
     * ID für "Lime" Konstante in der Formel
     * @design
     */
    public final static int Lime = 2127;

    /**
     * ID für "Yellow" Konstante in der Formel
     * @design
     */
    public final static int Yellow = 2128;

    /**
     * ID für "Blue" Konstante in der Formel
     * @design
     */
    public final static int Blue = 2129;

    /**
     * ID für "Fuchsia" Konstante in der Formel
     * @design
     */
    public final static int Fuchsia = 2130;

    /**
     * ID für "Aqua" Konstante in der Formel
     * @design
     */
    public final static int Aqua = 2131;

    /**
     * ID für "White" Konstante in der Formel
     * @design
     */
    public final static int White = 2132;

    /**
     * ID für "NoColor" Konstante in der Formel
     * @design
     */
    public final static int NoColor = 2133;

    //LineStyle Konstanten
    /**
     * ID für "No Line" Konstante in der Formel
     * @design
     */
    public final static int NoLine = 2150;

    /**
     * ID für "Single Line" Konstante in der Formel
     * @design
     */
    public final static int SingleLine = 2151;

    /**
     * ID für "Double Line" Konstante in der Formel
     * @design
     */
    public final static int DoubleLine = 2152;

    /**
     * ID für "Dashed Line" Konstante in der Formel
     * @design
     */
    public final static int DashedLine = 2153;

    /**
     * ID für "Dotted Line" Konstante in der Formel
     * @design
     */
    public final static int DottedLine = 2154;

    //FontStyle Konstanten
    /**
     * ID für "Regular" Konstante in der Formel
     * @design
     */
    public final static int Regular = 2160;

    /**
     * ID für "Bold" Konstante in der Formel
     * @design
     */
    public final static int Bold = 2161;

    /**
     * ID für "Italic" Konstante in der Formel
     * @design
     */
    public final static int Italic = 2162;

    /**
     * ID für "BoldItalic" Konstante in der Formel
     * @design
     */
    public final static int BoldItalic = 2163;

    //Aligned Konstanten
    /**
     * ID für "Default Alignment" Konstante in der Formel
     * @design
     */
    public final static int DefaultHorAligned = 2170;

    /**
     * ID für "Left Aligned" Konstante in der Formel
     * @design
     */
    public final static int LeftAligned = 2171;

    /**
     * ID für "Centered Horizo. Aligned" Konstante in der Formel
     * @design
     */
    public final static int CenteredHorizontally = 2172;

    /**
     * ID für "Right Aligned" Konstante in der Formel
     * @design
     */
    public final static int RightAligned = 2173;

    /**
     * ID für "Justified" Konstante in der Formel
     * @design
     */
    public final static int Justified = 2174;

    /**
     * ID für "Top" Konstante in der Formel
     * @design
     */
    public final static int Top = 2175;

    /**
     * ID für "Centered Vertical" Konstante in der Formel
     * @design
     */
    public final static int CenteredVertically = 2176;

    /**
     * ID für "Bottom" Konstante in der Formel
     * @design
     */
    public final static int Bottom = 2177;

    //UninterpretedFormat Konstanten
    /**
     * ID für "Uninterpreted Text" Konstante in der Formel
     * @design
     */
    public final static int UninterpretedText = 2180;

    /**
     * ID für "RTF Text" Konstante in der Formel
     * @design
     */
    public final static int RTFText = 2181;

    /**
     * ID für "HTML Text" Konstante in der Formel
     * @design
     */
    public final static int HTMLText = 2182;

    /**
     * ID für "Advanced HTML Text" Konstante in der Formel
     * @design
     */
    public final static int AdvancedHTMLText = 2183;

    //CurrencySymbolType Konstanten
    /**
     * ID für "No Currency Symbol" Konstante in der Formel
     * @design
     */
    public final static int NoCurrencySymbol = 2190;

    /**
     * ID für "Fixed Currency Symbol" Konstante in der Formel
     * @design
     */
    public final static int FixedCurrencySymbol = 2191;

    /**
     * ID für "Float Currency Symbol" Konstante in der Formel
     * @design
     */
    public final static int FloatCurrencySymbol = 2192;

    /**
     * ID für "Lead. Inside Negatives" Konstante in der Formel
     * @design
     */
    public final static int LeadCurrInsideNeg = 2193;

    /**
     * ID für "Lead. Outside Negatives" Konstante in der Formel
     * @design
     */
    public final static int LeadCurrOutsideNeg = 2194;

    /**
     * ID für "Trail. Inside Negatives" Konstante in der Formel
     * @design
     */
    public final static int TrailCurrInsideNeg = 2195;

    /**
     * ID für "Trail. Outside Negatives" Konstante in der Formel
     * @design
     */
    public final static int TrailCurrOutsideNeg = 2196;

    //NegativeSignType Konstanten
    /**
     * ID für "No Negative Sign" Konstante in der Formel
     * @design
     */
    public final static int NoNegativeSign = 2197;

    /**
     * ID für "Leading Minus" Konstante in der Formel
     * @design
     */
    public final static int LeadingMinus = 2198;

    /**
     * ID für "Trailing Minus" Konstante in der Formel
     * @design
     */
    public final static int TrailingMinus = 2199;

    /**
     * ID für "Bracketed Negatives" Konstante in der Formel
     * @design
     */
    public final static int BracketedNegatives = 2200;

    //SortDirectionType Konstanten
    /**
     * ID für "Ascending" Konstante in der Formel
     * @design
     */
    public final static int Ascending = 2201;

    /**
     * ID für "Descending" Konstante in der Formel
     * @design
     */
    public final static int Descending = 2202;

    /**
     * ID für "Original" Konstante in der Formel
     * @design
     */
    public final static int Original = 2203;

    //DateFieldOrder Konstanten
    /**
     * ID für "Year Month Day (Fixed)" Konstante in der Formel
     * @design
     */
    public final static int YMD = 2210;

    /**
     * ID für "Day Month Year (Fixed)" Konstante in der Formel
     * @design
     */
    public final static int DMY = 2211;

    /**
     * ID für "Month Day Year (Fixed)" Konstante in der Formel
     * @design
     */
    public final static int MDY = 2212;

    //RotationType Konstanten
    /**
     * ID für "ROTATE_0" Konstante in der Formel
     * @design
     */
    public final static int ROTATE_0 = 2213;

    /**
     * ID für "ROTATE_90" Konstante in der Formel
     * @design
     */
    public final static int ROTATE_90 = 2214;

    /**
     * ID für "ROTATE_180" Konstante in der Formel
     * @design
     */
    public final static int ROTATE_180 = 2215;

    /**
     * ID für "ROTATE_270" Konstante in der Formel
     * @design
     */
    public final static int ROTATE_270 = 2216;

    //BarcodeShowGlyph Konstanten
    /**
     * ID für "GLYPH_DEFAULT" Konstante in der Formel
     * @design
     */
    public final static int GLYPH_DEFAULT = 2217;

    /**
     * ID für "GLYPH_LEFT" Konstante in der Formel
     * @design
     */
    public final static int GLYPH_LEFT = 2218;

    /**
     * ID für "GLYPH_RIGHT" Konstante in der Formel
     * @design
     */
    public final static int GLYPH_RIGHT = 2219;

    /**
     * ID für "GLYPH_DOWN" Konstante in der Formel
     * @design
     */
    public final static int GLYPH_DOWN = 2220;

    /**
     * ID für "GLYPH_UP" Konstante in der Formel
     * @design
     */
    public final static int GLYPH_UP = 2221;

    /**
     * ID für "USE_SYSTEM_LONG_TIME" Konstante in der Formel
     * @design
     */
    public final static int USE_SYSTEM_LONG_TIME = 2222;

    /**
     * ID für "USE_SYSTEM_MEDIUM_TIME" Konstante in der Formel
     * @design
     */
    public final static int USE_SYSTEM_MEDIUM_TIME = 2223;

    /**
     * ID für "USE_SYSTEM_SHORT_TIME" Konstante in der Formel
     * @design
     */
    public final static int USE_SYSTEM_SHORT_TIME = 2224;

    //DateFormatStyle Konstanten
    /**
     * ID für "USE_SYSTEM_LONG_DATE" Konstante in der Formel
     * @design
     */
    public final static int USE_SYSTEM_LONG_DATE = 2225;

    /**
     * ID für "USE_SYSTEM_MEDIUM_DATE" Konstante in der Formel
     * @design
     */
    public final static int USE_SYSTEM_MEDIUM_DATE = 2226;

    /**
     * ID für "USE_SYSTEM_SHORT_DATE" Konstante in der Formel
     * @design
     */
    public final static int USE_SYSTEM_SHORT_DATE = 2227;

    /**
     * ID für "USE_CUSTOM_FORMAT" Konstante in der Formel
     * @design
     */
    public final static int USE_CUSTOM_FORMAT = 2228;

    //NumberDisplayFormat Konstanten
    /**
     * ID für "INTEGER_NUMBER_FORMAT" Konstante in der Formel
     * @design
     */
    public final static int INTEGER_NUMBER_FORMAT = 2229;

    /**
     * ID für "FRACTIONAL_NUMBER_FORMAT" Konstante in der Formel
     * @design
     */
    public final static int FRACTIONAL_NUMBER_FORMAT = 2230;

    /**
     * ID für "PERCENT_NUMBER_FORMAT" Konstante in der Formel
     * @design
     */
    public final static int PERCENT_NUMBER_FORMAT = 2231;

    /**
     * ID für "CURRENCY_NUMBER_FORMAT" Konstante in der Formel
     * @design
     */
    public final static int CURRENCY_NUMBER_FORMAT = 2232;

    /**
     * ID für "TOTEXT_DATE_SHORT" Konstante in der Formel
     * @design
     */
    public final static int TOTEXT_DATE_SHORT = 2233;

    /**
     * ID für "TOTEXT_DATE_MEDIUM" Konstante in der Formel
     * @design
     */
    public final static int TOTEXT_DATE_MEDIUM = 2234;

    /**
     * ID für "TOTEXT_DATE_LONG" Konstante in der Formel
     * @design
     */
    public final static int TOTEXT_DATE_LONG = 2235;

    //Number format Konstanten
    /**
     * ID für "TOTEXT_NUMBER_INTEGER" Konstante in der Formel
     * @design
     */
    public final static int TOTEXT_NUMBER_INTEGER = 2237;

    /**
     * ID für "TOTEXT_NUMBER_DECIMAL" Konstante in der Formel
     * @design
     */
    public final static int TOTEXT_NUMBER_DECIMAL = 2238;

    /**
     * ID für "TOTEXT_NUMBER_PERCENT" Konstante in der Formel
     * @design
     */
    public final static int TOTEXT_NUMBER_PERCENT = 2239;

    /**
     * ID für "TOTEXT_NUMBER_SCIENTIFIC" Konstante in der Formel
     * @design
     */
    public final static int TOTEXT_NUMBER_SCIENTIFIC = 2240;

    /**
     * ID für "TOTEXT_NUMBER_ENGINEER" Konstante in der Formel
     * @design
     */
    public final static int TOTEXT_NUMBER_ENGINEER = 2241;

    /**
     * ID für "Array Konstante" Konstante in der Formel
     * @design
     */
    public final static int array = 2300;

    /**
     * ID für "NULL" Konstante in der Formel
     * @design
     */
    public final static int NULL = 2400;

    /**
     * ID für "EMPTY" Konstante in der Formel
     * @design
     */
    public final static int EMPTY = 2500;

    private static final Double PI         = new Double( Math.PI);
    private static final Integer BLACK     = Integer.valueOf( 0);
    private static final Integer MAROON    = Integer.valueOf( 0x000080);
    private static final Integer GREEN     = Integer.valueOf( 0x008000);
    private static final Integer OLIVE     = Integer.valueOf( 0x008080);
    private static final Integer NAVY      = Integer.valueOf( 0x800000);
    private static final Integer PURPLE    = Integer.valueOf( 0x800080);
    private static final Integer TEAL      = Integer.valueOf( 0x808000);
    private static final Integer GRAY      = Integer.valueOf( 0x808080);
    private static final Integer SILVER    = Integer.valueOf( 0xC0C0C0);
    private static final Integer RED       = Integer.valueOf( 0x0000FF);
    private static final Integer LIME      = Integer.valueOf( 0x00FF00);
    private static final Integer YELLOW    = Integer.valueOf( 0x00FFFF);
    private static final Integer BLUE      = Integer.valueOf( 0xFF0000);
    private static final Integer FUCHSIA   = Integer.valueOf( 0xFF00FF);
    private static final Integer AQUA      = Integer.valueOf( 0xFFFF00);
    private static final Integer WHITE     = Integer.valueOf( 0xFFFFFF);
    // NOCOLOR is 0xFFFFFFFF, which as an int is -1.
    private static final Integer NOCOLOR   = Integer.valueOf( 0xFFFFFFFF);
    private boolean functionParameter;

    /**
     * Konstruktor für Array - Knoten
     *
     * @param parameters Evaluable[] Knoten aus denen sich das Array zusammensetzt
     * @param line       Position Position in der Formel
     */
    public Objekt( Evaluable[] parameters, Position line)
    {
        super( line);
        // valueType stays -1 so that getValueType computes the array type from the elements.
        konst = array;     //Constante 2300
        value = parameters;
    }

    /**
     * Konstruktor für einen Objekt-Knoten
     *
     * @param value     Vaule any beliebiger Wert (ein primitiver Wert oder ein Objekt der Eigenschaften des formel-frameworks entspricht)
     * @param valueType int Valuetype der Konstanten
     * @param line      Position Position der Konstanten in der Formel
     */
    public Objekt( Object value, int valueType, Position line)
    {
        super( line);
        // Any Object[] value marks the node as an array, even if it was not built through the
        // Evaluable[] constructor.
        if( value instanceof Object[])
        {
            this.konst = array;
        }
        else
        {
            this.konst = noConst;
        }
        this.valueType = valueType;
        this.value = value;
        // The type is inferred only when the caller passes -1 or 0; any other type the caller
        // passes is kept as given, even if it does not match the value.
        if( valueType == -1 || valueType == 0)
        {
            // Suche den Datentyp für das Objekt.
            if( value instanceof Boolean )
            {
                this.valueType = 8;
            }
            else if( value instanceof Number)
            {
                this.valueType = 6;
            }
            else if( value instanceof java.sql.Date )
            {
                this.valueType = 9;
            }
            else if( value instanceof java.sql.Time )
            {
                this.valueType = 10;
            }
            else if( value instanceof java.sql.Timestamp )
            {
                // Timestamp is tested after Date and Time. These are sibling subclasses of
                // java.util.Date, so the order does not change the result.
                this.valueType = 15;
            }
            else if( FormulaNumber.isCurrency( value))
            {
                // The currency check comes after the Number check, so a currency value that is
                // also a Number is typed 6, not 7.
                this.valueType = 7;
            }
            else if( value instanceof String)
            {
                this.valueType = 11;
            }
            else if( value != null)
            {
                // A non-null value of any unrecognised class, including an Object[], gets type
                // 1024; null gets 2048.
                this.valueType = 1024;
            }
            else
            {
                this.valueType = 2048;
            }
        }
    }

    /**
     * Konstruktor für einen Konstanten Knoten
     *
     * @param kst  int Konstanten-Id
     * @param line Position Position in der Formel
     */
    public Objekt( final int kst, Position line)
    {
        super( line);
        this.konst = kst;
        switch( kst)
        {
            // concrete AST-Node   Format          PARAM(N), INTERNAL, ARRAY  valueType
            case False:            // const .False      0 0 0               T_BOOLEAN
                value = Boolean.FALSE;
                valueType = 8;
                break;
            case True:            // const .True       0 0 0               T_BOOLEAN
                value = Boolean.TRUE;
                valueType = 8;
                break;
            case Pi:            // const .Pi         0 0 0               T_NUMBER
                // Pi leaves valueType unset here; the check after the switch then assigns type 6.
                value = PI;
                break;
            case EMPTY:
                value = null;
                valueType = 2048;
                break;
            case NULL:
                value = null;
                valueType = 2048;
                break;
            case UseSystem:            // const UseSystem   0 0 0               T_NUMBER
                value = Integer.valueOf( 0);
                break;
            case Sunday:            // const Sunday      0 0 0               T_NUMBER
                value = Integer.valueOf( 1);
                break;
            case Monday:            // const Monday      0 0 0               T_NUMBER
                value = Integer.valueOf( 2);
                break;
            case Tuesday:            // const Tuesday     0 0 0               T_NUMBER
                value = Integer.valueOf( 3);
                break;
            case Wednesday:            // const Wednesday   0 0 0               T_NUMBER
                value = Integer.valueOf( 4);
                break;
            case Thursday:            // const Thursday    0 0 0               T_NUMBER
                value = Integer.valueOf( 5);
                break;
            case Friday:            // const Friday      0 0 0               T_NUMBER
                value = Integer.valueOf( 6);
                break;
            case Saturday:            // const Saturday    0 0 0               T_NUMBER
                value = Integer.valueOf( 7);
                break;
            case WindowsLong:            // const WindowsLong 0 0 0               T_NUMBER
                value = Integer.valueOf( 0);
                break;
            case WindowsShort:            // const WindowsShort 0 0 0               T_NUMBER
                value = Integer.valueOf( 1);
                break;
            case Custom:
                value = Integer.valueOf( 2);
                break;
            case GregorianCal:            // const Gregorian 0 0 0               T_NUMBER
                value = Integer.valueOf( 1);
                break;
            case GregorEngCal:            // const GregorEngCal 0 0 0               T_NUMBER
                value = Integer.valueOf( 2);
                break;
            case JapaneseCal:
                value = Integer.valueOf( 3);
                break;
            case YearMonthDay:            // const YearMonthDay    0 0 0               T_NUMBER
                value = Integer.valueOf( 0);
                break;
            case DayMonthYear:            // const DayMonthYear    0 0 0               T_NUMBER
                value = Integer.valueOf( 1);
                break;
            case MonthDayYear:            // const MonthDayYear    0 0 0               T_NUMBER
                value = Integer.valueOf( 2);
                break;
            case NumericMonth:            // const NumericMonth    0 0 0               T_NUMBER
                value = Integer.valueOf( 0);
                break;
            case LeadZeroMonth:            // const LeadZeroMonth    0 0 0               T_NUMBER
                value = Integer.valueOf( 1);
                break;
            case ShortMonth:            // const ShortMonth    0 0 0               T_NUMBER
                value = Integer.valueOf( 2);
                break;
            case LongMonth:            // const LongMonth    0 0 0               T_NUMBER
                value = Integer.valueOf( 3);
                break;
            case NoMonth:            // const NoMonth    0 0 0               T_NUMBER
                value = Integer.valueOf( 4);
                break;
            case NumericDay:            // const NumericDay    0 0 0               T_NUMBER
                value = Integer.valueOf( 0);
                break;
            case LeadingZeroDay:            // const LeadingZeroDay    0 0 0               T_NUMBER
                value = Integer.valueOf( 1);
                break;
            case NoDay:            // const NoDay    0 0 0               T_NUMBER
                value = Integer.valueOf( 2);
                break;
            case ShortYear:            // const ShortYear    0 0 0               T_NUMBER
                value = Integer.valueOf( 0);
                break;
            case LongYear:            // const LongYear    0 0 0               T_NUMBER
                value = Integer.valueOf( 1);
                break;
            case NoYear:            // const NoYear    0 0 0               T_NUMBER
                value = Integer.valueOf( 2);
                break;
            case ShortEra:            // const ShortEra    0 0 0               T_NUMBER
                value = Integer.valueOf( 0);
                break;
            case LongEra:            // const LongEra    0 0 0               T_NUMBER
                value = Integer.valueOf( 1);
                break;
            case NoEra:            // const NoEra    0 0 0               T_NUMBER
                value = Integer.valueOf( 2);
                break;
            case ShortDayOfWeek:            // const ShortDayOfWeek    0 0 0               T_NUMBER
                value = Integer.valueOf( 0);
                break;
            case LongDayOfWeek:            // const LongDayOfWeek    0 0 0               T_NUMBER
                value = Integer.valueOf( 1);
                break;
            case NoDayOfWeek:            // const NoDayOfWeek    0 0 0               T_NUMBER
                value = Integer.valueOf( 2);
                break;
            case DOfWNotEnclos:            // const DOfWNotEnclos    0 0 0               T_NUMBER
                value = Integer.valueOf( 0);
                break;
            case DOfWInParenth:            // const DOfWInParenth    0 0 0               T_NUMBER
                value = Integer.valueOf( 1);
                break;
            case DOfWInFWParent:            // const DOfWInFWParent    0 0 0               T_NUMBER
                value = Integer.valueOf( 2);
                break;
            case DOfWInSquBra:            // const DOfWInSquBra    0 0 0               T_NUMBER
                value = Integer.valueOf( 3);
                break;
            case DOfWInFWSquBra:            // const DOfWInFWSquBra    0 0 0               T_NUMBER
                value = Integer.valueOf( 4);
                break;
            case LeadingDayOfW:            // const LeadingDayOfW    0 0 0               T_NUMBER
                value = Integer.valueOf( 0);
                break;
            case TrailingDayOfW:            // const TrailingDayOfW    0 0 0               T_NUMBER
                value = Integer.valueOf( 1);
                break;
            case TwelveHour:            // const TwelveHour    0 0 0               T_NUMBER
                value = Integer.valueOf( 0);
                break;
            case TwentyFourHour:            // const TwentyFourHour    0 0 0               T_NUMBER
                value = Integer.valueOf( 1);
                break;
            case AMPMBefore:            // const AMPMBefore    0 0 0               T_NUMBER
                value = Integer.valueOf( 0);
                break;
            case AMPMAfter:            // const AMPMAfter    0 0 0               T_NUMBER
                value = Integer.valueOf( 1);
                break;
            case NoHour:            // const NoHour    0 0 0               T_NUMBER
                value = Integer.valueOf( 2);
                break;
            case NumericHour:            // const NumericHour    0 0 0               T_NUMBER
                value = Integer.valueOf( 1);
                break;
            case LeadingZeroH:            // const LeadingZeroH    0 0 0               T_NUMBER
                value = Integer.valueOf( 0);
                break;
            case NoMinute:            // const NoMinute    0 0 0               T_NUMBER
                value = Integer.valueOf( 2);
                break;
            case NumericMinute:            // const NumericMinute    0 0 0               T_NUMBER
                value = Integer.valueOf( 1);
                break;
            case LeadingZeroMin:            // const LeadingZeroMin    0 0 0               T_NUMBER
                value = Integer.valueOf( 0);
                break;
            case NoSecond:            // const NoSecond    0 0 0               T_NUMBER
                value = Integer.valueOf( 2);
                break;
            case NumericSecond:            // const NumericSecond    0 0 0               T_NUMBER
                value = Integer.valueOf( 1);
                break;
            case LeadingZeroSec:            // const LeadingZeroSec    0 0 0               T_NUMBER
                value = Integer.valueOf( 0);
                break;
            case DateThenTime:            // const DateThenTime    0 0 0               T_NUMBER
                value = Integer.valueOf( 0);
                break;
            case TimeThenDate:
                value = Integer.valueOf( 1);
                break;
            case DateOnly:
                value = Integer.valueOf( 2);
                break;
            case TimeOnly:
                value = Integer.valueOf( 3);
                break;
            case DefaultAttribute:
                // DefaultAttribute has a null value and type -1, unlike NULL and EMPTY, which get
                // type 2048.
                value = null;
                break;
            case TrueOrFalse:            // const TrueOrFalse    0 0 0               T_NUMBER
                value = Integer.valueOf( 0);
                break;
            case TOrF:            // const TOrF    0 0 0               T_NUMBER
                value = Integer.valueOf( 1);
                break;
            case YesOrNo:            // const YesOrNo    0 0 0               T_NUMBER
                value = Integer.valueOf( 2);
                break;
            case YOrN:            // const YOrN    0 0 0               T_NUMBER
                value = Integer.valueOf( 3);
                break;
            case OneOrZero:            // const OneOrZero    0 0 0               T_NUMBER
                value = Integer.valueOf( 4);
                break;
            case Black:            // const Black       0 0 0               T_NUMBER
                value = BLACK;
                break;
            case Maroon:            // const Maroon      0 0 0               T_NUMBER
                value = MAROON;
                break;
            case Green:            // const Green       0 0 0               T_NUMBER
                value = GREEN;
                break;
            case Olive:            // const Olive       0 0 0               T_NUMBER
                value = OLIVE;
                break;
            case Navy:            // const Navy        0 0 0               T_NUMBER
                value = NAVY;
                break;
            case Purple:            // const Purple      0 0 0               T_NUMBER
                value = PURPLE;
                break;
            case Teal:            // const Teal        0 0 0               T_NUMBER
                value = TEAL;
                break;
            case Gray:            // const Gray        0 0 0               T_NUMBER
                value = GRAY;
                break;
            case Silver:            // const Silver      0 0 0               T_NUMBER
                value = SILVER;
                break;
            case Red:            // const Red         0 0 0               T_NUMBER
                value = RED;
                break;
            case Lime:            // const Lime        0 0 0               T_NUMBER
                value = LIME;
                break;
            case Yellow:            // const Yellow      0 0 0               T_NUMBER
                value = YELLOW;
                break;
            case Blue:            // const Blue        0 0 0               T_NUMBER
                value = BLUE;
                break;
            case Fuchsia:            // const Fuchsia     0 0 0               T_NUMBER
                value = FUCHSIA;
                break;
            case Aqua:            // const Aqua        0 0 0               T_NUMBER
                value = AQUA;
                break;
            case White:            // const White       0 0 0               T_NUMBER
                value = WHITE;
                break;
            case NoColor:            // const NoColor     0 0 0               T_NUMBER
                value = NOCOLOR;
                break;
            case NoLine:
                value = Integer.valueOf( 0);
                break;
            case SingleLine:
                value = Integer.valueOf( 1);
                break;
            case DoubleLine:
                value = Integer.valueOf( 2);
                break;
            case DashedLine:
                value = Integer.valueOf( 3);
                break;
            case DottedLine:
                value = Integer.valueOf( 4);
                break;
            case Regular:            // const Regular     0 0 0               T_NUMBER
                value = Integer.valueOf( 0);
                break;
            case Bold:            // const Bold        0 0 0               T_NUMBER
                value = Integer.valueOf( 1);
                break;
            case Italic:            // const Italic      0 0 0               T_NUMBER
                value = Integer.valueOf( 2);
                break;
            case BoldItalic:            // const BoldItalic  0 0 0               T_NUMBER
                value = Integer.valueOf( 3);
                break;
            case DefaultHorAligned:            // const DefaultHorAligned  0 0 0               T_NUMBER
                value = Integer.valueOf( 0);
                break;
            case LeftAligned:            // const LeftAligned 0 0 0               T_NUMBER
                value = Integer.valueOf( 1);
                break;
            case CenteredHorizontally:            // const CenteredHorizontally   0 0 0               T_NUMBER
                value = Integer.valueOf( 2);
                break;
            case RightAligned:            // const RightAligned    0 0 0               T_NUMBER
                value = Integer.valueOf( 3);
                break;
            case Justified:            // const Justified    0 0 0               T_NUMBER
                value = Integer.valueOf( 4);
                break;
            case Top:
                value = Integer.valueOf( 1);
                break;
            case CenteredVertically:            // const CenteredVertically    0 0 0               T_NUMBER
                value = Integer.valueOf( 2);
                break;
            case Bottom:            // const Bottom    0 0 0               T_NUMBER
                value = Integer.valueOf( 3);
                break;
            case UninterpretedText:            // const UninterpretedText    0 0 0               T_NUMBER
                value = Integer.valueOf( 0);
                break;
            case RTFText:            // const RTFText    0 0 0               T_NUMBER
                value = Integer.valueOf( 1);
                break;
            case HTMLText:            // const HTMLText    0 0 0               T_NUMBER
                value = Integer.valueOf( 2);
                break;
            case AdvancedHTMLText:            // const AdvancedHTMLText    0 0 0               T_NUMBER
                value = Integer.valueOf( 3);
                break;
            case NoCurrencySymbol:            // const NoCurrencySymbol    0 0 0               T_NUMBER
                value = Integer.valueOf( 0);
                break;
            case FixedCurrencySymbol:            // const FixedCurrencySymbol    0 0 0               T_NUMBER
                value = Integer.valueOf( 1);
                break;
            case FloatCurrencySymbol:            // const FloatCurrencySymbol    0 0 0               T_NUMBER
                value = Integer.valueOf( 2);
                break;
            case LeadCurrInsideNeg:            // const LeadCurrInsideNeg    0 0 0               T_NUMBER
                value = Integer.valueOf( 1);
                break;
            case LeadCurrOutsideNeg:            // const LeadCurrOutsideNeg    0 0 0               T_NUMBER
                value = Integer.valueOf( 0);
                break;
            case TrailCurrInsideNeg:            // const TrailCurrInsideNeg    0 0 0               T_NUMBER
                value = Integer.valueOf( 3);
                break;
            case TrailCurrOutsideNeg:            // const TrailCurrOutsideNeg    0 0 0               T_NUMBER
                value = Integer.valueOf( 2);
                break;
            case NoNegativeSign:            // const NoNegativeSign    0 0 0               T_NUMBER
                value = Integer.valueOf( 0);
                break;
            case LeadingMinus:            // const LeadingMinus    0 0 0               T_NUMBER
                value = Integer.valueOf( 1);
                break;
            case TrailingMinus:            // const TrailingMinus    0 0 0               T_NUMBER
                value = Integer.valueOf( 2);
                break;
            case BracketedNegatives:            // const BracketedNegatives    0 0 0               T_NUMBER
                value = Integer.valueOf( 3);
                break;
            case Ascending:            // const Ascending    0 0 0               T_NUMBER
                value = Integer.valueOf( 0);
                break;
            case Descending:            // const Descending    0 0 0               T_NUMBER
                value = Integer.valueOf( 1);
                break;
            case Original:            // const Original    0 0 0               T_NUMBER
                value = Integer.valueOf( 2);
                break;
            case YMD:            // const YMD    0 0 0               T_NUMBER
                value = Integer.valueOf( 0);
                break;
            case DMY:            // const DMY    0 0 0               T_NUMBER
                value = Integer.valueOf( 1);
                break;
            case MDY:            // const MDY    0 0 0               T_NUMBER
                value = Integer.valueOf( 2);
                break;
            case ROTATE_0:
                value = Integer.valueOf( 0);
                break;
            case ROTATE_90:
                value = Integer.valueOf( 90);
                break;
            case ROTATE_180:
                value = Integer.valueOf( 180);
                break;
            case ROTATE_270:
                value = Integer.valueOf( 270);
                break;
            case GLYPH_DEFAULT:
                value = Integer.valueOf( 0);
                break;
            case GLYPH_LEFT:
                value = Integer.valueOf( 2);
                break;
            case GLYPH_RIGHT:
                value = Integer.valueOf( 1);
                break;
            case GLYPH_DOWN:
                value = Integer.valueOf( 3);
                break;
            case GLYPH_UP:
                value = Integer.valueOf( 4);
                break;
            case USE_SYSTEM_LONG_TIME:
                value = Integer.valueOf( 0);
                break;
            case USE_SYSTEM_MEDIUM_TIME:
                value = Integer.valueOf( 3);
                break;
            case USE_SYSTEM_SHORT_TIME:
                value = Integer.valueOf( 1);
                break;
            case USE_SYSTEM_LONG_DATE:
                value = Integer.valueOf( 0);
                break;
            case USE_SYSTEM_MEDIUM_DATE:
                value = Integer.valueOf( 3);
                break;
            case USE_SYSTEM_SHORT_DATE:
                value = Integer.valueOf( 1);
                break;
            case USE_CUSTOM_FORMAT:
                value = Integer.valueOf( 2);
                break;
            case INTEGER_NUMBER_FORMAT:
                value = Integer.valueOf( 3);
                break;
            case FRACTIONAL_NUMBER_FORMAT:
                value = Integer.valueOf( 4);
                break;
            case PERCENT_NUMBER_FORMAT:
                value = Integer.valueOf( 5);
                break;
            case CURRENCY_NUMBER_FORMAT:
                value = Integer.valueOf( 6);
                break;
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
            // An unknown constant ID keeps a null value and type -1; no error is raised.
            default:
                break;
        }
        // A constant that set a value but no type defaults to type 6. Constants with no value
        // (DefaultAttribute and unknown IDs) keep -1.
        if( valueType == -1 && value != null)
        {
            valueType = 6;
        }
    }

    /**
     * Liefert den Typ des Objektes als valueType zurück
     *
     * @param rt IFormulaRunner Formel und Umgebungsumgebungsdaten
     * @return int Liefer je nach Objekt valueType- Werte zurück
     * @throws ReportException
     */
    @Override
    public int getValueType( IFormulaRunner rt)  throws ReportException
    {
        // The array type is computed only once; after the first call valueType is no longer -1, so
        // later calls return the cached value even if the environment passed as rt changes.
        if( konst == array && this.valueType == -1 && this.value instanceof Evaluable[])
        {
            Evaluable[] o  = (Evaluable[])value;
            if( o.length == 0)
            {
                // An empty array reports 256 (0x100) and is not cached, so it is recomputed on
                // every call.
                return 256;
            }
            // Only adjacent pairs are compared, so compatibility is checked as a chain: with three
            // elements, element 0 is never compared directly with element 2.
            for( int i = 0; i < o.length - 1; i++)
            {
                int v1 = o[i].getValueType( rt);
                int v2 = o[i + 1].getValueType( rt);
                // Two neighbouring element types are compatible when they are equal, differ by
                // exactly 128 in either direction, or either one is 2048 (the type given to null
                // values); any other pair raises an array type error that names the second
                // element's index, i + 1.
                if( v1 != v2 && v1 - 128 != v2 && v1 != v2 - 128 && v1 != 2048 && v2 != 2048)
                {
                    throw ASTUtils.createTypeError( i + 1, new int[] {v1}, v2, getPosition( ), this, FormulaUtils.TypeError.array);
                }
            }
            int restype = 0;
            Evaluable[] list = (Evaluable[]) value;

            for( int i = 0; i < list.length; i++)
            {
                int valueType1 = list[i].getValueType( rt);
                restype |= valueType1;
            }
            // The array type is the OR of all element types plus the 0x100 flag. For example,
            // elements of types 6 and 6 give 6 | 0x100 = 0x106, while types 6 and 2048 give 0x806
            // | 0x100 = 0x906.
            this.valueType = restype | 0x100;
            return this.valueType;
        }
        else if( konst == NULL && rt != null && rt.isDesignEnvironment( ) && rt.getNullBehavior( ) == 1)
        {
            //only the null-value has no DefaultValue => this case is for the basic editor
            throw FormulaException.create( ErrorCode.NoDefaultAvailable, getPosition( ), Formula.getValueTypeString( this.valueType));
        }
        return valueType;
    }

    /**
     * Liefert den Wert des Objektes zurück.
     *
     * @param rt IFormulaRunner Formel und Umgebungsumgebungsdaten
     * @return Object Wert des Objektes
     * @throws ReportException
     */
    @Override
    public Object eval( IFormulaRunner rt) throws ReportException
    {
        if( konst == array)
        {
            // A plain Object[] (not an Evaluable[]) is returned as stored, without copying, so
            // callers share the same array.
            Object[] array_res = (Object[])value;
            if( value instanceof Evaluable[])
            {
                array_res = new Object[array_res.length];
                int type = valueType & ~0x100;
                Evaluable[] list = (Evaluable[]) value;
                // The element type is guessed only in null-aware or debug runs, and only when the
                // stored type with 0x100 removed falls outside 1..255. For example, 0x906 with the
                // flag removed is 0x806, which is out of range and so triggers the guess.
                if( (rt.getNullBehavior( ) != 0 || rt.isDebug( )) && (type >= 256 || type <= 0)) // array can only by statics filled. So we try to find a type.
                {
                    Map<Integer, Integer> count = new HashMap<>( );
                    for( int j = 0; j < array_res.length; j++)
                    {
                        if( list[j] != null )
                        {
                            int type2 = list[j].getValueType( rt);
                            // Only simple element types in the range 1..255 are counted; array,
                            // null (2048) and other flagged types are ignored.
                            if( type2 < 256 && type2 > 0)
                            {
                                Integer key = Integer.valueOf( type2);
                                Integer t = count.get( key);
                                if( t != null)
                                {
                                    count.put( key, Integer.valueOf( t.intValue( ) + 1));
                                }
                                else
                                {
                                    count.put( key, Integer.valueOf( 1));
                                }
                            }
                        }
                    }
                    int t = -1;
                    int u = -1;
                    for( Map.Entry<Integer, Integer> entry : count.entrySet( ))
                    {
                        // u is never updated, so every entry has a count greater than -1; t
                        // therefore ends up as the last key produced by HashMap iteration, not
                        // necessarily the most frequent type.
                        if( entry.getValue( ).intValue( ) > u)
                        {
                            t = entry.getKey( ).intValue( );
                        }
                    }
                    // If no simple element type was found, t stays -1 and the type computed
                    // earlier is kept.
                    if( t < 256 && t >= 0)
                    {
                        type = t;
                    }
                }

                for( int j = 0; j < array_res.length; j++)
                {
                    // Each element is evaluated with the chosen element type, and the result is
                    // written into a new Object[]; the stored Evaluable[] is never overwritten.
                    array_res[j] = ASTUtils.getEvalValue( list[j], getPosition( ), type, rt);
                }
            }
            return array_res;
        }
        return value;
    }

    /**
     * Überprüft ob das Objekt im übergebenen Kontext gültig ist.
     * Objekte sind immer ohne Einschränkungen im jeden Context gültig.
     *
     * @param rt IFormulaRunner aktuelle Formel und Umgebungsdaten
     * @param parameter int das zu testende Context
     */
    @Override
    public void checkContext( IFormulaRunner rt, int parameter)
    {
        // constants are valid in every context
    }

    /**
     * Liefert die benötigte Zeit (für die Auswertung) der Objekte
     *
     * @param rt IFormulaRunner aktuelle Formel und Umgebungsdaten
     * @return int benötigte Zeit für die Evaluierung des Objektes
     */
    @Override
    public int getEvaluateTime( IFormulaRunner rt) throws ReportException
    {
        // The evaluation time of an array is the largest time among its Evaluable elements; other
        // elements count as 0.
        if( value != null && konst == array)
        {
            int time = 0;
            int size = ((Object[])value).length;
            for( int i = 0; i < size; i++)
            {
                Object curObj = ((Object[])value)[i];
                if( curObj instanceof Evaluable)
                {
                    int childTime = ((Evaluable)curObj).getEvaluateTime( rt);
                    if( childTime > time)
                    {
                        time = childTime;
                    }
                }
            }
            return time;
        }
        return 0;
    }

    /**
     * Diese Methode generiert eine neue formelähnliche Darstellung
     * des Objektes. Das Ergebnis darf aber nicht unebdingt formelähnlich sein
     *
     * @return String neue formelähnliche Darstellung des Knotens
     */
    @Override
    public String toString()
    {
        String s = "";
        if( konst == array)
        {
            Object[] list = (Object[])value;
            s = s + "[";
            if( list != null)
            {
                for( int i = 0; i < list.length; i++)
                {
                    // Elements are printed with String.valueOf, so a null element appears as
                    // "null".
                    s = s + String.valueOf( list[i]);
                    if( i != list.length - 1)
                    {
                        s = s + ",";
                    }
                }
            }
            s += "]";
            return s;
        }
        return String.valueOf( this.value);
    }

    //================================== Eigene Methoden ===================================

    /**
     * Generiert eine SQL-Darstellung des Objektes
     *
     * @param rt         IFormulaRunner aktuelle Formel und Umgebungsdaten
     * @param sqlSyntax  SQL-Syntax der Datenbankverbindung
     * @param asStringExpression boolean are we called within cast(), show it is false to guarantee a correct datatype
     * @param asExpression boolean kommt von einer Expression (in Select Klausel)
     * @return String SQL Darstellung des Objektes
     */
    @Override
    public String toSql( IFormulaRunner rt, SqlSyntax sqlSyntax, boolean asStringExpression, boolean asExpression) throws ReportException
    {
        // A null value whose type carries the 0x100 or 0x80 flag cannot be written as SQL, so an
        // SQL error is raised at this node's position.
        if( value == null && ((valueType & 0x100) != 0 || (valueType & 0x80) != 0))
        {
            throw ASTUtils.createSQLError( getPosition( ));
        }
        try
        {
            return toSql( value, rt, sqlSyntax, isFunctionParameter());
        }
        catch( FormulaException ex)
        {
            // The exception is reported at this node's position, because the static helper has no
            // position of its own.
            ex.setPosition( getPosition( ));
            throw ex;
        }
    }

    /**
     * Generiert eine SQL-Darstellung für das übergebene Objekt
     *
     * @param obj       Object Das zu ersetzende Objekt
     * @param rt        IFormulaRunner aktuelle Formel und Umgebungsdaten
     * @param sqlSyntax SQL-Syntax der Datenbankverbindung
     * @return String SQL Darstellung des Objektes
     */
    public static String toSql( Object obj, IFormulaRunner rt, SqlSyntax sqlSyntax) throws ReportException
    {
        return toSql( obj, rt, sqlSyntax, false);
    }

    /**
     * Generiert eine SQL-Darstellung für das übergebene Objekt
     * 
     * @param obj Das zu ersetzende Objekt
     * @param rt aktuelle Formel und Umgebungsdaten
     * @param sqlSyntax SQL-Syntax der Datenbankverbindung
     * @param isFunctionParameter ob das Objekt ein Funktionsparameter ist
     * @return SQL Darstellung des Objektes
     */
    private static String toSql( Object obj, IFormulaRunner rt, SqlSyntax sqlSyntax, boolean isFunctionParameter)
            throws ReportException
    {
        if( obj == null)
        {
            return "null";
        }
        if( obj instanceof Evaluable)
        {
            if( obj instanceof FormulaRange)
            {
                // Nested ranges and constants write their own SQL; any other Evaluable cannot
                // appear inside a literal and raises an SQL error that has no position.
                return ((Evaluable)obj).toSql( rt, sqlSyntax, false, false);
            }
            if( obj instanceof Objekt)
            {
                return ((Objekt)obj).toSql( rt, sqlSyntax, false, false);
            }
            throw ASTUtils.createSQLError( );
        }
        if( obj instanceof String)
        {
            return sqlSyntax.convertStringToSQLSyntax( (String)obj, isFunctionParameter);
        }
        // The java.sql subclasses must be tested before java.util.Date, because all three extend
        // it.
        if( obj instanceof java.sql.Date)
        {
            // Date and timestamp values use JDBC escape syntax. The String forms of java.sql.Date
            // and Timestamp are yyyy-mm-dd and yyyy-mm-dd hh:mm:ss.fffffffff.
            return "{d '" + obj + "'}";
        }
        if( obj instanceof java.sql.Time)
        {
            // Time values use the JDBC time escape.
            return "{t '" + obj + "'}";
        }
        if( obj instanceof java.sql.Timestamp)
        {
            return "{ts '" + obj + "'}";
        }
        // A java.util.Date that is not one of the SQL subtypes is converted to a Timestamp so that
        // it gets the ts escape.
        if( obj instanceof java.util.Date)
        {
            return "{ts '" + new Timestamp( ((java.util.Date)obj).getTime( )) + "'}";
        }
        if( obj instanceof Boolean)
        {
            return sqlSyntax.convertToBoolean( ((Boolean)obj).booleanValue( ));
        }
        if( obj instanceof Object[])
        {
            // An array becomes a parenthesised, comma-separated list suitable for an IN clause.
            // For example, {1, "a"} becomes (1,'a'), assuming the syntax quotes the string that
            // way.
            String arrayString = "(";
            for( int i = 0; i < ((Object[])obj).length; i++)
            {
                if( i > 0)
                {
                    arrayString += ',';
                }
                Object curObj = ((Object[])obj)[i];
                if( curObj instanceof Evaluable)
                {
                    arrayString += ((Evaluable)curObj).toSql( rt, sqlSyntax, false, false);
                }
                else
                {
                    // Nested non-Evaluable elements are always converted with isFunctionParameter
                    // set to false, whatever the outer flag is.
                    arrayString += toSql( curObj, rt, sqlSyntax);
                }
            }
            return arrayString + ')';
        }
        // Numbers and any other values fall back to toString, so their SQL form depends on that
        // method.
        return obj.toString( );
    }

    /**
     * Liefert eine Kopie des Knotens
     *
     * @return EvaluableBase Kopie des Knotens
     */
    @Override
    EvaluableBase duplicate()
    {
        Objekt dup = new Objekt( value, valueType, getPosition( ));
        // The copy is made through the inference constructor, which can replace a type of 0 or -1.
        // Reassigning it here restores the exact type for constants.
        if( konst != noConst)
        {
            dup.valueType = valueType;
        }
        dup.functionParameter = functionParameter;
        // konst is copied explicitly, because the value-based constructor would otherwise set it
        // to array or noConst.
        dup.konst = this.konst;
        if( value instanceof Object[])
        {
            Object[] list = (Object[])value;
            // The copy gets its own array so that optimizeInternal on one node cannot replace the
            // elements of the other. The elements themselves are shared.
            dup.value = Arrays.copyOf( list, list.length);
        }
        return dup;
    }

    /**
     * Vereinfacht (optimiert) das Objekt
     *
     * @param rt IFormulaRunner aktuelle Formel und Umgebungsdaten
     * @return Evaluable Optimierfter Knoten
     */
    @Override
    Evaluable optimizeInternal( IFormulaRunner rt) throws ReportException
    {
        if( value instanceof Object[])
        {
            Object[] list = (Object[])value;
            for( int i = 0; i < list.length; i++)
            {
                if( list[i] instanceof Evaluable)
                {
                    // Optimised elements replace the originals in the shared array, so this node
                    // is changed in place and returned.
                    list[i] = ((Evaluable)list[i]).optimize( rt);
                }
            }
        }
        return this;
    }

    /**
     * Überprüft ob der Knoten schon Daten enthält welche referenziert werden o.ä.
     * Diese Methode wird nur zur Überprüfung benötigt!
     *
     * @param rt IFormulaRunner aktuelle Formel und Umgebungsdaten
     */
    @Override
    @SuppressWarnings("null")
    public void setReferencing( IFormulaRunner rt) throws ReportException
    {
        // Only nodes marked as arrays forward referencing to their elements.
        if( konst == array && value != null)
        {
            Object[] list = (Object[])value;
            for( int i = 0; i < list.length; i++)
            {
                if( list[i] instanceof Evaluable)
                {
                    ((Evaluable)list[i]).setReferencing( rt);
                }
            }
        }
    }

    /**
     * Setzt das Objekt als Funktionsparameter auf true und mit false wird das Flag wieder gelöscht.
     *
     * @param functionParameter True-Objekt ist ein Funktionsparameter
     */
    public void setFunctionParameter( boolean functionParameter)
    {
        this.functionParameter = functionParameter;
    }

    /**
     * Überprüft ob das Objekt ein Parameter einer Funktion ist.
     *
     * @return True-Objekt ist ein Funktionsparameter
     */

    public boolean isFunctionParameter()
    {
        return functionParameter;
    }

    /**
     * Liefert True wenn das Objekt ein Array ist
     *
     * @return True Objekt vom typ Array
     * @design
     */
    public boolean isArray()
    {
        return konst == Objekt.array;
    }

    /**
     * Liefert eine Liste der Knoten, die vom Knoten abhängig sind
     *
     * @return EvaluableInternal[] die vom Knoten abhängigen Knoten oder null, wenn es keine gibt
     * @design
     */
    @Override
    public EvaluableInternal[] getParameters()
    {
        EvaluableInternal[] parameters = null;
        if( value instanceof Object[])
        {
            List<EvaluableInternal> list = new ArrayList<>( );
            addEvaluables( (Object[])value, list);
            // An array with no Evaluable elements returns null instead of an empty array.
            if( list.size( ) > 0)
            {
                parameters = list.toArray( new EvaluableInternal[list.size( )]);
            }
        }
        return parameters;
    }

    /**
     * Liefert die IntId der ersezten Konstante
     *
     * @return int Konstanten-Id
     */
    public int getConstantID()
    {
        return this.konst;
    }

}
