/*
 * Defines the named table style, whose name is "ta" followed by the number passed to setDecimals,
 * and writes a table-properties element marking the table as displayed, right after the base class
 * has opened the style.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;

import javax.xml.stream.XMLStreamException;

class TableModel extends NamedStyle {

    TableModel( XmlWriter w ) {
        super( w, "table" );
    }

    @Override
    void setDecimals( int uniqueNum ) {
        // E.g. 3 gives the name "ta3".
        setName( "ta" + uniqueNum );
    }

    @Override
    void writeStart() throws XMLStreamException, ReportException {
        super.writeStart();
        XmlWriter w = getWriter();
        w.writeStartElement( "style:table-properties" );
        w.writeAttribute( "table:display", "true" );
        w.writeEndElement();
    }

}
