/*
 * Writes a cell whose value is a float by adding office:value-type="float" and the number as text
 * before the cell span's own closing step runs.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;

import javax.xml.stream.XMLStreamException;

class FloatValueStyle extends CellSpan
{
    private final Number number;

    FloatValueStyle( OdsXmlWriter writer, CellAlignment alignment, Number number, String textValue )
    {
        super( writer, alignment, textValue );
        this.number = number;
    }

    @Override
    void writeStart() throws XMLStreamException, ReportException
    {
        super.writeStart();
    }

    @Override
    void writeClose() throws XMLStreamException, ReportException
    {
        OdsXmlWriter writer = getWriter();
        writer.writeAttribute( "office:value-type", "float" );
        // String.valueOf writes a null number as the text "null", and a Double such as 1.5 as
        // "1.5".
        writer.writeAttribute( "office:value", String.valueOf( number ) );
        super.writeClose();
    }
}
