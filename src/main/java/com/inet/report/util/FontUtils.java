package com.inet.report.util;

import java.awt.Font;
import java.awt.font.TextAttribute;
import java.util.Hashtable;

/**
 * Utils for Font conversion.
 *
 *
 */
public class FontUtils {
    /**
     * Try to map font names to one of the generic family names
     * if it is something similar, map it to that font.
     * e.g. MS Sans Serif -> SANSSERIF
     * 
     * @param fontFamily The font family
     * @return SERIF, SANSSERIF or MONOSPACED
     */
    public static String mapToLogicalFamily( String fontFamily ) {
        // fontFamily must not be null.
        String lower = fontFamily.toLowerCase();
        // Order matters: "sans serif" contains "serif", so this test must come first; "Microsoft
        // Sans Serif" maps to SANSSERIF.
        if( lower.indexOf( "sansserif" ) != -1 || lower.indexOf( "sans serif" ) != -1) {
            return "SANSSERIF";
        } else if( lower.indexOf( "serif" ) != -1 ) {
            return "SERIF";
        } else if( lower.indexOf( "monospaced" ) != -1 ) {
            return "MONOSPACED";
        } else if( lower.indexOf( "browallia" ) != -1 ) {
            return "SANSSERIF";
        } else if( lower.indexOf( "cordia" ) != -1 ) {
            return "MONOSPACED";
        } else if( lower.indexOf( "angsana" ) != -1 ) {
            return "SERIF";
        } else if( lower.indexOf( "gulim" ) != -1 ) {
            return "SANSSERIF";
        } else if( lower.indexOf( "batang" ) != -1 ) {
            return "SERIF";
        } else if( lower.indexOf( "gothic" ) != -1 ) {
            return "SANSSERIF";
        } else if( lower.indexOf( "mincho" ) != -1 ) {
            return "SERIF";
        } else if( lower.equals( "david" ) ) {
            return "SERIF";
        } else if( lower.indexOf( "simsun" ) != -1 ) {
            return "SERIF";
        } else if( lower.indexOf( "mingliu" ) != -1 ) {
            return "SERIF";
        } else if( lower.indexOf( "arial" ) != -1 ) {
            return "SANSSERIF";
        } else if( lower.indexOf( "times" ) != -1 ) {
            return "SERIF";
        } else if( lower.indexOf( "courier" ) != -1 ) {
            return "MONOSPACED";
        } else if( lower.equals( "helvetica" ) ) {
            return "SANSSERIF";
        } else if( lower.equals( "verdana" ) ) {
            return "SANSSERIF";
        } else if( lower.equals( "dialog" ) ) {
            return "SANSSERIF";
        }
        // Unknown families get SANSSERIF, the same as explicit sans matches.
        return "SANSSERIF";
    }
    /**
     * Creates a font for AWT. Font styles other than BOLD and ITALIC are ignored.
     * 
     * @param family font family
     * @param flags bold, italic or bolditalic
     * @param fontwidth font size in CC twips.
     * @return the new font.
     */
    public static final Font createFont( String family, int flags, int fontwidth ) {
        // Keeps only Font.BOLD (1) and Font.ITALIC (2); higher bits are dropped.
        flags &= 3;
        Hashtable<TextAttribute, Object> userAttributes = new Hashtable<TextAttribute, Object>();

        // Divides by 15.0, so fractions survive: 150 gives size 10.0, 160 gives about 10.67.
        userAttributes.put( TextAttribute.SIZE, new Float( fontwidth / 15.0 ) );
        userAttributes.put( TextAttribute.FAMILY, family );
        if( ( flags & Font.BOLD ) > 0 ) {
            userAttributes.put( TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD );
        }
        if( ( flags & Font.ITALIC ) > 0 ) {
            // Italic is requested as oblique posture.
            userAttributes.put( TextAttribute.POSTURE, TextAttribute.POSTURE_OBLIQUE );
        }
        return new Font( userAttributes );
    }
}
