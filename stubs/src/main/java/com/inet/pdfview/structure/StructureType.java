/*
 * Stands in for the PDF parser library the comparison reads PDFs with (outside code that is not
 * available); the real work is handed to Apache PDFBox.
 */
package com.inet.pdfview.structure;

/**
 * The standard structure types of PDF (ISO 32000, 14.8.4).
 */
public enum StructureType {
    Document, Part, Art, Sect, Div, BlockQuote, Caption, TOC, TOCI, Index, NonStruct, Private,
    H, H1, H2, H3, H4, H5, H6, P, L, LI, Lbl, LBody, Table, TR, TH, TD, THead, TBody, TFoot,
    Span, Quote, Note, Reference, BibEntry, Code, Link, Annot, Ruby, RB, RT, RP, Warichu, WT, WP,
    Figure, Formula, Form, Artifact;

    /**
     * @param name a structure type name (after role mapping)
     * @return the type, {@link #NonStruct} for unknown names
     */
    public static StructureType fromName( String name ) {
        if( name != null ) {
            for( StructureType type : values() ) {
                if( type.name().equals( name ) ) {
                    return type;
                }
            }
        }
        return NonStruct;
    }
}
