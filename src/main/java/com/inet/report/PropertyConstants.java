/*
 * Maps report property names to integer tokens and to a code for the kind of value each property
 * takes, and offers lookups in both directions. A static initializer passes each symbol, token and
 * value type to registerProperty, which fills three static maps. It rejects a symbol used twice or
 * a token given two different value types, so any such clash stops the class from loading.
 * toToken, propertyTypeToString, getValueTypeForToken and expectedReturnValueForName only read
 * those maps. A replaceable singleton lazily parses an XML resource that lists, for each property
 * symbol, the constants allowed in its formulas. Static helpers set and read a FormulaField's
 * default value and required value type, and copy such a field into an engine.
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
 *  This class serves a single purpose, to store the constant
 *  values which are used for representing a specific property
 *
 *
 */
public class PropertyConstants {

    /**
     * Property token declarations, with isolated symbol-int mapping and an inverse mapping table.
     */
    static public final int USE_SYSTEM_DEFAULT_FORMAT = 1018;
    /**
     * Out of sequence with its neighbours but still a distinct token; like every int here that has
     * a symbol, it is tied to that symbol only by a registerProperty call in the static block, not
     * by where it is declared.
     */
    static public final int NUMERAL_LANGUAGE = 1095;
    static public final int SUPPRESS_IF_ZERO = 1019;
    static public final int NEGATIVE_TYPE = 1020;
    static public final int USE_THOUSANDS_SEPARATOR = 1021;
    static public final int USE_LEADING_ZERO = 1022;
    static public final int N_DECIMAL_PLACES = 1023;
    static public final int ROUNDING_TYPE = 1024;
    /**
     * A token separate from ROUNDING_TYPE (1024), with its own symbol; the static block registers
     * both as number values (type 6).
     */
    static public final int ROUNDING_MODE = 2024;
    static public final int CURRENCY_SYMBOL_TYPE = 1025;
    static public final int USE_ONE_CURRENCY_SYMBOL_PER_PAGE = 1026;
    static public final int CURRENCY_POSITION = 1027;
    static public final int THOUSANDS_SEPARATOR_SYMBOL = 1028;
    static public final int DECIMAL_SEPARATOR_SYMBOL = 1029;
    static public final int CURRENCY_SYMBOL = 1030;
    static public final int ALLOW_FIELD_CLIPPING = 1031;
    static public final int REVERSE_SIGN_FOR_DISPLAY = 1032;
    /**
     * Registered as a string value (type 11), while most data display tokens around it are
     * registered as booleans or numbers.
     */
    static public final int ZERO_VALUE_STRING = 1033;

    /**
     * Each _SYMBOL string is the text that toToken looks up. Two symbols may share one token, but
     * no symbol string may be registered twice, which registerProperty enforces when the class
     * loads.
     */
    static public final String USE_SYSTEM_DEFAULT_FORMAT_SYMBOL = "use system default format";
    static public final String NUMERAL_LANGUAGE_SYMBOL = "numeral language";
    static public final String SUPPRESS_IF_ZERO_SYMBOL = "suppress if zero";
    static public final String NEGATIVE_TYPE_SYMBOL = "negative type";
    /**
     * Older spelling kept as a second symbol. Both this and the next symbol are registered to
     * USE_THOUSANDS_SEPARATOR, so either string gives 1021. The newer spelling is registered
     * later, so propertyTypeToString(1021) returns "use thousand separators".
     */
    static public final String USE_THOUSANDS_SEPARATOR_SYMBOL_OLD = "use thousand seperators";
    static public final String USE_THOUSANDS_SEPARATOR_SYMBOL = "use thousand separators";
    static public final String USE_LEADING_ZERO_SYMBOL = "use leading zero";
    static public final String N_DECIMAL_PLACES_SYMBOL = "n decimal places";
    static public final String ROUNDING_TYPE_SYMBOL = "rounding type";
    static public final String ROUNDING_MODE_SYMBOL = "rounding mode";
    static public final String CURRENCY_SYMBOL_TYPE_SYMBOL = "currency symbol type";
    static public final String USE_ONE_CURRENCY_SYMBOL_PER_PAGE_SYMBOL = "use one currency symbol per page";
    static public final String CURRENCY_POSITION_SYMBOL = "currency position";
    /**
     * Old spellings of the separator symbols. The static block registers each one before its newer
     * spelling and with the same string type (11), so reverse lookup by token yields the newer
     * text.
     */
    static public final String THOUSANDS_SEPARATOR_SYMBOL_SYMBOL_OLD = "thousand seperators symbol";
    static public final String DECIMAL_SEPARATOR_SYMBOL_SYMBOL_OLD = "decimal seperators symbol";
    static public final String THOUSANDS_SEPARATOR_SYMBOL_SYMBOL = "thousand separators symbol";
    static public final String DECIMAL_SEPARATOR_SYMBOL_SYMBOL = "decimal separators symbol";
    static public final String CURRENCY_SYMBOL_SYMBOL = "currency symbol";
    static public final String ZERO_VALUE_STRING_SYMBOL = "zero value string";
    static public final String REVERSE_SIGN_FOR_DISPLAY_SYMBOL = "use reverse sign for display";
    static public final String ALLOW_FIELD_CLIPPING_SYMBOL = "allow field clipping";
    // end: DATA_DISPLAY_TOKENS

    static public final int CURRENCY_SEPARATOR = 1303;
    /**
     * Registered as a string value (type 11) in the static block's "other" group, apart from the
     * number format tokens.
     */
    static public final String CURRENCY_SEPARATOR_SYMBOL = "currency separator";

    static public final int LEFT_LINE_STYLE = 1069;
    static public final int RIGHT_LINE_STYLE = 1070;
    static public final int TOP_LINE_STYLE = 1071;
    static public final int BOTTOM_LINE_STYLE = 1072;
    static public final int BACK_COLOR = 1073;
    static public final int FORE_COLOR = 1074;
    static public final int TIGHT_HORIZONTAL = 1075;
    static public final int DROP_SHADOW = 1076;
    /**
     * The symbol texts differ from the constant names. The four line styles become "... border",
     * FORE_COLOR maps to "border color" and TIGHT_HORIZONTAL to "eng horizontal", so lookups must
     * use these strings.
     */
    static public final String LEFT_LINE_STYLE_SYMBOL = "left border";
    static public final String RIGHT_LINE_STYLE_SYMBOL = "right border";
    static public final String TOP_LINE_STYLE_SYMBOL = "top border";
    static public final String BOTTOM_LINE_STYLE_SYMBOL = "bottom border";
    static public final String ENG_HORIZONTAL_SYMBOL = "eng horizontal";
    static public final String DROP_SHADOW_SYMBOL = "drop shadow";
    static public final String FORE_COLOR_SYMBOL = "border color";
    static public final String BACK_COLOR_SYMBOL = "background color";
    static public final int CORNER_ELLIPSE = 1103;
    /**
     * Registered with the line graphic tokens as a number value, although it is declared next to
     * the border tokens.
     */
    static public final String CORNER_ELLIPSE_SYMBOL = "corner ellipse";

    // the next tokens are only used for fields and texts, so they are used only for
    // formatting fonts
    static public final int FONT_SIZE = 1011;
    static public final int FONT_NAME = 1012;
    static public final int FONT_STYLE = 1013;
    static public final int FONT_COLOR = 1014;
    static public final int FONT_STRIKEOUT = 1015;
    static public final int FONT_UNDERLINE = 1016;
    static public final int FONT_NUMBER = 1017; // needed if font is accessable by external id, then this property can contain this

