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
 * PropertyConstants is a class containing the values for all possible property constants and the symbols that
 * describe them.
 */
public class PropertyConstants {

    /** Indicates if to use the system default format for numbers (bool). */
    public static final int USE_SYSTEM_DEFAULT_FORMAT = 1018;

    /** Indicates the numeral language number. */
    public static final int NUMERAL_LANGUAGE = 1095;

    /** Indicates if a data value of zero is to be suppressed (bool). */
    public static final int SUPPRESS_IF_ZERO = 1019;

    /** Indicates what type of data is expected (integer). */
    public static final int NEGATIVE_TYPE = 1020;

    /** Use the thousand separator? (integer/bool). */
    public static final int USE_THOUSANDS_SEPARATOR = 1021;

    /** Use a leading zero? (integer/bool). */
    public static final int USE_LEADING_ZERO = 1022;

    /** The number of decimal places to show (integer). */
    public static final int N_DECIMAL_PLACES = 1023;

    /** Indicates what sort of rounding we'll do (integer). */
    public static final int ROUNDING_TYPE = 1024;

    /** Indicates what sort of rounding we'll do if the rounding type is given by a formula. */
    public static final int ROUNDING_MODE = 2024;

    /** Indicates what type to use for the currency symbol (integer). */
    public static final int CURRENCY_SYMBOL_TYPE = 1025;

    /** Indicates if one currency symbol per page is to be used (bool). */
    public static final int USE_ONE_CURRENCY_SYMBOL_PER_PAGE = 1026;

    /** Indicates what the position of the currency symbol is to be (integer). */
    public static final int CURRENCY_POSITION = 1027;

    /** Indicates the thousand separators (string). */
    public static final int THOUSANDS_SEPARATOR_SYMBOL = 1028;

    /** Indicates the decimal separator symbol (string). */
    public static final int DECIMAL_SEPARATOR_SYMBOL = 1029;

    /** Indicates the currency symbol (string). */
    public static final int CURRENCY_SYMBOL = 1030;

    /** Indicates if the field data is allowed to be cut off (clipped) (bool). */
    public static final int ALLOW_FIELD_CLIPPING = 1031;

    /** Indicates if the value is reversed for display purposes (bool). */
    public static final int REVERSE_SIGN_FOR_DISPLAY = 1032;

    /** Indicates the string to show when the value is zero. */
    public static final int ZERO_VALUE_STRING = 1033;

    // The symbols that are used to describe the constants
    public static final String USE_SYSTEM_DEFAULT_FORMAT_SYMBOL = "use system default format";
    public static final String NUMERAL_LANGUAGE_SYMBOL = "numeral language";

    public static final String SUPPRESS_IF_ZERO_SYMBOL = "suppress if zero";
    public static final String NEGATIVE_TYPE_SYMBOL = "negative type";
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

    /** Indicates the currency separator. */
    public static final int CURRENCY_SEPARATOR = 1303;

    /** The symbol for the currency separator. */
    public static final String CURRENCY_SEPARATOR_SYMBOL = "currency separator";

    /** Indicates the left line style of the field, if applicable (integer). */
    public static final int LEFT_LINE_STYLE = 1069;
    /** Indicates the right line style of the field, if applicable (integer). */
    public static final int RIGHT_LINE_STYLE = 1070;
    /** Indicates the upper line style of the field, if applicable (integer). */
    public static final int TOP_LINE_STYLE = 1071;
    /** Indicates the lower line style of the field, if applicable (integer). */
    public static final int BOTTOM_LINE_STYLE = 1072;

    /** Indicates the back color of the field (RGB as integer). */
    public static final int BACK_COLOR = 1073;
    /** Indicates the fore color (e.g. text color) of the field (RGB as integer). */
    public static final int FORE_COLOR = 1074;

    /** Indicates if to shift lines together if no text is contained in them (tight horizontal shifting) (bool). */
    public static final int TIGHT_HORIZONTAL = 1075;

    /** Indicates if to use a drop shadow (bool). */
    public static final int DROP_SHADOW = 1076;

    // The corresponding symbols
    public static final String LEFT_LINE_STYLE_SYMBOL = "left border";
    public static final String RIGHT_LINE_STYLE_SYMBOL = "right border";
    public static final String TOP_LINE_STYLE_SYMBOL = "top border";
    public static final String BOTTOM_LINE_STYLE_SYMBOL = "bottom border";
    public static final String TIGHT_HORIZONTAL_SYMBOL = "tight horizontal";
    public static final String ENG_HORIZONTAL_SYMBOL = "eng horizontal";
    public static final String DROP_SHADOW_SYMBOL = "drop shadow";
    public static final String FORE_COLOR_SYMBOL = "border color";
    public static final String BACK_COLOR_SYMBOL = "background color";

    // Border property
    /** Indicates the radius of the corners of the box. */
    public static final int CORNER_ELLIPSE = 1103;
    /** corner ellipse symbol (integer). */
    public static final String CORNER_ELLIPSE_SYMBOL = "corner ellipse";

    // Text font properties
    /** Indicates the font-size (integer). */
    public static final int FONT_SIZE = 1011;
    /** Indicates the font-name (string). */
    public static final int FONT_NAME = 1012;
    /** Indicates the font-style (integer). */
    public static final int FONT_STYLE = 1013;
    /** Indicates the font-color (integer). */
    public static final int FONT_COLOR = 1014;
    /** Use strikeout (bool). */
    public static final int FONT_STRIKEOUT = 1015;
    /** Indicates the underline-type of the font (integer). */
    public static final int FONT_UNDERLINE = 1016;
    /** Indicates the font's number to use. */
    public static final int FONT_NUMBER = 1017;

    // The symbols for the font properties
    public static final String FONT_NAME_SYMBOL = "font name";
    public static final String FONT_SIZE_SYMBOL = "font size";
    public static final String FONT_COLOR_SYMBOL = "font color";
    public static final String FONT_STYLE_SYMBOL = "font style";
    public static final String FONT_STRIKEOUT_SYMBOL = "strikeout";
    public static final String FONT_UNDERLINE_SYMBOL = "underline";
    public static final String FONT_NUMBER_SYMBOL = "font number";

    /** Indicates the text-orientation (integer). */
    public static final int GLYPH_ORIENTATION = 1110;
    /** The corresponding symbol. */
    public static final String GLYPH_ORIENTATION_SYMBOL = "glyph orientation";

    //visibility properties
    /** Indicates if the field is to be suppressed (bool). */
    public static final int SUPPRESS = 1001;
    /** Indicates if the field is to be suppressed when duplicated (bool). */
    public static final int SUPPRESS_IF_DUPLICATED = 1002;

    /** refers to the horizontal alignment of the text. */
    public static final int HOR_ALIGN = 1003;
    /** Indicates if a object can grow in the vertical direction (bool). */
    public static final int CAN_GROW = 1004;
    /** Indicates count of lines till an object can grow (integer). */
    public static final int CAN_GROW_COUNT = 1005;
    /** Indicates if all lines of an object need to be in one page (bool). */
    public static final int KEEP_TOGETHER = 1006;
    /**
     * Indicates if rectangles around a object should be drawn to the next page if it was cut during the printing or
     * screening of a page_break (bool).
     */
    public static final int CLOSE_BORDER_ON_PAGE_BREAK = 1007;
    /** Indicates the Text of the object that shall be displayed if a tooltip is activated (string). */
    public static final int TOOL_TIP_TEXT = 1008;
    /** The rotation angle of the text (integer). */
    public static final int TEXT_ROTATION = 1009;

