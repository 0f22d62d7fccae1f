/*
 * Expands the list-style shorthand into its position, type and image longhands.
 */
package com.inet.html.parser.converter;

import com.inet.html.css.CSS;

import javax.swing.text.MutableAttributeSet;

/**
 * Parse a style for LI-Elements.
 * 
 *
 */
class ListStyle extends AttributeValue {
    static final ListStyle PARSER = new ListStyle();

    @Override
    protected void parseCssValue( MutableAttributeSet att, CSS.Attribute attr, String text, boolean important ) {
        // The three longhands are cleared first, so one the shorthand does not mention keeps no
        // earlier value.
        att.removeAttribute( CSS.Attribute.LIST_STYLE_IMAGE );
        att.removeAttribute( CSS.Attribute.LIST_STYLE_POSITION );
        att.removeAttribute( CSS.Attribute.LIST_STYLE_TYPE );
        String[] styles = text.trim().split( "[\\\u00c5\u00a7\\s]+" );
        for( String s : styles ) {
            // Each token is offered to all three parsers, so the shorthand's parts may come in any
            // order.
            ListPositionValue.PARSER.parseCssValue( att, CSS.Attribute.LIST_STYLE_POSITION, s, important );
            ListStyleType.PARSER.parseCssValue( att, CSS.Attribute.LIST_STYLE_TYPE, s, important );
            UriValue.PARSER.parseCssValue( att, CSS.Attribute.LIST_STYLE_IMAGE, s, important );
        }
    }
}
