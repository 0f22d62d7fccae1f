package com.inet.report.util;

import java.awt.Color;

/**
 * This interface provides constants.
 */
public interface CCConstants
{
    /**
     * Twips per pixel, type: int.
     */
    public int TWIPS_PER_PIXEL = 15;

    /**
     * Twips per point, type: int.
     */
    public int TWIPS_PER_POINT = 20;

    /**
     * The shifting of the shadow from the line positon, type: int.
     */
    public int SHADOW_SHIFT_TWIPS = 75;

    /**
     * The distance a of border to the position, type: int.
     */
    public int BORDER_DISTANCE = TWIPS_PER_PIXEL;

    /**
     * If the page size is larger then this value a byte array is used for the cache instead of a data object list.
     */
    public int CACHE_MIN_PAGE_SIZE = 100000;

    /**
     * Returns the connection and the connection factory data, type: int.
     */
    public static final int RDC_GET_CONNECTION_DATA = 0;

    /**
     * Returns the connection.
     */
    public static final int RDC_GET_CONNECTION = 2;

    /**
     * Returns the report definition, type: int.
     */
    public int RD_REPORT_DEFINITION = 1;

    /**
     * Specifies the default printer, type: int.
     */
    public int DEFAULT_PRINTER = 2;

    /**
     * Specifies the preference printer, type: int.
     */
    public int UN_PRINTER = 3;

    /**
     * Specifies a printer, type: int.
     */
    public int SPECIFIC_PRINTER = 4;

    /**
     * Specifies a font list manager, type: int.
     */
    public int FONT_MANAGER = 5;

    /**
     * Specifies a font face.
     */
    public int TYPE_FACE = 6;

    /**
     * Specifies a logical fonts/default fonts.
     */
    public int LOGICAL_FONT = 7;

    /**
     * Specifies a page attribute manager.
     */
    public int RD_PAGE_MANAGER = 8;

    /**
     * Specifies a field manager.
     */
    public int RD_FIELD_MANAGER = 9;

    /**
     * Specifies a special variable field definition, type: int.
     */
    public int RD_SPECIAL_VARIABLE_FIELD_DEFINITION = 10;

    /**
     * Specifies a summary field definition, type: int.
     */
    public int RD_SUMMARY_FIELD_DEFINITION = 11;

    /**
     * Specifies a Group name field definition, type: int.
     */
    public int RD_GROUP_NAME_FIELD_DEFINITION = 12;

    /**
     * Specifies a formula field definition, type: int.
     */
    public int RD_FORMULA_FIELD_DEFINITION = 13;

    /**
     * Specifies a database field definition, type: int.
     */
    public int RD_DATABASE_FIELD_DEFINITION = 14;

    /**
     * Specifies a sort field definition.
     */
    public int RD_SORT_FIELD = 15;

    /**
     * Specifies a prompt field definition.
     */
    public int RD_PROMPT_VARIABLE_FIELD_DEFINITION = 16;

    /**
     * Specifies a SQL expression field definition.
     */
    public int RD_SQL_EXPRESSION_FIELD_DEFINITION = 17;

    /**
     * Specifies a vertical ruler, type: int.
     */
    public int RD_VERTICAL_RULER = 18;

    /**
     * Specifies a horizontal guide line, type: int.
     */
    public int RD_HORIZONTAL_GUIDE_LINE = 19;

    /**
     * Specifies a guide line connection.
     */
    public int RD_GUIDE_LINE_CONNECTION = 20;

    /**
     * Specifies a horizontal ruler, type: int.
     */
    public int RD_HORIZONTAL_RULER = 21;

    /**
     * Specifies a vertical guide line, type: int.
     */
    public int RD_VERTICAL_GUIDE_LINE = 22;

    /**
     * Specifies an area, type: int.
     */
    public int RD_AREA = 23;

    /**
     * Specifies a page area pair, type: int.
     */
    public int RD_PAGE_AREA_PAIR = 24;

    /**
     * Specifies a page header, type: int.
     */
    public int RD_PAGE_HEADER = 25;

    /**
     * Specifies a page footer, type: int.
     */
    public int RD_PAGE_FOOTER = 26;

    /**
     * Specifies a report area pair, type: int.
     */
    public int RD_REPORT_AREA_PAIR = 27;

    /**
     * Specifies a report header, type: int.
     */
    public int RD_REPORT_HEADER = 28;

    /**
     * Specifies a report footer, type: int.
     */
    public int RD_REPORT_FOOTER = 29;

    /**
     * Specifies a group area pair, type: int.
     */
    public int RD_GROUP_AREA_PAIR = 30;

    /**
     * Specifies a group header, type: int.
     */
    public int RD_GROUP_HEADER = 31;

