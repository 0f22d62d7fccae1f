package com.inet.html.parser.converter;

import com.inet.html.css.CSS;

import javax.swing.text.MutableAttributeSet;

/**
 * Handler of the border shorthand. It passes the whole value to {@link BorderSide} for the top, right, bottom and left
 * border, which set their values to the {@link MutableAttributeSet}.
 */
class Border extends AttributeValue {

    @Override
    protected void parseCssValue( MutableAttributeSet attrs, CSS.Attribute attr, String value, boolean important ) {
        // The full value goes to each of the four sides, so "1px solid red" sets the same width,
        // style and color on all of them.
        BorderSide.PARSER.parseCssValue( attrs, CSS.Attribute.BORDER_TOP, value, important );
        BorderSide.PARSER.parseCssValue( attrs, CSS.Attribute.BORDER_RIGHT, value, important );
        BorderSide.PARSER.parseCssValue( attrs, CSS.Attribute.BORDER_BOTTOM, value, important );
        BorderSide.PARSER.parseCssValue( attrs, CSS.Attribute.BORDER_LEFT, value, important );
    }

}