    /**
     * Registered types for the font tokens: the name is a string, size, color, style and font
     * number are numbers, and strikeout and underline are booleans.
     */
    static public final String FONT_NAME_SYMBOL = "font name";
    static public final String FONT_SIZE_SYMBOL = "font size";
    static public final String FONT_COLOR_SYMBOL = "font color";
    static public final String FONT_STYLE_SYMBOL = "font style";
    static public final String FONT_STRIKEOUT_SYMBOL = "strikeout";
    static public final String FONT_UNDERLINE_SYMBOL = "underline";
    static public final String FONT_NUMBER_SYMBOL = "font number";
    static public final int GLYPH_ORIENTATION = 1110;
    /**
     * Registered as a number value, like the font size and style.
     */
    static public final String GLYPH_ORIENTATION_SYMBOL = "glyph orientation";

    // the next are common for all sections, and for fields and texts
    static public final int SUPPRESS = 1001;
    static public final int SUPPRESS_IF_DUPLICATED = 1002; // attention! this value is also set for sections to 1002, do not reuse
    static public final int HOR_ALIGN = 1003;
    /**
     * A token distinct from HOR_ALIGN with its own symbol "horizontal align picture"; both are
     * registered as numbers, so a lookup by either text gives a different token.
     */
    static public final int PIC_HOR_ALIGN = 9185432;
    static public final int CAN_GROW = 1004;
    static public final int CAN_GROW_COUNT = 1005;
    static public final int KEEP_TOGETHER = 1006;
    static public final int CLOSE_BORDER_ON_PAGE_BREAK = 1007;
    static public final int TOOL_TIP_TEXT = 1008;
    static public final int TEXT_ROTATION = 1009;

    /**
     * Of the common tokens, suppress, keep together, close border and can grow are registered as
     * booleans; the alignments, grow count and rotation are numbers, and the tooltip text is a
     * string.
     */
    static public final String SUPPRESS_SYMBOL = "suppress";
    static public final String PIC_HOR_ALIGN_SYMBOL = "horizontal align picture";
    static public final String HOR_ALIGN_SYMBOL = "horizontal align";
    /**
     * Declared among the common symbols, but its token VER_ALIGN (1806) is declared and registered
     * with the picture tokens.
     */
    static public final String VER_ALIGN_SYMBOL = "vertical align";
    static public final String KEEP_TOGETHER_SYMBOL = "keep together";
    static public final String CLOSE_BORDER_ON_PAGE_BREAK_SYMBOL = "close border on page break";
    static public final String CAN_GROW_SYMBOL = "can grow";
    static public final String CAN_GROW_COUNT_SYMBOL = "can grow count";
    /**
     * The tooltip token is looked up by the text "quick info text", not by a form of its constant
     * name.
     */
    static public final String TOOL_TIP_TEXT_SYMBOL = "quick info text";
    static public final String TEXT_ROTATION_SYMBOL = "text rotation";
    static public final String SUPPRESS_IF_DUPLICATED_SYMBOL = "suppress if duplicated";
    /**
     * A second spelling for the same token. It is registered first and the other spelling second,
     * both as booleans, so toToken accepts either and propertyTypeToString(1002) returns "suppress
     * if duplicated".
     */
    static public final String SUPPRESS_IF_DUBLICATED_SYMBOL = "suppress if dublicated";

    // manual format string
    public static final int MANUAL_FORMAT = 1010;
    /**
     * Registered as a string value (type 11).
     */
    static public final String MANUAL_FORMAT_SYMBOL = "manual format";

    // Hyperlink formats
    public final static int HYPERLINK_TYPE = 1096;
    /**
     * Registered types: the link type is a number, while target and url are strings.
     */
    public final static int HYPERLINK_TARGET = 1097;
    public final static int HYPERLINK_URL = 1098;
    public final static String HYPERLINK_TYPE_SYMBOL = "link type";
    public final static String HYPERLINK_TARGET_SYMBOL = "target";
    public final static String HYPERLINK_URL_SYMBOL = "url";

    // LINE_GRAPHIC_TOKENS
    /**
     * Line style of a line or rectangle.
     */
    static public final int LINE_STYLE = 1099;
    /**
     * Line color of a line or rectangle.
     */
    static public final int LINE_COLOR = 1100;
    /**
     * Specifies if a rectangle should expand to the bottom of page.
     */
    static public final int EXPAND_TO_BOTTOM_OF_PAGE = 1101;
    /**
     * Line width of a line or rectangle.
     */
    static public final int LINE_WIDTH = 1102;

    /**
     * Short, generic symbols like "style", "color" and "scale" stay usable only while no other
     * property registers the same text, since a repeated symbol throws when the class loads.
     */
    static public final String LINE_STYLE_SYMBOL = "style";
    static public final String LINE_WIDTH_SYMBOL = "line width";
    static public final String LINE_COLOR_SYMBOL = "color";
    static public final String EXPAND_TO_BOTTOM_OF_PAGE_SYMBOL = "expand to bottom of page when printing";
    // END LINE_GRAPHIC_TOKENS

    // Text Fields with CrystalReports Notation (Text)
    public static final int TEXT_INTERPRETATION = 1061;
    public static final int INDENT_FIRST_LINE = 1062;
    public static final int LEFT_INDENT = 1063;
    public static final int RIGHT_INDENT = 1064;
    public static final int LINE_DISTANCE = 1065;
    public static final int LINE_DISTANCE_OF = 1066;
    public static final int LINE_DISTANCE_NORMAL = 1067;
    public static final int LINE_DISTANCE_PTS = 1068;
    /**
     * These two spacing tokens and BASE_URL lie far from the 1061–1068 range of the other text
     * tokens. The spacings are registered as numbers and the base url as a string.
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

    /////////////////////////////////////////////////////////////////////////
    // tokens for PICTURE_TOKENS

    public static final int CROPPING_LEFT = 1800;
    /**
     * All cropping and scaling tokens are registered as number values.
     */
    public static final int CROPPING_RIGHT = 1801;
    public static final int CROPPING_TOP = 1802;
    public static final int CROPPING_BOTTOM = 1803;
    public static final int SCALE_WIDTH = 1804;
    public static final int SCALE_HEIGHT = 1805;
    /**
     * Registered here as a number, with VER_ALIGN_SYMBOL from the common block as its symbol text.
     */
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
     * The scale method token is looked up by the text "zoom method".
     */
    public static final String SCALE_METHOD_SYMBOL = "zoom method";
    /**
     * CAN_SHRINK is registered as a boolean; image location and image key are strings.
     */
    public static final String CAN_SHRINK_SYMBOL = "can shrink";
    public static final String IMAGE_LOCATION_SYMBOL = "image location";
    public static final String IMAGE_KEY_SYMBOL = "image key";
    // end: PICTURE_TOKENS



    /////////////////////////////////////////////////////////////////////////
    // tokens for subreports
    //
    public static final int ONDEMAND = 1083;
    public static final int ONDEMAND_LINK_LABEL = 1200;
    public static final int ONDEMAND_TAB_LABEL = 1084;
    public static final int SUBREPORT_ID = 1085;

    /**
     * Registered types: the on-demand flag is a boolean, both labels are strings and the report id
     * is a number.
     */
    public static final String ONDEMAND_SYMBOL = "on demand";
    public static final String ONDEMAND_LINK_LABEL_SYMBOL = "on demand link label";
    public static final String ONDEMAND_TAB_LABEL_SYMBOL = "on demand tab label";
    public static final String SUBREPORT_ID_SYMBOL = "report id";

    /////////////////////////////////////////////////////////////////////////
    // tokens for special tokens
    //
    public static final int CLASSNAME = 1300;
    /**
     * Registered as a string value (type 11).
     */
    public static final String CLASSNAME_SYMBOL = "classname";
    /**
     * Has no int constant and is not passed to registerProperty, so toToken gives no token for it.
     */
    public static final String PAINT_TO_IMAGE_SYMBOL = "paintToImage";

