package com.inet.report.adhoc.server.migration.xml;

import org.w3c.dom.Element;

/**
 * A node of an old Ad Hoc report XML that builds itself from its element.
 */
public abstract class XmlNode {

    /**
     * Reads the data of this node from the given element.
     *
     * @param element the element of this node
     */
    public abstract void readXml( Element element );

    /**
     * Reads the data of this node from the given element, same as {@link #readXml(Element)}.
     *
     * @param element the element of this node
     */
    public void parse( Element element ) {
        readXml( element );
    }
}
