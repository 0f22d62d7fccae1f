/*
 * Represents a spreadsheet cell that holds a numeric value. It adds the float value type and the
 * number itself as attributes. It then lets the table value superclass finish the cell with the
 * given style and text.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;

import javax.xml.stream.XMLStreamException;

/**
 * A number table value for OpenDocument.
 *
 */
class OdNumberTableValue extends OdTableValue {

    private final Number number;

    OdNumberTableValue( OdsDocument odfFile, OdTableCellStyle cellStyle, Number number, String text ) {

        super( odfFile, cellStyle, text );

        this.number = number;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void writeStartXml() throws XMLStreamException, ReportException {
        super.writeStartXml();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void writeEndXml() throws XMLStreamException, ReportException {

        OdsDocument odfFile = getDocument();

        // Both attributes are written before super.writeEndXml, so they land on the element that
        // is still open at this point.
        odfFile.writeAttribute( "office:value-type", "float" );
        // String.valueOf uses the Number's own toString. For example, a Double 3.5 becomes "3.5".
        // A null number becomes the text "null".
        odfFile.writeAttribute( "office:value", String.valueOf( number ) );

        super.writeEndXml();
    }


    /**
     * Returns the number.
     *
     * @return the number.
     */
    Number getNumber() {
        return number;
    }
}
