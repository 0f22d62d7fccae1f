package com.inet.adhoc.base.xml;

import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XMLSerializable for Long
 */
public class XMLSerializableLong implements XMLSerializable
{
	private Long value;

	/**
	 * Generates in XMLSerializable for Long
	 */
	public XMLSerializableLong(String value)
	{
		this.value = Long.valueOf(value);
	}

	/**
	 * Generates in XMLSerializable for Long
	 */
	public XMLSerializableLong(long value)
	{
		this.value = Long.valueOf(value);
	}

	/**
	 * @see com.inet.adhoc.base.xml.XMLSerializable#getXMLElement(org.w3c.dom.Document, java.util.Locale)
	 */
	public Element getXMLElement(Document document, Locale locale)
	{
		Element valueElement = document.createElement(AdHocXmlTag.LongValue.name());
		valueElement.setTextContent(value.toString());
		return valueElement;
	}

	/**
	 * @see com.inet.adhoc.base.xml.XMLSerializable#readXMLElement(org.w3c.dom.Element)
	 */
	public void readXMLElement(Element element)
	{
		value = Long.valueOf(element.getTextContent());
	}
	
	/**
	 * Get a Long value
	 * @return Long value
	 */
	public long getValue()
	{
		return value;
	}

	/**
	 * {@inheritDoc}
	 */
	public String toString()
	{
		return "XMLLong(" + value.toString() + ")";
	}


}
