/*
 * Holds fixed engine codes and measurements, grouped by purpose: twip conversion factors, logical
 * font names with their index IDs, numeric object type codes for engine and report definition
 * objects, status codes, bullet and line pattern sizes, font style values, formula value type
 * codes and function type codes. The FunctionType enum and the FUNC_ int constants carry the same
 * four codes, so both must be kept in step. The constants are read by other classes, such as the
 * twips converter that multiplies by TWIPS_PER_POINT and TWIPS_PER_PIXEL.
 */
package com.inet.report.util;

import java.awt.Color;

/**
 * Internal constants of the engine. These constants must not be changed.
 */
public interface CCConstants {

    /**
     * With 15 twips per pixel and 20 twips per point, one pixel is 0.75 point; for example 96
     * pixels give 1440 twips, which is 72 points.
     */
    int TWIPS_PER_PIXEL = 15;
    int TWIPS_PER_POINT = 20;
    /**
     * 75 twips equal 5 pixels or 3.75 points by the factors above.
     */
    int SHADOW_SHIFT_TWIPS = 75;

    String FONT_MONO = "MONOSPACED";
    String FONT_SERIF = "SERIF";
    String FONT_SANSSERIF = "SANSSERIF";

    /**
     * These IDs index LOGICAL_FONT_NAMES, so LOGICAL_FONT_NAMES[FONT_MONO_ID] is FONT_MONO;
     * reordering either the IDs or the array breaks that mapping.
     */
    int FONT_SERIF_ID = 0;
    int FONT_SANSSERIF_ID = 1;
    int FONT_MONO_ID = 2;
    String[] LOGICAL_FONT_NAMES = new String[]{ FONT_SERIF, FONT_SANSSERIF, FONT_MONO };

    int BORDER_DISTANCE = 15; // the distance between text and border
    // only reports with a size larger than CACHE_MIN_PAGE_SIZE are cached
    int CACHE_MIN_PAGE_SIZE = 100000;

    // Object type of Engine
    int RDC_GET_CONNECTION_DATA = 0;
    int RDC_GET_CONNECTION = 2; // Identity for getConnectionData
    int RD_REPORT_DEFINITION = 1;
    int DEFAULT_PRINTER = 2; // Identity for getPrinter
    int UN_PRINTER = 3; // Identity for getPrinter
    int SPECIFIC_PRINTER = 4; // Identity for getPrinter
    int FONT_MANAGER = 5;
    int TYPE_FACE = 6;
    int LOGICAL_FONT = 7;
    // Object types of the report definition
    int RD_PAGE_MANAGER = 8;
    int RD_FIELD_MANAGER = 9;
    int RD_SPECIAL_VARIABLE_FIELD_DEFINITION = 10;
    int RD_SUMMARY_FIELD_DEFINITION = 11;
    int RD_GROUP_NAME_FIELD_DEFINITION = 12;
    int RD_FORMULA_FIELD_DEFINITION = 13;
    int RD_DATABASE_FIELD_DEFINITION = 14;
    int RD_SORT_FIELD = 15;
    int RD_PROMPT_VARIABLE_FIELD_DEFINITION = 16;
    int RD_SQL_EXPRESSION_FIELD_DEFINITION = 17;
    int RD_VERTICAL_RULER = 18;
    int RD_HORIZONTAL_GUIDE_LINE = 19;
    int RD_GUIDE_LINE_CONNECTION = 20;
    int RD_HORIZONTAL_RULER = 21;
    int RD_VERTICAL_GUIDE_LINE = 22;
    int RD_AREA = 23;
    int RD_PAGE_AREA_PAIR = 24;
    int RD_PAGE_HEADER = 25;
    int RD_PAGE_FOOTER = 26;
    int RD_REPORT_AREA_PAIR = 27;
    int RD_REPORT_HEADER = 28;
    int RD_REPORT_FOOTER = 29;
    int RD_GROUP_AREA_PAIR = 30;
    int RD_GROUP_HEADER = 31;
    int RD_GROUP_FOOTER = 32;
    int RD_DETAIL_AREA_PAIR = 33;
    int RD_DETAIL = 34;
    int RD_TEXT_OBJECT = 35;
    int RD_FIELD_OBJECT = 36;
    int RD_LINE_OBJECT = 37;
    int RD_BOX_OBJECT = 38;
    int RD_SUBREPORT_OBJECT = 39;
    int RD_SUBREPORT_PROMPT_LINK = 40;
    int RD_PROMPT_VARIABLE_LINK_ITEM = 41;
    int RD_CHART_OBJECT = 42;
    int CHART_DEFINITION_GROUP = 43;
    int CHART_DEFINITION_REPORT = 44;
    int RD_CROSS_TAB_CHART_DEFINITION = 45;
    int RD_OLE_OBJECT = 46;
    int RD_OLE_ITEM = 47;
    int RD_BLOB_FIELD_OBJECT = 48;
    int RD_CROSS_TAB_OBJECT = 49;
    int RD_CROSS_TAB_CELL = 50;
    int RD_CROSS_TAB_ROW = 51;
    int RD_CROSS_TAB_COLUMN = 52;
    int RD_FIELD_OBJECT_IN_CROSS_TAB = 53;
    int RD_TEXT_OBJECT_IN_CROSS_TAB = 54;
    int RD_CONTAINER_REFERENCE = 55;
    int RD_OBJECT_FORMAT = 56;
    int RD_ADORNMENT_TYPE = 57;
    int RD_PARAGRAPH = 58;
    int RD_TEXT_ELEMENT = 59;
    int RD_FIELD_ELEMENT = 60;
    int RD_FONT_COLOR = 61;
    int RD_FIELD_FORMAT = 62;
    int RD_VALUE_RANGE_LIST = 63;
    int RD_VALUE_RANGE = 64;
    int RD_FORMULA_INTERFACE = 65;
    int FL_FORMULA_VARIABLE_MANAGER = 66;
    int FL_FORMULA_VARIABLE = 67;
    int RD_JAVA_BEAN_OBJECT = 68;
    int RD_CROSS_TAB_SECTION = 69;
    int RD_SIGNATURE = 70;
    int RD_FORMFIELD = 71;
    int RD_INTERACTIVE_SORTING = 72;

