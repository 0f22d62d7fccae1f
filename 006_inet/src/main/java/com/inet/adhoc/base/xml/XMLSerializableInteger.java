/*
 * Holds one int and writes it as the decimal text of an IntegerValue element; readXMLElement
 * parses that text back, so a written element reads back to an equal object.
 */
package com.inet.adhoc.base.xml;

import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XMLSerializable for Integer
 */
public class XMLSerializableInteger implements XMLSerializable
{
	private Integer value;

	/**
	 * Generates in XMLSerializable for Integer
	 */
	public XMLSerializableInteger(String integer)
	{
		// Integer.valueOf throws NumberFormatException for text that is not a decimal int, for
		// example "12a" or "3000000000", which is out of int range.
		value = Integer.valueOf(integer);
	}

	/**
	 * Generates in XMLSerializable for Integer
	 */
	public XMLSerializableInteger(int integer)
	{
		value = Integer.valueOf(integer);
	}

	/**
	 * @see com.inet.adhoc.base.xml.XMLSerializable#getXMLElement(org.w3c.dom.Document, java.util.Locale)
	 */
	public Element getXMLElement(Document document, Locale locale)
	{
		Element valueElement = document.createElement(AdHocXmlTag.IntegerValue.name());
		valueElement.setTextContent(value.toString());
		return valueElement;
	}

	/**
	 * @see com.inet.adhoc.base.xml.XMLSerializable#readXMLElement(org.w3c.dom.Element)
	 */
	public void readXMLElement(Element element)
	{
		value = Integer.valueOf(element.getTextContent());
	}
	
	/**
	 * Get a Integer value
	 * @return Integer value
	 */
	public int getValue()
	{
		// Unboxes the stored Integer; a failed parse throws before assigning, so the field is
		// never left null.
		return value;
	}

	/**
	 * {@inheritDoc}
	 */
	public String toString()
	{
		return "XMLInteger(" + value.toString() + ")";
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean equals(Object obj)
	{
		// Equal only to another XMLSerializableInteger holding the same number, so new
		// XMLSerializableInteger("7") equals new XMLSerializableInteger(7).
		if(obj instanceof XMLSerializableInteger && ((XMLSerializableInteger)obj).value.equals(value))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

}
