package com.inet.report.util;

import java.awt.Color;

/**
 * Constants used in both modules
 */
public interface CCConstants {

    /** Pixel size. */
    public static final int TWIPS_PER_PIXEL                   = 15;

    /** Shadow shift size. */
    public static final int SHADOW_SHIFT_TWIPS                = 75;

    /** Mono Font */
    public static final String FONT_MONO                      = "MONOSPACED";
    /** Serif Font */
    public static final String FONT_SERIF                     = "SERIF";
    /** Sansserif Font */
    public static final String FONT_SANSSERIF                 = "SANSSERIF";
    /** Serif ID */
    public static final int FONT_SERIF_ID                     = 0;
    /** Sansserif ID */
    public static final int FONT_SANSSERIF_ID                 = 1;
    /** Mono ID */
    public static final int FONT_MONO_ID                      = 2;
    /** The logical font names */
    public static final String[] LOGICAL_FONT_NAMES           = { FONT_SERIF, FONT_SANSSERIF, FONT_MONO };

    /** Between report objects (object -> border) */
    public static final int BORDER_DISTANCE                   = 15;

    /** Minimum image size for caching */
    public static final int CACHE_MIN_PAGE_SIZE               = 100000;

    /** Type of a RDC Get Connection Data events. */
    public static final int RDC_GET_CONNECTION_DATA           = 0;

    /** Type of a RDC Get Connection event. */
    public static final int RDC_GET_CONNECTION                = 2;

    /** Type of a RD Report Definition event. */
    public static final int RD_REPORT_DEFINITION              = 1;

    /** Printer type. */
    public static final int DEFAULT_PRINTER                   = 2;

    /** Printer type. */
    public static final int UN_PRINTER                        = 3;

    /** Printer type. */
    public static final int SPECIFIC_PRINTER                  = 4;

    /** Type of a FONT MANAGER. */
    public static final int FONT_MANAGER                      = 5;

    /** Type of a TYPE FACE. */
    public static final int TYPE_FACE                         = 6;

    /** Type of a LOGICAL FONT. */
    public static final int LOGICAL_FONT                      = 7;

    /** Type of a PAGE MANAGER. */
    public static final int RD_PAGE_MANAGER                   = 8;

    /** Type of a FIELD MANAGER. */
    public static final int RD_FIELD_MANAGER                  = 9;

    /** Type of a RD Special Variable Field Definition. */
    public static final int RD_SPECIAL_VARIABLE_FIELD_DEFINITION = 10;

    /** Type of a RD Summary Field Definition event. */
    public static final int RD_SUMMARY_FIELD_DEFINITION       = 11;

    /** Type of a RD Group Name Field Definition event. */
    public static final int RD_GROUP_NAME_FIELD_DEFINITION    = 12;

    /** Type of a RD Formula Field Definition event. */
    public static final int RD_FORMULA_FIELD_DEFINITION       = 13;

    /** Type of a RD Database Field Definition event. */
    public static final int RD_DATABASE_FIELD_DEFINITION      = 14;

    /** Type of a RD Sort Field Definition event. */
    public static final int RD_SORT_FIELD                     = 15;

    /** Type of a RD Prompt Variable Field Definition event. */
    public static final int RD_PROMPT_VARIABLE_FIELD_DEFINITION = 16;

    /** Type of a RD Sql Expression Field Definition event. */
    public static final int RD_SQL_EXPRESSION_FIELD_DEFINITION = 17;

    /** Type of a RD Vertical Ruler event. */
    public static final int RD_VERTICAL_RULER                 = 18;

    /** Type of a RD Horizontal Guide Line event. */
    public static final int RD_HORIZONTAL_GUIDE_LINE          = 19;

    /** Type of a RD Guide Line Connection event. */
    public static final int RD_GUIDE_LINE_CONNECTION          = 20;

    /** Type of a RD Horizontal Ruler event. */
    public static final int RD_HORIZONTAL_RULER               = 21;

    /** Type of a RD Vertical Guide Line event. */
    public static final int RD_VERTICAL_GUIDE_LINE            = 22;

    /** Type of a RD Area event. */
    public static final int RD_AREA                           = 23;

    /** Type of a RD PageAreaPair event. */
    public static final int RD_PAGE_AREA_PAIR                 = 24;

    /** Type of a RD Page Header event. */
    public static final int RD_PAGE_HEADER                    = 25;

    /** Type of a RD Page Footer event. */
    public static final int RD_PAGE_FOOTER                    = 26;

    /** Type of a RD ReportAreaPair event. */
    public static final int RD_REPORT_AREA_PAIR               = 27;

    /** Type of a RD Report Header event. */
    public static final int RD_REPORT_HEADER                  = 28;

    /** Type of a RD Report Footer event. */
    public static final int RD_REPORT_FOOTER                  = 29;