    // The symbols for the visibility properties
    public static final String SUPPRESS_SYMBOL = "suppress";
    public static final String HOR_ALIGN_SYMBOL = "horizontal align";
    public static final String VER_ALIGN_SYMBOL = "vertical align";
    public static final String KEEP_TOGETHER_SYMBOL = "keep together";
    public static final String CLOSE_BORDER_ON_PAGE_BREAK_SYMBOL = "close border on page break";
    public static final String CAN_GROW_SYMBOL = "can grow";
    public static final String CAN_GROW_COUNT_SYMBOL = "can grow count";
    public static final String TOOL_TIP_TEXT_SYMBOL = "quick info text";
    public static final String TEXT_ROTATION_SYMBOL = "text rotation";
    public static final String SUPPRESS_IF_DUPLICATED_SYMBOL = "suppress if duplicated";
    /** old invalid symbol */
    public static final String SUPPRESS_IF_DUBLICATED_SYMBOL = "suppress if dublicated";

    /** Indicates if text-objects have manual formats (bool). */
    public static final int MANUAL_FORMAT = 1010;
    /** The symbol for manual format. */
    public static final String MANUAL_FORMAT_SYMBOL = "manual format";

    /** Indicates how the hyperlink is consisting (integer). */
    public static final int HYPERLINK_TYPE = 1096;
    /** Where the hyperlink points to (integer). */
    public static final int HYPERLINK_TARGET = 1097;
    /** The URL that the hyperlink holds (string). */
    public static final int HYPERLINK_URL = 1098;

    /** The corresponding hyperlinks symbols. */
    public static final String HYPERLINK_TYPE_SYMBOL = "link type";
    public static final String HYPERLINK_TARGET_SYMBOL = "target";
    public static final String HYPERLINK_URL_SYMBOL = "url";

    /** Indicates the line-style of a line-object (integer). */
    public static final int LINE_STYLE = 1099;
    /** indicates the linecolor of a line-object (RGB as integer). */
    public static final int LINE_COLOR = 1100;
    /** Indicates if a line-object is expanded to the bottom of the page when printing (bool). */
    public static final int EXPAND_TO_BOTTOM_OF_PAGE = 1101;
    /** The width of a line (integer). */
    public static final int LINE_WIDTH = 1102;

    /** The corresponding line-object symbols. */
    public static final String LINE_STYLE_SYMBOL = "style";
    public static final String LINE_WIDTH_SYMBOL = "line width";
    public static final String LINE_COLOR_SYMBOL = "color";
    public static final String EXPAND_TO_BOTTOM_OF_PAGE_SYMBOL = "expand to bottom of page when printing";

    /** Indicates the text interpretation. */
    public static final int TEXT_INTERPRETATION = 1061;

    /** Indicates the indentation of the first line (integer). */
    public static final int INDENT_FIRST_LINE = 1062;

    /** Indicates the left indentation of a block (integer). */
    public static final int LEFT_INDENT = 1063;
    /** Indicates the right indentation of a block (integer). */
    public static final int RIGHT_INDENT = 1064;

    /** Indicates the distance between the line of text (integer). */
    public static final int LINE_DISTANCE = 1065;
    /** Indicates the kind of the line distance. */
    public static final int LINE_DISTANCE_OF = 1066;
    /** Indicates whether a fix or the normal line distance is used. */
    public static final int LINE_DISTANCE_NORMAL = 1067;
    /** Indicates the line distance in pt. */
    public static final int LINE_DISTANCE_PTS = 1068;

    /** Indicates the relative line spacing setting. */
    public static final int LINE_SPACING_RELATIVE = 121212;

    /** Indicates the absolute line spacing setting. */
    public static final int LINE_SPACING_ABSOLUTE = 121213;

    /** The base URL for links and images. */
    public static final int BASE_URL = 121214;

    /** The corresponding propertysymbols. */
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

    /* Properties and tokens for the image-objects */
    /** Indicates the left cropping offset of an image (integer). */
    public static final int CROPPING_LEFT = 1800;
    /** Indicates the right cropping offset of an image (integer). */
    public static final int CROPPING_RIGHT = 1801;
    /** Indicates the top cropping offset of an image (integer). */
    public static final int CROPPING_TOP = 1802;
    /** Indicates the bottom cropping offset of an image (integer). */
    public static final int CROPPING_BOTTOM = 1803;
    /** Indicates the percentage scaling compared to original size of the image in x direction (integer). */
    public static final int SCALE_WIDTH = 1804;
    /** Indicates the percentage scaling compared to original size of the image in y direction (integer). */
    public static final int SCALE_HEIGHT = 1805;
    /** Vertical alignment of the image within the containing box (integer). */
    public static final int VER_ALIGN = 1806;
    /** Indicates the scaling method (integer). */
    public static final int SCALE_METHOD = 1807;
    /** Shall we shrink or scale an image (integer). */
    public static final int SCALE_OPTION = 1808;
    /** Indicates whether the image can get smaller when the object gets smaller (bool). */
    public static final int CAN_SHRINK = 1809;
    /** Indicates the image location, if it is in binary data or on disk(ImagePath) (integer). */
    public static final int IMAGE_LOCATION = 1810;

    /** Properties for image objects (see above). */
    public static final String CROPPING_LEFT_SYMBOL = "cropping left";
    public static final String CROPPING_RIGHT_SYMBOL = "cropping right";
    public static final String CROPPING_TOP_SYMBOL = "cropping top";
    public static final String CROPPING_BOTTOM_SYMBOL = "cropping bottom";
    public static final String SCALE_WIDTH_SYMBOL = "scale width";
    public static final String SCALE_HEIGHT_SYMBOL = "scale height";
    public static final String SCALE_OPTION_SYMBOL = "scale option";
    public static final String SCALE_METHOD_SYMBOL = "zoom method";
    public static final String CAN_SHRINK_SYMBOL = "can shrink";
    public static final String IMAGE_LOCATION_SYMBOL = "image location";

    // -----------------------------------------------
    /** indicates if the object is to be printed on demand (bool). */
    public static final int ONDEMAND = 1083;

    /** the text of the link for the on demand object. */
    public static final int ONDEMAND_LINK_LABEL = 1200;

    /** the tab label for the on demand object. */
    public static final int ONDEMAND_TAB_LABEL = 1084;

    /** this is an id for the LabelLink. */
    public static final int SUBREPORT_ID = 1085;

    public static final String ONDEMAND_SYMBOL = "on demand";
    public static final String ONDEMAND_LINK_LABEL_SYMBOL = "on demand link label";
    public static final String ONDEMAND_TAB_LABEL_SYMBOL = "on demand tab label";
    public static final String SUBREPORT_ID_SYMBOL = "report id";

    /** Indicates the object's className (string). */
    public static final int CLASSNAME = 1300;
    public static final String CLASSNAME_SYMBOL = "classname";
    public static final String PAINT_TO_IMAGE_SYMBOL = "paintToImage";

    /** Indicates if the JavaBean-property is given via formula (bool). */
    public static final int JAVA_BEAN_PROPERTY_FORMULA = 1302;
    public static final String JAVA_BEAN_PROPERTY_FORMULA_SYMBOL = "javaBeanFormula";

    /** The scale property of a JavaBean. */
    public static final int JAVA_BEAN_SCALE = 1304;
    public static final String JAVA_BEAN_SCALE_SYMBOL = "scale";

    /** Indicates the dateOrder. */
    public static final int DATE_ORDER = 1034;

    /** indicates what way the year is outputted. */
    public static final int YEAR_TYPE = 1035;

    /** indicates what way the month is outputted. */
    public static final int MONTH_TYPE = 1036;

    /** indicates what way the day is outputted. */
    public static final int DAY_TYPE = 1037;

    /** indicates what way the day of week is outputted. */
    public static final int DAY_OF_WEEK_TYPE = 1038;

    /** indicates what Date-Format has to be taken if the System-Default (UseDefaultFormat) has been taken. */
    public static final int SYSTEM_DEFAULT_DATE_TYPE = 1039;

    /** indicates what Time-Format has to be taken if the System-Default (UseDefaultFormat) has been taken. */
    public static final int SYSTEM_DEFAULT_TIME_TYPE = 1001039;

    /** indicates what Number-Format has to be taken if the System-Default (UseDefaultFormat) has been taken. */
    public static final int SYSTEM_DEFAULT_NUMBER_TYPE = 1001040;

    /** indicates what era type has been chosen. */
    public static final int DATE_ERA_TYPE = 1040;

