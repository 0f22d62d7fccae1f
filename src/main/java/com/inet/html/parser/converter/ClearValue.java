/*
 * Parses the clear property from CSS or from an HTML attribute into a byte code: 0 none, 1 left, 2
 * right, 3 both. Each parse creates a new instance, and unknown words give null.
 */
package com.inet.html.parser.converter;

import com.inet.html.InetHtmlDocument;

/**
 * The clear attribute.
 *
 */
public class ClearValue extends HtmlAttribute {

    /**
     * Defaults to 0, which means none.
     */
    private byte clear = 0;

    static final ClearValue PARSER = new ClearValue();

    /**
     * Default public constructor.
     */
    public ClearValue() {
        super();
    }

    /**
     * Get the clearing method.
     * 
     * @return 0 for none, 1 for left, 2 for right or 3 for both
     */
    public byte getClear() {
        return clear;
    }

    @Override
    protected AttributeValue parseCssValue( String value, boolean important ) {
        ClearValue attValue = new ClearValue();
        // The original string is kept before lowercasing and trimming.
        attValue.setString( value );
        value = value.toLowerCase().trim();

        // Inherit returns the shared INHERIT value instead of a ClearValue.
        if( "inherit".equals( value ) ) {
            return INHERIT;
        }
        if( value.equals( "none" ) ) {
            attValue.clear = 0;
            return attValue;
        } else if( value.equals( "left" ) ) {
            attValue.clear = 1;
            return attValue;
        } else if( value.equals( "right" ) ) {
            attValue.clear = 2;
            return attValue;
        } else if( value.equals( "both" ) ) {
            attValue.clear = 3;
            return attValue;
        }
        return null;
    }

    @Override
    AttributeValue parseHtmlValue( InetHtmlDocument doc, String s ) {
        // The HTML attribute accepts the same words as CSS and is never marked important.
        return parseCssValue( s, false );
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals( Object other ) {
        if( other == null || !( other instanceof ClearValue ) ) {
            return false;
        }
        ClearValue otherClear = (ClearValue)other;

        if( isImportant() != otherClear.isImportant() ) {
            return false;
        }
        // Equality uses the important flag and the clear code, not the stored string.
        return clear == otherClear.clear;
    }
}
