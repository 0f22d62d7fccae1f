/*
 * Serializes a Properties object to an XML element whose children alternate key, value, key,
 * value, each written as an XMLSerializableString, and rebuilds it by pairing consecutive child
 * nodes. Reading refills the same Properties instance that was given to the constructor, so the
 * caller's object changes.
 */
package com.inet.adhoc.base.xml;

import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 
 * A Properties which can be serialized to XML as alternating key and value child elements
 */
public class XMLSerializableProperties implements XMLSerializable
{

    private final Properties properties;

    /**
     * @param props the properties to serialze
     */
    public XMLSerializableProperties( Properties props )
    {
        if( props == null )
        {
            throw new IllegalArgumentException( "'exprProps' is null" );
        }
        this.properties = props;
    }

    @Override
    public Element getXMLElement( Document doc, Locale locale )
    {
        Element elem = doc.createElement( AdHocXmlTag.PropertiesValue.name() );

        // Each key is appended together with its value, so the pairing holds even though
        // Properties has no fixed entry order. A key or value that is not a String fails the cast
        // with ClassCastException.
        for( Map.Entry<Object, Object> entry : properties.entrySet() )
        {
            final String key = (String)entry.getKey();
            final String value = (String)entry.getValue();

            XMLSerializableString keyValue = new XMLSerializableString( key );
            XMLSerializableString valueValue = new XMLSerializableString( value );

            elem.appendChild( keyValue.getXMLElement( doc, locale ) );
            elem.appendChild( valueValue.getXMLElement( doc, locale ) );
        }

        return elem;
    }

    @Override
    public void readXMLElement( Element elem )
    {
        NodeList nodes = elem.getChildNodes();
        // Clearing first keeps entries that are missing from the XML from surviving out of the
        // earlier content.
        this.properties.clear();

        // Stepping by two up to length minus one drops an unpaired last node: with 5 children,
        // pairs (0,1) and (2,3) are read and node 4 is ignored. Text nodes count as children too.
        for( int i = 0; i < nodes.getLength() - 1; i += 2 )
        {
            Node keyElement = nodes.item( i );
            Node valueElement = nodes.item( i + 1 );

            final String key = keyElement.getTextContent();
            final String value = valueElement.getTextContent();

            this.properties.setProperty( key, value );
        }
    }

    /**
     * @return the properties value
     */
    public Properties getValue()
    {
        return this.properties;
    }

    @Override
    public String toString()
    {
        return "XMLProperties(" + this.properties.toString() + ")";
    }
}
