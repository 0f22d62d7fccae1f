/*
 * Translates report property names to integer tokens and tokens back to names, sorts names by the
 * kind of value they expect, and supplies for each property the constant names allowed in its
 * formulas. A static block fills two lookup tables once, at class load, and class loading fails if
 * a token or a name is registered twice. Several old spellings share one token, so the
 * name-to-token table holds more entries than the reverse table. expectedReturnValueForName uses
 * its own literal lists rather than those tables. The singleton reads the allowed constants from a
 * bundled XML resource through a SAX handler on first request and keeps the result.
 */
package com.inet.report;

import com.inet.lib.list.IntStringMap;
import com.inet.lib.list.StringIntMap;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Static parts are initialised in textual order: symbols, then propertyNames, then the static
 * block, then instance. Each table therefore exists before the block writes into it, and the
 * singleton is created only after both tables are full. Only allowedConstants and the two
 * protected loaders belong to the instance.
 */
public class PropertyConstants
{
    /**
     * Each int token here has a matching *_SYMBOL string further down, and the static block links
     * each pair. Reusing a value for a second token makes putPropertyName throw while the class
     * loads, so a new token needs a value that is not yet registered.
     */
    public static final int USE_SYSTEM_DEFAULT_FORMAT = 1018;

    public static final int NUMERAL_LANGUAGE = 1095;

    public static final int SUPPRESS_IF_ZERO = 1019;

    public static final int NEGATIVE_TYPE = 1020;

    public static final int USE_THOUSANDS_SEPARATOR = 1021;

    public static final int USE_LEADING_ZERO = 1022;

    public static final int N_DECIMAL_PLACES = 1023;

    public static final int ROUNDING_TYPE = 1024;

    public static final int ROUNDING_MODE = 2024;

    public static final int CURRENCY_SYMBOL_TYPE = 1025;

    public static final int USE_ONE_CURRENCY_SYMBOL_PER_PAGE = 1026;

    public static final int CURRENCY_POSITION = 1027;

    public static final int THOUSANDS_SEPARATOR_SYMBOL = 1028;

    public static final int DECIMAL_SEPARATOR_SYMBOL = 1029;

    public static final int CURRENCY_SYMBOL = 1030;

    public static final int ALLOW_FIELD_CLIPPING = 1031;

    public static final int REVERSE_SIGN_FOR_DISPLAY = 1032;

    public static final int ZERO_VALUE_STRING = 1033;

    /**
     * These strings are the keys toToken looks up and the values propertyTypeToString returns.
     * expectedReturnValueForName repeats them as literals instead of referring to these constants,
     * so a changed string must also be changed there.
     */
    public static final String USE_SYSTEM_DEFAULT_FORMAT_SYMBOL = "use system default format";

    public static final String NUMERAL_LANGUAGE_SYMBOL = "numeral language";

    public static final String SUPPRESS_IF_ZERO_SYMBOL = "suppress if zero";

    public static final String NEGATIVE_TYPE_SYMBOL = "negative type";

    /**
     * Old misspelled name, still accepted as symbol.
     */
    public static final String USE_THOUSANDS_SEPARATOR_SYMBOL_OLD = "use thousand seperators";

    /**
     * Both this spelling and the _OLD one map to USE_THOUSANDS_SEPARATOR in symbols. Only this one
     * is stored in propertyNames, so propertyTypeToString(1021) returns "use thousand separators".
     */
    public static final String USE_THOUSANDS_SEPARATOR_SYMBOL = "use thousand separators";

    public static final String USE_LEADING_ZERO_SYMBOL = "use leading zero";

    public static final String N_DECIMAL_PLACES_SYMBOL = "n decimal places";

    public static final String ROUNDING_TYPE_SYMBOL = "rounding type";

    public static final String ROUNDING_MODE_SYMBOL = "rounding mode";

    public static final String CURRENCY_SYMBOL_TYPE_SYMBOL = "currency symbol type";

    public static final String USE_ONE_CURRENCY_SYMBOL_PER_PAGE_SYMBOL = "use one currency symbol per page";

    public static final String CURRENCY_POSITION_SYMBOL = "currency position";

    /**
     * The two _OLD separator names are entered only in symbols. For tokens 1028 and 1029 the
     * reverse table holds the spellings without _OLD.
     */
    public static final String THOUSANDS_SEPARATOR_SYMBOL_SYMBOL_OLD = "thousand seperators symbol";

    public static final String DECIMAL_SEPARATOR_SYMBOL_SYMBOL_OLD = "decimal seperators symbol";

    public static final String THOUSANDS_SEPARATOR_SYMBOL_SYMBOL = "thousand separators symbol";

    public static final String DECIMAL_SEPARATOR_SYMBOL_SYMBOL = "decimal separators symbol";

    public static final String CURRENCY_SYMBOL_SYMBOL = "currency symbol";

    public static final String ZERO_VALUE_STRING_SYMBOL = "zero value string";

    public static final String REVERSE_SIGN_FOR_DISPLAY_SYMBOL = "use reverse sign for display";

    public static final String ALLOW_FIELD_CLIPPING_SYMBOL = "allow field clipping";

    /**
     * Registered in both directions like the other number format tokens, and classified as a
     * string (11) by expectedReturnValueForName.
     */
    public static final int CURRENCY_SEPARATOR = 1303;

    public static final String CURRENCY_SEPARATOR_SYMBOL = "currency separator";

    /**
     * The *_LINE_STYLE tokens are keyed by the strings "left border", "right border", "top border"
     * and "bottom border". FORE_COLOR is keyed by "border color". Lookups by name use those
     * strings, not the constant names.
     */
    public static final int LEFT_LINE_STYLE = 1069;

    public static final int RIGHT_LINE_STYLE = 1070;

    public static final int TOP_LINE_STYLE = 1071;

    public static final int BOTTOM_LINE_STYLE = 1072;

    public static final int BACK_COLOR = 1073;

    public static final int FORE_COLOR = 1074;

    public static final int TIGHT_HORIZONTAL = 1075;

    public static final int DROP_SHADOW = 1076;

    public static final String LEFT_LINE_STYLE_SYMBOL = "left border";

    public static final String RIGHT_LINE_STYLE_SYMBOL = "right border";

    public static final String TOP_LINE_STYLE_SYMBOL = "top border";

    public static final String BOTTOM_LINE_STYLE_SYMBOL = "bottom border";

    public static final String TIGHT_HORIZONTAL_SYMBOL = "tight horizontal";

    /**
     * TIGHT_HORIZONTAL has two names: this one and TIGHT_HORIZONTAL_SYMBOL both resolve to 1075.
     * The reverse table stores this one, so propertyTypeToString(1075) gives "eng horizontal".
     * expectedReturnValueForName lists only this spelling, in its untyped group, so "tight
     * horizontal" returns -1 without the debug line.
     */
    public static final String ENG_HORIZONTAL_SYMBOL = "eng horizontal";

    public static final String DROP_SHADOW_SYMBOL = "drop shadow";

    public static final String FORE_COLOR_SYMBOL = "border color";

    public static final String BACK_COLOR_SYMBOL = "background color";

    public static final int CORNER_ELLIPSE = 1103;

    public static final String CORNER_ELLIPSE_SYMBOL = "corner ellipse";

    /**
     * Font tokens run 1011 to 1017. FONT_NUMBER and its name are registered in both tables but
     * fall in the untyped group of expectedReturnValueForName.
     */
    public static final int FONT_SIZE = 1011;

    public static final int FONT_NAME = 1012;

    public static final int FONT_STYLE = 1013;

    public static final int FONT_COLOR = 1014;

    public static final int FONT_STRIKEOUT = 1015;

    public static final int FONT_UNDERLINE = 1016;

    public static final int FONT_NUMBER = 1017;

    public static final String FONT_NAME_SYMBOL = "font name";

    public static final String FONT_SIZE_SYMBOL = "font size";

    public static final String FONT_COLOR_SYMBOL = "font color";

    public static final String FONT_STYLE_SYMBOL = "font style";

    public static final String FONT_STRIKEOUT_SYMBOL = "strikeout";

    public static final String FONT_UNDERLINE_SYMBOL = "underline";

    public static final String FONT_NUMBER_SYMBOL = "font number";

    public static final int GLYPH_ORIENTATION = 1110;

    public static final String GLYPH_ORIENTATION_SYMBOL = "glyph orientation";

    public static final int SUPPRESS = 1001;

    public static final int SUPPRESS_IF_DUPLICATED = 1002;

    public static final int HOR_ALIGN = 1003;

    /**
     * This token is registered only in symbols. toToken("horizontal align picture") returns
     * 9185432, but propertyTypeToString(9185432) has no stored name and returns the digits
     * "9185432".
     */
    public static final int PIC_HOR_ALIGN = 9185432;

    public static final int CAN_GROW = 1004;

    public static final int CAN_GROW_COUNT = 1005;

    /**
     * Registered in both tables; "keep together" is classified as boolean (8).
     */
    public static final int KEEP_TOGETHER = 1006;

    public static final int CLOSE_BORDER_ON_PAGE_BREAK = 1007;

    public static final int TOOL_TIP_TEXT = 1008;

    public static final int TEXT_ROTATION = 1009;

    public static final String SUPPRESS_SYMBOL = "suppress";

    public static final String PIC_HOR_ALIGN_SYMBOL = "horizontal align picture";

    public static final String HOR_ALIGN_SYMBOL = "horizontal align";

    public static final String VER_ALIGN_SYMBOL = "vertical align";

    public static final String KEEP_TOGETHER_SYMBOL = "keep together";

    public static final String CLOSE_BORDER_ON_PAGE_BREAK_SYMBOL = "close border on page break";

    public static final String CAN_GROW_SYMBOL = "can grow";

    public static final String CAN_GROW_COUNT_SYMBOL = "can grow count";

    public static final String TOOL_TIP_TEXT_SYMBOL = "quick info text";

    public static final String TEXT_ROTATION_SYMBOL = "text rotation";

    public static final String SUPPRESS_IF_DUPLICATED_SYMBOL = "suppress if duplicated";

