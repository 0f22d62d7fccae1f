/*
 * Ordered list of XmlElement children backed by a raw ArrayList; get casts each stored item back
 * to XmlElement.
 */
package com.inet.report.config.datasource;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A list of XmlElement children.
 */
public class XmlElementList {

    ArrayList elements;

    public XmlElementList() {
        elements = new ArrayList();
    }

    public void add( XmlElement element ) {
        elements.add( element );
    }

    public Iterator iterator() {
        return elements.iterator();
    }

    public int size() {
        return elements.size();
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside 0 to size minus one.
     */
    public XmlElement get( int i ) {
        return (XmlElement)elements.get( i );
    }

}