    /////////////////////////////////////////////////////////////////////////
    // formula field tokens

    public static final int JAVA_BEAN_PROPERTY_FORMULA = 1302;
    /**
     * Registered as a string value, while the bean scale below is a number. Its symbol "scale"
     * must not be registered by any other property.
     */
    public static final String JAVA_BEAN_PROPERTY_FORMULA_SYMBOL = "javaBeanFormula";
    public static final int JAVA_BEAN_SCALE = 1304;
    public static final String JAVA_BEAN_SCALE_SYMBOL = "scale";

    static public final int FORM_FIELD_ITEMS = 1400;
    /**
     * The only property registered with type 267, the array code listed in the static block's
     * comment.
     */
    static public final String FORM_FIELD_ITEMS_SYMBOL = "form field items";


    // formatting values for boolean
    public static final int BOOLEAN_OUTPUT_TYPE = 1060;

    /**
     * Registered as a number value (type 6), not as a boolean.
     */
    public static final String BOOLEAN_OUTPUT_TYPE_SYMBOL = "boolean output type";


    // Date Fields with Crystal Notation
    public static final int DATE_ORDER = 1034;
    public static final int YEAR_TYPE = 1035;
    public static final int MONTH_TYPE = 1036;
    public static final int DAY_TYPE = 1037;
    public static final int DAY_OF_WEEK_TYPE = 1038;
    public static final int SYSTEM_DEFAULT_DATE_TYPE = 1039;
    /**
     * Evaluates to 1001039, one below SYSTEM_DEFAULT_NUMBER_TYPE (1001040). This keeps both clear
     * of 1039 and 1040 (DATE_ERA_TYPE) in the shared token maps, which hold one symbol and one
     * type per token.
     */
    public static final int SYSTEM_DEFAULT_TIME_TYPE = 1000000 + SYSTEM_DEFAULT_DATE_TYPE;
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

    /**
     * Date order, year, month, day, weekday, era and calendar types, as well as the weekday
     * position and enclosure, are registered as numbers; every separator is a string.
     */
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
     * Old spellings of the date separators. Each is registered before its newer spelling with the
     * same type, so both texts parse to one token and reverse lookup returns the newer text.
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

    public static final int TIME_BASE = 1049;
    /**
     * The time base, order and unit types are registered as numbers; the separators and the am/pm
     * strings are strings.
     */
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
    /**
     * Old spellings that resolve to the same tokens as the two newer separator symbols below.
     */
    public static final String HOUR_MINUTE_SEPARATOR_SYMBOL_OLD = "hour minute seperator";
    public static final String MINUTE_SECOND_SEPARATOR_SYMBOL_OLD = "minute second seperator";
    public static final String HOUR_MINUTE_SEPARATOR_SYMBOL = "hour minute separator";
    public static final String MINUTE_SECOND_SEPARATOR_SYMBOL = "minute second separator";
    public static final String AM_STRING_SYMBOL = "am string";
    public static final String PM_STRING_SYMBOL = "pm string";

    public static final int DATE_TIME_ORDER_TYPE = 1058;
    public static final int DATE_TIME_SEPARATOR = 1059;

    public static final String DATE_TIME_ORDER_TYPE_SYMBOL = "date time order";
    /**
     * Old spelling registered before DATE_TIME_SEPARATOR_SYMBOL, so both parse to 1059 and the
     * token prints as the newer text.
     */
    public static final String DATE_TIME_SEPARATOR_SYMBOL_OLD = "date time seperator";
    public static final String DATE_TIME_SEPARATOR_SYMBOL = "date time separator";

    // the next tokens are only used for sections
    public static final int UNDERLAY_FOLLOW = 1086;
    public static final int SUPPRESS_IF_BLANK = 1087;
    public static final int NEW_PAGE_BEFORE = 1088;
    public static final int NEW_PAGE_AFTER = 1089;
    static public final int RESET_PAGE_NUMBER = 1090;
    static public final int AT_BOTTOM_OF_PAGE = 1091;
    public static final int DRILLDOWN = 1092;
    public static final int HOLD_MINIMAL_PAGEFOOTER_FREE = 1093;

    /**
     * Every section token listed above is registered as a boolean (type 8).
     */
    public static final String DRILLDOWN_SYMBOL = "drill down";
    public static final String AT_BOTTOM_OF_PAGE_SYMBOL = "print at bottom of page";
    public static final String NEW_PAGE_BEFORE_SYMBOL = "new page before";
    public static final String NEW_PAGE_AFTER_SYMBOL = "new page after";
    public static final String RESET_PAGE_NUMBER_SYMBOL = "reset pagenumber after";
    public static final String SUPPRESS_IF_BLANK_SYMBOL = "suppress empty section";
    public static final String UNDERLAY_FOLLOW_SYMBOL = "underlay following section";
    public static final String HOLD_MINIMAL_PAGEFOOTER_FREE_SYMBOL = "hold minimal pagefooter free";

    // None - Geometrie Properties
    public final static String X_POSITION = "x_position";
    /**
     * The position and size strings act directly as symbols, without a _SYMBOL suffix, and are
     * paired with the _TOKEN ints below.
     */
    public final static String Y_POSITION = "y_position";
    public final static String X2_POSITION = "x2_position";
    public final static String Y2_POSITION = "y2_position";
    public final static String WIDTH = "width";
    public final static String HEIGHT = "height";
    /** Tokens for the position and size properties */
    public final static int X_POSITION_TOKEN = 183;
    /**
     * The position and size tokens are all registered as number values.
     */
    public final static int Y_POSITION_TOKEN = 184;
    public final static int X2_POSITION_TOKEN = 185;
    public final static int Y2_POSITION_TOKEN = 186;
    public final static int WIDTH_TOKEN = 187;
    public final static int HEIGHT_TOKEN = 188;


    // Formula fields and general properties
    public final static String GROUP_NAME_FORMULA_SYMBOL = "group name formula";
    /**
     * The group name formula is registered as a string and the group order formula as a number.
     */
    public final static int GROUP_NAME_FORMULA =270;
    public final static String GROUP_ORDER_FORMULA_SYMBOL = "group oder";//Leider war hier das 'r' nicht im urspruenglichen String drin...
    public final static int GROUP_ORDER_FORMULA =515;
    public final static String SORT_DIRECTION_FORMULA_SYMBOL = "SortDirectionFormula";
    /**
     * Registered as a number value, as the last entry of the static block.
     */
    public final static int SORT_DIRECTION_FORMULA =602;

    // grid properties
    public final static String SUPPRESSCOLUMNGRANDTOTALS_SYMBOL = "suppressColumnGrandTotals";
    /**
     * These grid symbols have no int constants in this class; the static block registers them with
     * literal tokens (449–452, 454, 455, 465, 466) as booleans. propertyTypeToString(449)
     * therefore returns "suppressColumnGrandTotals".
     */
    public final static String SUPPRESSROWGRANDTOTALS_SYMBOL = "suppressRowGrandTotals";
    public final static String SUPPRESSEMPTYCOLUMNS_SYMBOL = "suppressEmptyColumns";
    public final static String SUPPRESSEMPTYROWS_SYMBOL = "suppressEmptyRows";
    public final static String ROW_TOTAL_ON_TOP_SYMBOL = "rowTotalOnLeft";
    public final static String COLUMN_TOTAL_ON_LEFT_SYMBOL = "columnTotalOnTop";
    public final static String SUPPRESSGROUPLABEL_SYMBOL = "suppressGroupLabel";
    public final static String SUPPRESSSUBTOTAL_SYMBOL = "suppressGroupTotal";

