/*
 * Holds one node of the parsed tree: its tag name, its attributes in a Properties table, an
 * ordered list of text parts each marked visible or hidden, its children and a link to its parent.
 * The parent is fixed when the node is created, and children and attributes are added through
 * package-private methods that XmlReader calls while it parses.
 */
package com.inet.report.config.datasource;

import java.util.ArrayList;
import java.util.Properties;

/**
 * A element of the DOM-like structure built by {@link XmlReader}.
 */
public class XmlElement {
	public static class ValuePart{
		public boolean visible;
		public String text;
	}
	private Properties attributes = new Properties();
	String tagName;
	/**
	 * Raw list of ValuePart objects in the order they were added, which getValuePart casts back.
	 */
	private ArrayList valueParts = new ArrayList();
	private XmlElementList children = new XmlElementList();
	XmlElement parent;
	
	public XmlElement(XmlElement parent, String name) {
		this.tagName = name;
		this.parent = parent;
	}
	public XmlElement getParent() {
		return parent;
	}
	public String getAttribute(String name) {
		return attributes.getProperty(name);
	}
	public String getName() {
		return tagName;
	}
	void addChild(XmlElement wrap) {
		children.add(wrap);
	}
	void setAttribute(String name, String value) {
		attributes.put(name, value);
	}
	public XmlElementList getChildren() {
		return children;
	}
	public int getValuePartCount() {
		return valueParts.size();
	}
	public ValuePart getValuePart(int index) {
		return (ValuePart) valueParts.get(index);
	}
	public void addValuePart(String text, boolean visible) {
		ValuePart vp = new ValuePart();
		vp.text = text;
		vp.visible = visible;
		valueParts.add(vp);
	}
	
	/**
	 * Joins only the visible parts. XmlReader stores text between tags as hidden and CDATA content
	 * as visible, so the parts ("a", hidden) and ("b", visible) give "b".
	 */
	public String getText() {
		StringBuffer value = new StringBuffer();
		for(int i=0; i<getValuePartCount(); i++) {
			ValuePart part = getValuePart(i);
			if (part.visible) value.append(part.text);
		}
		return value.toString();
	}

	@Override
	public String toString() {
		String s = "<"+tagName+" ";
		
		Object[] keys = attributes.keySet().toArray();
		for(int i=0; i<keys.length; i++)
			s += keys[i]+"="+attributes.get(keys[i])+" ";
		
		return s+">";
	}
}
