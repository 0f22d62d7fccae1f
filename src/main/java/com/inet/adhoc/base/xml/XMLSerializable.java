package com.inet.adhoc.base.xml;

import java.io.Serializable;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Interface that defines object serialization from/to XML.
 */
public interface XMLSerializable extends Serializable
{

    /**
     * Returns yourself XMLSerialized.
     * 
     * @param doc the parent Document, you can get stuff (like your Adhoc configuration) from
     * @param localeObj locale to be used for formatting
     * @return the xml element to be included as your own representation
     */
    public Element getXMLElement( Document doc, Locale localeObj );

    /**
     * Pulls yourself from the specified XML element.
     * 
     * @param el the element the in a format like it was created by you.
     */
    public void readXMLElement( Element el );

}
