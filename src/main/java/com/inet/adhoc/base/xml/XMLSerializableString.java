package com.inet.adhoc.base.xml;

import java.io.Serializable;
import java.util.Locale;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This is a wrapper class for Strings that allow to serialize them via the {@link XMLSerializable}.
 */
public class XMLSerializableString implements XMLSerializable, Serializable
{

    private String value;

    /**
     * Serialize a String.
     * 
     * @param value The encapsulated String.
     */
    public XMLSerializableString( String value )
    {
        super();
        this.value = value;
    }

    /**
     * Get the stored value.
     * 
     * @return The value.
     */
    public String getValue()
    {
        return value;
    }

    /**
     * @param value The value to store.
     */
    public void setValue( String value )
    {
        this.value = value;
    }

    @Override
    public Element getXMLElement( Document parentDoc, Locale localeObj )
    {
        //Create the string wrapper element
        Element element = parentDoc.createElement( AdHocXmlTag.StringValue.name() );

        //We make it a CDATA section to prevent the content from accidently be interpreted as XML
        CDATASection cdata = parentDoc.createCDATASection( value != null ? value : "" );
        element.appendChild( cdata );
        if( value == null )
        {
            element.setAttribute( "isNull", "true" );
        }
        return element;
    }

    @Override
    public void readXMLElement( Element el )
    {
        NodeList childNodes = el.getChildNodes();
        if( childNodes.getLength() == 0 )
        {
            // Even an empty string is written with an empty CDATA child, so a childless element is
            // not in this class's format.
            throw new IllegalArgumentException( "expected element to have CDATA child node" );
        }
        value = ((CDATASection)childNodes.item( 0 )).getData();
        // The marker wins over the CDATA text, restoring null rather than "".
        if( el.hasAttribute( "isNull" ) )
        {
            value = null;
        }

    }

    @Override
    public boolean equals( Object obj )
    {
        if( !(obj instanceof XMLSerializableString) )
        {
            return false;
        }
        if( value == null )
        {
            return ((XMLSerializableString)obj).value == null;
        }
        return value.equals( ((XMLSerializableString)obj).value );
    }

    @Override
    public String toString()
    {
        // Returns null when the wrapped value is null.
        return value;
    }

}
