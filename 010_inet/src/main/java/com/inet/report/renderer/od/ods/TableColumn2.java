/*
 * Emits one empty table:table-column element that references the current name of this element's
 * style and sets "default" as its default cell style name. The style object comes from the
 * writer's newRow call with the column index.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;

class TableColumn2 extends StyledElement
{
    TableColumn2( OdsXmlWriter xmlWriter, int colIndex )
    {
        super( xmlWriter, xmlWriter.newRow( colIndex ) );
    }
    
    @Override
    void writeStyle() throws ReportException
    {
        // nothing to write here, the column is written in closeElement()
    }
    
    @Override
    void closeElement() throws ReportException
    {
        OdsXmlWriter contentXMLWriter = getWriter();
        OdsElement styleElement = getStyle();
        
        // write column
        contentXMLWriter.writeStartElement( "table:table-column" );
        // The name is read at close time, so the column references whatever name the style holds
        // at that moment.
        contentXMLWriter.writeAttribute( "table:style-name", styleElement.getName() );
        contentXMLWriter.writeAttribute( "table:default-cell-style-name", "default" );
        contentXMLWriter.writeEndElement();
    }
}
