package com.inet.report.util;

import java.awt.Color;

/**
 * Contains Elements for the whole package. Especially for the Computer Connection part.
 */

public interface CCConstants {

    /**
     * All layout sizes are in twips: 15 per pixel and 20 per point, so 1 point is 20 twips and 1
     * pixel is 15 twips.
     */
    int TWIPS_PER_PIXEL = 15;
    int TWIPS_PER_POINT = 20;
    // If a Graphic has a shadow the shadow line is shifted slightly inside the area.
    // We shift always at least one pixel (=15 twips), so we set the
    // shift to 75 twips = 5 pixel --> shift = 75 twips
    // (embedded in this is a border distance of 15 twips)
    int SHADOW_SHIFT_TWIPS = 75;
    /**
     * Logical font monospaced
     */
    String FONT_MONO = "MONOSPACED";
    /**
     * Logical font serif
     */
    String FONT_SERIF = "SERIF";
    /**
     * Logical font sans serif
     */
    String FONT_SANSSERIF = "SANSSERIF";
    /**
     * Logical font id serif
     */
    int FONT_SERIF_ID = 0;
    /**
     * Logical font id sans serif
     */
    int FONT_SANSSERIF_ID = 1;
    /**
     * Logical font id monospaced
     */
    int FONT_MONO_ID = 2;

    // the logical font names, some are just fonts
    String[] LOGICAL_FONT_NAMES = { FONT_SERIF, FONT_SANSSERIF, FONT_MONO };

    /**
     * Distance between border and shadow border
     */
    int BORDER_DISTANCE = 15;

    /**
     * Minimum size of page cached in memory
     */
    int CACHE_MIN_PAGE_SIZE = 100000;

    // method identifier in serialized communication list
    // Core-DataConnector
    int RDC_GET_CONNECTION_DATA = 0;
    /**
     * These ids tag entries in the serialized communication list; changing a value breaks reading
     * data written with the old value.
     */
    int RDC_GET_CONNECTION = 2;

    // ReportDefinition
    int RD_REPORT_DEFINITION = 1;
    // Printer
    int DEFAULT_PRINTER = 2;
    int UN_PRINTER = 3;
    int SPECIFIC_PRINTER = 4;
    // FontManager
    int FONT_MANAGER = 5;
    int TYPE_FACE = 6;
    int LOGICAL_FONT = 7;
    int RD_PAGE_MANAGER = 8;
    int RD_FIELD_MANAGER = 9;
    // different field Defs
    int RD_SPECIAL_VARIABLE_FIELD_DEFINITION = 10;
    int RD_SUMMARY_FIELD_DEFINITION = 11;
    int RD_GROUP_NAME_FIELD_DEFINITION = 12;
    int RD_FORMULA_FIELD_DEFINITION = 13;
    int RD_DATABASE_FIELD_DEFINITION = 14;
    int RD_SORT_FIELD = 15;
    int RD_PROMPT_VARIABLE_FIELD_DEFINITION = 16;
    int RD_SQL_EXPRESSION_FIELD_DEFINITION = 17;
    // Ruler
    int RD_VERTICAL_RULER = 18;
    int RD_HORIZONTAL_GUIDE_LINE = 19;
    int RD_GUIDE_LINE_CONNECTION = 20;
    int RD_HORIZONTAL_RULER = 21;
    int RD_VERTICAL_GUIDE_LINE = 22;
    // real areas
    int RD_AREA = 23;
    // area pairs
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
    // Elements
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
    // Format
    int RD_OBJECT_FORMAT = 56;
    int RD_ADORNMENT_TYPE = 57;
    // Element
    int RD_PARAGRAPH = 58;
    /**
     * Part type id of a plain text part inside a paragraph; only parts with this id are passed to
     * the translation handler.
     */
    int RD_TEXT_ELEMENT = 59;
    int RD_FIELD_ELEMENT = 60;
    int RD_FONT_COLOR = 61;
    int RD_FIELD_FORMAT = 62;
    int RD_VALUE_RANGE_LIST = 63;
    int RD_VALUE_RANGE = 64;
    // others
    int RD_FORMULA_INTERFACE = 65;
    // Formula part
    int FL_FORMULA_VARIABLE_MANAGER = 66;
    int FL_FORMULA_VARIABLE = 67;
    // JavaBeans
    int RD_JAVA_BEAN_OBJECT = 68;
    int RD_CROSS_TAB_SECTION = 69;
    // Digital Signature
    int RD_SIGNATURE = 70;
    // Form Field
    int RD_FORMFIELD = 71;
    //InteractiveSorting
    int RD_INTERACTIVE_SORTING = 72;

