package com.inet.adhoc.base.xml;

import com.inet.adhoc.base.AHBaseUtils;

import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A byte array which can be serialized to XML and encoded as text content of an element
 */
public class XMLSerializableByteArray implements XMLSerializable
{

    private byte[] data;

    /**
     * @param byteAray a byte array
     */
    public XMLSerializableByteArray( byte[] byteAray )
    {
        this.data = byteAray;
    }

    @Override
    public Element getXMLElement( Document doc, Locale locale )
    {
        Element elem = doc.createElement( AdHocXmlTag.ByteArrayValue.name() );
        try
        {
            elem.setTextContent( AHBaseUtils.encodeArrayToString( this.data ) );
        }
        catch( Exception e )
        {
            // Any encoding failure is rethrown unchecked, since getXMLElement declares no checked
            // exception.
            throw new IllegalStateException( "not a byte array!", e );
        }
        return elem;
    }

    @Override
    public void readXMLElement( Element elem )
    {
        this.data = AHBaseUtils.decodeStringToArray( elem.getTextContent() );
    }

    /**
     * @return the byte array
     */
    public byte[] getValue()
    {
        return this.data;
    }

    @Override
    public String toString()
    {
        // A null array is reported as 0 bytes.
        return "XMLByteArray(" + (this.data != null ? this.data.length : 0) + " bytes)";
    }
}
