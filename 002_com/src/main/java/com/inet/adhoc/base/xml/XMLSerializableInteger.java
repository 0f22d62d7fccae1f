package com.inet.adhoc.base.xml;

import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A Integer which can be serialized to XML and encoded as text content of an element
 */
public class XMLSerializableInteger implements XMLSerializable
{

    private Integer value;

    /**
     * @param integerValue a String containing a integer
     */
    public XMLSerializableInteger( String integerValue )
    {
        // Throws NumberFormatException for text that is not a base-10 int, and for null.
        this.value = Integer.valueOf( integerValue );
    }

    /**
     * @param integerValue a integer
     */
    public XMLSerializableInteger( int integerValue )
    {
        this.value = integerValue;
    }

    @Override
    public Element getXMLElement( Document doc, Locale locale )
    {
        Element elem = doc.createElement( AdHocXmlTag.IntegerValue.name() );
        elem.setTextContent( this.value.toString() );
        return elem;
    }

    @Override
    public void readXMLElement( Element elem )
    {
        // Surrounding whitespace in the text content is not trimmed, so " 5" fails to parse.
        this.value = Integer.valueOf( elem.getTextContent() );
    }

    /**
     * @return the int value
     */
    public int getValue()
    {
        return value;
    }

    @Override
    public String toString()
    {
        return "XMLInteger(" + this.value.toString() + ")";
    }

    /**
     * hashCode is not overridden, so equal instances may hash differently.
     */
    @Override
    public boolean equals( Object obj )
    {
        if( obj instanceof XMLSerializableInteger )
        {
            // Compares by numeric value, e.g. 7 equals 7 regardless of which constructor was used.
            if( ( (XMLSerializableInteger)obj ).value.equals( this.value ) )
            {
                return true;
            }
        }
        return false;
    }
}