    /*
     * report connection status
     */
    /**
     * ReportConnection status: not yet initialized
     */
    int RC_STATUS_NOT_INITIALIZED = 0;
    /**
     * ReportConnection status: report connection in progress
     */
    int RC_STATUS_INITIALIZING = 1;
    /**
     * ReportConnection status: initialization of report connection complete, now reading data
     */
    int RC_STATUS_INITIALIZED = 2;

    /*
     * More Global Constants
     */
    /**
     * The Width of a BULLET Circle in Paragraph with BULLET Style Circle
     */
    int BULLET_CIRCLE_DIAMETER = 90;
    /**
     * The Width of a BULLET Square in Paragraph with BULLET Style Square
     */
    int BULLET_SQUARE_WIDTH = 75;
    /**
     * The Color of a BULLET Square OR Circle in Paragraph
     */
    Color BULLET_COLOR = Color.BLACK;

    /*
     * Important Font Style Constants
     * This constants are the same as values as AWT Font Constants
     */
    int FONT_STYLE_REGULAR = 0;
    /**
     * Same values as the java.awt.Font style flags, so 3 means bold plus italic as a bit
     * combination.
     */
    int FONT_STYLE_BOLD = 1;
    int FONT_STYLE_ITALIC = 2;
    int FONT_STYLE_BOLD_ITALIC = 3;

    /*
     * Lengths, Intervals of different strokes of a line
     */
    int DASHED_LINE_LENGTH = 5;
    int DASHED_INTERVAL_LENGTH = 5;
    int DOTTED_LINE_LENGTH = 1;
    int DOTTED_INTERVAL_LENGTH = 1;

    /*
     * Module names
     */
    String PROPERTY_CHECKER = "PropertyChecker";

    /*
     * Different Field Types
     */
    int TYPE_NUMBER = 6;
    int TYPE_CURRENCY = 7;
    int TYPE_BOOLEAN = 8;
    int TYPE_DATE = 9;
    int TYPE_TIME = 10;
    int TYPE_STRING = 11;
    /**
     * Field type codes share values with the SQL type codes noted beside them; they must stay
     * equal so the two can be compared directly.
     */
    int TYPE_BINARY = 14; // equal to SQLTypes.BLOB
    int TYPE_DATETIME = 15; // equal to SQLTypes.TYPE_DATETIME

    // only needed for Prompting
    int TYPE_CURSOR = -10; // equal to SQLTYPES.CURSOR

    // also used for Prompting
    int TYPE_UNKNOWN = -1; // equal to SQLTYPES.UNKNOWN

    /*
     * Value of Color when not set
     */
    int COLOR_NOT_SET = -1; // no color

    /**
     * Function Designator. Allows it to Key different sorts of data. Used Intern for old Reports
     */
    enum KeyPrefix {
        /**
         * Each prefix carries one of the FUNC codes declared below. An interface field is
         * constant, so the forward reference is allowed.
         */
        prompt(FUNC_PROMPT), sproc(FUNC_SPROC), password(FUNC_PASSWORD), datasource(FUNC_DATASOURCE);

        private final int code;

        /**
         * Creates a prefix.
         *
         * @param code the code for this prefix.
         */
        KeyPrefix(int code) {
            this.code = code;
        }

        /**
         * Gets the Code for this prefix.
         *
         * @return the code.
         */
        public int getCode() {
            return code;
        }
    }

    /**
     * Used to identify passwords
     */
    int FUNC_PASSWORD = 8;
    /**
     * Used to identify prompting Sprocs. Values on Stored Procs where saved using this marker Adds Security to Ac cess
     * Values in SPROC prompting
     */
    int FUNC_SPROC = 5;
    /**
     * only for Sprocs which have to prompt with Tabels. Do not save Data Connection Infos together with dealings
     * (Commands)
     */
    int FUNC_PROMPT = 6;
    /**
     * used to implement datasource prompts. variable name in encrypted form: EncodeMessage:ObjectName-PROMPT_PREFIX.
     * value in Encrypted Form EncodeMessage:defaultValue-FUNC_PROMPT-ServerName-UserName-Password
     */
    int FUNC_DATASOURCE = 14;

    /**
     * the new version to identify old and new reports
     */
    int NEW_EVALUATE_TIME_VERSION = 9;

}
