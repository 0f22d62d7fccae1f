package com.inet.report.config.datasource;

import java.util.Properties;

public class XmlElement
{
	private final XmlElementList children;

	/**
	 * Absent attributes read as null through getProperty.
	 */
	private final Properties attributes = new Properties();

	/**
	 * Collects every characters callback, so whitespace between child tags is included.
	 */
	private final StringBuilder text = new StringBuilder();

	private final String name;

	/**
	 * Set only by addChild and null for the root, which lets XmlParser climb back out of a closed
	 * element.
	 */
	private XmlElement parent;

	public XmlElement( String name )
	{
		this.name = name;
		children = new XmlElementList();
	}

	XmlElement getParent()
	{
		return parent;
	}

	/**
	 * Returns the value of the given attribute name
	 * 
	 * @param name the name of the attribute
	 * @return the value of the attribute or null if the attribute is not set
	 */
	public String getAttribute( String name )
	{
		return attributes.getProperty( name );
	}

	/**
	 * Returns the name of the tag this element represents
	 * 
	 * @return see above
	 */
	public String getName()
	{
		return name;
	}

	void addChild( XmlElement child )
	{
		child.parent = this;
		children.add( child );
	}

	void setAttribute( String name, String value )
	{
		attributes.put( name, value );
	}

	/**
	 * Returns all children of the current tag
	 * 
	 * @return the children of this tag
	 */
	public XmlElementList getChildren()
	{
		return children;
	}

	/**
	 * Appends the given characters to the text buffer of this tag
	 * 
	 * @param ch see SAXParser.characters
	 * @param start see SAXParser.characters
	 * @param length see SAXParser.characters
	 */
	public void appendText( char[] ch, int start, int length )
	{
		text.append( ch, start, length );
	}

	/**
	 * Returns the current content of the text buffer
	 * 
	 * @return the content of the text-buffer of this tag
	 */
	public String getValue()
	{
		return text.toString();
	}

	@Override
	public String toString()
	{
		// Attributes are listed in hash order with unquoted values.
		String name = "<" + this.name + " ";
		Object[] attrs = attributes.keySet().toArray();
		for( int i = 0; i < attrs.length; i++ )
		{
			name += attrs[i] + "=" + attributes.get( attrs[i] ) + " ";
		}

		name += ">";
		return name;
	}

}
