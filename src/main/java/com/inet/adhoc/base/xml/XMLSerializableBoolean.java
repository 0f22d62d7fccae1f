package com.inet.adhoc.base.xml;

import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This is a wrapper class for boolean types that allows to serialize them via {@link XMLSerializable}.
 */
public class XMLSerializableBoolean implements XMLSerializable
{

    private Boolean value;

    /**
     * Serialize a String.
     * 
     * @param value The encapsulated value.
     */
    public XMLSerializableBoolean( String value )
    {
        super();
        // Boolean.valueOf(String) is true only for "true" ignoring case; null or any other text
        // gives false, never an exception.
        this.value = Boolean.valueOf( value );
    }

    /**
     * Serialize a boolean.
     * 
     * @param value The value to store.
     */
    public XMLSerializableBoolean( boolean value )
    {
        super();
        this.value = Boolean.valueOf( value );

    }

    @Override
    public Element getXMLElement( Document parentDoc, Locale localeObj )
    {
        //Create the element wrapper element
        Element element = parentDoc.createElement( AdHocXmlTag.BooleanValue.name() );
        element.setTextContent( value.toString() );
        return element;
    }

    @Override
    public void readXMLElement( Element el )
    {
        // Unknown or empty text content reads back as false, so a bad element cannot be told apart
        // from a stored false.
        value = Boolean.valueOf( el.getTextContent() );
    }

    /**
     * Get the stored value.
     * 
     * @return The value.
     */
    public boolean getValue()
    {
        return value.booleanValue();
    }

    @Override
    public String toString()
    {
        return "XMLBoolean(" + value.toString() + ")";
    }

}
