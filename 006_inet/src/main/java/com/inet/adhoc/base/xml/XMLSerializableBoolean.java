package com.inet.adhoc.base.xml;

import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XMLSerializable for Boolean
 */
public class XMLSerializableBoolean implements XMLSerializable
{
	private Boolean value;
	/**
	 * Generates in XMLSerializable for Boolean
	 */
	public XMLSerializableBoolean(String value)
	{
		this.value = Boolean.valueOf(value);
	}

	/**
	 * Generates in XMLSerializable for Boolean
	 */
	public XMLSerializableBoolean(boolean value)
	{
		this.value = Boolean.valueOf(value);
	}

	/**
	 * @see com.inet.adhoc.base.xml.XMLSerializable#getXMLElement(org.w3c.dom.Document, java.util.Locale)
	 */
	public Element getXMLElement(Document document, Locale locale)
	{
		Element valueElement = document.createElement(AdHocXmlTag.BooleanValue.name());
		valueElement.setTextContent(value.toString());
		return valueElement;
	}

	/**
	 * @see com.inet.adhoc.base.xml.XMLSerializable#readXMLElement(org.w3c.dom.Element)
	 */
	public void readXMLElement(Element element)
	{
		value = Boolean.valueOf(element.getTextContent());
	}
	
	/**
	 * Get a Boolean value
	 * @return Boolean value
	 */
	public boolean getValue()
	{
		return value;
	}

	/**
	 * {@inheritDoc}
	 */
	public String toString()
	{
		return "XMLBoolean(" + value.toString() + ")";
	}


}