    /**
     * Both "suppress if duplicated" and this spelling resolve to SUPPRESS_IF_DUPLICATED in
     * symbols. The reverse table stores this spelling, so propertyTypeToString(1002) returns
     * "suppress if dublicated".
     */
    public static final String SUPPRESS_IF_DUBLICATED_SYMBOL = "suppress if dublicated";

    public static final int MANUAL_FORMAT = 1010;

    public static final String MANUAL_FORMAT_SYMBOL = "manual format";

    public static final int HYPERLINK_TYPE = 1096;

    public static final int HYPERLINK_TARGET = 1097;

    public static final int HYPERLINK_URL = 1098;

    /**
     * The hyperlink names differ in type: "link type" and "url" are in the untyped group and
     * return -1, while "target" is classified as a string (11).
     */
    public static final String HYPERLINK_TYPE_SYMBOL = "link type";

    public static final String HYPERLINK_TARGET_SYMBOL = "target";

    public static final String HYPERLINK_URL_SYMBOL = "url";

    public static final int LINE_STYLE = 1099;

    public static final int LINE_COLOR = 1100;

    public static final int EXPAND_TO_BOTTOM_OF_PAGE = 1101;

    public static final int LINE_WIDTH = 1102;

    /**
     * "style" and "color" are short keys in the same name table as every other property. Another
     * property can't reuse either string without putSymbol throwing at class load.
     */
    public static final String LINE_STYLE_SYMBOL = "style";

    public static final String LINE_WIDTH_SYMBOL = "line width";

    public static final String LINE_COLOR_SYMBOL = "color";

    public static final String EXPAND_TO_BOTTOM_OF_PAGE_SYMBOL = "expand to bottom of page when printing";

    public static final int TEXT_INTERPRETATION = 1061;

    public static final int INDENT_FIRST_LINE = 1062;

    public static final int LEFT_INDENT = 1063;

    public static final int RIGHT_INDENT = 1064;

    public static final int LINE_DISTANCE = 1065;

    public static final int LINE_DISTANCE_OF = 1066;

    public static final int LINE_DISTANCE_NORMAL = 1067;

    public static final int LINE_DISTANCE_PTS = 1068;

    /**
     * These three tokens lie far outside the 10xx block but live in the same two tables.
     * putPropertyName only requires that each token is registered once, not that tokens are
     * contiguous.
     */
    public static final int LINE_SPACING_RELATIVE = 121212;

    public static final int LINE_SPACING_ABSOLUTE = 121213;

    public static final int BASE_URL = 121214;

    public static final String INDENT_FIRST_LINE_SYMBOL = "indent first line";

    public static final String LEFT_INDENT_SYMBOL = "left indent";

    public static final String RIGHT_INDENT_SYMBOL = "right indent";

    public static final String LINE_SPACING_RELATIVE_SYMBOL = "line spacing relative";

    public static final String LINE_SPACING_ABSOLUTE_SYMBOL = "line spacing absolute";

    public static final String LINE_DISTANCE_SYMBOL = "line distance";

    public static final String LINE_DISTANCE_OF_SYMBOL = "line distance of";

    public static final String LINE_DISTANCE_NORMAL_SYMBOL = "line distance normal";

    public static final String LINE_DISTANCE_PTS_SYMBOL = "line distance pts";

    public static final String TEXT_INTERPRETATION_SYMBOL = "text interpretation";

    public static final String BASE_URL_SYMBOL = "base url";

    /**
     * Image tokens run 1800 to 1811. VER_ALIGN (1806) sits here in the numbers but is keyed by
     * "vertical align", which expectedReturnValueForName classifies as a number (6).
     */
    public static final int CROPPING_LEFT = 1800;

    public static final int CROPPING_RIGHT = 1801;

    public static final int CROPPING_TOP = 1802;

    public static final int CROPPING_BOTTOM = 1803;

    public static final int SCALE_WIDTH = 1804;

    public static final int SCALE_HEIGHT = 1805;

    public static final int VER_ALIGN = 1806;

    public static final int SCALE_METHOD = 1807;

    public static final int SCALE_OPTION = 1808;

    public static final int CAN_SHRINK = 1809;

    /**
     * Image location property
     */
    public static final int IMAGE_LOCATION = 1810;

    /**
     * Image key property
     */
    public static final int IMAGE_KEY = 1811;

    public static final String CROPPING_LEFT_SYMBOL = "cropping left";

    public static final String CROPPING_RIGHT_SYMBOL = "cropping right";

    public static final String CROPPING_TOP_SYMBOL = "cropping top";

    public static final String CROPPING_BOTTOM_SYMBOL = "cropping bottom";

    public static final String SCALE_WIDTH_SYMBOL = "scale width";

    public static final String SCALE_HEIGHT_SYMBOL = "scale height";

    public static final String SCALE_OPTION_SYMBOL = "scale option";

    /**
     * SCALE_METHOD is looked up by the string "zoom method", which is in the untyped group of
     * expectedReturnValueForName.
     */
    public static final String SCALE_METHOD_SYMBOL = "zoom method";

    public static final String CAN_SHRINK_SYMBOL = "can shrink";

    /**
     * Image location property
     */
    public static final String IMAGE_LOCATION_SYMBOL = "image location";

    /**
     * Image key property
     */
    public static final String IMAGE_KEY_SYMBOL = "image key";

    /**
     * Of the subreport names, only the two label names are classified, as strings. "on demand" and
     * "report id" are in the untyped group.
     */
    public static final int ONDEMAND = 1083;

    public static final int ONDEMAND_LINK_LABEL = 1200;

    public static final int ONDEMAND_TAB_LABEL = 1084;

    public static final int SUBREPORT_ID = 1085;

    public static final String ONDEMAND_SYMBOL = "on demand";

    public static final String ONDEMAND_LINK_LABEL_SYMBOL = "on demand link label";

    public static final String ONDEMAND_TAB_LABEL_SYMBOL = "on demand tab label";

    public static final String SUBREPORT_ID_SYMBOL = "report id";

    public static final int CLASSNAME = 1300;

    public static final String CLASSNAME_SYMBOL = "classname";

    public static final String PAINT_TO_IMAGE_SYMBOL = "paintToImage";

    public static final int JAVA_BEAN_PROPERTY_FORMULA = 1302;

    public static final String JAVA_BEAN_PROPERTY_FORMULA_SYMBOL = "javaBeanFormula";

    public static final int JAVA_BEAN_SCALE = 1304;

    /**
     * The bare string "scale" is the key for JAVA_BEAN_SCALE (1304) and is classified as a number
     * (6). No other property may use "scale" as its name.
     */
    public static final String JAVA_BEAN_SCALE_SYMBOL = "scale";

    /**
     * Items of a form field
     */
    public static final int FORM_FIELD_ITEMS = 1400;

    /**
     * FORM_FIELD_ITEMS is registered only in symbols, so toToken gives 1400 but
     * propertyTypeToString(1400) returns "1400". The name is in none of the
     * expectedReturnValueForName lists, so the result is -1 with no debug line.
     */
    public static final String FORM_FIELD_ITEMS_SYMBOL = "form field items";

    /**
     * Date format tokens run 1034 to 1048. The two system default tokens below use much larger
     * values and are registered in both tables like the rest.
     */
    public static final int DATE_ORDER = 1034;

    public static final int YEAR_TYPE = 1035;

    public static final int MONTH_TYPE = 1036;

    public static final int DAY_TYPE = 1037;

    public static final int DAY_OF_WEEK_TYPE = 1038;

    public static final int SYSTEM_DEFAULT_DATE_TYPE = 1039;

    public static final int SYSTEM_DEFAULT_TIME_TYPE = 1001039;

    public static final int SYSTEM_DEFAULT_NUMBER_TYPE = 1001040;

    public static final int DATE_ERA_TYPE = 1040;

    public static final int DATE_CALENDAR_TYPE = 1041;

    public static final int DATE_ZERO_SEPARATOR = 1042;

    public static final int DATE_FIRST_SEPARATOR = 1043;

    public static final int DATE_SECOND_SEPARATOR = 1044;

    public static final int DATE_THIRD_SEPARATOR = 1045;

    public static final int DAY_OF_WEEK_SEPARATOR = 1046;

    public static final int DAY_OF_WEEK_POSITION = 1047;

    public static final int DAY_OF_WEEK_ENCLOSURE = 1048;

    public static final String DATE_ORDER_SYMBOL = "date order";

    public static final String YEAR_TYPE_SYMBOL = "year type";

    public static final String MONTH_TYPE_SYMBOL = "month type";

    public static final String DAY_TYPE_SYMBOL = "day type";

    public static final String DAY_OF_WEEK_TYPE_SYMBOL = "day of week type";

    public static final String SYSTEM_DEFAULT_DATE_TYPE_SYMBOL = "date windows default type";

    public static final String SYSTEM_DEFAULT_TIME_TYPE_SYMBOL = "system default time type";

    public static final String SYSTEM_DEFAULT_NUMBER_TYPE_SYMBOL = "system default number type";

    public static final String DATE_ERA_TYPE_SYMBOL = "date era type";

    public static final String DATE_CALENDAR_TYPE_SYMBOL = "date calendar type";

    /**
     * Each separator name ending in _OLD resolves to the same token as its newer spelling, but
     * only the newer spelling is stored token-to-name. expectedReturnValueForName classifies both
     * spellings as strings.
     */
    public static final String DATE_ZERO_SEPARATOR_SYMBOL_OLD = "date zero seperator";

    public static final String DATE_FIRST_SEPARATOR_SYMBOL_OLD = "date first seperator";

    public static final String DATE_SECOND_SEPARATOR_SYMBOL_OLD = "date second seperator";

    public static final String DATE_THIRD_SEPARATOR_SYMBOL_OLD = "date third seperator";

    public static final String DAY_OF_WEEK_SEPARATOR_SYMBOL_OLD = "day of week seperator";

    public static final String DATE_ZERO_SEPARATOR_SYMBOL = "date zero separator";

    public static final String DATE_FIRST_SEPARATOR_SYMBOL = "date first separator";

    public static final String DATE_SECOND_SEPARATOR_SYMBOL = "date second separator";

    public static final String DATE_THIRD_SEPARATOR_SYMBOL = "date third separator";

