/*
 * A ReportException that also keeps the name and SAX attributes of the element that failed;
 * XmlNodeHandler wraps it in a SAXException.
 */
package com.inet.report.parser;

import com.inet.report.ReportException;

import org.xml.sax.Attributes;

public class ElementParseException extends ReportException
{

    private final String elementName;

    private final Attributes attributes;

    public ElementParseException( String elementName, Attributes attributes, String message, int errorCode )
    {
        super( message, errorCode );
        this.elementName = elementName;
        this.attributes = attributes;
    }

}
