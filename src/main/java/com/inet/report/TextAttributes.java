/*
 * Copies the attributes at the current position of an AttributedCharacterIterator into plain
 * fields. It keeps background paint, font family, font, underline, superscript and size, and logs
 * a warning for each other key.
 */
package com.inet.report;

import java.awt.Font;
import java.awt.Paint;
import java.awt.font.TextAttribute;
import java.text.AttributedCharacterIterator;
import java.util.Iterator;
import java.util.Map;

/**
 * This class is a collection of attributes of a {@link AttributedCharacterIterator}.
 * The supported attributes are:  {@link TextAttribute#FAMILY},
 * {@link TextAttribute#FONT}, {@link TextAttribute#BACKGROUND}, {@link TextAttribute#SIZE},
 * {@link TextAttribute#UNDERLINE} and {@link TextAttribute#SUPERSCRIPT}.
 */
public class TextAttributes {
    boolean underline = false; // U
    boolean bold = false; // bold
    boolean strikeOut = false; // S
    boolean superscriptSub = false; // sub
    boolean superscriptSuper = false; // super
    String fontFamily = null; // font-family
    /**
     * -1 marks a size that was not given; an Integer SIZE fills only fontSizeInt and a Float fills
     * only fontSizeFloat.
     */
    int fontSizeInt = -1; // font-size int
    float fontSizeFloat = -1; // font-size float
    int fontStyle = -1; // bold and italic
    Paint bgpaint = null;
    Font font = null;

    TextAttributes( AttributedCharacterIterator aci ) {

        // getAttributes returns the attributes of the character at the iterator's current index,
        // so the caller must position the iterator first.
        Map<AttributedCharacterIterator.Attribute, Object> mapTextAttributes = aci.getAttributes();

        Iterator<AttributedCharacterIterator.Attribute> iKeySet = mapTextAttributes.keySet().iterator();
        while( iKeySet.hasNext() ) {
            TextAttribute key = (TextAttribute)iKeySet.next();
            Object value = mapTextAttributes.get( key );

            if( key.equals( java.awt.font.TextAttribute.BACKGROUND ) ) {
                if( value instanceof Paint ) {
                    bgpaint = (Paint)value;
                }
            } else if( key.equals( java.awt.font.TextAttribute.FAMILY ) ) {
                if( value instanceof String ) {
                    fontFamily = (String)value;
                }
            } else if( key.equals( java.awt.font.TextAttribute.FONT ) ) {
                if( value instanceof Font ) {
                    font = (Font)value;
                }
            } else if( key.equals( java.awt.font.TextAttribute.UNDERLINE ) ) {
                // Compared by identity with the library constant, so any other underline value
                // leaves underline false.
                if( value == java.awt.font.TextAttribute.UNDERLINE_ON ) {
                    underline = true;
                }
            } else if( key.equals( java.awt.font.TextAttribute.SUPERSCRIPT ) ) {
                if( value == java.awt.font.TextAttribute.SUPERSCRIPT_SUB ) {
                    superscriptSub = true;
                } else if( value == java.awt.font.TextAttribute.SUPERSCRIPT_SUPER ) {
                    superscriptSuper = true;
                }
            } else if( key.equals( java.awt.font.TextAttribute.SIZE ) ) {
                // A size that is neither Integer nor Float ends the constructor at once, so keys
                // not yet visited stay unread.
                if( value instanceof Integer ) {
                    fontSizeInt = (Integer)value;
                } else if( value instanceof Float ) {
                    fontSizeFloat = (Float)value;
                } else {
                    // Should not happen
                    return;
                }
            } else {
                BaseUtils.warning( " Property " + key + " is not set: only FONT/SIZE/UNDERLINE/SUPERSCRIPT supported" );
            }
        }

    }

}