    /** indicates which calender has been chosen. */
    public static final int DATE_CALENDAR_TYPE = 1041;

    /** separator 0. */
    public static final int DATE_ZERO_SEPARATOR = 1042;

    /** separator 1. */
    public static final int DATE_FIRST_SEPARATOR = 1043;

    /** separator 2. */
    public static final int DATE_SECOND_SEPARATOR = 1044;

    /** separator 3. */
    public static final int DATE_THIRD_SEPARATOR = 1045;

    /** separator for dayOfWeek and the rest of the date. */
    public static final int DAY_OF_WEEK_SEPARATOR = 1046;

    /** whether the dayOfWeek is placed before or after the date. */
    public static final int DAY_OF_WEEK_POSITION = 1047;

    /** in brackets or not. */
    public static final int DAY_OF_WEEK_ENCLOSURE = 1048;

    /** indicates whether the time format is 24hour or 12hour. */
    public static final int TIME_BASE = 1049;

    /** indicates the order of the am_pm signal. */
    public static final int AM_PM_ORDER = 1050;

    /** indicates whether the hour will be outputted with two digits or not. */
    public static final int HOUR_TYPE = 1051;

    /** indicates whether the minute will be outputted with two digits or not. */
    public static final int MINUTE_TYPE = 1052;

    /** indicates whether the second will be outputted with two digits or not. */
    public static final int SECOND_TYPE = 1053;

    /** the separator between the hour and the minute. */
    public static final int HOUR_MINUTE_SEPARATOR = 1054;

    /** the separator between the minute and the second. */
    public static final int MINUTE_SECOND_SEPARATOR = 1055;

    /** the am String. */
    public static final int AM_STRING = 1056;

    /** the pm String. */
    public static final int PM_STRING = 1057;

    /** the order between date and time (DT/TD). */
    public static final int DATE_TIME_ORDER_TYPE = 1058;

    /** separator between date and time. */
    public static final int DATE_TIME_SEPARATOR = 1059;

    /** boolean output type property. */
    public static final int BOOLEAN_OUTPUT_TYPE = 1060;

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
    /** invalid symbol maintained for backward compatibility */
    public static final String DATE_ZERO_SEPARATOR_SYMBOL_OLD = "date zero seperator";
    /** invalid symbol maintained for backward compatibility */
    public static final String DATE_FIRST_SEPARATOR_SYMBOL_OLD = "date first seperator";
    /** invalid symbol maintained for backward compatibility */
    public static final String DATE_SECOND_SEPARATOR_SYMBOL_OLD = "date second seperator";
    /** invalid symbol maintained for backward compatibility */
    public static final String DATE_THIRD_SEPARATOR_SYMBOL_OLD = "date third seperator";
    /** invalid symbol maintained for backward compatibility */
    public static final String DAY_OF_WEEK_SEPARATOR_SYMBOL_OLD = "day of week seperator";
    public static final String DATE_ZERO_SEPARATOR_SYMBOL = "date zero separator";
    public static final String DATE_FIRST_SEPARATOR_SYMBOL = "date first separator";
    public static final String DATE_SECOND_SEPARATOR_SYMBOL = "date second separator";
    public static final String DATE_THIRD_SEPARATOR_SYMBOL = "date third separator";
    public static final String DAY_OF_WEEK_SEPARATOR_SYMBOL = "day of week separator";
    public static final String DAY_OF_WEEK_POSITION_SYMBOL = "day of week position";
    public static final String DAY_OF_WEEK_ENCLOSURE_SYMBOL = "day of week enclosure";
    public static final String TIME_BASE_SYMBOL = "time base";
    public static final String AM_PM_ORDER_SYMBOL = "am pm order";
    public static final String HOUR_TYPE_SYMBOL = "hour type";
    public static final String MINUTE_TYPE_SYMBOL = "minute type";
    public static final String SECOND_TYPE_SYMBOL = "second type";
    /** invalid symbol maintained for backward compatibility */
    public static final String HOUR_MINUTE_SEPARATOR_SYMBOL_OLD = "hour minute seperator";
    /** invalid symbol maintained for backward compatibility */
    public static final String MINUTE_SECOND_SEPARATOR_SYMBOL_OLD = "minute second seperator";
    public static final String HOUR_MINUTE_SEPARATOR_SYMBOL = "hour minute separator";
    public static final String MINUTE_SECOND_SEPARATOR_SYMBOL = "minute second separator";
    public static final String AM_STRING_SYMBOL = "am string";
    public static final String PM_STRING_SYMBOL = "pm string";
    public static final String DATE_TIME_ORDER_TYPE_SYMBOL = "date time order";
    /** invalid symbol maintained for backward compatibility */
    public static final String DATE_TIME_SEPARATOR_SYMBOL_OLD = "date time seperator";
    public static final String DATE_TIME_SEPARATOR_SYMBOL = "date time separator";
    public static final String BOOLEAN_OUTPUT_TYPE_SYMBOL = "boolean output type";

    /** Indicates if the section shall follow the object in the layout. */
    public static final int UNDERLAY_FOLLOW = 1086;

    /** Indicates if the object is to be suppressed when the section is blank (bool). */
    public static final int SUPPRESS_IF_BLANK = 1087;

    /** Indicates an new page shall be inserted before this section (bool). */
    public static final int NEW_PAGE_BEFORE = 1088;

    /** Indicates an new page shall be inserted after this section (bool). */
    public static final int NEW_PAGE_AFTER = 1089;

    /** Indicates the pagenumber is to be reset to 1 (boolean). */
    public static final int RESET_PAGE_NUMBER = 1090;

    /** Indicates the section is to be printed at the bottom of the page (bool). */
    public static final int AT_BOTTOM_OF_PAGE = 1091;

    public static final int DRILLDOWN = 1092;

    /**
     * indicate the close of a detail-section taking into account the possible needed space for the pagefooter
     * (bool).
     */
    public static final int HOLD_MINIMAL_PAGEFOOTER_FREE = 1093;

    public static final String DRILLDOWN_SYMBOL = "drill down";
    public static final String AT_BOTTOM_OF_PAGE_SYMBOL = "print at bottom of page";
    public static final String NEW_PAGE_BEFORE_SYMBOL = "new page before";
    public static final String NEW_PAGE_AFTER_SYMBOL = "new page after";
    public static final String RESET_PAGE_NUMBER_SYMBOL = "reset pagenumber after";
    public static final String SUPPRESS_IF_BLANK_SYMBOL = "suppress empty section";
    public static final String UNDERLAY_FOLLOW_SYMBOL = "underlay following section";
    public static final String HOLD_MINIMAL_PAGEFOOTER_FREE_SYMBOL = "hold minimal pagefooter free";

    /** the symbol of the x position */
    public static final String X_POSITION = "x_position";

    /** the symbol of the y position */
    public static final String Y_POSITION = "y_position";

    /** the symbol of the x2 position */
    public static final String X2_POSITION = "x2_position";

    /** the symbol of the y2 position */
    public static final String Y2_POSITION = "y2_position";

    /** the symbol of the width */
    public static final String WIDTH = "width";

    /** the symbol of the height */
    public static final String HEIGHT = "height";

    /** the token of the x position */
    public static final int X_POSITION_TOKEN = 183;

    /** the token of the y position */
    public static final int Y_POSITION_TOKEN = 184;

    /** the token of the x2 position */
    public static final int X2_POSITION_TOKEN = 185;

    /** the token of the y2 position */
    public static final int Y2_POSITION_TOKEN = 186;

    /** the token of the width */
    public static final int WIDTH_TOKEN = 187;

    /** the token of the height */
    public static final int HEIGHT_TOKEN = 188;

    /** the group name formula symbol constant string */
    public static final String GROUP_NAME_FORMULA_SYMBOL = "group name formula";

    /** formula for grouping */
    public static final int GROUP_NAME_FORMULA = 270;

    /** the group order formula symbol constant string */
    public static final String GROUP_ORDER_FORMULA_SYMBOL = "group oder";

