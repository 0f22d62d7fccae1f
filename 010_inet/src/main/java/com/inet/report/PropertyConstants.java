/*
 * Translates report property names to integer tokens and value-type codes, and back, and offers
 * null-tolerant helpers for property formulas. The static block feeds every name, token and type
 * triple through register. register fills three tables and fails class initialization on a
 * repeated name, or on one token given two types. toToken, expectedReturnValueForName,
 * getValueTypeForToken and propertyTypeToString only read those tables. The shared instance parses
 * an XML classpath resource of allowed formula constants on its first getAllowedFormulaConstants
 * call and keeps the result. The remaining static methods set or read defaults on a FormulaField
 * and copy one into an engine.
 */
package com.inet.report;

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
 * Combines two roles. One is a static token registry used through static methods. The other is a
 * singleton whose instance state caches the allowed-constants map read from XML.
 */
public class PropertyConstants {
    /**
     * Integer tokens for number formatting properties. The static block repeats these values as
     * literals instead of referring to the constants, so changing a value here does not change
     * what toToken returns. Both places must be edited together.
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
     * Names under which the number formatting tokens above are registered; lookups go through
     * these exact strings.
     */
    public static final String USE_SYSTEM_DEFAULT_FORMAT_SYMBOL = "use system default format";
    public static final String NUMERAL_LANGUAGE_SYMBOL = "numeral language";
    public static final String SUPPRESS_IF_ZERO_SYMBOL = "suppress if zero";
    public static final String NEGATIVE_TYPE_SYMBOL = "negative type";
    /**
     * The _OLD names keep the "seperator" spelling. The static block registers each of them next
     * to the current spelling, under the same token and type, so both spellings resolve. For
     * example, either thousands name gives 1021.
     */
    public static final String USE_THOUSANDS_SEPARATOR_SYMBOL_OLD = "use thousand seperators";
    public static final String USE_THOUSANDS_SEPARATOR_SYMBOL = "use thousand separators";
    public static final String USE_LEADING_ZERO_SYMBOL = "use leading zero";
    public static final String N_DECIMAL_PLACES_SYMBOL = "n decimal places";
    public static final String ROUNDING_TYPE_SYMBOL = "rounding type";
    public static final String ROUNDING_MODE_SYMBOL = "rounding mode";
    public static final String CURRENCY_SYMBOL_TYPE_SYMBOL = "currency symbol type";
    public static final String USE_ONE_CURRENCY_SYMBOL_PER_PAGE_SYMBOL = "use one currency symbol per page";
    public static final String CURRENCY_POSITION_SYMBOL = "currency position";
    public static final String THOUSANDS_SEPARATOR_SYMBOL_SYMBOL_OLD = "thousand seperators symbol";
    public static final String DECIMAL_SEPARATOR_SYMBOL_SYMBOL_OLD = "decimal seperators symbol";
    public static final String THOUSANDS_SEPARATOR_SYMBOL_SYMBOL = "thousand separators symbol";
    public static final String DECIMAL_SEPARATOR_SYMBOL_SYMBOL = "decimal separators symbol";
    public static final String CURRENCY_SYMBOL_SYMBOL = "currency symbol";
    public static final String ZERO_VALUE_STRING_SYMBOL = "zero value string";
    public static final String REVERSE_SIGN_FOR_DISPLAY_SYMBOL = "use reverse sign for display";
    public static final String ALLOW_FIELD_CLIPPING_SYMBOL = "allow field clipping";

    public static final int CURRENCY_SEPARATOR = 1303;
    public static final String CURRENCY_SEPARATOR_SYMBOL = "currency separator";

