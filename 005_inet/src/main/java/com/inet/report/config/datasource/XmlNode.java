package com.inet.report.config.datasource;

import java.util.Properties;

/**
 * A node in a xml document.
 */
public class XmlNode {
	/**
	 * Attribute order is not kept, so toString lists attributes in hash order.
	 */
	private final Properties attributes = new Properties();

	private final String name;

	private final StringBuilder text = new StringBuilder();

	private XmlNode parent;

	private final XmlNodeList children = new XmlNodeList();

	/**
	 * Constructor
	 *
	 * @param name The name of the xml tag
	 */
	public XmlNode(String name) {
		this.name = name;
	}

	/**
	 * Return the parent of this node. For the root node it is <code>null</code>.
	 */
	XmlNode getParent() {
		return this.parent;
	}

	/**
	 * Return the value of a given attribute.
	 *
	 * @param attrName The attribute name.
	 * @return The value of the attribute.
	 */
	public String getAttribute(String attrName) {
		return attributes.getProperty(attrName);
	}

	/**
	 * Return the xml tag name.
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * Add an child node.
	 */
	void addChild(XmlNode subNode) {
		// The parent link lets the parser climb back up when an element closes.
		subNode.parent = this;
		children.add(subNode);
	}

	/**
	 * Add an attribute.
	 */
	void putAttribute(String attribute, String value) {
		this.attributes.put(attribute, value);
	}

	/**
	 * Return all children nodes.
	 */
	public XmlNodeList getChildren() {
		return this.children;
	}

	/**
	 * Append text to the text node.
	 *
	 * @param ch     The text array.
	 * @param start  start The start position in the array.
	 * @param length length The number of characters to read from the array.
	 */
	public void appendText(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	/**
	 * Return the text of this node.
	 */
	public String getValue() {
		return text.toString();
	}

	@Override
	public String toString() {
		// Used for debugging only: values are not quoted or escaped, so the result is not valid
		// xml.
		String result = "<" + name + " ";
		Object[] keys = attributes.keySet().toArray();
		for (int i = 0; i < keys.length; i++) {
			result += keys[i] + "=" + attributes.get(keys[i]) + " ";
		}
		result += ">";
		return result;
	}
}
