package com.inet.report.layout;

import java.util.HashMap;

/**
 * This is a wrapper around ReportFont for rotated text. For the rotated
 * orientations every character gets the height of the font as width.
 */
public class RotatedFontMetrics extends ReportFont {

    private final ReportFont baseFont;
    private boolean baseIsEncoded;
    private int orientation;

    /**
     * Creates a font object for a wrapping elemnet.
     * @param baseFont the base font
     * @param orientation element orientation
     */
    public RotatedFontMetrics( ReportFont baseFont, int orientation ) {
        super( baseFont.getName(), baseFont.getStyle(), baseFont.getSize() );
        this.baseFont = baseFont;
        if( baseFont instanceof EncodedFont ) {
            baseIsEncoded = true;
        }
        this.orientation = orientation;
    }

    @Override
    public int charWidth( char ch ) {
        // Orientations 1 and 2 measure every character as the font height, for example ascent 10
        // plus descent 3 gives 13.
        if( orientation == 2 || orientation == 1) {
            if(baseIsEncoded) {
                // Only encoded base fonts get this call, and its return value is ignored; the
                // width is still the font height.
                baseFont.charWidth( ch );
            }
            // rotated orientation, so every character gets the height of the font
            return baseFont.getAscent()+baseFont.getDescent();
        } else {
            // others elements requests the original size
            return baseFont.charWidth( ch );
        }
    }

    @Override
    public int stringWidth( String str ) {
        if( orientation == 2 || orientation == 1 ) {
            // Every character counts as the font height: with ascent 10 and descent 3, "abc" is 3
            // * 13 = 39.
            return str.length() * (baseFont.getAscent() + baseFont.getDescent());
        }
        // Other orientations add up the base font's width for each character.
        int width=0;
        for( int i = 0; i < str.length(); i++ ) {
            char ch = str.charAt( i );
            width += baseFont.charWidth( ch );
        }
        return width;
    }

    @Override
    public int getAscent() {
        return baseFont.getAscent();
    }

    @Override
    public int getDescent() {
        return baseFont.getDescent();
    }

    @Override
    public int getLeading() {
        return baseFont.getLeading();
    }

    @Override
    public int measureString( String str ) {
        // The encoded base measures with doTraverse false and that result is ignored; the width
        // comes from stringWidth, so the orientation rule still applies.
        if( baseIsEncoded ) {
            ((EncodedFont)baseFont).measureString(str, false);
        }
        return stringWidth( str );
    }

    /**
     * Provide original font for the rotate implementation.
     * @return wrapped font metric
     */
    public ReportFont getBaseFont() {
        return baseFont;
    }

    @Override
    public HashMap<Character, ReportFont> getGlyphMap() {
        return baseFont.getGlyphMap();
    }
}