    //Format fuer ColorFormula
    public final static String  COLOR_FORMULA_SYMBOL =    "ColorFormula";
    /**
     * Registered as a number value (type 6).
     */
    public final static int  COLOR_FORMULA =    100291;


    public final static String  FORMULA_MARKER_FIRST_SYMBOL =    "markerFrom";
    /**
     * Both plain markers are registered as numbers; the two date markers use type 15, date time.
     */
    public final static int     FORMULA_MARKER_FIRST =    103412;
    public final static String  FORMULA_MARKER_SECOND_SYMBOL =    "markerTo";
    public final static int     FORMULA_MARKER_SECOND =    103413;
    public final static String  FORMULA_MARKER_FIRST_DATE_SYMBOL =    "markerFromDate";
    public final static int     FORMULA_MARKER_FIRST_DATE =   103414 ;
    public final static String  FORMULA_MARKER_SECOND_DATE_SYMBOL =    "markerToDate";
    public final static int     FORMULA_MARKER_SECOND_DATE =   103415 ;

    // chart texts and axes
    public final static int     FORMULA_CHART_TEXT_TITLE = 103416;
    /**
     * All six chart text tokens are registered as strings; the three axis tokens below are
     * numbers.
     */
    public final static String  FORMULA_CHART_TEXT_TITLE_SYMBOL = "chartTitle";

    public final static int     FORMULA_CHART_TEXT_SUBTITLE = 103417;
    public final static String  FORMULA_CHART_TEXT_SUBTITLE_SYMBOL = "chartSubTitle";

    public final static int     	FORMULA_CHART_TEXT_FOOTNOTE = 103418;
    public final static String 	FORMULA_CHART_TEXT_FOOTNOTE_SYMBOL = "chartFootnote";

    public final static int     	FORMULA_CHART_TEXT_CATEGORYTITLE = 103419;
    public final static String 	FORMULA_CHART_TEXT_CATEGORYTITLE_SYMBOL = "categoryAxisTitle";

    public final static int     	FORMULA_CHART_TEXT_SERIESTITLE = 103420;
    public final static String 	FORMULA_CHART_TEXT_SERIESTITLE_SYMBOL = "seriesAxisTitle";

    public final static int	     FORMULA_CHART_TEXT_DATATITLE = 103421;
    public final static String 	FORMULA_CHART_TEXT_DATATITLE_SYMBOL = "dataAxisTitle";

    public final static int      FORMULA_CHART_AXIS_NUMBER_OF_DIVISIONS = 103422;
    public final static String 	 FORMULA_CHART_AXIS_NUMBER_OF_DIVISIONS_SYMBOL = "chartAxisNumberOfDivisions";

    public final static int      FORMULA_CHART_AXIS_STEPSIZE = 103423;
    public final static String 	 FORMULA_CHART_AXIS_STEPSIZE_SYMBOL = "chartAxisStepsize";

    public final static int      FORMULA_CHART_AXIS_SHOW_NTH_LABEL = 103424;
    public final static String 	 FORMULA_CHART_AXIS_SHOW_NTH_LABEL_SYMBOL = "chartAxisShowNthLabel";

    /* Defaultvalue Formel fuer den Prompt (Value Required) */
    static public final String PROMPT_DEFAULT_VALUE_FORMULA = "defaultvalueformula";


    /* -----------------------------------------------------------------
     *
     * Here follows all the stuff needed for internal processing
     *
     */

    public static final StringIntMap symbols = new StringIntMap();
    /**
     * Reverse map from token to symbol. It is overwritten on each registration, so a token with
     * several symbols keeps the one registered last.
     */
    private static final Map<Integer, String> env = new HashMap<>();
    /**
     * Value type code per token, one per token; registerProperty refuses a second, different type
     * for the same token.
     */
    private static final Map<Integer, Integer> valueTypes = new HashMap<>();

    /**
     * Per-instance cache built on the first call to getAllowedFormulaConstants; it stays null
     * until then.
     */
    private Map<String, List<String>> propertyToConstantsMap;

