package com.inet.html.parser.converter;

import com.inet.html.InetHtmlDocument;
import com.inet.html.css.CSS;

import java.net.URL;

import javax.swing.text.MutableAttributeSet;

/**
 * A value of a single property that can come from CSS and from an HTML attribute (e.g. a color from "color:red" or
 * from &lt;font color="red"&gt;).
 */
public abstract class HtmlAttribute extends AttributeValue {

    /**
     * Parse the text of an HTML attribute.
     * @param doc the document that is parsed
     * @param value the text; empty or null only if {@link #allowesEmptyValue()}
     * @return the value or null if the text is not valid
     */
    abstract AttributeValue parseHtmlValue( InetHtmlDocument doc, String value );

    /**
     * Parse the text of a CSS value.
     * @param value the text
     * @param important whether the declaration is marked "!important"
     * @return the value or null if the text is not valid
     */
    protected abstract AttributeValue parseCssValue( String value, boolean important );

    /**
     * Parse the text and add the value under the key; a text that is not valid leaves the set as it is.
     */
    @Override
    protected void parseCssValue( MutableAttributeSet attrs, CSS.Attribute attr, String value, boolean important ) {
        AttributeValue parsed = parseCssValue( value, important );
        if( parsed != null ) {
            if( parsed != INHERIT ) {
                parsed.setImportant( important );
            }
            attrs.addAttribute( attr, parsed );
        }
    }

    /**
     * The URL against which a relative URL of the value resolves.
     * @return the base URL or null
     */
    public URL getBaseURL() {
        return null;
    }

    /**
     * Whether an HTML attribute without value (e.g. &lt;td nowrap&gt;) is parsed by this parser.
     * @return true if an empty value is valid
     */
    boolean allowesEmptyValue() {
        return false;
    }
}