    public static final String DAY_OF_WEEK_SEPARATOR_SYMBOL = "day of week separator";

    public static final String DAY_OF_WEEK_POSITION_SYMBOL = "day of week position";

    public static final String DAY_OF_WEEK_ENCLOSURE_SYMBOL = "day of week enclosure";

    /**
     * Time format tokens run 1049 to 1057; the two separator tokens again have an _OLD alias in
     * symbols only.
     */
    public static final int TIME_BASE = 1049;

    public static final int AM_PM_ORDER = 1050;

    public static final int HOUR_TYPE = 1051;

    public static final int MINUTE_TYPE = 1052;

    public static final int SECOND_TYPE = 1053;

    public static final int HOUR_MINUTE_SEPARATOR = 1054;

    public static final int MINUTE_SECOND_SEPARATOR = 1055;

    public static final int AM_STRING = 1056;

    public static final int PM_STRING = 1057;

    public static final String TIME_BASE_SYMBOL = "time base";

    public static final String AM_PM_ORDER_SYMBOL = "am pm order";

    public static final String HOUR_TYPE_SYMBOL = "hour type";

    public static final String MINUTE_TYPE_SYMBOL = "minute type";

    public static final String SECOND_TYPE_SYMBOL = "second type";

    public static final String HOUR_MINUTE_SEPARATOR_SYMBOL_OLD = "hour minute seperator";

    public static final String MINUTE_SECOND_SEPARATOR_SYMBOL_OLD = "minute second seperator";

    public static final String HOUR_MINUTE_SEPARATOR_SYMBOL = "hour minute separator";

    public static final String MINUTE_SECOND_SEPARATOR_SYMBOL = "minute second separator";

    public static final String AM_STRING_SYMBOL = "am string";

    public static final String PM_STRING_SYMBOL = "pm string";

    /**
     * DATE_TIME_SEPARATOR has the alias "date time seperator" in symbols. "date time order" is
     * classified as a number and both separator spellings as strings.
     */
    public static final int DATE_TIME_ORDER_TYPE = 1058;

    public static final int DATE_TIME_SEPARATOR = 1059;

    public static final String DATE_TIME_ORDER_TYPE_SYMBOL = "date time order";

    public static final String DATE_TIME_SEPARATOR_SYMBOL_OLD = "date time seperator";

    public static final String DATE_TIME_SEPARATOR_SYMBOL = "date time separator";

    public static final int BOOLEAN_OUTPUT_TYPE = 1060;

    public static final String BOOLEAN_OUTPUT_TYPE_SYMBOL = "boolean output type";

    /**
     * Section tokens run 1086 to 1093. Their names are classified as boolean, except "hold minimal
     * pagefooter free", which is in the untyped group.
     */
    public static final int UNDERLAY_FOLLOW = 1086;

    public static final int SUPPRESS_IF_BLANK = 1087;

    public static final int NEW_PAGE_BEFORE = 1088;

    public static final int NEW_PAGE_AFTER = 1089;

    public static final int RESET_PAGE_NUMBER = 1090;

    public static final int AT_BOTTOM_OF_PAGE = 1091;

    public static final int DRILLDOWN = 1092;

    public static final int HOLD_MINIMAL_PAGEFOOTER_FREE = 1093;

    public static final String DRILLDOWN_SYMBOL = "drill down";

    public static final String AT_BOTTOM_OF_PAGE_SYMBOL = "print at bottom of page";

    public static final String NEW_PAGE_BEFORE_SYMBOL = "new page before";

    public static final String NEW_PAGE_AFTER_SYMBOL = "new page after";

    public static final String RESET_PAGE_NUMBER_SYMBOL = "reset pagenumber after";

    public static final String SUPPRESS_IF_BLANK_SYMBOL = "suppress empty section";

    public static final String UNDERLAY_FOLLOW_SYMBOL = "underlay following section";

    public static final String HOLD_MINIMAL_PAGEFOOTER_FREE_SYMBOL = "hold minimal pagefooter free";

    /**
     * Position and size use these strings directly as the symbol names. Their tokens are the
     * separate *_TOKEN ints 183 to 188 below, and the static block pairs each string with its
     * *_TOKEN value in both tables.
     */
    public static final String X_POSITION = "x_position";

    public static final String Y_POSITION = "y_position";

    public static final String X2_POSITION = "x2_position";

    public static final String Y2_POSITION = "y2_position";

    public static final String WIDTH = "width";

    public static final String HEIGHT = "height";

    public static final int X_POSITION_TOKEN = 183;

    public static final int Y_POSITION_TOKEN = 184;

    public static final int X2_POSITION_TOKEN = 185;

    public static final int Y2_POSITION_TOKEN = 186;

    public static final int WIDTH_TOKEN = 187;

    public static final int HEIGHT_TOKEN = 188;

    public static final String GROUP_NAME_FORMULA_SYMBOL = "group name formula";

    public static final String GROUP_ORDER_FORMULA_SYMBOL = "group oder";

    /**
     * Group formula tokens. "group name formula" is classified as a string, while the name stored
     * for GROUP_ORDER_FORMULA is in the untyped group.
     */
    public static final int GROUP_NAME_FORMULA = 270;

    public static final int GROUP_ORDER_FORMULA = 515;

    public static final String SORT_DIRECTION_FORMULA_SYMBOL = "SortDirectionFormula";

    public static final int SORT_DIRECTION_FORMULA = 602;

    /**
     * The crosstab names have no named int tokens. The static block gives them literal tokens 449
     * to 466 in symbols, and only 449 also gets a reverse name. So
     * toToken("suppressRowGrandTotals") is 450 while propertyTypeToString(450) returns "450".
     */
    public static final String SUPPRESSCOLUMNGRANDTOTALS_SYMBOL = "suppressColumnGrandTotals";

    public static final String SUPPRESSROWGRANDTOTALS_SYMBOL = "suppressRowGrandTotals";

    public static final String SUPPRESSEMPTYCOLUMNS_SYMBOL = "suppressEmptyColumns";

    public static final String SUPPRESSEMPTYROWS_SYMBOL = "suppressEmptyRows";

    /**
     * ROW_TOTAL_ON_TOP_SYMBOL holds the string "rowTotalOnLeft" and is registered with token 465.
     * COLUMN_TOTAL_ON_LEFT_SYMBOL holds "columnTotalOnTop" with 466. Lookups go by these string
     * values.
     */
    public static final String ROW_TOTAL_ON_TOP_SYMBOL = "rowTotalOnLeft";

    public static final String COLUMN_TOTAL_ON_LEFT_SYMBOL = "columnTotalOnTop";

    public static final String SUPPRESSGROUPLABEL_SYMBOL = "suppressGroupLabel";

    public static final String SUPPRESSSUBTOTAL_SYMBOL = "suppressGroupTotal";

    /**
     * symbols of properties
     */
    public static final StringIntMap symbols = new StringIntMap();

    public static final String COLOR_FORMULA_SYMBOL = "ColorFormula";

    /**
     * Formula tokens in the 100291 and 103412 to 103424 range are registered in both tables. Of
     * their names, only the four marker names are classified by expectedReturnValueForName.
     */
    public static final int COLOR_FORMULA = 100291;

    public static final String FORMULA_MARKER_FIRST_SYMBOL = "markerFrom";

    public static final int FORMULA_MARKER_FIRST = 103412;

    public static final String FORMULA_MARKER_SECOND_SYMBOL = "markerTo";

    public static final int FORMULA_MARKER_SECOND = 103413;

    /**
     * The two date marker names are the only ones classified as date time (15). Their plain
     * counterparts "markerFrom" and "markerTo" are classified as numbers (6).
     */
    public static final String FORMULA_MARKER_FIRST_DATE_SYMBOL = "markerFromDate";

    public static final int FORMULA_MARKER_FIRST_DATE = 103414;

    public static final String FORMULA_MARKER_SECOND_DATE_SYMBOL = "markerToDate";

    public static final int FORMULA_MARKER_SECOND_DATE = 103415;

    /**
     * None of the chart title and axis names appear in expectedReturnValueForName, so they return
     * -1 without logging. Any type-based handling of them has to be added to those literal lists.
     */
    public static final int FORMULA_CHART_TEXT_TITLE = 103416;

    public static final String FORMULA_CHART_TEXT_TITLE_SYMBOL = "chartTitle";

    public static final int FORMULA_CHART_TEXT_SUBTITLE = 103417;

    public static final String FORMULA_CHART_TEXT_SUBTITLE_SYMBOL = "chartSubTitle";

    public static final int FORMULA_CHART_TEXT_FOOTNOTE = 103418;

    public static final String FORMULA_CHART_TEXT_FOOTNOTE_SYMBOL = "chartFootnote";

    public static final int FORMULA_CHART_TEXT_CATEGORYTITLE = 103419;

    public static final String FORMULA_CHART_TEXT_CATEGORYTITLE_SYMBOL = "categoryAxisTitle";

    public static final int FORMULA_CHART_TEXT_SERIESTITLE = 103420;

    public static final String FORMULA_CHART_TEXT_SERIESTITLE_SYMBOL = "seriesAxisTitle";

    public static final int FORMULA_CHART_TEXT_DATATITLE = 103421;

    public static final String FORMULA_CHART_TEXT_DATATITLE_SYMBOL = "dataAxisTitle";

    public static final int FORMULA_CHART_AXIS_NUMBER_OF_DIVISIONS = 103422;

    public static final String FORMULA_CHART_AXIS_NUMBER_OF_DIVISIONS_SYMBOL = "chartAxisNumberOfDivisions";

    public static final int FORMULA_CHART_AXIS_STEPSIZE = 103423;

    public static final String FORMULA_CHART_AXIS_STEPSIZE_SYMBOL = "chartAxisStepsize";

    public static final int FORMULA_CHART_AXIS_SHOW_NTH_LABEL = 103424;

    public static final String FORMULA_CHART_AXIS_SHOW_NTH_LABEL_SYMBOL = "chartAxisShowNthLabel";