    /**
     * Border and color tokens. Several registered names differ from the constant names: FORE_COLOR
     * is registered as "border color" and TIGHT_HORIZONTAL as "eng horizontal".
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
    public static final String ENG_HORIZONTAL_SYMBOL = "eng horizontal";
    public static final String DROP_SHADOW_SYMBOL = "drop shadow";
    public static final String FORE_COLOR_SYMBOL = "border color";
    public static final String BACK_COLOR_SYMBOL = "background color";

    public static final int CORNER_ELLIPSE = 1103;
    public static final String CORNER_ELLIPSE_SYMBOL = "corner ellipse";

    public static final int FONT_SIZE = 1011;
    public static final int FONT_NAME = 1012;
    public static final int FONT_STYLE = 1013;
    public static final int FONT_COLOR = 1014;
    public static final int FONT_STRIKEOUT = 1015;
    public static final int FONT_UNDERLINE = 1016;
    public static final int FONT_NUMBER = 1017;

    /**
     * strikeout and underline are registered without a "font" prefix, so lookups must use the bare
     * words "strikeout" and "underline".
     */
    public static final String FONT_NAME_SYMBOL = "font name";
    public static final String FONT_SIZE_SYMBOL = "font size";
    public static final String FONT_COLOR_SYMBOL = "font color";
    public static final String FONT_STYLE_SYMBOL = "font style";
    public static final String FONT_STRIKEOUT_SYMBOL = "strikeout";
    public static final String FONT_UNDERLINE_SYMBOL = "underline";
    public static final String FONT_NUMBER_SYMBOL = "font number";

    public static final int GLYPH_ORIENTATION = 1110;
    public static final String GLYPH_ORIENTATION_SYMBOL = "glyph orientation";

    /**
     * Layout tokens for report objects. VER_ALIGN is not declared in this group, though its symbol
     * is: it sits with the image tokens as 1806.
     */
    public static final int SUPPRESS = 1001;
    public static final int SUPPRESS_IF_DUPLICATED = 1002;
    public static final int HOR_ALIGN = 1003;
    /**
     * This token lies far outside the range of its neighbours but is registered like them, with
     * type 6, under "horizontal align picture". That is a separate name from "horizontal align".
     */
    public static final int PIC_HOR_ALIGN = 9185432;
    public static final int CAN_GROW = 1004;
    public static final int CAN_GROW_COUNT = 1005;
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
    /**
     * TOOL_TIP_TEXT is registered under "quick info text", not under a form of the constant name.
     */
    public static final String TOOL_TIP_TEXT_SYMBOL = "quick info text";
    public static final String TEXT_ROTATION_SYMBOL = "text rotation";
    public static final String SUPPRESS_IF_DUPLICATED_SYMBOL = "suppress if duplicated";
    /**
     * Second spelling for token 1002. The static block registers it before "suppress if
     * duplicated", so propertyTypeToString(1002) returns the latter.
     */
    public static final String SUPPRESS_IF_DUBLICATED_SYMBOL = "suppress if dublicated";

    public static final int MANUAL_FORMAT = 1010;
    public static final String MANUAL_FORMAT_SYMBOL = "manual format";

    public static final int HYPERLINK_TYPE = 1096;
    public static final int HYPERLINK_TARGET = 1097;
    public static final int HYPERLINK_URL = 1098;
    public static final String HYPERLINK_TYPE_SYMBOL = "link type";
    public static final String HYPERLINK_TARGET_SYMBOL = "target";
    public static final String HYPERLINK_URL_SYMBOL = "url";

    public static final int LINE_STYLE = 1099;
    public static final int LINE_COLOR = 1100;
    public static final int EXPAND_TO_BOTTOM_OF_PAGE = 1101;
    public static final int LINE_WIDTH = 1102;

    /**
     * The line symbols are short generic words such as "style" and "color". Every registered name
     * must be unique across all groups, so no other property can reuse these words without
     * register throwing.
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
     * Tokens need not be contiguous. These two, and BASE_URL below, are registered next to the
     * 1061 to 1068 paragraph tokens.
     */
    public static final int LINE_SPACING_RELATIVE = 121212;
    public static final int LINE_SPACING_ABSOLUTE = 121213;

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

    public static final int BASE_URL = 121214;
    public static final String BASE_URL_SYMBOL = "base url";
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
    public static final int IMAGE_LOCATION = 1810;
    public static final int IMAGE_KEY = 1811;

    public static final String CROPPING_LEFT_SYMBOL = "cropping left";
    public static final String CROPPING_RIGHT_SYMBOL = "cropping right";
    public static final String CROPPING_TOP_SYMBOL = "cropping top";
    public static final String CROPPING_BOTTOM_SYMBOL = "cropping bottom";
    public static final String SCALE_WIDTH_SYMBOL = "scale width";
    public static final String SCALE_HEIGHT_SYMBOL = "scale height";
    public static final String SCALE_OPTION_SYMBOL = "scale option";
    /**
     * SCALE_METHOD (1807) is registered under "zoom method", not "scale method".
     */
    public static final String SCALE_METHOD_SYMBOL = "zoom method";
    public static final String CAN_SHRINK_SYMBOL = "can shrink";
    public static final String IMAGE_LOCATION_SYMBOL = "image location";
    public static final String IMAGE_KEY_SYMBOL = "image key";

