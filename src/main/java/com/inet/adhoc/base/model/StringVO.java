package com.inet.adhoc.base.model;

import com.inet.adhoc.base.xml.AdHocXmlTag;
import com.inet.adhoc.base.xml.XMLSerializableString;

import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A VO that wraps a string.
 */

public class StringVO extends VO {

    /**
     * The wrapped string
     */
    private String value;

    /**
     * Create an empty {@link StringVO}
     */
    public StringVO()
    {
    }

    /**
     * Create a new {@link StringVO} initialized with the provided string
     *
     * @param value the string to wrap
     */
    public StringVO( String value )
    {
        this.value = value;
    }

    @Override
    public void readXMLElement( Element elem )
    {
        // The empty initial value is replaced by whatever the child element holds.
        XMLSerializableString value = new XMLSerializableString( "" );
        // The serialized string is expected as the first child node of the String element.
        value.readXMLElement( (Element)elem.getFirstChild() );
        this.value = value.getValue();
    }

    @Override
    public Element getXMLElement( Document doc, Locale locale )
    {
        XMLSerializableString valueObj = new XMLSerializableString( value );
        Element elem = doc.createElement( AdHocXmlTag.String.name() );
        elem.appendChild( valueObj.getXMLElement( doc, locale ) );
        return elem;
    }

    @Override
    public VO copy()
    {
        // Returns this instance, not a new one, so the copy and the original are the same object.
        // Only the value is held, and nothing in this class changes it after construction.
        return this;
    }

    /**
     * Get the wrapped string
     *
     * @return the wrapped string
     */
    public String getValue()
    {
        return value;
    }
}
