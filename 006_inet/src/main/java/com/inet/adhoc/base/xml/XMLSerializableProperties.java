/*
 * Serializes a java.util.Properties as a flat PropertiesValue element whose children alternate key
 * and value StringValue elements, and rebuilds the map from those pairs on read. The wrapped
 * Properties object is refilled in place by readXMLElement, so getValue returns the same instance
 * before and after reading.
 */
package com.inet.adhoc.base.xml;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XMLSerializable for Properties
 */
public class XMLSerializableProperties implements XMLSerializable
{
	private final Properties properties;

	/**
	 * Generates in XMLSerializable for Properties
	 */
	public XMLSerializableProperties(Properties value)
	{
		if(value == null)
		{
			// A null map is rejected here, so every other method can use properties without a null
			// check.
			throw new IllegalArgumentException("'exprProps' is null");
		}
		properties = value;
	}

	/**
	 * @see com.inet.adhoc.base.xml.XMLSerializable#getXMLElement(org.w3c.dom.Document, java.util.Locale)
	 */
	public Element getXMLElement(Document document, Locale locale)
	{
		Element element = document.createElement(AdHocXmlTag.PropertiesValue.name());
		Set<Entry<Object, Object>> set = properties.entrySet();
		Iterator<Entry<Object, Object>> iterator = set.iterator();
		while(iterator.hasNext())
		{
			Entry<Object, Object> entry = iterator.next();
			// Both casts assume every key and value is a String; any other type raises
			// ClassCastException.
			String key = (String)entry.getKey();
			String value = (String)entry.getValue();
			Element keyElement = new XMLSerializableString(key).getXMLElement(document, locale);
			element.appendChild(keyElement);
			Element valueElement = new XMLSerializableString(value).getXMLElement(document, locale);
			element.appendChild(valueElement);
		}
		return element;
	}

	/**
	 * @see com.inet.adhoc.base.xml.XMLSerializable#readXMLElement(org.w3c.dom.Element)
	 */
	public void readXMLElement(Element element)
	{
		NodeList nList = element.getChildNodes();
		// Clearing first means the result holds only the pairs found in the element, not entries
		// from before the read.
		properties.clear();
		// Pairs children by position: with 5 children, i takes 0 and 2, reading (0,1) and (2,3),
		// and the unpaired fifth child is ignored.
		for(int i = 0; i < nList.getLength() - 1; i+=2)
		{
			Node keyNode = nList.item(i);
			Node valueNode = nList.item(i+1);
			properties.setProperty(keyNode.getTextContent(), valueNode.getTextContent());
		}
	}

	/**
	 * Get a Properties value
	 * @return Properties value
	 */
	public Properties getValue()
	{
		return properties;
	}

	/**
	 * {@inheritDoc}
	 */
	public String toString()
	{
		return "XMLProperties(" + properties.toString() + ")";
	}


}
