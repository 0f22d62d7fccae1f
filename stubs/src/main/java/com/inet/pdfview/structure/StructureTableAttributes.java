/*
 * Stands in for the PDF parser library the comparison reads PDFs with (outside code that is not
 * available); the real work is handed to Apache PDFBox.
 */
package com.inet.pdfview.structure;

import org.apache.pdfbox.cos.COSDictionary;

/**
 * The table attributes (owner /Table) of a structure element.
 */
public class StructureTableAttributes {

    private final StructureAttributes attributes;

    /**
     * @param element the structure element dictionary, may be null
     */
    public StructureTableAttributes( COSDictionary element ) {
        attributes = new StructureAttributes( element, "Table" );
    }

    /**
     * @param attribute the attribute
     * @return the integer or null
     */
    public Integer getInteger( StructureTableAttribute attribute ) {
        return attributes.getInteger( attribute.getKey() );
    }
}
