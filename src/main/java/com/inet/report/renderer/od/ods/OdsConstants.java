/*
 * Shared names for the ODS writer: prefixes that style classes join with a counter, as "T" plus 3
 * gives "T3", and the family values for each kind of style.
 */
package com.inet.report.renderer.od.ods;

/**
 * Constants of ODS file
 */
final class OdsConstants {

    static final String TABLE_STYLE_PREFIX = "ta";

    static final String ROW_STYLE_PREFIX = "ro";

    static final String COLUMN_STYLE_PREFIX = "co";

    static final String CELL_STYLE_PREFIX = "ce";

    static final String TEXT_STYLE_PREFIX = "T";

    static final String GRAPHIC_STYLE_PREFIX = "gr";

    static final String PARAGRAPH_STYLE_PREFIX = "P";

    static final String STYLE_FAMILY_TABLE_VALUE = "table";

    static final String STYLE_FAMILY_COLUMN_VALUE = "table-column";

    static final String STYLE_FAMILY_ROW_VALUE = "table-row";

    static final String STYLE_FAMILY_CELL_VALUE = "table-cell";

    /**
     * Used by both OdTextStyle and OdTextValueStyle in this document.
     */
    static final String STYLE_FAMILY_TEXT_VALUE = "text";

    static final String STYLE_FAMILY_PARAGRAPH_VALUE = "paragraph";

    static final String STYLE_FAMILY_GRAPHIC_VALUE = "graphic";

    /**
     * Two lengths in centimetres, kept as one attribute-ready string.
     */
    static final String BORDER_SHADOW = "0.176cm 0.176cm";
}