    public static final int ONDEMAND = 1083;
    public static final int ONDEMAND_LINK_LABEL = 1200;
    public static final int ONDEMAND_TAB_LABEL = 1084;
    public static final int SUBREPORT_ID = 1085;

    public static final String ONDEMAND_SYMBOL = "on demand";
    public static final String ONDEMAND_LINK_LABEL_SYMBOL = "on demand link label";
    public static final String ONDEMAND_TAB_LABEL_SYMBOL = "on demand tab label";
    /**
     * SUBREPORT_ID (1085) is registered as "report id".
     */
    public static final String SUBREPORT_ID_SYMBOL = "report id";

    public static final int CLASSNAME = 1300;
    public static final String CLASSNAME_SYMBOL = "classname";
    public static final String PAINT_TO_IMAGE_SYMBOL = "paintToImage";
    public static final int JAVA_BEAN_PROPERTY_FORMULA = 1302;
    public static final String JAVA_BEAN_PROPERTY_FORMULA_SYMBOL = "javaBeanFormula";
    public static final int JAVA_BEAN_SCALE = 1304;
    public static final String JAVA_BEAN_SCALE_SYMBOL = "scale";

    /**
     * FORM_FIELD_ITEMS is the only token that the static block registers with type 267.
     */
    public static final int FORM_FIELD_ITEMS = 1400;
    public static final String FORM_FIELD_ITEMS_SYMBOL = "form field items";

    /**
     * Date format tokens. SYSTEM_DEFAULT_TIME_TYPE and SYSTEM_DEFAULT_NUMBER_TYPE are 1000000
     * above 1039 and 1040, which are already taken by SYSTEM_DEFAULT_DATE_TYPE and DATE_ERA_TYPE.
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
    /**
     * SYSTEM_DEFAULT_DATE_TYPE is registered as "date windows default type".
     */
    public static final String SYSTEM_DEFAULT_DATE_TYPE_SYMBOL = "date windows default type";
    public static final String SYSTEM_DEFAULT_TIME_TYPE_SYMBOL = "system default time type";
    public static final String SYSTEM_DEFAULT_NUMBER_TYPE_SYMBOL = "system default number type";
    public static final String DATE_ERA_TYPE_SYMBOL = "date era type";
    public static final String DATE_CALENDAR_TYPE_SYMBOL = "date calendar type";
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

    public static final int DATE_TIME_ORDER_TYPE = 1058;
    public static final int DATE_TIME_SEPARATOR = 1059;

    public static final String DATE_TIME_ORDER_TYPE_SYMBOL = "date time order";
    public static final String DATE_TIME_SEPARATOR_SYMBOL_OLD = "date time seperator";
    public static final String DATE_TIME_SEPARATOR_SYMBOL = "date time separator";

    public static final int BOOLEAN_OUTPUT_TYPE = 1060;

    public static final String BOOLEAN_OUTPUT_TYPE_SYMBOL = "boolean output type";

    /**
     * Section tokens 1086 to 1093. Every one of them is registered with type 8; note the
     * registered name "reset pagenumber after" for RESET_PAGE_NUMBER.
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
     * Position and size names have no _SYMBOL suffix. Their tokens, 183 to 188, are far below the
     * other property tokens, and all six are registered with type 6.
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
    public static final int GROUP_NAME_FORMULA = 270;

    /**
     * The registered name is exactly "group oder", token 515. Lookups must use this spelling.
     */
    public static final String GROUP_ORDER_FORMULA_SYMBOL = "group oder";
    public static final int GROUP_ORDER_FORMULA = 515;

    public static final String SORT_DIRECTION_FORMULA_SYMBOL = "SortDirectionFormula";
    public static final int SORT_DIRECTION_FORMULA = 602;

    /**
     * These names have no int constants. Their tokens (449 to 455, 465 and 466) appear only in the
     * static block.
     */
    public static final String SUPPRESSCOLUMNGRANDTOTALS_SYMBOL = "suppressColumnGrandTotals";

    public static final String SUPPRESSROWGRANDTOTALS_SYMBOL = "suppressRowGrandTotals";

