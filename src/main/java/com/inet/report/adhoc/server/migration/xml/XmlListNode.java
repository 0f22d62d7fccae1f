package com.inet.report.adhoc.server.migration.xml;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Represents a list of xml elements.
 *
 *
 * @param <T> The type of the xml elements
 */
public class XmlListNode<T extends XmlNode> extends XmlNode {

    private List<T> items;

    /**
     * Creates an instance with empty data.
     */
    public XmlListNode() {
        this(null);
    }

    /**
     * Creates an instance with data.
     *
     * @param items the data
     */
    public XmlListNode(List<T> items) {
        this.items = items;
    }

    /**
     * Sets the data
     *
     * @param items the data
     */
    public void setItems(List<T> items) {
        this.items = items;
    }

    /**
     * Returns the data.
     *
     * @return the data
     */
    public List<T> getItems() {
        return items;
    }

    /**
     * Returns the data size.
     *
     * @return the data size
     */
    public int size() {
        return items == null ? 0 : items.size();
    }

    /**
     * Reads the list of xml elements.
     */
    @Override
    public void readXml(Element element) {
        List list = new ArrayList();
        NodeList listItems = element.getChildNodes();
        for (int i = 0; i < listItems.getLength(); i++) {
            Node x = listItems.item(i);
            if (x instanceof Element) {
                XmlNode node = ElementFactory.createNode( firstChildElement( x ) );
                if (node != null) {
                    list.add(node);
                }
            }
        }
        if (!list.isEmpty()) {
            setItems(list);
        }
    }

    /**
     * Returns the first child element of the given node.
     *
     * @param parent the parent node
     * @return the first child element or null if there is none
     */
    static Element firstChildElement( Node parent ) {
        for( Node c = parent.getFirstChild(); c != null; c = c.getNextSibling() ) {
            if( c instanceof Element ) {
                return (Element)c;
            }
        }
        return null;
    }
}