    /** formula for the group order */
    public static final int GROUP_ORDER_FORMULA = 515;

    /** the symbol of the sort direction formula */
    public static final String SORT_DIRECTION_FORMULA_SYMBOL = "SortDirectionFormula";

    /** formula to calculate the sort direction */
    public static final int SORT_DIRECTION_FORMULA = 602;

    public static final String SUPPRESSCOLUMNGRANDTOTALS_SYMBOL = "suppressColumnGrandTotals";

    public static final String SUPPRESSROWGRANDTOTALS_SYMBOL = "suppressRowGrandTotals";

    public static final String SUPPRESSEMPTYCOLUMNS_SYMBOL = "suppressEmptyColumns";

    public static final String SUPPRESSEMPTYROWS_SYMBOL = "suppressEmptyRows";

    public static final String ROW_TOTAL_ON_TOP_SYMBOL = "rowTotalOnLeft";

    public static final String COLUMN_TOTAL_ON_LEFT_SYMBOL = "columnTotalOnTop";

    public static final String SUPPRESSGROUPLABEL_SYMBOL = "suppressGroupLabel";

    public static final String SUPPRESSSUBTOTAL_SYMBOL = "suppressGroupTotal";

    /** maps the symbols to their tokens */
    public static final StringIntMap symbols = new StringIntMap();

    /**
     * Return the token for the given symbol. If possible, use the symbol tokens in the PropertyConstants-class.
     * 
     * @param sym
     *            the symbol string
     * @return PropertyConstants-int token for the given symbol, or -1 if the symbol is unknown
     */
    public static final int toToken( String sym ) {
        // Returns -1 for a symbol that was never registered, including old spellings that are not
        // listed in the static block.
        return symbols.get( sym );
    }

    /**
     * Add symbol to the static list of valid symbols
     * 
     * @param symbol
     *            the symbolstring
     * @param val
     *            the datatype int value
     */
    private static void addSymbolToken( String symbol, int val ) {
        // Symbols are the keys here. put returns the token previously stored for the symbol, or -1
        // when there was none. Registering a symbol twice throws during static initialisation, so
        // the class then fails to load.
        if( PropertyConstants.symbols.put( symbol, val ) != -1 ) {
            throw new InternalError( "Symbol " + symbol + " was set 2 times." );
        }
    }

    private static final IntStringMap tokenNames = new IntStringMap();

