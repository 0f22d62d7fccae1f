/*
 * Supplies a value with no content. HTML input and non-important CSS input, whatever their text,
 * get the single shared PARSER instance with an empty string. Important CSS gets its own instance,
 * so the flag is not set on the shared one.
 */
package com.inet.html.parser.converter;

import com.inet.html.InetHtmlDocument;

/**
 * An element without content for the parsing.
 *
 */
public class EmptyValue extends HtmlAttribute {

    public static final EmptyValue PARSER;
    static {
        PARSER = new EmptyValue();
        PARSER.setString("");
    }

    AttributeValue parseHtmlValue(InetHtmlDocument doc, String value) {
        return PARSER;
    }

    @Override
    protected AttributeValue parseCssValue(String value, boolean important) {
        if (important) {
            EmptyValue empty = new EmptyValue();
            empty.setString("");
            empty.setImportant(important);
            return empty;
        } else {
            return PARSER;
        }
    }
}
