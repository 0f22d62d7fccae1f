/*
 * Parses an integer, or 'inherit', into a value object used by both CSS and HTML attribute
 * parsing, and compares values by number and importance.
 */
package com.inet.html.parser.converter;

import com.inet.html.InetHtmlDocument;

/**
 * 
 * <p>
 * This is the representation of a Integer value in a CSS value object.
 * </p>
 * 
 *
 */
public class IntegerValue extends HtmlAttribute {

    private int value;

    /**
     * Shared instance through which callers reach the parse methods.
     */
    static final IntegerValue PARSER = new IntegerValue();

    public int getInt() {
        return value;
    }

    @Override
    AttributeValue parseHtmlValue( InetHtmlDocument doc, String text ) {
        // HTML text follows the same integer rule as CSS, passing false for the flag.
        return parseCssValue( text, false );
    }

    @Override
    protected AttributeValue parseCssValue( String text, boolean noLengthUnit ) {
        try {
            if( "inherit".equalsIgnoreCase( text ) ) {
                return INHERIT;
            }
            // Text with a unit or fraction, such as '12px' or '1.5', throws here and yields null
            // instead of a value.
            int value = Integer.parseInt( text );
            IntegerValue size = new IntegerValue();
            size.value = value;
            size.setString( text );
            size.setImportant( noLengthUnit );
            return size;
        } catch( NumberFormatException pe ) {
            return null;
        }
    }

    @Override
    public boolean equals( Object o ) {
        if( o instanceof IntegerValue ) {
            IntegerValue number = (IntegerValue)o;
            if( number.getInt() != getInt() ) {
                return false;
            }
            if( number.isImportant() != isImportant() ) {
                return false;
            }
            return true;
        }
        return false;
    }
}
