package com.inet.adhoc.base.xml;

import com.inet.adhoc.base.AHBaseUtils;

import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This is a wrapper class for byte arrays that allows to serialize them via {@link XMLSerializable}.
 */
public class XMLSerializableByteArray implements XMLSerializable
{

    private byte[] value;

    /**
     * Serialize a byte array.
     * 
     * @param value The encapsulated value.
     */
    public XMLSerializableByteArray( byte[] value )
    {
        super();
        this.value = value;
    }

    @Override
    public Element getXMLElement( Document parentDoc, Locale localeObj )
    {
        //Create the element wrapper element
        Element element = parentDoc.createElement( AdHocXmlTag.ByteArrayValue.name() );
        try
        {
            // Encoding failures are rethrown unchecked because the interface method declares no
            // checked exception.
            String encodeArrayToString = AHBaseUtils.encodeArrayToString( value);
            element.setTextContent( encodeArrayToString );
        }
        catch( Exception e )
        {
            throw new IllegalStateException( "not a byte array!", e );
        }
        return element;
    }

    @Override
    public void readXMLElement( Element el )
    {
        String encoded = el.getTextContent();
        // Overwrites the whole array; the text is expected to be in the form written by
        // getXMLElement.
        value = AHBaseUtils.decodeStringToArray( encoded );

    }

    /**
     * Get the stored value.
     * 
     * @return The value.
     */
    public byte[] getValue()
    {
        return value;
    }

    @Override
    public String toString()
    {
        return "XMLByteArray(" + (value != null ? value.length : 0) + " bytes)";
    }

}
