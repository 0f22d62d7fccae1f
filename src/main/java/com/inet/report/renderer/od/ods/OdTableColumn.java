package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;

/**
 * Column definition in an OpenDocument spreadsheet.
 */
class OdTableColumn extends OdAbstractElement {

    /**
     * Creates a new table column in the given document with the provided width.
     * 
     * @param document    OpenDocument to which this column belongs.
     * @param columnWidth the width of this column in twips (1/1440 inch)
     */
    OdTableColumn( OdsDocument document, int columnWidth ) {
        // The column style is created by the document from the width in twips, so the document
        // decides how the style is made.
        super( document, document.createColumnStyle( columnWidth ) );
    }

    @Override
    void writeStartXml() throws ReportException {
        // nothing to write here
    }

    @Override
    void writeEndXml() throws ReportException {
        OdsDocument doc = getDocument();
        OdAbstractStyle colStyle = getStyle();
        doc.writeStartElement( "table:table-column" );
        doc.writeAttribute( "table:style-name", colStyle.getName() );
        // Every column points at the cell style named "default".
        doc.writeAttribute( "table:default-cell-style-name", "default" );
        doc.writeEndElement(); // table:table-column
    }
}
