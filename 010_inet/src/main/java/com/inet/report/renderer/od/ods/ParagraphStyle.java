/*
 * Defines a paragraph style named "P" plus its registry index. After the superclass start, it
 * writes a style:paragraph-properties element that aligns text to the start.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;

import javax.xml.stream.XMLStreamException;

class ParagraphStyle extends OdsElement
{
    ParagraphStyle( OdsXmlWriter writer )
    {
        super( writer, "paragraph" );
    }

    @Override
    void applyIndex( int i )
    {
        setName( "P" + i );
    }

    @Override
    void writeStart() throws XMLStreamException, ReportException
    {
        super.writeStart();
        OdsXmlWriter writer = getWriter();
        writer.writeStartElement( "style:paragraph-properties" );
        writer.writeAttribute( "fo:text-align", "start" );
        writer.writeEndElement();
    }
}
