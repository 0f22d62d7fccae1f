package com.inet.adhoc.base.xml;

import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This is a wrapper class for integers that allows to serialize them via {@link XMLSerializable}.
 */
public class XMLSerializableInteger implements XMLSerializable
{

    private Integer value;

    /**
     * Serialize a String.
     * 
     * @param value The encapsulated value.
     */
    public XMLSerializableInteger( String value )
    {
        super();
        // Throws NumberFormatException for null, empty or out-of-range text, e.g. "2147483648".
        this.value = Integer.valueOf( value );
    }

    /**
     * Serialize an int.
     * 
     * @param value The value to store.
     */
    public XMLSerializableInteger( int value )
    {
        super();
        this.value = Integer.valueOf( value );
    }

    @Override
    public Element getXMLElement( Document parentDoc, Locale localeObj )
    {
        //Create the element wrapper element
        Element element = parentDoc.createElement( AdHocXmlTag.IntegerValue.name() );
        element.setTextContent( value.toString() );
        return element;
    }

    @Override
    public void readXMLElement( Element el )
    {
        // Surrounding whitespace is not trimmed, so " 5" fails with NumberFormatException.
        value = Integer.valueOf( el.getTextContent() );
    }

    /**
     * Get the stored value.
     * 
     * @return The value.
     */
    public int getValue()
    {
        return value.intValue();
    }

    @Override
    public String toString()
    {
        return "XMLInteger(" + value.toString() + ")";
    }

    /**
     * equals is overridden without hashCode, so equal instances may land in different hash
     * buckets.
     */
    @Override
    public boolean equals( Object obj )
    {

        if( obj instanceof XMLSerializableInteger )
        {
            // value is never null after construction, so this comparison cannot throw on either
            // side.
            if( ((XMLSerializableInteger)obj).value.equals( value ) )
            {
                return true;
            }
        }
        return false;
    }
}
