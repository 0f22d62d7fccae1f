package com.inet.html.parser.converter;

import com.inet.html.css.CSS;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;

/**
 * CSS Background
 */
public class Background extends AttributeValue {

    /**
     * shared parser instance
     */
    static final Background PARSER = new Background();

    /**
     * Default public constructor
     */
    public Background() {
        super();
    }

    /**
     * Parses the background shorthand. This will set properties BACKGROUND_COLOR, BACKGROUND_IMAGE, BACKGROUND_REPEAT and
     * BACKGROUND_POSITION from the space separated parts of the value.
     * 
     * @param attrs the attribute set to modify
     */
    @Override
    protected void parseCssValue( MutableAttributeSet attrs, CSS.Attribute attr, String value, boolean important ) {
        String[] values = split( value );
        StringBuilder position = new StringBuilder();
        for( int i = 0; i < values.length; i++ ) {
            String value0 = values[i];
            // Every part is offered to each sub-parser in turn; a parser that does not recognise
            // the part is expected to leave the set unchanged, so the order of the parts does not
            // matter.
            BackgroundRepeat.PARSER.parseCssValue( attrs, CSS.Attribute.BACKGROUND_REPEAT, value0, important );
            UriValue.PARSER.parseCssValue( attrs, CSS.Attribute.BACKGROUND_IMAGE, value0, important );
            // parts starting with a digit are never a color
            char firstChar = value0.length() > 0 ? value0.charAt( 0 ) : ' ';
            // An empty part is treated as a space here, so it still reaches the color parser.
            if( firstChar < '0' || firstChar > '9' ) {
                ColorValue.PARSER.parseCssValue( attrs, CSS.Attribute.BACKGROUND_COLOR, value0, important );
            }
            // position parts are collected and parsed together so that both axes are kept
            SimpleAttributeSet posAttrs = new SimpleAttributeSet();
            BackgroundPosition.PARSER.parseCssValue( posAttrs, CSS.Attribute.BACKGROUND_POSITION, value0, important );
            if( posAttrs.getAttributeCount() > 0 ) {
                if( position.length() > 0 ) {
                    position.append( ' ' );
                }
                position.append( value0 );
            }
        }
        if( position.length() > 0 ) {
            BackgroundPosition.PARSER.parseCssValue( attrs, CSS.Attribute.BACKGROUND_POSITION, position.toString(), important );
        }
    }
}
