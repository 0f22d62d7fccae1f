/*
 * Writes a cell with the value type "percentage", adding its value as formatted by
 * ValueFormatter.formatFloat before the cell span's closing step.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.od.ValueFormatter;

import javax.xml.stream.XMLStreamException;

class PercentageValueStyle extends CellSpan
{
    private final float percentage;

    PercentageValueStyle( OdsXmlWriter writer, CellAlignment alignment, Number number, String textValue )
    {
        super( writer, alignment, textValue );
        // The number is read once here as a float, so a null number throws a NullPointerException
        // at construction; the value is not scaled.
        this.percentage = number.floatValue();
    }

    @Override
    void writeClose() throws XMLStreamException, ReportException
    {
        OdsXmlWriter writer = getWriter();
        writer.writeAttribute( "office:value-type", "percentage" );
        writer.writeAttribute( "office:value", ValueFormatter.formatFloat( percentage ) );
        super.writeClose();
    }
}
