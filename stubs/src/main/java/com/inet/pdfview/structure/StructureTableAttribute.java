/*
 * Stands in for the PDF parser library the comparison reads PDFs with (outside code that is not
 * available); the real work is handed to Apache PDFBox.
 */
package com.inet.pdfview.structure;

/**
 * Table attributes of structure elements (ISO 32000, 14.8.5.7), with their PDF keys.
 */
public enum StructureTableAttribute {
    /** rows spanned by a cell */
    ROW_SPAN( "RowSpan" ),
    /** columns spanned by a cell */
    COL_SPAN( "ColSpan" );

    private final String key;

    StructureTableAttribute( String key ) {
        this.key = key;
    }

    /**
     * @return the PDF key
     */
    public String getKey() {
        return key;
    }
}