    static {

        //Drilldown
        addTokenName( DRILLDOWN, DRILLDOWN_SYMBOL );
        addTokenName( AT_BOTTOM_OF_PAGE, AT_BOTTOM_OF_PAGE_SYMBOL );
        addTokenName( NEW_PAGE_BEFORE, NEW_PAGE_BEFORE_SYMBOL );
        addTokenName( NEW_PAGE_AFTER, NEW_PAGE_AFTER_SYMBOL );
        addTokenName( RESET_PAGE_NUMBER, RESET_PAGE_NUMBER_SYMBOL );
        addTokenName( SUPPRESS_IF_BLANK, SUPPRESS_IF_BLANK_SYMBOL );
        addTokenName( UNDERLAY_FOLLOW, UNDERLAY_FOLLOW_SYMBOL );
        addTokenName( HOLD_MINIMAL_PAGEFOOTER_FREE, HOLD_MINIMAL_PAGEFOOTER_FREE_SYMBOL );

        //visibility tokens
        addTokenName( SUPPRESS, SUPPRESS_SYMBOL );
        addTokenName( HOR_ALIGN, HOR_ALIGN_SYMBOL );
        addTokenName( KEEP_TOGETHER, KEEP_TOGETHER_SYMBOL );
        addTokenName( CLOSE_BORDER_ON_PAGE_BREAK, CLOSE_BORDER_ON_PAGE_BREAK_SYMBOL );
        addTokenName( CAN_GROW, CAN_GROW_SYMBOL );
        addTokenName( CAN_GROW_COUNT, CAN_GROW_COUNT_SYMBOL );
        addTokenName( TOOL_TIP_TEXT, TOOL_TIP_TEXT_SYMBOL );
        addTokenName( TEXT_ROTATION, TEXT_ROTATION_SYMBOL );
        // This display name is the old "dublicated" spelling, while both spellings resolve to this
        // token in the symbol map. propertyTypeToString therefore returns the old spelling for
        // this token.
        addTokenName( SUPPRESS_IF_DUPLICATED, SUPPRESS_IF_DUBLICATED_SYMBOL );

        //border properties
        addTokenName( LEFT_LINE_STYLE, LEFT_LINE_STYLE_SYMBOL );
        addTokenName( RIGHT_LINE_STYLE, RIGHT_LINE_STYLE_SYMBOL );
        addTokenName( TOP_LINE_STYLE, TOP_LINE_STYLE_SYMBOL );
        addTokenName( BOTTOM_LINE_STYLE, BOTTOM_LINE_STYLE_SYMBOL );
        // This display name is "eng horizontal", not TIGHT_HORIZONTAL_SYMBOL. Both symbols are
        // registered to this token further down.
        addTokenName( TIGHT_HORIZONTAL, ENG_HORIZONTAL_SYMBOL );
        addTokenName( DROP_SHADOW, DROP_SHADOW_SYMBOL );
        addTokenName( FORE_COLOR, FORE_COLOR_SYMBOL );
        addTokenName( BACK_COLOR, BACK_COLOR_SYMBOL );

        //text font ids
        addTokenName( FONT_NAME, FONT_NAME_SYMBOL );
        addTokenName( FONT_SIZE, FONT_SIZE_SYMBOL );
        addTokenName( FONT_COLOR, FONT_COLOR_SYMBOL );
        addTokenName( FONT_STYLE, FONT_STYLE_SYMBOL );
        addTokenName( FONT_STRIKEOUT, FONT_STRIKEOUT_SYMBOL );
        addTokenName( FONT_UNDERLINE, FONT_UNDERLINE_SYMBOL );
        addTokenName( FONT_NUMBER, FONT_NUMBER_SYMBOL );

        //text rotation
        addTokenName( GLYPH_ORIENTATION, GLYPH_ORIENTATION_SYMBOL );

        //text spacing
        addTokenName( INDENT_FIRST_LINE, INDENT_FIRST_LINE_SYMBOL );
        addTokenName( LEFT_INDENT, LEFT_INDENT_SYMBOL );
        addTokenName( RIGHT_INDENT, RIGHT_INDENT_SYMBOL );
        addTokenName( LINE_SPACING_ABSOLUTE, LINE_SPACING_ABSOLUTE_SYMBOL );
        addTokenName( LINE_SPACING_RELATIVE, LINE_SPACING_RELATIVE_SYMBOL );

        addTokenName( LINE_DISTANCE, LINE_DISTANCE_SYMBOL );
        addTokenName( LINE_DISTANCE_OF, LINE_DISTANCE_OF_SYMBOL );
        addTokenName( LINE_DISTANCE_NORMAL, LINE_DISTANCE_NORMAL_SYMBOL );
        addTokenName( LINE_DISTANCE_PTS, LINE_DISTANCE_PTS_SYMBOL );

        addTokenName( TEXT_INTERPRETATION, TEXT_INTERPRETATION_SYMBOL );

        addTokenName( BASE_URL, BASE_URL_SYMBOL );

        //number/currency preformat properties
        addTokenName( USE_SYSTEM_DEFAULT_FORMAT, USE_SYSTEM_DEFAULT_FORMAT_SYMBOL );
        addTokenName( NUMERAL_LANGUAGE, NUMERAL_LANGUAGE_SYMBOL );
        addTokenName( SUPPRESS_IF_ZERO, SUPPRESS_IF_ZERO_SYMBOL );
        addTokenName( NEGATIVE_TYPE, NEGATIVE_TYPE_SYMBOL );
        addTokenName( USE_THOUSANDS_SEPARATOR, USE_THOUSANDS_SEPARATOR_SYMBOL );
        addTokenName( USE_LEADING_ZERO, USE_LEADING_ZERO_SYMBOL );
        addTokenName( N_DECIMAL_PLACES, N_DECIMAL_PLACES_SYMBOL );
        addTokenName( ROUNDING_TYPE, ROUNDING_TYPE_SYMBOL );
        addTokenName( ROUNDING_MODE, ROUNDING_MODE_SYMBOL );
        addTokenName( CURRENCY_SYMBOL_TYPE, CURRENCY_SYMBOL_TYPE_SYMBOL );
        addTokenName( USE_ONE_CURRENCY_SYMBOL_PER_PAGE, USE_ONE_CURRENCY_SYMBOL_PER_PAGE_SYMBOL );
        addTokenName( CURRENCY_POSITION, CURRENCY_POSITION_SYMBOL );
        addTokenName( THOUSANDS_SEPARATOR_SYMBOL, THOUSANDS_SEPARATOR_SYMBOL_SYMBOL );
        addTokenName( DECIMAL_SEPARATOR_SYMBOL, DECIMAL_SEPARATOR_SYMBOL_SYMBOL );
        addTokenName( CURRENCY_SYMBOL, CURRENCY_SYMBOL_SYMBOL );
        addTokenName( ZERO_VALUE_STRING, ZERO_VALUE_STRING_SYMBOL );
        addTokenName( REVERSE_SIGN_FOR_DISPLAY, REVERSE_SIGN_FOR_DISPLAY_SYMBOL );
        addTokenName( ALLOW_FIELD_CLIPPING, ALLOW_FIELD_CLIPPING_SYMBOL );
        addTokenName( CURRENCY_SEPARATOR, CURRENCY_SEPARATOR_SYMBOL );
        addTokenName( BOOLEAN_OUTPUT_TYPE, BOOLEAN_OUTPUT_TYPE_SYMBOL );

        //date preformat properties
        addTokenName( DATE_ORDER, DATE_ORDER_SYMBOL );
        addTokenName( YEAR_TYPE, YEAR_TYPE_SYMBOL );
        addTokenName( MONTH_TYPE, MONTH_TYPE_SYMBOL );
        addTokenName( DAY_TYPE, DAY_TYPE_SYMBOL );
        addTokenName( DAY_OF_WEEK_TYPE, DAY_OF_WEEK_TYPE_SYMBOL );
        addTokenName( SYSTEM_DEFAULT_DATE_TYPE, SYSTEM_DEFAULT_DATE_TYPE_SYMBOL );
        addTokenName( SYSTEM_DEFAULT_TIME_TYPE, SYSTEM_DEFAULT_TIME_TYPE_SYMBOL );
        addTokenName( SYSTEM_DEFAULT_NUMBER_TYPE, SYSTEM_DEFAULT_NUMBER_TYPE_SYMBOL );
        addTokenName( DATE_ERA_TYPE, DATE_ERA_TYPE_SYMBOL );
        addTokenName( DATE_CALENDAR_TYPE, DATE_CALENDAR_TYPE_SYMBOL );
        addTokenName( DATE_ZERO_SEPARATOR, DATE_ZERO_SEPARATOR_SYMBOL );
        addTokenName( DATE_FIRST_SEPARATOR, DATE_FIRST_SEPARATOR_SYMBOL );
        addTokenName( DATE_SECOND_SEPARATOR, DATE_SECOND_SEPARATOR_SYMBOL );
        addTokenName( DATE_THIRD_SEPARATOR, DATE_THIRD_SEPARATOR_SYMBOL );
        addTokenName( DAY_OF_WEEK_SEPARATOR, DAY_OF_WEEK_SEPARATOR_SYMBOL );
        addTokenName( DAY_OF_WEEK_POSITION, DAY_OF_WEEK_POSITION_SYMBOL );
        addTokenName( DAY_OF_WEEK_ENCLOSURE, DAY_OF_WEEK_ENCLOSURE_SYMBOL );

        //time preformat properties
        addTokenName( TIME_BASE, TIME_BASE_SYMBOL );
        addTokenName( AM_PM_ORDER, AM_PM_ORDER_SYMBOL );
        addTokenName( HOUR_TYPE, HOUR_TYPE_SYMBOL );
        addTokenName( MINUTE_TYPE, MINUTE_TYPE_SYMBOL );
        addTokenName( SECOND_TYPE, SECOND_TYPE_SYMBOL );
        addTokenName( HOUR_MINUTE_SEPARATOR, HOUR_MINUTE_SEPARATOR_SYMBOL );
        addTokenName( MINUTE_SECOND_SEPARATOR, MINUTE_SECOND_SEPARATOR_SYMBOL );
        addTokenName( AM_STRING, AM_STRING_SYMBOL );
        addTokenName( PM_STRING, PM_STRING_SYMBOL );

        //DD preformat properties
        addTokenName( DATE_TIME_ORDER_TYPE, DATE_TIME_ORDER_TYPE_SYMBOL );
        addTokenName( DATE_TIME_SEPARATOR, DATE_TIME_SEPARATOR_SYMBOL );

        //hyperlink properties
        addTokenName( HYPERLINK_TYPE, HYPERLINK_TYPE_SYMBOL );
        addTokenName( HYPERLINK_TARGET, HYPERLINK_TARGET_SYMBOL );
        addTokenName( HYPERLINK_URL, HYPERLINK_URL_SYMBOL );
        addTokenName( MANUAL_FORMAT, MANUAL_FORMAT_SYMBOL );
        addTokenName( LINE_STYLE, LINE_STYLE_SYMBOL );
        addTokenName( LINE_WIDTH, LINE_WIDTH_SYMBOL );
        addTokenName( LINE_COLOR, LINE_COLOR_SYMBOL );
        addTokenName( EXPAND_TO_BOTTOM_OF_PAGE, EXPAND_TO_BOTTOM_OF_PAGE_SYMBOL );
        addTokenName( CORNER_ELLIPSE, CORNER_ELLIPSE_SYMBOL );

        //Imageproperties
        addTokenName( CROPPING_LEFT, CROPPING_LEFT_SYMBOL );
        addTokenName( CROPPING_RIGHT, CROPPING_RIGHT_SYMBOL );
        addTokenName( CROPPING_TOP, CROPPING_TOP_SYMBOL );
        addTokenName( CROPPING_BOTTOM, CROPPING_BOTTOM_SYMBOL );
        addTokenName( SCALE_WIDTH, SCALE_WIDTH_SYMBOL );
        addTokenName( SCALE_HEIGHT, SCALE_HEIGHT_SYMBOL );
        addTokenName( SCALE_METHOD, SCALE_METHOD_SYMBOL );
        addTokenName( SCALE_OPTION, SCALE_OPTION_SYMBOL );
        addTokenName( VER_ALIGN, VER_ALIGN_SYMBOL );
        addTokenName( CAN_SHRINK, CAN_SHRINK_SYMBOL );
        addTokenName( IMAGE_LOCATION, IMAGE_LOCATION_SYMBOL );

        //ondemand
        addTokenName( ONDEMAND, ONDEMAND_SYMBOL );
        addTokenName( ONDEMAND_LINK_LABEL, ONDEMAND_LINK_LABEL_SYMBOL );
        addTokenName( ONDEMAND_TAB_LABEL, ONDEMAND_TAB_LABEL_SYMBOL );
        addTokenName( SUBREPORT_ID, SUBREPORT_ID_SYMBOL );

        //javaBean
        addTokenName( CLASSNAME, CLASSNAME_SYMBOL );
        addTokenName( JAVA_BEAN_PROPERTY_FORMULA, JAVA_BEAN_PROPERTY_FORMULA_SYMBOL );
        addTokenName( JAVA_BEAN_SCALE, JAVA_BEAN_SCALE_SYMBOL );

        //////////////////////////////////////////////////////////////////////////////////////////////
        // position and size tokens

        addTokenName( X_POSITION_TOKEN, X_POSITION );
        addTokenName( Y_POSITION_TOKEN, Y_POSITION );
        addTokenName( X2_POSITION_TOKEN, X2_POSITION );
        addTokenName( Y2_POSITION_TOKEN, Y2_POSITION );
        addTokenName( WIDTH_TOKEN, WIDTH );
        addTokenName( HEIGHT_TOKEN, HEIGHT );

        addTokenName( GROUP_NAME_FORMULA, GROUP_NAME_FORMULA_SYMBOL );
        addTokenName( GROUP_ORDER_FORMULA, GROUP_ORDER_FORMULA_SYMBOL );
        // COLOR_FORMULA and its symbol are declared further down, but they are compile-time
        // constants, so their values are already set when this block runs.
        addTokenName( PropertyConstants.COLOR_FORMULA, PropertyConstants.COLOR_FORMULA_SYMBOL );
        addTokenName( SORT_DIRECTION_FORMULA, SORT_DIRECTION_FORMULA_SYMBOL );
        // Only 449 gets a display name. The other literal tokens registered below have none, so
        // propertyTypeToString returns them as plain numbers.
        addTokenName( 449, SUPPRESSCOLUMNGRANDTOTALS_SYMBOL );

        // add symbols

        //Drilldown
        addSymbolToken( DRILLDOWN_SYMBOL, DRILLDOWN );
        addSymbolToken( AT_BOTTOM_OF_PAGE_SYMBOL, AT_BOTTOM_OF_PAGE );
        addSymbolToken( NEW_PAGE_BEFORE_SYMBOL, NEW_PAGE_BEFORE );
        addSymbolToken( NEW_PAGE_AFTER_SYMBOL, NEW_PAGE_AFTER );
        addSymbolToken( RESET_PAGE_NUMBER_SYMBOL, RESET_PAGE_NUMBER );
        addSymbolToken( SUPPRESS_IF_BLANK_SYMBOL, SUPPRESS_IF_BLANK );
        addSymbolToken( UNDERLAY_FOLLOW_SYMBOL, UNDERLAY_FOLLOW );
        addSymbolToken( HOLD_MINIMAL_PAGEFOOTER_FREE_SYMBOL, HOLD_MINIMAL_PAGEFOOTER_FREE );

        //visibility tokens
        addSymbolToken( SUPPRESS_SYMBOL, SUPPRESS );
        addSymbolToken( HOR_ALIGN_SYMBOL, HOR_ALIGN );
        addSymbolToken( KEEP_TOGETHER_SYMBOL, KEEP_TOGETHER );
        addSymbolToken( CLOSE_BORDER_ON_PAGE_BREAK_SYMBOL, CLOSE_BORDER_ON_PAGE_BREAK );
        addSymbolToken( CAN_GROW_SYMBOL, CAN_GROW );
        addSymbolToken( CAN_GROW_COUNT_SYMBOL, CAN_GROW_COUNT );
        addSymbolToken( TOOL_TIP_TEXT_SYMBOL, TOOL_TIP_TEXT );
        addSymbolToken( TEXT_ROTATION_SYMBOL, TEXT_ROTATION );
        addSymbolToken( SUPPRESS_IF_DUBLICATED_SYMBOL, SUPPRESS_IF_DUPLICATED );
        // Both spellings are accepted on lookup and map to the same token. Removing the old one
        // would make toToken return -1 for data that still uses it.
        addSymbolToken( SUPPRESS_IF_DUPLICATED_SYMBOL, SUPPRESS_IF_DUPLICATED );

        //border properties
        addSymbolToken( LEFT_LINE_STYLE_SYMBOL, LEFT_LINE_STYLE );
        addSymbolToken( RIGHT_LINE_STYLE_SYMBOL, RIGHT_LINE_STYLE );
        addSymbolToken( TOP_LINE_STYLE_SYMBOL, TOP_LINE_STYLE );
        addSymbolToken( BOTTOM_LINE_STYLE_SYMBOL, BOTTOM_LINE_STYLE );
        addSymbolToken( TIGHT_HORIZONTAL_SYMBOL, TIGHT_HORIZONTAL );
        // Second symbol for TIGHT_HORIZONTAL. It is kept so that either name resolves.
        addSymbolToken( ENG_HORIZONTAL_SYMBOL, TIGHT_HORIZONTAL );
        addSymbolToken( DROP_SHADOW_SYMBOL, DROP_SHADOW );
        addSymbolToken( FORE_COLOR_SYMBOL, FORE_COLOR );
        addSymbolToken( BACK_COLOR_SYMBOL, BACK_COLOR );

        //text font ids
        addSymbolToken( FONT_NAME_SYMBOL, FONT_NAME );
        addSymbolToken( FONT_SIZE_SYMBOL, FONT_SIZE );
        addSymbolToken( FONT_COLOR_SYMBOL, FONT_COLOR );
        addSymbolToken( FONT_STYLE_SYMBOL, FONT_STYLE );
        addSymbolToken( FONT_STRIKEOUT_SYMBOL, FONT_STRIKEOUT );
        addSymbolToken( FONT_UNDERLINE_SYMBOL, FONT_UNDERLINE );
        addSymbolToken( FONT_NUMBER_SYMBOL, FONT_NUMBER );

        //text rotation
        addSymbolToken( GLYPH_ORIENTATION_SYMBOL, GLYPH_ORIENTATION );

        //text spacing
        addSymbolToken( INDENT_FIRST_LINE_SYMBOL, INDENT_FIRST_LINE );
        addSymbolToken( LEFT_INDENT_SYMBOL, LEFT_INDENT );
        addSymbolToken( RIGHT_INDENT_SYMBOL, RIGHT_INDENT );
        addSymbolToken( LINE_SPACING_ABSOLUTE_SYMBOL, LINE_SPACING_ABSOLUTE );
        addSymbolToken( LINE_SPACING_RELATIVE_SYMBOL, LINE_SPACING_RELATIVE );

        addSymbolToken( LINE_DISTANCE_SYMBOL, LINE_DISTANCE );
        addSymbolToken( LINE_DISTANCE_OF_SYMBOL, LINE_DISTANCE_OF );
        addSymbolToken( LINE_DISTANCE_NORMAL_SYMBOL, LINE_DISTANCE_NORMAL );
        addSymbolToken( LINE_DISTANCE_PTS_SYMBOL, LINE_DISTANCE_PTS );

        addSymbolToken( TEXT_INTERPRETATION_SYMBOL, TEXT_INTERPRETATION );

        addSymbolToken( BASE_URL_SYMBOL, BASE_URL );

        //number/currency preformat properties
        addSymbolToken( USE_SYSTEM_DEFAULT_FORMAT_SYMBOL, USE_SYSTEM_DEFAULT_FORMAT );
        addSymbolToken( NUMERAL_LANGUAGE_SYMBOL, NUMERAL_LANGUAGE );
        addSymbolToken( SUPPRESS_IF_ZERO_SYMBOL, SUPPRESS_IF_ZERO );
        addSymbolToken( NEGATIVE_TYPE_SYMBOL, NEGATIVE_TYPE );
        // The misspelled and the corrected symbol both map to USE_THOUSANDS_SEPARATOR, so either
        // spelling is accepted on lookup.
        addSymbolToken( USE_THOUSANDS_SEPARATOR_SYMBOL_OLD, USE_THOUSANDS_SEPARATOR );
        addSymbolToken( USE_THOUSANDS_SEPARATOR_SYMBOL, USE_THOUSANDS_SEPARATOR );
        addSymbolToken( USE_LEADING_ZERO_SYMBOL, USE_LEADING_ZERO );
        addSymbolToken( N_DECIMAL_PLACES_SYMBOL, N_DECIMAL_PLACES );
        addSymbolToken( ROUNDING_TYPE_SYMBOL, ROUNDING_TYPE );
        addSymbolToken( ROUNDING_MODE_SYMBOL, ROUNDING_MODE );
        addSymbolToken( CURRENCY_SYMBOL_TYPE_SYMBOL, CURRENCY_SYMBOL_TYPE );
        addSymbolToken( USE_ONE_CURRENCY_SYMBOL_PER_PAGE_SYMBOL, USE_ONE_CURRENCY_SYMBOL_PER_PAGE );
        addSymbolToken( CURRENCY_POSITION_SYMBOL, CURRENCY_POSITION );
        // Old and corrected spellings of the separator symbols both resolve to the same token.
        addSymbolToken( THOUSANDS_SEPARATOR_SYMBOL_SYMBOL_OLD, THOUSANDS_SEPARATOR_SYMBOL );
        addSymbolToken( DECIMAL_SEPARATOR_SYMBOL_SYMBOL_OLD, DECIMAL_SEPARATOR_SYMBOL );
        addSymbolToken( THOUSANDS_SEPARATOR_SYMBOL_SYMBOL, THOUSANDS_SEPARATOR_SYMBOL );
        addSymbolToken( DECIMAL_SEPARATOR_SYMBOL_SYMBOL, DECIMAL_SEPARATOR_SYMBOL );
        addSymbolToken( CURRENCY_SYMBOL_SYMBOL, CURRENCY_SYMBOL );
        addSymbolToken( ZERO_VALUE_STRING_SYMBOL, ZERO_VALUE_STRING );
        addSymbolToken( REVERSE_SIGN_FOR_DISPLAY_SYMBOL, REVERSE_SIGN_FOR_DISPLAY );
        addSymbolToken( ALLOW_FIELD_CLIPPING_SYMBOL, ALLOW_FIELD_CLIPPING );
        addSymbolToken( CURRENCY_SEPARATOR_SYMBOL, CURRENCY_SEPARATOR );
        addSymbolToken( BOOLEAN_OUTPUT_TYPE_SYMBOL, BOOLEAN_OUTPUT_TYPE );

        //date preformat properties
        addSymbolToken( DATE_ORDER_SYMBOL, DATE_ORDER );
        addSymbolToken( YEAR_TYPE_SYMBOL, YEAR_TYPE );
        addSymbolToken( MONTH_TYPE_SYMBOL, MONTH_TYPE );
        addSymbolToken( DAY_TYPE_SYMBOL, DAY_TYPE );
        addSymbolToken( DAY_OF_WEEK_TYPE_SYMBOL, DAY_OF_WEEK_TYPE );
        addSymbolToken( SYSTEM_DEFAULT_DATE_TYPE_SYMBOL, SYSTEM_DEFAULT_DATE_TYPE );
        addSymbolToken( SYSTEM_DEFAULT_TIME_TYPE_SYMBOL, SYSTEM_DEFAULT_TIME_TYPE );
        addSymbolToken( SYSTEM_DEFAULT_NUMBER_TYPE_SYMBOL, SYSTEM_DEFAULT_NUMBER_TYPE );
        addSymbolToken( DATE_ERA_TYPE_SYMBOL, DATE_ERA_TYPE );
        addSymbolToken( DATE_CALENDAR_TYPE_SYMBOL, DATE_CALENDAR_TYPE );
        // Each *_OLD spelling is registered next to its corrected form, and both resolve to the
        // same token.
        addSymbolToken( DATE_ZERO_SEPARATOR_SYMBOL_OLD, DATE_ZERO_SEPARATOR );
        addSymbolToken( DATE_FIRST_SEPARATOR_SYMBOL_OLD, DATE_FIRST_SEPARATOR );
        addSymbolToken( DATE_SECOND_SEPARATOR_SYMBOL_OLD, DATE_SECOND_SEPARATOR );
        addSymbolToken( DATE_THIRD_SEPARATOR_SYMBOL_OLD, DATE_THIRD_SEPARATOR );
        addSymbolToken( DAY_OF_WEEK_SEPARATOR_SYMBOL_OLD, DAY_OF_WEEK_SEPARATOR );
        addSymbolToken( DATE_ZERO_SEPARATOR_SYMBOL, DATE_ZERO_SEPARATOR );
        addSymbolToken( DATE_FIRST_SEPARATOR_SYMBOL, DATE_FIRST_SEPARATOR );
        addSymbolToken( DATE_SECOND_SEPARATOR_SYMBOL, DATE_SECOND_SEPARATOR );
        addSymbolToken( DATE_THIRD_SEPARATOR_SYMBOL, DATE_THIRD_SEPARATOR );
        addSymbolToken( DAY_OF_WEEK_SEPARATOR_SYMBOL, DAY_OF_WEEK_SEPARATOR );
        addSymbolToken( DAY_OF_WEEK_POSITION_SYMBOL, DAY_OF_WEEK_POSITION );
        addSymbolToken( DAY_OF_WEEK_ENCLOSURE_SYMBOL, DAY_OF_WEEK_ENCLOSURE );

        //time preformat properties
        addSymbolToken( TIME_BASE_SYMBOL, TIME_BASE );
        addSymbolToken( AM_PM_ORDER_SYMBOL, AM_PM_ORDER );
        addSymbolToken( HOUR_TYPE_SYMBOL, HOUR_TYPE );
        addSymbolToken( MINUTE_TYPE_SYMBOL, MINUTE_TYPE );
        addSymbolToken( SECOND_TYPE_SYMBOL, SECOND_TYPE );
        // Old and corrected spellings both resolve to the same token.
        addSymbolToken( HOUR_MINUTE_SEPARATOR_SYMBOL_OLD, HOUR_MINUTE_SEPARATOR );
        addSymbolToken( MINUTE_SECOND_SEPARATOR_SYMBOL_OLD, MINUTE_SECOND_SEPARATOR );
        addSymbolToken( HOUR_MINUTE_SEPARATOR_SYMBOL, HOUR_MINUTE_SEPARATOR );
        addSymbolToken( MINUTE_SECOND_SEPARATOR_SYMBOL, MINUTE_SECOND_SEPARATOR );
        addSymbolToken( AM_STRING_SYMBOL, AM_STRING );
        addSymbolToken( PM_STRING_SYMBOL, PM_STRING );

        //DD preformat properties
        addSymbolToken( DATE_TIME_ORDER_TYPE_SYMBOL, DATE_TIME_ORDER_TYPE );
        // Old and corrected spellings both resolve to DATE_TIME_SEPARATOR.
        addSymbolToken( DATE_TIME_SEPARATOR_SYMBOL_OLD, DATE_TIME_SEPARATOR );
        addSymbolToken( DATE_TIME_SEPARATOR_SYMBOL, DATE_TIME_SEPARATOR );

        //hyperlink properties
        addSymbolToken( HYPERLINK_TYPE_SYMBOL, HYPERLINK_TYPE );
        addSymbolToken( HYPERLINK_TARGET_SYMBOL, HYPERLINK_TARGET );
        addSymbolToken( HYPERLINK_URL_SYMBOL, HYPERLINK_URL );
        addSymbolToken( MANUAL_FORMAT_SYMBOL, MANUAL_FORMAT );
        addSymbolToken( LINE_STYLE_SYMBOL, LINE_STYLE );
        addSymbolToken( LINE_WIDTH_SYMBOL, LINE_WIDTH );
        addSymbolToken( LINE_COLOR_SYMBOL, LINE_COLOR );
        addSymbolToken( EXPAND_TO_BOTTOM_OF_PAGE_SYMBOL, EXPAND_TO_BOTTOM_OF_PAGE );
        addSymbolToken( CORNER_ELLIPSE_SYMBOL, CORNER_ELLIPSE );

        //Imageproperties
        addSymbolToken( CROPPING_LEFT_SYMBOL, CROPPING_LEFT );
        addSymbolToken( CROPPING_RIGHT_SYMBOL, CROPPING_RIGHT );
        addSymbolToken( CROPPING_TOP_SYMBOL, CROPPING_TOP );
        addSymbolToken( CROPPING_BOTTOM_SYMBOL, CROPPING_BOTTOM );
        addSymbolToken( SCALE_WIDTH_SYMBOL, SCALE_WIDTH );
        addSymbolToken( SCALE_HEIGHT_SYMBOL, SCALE_HEIGHT );
        addSymbolToken( SCALE_METHOD_SYMBOL, SCALE_METHOD );
        addSymbolToken( SCALE_OPTION_SYMBOL, SCALE_OPTION );
        addSymbolToken( VER_ALIGN_SYMBOL, VER_ALIGN );
        addSymbolToken( CAN_SHRINK_SYMBOL, CAN_SHRINK );
        addSymbolToken( IMAGE_LOCATION_SYMBOL, IMAGE_LOCATION );

        //ondemand
        addSymbolToken( ONDEMAND_SYMBOL, ONDEMAND );
        addSymbolToken( ONDEMAND_LINK_LABEL_SYMBOL, ONDEMAND_LINK_LABEL );
        addSymbolToken( ONDEMAND_TAB_LABEL_SYMBOL, ONDEMAND_TAB_LABEL );
        addSymbolToken( SUBREPORT_ID_SYMBOL, SUBREPORT_ID );

        //javaBean
        addSymbolToken( CLASSNAME_SYMBOL, CLASSNAME );
        addSymbolToken( JAVA_BEAN_PROPERTY_FORMULA_SYMBOL, JAVA_BEAN_PROPERTY_FORMULA );
        addSymbolToken( JAVA_BEAN_SCALE_SYMBOL, JAVA_BEAN_SCALE );

        //////////////////////////////////////////////////////////////////////////////////////////////
        // position and size symbols

        addSymbolToken( X_POSITION, X_POSITION_TOKEN );
        addSymbolToken( Y_POSITION, Y_POSITION_TOKEN );
        addSymbolToken( X2_POSITION, X2_POSITION_TOKEN );
        addSymbolToken( Y2_POSITION, Y2_POSITION_TOKEN );
        addSymbolToken( WIDTH, WIDTH_TOKEN );
        addSymbolToken( HEIGHT, HEIGHT_TOKEN );

        // formulas
        addSymbolToken( GROUP_ORDER_FORMULA_SYMBOL, GROUP_ORDER_FORMULA );
        addSymbolToken( GROUP_NAME_FORMULA_SYMBOL, GROUP_NAME_FORMULA );
        addSymbolToken( PropertyConstants.COLOR_FORMULA_SYMBOL, PropertyConstants.COLOR_FORMULA );
        addSymbolToken( SORT_DIRECTION_FORMULA_SYMBOL, SORT_DIRECTION_FORMULA );
        // These tokens exist only as literals. Two different symbols must never share a literal
        // unless they are meant to be aliases.
        addSymbolToken( SUPPRESSCOLUMNGRANDTOTALS_SYMBOL, 449 );
        addSymbolToken( SUPPRESSROWGRANDTOTALS_SYMBOL, 450 );
        addSymbolToken( SUPPRESSEMPTYCOLUMNS_SYMBOL, 454 );
        addSymbolToken( SUPPRESSEMPTYROWS_SYMBOL, 455 );
        addSymbolToken( COLUMN_TOTAL_ON_LEFT_SYMBOL, 466 );
        addSymbolToken( ROW_TOTAL_ON_TOP_SYMBOL, 465 );
        addSymbolToken( SUPPRESSGROUPLABEL_SYMBOL, 451 );
        addSymbolToken( SUPPRESSSUBTOTAL_SYMBOL, 452 );
    }

