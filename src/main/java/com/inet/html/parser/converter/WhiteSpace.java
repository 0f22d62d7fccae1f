package com.inet.html.parser.converter;

import com.inet.html.InetHtmlDocument;

/**
 * Attribute value for the CSS white-space attribute.
 */
public class WhiteSpace extends HtmlAttribute {

    /**
     * Shared prototype; every parse returns a fresh WhiteSpace or the shared INHERIT value.
     */
    static final WhiteSpace PARSER = new WhiteSpace();

    public static final byte NORMAL = 0;
    public static final byte PRE = 1;
    public static final byte NOWRAP = 2;
    public static final byte AUTOWRAP = 3;

    private byte value;

    /**
     * Get the value as byte
     * @return the value as byte. Can be one of
     * {@link #NORMAL}, {@link #PRE}, {@link #NOWRAP}, {@link #AUTOWRAP}
     */
    public byte getValue() {
        return value;
    }

    @Override
    AttributeValue parseHtmlValue( InetHtmlDocument document, String str ) {
        return parseCssValue( str, false );
    }

    @Override
    protected AttributeValue parseCssValue( String str, boolean important ) {
        WhiteSpace av = new WhiteSpace();
        str = str == null ? null : str.toLowerCase();
        // Checked before the empty test so "inherit" maps to INHERIT and never to a WhiteSpace
        // instance.
        if( "inherit".equals( str ) ) { //$NON-NLS-1$
            return INHERIT;
        }
        // Null or empty text maps to AUTOWRAP; this is reachable because allowesEmptyValue returns
        // true.
        if( str == null || str.length() == 0 ) {
            av.value = AUTOWRAP;
        } else if( str.equals( "normal" ) ) { //$NON-NLS-1$
            av.value = NORMAL;
        } else if( str.equals( "pre" ) ) { //$NON-NLS-1$
            av.value = PRE;
        } else if( str.equals( "nowrap" ) ) { //$NON-NLS-1$
            av.value = NOWRAP;
        } else {
            // Unrecognised keywords give null, so AUTOWRAP can only come from an empty or null
            // value.
            return null;
        }
        av.setString( str );
        return av;
    }

    @Override
    public boolean equals( Object o ) {
        if( o == null || ( o instanceof WhiteSpace ) == false )
            return false;
        WhiteSpace av = (WhiteSpace)o;
        if( isImportant() != av.isImportant() )
            return false;
        return value == av.value;
    }

    @Override
    boolean allowesEmptyValue() {
        return true;
    }

    /**
     * @return true if multiple white spaces should be collapsed to one space
     */
    public boolean isCollapseSpaces() {
        // Only PRE keeps runs of spaces; NORMAL, NOWRAP and AUTOWRAP all collapse them.
        return value != PRE;
    }

}
