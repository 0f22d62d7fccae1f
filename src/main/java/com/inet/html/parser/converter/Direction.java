/*
 * Parses the direction keywords "ltr" and "rtl", ignoring case, into the byte constants LTR and
 * RTL. HTML values take the CSS path without importance. Any other text yields null, and a match
 * yields a new instance whose string is the lowercased keyword.
 */
package com.inet.html.parser.converter;

import com.inet.html.InetHtmlDocument;

public class Direction extends HtmlAttribute {

    final static Direction PARSER = new Direction();

    public final static byte LTR = 0;
    public final static byte RTL = 1;

    private byte value;

    public byte getValue() {
        return value;
    }

    AttributeValue parseHtmlValue(InetHtmlDocument doc, String value) {
        return parseCssValue(value, false);
    }

    /**
     * Get the direction for the CSS String.
     * 
     * @param value CSS String
     * @return the object or null
     */
    protected AttributeValue parseCssValue(String value, boolean important) {
        Direction direction = new Direction();
        String lowerValue = value.toLowerCase();
        if (lowerValue.equals("rtl")) {
            direction.value = RTL;
        } else if (lowerValue.equals("ltr")) {
            direction.value = LTR;
        } else {
            return null;
        }
        direction.setString(lowerValue);
        return direction;
    }
}
