package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.od.OdHelper;

import javax.xml.stream.XMLStreamException;

/**
 * Style definitions for rows in an OpenDocument spreadsheet.
 */
class OdTableRowStyle extends OdAbstractStyle {

    /**
     * The height is kept in twips and is converted only when the style is written.
     */
    private final int rowHeight;

    /**
     * Constructs a new style for a row with the height <code>rowHeight</code> in the given document.
     * 
     * @param document  OpenDocument to which this style belongs.
     * @param rowHeight row height in twips
     */
    OdTableRowStyle( OdsDocument document, int rowHeight ) {
        super( document, "table-row" );
        this.rowHeight = rowHeight;
    }

    @Override
    void generateName( int id ) {
        // Row style names get the prefix "ro", as in "ro2" for id 2, separate from the column and
        // cell prefixes.
        setName( "ro" + id );
    }

    @Override
    void writeStartXml() throws XMLStreamException, ReportException {
        super.writeStartXml();
        OdsDocument doc = getDocument();

        doc.writeStartElement( "style:table-row-properties" );
        // The height in twips is written in centimetres. For example, 567 twips is about 1 cm.
        doc.writeAttribute( "style:row-height", OdHelper.getTwipsSizeAsCmString( rowHeight ) );
        doc.writeEndElement(); // table-row-properties
    }

    /**
     * Returns the height of the rows of this style.
     * 
     * @return the row height in twips.
     */
    protected int getRowHeight() {
        return rowHeight;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + rowHeight;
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
        OdTableRowStyle other = (OdTableRowStyle)obj;
        if( rowHeight != other.rowHeight ) {
            return false;
        }
        return true;
    }
}
