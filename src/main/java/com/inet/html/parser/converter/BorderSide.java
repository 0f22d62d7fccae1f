/*
 * Expands one side's border shorthand, such as "1px solid red" for the top border, into that
 * side's style, color and width attributes. The three old longhand values are removed first. Each
 * space-separated token is then offered to the style, color and width parsers in turn. The side
 * attribute passed in selects the longhand attributes through the three lookup methods.
 */
package com.inet.html.parser.converter;

import com.inet.html.css.CSS;

import javax.swing.text.MutableAttributeSet;

class BorderSide extends AttributeValue {

    static final BorderSide PARSER = new BorderSide();

    @Override
    protected void parseCssValue( MutableAttributeSet attrs, CSS.Attribute attr, String value, boolean important ) {
        // Clearing first keeps values from an earlier declaration from surviving when the new
        // shorthand leaves a part out.
        attrs.removeAttribute( getStyleAttr( attr ) );
        attrs.removeAttribute( getColorAttr( attr ) );
        attrs.removeAttribute( getWidthAttr( attr ) );

        // Every token is tried for all three properties, so their order within the value does not
        // matter.
        String[] cssValues = AttributeValue.split( value );
        for( int i = 0; i < cssValues.length; i++ ) {
            String cssValue = cssValues[i];
            BorderStyleValue.PARSER.parseCssValue( attrs, getStyleAttr( attr ), cssValue, important );
            ColorValue.PARSER.parseCssValue( attrs, getColorAttr( attr ), cssValue, important );
            BorderWidthValue.PARSER.parseCssValue( attrs, getWidthAttr( attr ), cssValue, important );
        }
    }

    /**
     * Only the four side attributes are accepted; anything else, including the plain border
     * attribute, throws IllegalArgumentException.
     */
    private CSS.Attribute getStyleAttr( CSS.Attribute attr ) {
        if( attr == CSS.Attribute.BORDER_TOP ) {
            return CSS.Attribute.BORDER_TOP_STYLE;
        }
        if( attr == CSS.Attribute.BORDER_RIGHT ) {
            return CSS.Attribute.BORDER_RIGHT_STYLE;
        }
        if( attr == CSS.Attribute.BORDER_BOTTOM ) {
            return CSS.Attribute.BORDER_BOTTOM_STYLE;
        }
        if( attr == CSS.Attribute.BORDER_LEFT ) {
            return CSS.Attribute.BORDER_LEFT_STYLE;
        }
        throw new IllegalArgumentException( String.valueOf( attr ) );
    }

    /**
     * Same side mapping as for style, giving the color longhand.
     */
    private CSS.Attribute getColorAttr( CSS.Attribute attr ) {
        if( attr == CSS.Attribute.BORDER_TOP ) {
            return CSS.Attribute.BORDER_TOP_COLOR;
        }
        if( attr == CSS.Attribute.BORDER_RIGHT ) {
            return CSS.Attribute.BORDER_RIGHT_COLOR;
        }
        if( attr == CSS.Attribute.BORDER_BOTTOM ) {
            return CSS.Attribute.BORDER_BOTTOM_COLOR;
        }
        if( attr == CSS.Attribute.BORDER_LEFT ) {
            return CSS.Attribute.BORDER_LEFT_COLOR;
        }
        throw new IllegalArgumentException( String.valueOf( attr ) );
    }

    /**
     * Same side mapping, giving the width longhand.
     */
    private CSS.Attribute getWidthAttr( CSS.Attribute attr ) {
        if( attr == CSS.Attribute.BORDER_TOP ) {
            return CSS.Attribute.BORDER_TOP_WIDTH;
        }
        if( attr == CSS.Attribute.BORDER_RIGHT ) {
            return CSS.Attribute.BORDER_RIGHT_WIDTH;
        }
        if( attr == CSS.Attribute.BORDER_BOTTOM ) {
            return CSS.Attribute.BORDER_BOTTOM_WIDTH;
        }
        if( attr == CSS.Attribute.BORDER_LEFT ) {
            return CSS.Attribute.BORDER_LEFT_WIDTH;
        }
        throw new IllegalArgumentException( String.valueOf( attr ) );
    }

}