    public static final String SUPPRESSEMPTYCOLUMNS_SYMBOL = "suppressEmptyColumns";

    public static final String SUPPRESSEMPTYROWS_SYMBOL = "suppressEmptyRows";

    /**
     * Holds "rowTotalOnLeft", registered as token 465; the next constant holds "columnTotalOnTop",
     * token 466.
     */
    public static final String ROW_TOTAL_ON_TOP_SYMBOL = "rowTotalOnLeft";

    public static final String COLUMN_TOTAL_ON_LEFT_SYMBOL = "columnTotalOnTop";

    public static final String SUPPRESSGROUPLABEL_SYMBOL = "suppressGroupLabel";

    public static final String SUPPRESSSUBTOTAL_SYMBOL = "suppressGroupTotal";

    public static final String COLOR_FORMULA_SYMBOL = "ColorFormula";
    public static final int COLOR_FORMULA = 100291;

    /**
     * Marker tokens. The two date markers, 103414 and 103415, are the only tokens registered with
     * type 15; the other two use type 6.
     */
    public static final String FORMULA_MARKER_FIRST_SYMBOL = "markerFrom";
    public static final int FORMULA_MARKER_FIRST = 103412;
    public static final String FORMULA_MARKER_SECOND_SYMBOL = "markerTo";
    public static final int FORMULA_MARKER_SECOND = 103413;
    public static final String FORMULA_MARKER_FIRST_DATE_SYMBOL = "markerFromDate";
    public static final int FORMULA_MARKER_FIRST_DATE = 103414;
    public static final String FORMULA_MARKER_SECOND_DATE_SYMBOL = "markerToDate";
    public static final int FORMULA_MARKER_SECOND_DATE = 103415;

    /**
     * Chart text tokens, all registered with type 11. The axis tokens that follow (103422 to
     * 103424) use type 6.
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

    public static final String PROMPT_DEFAULT_VALUE_FORMULA = "defaultvalueformula";

    /**
     * Name-to-token table, filled by register and read by toToken. More than one name can point at
     * the same token.
     */
    public static final StringIntMap symbols = new StringIntMap();
    /**
     * Token-to-name table. Several names share a token and every register call overwrites, so the
     * last name registered for a token is the one kept.
     */
    private static final Map<Integer, String> tokenNames = new HashMap<Integer, String>();
    /**
     * Token-to-type table. register guarantees that all names of one token agree on the type, so
     * this holds one entry per token.
     */
    private static final Map<Integer, Integer> tokenTypes = new HashMap<Integer, Integer>();

