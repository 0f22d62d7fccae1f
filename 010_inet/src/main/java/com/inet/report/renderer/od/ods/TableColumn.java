package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.od.ValueFormatter;

import javax.xml.stream.XMLStreamException;

/**
 * Represents a table column element.
 */
class TableColumn extends OdsElement {

    /**
     * Width in twips; it is converted to centimetres only when the style is written.
     */
    private final int columnWidth;

    /**
     * Creates a new table column with a reference to an {@link OdsXmlWriter} instance and the column width.
     * 
     * @param writer A reference to the OdsXmlWriter instance
     * @param width The column width
     */
    TableColumn( OdsXmlWriter writer, int width ) {
        super( writer, "table-column" );
        this.columnWidth = width;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.renderer.od.ods.OdsElement#applyIndex(int)
     */
    @Override
    void applyIndex( int num ) {
        // Style names have the form "co" followed by the given number, for example 3 gives "co3".
        setName( "co" + num );
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.renderer.od.ods.OdsElement#writeElement()
     */
    @Override
    void writeElement() throws XMLStreamException, ReportException {
        // The base class writes the element first; the column properties are then added as its
        // child.
        super.writeElement();

        OdsXmlWriter writer = getWriter();
        writer.writeStartElement( "style:table-column-properties" );
        writer.writeAttribute( "style:column-width", ValueFormatter.twipsToCmString( columnWidth ) );
        writer.writeEndElement();
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        // Columns with equal base state and equal width get the same hash code, which matches
        // equals.
        int result = super.hashCode();
        result = prime * result + columnWidth;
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
        // The class check keeps a TableColumn from being equal to a subclass or another element
        // type that has the same base state.
        if( getClass() != obj.getClass() )
            return false;
        TableColumn other = (TableColumn)obj;
        if( columnWidth != other.columnWidth )
            return false;
        return true;
    }
}
