package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.od.OdHelper;

import javax.xml.stream.XMLStreamException;

/**
 * Style definitions for columns in an OpenDocument spreadsheet.
 */
class OdTableColumnStyle extends OdAbstractStyle {

    /**
     * The width is kept in twips and is converted to centimetres only when it is written.
     */
    private final int columnWidth;

    /**
     * Constructs a new style for a column with the width <code>columnWidth</code> in the given document.
     *
     * @param document    OpenDocument to which this style belongs.
     * @param columnWidth column width in twips
     */
    OdTableColumnStyle( OdsDocument document, int columnWidth ) {
        super( document, "table-column" );
        this.columnWidth = columnWidth;
    }

    @Override
    void generateName( int id ) {
        // Column style names get the prefix "co", as in "co3" for id 3, so they do not clash with
        // cell "ce" or row "ro" styles.
        setName( "co" + id );
    }

    @Override
    void writeStartXml() throws XMLStreamException, ReportException {
        super.writeStartXml();

        OdsDocument doc = getDocument();

        doc.writeStartElement( "style:table-column-properties" );
        // The width in twips is written in centimetres, since 1440 twips make one inch.
        doc.writeAttribute( "style:column-width", OdHelper.getTwipsSizeAsCmString( columnWidth ) );
        doc.writeEndElement(); // table-column-properties
    }

    /**
     * Returns the column width.
     *
     * @return the column width in twips.
     */
    protected int getColumnWidth() {
        return columnWidth;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + columnWidth;
        return result;
    }

    @Override
    public boolean equals( Object obj ) {
        if( this == obj ) {
            return true;
        }
        if( !super.equals( obj ) ) {
            return false;
        }
        if( getClass() != obj.getClass() ) {
            return false;
        }
        OdTableColumnStyle other = (OdTableColumnStyle)obj;
        if( columnWidth != other.columnWidth ) {
            return false;
        }
        return true;
    }
}
