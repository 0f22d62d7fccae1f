/*
 * Wraps a possibly null String as a StringValue element holding one CDATA section, marking null
 * with an isNull attribute so that a round trip tells null apart from an empty value.
 */
package com.inet.adhoc.base.xml;

import java.io.Serializable;
import java.util.Locale;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XMLSerializable for String
 */
public class XMLSerializableString implements XMLSerializable, Serializable
{
	private String value;

	/**
	 * Generates in XMLSerializable for String
	 */
	public XMLSerializableString(String string)
	{
		value = string;
	}

	/**
	 * Get a String value
	 * @return String value
	 */
	public String getValue()
	{
		return value;
	}

	/**
	 * Set a String value
	 * @param value the String value
	 */
	public void setValue(String value)
	{
		this.value = value;
	}

	/**
	 * @see com.inet.adhoc.base.xml.XMLSerializable#getXMLElement(org.w3c.dom.Document, java.util.Locale)
	 */
	public Element getXMLElement(Document document, Locale locale)
	{
		Element element = document.createElement(AdHocXmlTag.StringValue.name());
		// CDATA keeps markup characters such as < and & in the text without escaping; a null value
		// is written as an empty section plus the isNull marker.
		CDATASection cdata = document.createCDATASection(value != null ? value : "");
		element.appendChild(cdata);
		if(value == null)
		{
			element.setAttribute("isNull", "true");
		}
		return element;
	}

	/**
	 * @see com.inet.adhoc.base.xml.XMLSerializable#readXMLElement(org.w3c.dom.Element)
	 */
	public void readXMLElement(Element element)
	{
		NodeList nodeList = element.getChildNodes();
		// An element with no children reads as an empty string, and the isNull check below is then
		// skipped.
		if(nodeList.getLength() == 0)
		{
			value = "";
			return;
		}
		Node node = nodeList.item(0);
		// The first child must be a CDATA section, or the cast throws ClassCastException; plain
		// text content is not accepted.
		CDATASection cdata = (CDATASection)node;
		value = cdata.getData();
		// Only the attribute's presence matters, not its value, so isNull="false" still yields
		// null.
		if(element.hasAttribute("isNull"))
		{
			value = null;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean equals(Object obj)
	{
		if(!(obj instanceof XMLSerializableString))
		{
			return false;
		}
		// Two wrappers of null are equal; a null wrapper never equals a non-null one.
		if(obj instanceof XMLSerializableString && value == null)
		{
			if(((XMLSerializableString)obj).value == null)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		return value.equals(((XMLSerializableString)obj).value);
	}

	/**
	 * {@inheritDoc}
	 */
	public String toString()
	{
		// Returns the raw value, which can be null.
		return value;
	}

}