    /*
     * initialization of the symbol-int mapping
     * value types: 6 = number, 8 = boolean, 11 = string, 15 = date time, 267 = array
     */
    static {
        // This block runs after symbols, env and valueTypes are initialized only because those
        // fields are declared above it; moved above them, the first registerProperty call would
        // meet null maps. Any exception thrown here fails class initialization.
        registerProperty( DRILLDOWN_SYMBOL, DRILLDOWN, 8 );
        registerProperty( AT_BOTTOM_OF_PAGE_SYMBOL, AT_BOTTOM_OF_PAGE, 8 );
        registerProperty( NEW_PAGE_BEFORE_SYMBOL, NEW_PAGE_BEFORE, 8 );
        registerProperty( NEW_PAGE_AFTER_SYMBOL, NEW_PAGE_AFTER, 8 );
        registerProperty( RESET_PAGE_NUMBER_SYMBOL, RESET_PAGE_NUMBER, 8 );
        registerProperty( SUPPRESS_IF_BLANK_SYMBOL, SUPPRESS_IF_BLANK, 8 );
        registerProperty( UNDERLAY_FOLLOW_SYMBOL, UNDERLAY_FOLLOW, 8 );
        registerProperty( HOLD_MINIMAL_PAGEFOOTER_FREE_SYMBOL, HOLD_MINIMAL_PAGEFOOTER_FREE, 8 );
        registerProperty( SUPPRESS_SYMBOL, SUPPRESS, 8 );
        registerProperty( PIC_HOR_ALIGN_SYMBOL, PIC_HOR_ALIGN, 6 );
        registerProperty( HOR_ALIGN_SYMBOL, HOR_ALIGN, 6 );
        registerProperty( KEEP_TOGETHER_SYMBOL, KEEP_TOGETHER, 8 );
        registerProperty( CLOSE_BORDER_ON_PAGE_BREAK_SYMBOL, CLOSE_BORDER_ON_PAGE_BREAK, 8 );
        registerProperty( CAN_GROW_SYMBOL, CAN_GROW, 8 );
        registerProperty( CAN_GROW_COUNT_SYMBOL, CAN_GROW_COUNT, 6 );
        registerProperty( TOOL_TIP_TEXT_SYMBOL, TOOL_TIP_TEXT, 11 );
        registerProperty( TEXT_ROTATION_SYMBOL, TEXT_ROTATION, 6 );
        // The misspelled symbol is registered first, so the correct spelling overwrites it in env
        // and becomes the token's printed name.
        registerProperty( SUPPRESS_IF_DUBLICATED_SYMBOL, SUPPRESS_IF_DUPLICATED, 8 );
        registerProperty( SUPPRESS_IF_DUPLICATED_SYMBOL, SUPPRESS_IF_DUPLICATED, 8 );
        registerProperty( LEFT_LINE_STYLE_SYMBOL, LEFT_LINE_STYLE, 6 );
        registerProperty( RIGHT_LINE_STYLE_SYMBOL, RIGHT_LINE_STYLE, 6 );
        registerProperty( TOP_LINE_STYLE_SYMBOL, TOP_LINE_STYLE, 6 );
        registerProperty( BOTTOM_LINE_STYLE_SYMBOL, BOTTOM_LINE_STYLE, 6 );
        // The symbol "eng horizontal" maps to the token TIGHT_HORIZONTAL.
        registerProperty( ENG_HORIZONTAL_SYMBOL, TIGHT_HORIZONTAL, 8 );
        registerProperty( DROP_SHADOW_SYMBOL, DROP_SHADOW, 8 );
        registerProperty( FORE_COLOR_SYMBOL, FORE_COLOR, 6 );
        registerProperty( BACK_COLOR_SYMBOL, BACK_COLOR, 6 );
        registerProperty( FONT_NAME_SYMBOL, FONT_NAME, 11 );
        registerProperty( FONT_SIZE_SYMBOL, FONT_SIZE, 6 );
        registerProperty( FONT_COLOR_SYMBOL, FONT_COLOR, 6 );
        registerProperty( FONT_STYLE_SYMBOL, FONT_STYLE, 6 );
        registerProperty( FONT_STRIKEOUT_SYMBOL, FONT_STRIKEOUT, 8 );
        registerProperty( FONT_UNDERLINE_SYMBOL, FONT_UNDERLINE, 8 );
        registerProperty( FONT_NUMBER_SYMBOL, FONT_NUMBER, 6 );

        registerProperty( GLYPH_ORIENTATION_SYMBOL, GLYPH_ORIENTATION, 6 );

        // Text Formatting Properties
        registerProperty( INDENT_FIRST_LINE_SYMBOL, INDENT_FIRST_LINE, 6 );
        registerProperty( LEFT_INDENT_SYMBOL, LEFT_INDENT, 6 );
        registerProperty( RIGHT_INDENT_SYMBOL, RIGHT_INDENT, 6 );
        registerProperty( LINE_SPACING_ABSOLUTE_SYMBOL, LINE_SPACING_ABSOLUTE, 6 );
        registerProperty( LINE_SPACING_RELATIVE_SYMBOL, LINE_SPACING_RELATIVE, 6 );
        registerProperty( LINE_DISTANCE_SYMBOL, LINE_DISTANCE, 6 );
        registerProperty( LINE_DISTANCE_OF_SYMBOL, LINE_DISTANCE_OF, 6 );
        registerProperty( LINE_DISTANCE_NORMAL_SYMBOL, LINE_DISTANCE_NORMAL, 6 );
        registerProperty( LINE_DISTANCE_PTS_SYMBOL, LINE_DISTANCE_PTS, 6 );
        registerProperty( TEXT_INTERPRETATION_SYMBOL, TEXT_INTERPRETATION, 6 );
        registerProperty( BASE_URL_SYMBOL, BASE_URL, 11 );

        // Data Display Tokens
        registerProperty( USE_SYSTEM_DEFAULT_FORMAT_SYMBOL, USE_SYSTEM_DEFAULT_FORMAT, 8 );
        registerProperty( NUMERAL_LANGUAGE_SYMBOL, NUMERAL_LANGUAGE, 6 );
        registerProperty( SUPPRESS_IF_ZERO_SYMBOL, SUPPRESS_IF_ZERO, 8 );
        registerProperty( NEGATIVE_TYPE_SYMBOL, NEGATIVE_TYPE, 6 );
        // Old spelling first, new spelling second: both map to 1021, and env ends with the new
        // text.
        registerProperty( USE_THOUSANDS_SEPARATOR_SYMBOL_OLD, USE_THOUSANDS_SEPARATOR, 8 );
        registerProperty( USE_THOUSANDS_SEPARATOR_SYMBOL, USE_THOUSANDS_SEPARATOR, 8 );
        registerProperty( USE_LEADING_ZERO_SYMBOL, USE_LEADING_ZERO, 8 );
        registerProperty( N_DECIMAL_PLACES_SYMBOL, N_DECIMAL_PLACES, 6 );
        registerProperty( ROUNDING_TYPE_SYMBOL, ROUNDING_TYPE, 6 );
        registerProperty( ROUNDING_MODE_SYMBOL, ROUNDING_MODE, 6 );
        registerProperty( CURRENCY_SYMBOL_TYPE_SYMBOL, CURRENCY_SYMBOL_TYPE, 6 );
        registerProperty( USE_ONE_CURRENCY_SYMBOL_PER_PAGE_SYMBOL, USE_ONE_CURRENCY_SYMBOL_PER_PAGE, 8 );
        registerProperty( CURRENCY_POSITION_SYMBOL, CURRENCY_POSITION, 6 );
        // The thousands and decimal separator symbols are registered old spelling first, then new,
        // with one shared string type per token.
        registerProperty( THOUSANDS_SEPARATOR_SYMBOL_SYMBOL_OLD, THOUSANDS_SEPARATOR_SYMBOL, 11 );
        registerProperty( DECIMAL_SEPARATOR_SYMBOL_SYMBOL_OLD, DECIMAL_SEPARATOR_SYMBOL, 11 );
        registerProperty( THOUSANDS_SEPARATOR_SYMBOL_SYMBOL, THOUSANDS_SEPARATOR_SYMBOL, 11 );
        registerProperty( DECIMAL_SEPARATOR_SYMBOL_SYMBOL, DECIMAL_SEPARATOR_SYMBOL, 11 );
        registerProperty( CURRENCY_SYMBOL_SYMBOL, CURRENCY_SYMBOL, 11 );
        registerProperty( ZERO_VALUE_STRING_SYMBOL, ZERO_VALUE_STRING, 11 );
        registerProperty( REVERSE_SIGN_FOR_DISPLAY_SYMBOL, REVERSE_SIGN_FOR_DISPLAY, 8 );
        registerProperty( ALLOW_FIELD_CLIPPING_SYMBOL, ALLOW_FIELD_CLIPPING, 8 );

        // end: Data Display Tokens

        // other
        registerProperty( CURRENCY_SEPARATOR_SYMBOL, CURRENCY_SEPARATOR, 11 );

        // Line graphic Tokens
        registerProperty( LINE_STYLE_SYMBOL, LINE_STYLE, 6 );
        registerProperty( LINE_WIDTH_SYMBOL, LINE_WIDTH, 6 );
        registerProperty( LINE_COLOR_SYMBOL, LINE_COLOR, 6 );
        registerProperty( EXPAND_TO_BOTTOM_OF_PAGE_SYMBOL, EXPAND_TO_BOTTOM_OF_PAGE, 8 );
        registerProperty( CORNER_ELLIPSE_SYMBOL, CORNER_ELLIPSE, 6 );
        // end: Line graphic Tokens

        // picture tokens
        registerProperty( CROPPING_LEFT_SYMBOL, CROPPING_LEFT, 6 );
        registerProperty( CROPPING_RIGHT_SYMBOL, CROPPING_RIGHT, 6 );
        registerProperty( CROPPING_TOP_SYMBOL, CROPPING_TOP, 6 );
        registerProperty( CROPPING_BOTTOM_SYMBOL, CROPPING_BOTTOM, 6 );
        registerProperty( SCALE_WIDTH_SYMBOL, SCALE_WIDTH, 6 );
        registerProperty( SCALE_HEIGHT_SYMBOL, SCALE_HEIGHT, 6 );
        registerProperty( SCALE_METHOD_SYMBOL, SCALE_METHOD, 6 );
        registerProperty( SCALE_OPTION_SYMBOL, SCALE_OPTION, 6 );
        registerProperty( VER_ALIGN_SYMBOL, VER_ALIGN, 6 );
        registerProperty( CAN_SHRINK_SYMBOL, CAN_SHRINK, 8 );
        registerProperty( IMAGE_LOCATION_SYMBOL, IMAGE_LOCATION, 11 );
        registerProperty( IMAGE_KEY_SYMBOL, IMAGE_KEY, 11 );
        // end: picture tokens

        // subreport tokens
        registerProperty( ONDEMAND_SYMBOL, ONDEMAND, 8 );
        registerProperty( ONDEMAND_LINK_LABEL_SYMBOL, ONDEMAND_LINK_LABEL, 11 );
        registerProperty( ONDEMAND_TAB_LABEL_SYMBOL, ONDEMAND_TAB_LABEL, 11 );
        registerProperty( SUBREPORT_ID_SYMBOL, SUBREPORT_ID, 6 );
        // end: subreport tokens

        // misc tokens
        registerProperty( CLASSNAME_SYMBOL, CLASSNAME, 11 );
        // The bean scale text "scale" is only available here; registering it again elsewhere would
        // throw.
        registerProperty( JAVA_BEAN_SCALE_SYMBOL, JAVA_BEAN_SCALE, 6 );
        registerProperty( JAVA_BEAN_PROPERTY_FORMULA_SYMBOL, JAVA_BEAN_PROPERTY_FORMULA, 11 );
        // end: misc tokens

        registerProperty( MANUAL_FORMAT_SYMBOL, MANUAL_FORMAT, 11 );
        registerProperty( HYPERLINK_TYPE_SYMBOL, HYPERLINK_TYPE, 6 );
        registerProperty( HYPERLINK_TARGET_SYMBOL, HYPERLINK_TARGET, 11 );
        registerProperty( HYPERLINK_URL_SYMBOL, HYPERLINK_URL, 11 );

        // Date/Time Fields with Crystal Notation
        registerProperty( DATE_ORDER_SYMBOL, DATE_ORDER, 6 );
        registerProperty( YEAR_TYPE_SYMBOL, YEAR_TYPE, 6 );
        registerProperty( MONTH_TYPE_SYMBOL, MONTH_TYPE, 6 );
        registerProperty( DAY_TYPE_SYMBOL, DAY_TYPE, 6 );
        registerProperty( DAY_OF_WEEK_TYPE_SYMBOL, DAY_OF_WEEK_TYPE, 6 );
        registerProperty( SYSTEM_DEFAULT_DATE_TYPE_SYMBOL, SYSTEM_DEFAULT_DATE_TYPE, 6 );
        registerProperty( SYSTEM_DEFAULT_TIME_TYPE_SYMBOL, SYSTEM_DEFAULT_TIME_TYPE, 6 );
        registerProperty( SYSTEM_DEFAULT_NUMBER_TYPE_SYMBOL, SYSTEM_DEFAULT_NUMBER_TYPE, 6 );
        registerProperty( DATE_ERA_TYPE_SYMBOL, DATE_ERA_TYPE, 6 );
        registerProperty( DATE_CALENDAR_TYPE_SYMBOL, DATE_CALENDAR_TYPE, 6 );
        // The five old separator spellings go in before the five new ones; reversing this order
        // would make propertyTypeToString return the old text.
        registerProperty( DATE_ZERO_SEPARATOR_SYMBOL_OLD, DATE_ZERO_SEPARATOR, 11 );
        registerProperty( DATE_FIRST_SEPARATOR_SYMBOL_OLD, DATE_FIRST_SEPARATOR, 11 );
        registerProperty( DATE_SECOND_SEPARATOR_SYMBOL_OLD, DATE_SECOND_SEPARATOR, 11 );
        registerProperty( DATE_THIRD_SEPARATOR_SYMBOL_OLD, DATE_THIRD_SEPARATOR, 11 );
        registerProperty( DAY_OF_WEEK_SEPARATOR_SYMBOL_OLD, DAY_OF_WEEK_SEPARATOR, 11 );
        registerProperty( DATE_ZERO_SEPARATOR_SYMBOL, DATE_ZERO_SEPARATOR, 11 );
        registerProperty( DATE_FIRST_SEPARATOR_SYMBOL, DATE_FIRST_SEPARATOR, 11 );
        registerProperty( DATE_SECOND_SEPARATOR_SYMBOL, DATE_SECOND_SEPARATOR, 11 );
        registerProperty( DATE_THIRD_SEPARATOR_SYMBOL, DATE_THIRD_SEPARATOR, 11 );
        registerProperty( DAY_OF_WEEK_SEPARATOR_SYMBOL, DAY_OF_WEEK_SEPARATOR, 11 );
        registerProperty( DAY_OF_WEEK_POSITION_SYMBOL, DAY_OF_WEEK_POSITION, 6 );
        registerProperty( DAY_OF_WEEK_ENCLOSURE_SYMBOL, DAY_OF_WEEK_ENCLOSURE, 6 );
        registerProperty( TIME_BASE_SYMBOL, TIME_BASE, 6 );
        registerProperty( AM_PM_ORDER_SYMBOL, AM_PM_ORDER, 6 );
        registerProperty( HOUR_TYPE_SYMBOL, HOUR_TYPE, 6 );
        registerProperty( MINUTE_TYPE_SYMBOL, MINUTE_TYPE, 6 );
        registerProperty( SECOND_TYPE_SYMBOL, SECOND_TYPE, 6 );
        // The same old-before-new order holds for the time separators.
        registerProperty( HOUR_MINUTE_SEPARATOR_SYMBOL_OLD, HOUR_MINUTE_SEPARATOR, 11 );
        registerProperty( MINUTE_SECOND_SEPARATOR_SYMBOL_OLD, MINUTE_SECOND_SEPARATOR, 11 );
        registerProperty( HOUR_MINUTE_SEPARATOR_SYMBOL, HOUR_MINUTE_SEPARATOR, 11 );
        registerProperty( MINUTE_SECOND_SEPARATOR_SYMBOL, MINUTE_SECOND_SEPARATOR, 11 );
        registerProperty( AM_STRING_SYMBOL, AM_STRING, 11 );
        registerProperty( PM_STRING_SYMBOL, PM_STRING, 11 );
        registerProperty( DATE_TIME_ORDER_TYPE_SYMBOL, DATE_TIME_ORDER_TYPE, 6 );
        // The same old-before-new order holds for the date-time separator.
        registerProperty( DATE_TIME_SEPARATOR_SYMBOL_OLD, DATE_TIME_SEPARATOR, 11 );
        registerProperty( DATE_TIME_SEPARATOR_SYMBOL, DATE_TIME_SEPARATOR, 11 );

        registerProperty( BOOLEAN_OUTPUT_TYPE_SYMBOL, BOOLEAN_OUTPUT_TYPE, 6 );

        // The geometry strings register under their own text, e.g. "width" gives 187.
        registerProperty( X_POSITION, X_POSITION_TOKEN, 6 );
        registerProperty( Y_POSITION, Y_POSITION_TOKEN, 6 );
        registerProperty( X2_POSITION, X2_POSITION_TOKEN, 6 );
        registerProperty( Y2_POSITION, Y2_POSITION_TOKEN, 6 );
        registerProperty( WIDTH, WIDTH_TOKEN, 6 );
        registerProperty( HEIGHT, HEIGHT_TOKEN, 6 );

        //Formula fields, group order etc.
        registerProperty(GROUP_NAME_FORMULA_SYMBOL,GROUP_NAME_FORMULA, 11);
        registerProperty(GROUP_ORDER_FORMULA_SYMBOL,GROUP_ORDER_FORMULA, 6);

        //Formats
        registerProperty(COLOR_FORMULA_SYMBOL,COLOR_FORMULA, 6);

        registerProperty(FORMULA_MARKER_FIRST_SYMBOL,FORMULA_MARKER_FIRST, 6);
        registerProperty(FORMULA_MARKER_SECOND_SYMBOL,FORMULA_MARKER_SECOND, 6);
        registerProperty(FORMULA_MARKER_FIRST_DATE_SYMBOL,FORMULA_MARKER_FIRST_DATE, 15);
        registerProperty(FORMULA_MARKER_SECOND_DATE_SYMBOL,FORMULA_MARKER_SECOND_DATE, 15);


        //Grandtotal props for grids
        registerProperty(SUPPRESSCOLUMNGRANDTOTALS_SYMBOL, 449, 8);
        registerProperty(SUPPRESSROWGRANDTOTALS_SYMBOL, 450, 8);
        registerProperty(SUPPRESSEMPTYCOLUMNS_SYMBOL, 454, 8);
        registerProperty(SUPPRESSEMPTYROWS_SYMBOL, 455, 8);
        registerProperty(ROW_TOTAL_ON_TOP_SYMBOL, 465, 8);
        registerProperty(COLUMN_TOTAL_ON_LEFT_SYMBOL, 466, 8);
        registerProperty(SUPPRESSGROUPLABEL_SYMBOL, 451, 8);
        registerProperty(SUPPRESSSUBTOTAL_SYMBOL, 452, 8);



        // chart texts and axes
        registerProperty(FORMULA_CHART_TEXT_TITLE_SYMBOL,FORMULA_CHART_TEXT_TITLE, 11);
        registerProperty(FORMULA_CHART_TEXT_SUBTITLE_SYMBOL,FORMULA_CHART_TEXT_SUBTITLE, 11);
        registerProperty(FORMULA_CHART_TEXT_FOOTNOTE_SYMBOL,FORMULA_CHART_TEXT_FOOTNOTE, 11);
        registerProperty(FORMULA_CHART_TEXT_CATEGORYTITLE_SYMBOL,FORMULA_CHART_TEXT_CATEGORYTITLE, 11);
        registerProperty(FORMULA_CHART_TEXT_SERIESTITLE_SYMBOL,FORMULA_CHART_TEXT_SERIESTITLE, 11);
        registerProperty(FORMULA_CHART_TEXT_DATATITLE_SYMBOL,FORMULA_CHART_TEXT_DATATITLE, 11);
        registerProperty(FORMULA_CHART_AXIS_NUMBER_OF_DIVISIONS_SYMBOL, FORMULA_CHART_AXIS_NUMBER_OF_DIVISIONS, 6);
        registerProperty(FORMULA_CHART_AXIS_STEPSIZE_SYMBOL, FORMULA_CHART_AXIS_STEPSIZE, 6);
        registerProperty(FORMULA_CHART_AXIS_SHOW_NTH_LABEL_SYMBOL, FORMULA_CHART_AXIS_SHOW_NTH_LABEL, 6);

        // FORM_FIELD_ITEMS uses type 267, so getValueTypeForToken(1400) returns 267.
        registerProperty( FORM_FIELD_ITEMS_SYMBOL, FORM_FIELD_ITEMS, 267 );
        registerProperty( SORT_DIRECTION_FORMULA_SYMBOL, SORT_DIRECTION_FORMULA, 6);

    }

