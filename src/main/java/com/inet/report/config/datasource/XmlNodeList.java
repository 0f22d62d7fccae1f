package com.inet.report.config.datasource;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A list of XmlNodes.
 */
public class XmlNodeList {
	/**
	 * Raw list; get casts each element back to XmlNode, so only XmlNode instances may be added.
	 */
	ArrayList nodes = new ArrayList();

	/**
	 * Add a node to this list.
	 */
	public void add(XmlNode node) {
		nodes.add(node);
	}

	/**
	 * Return an iterator, containing all nodes.
	 */
	public Iterator iterator() {
		return nodes.iterator();
	}

	/**
	 * Return the size of this node list.
	 */
	public int size() {
		return nodes.size();
	}

	/**
	 * Return the node at the given index. Indexes starts from 0.
	 */
	public XmlNode get(int index) {
		return (XmlNode) nodes.get(index);
	}
}
