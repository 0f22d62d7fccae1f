/*
 * Reads the value attribute of an element as a Double; a non-numeric or absent value throws
 * NumberFormatException.
 */
package com.inet.report.adhoc.server.migration.xml;

import org.w3c.dom.Element;

/**
 * Holds a parsed numeric value.
 * 
 */
public class NumberValue extends XmlElementReader {

    private Number number;

    NumberValue() {
    }

    @Override
    public void parse(Element element) {
        this.number = Double.valueOf(element.getAttribute(AttributeName.value.name()));
    }
}