    /**
     * Searches for the queried symbol and returns the int constant assigned to it
     * @param symbol a request symbol to return a representation via a token
     * @return this method returns the int token, int case of wrong symbole returns -1
     */
    static public final int toToken( String symbol ) {
        // Symbols that are never registered, such as PAINT_TO_IMAGE_SYMBOL, come back as -1 here,
        // just like unknown text.
        return symbols.get( symbol );
    }

    private static void registerProperty(String symbol, int symtoken, int valueType)
    {
        // StringIntMap.put is treated as returning -1 when the symbol had no earlier token, so any
        // other result means a duplicate symbol. Tokens, unlike symbols, may be registered more
        // than once.
        if (symbols.put(symbol, symtoken)!=-1) {
            throw new IllegalStateException("Symbol "+symbol+" was set 2 times.");
        }
        // Last call wins, which is why the static block registers old spellings before new ones.
        env.put(symtoken, symbol);
        // The token is boxed once and reused as the key for both the type check and the store
        // below.
        Integer intTok = new Integer(symtoken);
        // For a token registered again, the new type must equal the stored one. Registering
        // USE_THOUSANDS_SEPARATOR as 8 and then as 6 would throw here.
        if (valueTypes.containsKey(intTok)) {
            if (valueType!=valueTypes.get(intTok).intValue()) {
                throw new IllegalStateException("Key "+symtoken+" set to type "+valueType+ " and to "+valueTypes.get(intTok));
            }
        }
        // Stored even when equal to the existing entry, which leaves the map unchanged in that
        // case.
        valueTypes.put(intTok,new Integer(valueType));
    }