    private static void addTokenName( int token, String name ) {
        // Tokens are the keys here, and each token gets exactly one display name. A repeated token
        // throws during class loading, just as a repeated symbol does in addSymbolToken.
        if( tokenNames.put( token, name ) != null ) {
            throw new InternalError( "Key " + token + " was set 2 times." );
        }
    }

    /**
     * Give the string-name of an int-Property-Type. Only for informational reasons!
     * 
     * @param what
     *            the property token
     * @return String the name, or the token as string if it has no name
     */
    public static final String propertyTypeToString( int what ) {
        // Tokens without a registered name come back as their decimal number, for example 450
        // gives "450".
        String ret = tokenNames.get( what );
        if( ret == null ) {
            return Integer.toString( what );
        } else {
            return ret;
        }
    }

    /**
     * This is created after the static block above has run, so both maps are already filled when
     * the instance exists.
     */
    private static PropertyConstants instance = new PropertyConstants();

    /** Color formula property. */
    public static final String COLOR_FORMULA_SYMBOL = "ColorFormula";
    public static final int COLOR_FORMULA = 100291;

    /**
     * Returns the shared instance of this class.
     * 
     * @return the instance of this class.
     */
    public static PropertyConstants getInstance() {
        return instance;
    }

    private Map allowedConstants;