    /**
     * Specifies a group footer, type: int.
     */
    public int RD_GROUP_FOOTER = 32;

    /**
     * Specifies a detail area pair, type: int.
     */
    public int RD_DETAIL_AREA_PAIR = 33;

    /**
     * Specifies a detail.
     */
    public int RD_DETAIL = 34;

    /**
     * Specifies a text object, type: int.
     */
    public int RD_TEXT_OBJECT = 35;

    /**
     * Specifies a field object, type: int.
     */
    public int RD_FIELD_OBJECT = 36;

    /**
     * Specifies a line object, type: int.
     */
    public int RD_LINE_OBJECT = 37;

    /**
     * Specifies a box object, type: int.
     */
    public int RD_BOX_OBJECT = 38;

    /**
     * Specifies a subreport object, type: int.
     */
    public int RD_SUBREPORT_OBJECT = 39;

    /**
     * Specifies a subreport prompt link, type: int.
     */
    public int RD_SUBREPORT_PROMPT_LINK = 40;

    /**
     * Specifies a prompt variable link item, type: int.
     */
    public int RD_PROMPT_VARIABLE_LINK_ITEM = 41;

    /**
     * Specifies a chart object, type: int.
     */
    public int RD_CHART_OBJECT = 42;

    /**
     * Specifies a group chart definition object, type: int.
     */
    public int CHART_DEFINITION_GROUP = 43;

    /**
     * Specifies a report chart definition object, type: int.
     */
    public int CHART_DEFINITION_REPORT = 44;

    /**
     * Specifies a cross tab chart definition object, type: int.
     */
    public int RD_CROSS_TAB_CHART_DEFINITION = 45;

    /**
     * Specifies a OLE object.
     */
    public int RD_OLE_OBJECT = 46;

    /**
     * Specifies a OLE item.
     */
    public int RD_OLE_ITEM = 47;

    /**
     * Specifies a blob field object.
     */
    public int RD_BLOB_FIELD_OBJECT = 48;

    /**
     * Specifies a cross tab object, type: int.
     */
    public int RD_CROSS_TAB_OBJECT = 49;

    /**
     * Specifies a cross tab cell, type: int.
     */
    public int RD_CROSS_TAB_CELL = 50;

    /**
     * Specifies a cross tab row, type: int.
     */
    public int RD_CROSS_TAB_ROW = 51;

    /**
     * Specifies a cross tab column, type: int.
     */
    public int RD_CROSS_TAB_COLUMN = 52;

    /**
     * Specifies a field object in cross tab (this object is for the properties), type: int.
     */
    public int RD_FIELD_OBJECT_IN_CROSS_TAB = 53;

    /**
     * Specifies a text object in cross tab (this object is for the properties), type: int.
     */
    public int RD_TEXT_OBJECT_IN_CROSS_TAB = 54;

    /**
     * Specifies a container reference.
     */
    public int RD_CONTAINER_REFERENCE = 55;

    /**
     * Specifies a object format, type: int.
     */
    public int RD_OBJECT_FORMAT = 56;

    /**
     * Specifies a adornment type, type: int.
     */
    public int RD_ADORNMENT_TYPE = 57;

    /**
     * Specifies a paragraph, type: int.
     */
    public int RD_PARAGRAPH = 58;

    /**
     * Specifies a text element, type: int.
     */
    public int RD_TEXT_ELEMENT = 59;

    /**
     * Specifies a field element, type: int.
     */
    public int RD_FIELD_ELEMENT = 60;

    /**
     * Specifies a font color.
     */
    public int RD_FONT_COLOR = 61;

    /**
     * Specifies a field format, type: int.
     */
    public int RD_FIELD_FORMAT = 62;

    /**
     * Specifies a value range list, type: int.
     */
    public int RD_VALUE_RANGE_LIST = 63;

    /**
     * Specifies a value range, type: int.
     */
    public int RD_VALUE_RANGE = 64;

    /**
     * Specifies a formula interface, type: int.
     */
    public int RD_FORMULA_INTERFACE = 65;

    /**
     * Specifies a formula interface variable manager type, type: int.
     */
    public int FL_FORMULA_VARIABLE_MANAGER = 66;

    /**
     * Specifies a formula variable type, type: int.
     */
    public int FL_FORMULA_VARIABLE = 67;

    /**
     * Specifies a java bean object.
     */
    public int RD_JAVA_BEAN_OBJECT = 68;

    /**
     * Section kind code for a cross tab section, continuing the RD_ numbering after
     * RD_JAVA_BEAN_OBJECT. These codes must stay unique, so a new kind takes the next free number
     * and existing values must not be renumbered.
     */
    public int RD_CROSS_TAB_SECTION = 69;

    /**
     * Kind code for a signature element. It takes the next free number in the RD_ sequence.
     */
    public int RD_SIGNATURE = 70;