    /** Type of a RD Group AreaPair event. */
    public static final int RD_GROUP_AREA_PAIR                = 30;

    /** Type of a RD Group Header event. */
    public static final int RD_GROUP_HEADER                   = 31;

    /** Type of a RD Group Footer event. */
    public static final int RD_GROUP_FOOTER                   = 32;

    /** Type of a RD Detail AreaPair event. */
    public static final int RD_DETAIL_AREA_PAIR               = 33;

    /** Type of a RD Detail event. */
    public static final int RD_DETAIL                         = 34;

    /** Type of a RD Text Object event. */
    public static final int RD_TEXT_OBJECT                    = 35;

    /** Type of a RD Field Object event. */
    public static final int RD_FIELD_OBJECT                   = 36;

    /** Type of a RD Line Object event. */
    public static final int RD_LINE_OBJECT                    = 37;

    /** Type of a RD Box Object event. */
    public static final int RD_BOX_OBJECT                     = 38;

    /** Type of a RD Subreport Object event. */
    public static final int RD_SUBREPORT_OBJECT               = 39;

    /** Type of a RD Prompt Variable Link event. */
    public static final int RD_SUBREPORT_PROMPT_LINK          = 40;

    /** Type of a RD Prompt Variable Link Item event. */
    public static final int RD_PROMPT_VARIABLE_LINK_ITEM      = 41;

    /** Type of a RD Chart Definition event. */
    public static final int RD_CHART_OBJECT                   = 42;

    /** Type of a CHART DEFINITION GROUP. */
    public static final int CHART_DEFINITION_GROUP            = 43;

    /** Type of a CHART DEFINITION REPORT. */
    public static final int CHART_DEFINITION_REPORT           = 44;

    /** Type of a RD CROSS TAB CHART DEFINITION event. */
    public static final int RD_CROSS_TAB_CHART_DEFINITION     = 45;

    /** Type of a RD OLE OBJECT. */
    public static final int RD_OLE_OBJECT                     = 46;

    /** Type of a RD OLE ITEM. */
    public static final int RD_OLE_ITEM                       = 47;

    /** Type of a RD BLOB FIELD OBJECT. */
    public static final int RD_BLOB_FIELD_OBJECT              = 48;

    /** Type of a CROSS TAB OBJECT. */
    public static final int RD_CROSS_TAB_OBJECT               = 49;

    /** Type of a CROSS TAB CELL. */
    public static final int RD_CROSS_TAB_CELL                 = 50;

    /** Type of a CROSS TAB ROW. */
    public static final int RD_CROSS_TAB_ROW                  = 51;

    /** Type of a CROSS TAB COLUMN. */
    public static final int RD_CROSS_TAB_COLUMN               = 52;

    /** Type of a RD Field Object in CrossTab. */
    public static final int RD_FIELD_OBJECT_IN_CROSS_TAB      = 53;

    /** Type of a RD Text Object in CrossTab. */
    public static final int RD_TEXT_OBJECT_IN_CROSS_TAB       = 54;

    /** Type of a RD CONTAINER REFERENCE. */
    public static final int RD_CONTAINER_REFERENCE            = 55;

    /** Type of a RD OBJECT FORMAT. */
    public static final int RD_OBJECT_FORMAT                  = 56;

    /** Type of a RD Adornment Type event. */
    public static final int RD_ADORNMENT_TYPE                 = 57;

    /** Type of a RD Paragraph event. */
    public static final int RD_PARAGRAPH                      = 58;

    /** Type of a RD Text Element event. */
    public static final int RD_TEXT_ELEMENT                   = 59;

    /** Type of a RD Field Element event. */
    public static final int RD_FIELD_ELEMENT                  = 60;

    /** Type of a RD Font Color event. */
    public static final int RD_FONT_COLOR                     = 61;

    /** Type of a RD Field Format event. */
    public static final int RD_FIELD_FORMAT                   = 62;

    /** Type of a RD Value Range List. */
    public static final int RD_VALUE_RANGE_LIST               = 63;

    /** Type of a RD Value Range. */
    public static final int RD_VALUE_RANGE                    = 64;

    /** Type of a RD Formula Interface event. */
    public static final int RD_FORMULA_INTERFACE              = 65;

    /** Type of a FORMULA VARIABLE MANAGER. */
    public static final int FL_FORMULA_VARIABLE_MANAGER       = 66;

    /** Type of a FORMULA VARIABLE. */
    public static final int FL_FORMULA_VARIABLE               = 67;

    /** Type of a RD Java Bean Object. */
    public static final int RD_JAVA_BEAN_OBJECT               = 68;

    /** Type of a RD CrossTab Section. */
    public static final int RD_CROSS_TAB_SECTION              = 69;

    /** Type of a RD Signature. */
    public static final int RD_SIGNATURE                      = 70;