    /**
     * Registration order matters for tokenNames: each current spelling is registered after its
     * _OLD one. For example, token 1028 ends up named "thousand separators symbol". A repeated
     * name or a type conflict throws inside this block, which surfaces as
     * ExceptionInInitializerError and leaves the class unusable.
     */
    static
    {
        register( "drill down", 1092, 8 );
        register( "print at bottom of page", 1091, 8 );
        register( "new page before", 1088, 8 );
        register( "new page after", 1089, 8 );
        register( "reset pagenumber after", 1090, 8 );
        register( "suppress empty section", 1087, 8 );
        register( "underlay following section", 1086, 8 );
        register( "hold minimal pagefooter free", 1093, 8 );
        register( "suppress", 1001, 8 );
        register( "horizontal align picture", 9185432, 6 );
        register( "horizontal align", 1003, 6 );
        register( "keep together", 1006, 8 );
        register( "close border on page break", 1007, 8 );
        register( "can grow", 1004, 8 );
        register( "can grow count", 1005, 6 );
        register( "quick info text", 1008, 11 );
        register( "text rotation", 1009, 6 );
        // Both spellings map to 1002 with type 8. The second call passes register's type check
        // because 8 equals the stored 8.
        register( "suppress if dublicated", 1002, 8 );
        register( "suppress if duplicated", 1002, 8 );
        register( "left border", 1069, 6 );
        register( "right border", 1070, 6 );
        register( "top border", 1071, 6 );
        register( "bottom border", 1072, 6 );
        register( "eng horizontal", 1075, 8 );
        register( "drop shadow", 1076, 8 );
        register( "border color", 1074, 6 );
        register( "background color", 1073, 6 );
        register( "font name", 1012, 11 );
        register( "font size", 1011, 6 );
        register( "font color", 1014, 6 );
        register( "font style", 1013, 6 );
        register( "strikeout", 1015, 8 );
        register( "underline", 1016, 8 );
        register( "font number", 1017, 6 );
        register( "glyph orientation", 1110, 6 );
        register( "indent first line", 1062, 6 );
        register( "left indent", 1063, 6 );
        register( "right indent", 1064, 6 );
        register( "line spacing absolute", 121213, 6 );
        register( "line spacing relative", 121212, 6 );
        register( "line distance", 1065, 6 );
        register( "line distance of", 1066, 6 );
        register( "line distance normal", 1067, 6 );
        register( "line distance pts", 1068, 6 );
        register( "text interpretation", 1061, 6 );
        register( "base url", 121214, 11 );
        register( "use system default format", 1018, 8 );
        register( "numeral language", 1095, 6 );
        register( "suppress if zero", 1019, 8 );
        register( "negative type", 1020, 6 );
        // Old spelling first, then the current one, both to 1021 with type 8;
        // propertyTypeToString(1021) therefore gives the current spelling.
        register( "use thousand seperators", 1021, 8 );
        register( "use thousand separators", 1021, 8 );
        register( "use leading zero", 1022, 8 );
        register( "n decimal places", 1023, 6 );
        register( "rounding type", 1024, 6 );
        register( "rounding mode", 2024, 6 );
        register( "currency symbol type", 1025, 6 );
        register( "use one currency symbol per page", 1026, 8 );
        register( "currency position", 1027, 6 );
        register( "thousand seperators symbol", 1028, 11 );
        register( "decimal seperators symbol", 1029, 11 );
        register( "thousand separators symbol", 1028, 11 );
        register( "decimal separators symbol", 1029, 11 );
        register( "currency symbol", 1030, 11 );
        register( "zero value string", 1033, 11 );
        register( "use reverse sign for display", 1032, 8 );
        register( "allow field clipping", 1031, 8 );
        register( "currency separator", 1303, 11 );
        register( "boolean output type", 1060, 6 );
        register( "date order", 1034, 6 );
        register( "year type", 1035, 6 );
        register( "month type", 1036, 6 );
        register( "day type", 1037, 6 );
        register( "day of week type", 1038, 6 );
        register( "date windows default type", 1039, 6 );
        register( "system default time type", 1001039, 6 );
        register( "system default number type", 1001040, 6 );
        register( "date era type", 1040, 6 );
        register( "date calendar type", 1041, 6 );
        register( "date zero seperator", 1042, 11 );
        register( "date first seperator", 1043, 11 );
        register( "date second seperator", 1044, 11 );
        register( "date third seperator", 1045, 11 );
        register( "day of week seperator", 1046, 11 );
        register( "date zero separator", 1042, 11 );
        register( "date first separator", 1043, 11 );
        register( "date second separator", 1044, 11 );
        register( "date third separator", 1045, 11 );
        register( "day of week separator", 1046, 11 );
        register( "day of week position", 1047, 6 );
        register( "day of week enclosure", 1048, 6 );
        register( "time base", 1049, 6 );
        register( "am pm order", 1050, 6 );
        register( "hour type", 1051, 6 );
        register( "minute type", 1052, 6 );
        register( "second type", 1053, 6 );
        register( "hour minute seperator", 1054, 11 );
        register( "minute second seperator", 1055, 11 );
        register( "hour minute separator", 1054, 11 );
        register( "minute second separator", 1055, 11 );
        register( "am string", 1056, 11 );
        register( "pm string", 1057, 11 );
        register( "date time order", 1058, 6 );
        register( "date time seperator", 1059, 11 );
        register( "date time separator", 1059, 11 );
        register( "link type", 1096, 6 );
        register( "target", 1097, 11 );
        register( "url", 1098, 11 );
        register( "manual format", 1010, 11 );
        register( "style", 1099, 6 );
        register( "line width", 1102, 6 );
        register( "color", 1100, 6 );
        register( "expand to bottom of page when printing", 1101, 8 );
        register( "corner ellipse", 1103, 6 );
        register( "cropping left", 1800, 6 );
        register( "cropping right", 1801, 6 );
        register( "cropping top", 1802, 6 );
        register( "cropping bottom", 1803, 6 );
        register( "scale width", 1804, 6 );
        register( "scale height", 1805, 6 );
        register( "zoom method", 1807, 6 );
        register( "scale option", 1808, 6 );
        register( "vertical align", 1806, 6 );
        register( "can shrink", 1809, 8 );
        register( "image location", 1810, 11 );
        register( "image key", 1811, 11 );
        register( "on demand", 1083, 8 );
        register( "on demand link label", 1200, 11 );
        register( "on demand tab label", 1084, 11 );
        register( "report id", 1085, 6 );
        register( "classname", 1300, 11 );
        register( "scale", 1304, 6 );
        register( "javaBeanFormula", 1302, 11 );
        register( "x_position", 183, 6 );
        register( "y_position", 184, 6 );
        register( "x2_position", 185, 6 );
        register( "y2_position", 186, 6 );
        register( "width", 187, 6 );
        register( "height", 188, 6 );
        register( "group name formula", 270, 11 );
        register( "group oder", 515, 6 );
        register( "ColorFormula", 100291, 6 );
        register( "markerFrom", 103412, 6 );
        register( "markerTo", 103413, 6 );
        register( "markerFromDate", 103414, 15 );
        register( "markerToDate", 103415, 15 );
        register( "categoryAxisTitle", 103419, 11 );
        register( "dataAxisTitle", 103421, 11 );
        register( "chartFootnote", 103418, 11 );
        register( "seriesAxisTitle", 103420, 11 );
        register( "chartSubTitle", 103417, 11 );
        register( "chartTitle", 103416, 11 );
        register( "chartAxisNumberOfDivisions", 103422, 6 );
        register( "chartAxisStepsize", 103423, 6 );
        register( "chartAxisShowNthLabel", 103424, 6 );
        // These tokens exist only here, with no int constant to keep in step.
        register( "suppressColumnGrandTotals", 449, 8 );
        register( "suppressRowGrandTotals", 450, 8 );
        register( "suppressEmptyColumns", 454, 8 );
        register( "suppressEmptyRows", 455, 8 );
        register( "columnTotalOnTop", 466, 8 );
        register( "rowTotalOnLeft", 465, 8 );
        register( "suppressGroupLabel", 451, 8 );
        register( "suppressGroupTotal", 452, 8 );
        // The only registration with type 267.
        register( "form field items", 1400, 267 );
        register( "SortDirectionFormula", 602, 6 );
    }

