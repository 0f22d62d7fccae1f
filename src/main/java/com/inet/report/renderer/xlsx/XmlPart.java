/*
 * Base for parts that wrap their content in one root element: write opens the named part and
 * document, starts the root element, calls writeContent, then closes them in reverse. Subclasses
 * write the root's attributes first in writeContent, while the element is still open.
 */
package com.inet.report.renderer.xlsx;

import com.inet.report.ReportException;

import java.util.HashMap;
import java.util.Map;

abstract class XmlPart
{
    private SheetXmlWriter writer;

    private final Map<String, String> relationshipMap = new HashMap<String, String>();

    private final String fileName;

    private final String rootElement;

    protected XmlPart( SheetXmlWriter writer, String fileName, String element )
    {
        super();

        this.writer = writer;
        this.fileName = fileName;
        this.rootElement = element;
    }


    public void write() throws ReportException
    {
        writer.beginPart(fileName);
        writer.writeStartDocument();
        writer.writeStartElement( rootElement );
        writeContent();
        writer.writeEndElement();
        writer.writeEndDocument();
        writer.endPart();
    }

    protected abstract void writeContent() throws ReportException;

    protected SheetXmlWriter getWriter()
    {
        return writer;
    }
}
