package com.inet.adhoc.base.xml;

import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A Boolean which can be serialized to XML and encoded as text content of an element
 */
public class XMLSerializableBoolean implements XMLSerializable
{

    private Boolean value;

    /**
     * @param attributeValue the attribute value containing a valid boolean value (by
     *            Boolean#parseBoolean(String))
     */
    public XMLSerializableBoolean( String attributeValue )
    {
        // Any text other than "true" ignoring case yields false, including null.
        value = Boolean.valueOf( attributeValue );
    }

    /**
     * @param boolValue a boolean to serialize to XML
     */
    public XMLSerializableBoolean( boolean boolValue )
    {
        value = boolValue;
    }

    @Override
    public Element getXMLElement( Document doc, Locale locale )
    {
        Element elem = doc.createElement( AdHocXmlTag.BooleanValue.name() );
        // Throws NullPointerException only if value is null, which neither constructor allows.
        elem.setTextContent( value.toString() );
        return elem;
    }

    @Override
    public void readXMLElement( Element elem )
    {
        this.value = Boolean.valueOf( elem.getTextContent() );
    }

    /**
     * @return the boolean value
     */
    public boolean getValue()
    {
        // Unboxing; value is never null after construction.
        return value;
    }

    @Override
    public String toString()
    {
        return "XMLBoolean(" + this.value.toString() + ")";
    }
}
