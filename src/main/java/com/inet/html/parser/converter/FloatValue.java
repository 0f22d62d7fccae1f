/*
 * Maps CSS float keywords, ignoring case, to the byte constants LEFT, RIGHT, NONE and CENTER. A
 * match returns a new instance that keeps the lowercased text and the important flag. HTML values
 * go through the same path without importance, and unknown text yields null.
 */
package com.inet.html.parser.converter;

import com.inet.html.InetHtmlDocument;

/**
 * Parse the value of a CSS-Float
 *
 */
public class FloatValue extends HtmlAttribute {

    public static final byte NONE = 0;
    public static final byte CENTER = 1;
    public static final byte RIGHT = 2;
    public static final byte LEFT = 3;

    /**
     * The final instance for parsing.
     */
    public final static FloatValue PARSER = new FloatValue();

    private byte value;

    /**
     * The PARSER instance returns NONE (0), because its field keeps the default.
     */
    public byte getFloat() {
        return value;
    }

    AttributeValue parseHtmlValue(InetHtmlDocument doc, String value) {
        return parseCssValue(value, false);
    }

    /**
     * Get the float for the CSS String.
     * 
     * @param value CSS String
     * @param important value is important
     * @return the object or null
     */
    protected AttributeValue parseCssValue(String value, boolean important) {
        byte val;
        value = value.toLowerCase();
        // 'inherit' returns the shared INHERIT marker, so no FloatValue is created and the
        // important flag is not kept.
        if ("inherit".equals(value)) {
            return AttributeValue.INHERIT;
        } else if ("left".equals(value)) {
            val = LEFT;
        } else if ("right".equals(value)) {
            val = RIGHT;
        } else if ("none".equals(value)) {
            val = NONE;
        } else if ("center".equals(value)) {
            val = CENTER;
        } else {
            return null; // unknown value
        }
        FloatValue floatValue = new FloatValue();
        floatValue.value = val;
        floatValue.setString(value);
        floatValue.setImportant(important);
        return floatValue;
    }

    /**
     * Equal only when both the keyword constant and the important flag match; the stored text is
     * not compared.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof FloatValue)) {
            return false;
        }
        FloatValue other = (FloatValue)obj;
        if (isImportant() != other.isImportant()) {
            return false;
        }
        return value == other.value;
    }
}
