/*
 * Wraps a Properties object so it can be written to and read from XML as a PropertiesValue
 * element. getXMLElement writes each entry as two XMLSerializableString children, key then value,
 * and readXMLElement reads the children back in pairs into the same Properties instance. The
 * wrapped object is held by reference and changed by reading.
 */
package com.inet.adhoc.base.xml;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This is a wrapper class for properties that allow to serialize them via {@link XMLSerializable}.
 */
public class XMLSerializableProperties implements XMLSerializable
{

    /**
     * The caller's object, not a copy; reads from XML change it, and changes made by the caller
     * show up in the next write.
     */
    private final Properties properties;

    /**
     * Serialize properties.
     * 
     * @param exprProps The encapsulated value.
     * 
     * @see Properties#Properties()
     */
    public XMLSerializableProperties( Properties exprProps )
    {
        super();
        // Null is rejected here, so the other methods can use properties without a null check.
        if( exprProps == null )
        {
            throw new IllegalArgumentException( "'exprProps' is null" );
        }
        this.properties = exprProps;
    }

    @Override
    public Element getXMLElement( Document parentDoc, Locale localeObj )
    {
        Element element = parentDoc.createElement( AdHocXmlTag.PropertiesValue.name() );

        Set<Map.Entry<Object, Object>> entries = properties.entrySet();
        for( Iterator<Map.Entry<Object, Object>> i = entries.iterator(); i.hasNext(); )
        {
            Map.Entry<Object, Object> entry = i.next();
            // Keys and values are cast to String, so an entry put with a non-String key or value
            // throws ClassCastException.
            String key = (String)entry.getKey();
            String value = (String)entry.getValue();
            // Key and value are written as adjacent siblings; that order is what readXMLElement
            // relies on.
            Element keyElement = new XMLSerializableString( key ).getXMLElement( parentDoc, localeObj );
            element.appendChild( keyElement );
            Element valElement = new XMLSerializableString( value ).getXMLElement( parentDoc, localeObj );
            element.appendChild( valElement );
        }

        return element;
    }

    @Override
    public void readXMLElement( Element propElement )
    {
        NodeList childNodes = propElement.getChildNodes();
        // Existing entries are cleared first, so the result holds only the entries read from el.
        properties.clear();
        // child nodes alternate between key and value
        for( int i = 0; i < childNodes.getLength() - 1; i += 2 )
        {
            Node key = childNodes.item( i );
            Node val = childNodes.item( i + 1 );
            // A repeated key keeps the value of its last pair.
            properties.setProperty( key.getTextContent(), val.getTextContent() );
        }

    }

    /**
     * Get the stored value.
     * 
     * @return The value.
     */
    public Properties getValue()
    {
        return properties;
    }

    @Override
    public String toString()
    {
        return "XMLProperties(" + properties.toString() + ")";
    }

}