    /** RC-Status not initialized */
    public static final int RC_STATUS_NOT_INITIALIZED         = 0;

    /** RC-Status while initializing */
    public static final int RC_STATUS_INITIALIZING            = 1;

    /** RC-Status after initializing */
    public static final int RC_STATUS_INITIALIZED             = 2;

    /** default bullet circle diameter */
    public static final int BULLET_CIRCLE_DIAMETER            = 90;

    /** default bullet square width */
    public static final int BULLET_SQUARE_WIDTH               = 75;

    /** default bullet color */
    public static final Color BULLET_COLOR                    = Color.BLACK;

    /** The constant for a regular text */
    public static final int FONT_STYLE_REGULAR                = 0;

    /** The constant for a bold text */
    public static final int FONT_STYLE_BOLD                   = 1;

    /** The constant for an italic text */
    public static final int FONT_STYLE_ITALIC                 = 2;

    /** The constant for a bold italic text */
    public static final int FONT_STYLE_BOLD_ITALIC            = 3;

    /** The length of a dash in a dashed line */
    public static final int DASHED_LINE_LENGTH                = 5;

    /** The length of a gap in a dashed line */
    public static final int DASHED_INTERVAL_LENGTH            = 5;

    /** The length of a dash in a dotted line */
    public static final int DOTTED_LINE_LENGTH                = 1;

    /** The length of a gap in a dotted line */
    public static final int DOTTED_INTERVAL_LENGTH            = 1;

    /** the key part of the PropertyChecker */
    public static final String PROPERTY_CHECKER               = "PropertyChecker";

    /** number variant type. */
    public static final int TYPE_NUMBER                       = 6;

    /** currency variant type. */
    public static final int TYPE_CURRENCY                     = 7;

    /** boolean variant type. */
    public static final int TYPE_BOOLEAN                      = 8;

    /** date variant type. */
    public static final int TYPE_DATE                         = 9;

    /** time variant type. */
    public static final int TYPE_TIME                         = 10;

    /** string variant type. */
    public static final int TYPE_STRING                       = 11;

    /** binary variant type. */
    public static final int TYPE_BINARY                       = 14;

    /** datetime variant type. */
    public static final int TYPE_DATETIME                     = 15;

    /** cursor variant type. */
    public static final int TYPE_CURSOR                       = -10;

    /** unknown variant type. */
    public static final int TYPE_UNKNOWN                      = -1;

    /** color is not set/ default color */
    public static final int COLOR_NOT_SET                     = -1;

    /** Ids for the used InfoTypes. */
    public static final int FUNC_PASSWORD                     = 8;

    /** Ids for the used InfoTypes. */
    public static final int FUNC_USER                         = 4;

    /** Ids for the used InfoTypes. */
    public static final int FUNC_SPROC                        = 5;

    /** Ids for the used InfoTypes. */
    public static final int FUNC_PROMPT                       = 6;

    /** Ids for the used InfoTypes. */
    public static final int FUNC_HOST                         = 9;

    /** Ids for the used InfoTypes. */
    public static final int FUNC_DLL                          = 10;

    /** Ids for the used InfoTypes. */
    public static final int FUNC_CATALOG                      = 11;

    /** Ids for the used InfoTypes. */
    public static final int FUNC_SCHEMA                       = 12;

    /** Ids for the used InfoTypes. */
    public static final int FUNC_URL                          = 13;

    /** Ids for the used InfoTypes. */
    public static final int FUNC_DATASOURCE                   = 14;

    /** Version number since from where the evaluated-on has been introduced. */
    public static final int NEW_EVALUATE_TIME_VERSION         = 9;

    /**
     * Type of the connection info.
     */
    public enum ConnectionInfoType {
        /**
         * Prompt
         */
        prompt( FUNC_PROMPT ),
        /**
         * sproc
         */
        sproc( FUNC_SPROC ),
        /**
         * user
         */
        user( FUNC_USER ),
        /**
         * password
         */
        password( FUNC_PASSWORD ),
        /**
         * host
         */
        host( FUNC_HOST ),
        /**
         * schema
         */
        schema( FUNC_SCHEMA ),
        /**
         * catalog
         */
        catalog( FUNC_CATALOG ),
        /**
         * URL
         */
        url( FUNC_URL ),
        /**
         * Driver class
         */
        dll( FUNC_DLL ),
        /**
         * Datasource
         */
        datasource( FUNC_DATASOURCE ),
        /**
         * database, same as catalog
         */
        database( FUNC_CATALOG );

        /**
         * Several constants can share a code; database and catalog both map to FUNC_CATALOG.
         */
        private final int code;

        /**
         * @param code code
         */
        ConnectionInfoType( int code )
        {
            this.code = code;
        }

        /**
         * Get the id of this info type.
         * 
         * @return the id
         */
        public int getCode()
        {
            return code;
        }
    }

}