    public static int expectedReturnValueForName(String propName) {
        // Resolves the name to its token first, then the token to its value type, so the two maps
        // are read in that order.
        int token = toToken(propName);

        // No registered token is negative, so any negative result here means the name is unknown.
        // For example, "paintToImage" returns -1.
        if (token < 0) {
            // The message is written only when BaseUtils reports debug mode; otherwise the failure
            // is silent apart from the -1.
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("No type found for Key '"+propName+"'");
            }
            return -1;
        }

        // For a known name this always finds a type, because registerProperty stores a type for
        // every token it puts into symbols. For example, "font size" gives 1011, then 6.
        return getValueTypeForToken(token);
    }

    public static int getValueTypeForToken(int token) {

        // Also works for tokens registered under literal numbers, e.g. 449 gives 8; unregistered
        // tokens give -1.
        Integer retval = valueTypes.get(new Integer(token));
        return retval!=null ? retval.intValue() : -1;
    }

    /**
     * Searches for the queried int token and returns the symbol assigned to it
     * @param token the property token
     * @return the assigned symbol, or the token as string if no symbol is assigned
     */
    static public final String propertyTypeToString( int token ) {
        // Autoboxes the token for the lookup. For a token with several symbols, this returns the
        // one registered last.
        String retval = env.get( token );
        if( retval == null ) {
            // Unknown tokens fall back to their decimal text, e.g. 42 becomes "42", so the result
            // is never null.
            return Integer.toString(token);
        }

        return retval;
    }

    /*===================================================
     * Here start the Methods from the reader to read the property-constants
     * ===================================================
     */

    private static PropertyConstants instance = new PropertyConstants();

    /**
     * @return the current instance to use. This should be always the same instance and never be null.
     */
    static public PropertyConstants getInstance() {
        // Returns whichever object setInstance stored last; before any such call, this is the
        // instance created when the class loaded.
        return instance;
    }

    /**
     * This is a backdoor method to enable other implementations for this class. This must used with care! Any use case has to implement the
     * getPropertyConstantsXMLFile and tests have to be added.
     * @param newInstance a other instance of PropertyConstants
     */
    static void setInstance( PropertyConstants newInstance ) {
        // Package-private, so only classes in this package can swap the instance. The swap does
        // not touch the static token maps, only the XML-backed lookup that subclasses can change.
        instance = newInstance;
    }

    /**
     * Get a list of all supported constants for the given property.
     */
    public List<String> getAllowedFormulaConstants( String property ) {
        // The name is validated against the static symbols before any XML is loaded, so an
        // unregistered text throws even when the XML would list it.
        if( PropertyConstants.toToken( property ) == -1 ) {
            throw new IllegalArgumentException( "unknown property: " + property );
        }
        // Built at most once per instance. If parsing fails, the empty map is cached too, and
        // later calls do not retry.
        if( propertyToConstantsMap == null ) {
            propertyToConstantsMap = generatePropertyToConstantsMap();
        }
        // The key is the symbol text exactly as it appears in the XML's name attribute.
        List<String> constants = propertyToConstantsMap.get( property );
        if( constants == null ) {
            // A registered property without an XML entry gets a fresh empty list on each call. A
            // found list is the cached one itself, so changes made to it by a caller are seen by
            // later calls.
            return new ArrayList<>();
        }
        return constants;
    }

    /**
     * Parse the property constants XML file.
     */
    protected Map<String, List<String>> generatePropertyToConstantsMap() {
        try {
            // A new factory and parser are created per call; this is only reached once per
            // instance through the cache check.
            SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
            PropertyConstantsReader reader = new PropertyConstantsReader();
            // The resource URI is passed as a string system id. If getPropertyConstantsXMLFile
            // throws, the exception is caught below like any parse error.
            parser.parse( getPropertyConstantsXMLFile().toString(), reader );
            // Returns the reader's map, which holds one entry per Property element that was
            // closed.
            return reader.getResult();
        } catch( Exception e ) {
            // Every exception, including a missing resource or malformed XML, ends up here and is
            // only printed.
            BaseUtils.printStackTrace( e );
        }
        // Reached only after a failure, so callers get an empty map instead of an exception.
        return new HashMap<>();
    }

    protected URI getPropertyConstantsXMLFile() {
        try {
            // getResource returns null when the file is not on the classpath, and calling toURI on
            // that null throws a NullPointerException, not the IllegalStateException below.
            return PropertyConstants.class.getResource( "/com/inet/report/formula/propertyconstants.xml" ).toURI();
        } catch( URISyntaxException e ) {
            // Wraps the checked exception so that this method and its overrides declare no checked
            // exceptions.
            throw new IllegalStateException( "can not find propertyconstants.xml", e );
        }
    }

    /**
     * Builds the property-to-constants map from SAX events: a Property element opens a new list,
     * Constant elements append to it, and closing the Property stores it.
     */
    private static class PropertyConstantsReader extends DefaultHandler {

        /**
         * Name of the Property element being read; it is null outside such an element.
         */
        private String currentProperty = null;

        /**
         * List for the open Property; Constant elements are expected only inside one, because this
         * is null elsewhere.
         */
        private List<String> currentConstants = null;

        /**
         * Created along with the reader, so getResult returns an empty map if no Property element
         * was read.
         */
        private Map<String, List<String>> result = new HashMap<>();

        @Override
        public void startElement( String uri, String localName, String qName, Attributes attributes ) throws SAXException {
            // Elements are matched by qualified name, so element names other than Property and
            // Constant are ignored.
            if( "Property".equals( qName ) ) {
                currentProperty = attributes.getValue( "name" );
                // A nested or repeated Property start replaces the list being built, and the
                // earlier list is not stored.
                currentConstants = new ArrayList<>();
            } else if( "Constant".equals( qName ) ) {
                // The constant name is taken from the "name" attribute; an element without one
                // adds null to the list.
                currentConstants.add( attributes.getValue( "name" ) );
            }
        }

        @Override
        public void endElement( String uri, String localName, String qName ) throws SAXException {
            if( "Property".equals( qName ) ) {
                // A property name that occurs twice in the XML keeps only the list of its last
                // occurrence.
                result.put( currentProperty, currentConstants );
                // Reset so that a Constant outside any Property is not added to the list just
                // stored.
                currentProperty = null;
                currentConstants = null;
            }
        }

        /**
         * @return a map from properties to a constant list. Never null.
         */
        public Map<String, List<String>> getResult() {
            if( result == null ) {
                throw new IllegalStateException( "have not parsed yet!" );
            }
            return result;
        }
    }


    //------------------------------------- set property defaults inside the fields ................

    /**
     * Sets the default value of the given formula field.
     * @param field the FormulaField to set the default value into, can be null
     * @param propertyName the default value
     * @return the given field
     */
    public static FormulaField setPropertyDefault( FormulaField field, String propertyName ) {
        // Passes a null field through unchanged, so calls can be chained. Unlike the
        // three-argument form, this leaves the required value type as it was.
        if( field != null ) {
            field.setDefaultAttribute( propertyName );
        }
        return field;
    }


    /**
     * Sets the default value and the required value type of the given formula field.
     * @param field the FormulaField to set the default value into, can be null
     * @param propertyValue the value of the property. Can be a string a number...
     * @param valueTypeConst the Functions.+anyType+_TYPE representation which defines what return type the formula has to have. If <code>-1</code> then undefined return types are allowed (WARNING!).
     * @return the given field
     */
    public static FormulaField setPropertyDefault( FormulaField field, Object propertyValue, int valueTypeConst ) {
        // Both the value and the required type are set together, in this order; a null field skips
        // both.
        if( field != null ) {
            field.setDefaultAttribute( propertyValue );
            // A type of -1 removes any return type restriction, as the parameter description
            // warns.
            field.setRequiredValueType( valueTypeConst );
        }
        return field;
    }


    /**
     * Sets the default value of the given formula field.
     * @param field the FormulaField to set the default value into, can be null
     * @param propertyName the default value
     * @return the given field
     */
    public static FormulaField setPropertyDefault( FormulaField field, boolean propertyName ) {
        // Sets only the default value; the field's required value type is left unchanged.
        if( field != null ) {
            field.setDefaultAttribute( propertyName );
        }
        return field;
    }


    /**
     * Sets the default value of the given formula field.
     * @param field the FormulaField to set the default value into, can be null
     * @param propertyName the default value
     * @return the given field
     */
    public static FormulaField setPropertyDefault( FormulaField field, long propertyName ) {
        // An int argument such as 5 resolves to this overload: widening int to long is chosen
        // before boxing, and long is more specific than double.
        if( field != null ) {
            field.setDefaultAttribute( propertyName );
        }
        return field;
    }


    /**
     * Sets the default value of the given formula field.
     * @param field the FormulaField to set the default value into, can be null
     * @param propertyName the default value
     * @return the given field
     */
    public static FormulaField setPropertyDefault( FormulaField field, double propertyName ) {
        // float arguments resolve here, since float widens only to double.
        if( field != null ) {
            field.setDefaultAttribute( propertyName );
        }
        return field;
    }


    /**
     * Returns the default value of the given formula field.
     * @param field if null, null is returned
     * @return the stored property value
     */
    public static Object getPropertyDefault( FormulaField field ) {
        if( field != null ) {
            // Returns whatever getDefaultAttribute gives, whether it was set by a setter here or
            // elsewhere.
            return field.getDefaultAttribute();
        }
        // A null field yields null, the same value a field without a default may return.
        return null;
    }


    /**
     * Try to get the value type definition
     *
     * @param field the formula field
     * @return returns the value type or -1
     */
    public static int getRequiredValueType( FormulaField field ) {
        if( field != null ) {
            // A null field gives -1, the same code the three-argument setter uses for an
            // unrestricted type.
            return field.getRequiredValueType();
        }
        return -1;
    }

    

    /**
     * Returns a copy of the given formula field
     * @param field the formula field
     * @param engine the engine to create the formula field (can differ from the original engine)
     * @return the new copy
     * @throws ReportException if the copy can not be created
     */
    public static FormulaField copyFormulaField( FormulaField field, Engine engine ) throws com.inet.report.ReportException {
        if( field == null ) {
            // A null field returns null at once, without touching the engine argument.
            return null;
        }
        boolean isSame;
        // A null engine means copying into the field's own engine, which counts as the same
        // engine.
        if( engine == null ) {
            isSame = true;
            engine = field.renderer.getEngine();
        } else {
            // Compared by reference; two distinct engine objects count as different even if equal
            // in content.
            isSame = engine == field.renderer.getEngine();
        }
        // The copy is created through the target engine's field list, with the original's name,
        // formula text and formula type.
        FormulaField result = engine.getFields().addFormulaField( field.getName(), field.getFormula(), field.getFormulaType() );
        // These three fields are assigned directly, so the copy's type information matches the
        // original exactly.
        result.propertyType = field.propertyType;
        result.valueType = field.valueType;
        result.groupNumberType = field.groupNumberType;
        // Required type and default value are carried over for both same-engine and cross-engine
        // copies.
        result.setRequiredValueType( field.getRequiredValueType() );
        result.setDefaultAttribute( field.getDefaultAttribute() );
        if( isSame ) {
            // only within the same engine the references of the original are taken over
            result.referencedByProperty = field.referencedByProperty;
            result.setCurrentField(field.getCurrentField());
            result.setField(field.getField());
        }

        // The returned field is the one created by addFormulaField, now with the copied
        // attributes.
        return result;
    }


}
