package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.od.ValueFormatter;

import javax.xml.stream.XMLStreamException;

/**
 * Represents a table row element.
 */
class TableRow extends OdsElement {

    /**
     * Height in twips; it is converted to centimetres only when the style is written.
     */
    private final int rowHeight;

    /**
     * Creates a new table row with a reference to an {@link OdsXmlWriter} instance and the row height.
     * 
     * @param writer A reference to the OdsXmlWriter instance
     * @param height The row height
     */
    TableRow( OdsXmlWriter writer, int height ) {
        super( writer, "table-row" );
        this.rowHeight = height;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.renderer.od.ods.OdsElement#applyIndex(int)
     */
    @Override
    void applyIndex( int num ) {
        // Style names have the form "ro" followed by the given number, for example 2 gives "ro2".
        setName( "ro" + num );
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.renderer.od.ods.OdsElement#writeElement()
     */
    @Override
    void writeElement() throws XMLStreamException, ReportException {
        super.writeElement();

        OdsXmlWriter writer = getWriter();
        writer.writeStartElement( "style:table-row-properties" );
        writer.writeAttribute( "style:row-height", ValueFormatter.twipsToCmString( rowHeight ) );
        writer.writeEndElement();
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        // Rows with equal base state and equal height get the same hash code, which matches
        // equals.
        int result = super.hashCode();
        result = prime * result + rowHeight;
        return result;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals( Object obj ) {
        if( this == obj )
            return true;
        if( !super.equals( obj ) )
            return false;
        if( getClass() != obj.getClass() )
            return false;
        TableRow other = (TableRow)obj;
        if( rowHeight != other.rowHeight )
            return false;
        return true;
    }
}
