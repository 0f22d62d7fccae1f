/*
 * Represents a spreadsheet cell that holds a percentage. The number is stored as a float,
 * formatted with OdHelper.getValue and written with the percentage value type. The table value
 * superclass then completes the cell.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.od.OdHelper;

import javax.xml.stream.XMLStreamException;

/**
 * A percentage table value for OpenDocument.
 *
 */
class OdPercentageTableValue extends OdTableValue {

    private final float number;

    OdPercentageTableValue( OdsDocument odfFile, OdTableCellStyle cellStyle, Number number, String text ) {

        super( odfFile, cellStyle, text );

        // The value is narrowed to float at construction, so a null number throws here. Later
        // changes to the Number object are not seen.
        this.number = number.floatValue();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void writeEndXml() throws XMLStreamException, ReportException {

        OdsDocument odfFile = getDocument();

        // Both attributes are written before super.writeEndXml, so they are added to the element
        // that is still open.
        odfFile.writeAttribute( "office:value-type", "percentage" );
        odfFile.writeAttribute( "office:value", OdHelper.getValue( number ) );

        super.writeEndXml();
    }


    /**
     * Returns the number.
     *
     * @return the number.
     */
    float getNumber() {
        return number;
    }
}
