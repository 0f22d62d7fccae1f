package com.inet.adhoc.base.xml;

import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This is a wrapper class for Longs that allows to serialize them via the {@link XMLSerializable}.
 */
public class XMLSerializableLong implements XMLSerializable
{

    private Long value;

    /**
     * Serialize a String.
     * 
     * @param value The encapsulated value.
     */
    public XMLSerializableLong( String value )
    {
        super();
        // Throws NumberFormatException for null, empty or out-of-range text.
        this.value = Long.valueOf( value );
    }

    /**
     * Serialize a long.
     * 
     * @param value The value to store.
     */
    public XMLSerializableLong( long value )
    {
        super();
        this.value = Long.valueOf( value );
    }

    @Override
    public Element getXMLElement( Document parentDoc, Locale localeObj )
    {
        //Create the element wrapper element
        Element element = parentDoc.createElement( AdHocXmlTag.LongValue.name() );
        element.setTextContent( value.toString() );
        return element;
    }

    @Override
    public void readXMLElement( Element el )
    {
        // The text must be a plain decimal long without whitespace, as written by getXMLElement.
        value = Long.valueOf( el.getTextContent() );
    }

    /**
     * Get the stored value.
     * 
     * @return The value.
     */
    public long getValue()
    {
        return value.longValue();
    }

    @Override
    public String toString()
    {
        return "XMLLong(" + value.toString() + ")";
    }

}
