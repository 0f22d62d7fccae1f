/*
 * Parses a CSS z-index into a new instance. "auto" in any case sets the auto flag, "inherit"
 * returns the shared INHERIT value, and any text Integer.parseInt accepts becomes the integer.
 * Anything else gives null. Each new value keeps the given string and the importance flag.
 */
package com.inet.html.parser.converter;

public class ZIndexValue extends SingleAttributeValue {

    static final ZIndexValue PARSER = new ZIndexValue();

    private boolean isAuto = false;
    private int intValue = 0;

    @Override
    protected AttributeValue parseCssValue( String str, boolean important ) {

        if( "auto".equalsIgnoreCase( str ) ) {
            ZIndexValue value = new ZIndexValue();
            value.isAuto = true;
            value.setString( str );
            value.setImportant( important );
            return value;
        }

        try {
            if( "inherit".equalsIgnoreCase( str ) ) {
                return INHERIT;
            }
            // A sign is accepted, so "-3" gives -3; "1.5" or "" throws and ends in null.
            int i = Integer.parseInt( str );
            ZIndexValue value = new ZIndexValue();
            value.intValue = i;
            value.setString( str );
            value.setImportant( important );
            return value;
        } catch( NumberFormatException e ) {
            // not a valid z-index
        }
        return null;
    }

    public boolean isAuto() {
        return isAuto;
    }

    public int getInt() {
        return intValue;
    }

    @Override
    public boolean equals( Object obj ) {
        if( obj instanceof ZIndexValue == false ) {
            return false;
        }
        ZIndexValue o = (ZIndexValue)obj;
        // An auto value keeps intValue at 0, so two auto values differ only by importance.
        if( o.getInt() != getInt() )
            return false;
        if( o.isAuto() != isAuto() )
            return false;
        if( o.isImportant() != isImportant() )
            return false;
        return true;
    }
}