    /**
     * Returns whatever symbols holds for the name, for example 1011 for "font size". Other methods
     * here read the result in two ways: getAllowedFormulaConstants treats -1 as not registered,
     * and expectedReturnValueForName treats any negative value as unknown.
     */
    public static final int toToken( String symbol )
    {
        return symbols.get( symbol );
    }

    /**
     * Called only from the static block; it fills all three tables. Trace: ("suppress if
     * dublicated", 1002, 8) stores 1002→8. ("suppress if duplicated", 1002, 8) is a new name,
     * overwrites the name for 1002, and 8 matches. A further new name for 1002 with type 6 would
     * throw "Key 1002 set to type 6 and to 8".
     */
    private static void register( String symbol, int token, final int type )
    {
        // A put result other than -1 means the name already had a token. The message names the
        // symbol, and nothing else is written for this call.
        if( symbols.put( symbol, token ) != -1 )
        {
            throw new IllegalStateException( "Symbol " + symbol + " was set 2 times." );
        }
        // Unconditional overwrite, so the latest name wins for shared tokens.
        tokenNames.put( token, symbol );
        Integer keyToken = new Integer( token );
        // The first registration of a token fixes its type; later ones may only repeat it. The put
        // below then rewrites the same value.
        if( tokenTypes.containsKey( keyToken ) && type != tokenTypes.get( keyToken ) )
        {
            throw new IllegalStateException( "Key " + token + " set to type " + type + " and to "
                                             + tokenTypes.get( keyToken ) );
        }
        tokenTypes.put( keyToken, type );
    }

    /**
     * Two-step lookup: name to token, then token to type. Despite its name, the local variable
     * type holds the token. An unknown name is logged when debugging and returns -1, the same
     * value getValueTypeForToken uses for unregistered tokens. Example: "markerFromDate" gives
     * 103414, which gives 15.
     */
    public static int expectedReturnValueForName( String sKey )
    {
        int type = toToken( sKey );
        if( type < 0 )
        {
            if( BaseUtils.isDebug() )
                BaseUtils.debug( "No type found for Key '" + sKey + "'" );
            return -1;
        }
        return getValueTypeForToken( type );
    }

