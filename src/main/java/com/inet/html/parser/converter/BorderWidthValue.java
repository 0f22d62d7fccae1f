/*
 * Parses border widths: thin, medium and thick become fixed lengths of 1, 3 and 5, and any other
 * value goes to the length parser.
 */
package com.inet.html.parser.converter;

/**
 * BorderWidth value
 */
public class BorderWidthValue extends SingleAttributeValue {

    static final BorderWidthValue PARSER = new BorderWidthValue();

    /**
     * Default public constructor.
     */
    public BorderWidthValue() {
        super();
    }

    @Override
    protected AttributeValue parseCssValue( String value, boolean important ) {
        if( "inherit".equalsIgnoreCase( value ) ) {
            return INHERIT;
        }
        // Keywords match case-insensitively and keep their original spelling as the string.
        if( value.equalsIgnoreCase( "thin" ) ) {
            return new LengthUnit( value, 1, 0 );
        } else if( value.equalsIgnoreCase( "medium" ) ) {
            return new LengthUnit( value, 3, 0 );
        } else if( value.equalsIgnoreCase( "thick" ) ) {
            return new LengthUnit( value, 5, 0 );
        }
        return LengthUnit.PARSER.parseCssValue( value, important );
    }

}