    /**
     * Adds token to name in propertyNames and reads a non-null return from put as an earlier name
     * for the same token. It runs only from the static block, so the IllegalStateException
     * surfaces as an ExceptionInInitializerError and the class cannot be used. A duplicate token
     * therefore shows up on the first access to PropertyConstants.
     */
    private static void putPropertyName( int token, String name )
    {
        if( propertyNames.put( token, name ) != null )
        {
            throw new IllegalStateException( "Key " + token + " was set 2 times." );
        }
    }

    /**
     * get the token for the property name
     *
     * @param name the name of the property
     * @return the token from the PropertyConstants
     */
    public static final int toToken( String name )
    {
        return symbols.get( name );
    }

    /**
     * Adds name to token in symbols. Several names may share a token, as with the _OLD spellings,
     * but each name may be entered only once. A repeat makes put return the earlier token instead
     * of -1, and the resulting exception stops the class from loading.
     */
    private static void putSymbol( String name, int token )
    {
        if( symbols.put( name, token ) != -1 )
        {
            throw new IllegalStateException( "Symbol " + name + " was set 2 times." );
        }
    }

    /**
     * Returns the expected return value for the given property name.
     *
     * @param name the name of a property
     * @return the expected return type value, -1 if none
     */
    public static int expectedReturnValueForName( String name )
    {
        // -1 stays for three cases: names in the untyped list, names in no list, and null.
        int returnValue = -1;
        if( "drill down".equals( name ) || "print at bottom of page".equals( name ) || "new page before".equals( name )
            || "new page after".equals( name ) || "reset pagenumber after".equals( name )
            || "suppress empty section".equals( name ) || "underlay following section".equals( name )
            || "suppress".equals( name ) || "keep together".equals( name )
            || "close border on page break".equals( name ) || "can grow".equals( name )
            || "suppress if dublicated".equals( name ) || "suppress if duplicated".equals( name )
            || "drop shadow".equals( name ) || "strikeout".equals( name ) || "underline".equals( name )
            || "suppress if zero".equals( name ) || "use thousand separators".equals( name )
            || "use thousand seperators".equals( name ) || "use leading zero".equals( name )
            || "use one currency symbol per page".equals( name ) || "use reverse sign for display".equals( name )
            || "allow field clipping".equals( name ) || "can shrink".equals( name )
            || "suppressGroupLabel".equals( name ) || "suppressGroupTotal".equals( name ) )
        {
            // Both spellings of the thousands separator flag land here. For example, "use thousand
            // seperators" and "use thousand separators" both give 8.
            returnValue = 8; // boolean
        }
        else if( "horizontal align".equals( name ) || "text rotation".equals( name ) || "left border".equals( name )
            || "right border".equals( name ) || "top border".equals( name ) || "bottom border".equals( name )
            || "border color".equals( name ) || "background color".equals( name ) || "font size".equals( name )
            || "font color".equals( name ) || "font style".equals( name ) || "glyph orientation".equals( name )
            || "text interpretation".equals( name ) || "negative type".equals( name )
            || "n decimal places".equals( name ) || "rounding type".equals( name ) || "rounding mode".equals( name )
            || "currency symbol type".equals( name ) || "currency position".equals( name )
            || "boolean output type".equals( name ) || "date order".equals( name ) || "year type".equals( name )
            || "month type".equals( name ) || "day type".equals( name ) || "day of week type".equals( name )
            || "date windows default type".equals( name ) || "system default time type".equals( name )
            || "system default number type".equals( name ) || "day of week position".equals( name )
            || "day of week enclosure".equals( name ) || "time base".equals( name ) || "am pm order".equals( name )
            || "hour type".equals( name ) || "minute type".equals( name ) || "second type".equals( name )
            || "date time order".equals( name ) || "vertical align".equals( name )
            || "horizontal align picture".equals( name ) || "scale".equals( name )
            || "SortDirectionFormula".equals( name ) || "markerFrom".equals( name ) || "markerTo".equals( name ) )
        {
            // "markerFrom" and "markerTo" give 6 here, while "markerFromDate" and "markerToDate"
            // are caught only by the last branch.
            returnValue = 6; // number
        }
        else if( "quick info text".equals( name ) || "thousand seperators symbol".equals( name )
            || "thousand separators symbol".equals( name ) || "font name".equals( name )
            || "base url".equals( name ) || "decimal seperators symbol".equals( name )
            || "decimal separators symbol".equals( name ) || "currency symbol".equals( name )
            || "currency separator".equals( name ) || "date zero seperator".equals( name )
            || "date first seperator".equals( name ) || "date second seperator".equals( name )
            || "date third seperator".equals( name ) || "day of week seperator".equals( name )
            || "date zero separator".equals( name ) || "date first separator".equals( name )
            || "date second separator".equals( name ) || "date third separator".equals( name )
            || "day of week separator".equals( name ) || "hour minute seperator".equals( name )
            || "hour minute separator".equals( name ) || "minute second seperator".equals( name )
            || "minute second separator".equals( name ) || "am string".equals( name ) || "pm string".equals( name )
            || "date time seperator".equals( name ) || "date time separator".equals( name )  || "target".equals( name )
            || "manual format".equals( name ) || "image location".equals( name ) || "image key".equals( name )
            || "on demand link label".equals( name ) || "on demand tab label".equals( name ) 
            || "group name formula".equals( name ) )
        {
            // Every _OLD separator spelling is listed next to its newer spelling, so both forms
            // give 11.
            returnValue = 11; // string
        }

        // known properties without an expected return type
        else if( "hold minimal pagefooter free".equals( name ) || "can grow count".equals( name )
            || "eng horizontal".equals( name ) || "font number".equals( name )
            || "indent first line".equals( name ) || "left indent".equals( name )
            || "right indent".equals( name ) || "line spacing absolute".equals( name )
            || "line spacing relative".equals( name ) || "line distance".equals( name )
            || "line distance of".equals( name ) || "line distance normal".equals( name )
            || "line distance pts".equals( name ) || "use system default format".equals( name )
            || "numeral language".equals( name ) || "zero value string".equals( name )
            || "date era type".equals( name ) || "date calendar type".equals( name )
            || "link type".equals( name ) || "url".equals( name ) || "style".equals( name )
            || "line width".equals( name ) || "color".equals( name )
            || "expand to bottom of page when printing".equals( name ) || "corner ellipse".equals( name )
            || "cropping left".equals( name ) || "cropping right".equals( name ) || "cropping top".equals( name )
            || "cropping bottom".equals( name ) || "scale width".equals( name ) || "scale height".equals( name )
            || "zoom method".equals( name ) || "scale option".equals( name ) || "on demand".equals( name )
            || "report id".equals( name ) || "x_position".equals( name ) || "y_position".equals( name )
            || "x2_position".equals( name ) || "y2_position".equals( name ) || "width".equals( name )
            || "height".equals( name ) || "classname".equals( name ) || "javaBeanFormula".equals( name )
            || "group oder".equals( name ) || "ColorFormula".equals( name ) || "suppressColumnGrandTotals".equals( name )
            || "suppressRowGrandTotals".equals( name ) || "suppressEmptyColumns".equals( name )
            || "suppressEmptyRows".equals( name ) || "columnTotalOnTop".equals( name )
            || "rowTotalOnLeft".equals( name ) )
        {
            // These names are known but have no declared type. The result stays -1, and the only
            // difference from a completely unknown name is this debug line when
            // BaseUtils.isDebug() is true.
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "No type found for given Key" );
            }
        } 
        else if( "markerFromDate".equals( name ) || "markerToDate".equals( name ) )
        {
            // None of the earlier lists contains these two names, so placing this branch last does
            // not change their result.
            returnValue = 15; // date time
        }
        // For example, "can grow" gives 8, "font size" gives 6, "url" gives -1 with a debug line,
        // and "foo" gives -1 silently.
        return returnValue;
    }

    /**
     * convert a property type int value to a String representation
     *
     * @param token the token of the property
     * @return string representation of the property
     */
    public static final String propertyTypeToString( int token )
    {
        String namePropertyType = propertyNames.get( token );
        if( namePropertyType == null )
        {
            return Integer.toString( token );
        }
        return namePropertyType;
    }

    /**
     * Static map to resolve the property name from the token
     */
    private static final IntStringMap propertyNames = new IntStringMap();
    
    /**
     * Fills propertyNames first, then symbols. The two halves are not mirror images: aliases
     * appear only in symbols, PIC_HOR_ALIGN, FORM_FIELD_ITEMS and crosstab tokens 450 to 466 are
     * name-to-token only, and 449 is the only crosstab token in both. A change to one half needs a
     * matching change to the other half where a reverse name is wanted.
     */
    static 
    {
        // token to name
        putPropertyName( DRILLDOWN, DRILLDOWN_SYMBOL );
        putPropertyName( AT_BOTTOM_OF_PAGE, AT_BOTTOM_OF_PAGE_SYMBOL );
        putPropertyName( NEW_PAGE_BEFORE, NEW_PAGE_BEFORE_SYMBOL );
        putPropertyName( NEW_PAGE_AFTER, NEW_PAGE_AFTER_SYMBOL );
        putPropertyName( RESET_PAGE_NUMBER, RESET_PAGE_NUMBER_SYMBOL );
        putPropertyName( SUPPRESS_IF_BLANK, SUPPRESS_IF_BLANK_SYMBOL );
        putPropertyName( UNDERLAY_FOLLOW, UNDERLAY_FOLLOW_SYMBOL );
        putPropertyName( HOLD_MINIMAL_PAGEFOOTER_FREE, HOLD_MINIMAL_PAGEFOOTER_FREE_SYMBOL );

        putPropertyName( SUPPRESS, SUPPRESS_SYMBOL );
        putPropertyName( HOR_ALIGN, HOR_ALIGN_SYMBOL );
        putPropertyName( KEEP_TOGETHER, KEEP_TOGETHER_SYMBOL );
        putPropertyName( CLOSE_BORDER_ON_PAGE_BREAK, CLOSE_BORDER_ON_PAGE_BREAK_SYMBOL );
        putPropertyName( CAN_GROW, CAN_GROW_SYMBOL );
        putPropertyName( CAN_GROW_COUNT, CAN_GROW_COUNT_SYMBOL );
        putPropertyName( TOOL_TIP_TEXT, TOOL_TIP_TEXT_SYMBOL );
        putPropertyName( TEXT_ROTATION, TEXT_ROTATION_SYMBOL );
        // The stored reverse name for 1002 is the "dublicated" spelling. Both spellings are added
        // to symbols further down.
        putPropertyName( SUPPRESS_IF_DUPLICATED, SUPPRESS_IF_DUBLICATED_SYMBOL );

        putPropertyName( LEFT_LINE_STYLE, LEFT_LINE_STYLE_SYMBOL );
        putPropertyName( RIGHT_LINE_STYLE, RIGHT_LINE_STYLE_SYMBOL );
        putPropertyName( TOP_LINE_STYLE, TOP_LINE_STYLE_SYMBOL );
        putPropertyName( BOTTOM_LINE_STYLE, BOTTOM_LINE_STYLE_SYMBOL );
        // 1075 is given the "eng horizontal" name in this direction; both names resolve to 1075 in
        // symbols.
        putPropertyName( TIGHT_HORIZONTAL, ENG_HORIZONTAL_SYMBOL );
        putPropertyName( DROP_SHADOW, DROP_SHADOW_SYMBOL );
        putPropertyName( FORE_COLOR, FORE_COLOR_SYMBOL );
        putPropertyName( BACK_COLOR, BACK_COLOR_SYMBOL );

        putPropertyName( FONT_NAME, FONT_NAME_SYMBOL );
        putPropertyName( FONT_SIZE, FONT_SIZE_SYMBOL );
        putPropertyName( FONT_COLOR, FONT_COLOR_SYMBOL );
        putPropertyName( FONT_STYLE, FONT_STYLE_SYMBOL );

        putPropertyName( FONT_STRIKEOUT, FONT_STRIKEOUT_SYMBOL );

        putPropertyName( FONT_UNDERLINE, FONT_UNDERLINE_SYMBOL );
        putPropertyName( FONT_NUMBER, FONT_NUMBER_SYMBOL );
        putPropertyName( GLYPH_ORIENTATION, GLYPH_ORIENTATION_SYMBOL );

        putPropertyName( INDENT_FIRST_LINE, INDENT_FIRST_LINE_SYMBOL );
        putPropertyName( LEFT_INDENT, LEFT_INDENT_SYMBOL );
        putPropertyName( RIGHT_INDENT, RIGHT_INDENT_SYMBOL );
        putPropertyName( LINE_SPACING_ABSOLUTE, LINE_SPACING_ABSOLUTE_SYMBOL );
        putPropertyName( LINE_SPACING_RELATIVE, LINE_SPACING_RELATIVE_SYMBOL );
        putPropertyName( LINE_DISTANCE, LINE_DISTANCE_SYMBOL );
        putPropertyName( LINE_DISTANCE_OF, LINE_DISTANCE_OF_SYMBOL );
        putPropertyName( LINE_DISTANCE_NORMAL, LINE_DISTANCE_NORMAL_SYMBOL );
        putPropertyName( LINE_DISTANCE_PTS, LINE_DISTANCE_PTS_SYMBOL );

        putPropertyName( TEXT_INTERPRETATION, TEXT_INTERPRETATION_SYMBOL );
        putPropertyName( BASE_URL, BASE_URL_SYMBOL );

        putPropertyName( USE_SYSTEM_DEFAULT_FORMAT, USE_SYSTEM_DEFAULT_FORMAT_SYMBOL );
        putPropertyName( NUMERAL_LANGUAGE, NUMERAL_LANGUAGE_SYMBOL );
        putPropertyName( SUPPRESS_IF_ZERO, SUPPRESS_IF_ZERO_SYMBOL );
        putPropertyName( NEGATIVE_TYPE, NEGATIVE_TYPE_SYMBOL );
        // Only the current spellings are stored token-to-name. The _OLD names get entries only in
        // the name-to-token half below.
        putPropertyName( USE_THOUSANDS_SEPARATOR, USE_THOUSANDS_SEPARATOR_SYMBOL );
        putPropertyName( USE_LEADING_ZERO, USE_LEADING_ZERO_SYMBOL );
        putPropertyName( N_DECIMAL_PLACES, N_DECIMAL_PLACES_SYMBOL );
        putPropertyName( ROUNDING_TYPE, ROUNDING_TYPE_SYMBOL );
        putPropertyName( ROUNDING_MODE, ROUNDING_MODE_SYMBOL );
        putPropertyName( CURRENCY_SYMBOL_TYPE, CURRENCY_SYMBOL_TYPE_SYMBOL );
        putPropertyName( USE_ONE_CURRENCY_SYMBOL_PER_PAGE, USE_ONE_CURRENCY_SYMBOL_PER_PAGE_SYMBOL );
        putPropertyName( CURRENCY_POSITION, CURRENCY_POSITION_SYMBOL );
        putPropertyName( THOUSANDS_SEPARATOR_SYMBOL, THOUSANDS_SEPARATOR_SYMBOL_SYMBOL );
        putPropertyName( DECIMAL_SEPARATOR_SYMBOL, DECIMAL_SEPARATOR_SYMBOL_SYMBOL );
        putPropertyName( CURRENCY_SYMBOL, CURRENCY_SYMBOL_SYMBOL );
        putPropertyName( ZERO_VALUE_STRING, ZERO_VALUE_STRING_SYMBOL );
        putPropertyName( REVERSE_SIGN_FOR_DISPLAY, REVERSE_SIGN_FOR_DISPLAY_SYMBOL );
        putPropertyName( ALLOW_FIELD_CLIPPING, ALLOW_FIELD_CLIPPING_SYMBOL );
        putPropertyName( CURRENCY_SEPARATOR, CURRENCY_SEPARATOR_SYMBOL );

        putPropertyName( BOOLEAN_OUTPUT_TYPE, BOOLEAN_OUTPUT_TYPE_SYMBOL );

        putPropertyName( DATE_ORDER, DATE_ORDER_SYMBOL );
        putPropertyName( YEAR_TYPE, YEAR_TYPE_SYMBOL );
        putPropertyName( MONTH_TYPE, MONTH_TYPE_SYMBOL );
        putPropertyName( DAY_TYPE, DAY_TYPE_SYMBOL );
        putPropertyName( DAY_OF_WEEK_TYPE, DAY_OF_WEEK_TYPE_SYMBOL );
        putPropertyName( SYSTEM_DEFAULT_DATE_TYPE, SYSTEM_DEFAULT_DATE_TYPE_SYMBOL );
        putPropertyName( SYSTEM_DEFAULT_TIME_TYPE, SYSTEM_DEFAULT_TIME_TYPE_SYMBOL );
        putPropertyName( SYSTEM_DEFAULT_NUMBER_TYPE, SYSTEM_DEFAULT_NUMBER_TYPE_SYMBOL );

        putPropertyName( DATE_ERA_TYPE, DATE_ERA_TYPE_SYMBOL );
        putPropertyName( DATE_CALENDAR_TYPE, DATE_CALENDAR_TYPE_SYMBOL );
        putPropertyName( DATE_ZERO_SEPARATOR, DATE_ZERO_SEPARATOR_SYMBOL );
        putPropertyName( DATE_FIRST_SEPARATOR, DATE_FIRST_SEPARATOR_SYMBOL );
        putPropertyName( DATE_SECOND_SEPARATOR, DATE_SECOND_SEPARATOR_SYMBOL );
        putPropertyName( DATE_THIRD_SEPARATOR, DATE_THIRD_SEPARATOR_SYMBOL );
        putPropertyName( DAY_OF_WEEK_SEPARATOR, DAY_OF_WEEK_SEPARATOR_SYMBOL );
        putPropertyName( DAY_OF_WEEK_POSITION, DAY_OF_WEEK_POSITION_SYMBOL );
        putPropertyName( DAY_OF_WEEK_ENCLOSURE, DAY_OF_WEEK_ENCLOSURE_SYMBOL );

        putPropertyName( TIME_BASE, TIME_BASE_SYMBOL );
        putPropertyName( AM_PM_ORDER, AM_PM_ORDER_SYMBOL );
        putPropertyName( HOUR_TYPE, HOUR_TYPE_SYMBOL );
        putPropertyName( MINUTE_TYPE, MINUTE_TYPE_SYMBOL );
        putPropertyName( SECOND_TYPE, SECOND_TYPE_SYMBOL );
        putPropertyName( HOUR_MINUTE_SEPARATOR, HOUR_MINUTE_SEPARATOR_SYMBOL );
        putPropertyName( MINUTE_SECOND_SEPARATOR, MINUTE_SECOND_SEPARATOR_SYMBOL );
        putPropertyName( AM_STRING, AM_STRING_SYMBOL );
        putPropertyName( PM_STRING, PM_STRING_SYMBOL );

        putPropertyName( DATE_TIME_ORDER_TYPE, DATE_TIME_ORDER_TYPE_SYMBOL );
        putPropertyName( DATE_TIME_SEPARATOR, DATE_TIME_SEPARATOR_SYMBOL );

        // hyperlink
        putPropertyName( HYPERLINK_TYPE, HYPERLINK_TYPE_SYMBOL );
        putPropertyName( HYPERLINK_TARGET, HYPERLINK_TARGET_SYMBOL );
        putPropertyName( HYPERLINK_URL, HYPERLINK_URL_SYMBOL );

        putPropertyName( MANUAL_FORMAT, MANUAL_FORMAT_SYMBOL );

        putPropertyName( LINE_STYLE, LINE_STYLE_SYMBOL );
        putPropertyName( LINE_WIDTH, LINE_WIDTH_SYMBOL );
        putPropertyName( LINE_COLOR, LINE_COLOR_SYMBOL );
        putPropertyName( EXPAND_TO_BOTTOM_OF_PAGE, EXPAND_TO_BOTTOM_OF_PAGE_SYMBOL );
        putPropertyName( CORNER_ELLIPSE, CORNER_ELLIPSE_SYMBOL );

        // image
        putPropertyName( CROPPING_LEFT, CROPPING_LEFT_SYMBOL );
        putPropertyName( CROPPING_RIGHT, CROPPING_RIGHT_SYMBOL );
        putPropertyName( CROPPING_TOP, CROPPING_TOP_SYMBOL );
        putPropertyName( CROPPING_BOTTOM, CROPPING_BOTTOM_SYMBOL );
        putPropertyName( SCALE_WIDTH, SCALE_WIDTH_SYMBOL );
        putPropertyName( SCALE_HEIGHT, SCALE_HEIGHT_SYMBOL );
        putPropertyName( SCALE_METHOD, SCALE_METHOD_SYMBOL );
        putPropertyName( SCALE_OPTION, SCALE_OPTION_SYMBOL );
        putPropertyName( VER_ALIGN, VER_ALIGN_SYMBOL );
        putPropertyName( CAN_SHRINK, CAN_SHRINK_SYMBOL );
        putPropertyName( IMAGE_LOCATION, IMAGE_LOCATION_SYMBOL );
        putPropertyName( IMAGE_KEY, IMAGE_KEY_SYMBOL );

        // subreport
        putPropertyName( ONDEMAND, ONDEMAND_SYMBOL );
        putPropertyName( ONDEMAND_LINK_LABEL, ONDEMAND_LINK_LABEL_SYMBOL );
        putPropertyName( ONDEMAND_TAB_LABEL, ONDEMAND_TAB_LABEL_SYMBOL );
        putPropertyName( SUBREPORT_ID, SUBREPORT_ID_SYMBOL );

        // position and size
        putPropertyName( X_POSITION_TOKEN, X_POSITION );
        putPropertyName( Y_POSITION_TOKEN, Y_POSITION );
        putPropertyName( X2_POSITION_TOKEN, X2_POSITION );
        putPropertyName( Y2_POSITION_TOKEN, Y2_POSITION );
        putPropertyName( WIDTH_TOKEN, WIDTH );
        putPropertyName( HEIGHT_TOKEN, HEIGHT );

        // classname symbol
        putPropertyName( CLASSNAME, CLASSNAME_SYMBOL );

        // javabean formula
        putPropertyName( JAVA_BEAN_PROPERTY_FORMULA, JAVA_BEAN_PROPERTY_FORMULA_SYMBOL );

        // javabean scale
        putPropertyName( JAVA_BEAN_SCALE, JAVA_BEAN_SCALE_SYMBOL );

        putPropertyName( GROUP_NAME_FORMULA, GROUP_NAME_FORMULA_SYMBOL );
        putPropertyName( GROUP_ORDER_FORMULA, GROUP_ORDER_FORMULA_SYMBOL );

        putPropertyName( SORT_DIRECTION_FORMULA, SORT_DIRECTION_FORMULA_SYMBOL );

        // Color Formula
        putPropertyName( COLOR_FORMULA, COLOR_FORMULA_SYMBOL );
        putPropertyName( FORMULA_MARKER_FIRST, FORMULA_MARKER_FIRST_SYMBOL );
        putPropertyName( FORMULA_MARKER_SECOND, FORMULA_MARKER_SECOND_SYMBOL );
        putPropertyName( FORMULA_MARKER_FIRST_DATE, FORMULA_MARKER_FIRST_DATE_SYMBOL );
        putPropertyName( FORMULA_MARKER_SECOND_DATE, FORMULA_MARKER_SECOND_DATE_SYMBOL );

        putPropertyName( FORMULA_CHART_TEXT_TITLE, FORMULA_CHART_TEXT_TITLE_SYMBOL );
        putPropertyName( FORMULA_CHART_TEXT_SUBTITLE, FORMULA_CHART_TEXT_SUBTITLE_SYMBOL );
        putPropertyName( FORMULA_CHART_TEXT_FOOTNOTE, FORMULA_CHART_TEXT_FOOTNOTE_SYMBOL );
        putPropertyName( FORMULA_CHART_TEXT_CATEGORYTITLE, FORMULA_CHART_TEXT_CATEGORYTITLE_SYMBOL );
        putPropertyName( FORMULA_CHART_TEXT_SERIESTITLE, FORMULA_CHART_TEXT_SERIESTITLE_SYMBOL );
        putPropertyName( FORMULA_CHART_TEXT_DATATITLE, FORMULA_CHART_TEXT_DATATITLE_SYMBOL );

        putPropertyName( FORMULA_CHART_AXIS_NUMBER_OF_DIVISIONS, FORMULA_CHART_AXIS_NUMBER_OF_DIVISIONS_SYMBOL );
        putPropertyName( FORMULA_CHART_AXIS_STEPSIZE, FORMULA_CHART_AXIS_STEPSIZE_SYMBOL );
        putPropertyName( FORMULA_CHART_AXIS_SHOW_NTH_LABEL, FORMULA_CHART_AXIS_SHOW_NTH_LABEL_SYMBOL );

        // Literal token for the crosstab name. It is the only crosstab token given a reverse name,
        // so tokens 450 to 466 registered below fall back to digits in propertyTypeToString.
        putPropertyName( 449, SUPPRESSCOLUMNGRANDTOTALS_SYMBOL );

        // name to token
        putSymbol( DRILLDOWN_SYMBOL, DRILLDOWN );
        putSymbol( AT_BOTTOM_OF_PAGE_SYMBOL, AT_BOTTOM_OF_PAGE );
        putSymbol( NEW_PAGE_BEFORE_SYMBOL, NEW_PAGE_BEFORE );
        putSymbol( NEW_PAGE_AFTER_SYMBOL, NEW_PAGE_AFTER );
        putSymbol( RESET_PAGE_NUMBER_SYMBOL, RESET_PAGE_NUMBER );
        putSymbol( SUPPRESS_IF_BLANK_SYMBOL, SUPPRESS_IF_BLANK );
        putSymbol( UNDERLAY_FOLLOW_SYMBOL, UNDERLAY_FOLLOW );
        putSymbol( HOLD_MINIMAL_PAGEFOOTER_FREE_SYMBOL, HOLD_MINIMAL_PAGEFOOTER_FREE );

        putSymbol( SUPPRESS_SYMBOL, SUPPRESS );
        // Registered only in this direction, so the large PIC_HOR_ALIGN token has no reverse name.
        putSymbol( PIC_HOR_ALIGN_SYMBOL, PIC_HOR_ALIGN );
        putSymbol( HOR_ALIGN_SYMBOL, HOR_ALIGN );
        putSymbol( CLOSE_BORDER_ON_PAGE_BREAK_SYMBOL, CLOSE_BORDER_ON_PAGE_BREAK );
        putSymbol( CAN_GROW_SYMBOL, CAN_GROW );
        putSymbol( CAN_GROW_COUNT_SYMBOL, CAN_GROW_COUNT );
        putSymbol( KEEP_TOGETHER_SYMBOL, KEEP_TOGETHER );
        putSymbol( TOOL_TIP_TEXT_SYMBOL, TOOL_TIP_TEXT );
        putSymbol( TEXT_ROTATION_SYMBOL, TEXT_ROTATION );
        putSymbol( SUPPRESS_IF_DUPLICATED_SYMBOL, SUPPRESS_IF_DUPLICATED );
        // A second name for an already used token is accepted, because putSymbol rejects only a
        // repeated name, never a repeated token.
        putSymbol( SUPPRESS_IF_DUBLICATED_SYMBOL, SUPPRESS_IF_DUPLICATED );

        putSymbol( LEFT_LINE_STYLE_SYMBOL, LEFT_LINE_STYLE );
        putSymbol( RIGHT_LINE_STYLE_SYMBOL, RIGHT_LINE_STYLE );
        putSymbol( TOP_LINE_STYLE_SYMBOL, TOP_LINE_STYLE );
        putSymbol( BOTTOM_LINE_STYLE_SYMBOL, BOTTOM_LINE_STYLE );
        // Both horizontal names point to the same token. Removing either line makes that spelling
        // unknown to toToken and to getAllowedFormulaConstants.
        putSymbol( ENG_HORIZONTAL_SYMBOL, TIGHT_HORIZONTAL );
        putSymbol( TIGHT_HORIZONTAL_SYMBOL, TIGHT_HORIZONTAL );
        putSymbol( DROP_SHADOW_SYMBOL, DROP_SHADOW );
        putSymbol( FORE_COLOR_SYMBOL, FORE_COLOR );
        putSymbol( BACK_COLOR_SYMBOL, BACK_COLOR );

        putSymbol( FONT_NAME_SYMBOL, FONT_NAME );
        putSymbol( FONT_SIZE_SYMBOL, FONT_SIZE );
        putSymbol( FONT_COLOR_SYMBOL, FONT_COLOR );
        putSymbol( FONT_STYLE_SYMBOL, FONT_STYLE );

        putSymbol( FONT_STRIKEOUT_SYMBOL, FONT_STRIKEOUT );

        putSymbol( FONT_UNDERLINE_SYMBOL, FONT_UNDERLINE );
        putSymbol( FONT_NUMBER_SYMBOL, FONT_NUMBER );
        putSymbol( GLYPH_ORIENTATION_SYMBOL, GLYPH_ORIENTATION );

        putSymbol( INDENT_FIRST_LINE_SYMBOL, INDENT_FIRST_LINE );
        putSymbol( LEFT_INDENT_SYMBOL, LEFT_INDENT );
        putSymbol( RIGHT_INDENT_SYMBOL, RIGHT_INDENT );
        putSymbol( LINE_SPACING_ABSOLUTE_SYMBOL, LINE_SPACING_ABSOLUTE );
        putSymbol( LINE_SPACING_RELATIVE_SYMBOL, LINE_SPACING_RELATIVE );
        putSymbol( LINE_DISTANCE_SYMBOL, LINE_DISTANCE );
        putSymbol( LINE_DISTANCE_OF_SYMBOL, LINE_DISTANCE_OF );
        putSymbol( LINE_DISTANCE_NORMAL_SYMBOL, LINE_DISTANCE_NORMAL );
        putSymbol( LINE_DISTANCE_PTS_SYMBOL, LINE_DISTANCE_PTS );

        putSymbol( TEXT_INTERPRETATION_SYMBOL, TEXT_INTERPRETATION );
        putSymbol( BASE_URL_SYMBOL, BASE_URL );

        putSymbol( USE_SYSTEM_DEFAULT_FORMAT_SYMBOL, USE_SYSTEM_DEFAULT_FORMAT );
        putSymbol( NUMERAL_LANGUAGE_SYMBOL, NUMERAL_LANGUAGE );
        putSymbol( SUPPRESS_IF_ZERO_SYMBOL, SUPPRESS_IF_ZERO );
        putSymbol( NEGATIVE_TYPE_SYMBOL, NEGATIVE_TYPE );
        // Old and new spellings are entered side by side, so reports that use either spelling
        // resolve to 1021.
        putSymbol( USE_THOUSANDS_SEPARATOR_SYMBOL_OLD, USE_THOUSANDS_SEPARATOR );
        putSymbol( USE_THOUSANDS_SEPARATOR_SYMBOL, USE_THOUSANDS_SEPARATOR );
        putSymbol( USE_LEADING_ZERO_SYMBOL, USE_LEADING_ZERO );
        putSymbol( N_DECIMAL_PLACES_SYMBOL, N_DECIMAL_PLACES );
        putSymbol( ROUNDING_TYPE_SYMBOL, ROUNDING_TYPE );
        putSymbol( ROUNDING_MODE_SYMBOL, ROUNDING_MODE );
        putSymbol( CURRENCY_SYMBOL_TYPE_SYMBOL, CURRENCY_SYMBOL_TYPE );
        putSymbol( USE_ONE_CURRENCY_SYMBOL_PER_PAGE_SYMBOL, USE_ONE_CURRENCY_SYMBOL_PER_PAGE );
        putSymbol( CURRENCY_POSITION_SYMBOL, CURRENCY_POSITION );
        putSymbol( THOUSANDS_SEPARATOR_SYMBOL_SYMBOL_OLD, THOUSANDS_SEPARATOR_SYMBOL );
        putSymbol( DECIMAL_SEPARATOR_SYMBOL_SYMBOL_OLD, DECIMAL_SEPARATOR_SYMBOL );
        putSymbol( THOUSANDS_SEPARATOR_SYMBOL_SYMBOL, THOUSANDS_SEPARATOR_SYMBOL );
        putSymbol( DECIMAL_SEPARATOR_SYMBOL_SYMBOL, DECIMAL_SEPARATOR_SYMBOL );
        putSymbol( CURRENCY_SYMBOL_SYMBOL, CURRENCY_SYMBOL );
        putSymbol( ZERO_VALUE_STRING_SYMBOL, ZERO_VALUE_STRING );
        putSymbol( REVERSE_SIGN_FOR_DISPLAY_SYMBOL, REVERSE_SIGN_FOR_DISPLAY );
        putSymbol( ALLOW_FIELD_CLIPPING_SYMBOL, ALLOW_FIELD_CLIPPING );
        putSymbol( CURRENCY_SEPARATOR_SYMBOL, CURRENCY_SEPARATOR );

        putSymbol( BOOLEAN_OUTPUT_TYPE_SYMBOL, BOOLEAN_OUTPUT_TYPE );

        putSymbol( DATE_ORDER_SYMBOL, DATE_ORDER );
        putSymbol( YEAR_TYPE_SYMBOL, YEAR_TYPE );
        putSymbol( MONTH_TYPE_SYMBOL, MONTH_TYPE );
        putSymbol( DAY_TYPE_SYMBOL, DAY_TYPE );
        putSymbol( DAY_OF_WEEK_TYPE_SYMBOL, DAY_OF_WEEK_TYPE );
        putSymbol( SYSTEM_DEFAULT_DATE_TYPE_SYMBOL, SYSTEM_DEFAULT_DATE_TYPE );
        putSymbol( SYSTEM_DEFAULT_TIME_TYPE_SYMBOL, SYSTEM_DEFAULT_TIME_TYPE );
        putSymbol( SYSTEM_DEFAULT_NUMBER_TYPE_SYMBOL, SYSTEM_DEFAULT_NUMBER_TYPE );

        putSymbol( DATE_ERA_TYPE_SYMBOL, DATE_ERA_TYPE );
        putSymbol( DATE_CALENDAR_TYPE_SYMBOL, DATE_CALENDAR_TYPE );
        putSymbol( DATE_ZERO_SEPARATOR_SYMBOL_OLD, DATE_ZERO_SEPARATOR );
        putSymbol( DATE_FIRST_SEPARATOR_SYMBOL_OLD, DATE_FIRST_SEPARATOR );
        putSymbol( DATE_SECOND_SEPARATOR_SYMBOL_OLD, DATE_SECOND_SEPARATOR );
        putSymbol( DATE_THIRD_SEPARATOR_SYMBOL_OLD, DATE_THIRD_SEPARATOR );
        putSymbol( DAY_OF_WEEK_SEPARATOR_SYMBOL_OLD, DAY_OF_WEEK_SEPARATOR );
        putSymbol( DATE_ZERO_SEPARATOR_SYMBOL, DATE_ZERO_SEPARATOR );
        putSymbol( DATE_FIRST_SEPARATOR_SYMBOL, DATE_FIRST_SEPARATOR );
        putSymbol( DATE_SECOND_SEPARATOR_SYMBOL, DATE_SECOND_SEPARATOR );
        putSymbol( DATE_THIRD_SEPARATOR_SYMBOL, DATE_THIRD_SEPARATOR );
        putSymbol( DAY_OF_WEEK_SEPARATOR_SYMBOL, DAY_OF_WEEK_SEPARATOR );
        putSymbol( DAY_OF_WEEK_POSITION_SYMBOL, DAY_OF_WEEK_POSITION );
        putSymbol( DAY_OF_WEEK_ENCLOSURE_SYMBOL, DAY_OF_WEEK_ENCLOSURE );

        putSymbol( TIME_BASE_SYMBOL, TIME_BASE );
        putSymbol( AM_PM_ORDER_SYMBOL, AM_PM_ORDER );
        putSymbol( HOUR_TYPE_SYMBOL, HOUR_TYPE );
        putSymbol( MINUTE_TYPE_SYMBOL, MINUTE_TYPE );
        putSymbol( SECOND_TYPE_SYMBOL, SECOND_TYPE );
        putSymbol( HOUR_MINUTE_SEPARATOR_SYMBOL_OLD, HOUR_MINUTE_SEPARATOR );
        putSymbol( MINUTE_SECOND_SEPARATOR_SYMBOL_OLD, MINUTE_SECOND_SEPARATOR );
        putSymbol( HOUR_MINUTE_SEPARATOR_SYMBOL, HOUR_MINUTE_SEPARATOR );
        putSymbol( MINUTE_SECOND_SEPARATOR_SYMBOL, MINUTE_SECOND_SEPARATOR );
        putSymbol( AM_STRING_SYMBOL, AM_STRING );
        putSymbol( PM_STRING_SYMBOL, PM_STRING );

        putSymbol( DATE_TIME_ORDER_TYPE_SYMBOL, DATE_TIME_ORDER_TYPE );
        putSymbol( DATE_TIME_SEPARATOR_SYMBOL_OLD, DATE_TIME_SEPARATOR );
        putSymbol( DATE_TIME_SEPARATOR_SYMBOL, DATE_TIME_SEPARATOR );

        // hyperlink
        putSymbol( HYPERLINK_TYPE_SYMBOL, HYPERLINK_TYPE );
        putSymbol( HYPERLINK_TARGET_SYMBOL, HYPERLINK_TARGET );
        putSymbol( HYPERLINK_URL_SYMBOL, HYPERLINK_URL );

        putSymbol( MANUAL_FORMAT_SYMBOL, MANUAL_FORMAT );

        putSymbol( LINE_STYLE_SYMBOL, LINE_STYLE );
        putSymbol( LINE_WIDTH_SYMBOL, LINE_WIDTH );
        putSymbol( LINE_COLOR_SYMBOL, LINE_COLOR );
        putSymbol( EXPAND_TO_BOTTOM_OF_PAGE_SYMBOL, EXPAND_TO_BOTTOM_OF_PAGE );
        putSymbol( CORNER_ELLIPSE_SYMBOL, CORNER_ELLIPSE );

        // image
        putSymbol( CROPPING_LEFT_SYMBOL, CROPPING_LEFT );
        putSymbol( CROPPING_RIGHT_SYMBOL, CROPPING_RIGHT );
        putSymbol( CROPPING_TOP_SYMBOL, CROPPING_TOP );
        putSymbol( CROPPING_BOTTOM_SYMBOL, CROPPING_BOTTOM );
        putSymbol( SCALE_WIDTH_SYMBOL, SCALE_WIDTH );
        putSymbol( SCALE_HEIGHT_SYMBOL, SCALE_HEIGHT );
        putSymbol( SCALE_METHOD_SYMBOL, SCALE_METHOD );
        putSymbol( SCALE_OPTION_SYMBOL, SCALE_OPTION );
        putSymbol( VER_ALIGN_SYMBOL, VER_ALIGN );
        putSymbol( CAN_SHRINK_SYMBOL, CAN_SHRINK );
        putSymbol( IMAGE_LOCATION_SYMBOL, IMAGE_LOCATION );
        putSymbol( IMAGE_KEY_SYMBOL, IMAGE_KEY );

        // subreport
        putSymbol( ONDEMAND_SYMBOL, ONDEMAND );
        putSymbol( ONDEMAND_LINK_LABEL_SYMBOL, ONDEMAND_LINK_LABEL );
        putSymbol( ONDEMAND_TAB_LABEL_SYMBOL, ONDEMAND_TAB_LABEL );
        putSymbol( SUBREPORT_ID_SYMBOL, SUBREPORT_ID );

        // position and size
        putSymbol( X_POSITION, X_POSITION_TOKEN );
        putSymbol( Y_POSITION, Y_POSITION_TOKEN );
        putSymbol( X2_POSITION, X2_POSITION_TOKEN );
        putSymbol( Y2_POSITION, Y2_POSITION_TOKEN );
        putSymbol( WIDTH, WIDTH_TOKEN );
        putSymbol( HEIGHT, HEIGHT_TOKEN );

        // java beans: classname symbol
        putSymbol( CLASSNAME_SYMBOL, CLASSNAME );

        // javabeans: javabean formula
        putSymbol( JAVA_BEAN_PROPERTY_FORMULA_SYMBOL, JAVA_BEAN_PROPERTY_FORMULA );

        // javabeans: javabean scale
        putSymbol( JAVA_BEAN_SCALE_SYMBOL, JAVA_BEAN_SCALE );

        // items for form fields
        putSymbol( FORM_FIELD_ITEMS_SYMBOL, FORM_FIELD_ITEMS );
        
        // Group formula names are registered in both directions, matching the putPropertyName
        // calls for 270 and 515.
        putSymbol( GROUP_NAME_FORMULA_SYMBOL, GROUP_NAME_FORMULA );
        putSymbol( GROUP_ORDER_FORMULA_SYMBOL, GROUP_ORDER_FORMULA );

        putSymbol( SORT_DIRECTION_FORMULA_SYMBOL, SORT_DIRECTION_FORMULA );

        // Color Formula
        putSymbol( COLOR_FORMULA_SYMBOL, COLOR_FORMULA );
        putSymbol( FORMULA_MARKER_FIRST_SYMBOL, FORMULA_MARKER_FIRST );
        putSymbol( FORMULA_MARKER_SECOND_SYMBOL, FORMULA_MARKER_SECOND );
        putSymbol( FORMULA_MARKER_FIRST_DATE_SYMBOL, FORMULA_MARKER_FIRST_DATE );
        putSymbol( FORMULA_MARKER_SECOND_DATE_SYMBOL, FORMULA_MARKER_SECOND_DATE );

        putSymbol( FORMULA_CHART_TEXT_CATEGORYTITLE_SYMBOL, FORMULA_CHART_TEXT_CATEGORYTITLE );
        putSymbol( FORMULA_CHART_TEXT_DATATITLE_SYMBOL, FORMULA_CHART_TEXT_DATATITLE );
        putSymbol( FORMULA_CHART_TEXT_FOOTNOTE_SYMBOL, FORMULA_CHART_TEXT_FOOTNOTE );
        putSymbol( FORMULA_CHART_TEXT_SERIESTITLE_SYMBOL, FORMULA_CHART_TEXT_SERIESTITLE );
        putSymbol( FORMULA_CHART_TEXT_SUBTITLE_SYMBOL, FORMULA_CHART_TEXT_SUBTITLE );
        putSymbol( FORMULA_CHART_TEXT_TITLE_SYMBOL, FORMULA_CHART_TEXT_TITLE );

        putSymbol(
                   FORMULA_CHART_AXIS_NUMBER_OF_DIVISIONS_SYMBOL,
                   FORMULA_CHART_AXIS_NUMBER_OF_DIVISIONS );
        putSymbol( FORMULA_CHART_AXIS_STEPSIZE_SYMBOL, FORMULA_CHART_AXIS_STEPSIZE );
        putSymbol(
                   FORMULA_CHART_AXIS_SHOW_NTH_LABEL_SYMBOL,
                   FORMULA_CHART_AXIS_SHOW_NTH_LABEL );

        // Crosstab names carry literal tokens with no named constants. Because of these entries,
        // getAllowedFormulaConstants accepts these names even though most of their tokens have no
        // reverse name.
        putSymbol( SUPPRESSCOLUMNGRANDTOTALS_SYMBOL, 449 );
        putSymbol( SUPPRESSROWGRANDTOTALS_SYMBOL, 450 );
        putSymbol( SUPPRESSEMPTYCOLUMNS_SYMBOL, 454 );
        putSymbol( SUPPRESSEMPTYROWS_SYMBOL, 455 );
        // toToken("columnTotalOnTop") gives 466 and toToken("rowTotalOnLeft") gives 465, following
        // the string values of the two constants.
        putSymbol( COLUMN_TOTAL_ON_LEFT_SYMBOL, 466 );
        putSymbol( ROW_TOTAL_ON_TOP_SYMBOL, 465 );
        putSymbol( SUPPRESSGROUPLABEL_SYMBOL, 451 );
        putSymbol( SUPPRESSSUBTOTAL_SYMBOL, 452 );
    }

    /**
     * Declared below the static block, so it is created only after both tables are filled. The
     * implicit constructor leaves allowedConstants null, so no XML is read until the first
     * getAllowedFormulaConstants call.
     */
    private static PropertyConstants instance = new PropertyConstants();

    /**
     * Maps a property name to its allowed constant names. It is null until first use and then kept
     * for the life of the instance. After a failed parse it is an empty map, and no second parse
     * is attempted.
     */
    private Map<String, List<String>> allowedConstants;

    /**
     * @return get the property constants
     */
    public static PropertyConstants getInstance()
    {
        return instance;
    }
    
    /**
     * return allowed Symbols for Properties
     * @param propertyName property Name
     * @return List of allowed Symbols
     */
    public List<String> getAllowedFormulaConstants( String propertyName )
    {
        // The code treats -1 from toToken as unknown, the same value putSymbol reads as "no
        // entry". Aliases such as "use thousand seperators" pass this check.
        if( toToken( propertyName ) == -1 )
        {
            throw new IllegalArgumentException( "unknown property: " + propertyName );
        }
        
        // The first successful check triggers the only parse. Later calls reuse the cached map
        // even if that map is empty.
        if( allowedConstants == null )
        {
            allowedConstants = parseAllowedConstants();
        }
        
        // Lookup is by the exact name passed in, not by token. An alias therefore finds only a
        // list stored in the XML under that same spelling.
        List<String> result = allowedConstants.get( propertyName );
        if( result == null )
        {
            // A fresh list per call, so callers may modify it without affecting later calls. The
            // list returned from the map above is the cached one, so changes to it do show up
            // later.
            result = new ArrayList<String>();
        }
        return result;
    }
    
    /**
     * Parse the file with the allowed symbols for properties.
     * 
     * @return the Map from propertyname to a list of allowed symbols.
     */
    protected Map<String, List<String>> parseAllowedConstants()
    {
        try
        {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Both features stop the parser from loading external general and parameter entities
            // named in the document. A parser that does not support a feature throws here, and the
            // catch below turns that into an empty map.
            factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
            factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
            SAXParser xmlParser = factory.newSAXParser();
            PropertyXmlHandler handler = new PropertyXmlHandler();
            // The URI is passed as a string system id. parse returns only after the whole document
            // has been delivered to the handler.
            xmlParser.parse( getConstantsUri().toString(), handler );
            
            // Store all properties with their constants in a Map
            return handler.getProperties();
        }
        catch( Exception ex )
        {
            // Reached for any failure: a missing resource (a NullPointerException from
            // getConstantsUri), an unsupported feature, malformed XML, or a Constant element
            // outside a Property. The stack trace is printed, and the empty map returned is cached
            // by getAllowedFormulaConstants.
            BaseUtils.printStackTrace( ex );
            return new HashMap<String, List<String>>();
        }
    }
    
    /**
     * Get the location of the constants xml.
     * 
     * @return the File Location.
     */
    protected URI getConstantsUri()
    {
        try
        {
            // If the resource is absent, getResource yields null and toURI throws a
            // NullPointerException. That exception is not caught here and reaches the catch in
            // parseAllowedConstants.
            return PropertyConstants.class.getResource( "/com/inet/report/formula/propertyconstants.xml" ).toURI();
        }
        catch( URISyntaxException ex )
        {
            // Only URISyntaxException is wrapped. The IllegalStateException still ends in the
            // generic catch of parseAllowedConstants.
            throw new IllegalStateException( "can not find propertyconstants.xml", ex );
        }
    }
    
    /**
     * Collects the document into a map from each Property element's name attribute to the name
     * attributes of the Constant elements it encloses. It works as a small state machine:
     * startElement opens a list, endElement files it, and the two current* fields hold what is
     * open.
     */
    private static class PropertyXmlHandler extends DefaultHandler
    {
        /**
         * Name of the Property element whose end has not been seen yet; null between properties.
         */
        private String currentProperty = null;
        /**
         * List being filled for the open Property. It is null outside one, which the Constant
         * branch of startElement depends on.
         */
        private List<String> currentConstants = null;
        /**
         * Result map, created in the constructor and filled only by endElement.
         */
        private Map<String, List<String>> properties;
        
        /**
         * Simple handler to fill properties.
         */
        private PropertyXmlHandler()
        {
            // The map exists from construction, so getProperties can return it even before any
            // parsing.
            properties = new HashMap<String, List<String>>();
        }
        
        /**
         * Matches on qName, case-sensitively; any other element is ignored. A nested Property
         * replaces the open list before it is stored.
         */
        @Override
        public void startElement( String uri, String localName, String qName, Attributes attributes ) throws SAXException
        {
            // When parsing a property, start creating a new constant list and memorize the current property
            if( "Property".equals( qName ) )
            {
                // A Property without a name attribute gets a null name, and its list is later
                // stored under the null key, which HashMap permits.
                currentProperty = attributes.getValue( "name" );
                currentConstants = new ArrayList<String>();
            }
            else if( "Constant".equals( qName ) )
            {
                // A Constant before any Property, or after one has closed, meets a null list and
                // throws a NullPointerException. That aborts the whole parse and leaves an empty
                // map.
                currentConstants.add( attributes.getValue( "name" ) );
            }
        }
        
        /**
         * Only the end of a Property matters. Constant end tags need no action because
         * startElement has already recorded the name.
         */
        @Override
        public void endElement( String uri, String localName, String qName ) throws SAXException
        {
            // When end is reached, put the constant list to the current property and remove the current property
            if( "Property".equals( qName ) )
            {
                // A repeated Property name replaces the list stored earlier, so only the last
                // occurrence in the document counts.
                properties.put( currentProperty, currentConstants );
                // Clearing both fields stops Constants that appear after a closed Property from
                // being added to its list.
                currentProperty = null;
                currentConstants = null;
            }
        }

        /**
         * @return the parsed properties
         * @throws IllegalStateException if no properties map is present
         */
        public Map<String, List<String>> getProperties() throws IllegalStateException
        {
            if( properties == null )
            {
                throw new IllegalStateException( "have not parsed yet!" );
            }
            return properties;
        }
    }
}
