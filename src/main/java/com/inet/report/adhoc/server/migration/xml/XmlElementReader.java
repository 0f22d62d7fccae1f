package com.inet.report.adhoc.server.migration.xml;

import org.w3c.dom.Element;

/**
 * A node of an old Ad Hoc report XML that parses its element.
 */
public class XmlElementReader extends XmlNode {

    /**
     * Parses the data of this node from the given element. A node that takes its data only from its constructor
     * reads nothing.
     *
     * @param element the element of this node
     */
    @Override
    public void parse( Element element ) {
        // a node without own parsing keeps the values given to its constructor
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void readXml( Element element ) {
        parse( element );
    }
}
