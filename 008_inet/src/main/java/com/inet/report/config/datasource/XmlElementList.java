/*
 * Wraps an untyped ArrayList of XmlElement in insertion order, so get casts each item back and
 * iterator returns the raw items.
 */
package com.inet.report.config.datasource;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A list of {@link XmlElement} typed objects.
 */
public class XmlElementList {
	ArrayList items = new ArrayList();
	public void add(XmlElement wrapper) {
		items.add(wrapper);
	}
	public Iterator iterator() {
		return items.iterator();
	}
	public int size() {
		return items.size();
	}
	public XmlElement get(int index) {
		return (XmlElement)items.get(index);
	}
}