    /**
     * Kind code for a form field element. It takes the next free number in the RD_ sequence.
     */
    public int RD_FORMFIELD = 71;

    /**
     * Kind code for interactive sorting. It is the highest RD_ code used so far, so the next kind
     * would take 73.
     */
    public int RD_INTERACTIVE_SORTING = 72;

    /**
     * Specifies the report controller is not initialized, type: int.
     */
    public int RC_STATUS_NOT_INITIALIZED = 0;

    /**
     * Specifies the report controller is initializing, type: int.
     */
    public int RC_STATUS_INITIALIZING = 1;

    /**
     * Specifies the report controller is initialized, type: int.
     */
    public int RC_STATUS_INITIALIZED = 2;

    /**
     * Specifies the diameter of the bullet depending on the CC parameter.
     */
    public int BULLET_CIRCLE_DIAMETER = (int)(TWIPS_PER_POINT * 4.5);

    /**
     * Side length of a square bullet in twips. 20 twips per point times 3.75 points gives 75. The
     * cast truncates, so a factor that does not yield a whole number of twips rounds down.
     */
    public int BULLET_SQUARE_WIDTH = (int)(TWIPS_PER_POINT * 3.75);

    /**
     * Specifies the color of the bullet depending on the CC parameter.
     */
    public Color BULLET_COLOR = Color.BLACK;

    /*
     * Specifies the line length for a dashed line.
     */
    public int DASHED_LINE_LENGTH = 5;

    /*
     * Specifies the interval length for a dashed line.
     */
    public int DASHED_INTERVAL_LENGTH = 5;

    /*
     * Specifies the line length for a dotted line.
     */
    public int DOTTED_LINE_LENGTH = 1;

    /*
     * Specifies the interval length for a dotted line.
     */
    public int DOTTED_INTERVAL_LENGTH = 1;

    /**
     * Specifies the name of the checker model.
     */
    public static final String PROPERTY_CHECKER = "PropertyChecker";

    /**
     * Specifies a number type, type: int.
     */
    public int TYPE_NUMBER = 6;

    /**
     * Specifies a currency type, type: int.
     */
    public int TYPE_CURRENCY = 7;

    /**
     * Specifies a boolean type, type: int.
     */
    public int TYPE_BOOLEAN = 8;

    /**
     * Specifies a date type, type: int.
     */
    public int TYPE_DATE = 9;

    /**
     * Specifies a time type, type: int.
     */
    public int TYPE_TIME = 10;

    /**
     * Specifies a string type, type: int.
     */
    public int TYPE_STRING = 11;

    /**
     * Specifies a binary type (byte[]), type: int.
     */
    public int TYPE_BINARY = 14;

    /**
     * Specifies a date time type, type: int.
     */
    public int TYPE_DATETIME = 15;

    /**
     * Specifies a cursor type, type: int.
     */
    public int TYPE_CURSOR = -10;

    /**
     * Specifies a unknown type, type: int.
     */
    public int TYPE_UNKNOWN = -1;

    /**
     * Specifies the color not set property.
     */
    public int COLOR_NOT_SET = -1;

    /**
     * Specifies a logging on to database, type: int.
     */
    public int FUNC_PASSWORD = 8;

    /**
     * Specifies a executing an SQL stored procedure, type: int.
     */
    public int FUNC_SPROC = 5;

    /**
     * Specifies a executing a prompt, type: int.
     */
    public int FUNC_PROMPT = 6;

    /**
     * Function code for a data source. It is passed to FunctionType.datasource, so changing it
     * changes the code that enum constant reports.
     */
    public int FUNC_DATASOURCE = 14;

    /**
     * Version number compared against elsewhere to choose the newer evaluate-time handling. Only
     * its value is defined here.
     */
    public int NEW_EVALUATE_TIME_VERSION = 9;

    /**
     * Ties each function kind to its FUNC_ int code. The enum reads the interface constants, so
     * the constants are the single source of each code.
     */
    public enum FunctionType
    {
        /**
         * Function is a Prompt
         */
        prompt( FUNC_PROMPT ),

        /**
         * Function is a Stored Procedure
         */
        sproc( FUNC_SPROC ),

        /**
         * Function is a Password
         */
        password( FUNC_PASSWORD ),

        /**
         * Function is a Datasource
         */
        datasource( FUNC_DATASOURCE );

        /**
         * The FUNC_ value this constant stands for. It is fixed at construction.
         */
        private final int code;

        /**
         * Enum constructor; only the four constants above can call it.
         */
        private FunctionType( int code )
        {
            this.code = code;
        }

        /**
         * Returns the code.
         *
         * @return the code
         */
        public int getCode()
        {
            return code;
        }

    }
}
