/*
 * Parses the CSS visibility keywords visible, hidden and collapse, in any letter case, into a new
 * instance that holds a byte code. The shared PARSER instance is only the entry point; each parse
 * returns a fresh value, or null for an unknown keyword. HTML attribute values take the same CSS
 * path.
 */
package com.inet.html.parser.converter;

import com.inet.html.InetHtmlDocument;

/**
 *  Attribute value for the CSS visibility attribute.
 */
public class VisibilityValue extends HtmlAttribute {

    static final VisibilityValue PARSER = new VisibilityValue();

    public static final byte VISIBLE = 0;
    public static final byte HIDDEN = 1;
    public static final byte COLLAPSE = 2;

    private byte visibility;

    private VisibilityValue() {
        // only for the parser
    }

    /**
     * Gets the parsed visibility value.
     * @return the visibility
     */
    public byte getVisibility() {
        return visibility;
    }

    @Override
    AttributeValue parseHtmlValue( InetHtmlDocument document, String str ) {
        return parseCssValue( str, false );
    }

    @Override
    protected AttributeValue parseCssValue( String str, boolean important ) {
        VisibilityValue av = new VisibilityValue();
        str = str.toLowerCase();
        if( str.equals( "visible" ) ) { //$NON-NLS-1$
            av.visibility = VISIBLE;
        } else if( str.equals( "hidden" ) ) { //$NON-NLS-1$
            av.visibility = HIDDEN;
        } else if( str.equals( "collapse" ) ) { //$NON-NLS-1$
            av.visibility = COLLAPSE;
        } else {
            // Any other keyword, "inherit" included, gives null instead of a value.
            return null;
        }
        // The stored string is the lower-cased form, so "HIDDEN" is kept as "hidden".
        av.setString( str );
        return av;
    }

    @Override
    public boolean equals( Object o ) {
        if( o == null || ( o instanceof VisibilityValue ) == false )
            return false;
        VisibilityValue av = (VisibilityValue)o;
        if( isImportant() != av.isImportant() )
            return false;
        return visibility == av.visibility;
    }

}
