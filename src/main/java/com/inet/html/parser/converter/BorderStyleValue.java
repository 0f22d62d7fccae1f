/*
 * Maps the ten border-style keywords to int constants. One shared instance per keyword is built
 * into MAP by the static block. A parse returns the shared instance, or a new copy with the same
 * style and name when the value is important. The shared parser is itself the "none" entry.
 */
package com.inet.html.parser.converter;

import java.util.Hashtable;

/**
 * The border style.
 * 
 */
public class BorderStyleValue extends SingleAttributeValue {

    /**
     * none
     */
    public static final int NONE = 0;

    /**
     * inset
     */
    public static final int INSET = 1;

    /**
     * groove
     */
    public static final int GROOVE = 2;

    /**
     * outset
     */
    public static final int OUTSET = 3;

    /**
     * ridge
     */
    public static final int RIDGE = 4;

    /**
     * dotted
     */
    public static final int DOTTED = 5;

    /**
     * dashed
     */
    public static final int DASHED = 6;

    /**
     * solid
     */
    public static final int SOLID = 7;

    /**
     * double
     */
    public static final int DOUBLE = 8;

    /**
     * hidden
     */
    public static final int HIDDEN = 9;

    private int style;

    /**
     * Keyed by the lowercase keyword exactly as registered; lookups are case-sensitive.
     */
    private final static Hashtable<String, BorderStyleValue> MAP = new Hashtable<String, BorderStyleValue>();

    static {
        factory( "none", NONE );
        factory( "hidden", HIDDEN );
        factory( "dotted", DOTTED );
        factory( "dashed", DASHED );
        factory( "solid", SOLID );
        factory( "double", DOUBLE );
        factory( "groove", GROOVE );
        factory( "ridge", RIDGE );
        factory( "inset", INSET );
        factory( "outset", OUTSET );
    }

    /**
     * Static initializers run in textual order, so this must stay below the static block or the
     * map would still be empty and PARSER null.
     */
    static final BorderStyleValue PARSER = MAP.get( "none" );

    /**
     * Creates a border style with the given name.
     * 
     * @param name the name of the style
     * @param style the style constant
     */
    public BorderStyleValue( String name, int style ) {
        super();
        this.style = style;
        setString( name );
    }

    /**
     * Used only by factory, which sets the style and name itself.
     */
    private BorderStyleValue() {

    }

    private static void factory( String name, int style ) {
        BorderStyleValue bs = new BorderStyleValue();
        bs.style = style;
        bs.setString( name );
        MAP.put( name, bs );
    }

    /**
     * @return the style
     */
    public int getStyle() {
        return style;
    }

    @Override
    protected AttributeValue parseCssValue( String value, boolean important ) {
        if( "inherit".equalsIgnoreCase( value ) ) {
            return INHERIT;
        }
        // The value is looked up as given, without trimming or lowercasing, so "Solid" yields null
        // even though "INHERIT" is accepted above.
        BorderStyleValue shared = MAP.get( value );
        // Unknown names return null; non-important ones get the shared map instance itself.
        if( shared == null || !important ) {
            return shared;
        }
        return new BorderStyleValue( value, shared.style );
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals( Object other ) {
        if( other == null || !( other instanceof BorderStyleValue ) ) {
            return false;
        }
        BorderStyleValue otherStyle = (BorderStyleValue)other;
        if( isImportant() != otherStyle.isImportant() ) {
            return false;
        }
        // The important flag and the style constant decide equality, not the name.
        return style == otherStyle.style;
    }
}