    /**
     * Returns the registered type, or -1 when the token was never registered. For example, 1400
     * gives 267 and 999 gives -1.
     */
    public static int getValueTypeForToken( int token )
    {
        Integer keyType = tokenTypes.get( new Integer( token ) );
        // The null check comes first, so unboxing a missing entry cannot throw.
        return (keyType != null) ? keyType : -1;
    }

    /**
     * Falls back to the decimal token text. For example, 1021 gives "use thousand separators", the
     * later of its two names, while an unregistered 42 gives "42".
     */
    public static final String propertyTypeToString( int propertyType )
    {
        String name = tokenNames.get( propertyType );
        if( name == null )
            return Integer.toString( propertyType );
        else
            return name;
    }

    /**
     * Returns the formula's propertyType only when its formula type is 3. A null formula, or any
     * other formula type, yields 0.
     */
    public static final int getPropertyType( final FormulaField formula )
    {
        return (formula != null && formula.getFormulaType() == 3) ? formula.propertyType : 0;
    }

    /**
     * Eagerly created shared instance. Its allowedConstants cache is the one filled by calls made
     * through getInstance.
     */
    private static PropertyConstants instance = new PropertyConstants();

    public static PropertyConstants getInstance()
    {
        return instance;
    }

    /**
     * Null until the first getAllowedFormulaConstants call, then kept for the life of the
     * instance. After a failed parse it holds an empty map, so the XML is not read again.
     */
    private Map<String, List<String>> allowedConstants;

    /**
     * Checks the name against the token registry before touching the XML, so a property listed in
     * the XML but not registered still throws. Known names missing from the XML get an empty list.
     * Names present get the cached list itself, so changes a caller makes to it show up in later
     * calls.
     */
    public List<String> getAllowedFormulaConstants( String property )
    {
        if( toToken( property ) == -1 )
        {
            throw new IllegalArgumentException( "unknown property: " + property );
        }
        if( allowedConstants == null )
        {
            allowedConstants = parseAllowedConstants();
        }
        List<String> result = allowedConstants.get( property );
        // A fresh list on every call; it is not stored in the cache.
        if( result == null )
        {
            result = new ArrayList<String>();
        }
        return result;
    }

    /**
     * Protected, so a subclass can replace the map, or only the source through
     * getConstantsResourceUri. Any exception is printed and answered with an empty map instead of
     * being thrown: parser setup, I/O, malformed XML, or a missing resource.
     */
    protected Map<String, List<String>> parseAllowedConstants()
    {
        try
        {
            SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
            ConstantsHandler handler = new ConstantsHandler();
            // The URI is passed as a string system id, and the parser opens the resource itself.
            parser.parse( getConstantsResourceUri().toString(), handler );
            return handler.getConstants();
        }
        catch( Exception e )
        {
            BaseUtils.printStackTrace( e );
            return new HashMap<String, List<String>>();
        }
    }

    /**
     * Resolves an absolute classpath path through this class. For a missing resource, getResource
     * returns null and toURI throws NullPointerException. That exception is not caught here but by
     * the catch in parseAllowedConstants.
     */
    protected URI getConstantsResourceUri()
    {
        try
        {
            return PropertyConstants.class.getResource( "/com/inet/report/formula/propertyconstants.xml" ).toURI();
        }
        catch( URISyntaxException e )
        {
            throw new IllegalStateException( "can not find propertyconstants.xml", e );
        }
    }

    /**
     * SAX handler that builds a map from each Property element's name attribute to the name
     * attributes of its Constant children, in document order.
     */
    private static class ConstantsHandler extends DefaultHandler
    {
        private String currentProperty = null;

        /**
         * Non-null only between a Property start tag and its end tag, so Constant elements must be
         * nested inside a Property.
         */
        private List<String> currentConstants = null;

        /**
         * Result map, created with the handler and filled as each Property element closes.
         */
        private Map<String, List<String>> properties = new HashMap<String, List<String>>();

        @Override
        public void startElement( String uri, String localName, String qName, Attributes attributes )
                        throws SAXException
        {
            // Elements are matched on their exact qName, and any other element is ignored. A new
            // Property start replaces whatever list was being collected.
            if( "Property".equals( qName ) )
            {
                currentProperty = attributes.getValue( "name" );
                currentConstants = new ArrayList<String>();
            }
            else if( "Constant".equals( qName ) )
            {
                // If the Constant has no name attribute, getValue returns null and that null is
                // added to the list.
                currentConstants.add( attributes.getValue( "name" ) );
            }
        }

