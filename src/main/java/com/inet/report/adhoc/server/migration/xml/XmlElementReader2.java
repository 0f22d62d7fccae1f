package com.inet.report.adhoc.server.migration.xml;

import org.w3c.dom.Element;

/**
 * An object that reads itself from an element of an old Ad Hoc report XML.
 */
public interface XmlElementReader2 {

    /**
     * Reads the data of this object from the given element.
     *
     * @param element the element
     */
    void readXml( Element element );
}