    // For RC status:
    int RC_STATUS_NOT_INITIALIZED = 0;
    /**
     * The status values rise in the order an RC passes through them: 0, then 1, then 2.
     */
    int RC_STATUS_INITIALIZING = 1;
    int RC_STATUS_INITIALIZED = 2;

    // size of a bullet in list for circle
    int BULLET_CIRCLE_DIAMETER = 90;
    // size of a bullet in list for square
    int BULLET_SQUARE_WIDTH = 75;
    Color BULLET_COLOR = Color.BLACK;

    /**
     * The values combine as bits, bold 1 plus italic 2 giving 3, the same numbering as the
     * java.awt.Font style constants PLAIN, BOLD and ITALIC.
     */
    int FONT_STYLE_REGULAR = 0;
    int FONT_STYLE_BOLD = 1;
    int FONT_STYLE_ITALIC = 2;
    int FONT_STYLE_BOLD_ITALIC = 3;

    /**
     * A dashed line draws 5 units and then leaves a gap of 5 units; a dotted line below alternates
     * 1 and 1.
     */
    int DASHED_LINE_LENGTH = 5;
    int DASHED_INTERVAL_LENGTH = 5;

    int DOTTED_LINE_LENGTH = 1;
    int DOTTED_INTERVAL_LENGTH = 1;

    String PROPERTY_CHECKER = "PropertyChecker";

    // Formula Field Value types
    int TYPE_NUMBER = 6;
    int TYPE_CURRENCY = 7;
    int TYPE_BOOLEAN = 8;
    int TYPE_DATE = 9;
    int TYPE_TIME = 10;
    int TYPE_STRING = 11;
    int TYPE_BINARY = 14;
    int TYPE_DATETIME = 15;
    int TYPE_CURSOR = -10;
    int TYPE_UNKNOWN = -1;

    int COLOR_NOT_SET = -1;

    /**
     * Function types with their numeric codes.
     */
    enum FunctionType {
        /**
         * Each enum code equals the FUNC_ constant of the same name further down, for example
         * sproc and FUNC_SPROC are both 5.
         */
        prompt( 6 ), sproc( 5 ), password( 8 ), datasource( 14 );

        private final int code;

        FunctionType( int code )
        {
            this.code = code;
        }

        public int getCode()
        {
            return code;
        }
    }

    /**
     * Function type codes.
     */
    int FUNC_PASSWORD = 8;
    
    int FUNC_SPROC = 5;
    
    int FUNC_PROMPT = 6;
    
    int FUNC_DATASOURCE = 14;
    
    int NEW_EVALUATE_TIME_VERSION = 9;
}