    /**
     * Returns a list containing all the constants as string which are allowed for the given property.
     * 
     * @param property
     *            the property name e.g. numeral language.
     * @return the allowed constants
     */
    public List getAllowedFormulaConstants( String property ) {
        // Only symbols registered in the symbol map are accepted. An unknown name throws, whether
        // or not the XML lists it.
        if( toToken( property ) == -1 ) {
            throw new IllegalArgumentException( "unknown property: " + property );
        }
        // The XML is read once on first use and then kept. If reading fails, the empty map from
        // readAllowedConstants is cached, and it is not retried.
        if( allowedConstants == null ) {
            allowedConstants = readAllowedConstants();
        }
        // The returned list is the one held in the cached map, so changes made by a caller are
        // seen by later calls for the same property.
        List result = (List)allowedConstants.get( property );
        if( result == null ) {
            // A known property without an entry in the XML gets a new empty list on each call.
            // That list is not stored.
            result = new ArrayList();
        }
        return result;
    }

    protected Map readAllowedConstants() {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            PropertyConstantsReader handler = new PropertyConstantsReader();
            // The parser opens the resource through its URI string, so the XML must be reachable
            // through a URL, for example inside a jar.
            parser.parse( getConstantsXmlUri().toString(), handler );
            return handler.getResult();
        } catch( Exception e ) {
            BaseUtils.c( e );
            return new HashMap();
        }
    }

    /**
     * @return the URI of the bundled propertyconstants.xml
     */
    protected URI getConstantsXmlUri() {
        try {
            // getResource returns null when the file is absent. In that case this line throws a
            // NullPointerException, not the IllegalStateException below.
            return PropertyConstants.class.getResource( "/com/inet/report/formula/propertyconstants.xml" ).toURI();
        } catch( URISyntaxException e ) {
            throw new IllegalStateException( "can not find propertyconstants.xml", e );
        }
    }

    /**
     * SAX handler that collects the name attribute of each Constant element into a list, keyed by
     * the name attribute of the enclosing Property element.
     */
    private static class PropertyConstantsReader extends DefaultHandler {

        private String currentProperty = null;

        private List currentConstants = null;

        private Map result;

        public PropertyConstantsReader() {
            this.result = new HashMap();
        }

        /**
         * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String,
         *      org.xml.sax.Attributes)
         */
        @Override
        public void startElement( String uri, String localName, String qName, Attributes attributes )
                throws SAXException {
            // Elements are matched by qName only, and namespace URIs are ignored. Any other
            // element is skipped.
            if( "Property".equals( qName ) ) {
                // A missing name attribute yields a null key in the result map.
                currentProperty = attributes.getValue( "name" );
                currentConstants = new ArrayList();
            } else if( "Constant".equals( qName ) ) {
                // A Constant element must be nested inside a Property element. Otherwise
                // currentConstants is null and this line throws, and readAllowedConstants then
                // falls back to an empty map.
                currentConstants.add( attributes.getValue( "name" ) );
            }
        }

        /**
         * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
         */
        @Override
        public void endElement( String uri, String localName, String qName ) throws SAXException {
            if( "Property".equals( qName ) ) {
                // If a property name appears twice, the later list replaces the earlier one.
                result.put( currentProperty, currentConstants );
                // These are reset so that a Constant element after this Property element cannot be
                // added to it.
                currentProperty = null;
                currentConstants = null;
            }
        }

        /**
         * @return the allowed constants of each property
         */
        public Map getResult() {
            // result is set in the constructor, so this check never fires. Before parsing, the map
            // is simply empty.
            if( result == null ) {
                throw new IllegalStateException( "have not parsed yet!" );
            }
            return result;
        }

    }

}
