/*
 * Splits a CSS font shorthand on spaces and hands each piece to the style, weight, variant, size,
 * line-height and family parsers, which write the longhand attributes straight into the given set.
 * Tokens are read left to right. The first token that is a size, alone or as size/line-height,
 * ends the scan, and everything after it becomes the family.
 */
package com.inet.html.parser.converter;

import com.inet.html.css.CSS;

import javax.swing.text.MutableAttributeSet;

/**
 * This class in internal used to handle the font properties.
 * 
 *
 */
public class FontValue extends AttributeValue {
    final static FontStyle FONT_STYLE = new FontStyle();
    final static FontWeight FONT_WEIGHT = new FontWeight();
    final static FontVariant FONT_VARIANT = new FontVariant();
    final static FontSize FONT_SIZE = new FontSize();
    final static LineHeight LINE_HEIGHT = new LineHeight();
    final static FontFamily FONT_FAMILY = new FontFamily();

    @Override
    protected void parseCssValue( MutableAttributeSet att, CSS.Attribute attr, String text, boolean important ) {
        int offset = 0;
        // Only text before a space is examined as a token, so a value without any space sets
        // nothing.
        int index = text.indexOf( ' ' );
        while( index >= 0 ) {
            String token = text.substring( offset, index ).trim();
            // 'normal' may stand for style, weight or variant, so it is skipped and sets none of
            // them.
            if( token.equalsIgnoreCase( "normal" ) ) {
                offset = index + 1;
                index = text.indexOf( ' ', offset );
                continue;
            }
            int nextSpace = token.indexOf( '/' );
            if( nextSpace >= 0 ) {
                FONT_SIZE.parseCssValue( att, CSS.Attribute.FONT_SIZE, token.substring( 0, nextSpace ), important );
                LINE_HEIGHT.parseCssValue( att, CSS.Attribute.LINE_HEIGHT, token.substring( nextSpace + 1 ), important );
                token = text.substring( index + 1 ).trim();
                FONT_FAMILY.parseCssValue( att, CSS.Attribute.FONT_FAMILY, token, important );
                break;
            }
            // Each of these parsers adds an attribute only if it recognises the token. For 'italic
            // bold 12pt Arial', 'italic' sets only the style and 'bold' only the weight. '12pt'
            // then parses as a size, and 'Arial' becomes the family.
            FONT_STYLE.parseCssValue( att, CSS.Attribute.FONT_STYLE, token, important );
            FONT_WEIGHT.parseCssValue( att, CSS.Attribute.FONT_WEIGHT, token, important );
            FONT_VARIANT.parseCssValue( att, CSS.Attribute.FONT_VARIANT, token, important );
            AttributeValue value = FONT_SIZE.parseCssValue( token, important );
            if( value != null ) {
                att.addAttribute( CSS.Attribute.FONT_SIZE, value );
                token = text.substring( index + 1 ).trim();
                FONT_FAMILY.parseCssValue( att, CSS.Attribute.FONT_FAMILY, token, important );
                break;
            }
            offset = index + 1;
            index = text.indexOf( ' ', offset );
        }
    }
}
