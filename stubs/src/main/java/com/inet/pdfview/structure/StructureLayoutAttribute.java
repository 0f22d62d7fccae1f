/*
 * Stands in for the PDF parser library the comparison reads PDFs with (outside code that is not
 * available); the real work is handed to Apache PDFBox.
 */
package com.inet.pdfview.structure;

/**
 * Layout attributes of structure elements (ISO 32000, 14.8.5.4), with their PDF keys.
 */
public enum StructureLayoutAttribute {
    /** bounding box: llx, lly, urx, ury */
    BBOX( "BBox" ),
    /** width */
    WIDTH( "Width" ),
    /** height */
    HEIGHT( "Height" ),
    /** background color */
    BACKGROUND_COLOR( "BackgroundColor" ),
    /** border colors */
    BORDER_COLOR( "BorderColor" ),
    /** border styles */
    BORDER_STYLE( "BorderStyle" ),
    /** padding */
    PADDING( "Padding" ),
    /** column count */
    COLUMN_COUNT( "ColumnCount" ),
    /** column widths */
    COLUMN_WIDTH( "ColumnWidths" ),
    /** column gaps */
    COLUMN_GAP( "ColumnGap" );

    private final String key;

    StructureLayoutAttribute( String key ) {
        this.key = key;
    }

    /**
     * @return the PDF key
     */
    public String getKey() {
        return key;
    }
}
