/*
 * Parses the list item marker position, 'outside' or 'inside', into an int type for CSS and HTML
 * input. Unknown text yields null, and equality looks only at the type.
 */
package com.inet.html.parser.converter;

import com.inet.html.InetHtmlDocument;

/**
 * 
 * <p>
 * This is the representation of a ListPositionValue value in a CSS value object.
 * </p>
 * 
 *
 */
public class ListPositionValue extends HtmlAttribute {

    public static final int OUTSIDE = 0;
    public static final int INSIDE = 1;

    private int type;

    static final ListPositionValue PARSER = new ListPositionValue();

    /**
     * @return type
     */
    public int getType() {
        return type;
    }

    @Override
    protected AttributeValue parseCssValue( String text, boolean noLengthUnit ) {
        int type;
        if( "inherit".equalsIgnoreCase( text ) ) {
            return INHERIT;
        }
        // The keywords are matched case-sensitively, so 'Inside' yields null while 'inherit' is
        // accepted in any case.
        if( "outside".equals( text ) ) {
            type = OUTSIDE;
        } else if( "inside".equals( text ) ) {
            type = INSIDE;
        } else {
            return null;
        }
        ListPositionValue t = new ListPositionValue();
        t.type = type;
        t.setString( text );
        t.setImportant( noLengthUnit );
        return t;
    }

    @Override
    AttributeValue parseHtmlValue( InetHtmlDocument doc, String text ) {
        int type;
        // Unlike the CSS path, 'inherit' is not recognised here and returns null, and no
        // importance is set.
        if( "outside".equals( text ) ) {
            type = OUTSIDE;
        } else if( "inside".equals( text ) ) {
            type = INSIDE;
        } else {
            return null;
        }
        ListPositionValue t = new ListPositionValue();
        t.type = type;
        t.setString( text );
        return t;
    }

    @Override
    public boolean equals( Object o ) {
        if( o == null || !( o instanceof ListPositionValue ) ) {
            return false;
        }
        // Importance and stored text are ignored, so any two 'inside' values are equal.
        return ( (ListPositionValue)o ).getType() == getType();
    }
}
