package com.inet.adhoc.base.xml;

import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A Long which can be serialized to XML and encoded as text content of an element
 */
public class XMLSerializableLong implements XMLSerializable
{

    private Long value;

    /**
     * @param longNumeric a String containing a long
     */
    public XMLSerializableLong( String longNumeric )
    {
        // Throws NumberFormatException for text that is not a base-10 long.
        this.value = Long.valueOf( longNumeric );
    }

    /**
     * @param numericLong a long
     */
    public XMLSerializableLong( long numericLong )
    {
        this.value = numericLong;
    }

    @Override
    public Element getXMLElement( Document doc, Locale locale )
    {
        Element elem = doc.createElement( AdHocXmlTag.LongValue.name() );
        elem.setTextContent( this.value.toString() );
        return elem;
    }

    @Override
    public void readXMLElement( Element elem )
    {
        // Text is parsed as is, without trimming.
        this.value = Long.valueOf( elem.getTextContent() );
    }

    /**
     * @return the long value
     */
    public long getValue()
    {
        return value;
    }

    @Override
    public String toString()
    {
        return "XMLLong(" + this.value.toString() + ")";
    }
}