        @Override
        public void endElement( String uri, String localName, String qName ) throws SAXException
        {
            if( "Property".equals( qName ) )
            {
                // A second Property with the same name replaces the earlier list, because
                // HashMap.put keeps only the last value per key.
                properties.put( currentProperty, currentConstants );
                currentProperty = null;
                currentConstants = null;
            }
        }

        /**
         * Returns the live map the handler fills; it is complete only after parse has returned.
         */
        public Map<String, List<String>> getConstants()
        {
            if( properties == null )
            {
                throw new IllegalStateException( "have not parsed yet!" );
            }
            return properties;
        }
    }

    /**
     * Null-tolerant setter that returns its argument, so calls can be nested around a formula
     * lookup. setPropertyDefault(null, "x") just returns null.
     */
    public static FormulaField setPropertyDefault( final FormulaField formula, final String defValue )
    {
        if( formula != null )
        {
            formula.setDefaultAttribute( defValue );
        }
        return formula;
    }

    /**
     * Also records returnType as the formula's required value type. A null formula skips both
     * steps and is returned as null.
     */
    public static FormulaField setPropertyDefault( final FormulaField formula, final Object defValue,
                                                   final int returnType )
    {
        if( formula != null )
        {
            formula.setDefaultAttribute( defValue );
            formula.setRequiredValueType( returnType );
        }
        return formula;
    }

    /**
     * The boolean, long and double overloads pass the primitive straight to setDefaultAttribute
     * and follow the same null rule.
     */
    public static FormulaField setPropertyDefault( final FormulaField formula, final boolean defValue )
    {
        if( formula != null )
        {
            formula.setDefaultAttribute( defValue );
        }
        return formula;
    }

    public static FormulaField setPropertyDefault( final FormulaField formula, final long defValue )
    {
        if( formula != null )
        {
            formula.setDefaultAttribute( defValue );
        }
        return formula;
    }

    public static FormulaField setPropertyDefault( final FormulaField formula, final double defValue )
    {
        if( formula != null )
        {
            formula.setDefaultAttribute( defValue );
        }
        return formula;
    }

    /**
     * A null formula yields null, which looks the same to a caller as a stored null default.
     */
    public static Object getPropertyDefault( final FormulaField propertyFormula )
    {
        if( propertyFormula != null )
        {
            return propertyFormula.getDefaultAttribute();
        }
        return null;
    }

    /**
     * Returns -1 for a null formula, the same value this class uses for unknown tokens and types.
     */
    public static int getRequiredValueType( final FormulaField formula )
    {
        if( formula != null )
        {
            return formula.getRequiredValueType();
        }
        return -1;
    }

    /**
     * Creates a new formula through the target engine's field collection, using the source's name,
     * formula text and formula type. It then copies property type, value type, options, required
     * value type and default. A null field returns null, and a null targetEngine means the
     * source's own engine. The source must have an owner, because field.owner is dereferenced on
     * both paths.
     */
    public static FormulaField copyFormulaField( final FormulaField field, Engine targetEngine )
                    throws ReportException
    {
        if( field == null )
            return null;
        final boolean isSameEngine;
        if( targetEngine == null )
        {
            targetEngine = field.owner.getEngine();
            isSameEngine = true;
        }
        else
        {
            // Reference comparison: passing the source's own engine explicitly also counts as the
            // same engine.
            isSameEngine = (targetEngine == field.owner.getEngine());
        }
        final FormulaField result = targetEngine.getFields()
                        .addFormulaField( field.getName(), field.getFormula(), field.getFormulaType() );

        // Package-level fields are written directly. The values that follow go through setters.
        result.propertyType = field.propertyType;
        result.valueType = field.valueType;
        result.formulaOptions = field.formulaOptions;
        result.setRequiredValueType( field.getRequiredValueType() );
        result.setDefaultAttribute( field.getDefaultAttribute() );
        // engine-bound state is only taken over within the same engine
        if( isSameEngine )
        {
            result.engineReference = field.engineReference;
            result.setCurrentField( field.getCurrentField() );
            result.setField( field.getField() );
        }
        return result;
    }
}
