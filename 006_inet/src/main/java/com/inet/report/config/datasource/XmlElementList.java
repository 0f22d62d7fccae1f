/*
 * Holds XmlElement children in insertion order; get casts each entry and throws outside 0 to size
 * minus one.
 */
package com.inet.report.config.datasource;

import java.util.ArrayList;
import java.util.Iterator;

public class XmlElementList
{
	ArrayList elements = new ArrayList();

	public void add( XmlElement el )
	{
		elements.add( el );
	}

	public Iterator iterator()
	{
		return elements.iterator();
	}

	public int size()
	{
		return elements.size();
	}

	public XmlElement get( int i )
	{
		return (XmlElement)elements.get( i );
	}

}
