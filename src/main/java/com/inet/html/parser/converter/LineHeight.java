package com.inet.html.parser.converter;

/**
 * This class handle the CSS for the line height.
 * 
 *
 */
public class LineHeight extends LengthUnit {
    final static LineHeight PARSER = new LineHeight();

    @Override
    protected AttributeValue parseCssValue( String text, boolean important ) {
        // Lower-case first, so "NORMAL" matches the keyword check below.
        text = text.toLowerCase().trim();
        if( "inherit".equalsIgnoreCase( text ) ) {
            return AttributeValue.INHERIT;
        }
        try {
            // A bare number multiplies the font size, so it is turned into a percentage: "1.5"
            // becomes "150%", truncated to a whole percent.
            float value = Float.parseFloat( text ) * 100;
            text = Integer.toString( (int)value ) + "%";
        } catch( NumberFormatException e ) {
            // not a number we continue
        }
        if( text.equals( "normal" ) ) {
            // calculate 110% of the font size
            text = "1.1em";
        }
        return super.parseCssValue( text, important );
    }

}
