/*
 * Wraps a byte array so it can travel as the text of a ByteArrayValue element, turning the bytes
 * into a string with AHBaseUtils on write and back into bytes on read.
 */
package com.inet.adhoc.base.xml;

import com.inet.adhoc.base.AHBaseUtils;

import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XMLSerializable for ByteArray
 */
public class XMLSerializableByteArray implements XMLSerializable
{
	/**
	 * Holds the array as passed in or as last decoded; it may be null, which toString reports as
	 * zero bytes.
	 */
	private byte[] value;

	/**
	 * Generates in XMLSerializable for ByteArray
	 */
	public XMLSerializableByteArray(byte[] value)
	{
		this.value = value;
	}

	/**
	 * @see com.inet.adhoc.base.xml.XMLSerializable#getXMLElement(org.w3c.dom.Document, java.util.Locale)
	 */
	public Element getXMLElement(Document document, Locale locale)
	{
		Element element = document.createElement(AdHocXmlTag.ByteArrayValue.name());
		// Any failure from the encoder, checked or unchecked, is rethrown as
		// IllegalStateException, so callers need no checked exception handling.
		try
		{
			String string = AHBaseUtils.encodeArrayToString(value);
			element.setTextContent(string);
		}
		catch(Exception e)
		{
			throw new IllegalStateException("not a byte array!", e);
		}

		return element;
	}
	/**
	 * @see com.inet.adhoc.base.xml.XMLSerializable#readXMLElement(org.w3c.dom.Element)
	 */
	public void readXMLElement(Element element)
	{
		// Replaces the held array with the decoded element text, relying on AHBaseUtils to reverse
		// the encoding used in getXMLElement.
		value = AHBaseUtils.decodeStringToArray(element.getTextContent());

	}
	
	/**
	 * Get a ByteArray value
	 * @return ByteArray value
	 */
	public byte[] getValue()
	{
		return value;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String toString()
	{
		return "XMLByteArray(" + (value != null ? value.length : 0) + " bytes)";
	}

}
