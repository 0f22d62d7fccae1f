/*
 * Wraps a base font so that every character width snaps to either one space width or two, while
 * keeping the base font's name, style, size, ascent, descent and leading. The constructor measures
 * the space once and derives tolerance bands from it. charWidth maps each character through those
 * bands, falls back to fixed code-point ranges when the measured width fits neither band, and
 * caches the result per character.
 */
package com.inet.report.layout;

import com.inet.font.layout.LayoutFont;
import com.inet.lib.list.CharIntMapCE;

/**
 * A font that normalizes character widths to either the width of a space or
 * the double of it.
 */
public final class NormalizedWidthFont extends LayoutFont {

    private final int  spaceWidth;      // exact

    private final int  wideWidth;       // exact
    private final int  spaceMin,
            spaceMax,
            wideMin,
            wideMax;

    private final LayoutFont baseFont;

    /**
     * Holds the normalized width per character; a lookup of -1 means the character has not been
     * measured yet, which makes charWidth compute it.
     */
    private final CharIntMapCE widthCache = new CharIntMapCE(63, -1);

    /**
     * Create a new font based on the metrics of a base font.
     * 
     * @param baseFont the font to mimic in size and metrics.
     */
    public NormalizedWidthFont(LayoutFont baseFont) {
        super(baseFont.getName(), baseFont.getStyle(), baseFont.getSize());
        this.baseFont = baseFont;
        spaceWidth = baseCharWidth(' ');
        // Each band spans 10% either side of the exact width, rounded; for example, a space width
        // of 100 gives 90 to 110 for single and 180 to 220 for double.
        spaceMin = Math.round(0.90f * spaceWidth);
        spaceMax = Math.round(1.10f * spaceWidth);
        wideWidth = spaceWidth * 2;
        wideMin = Math.round(0.90f * wideWidth);
        wideMax = Math.round(1.10f * wideWidth);
    }

    private int baseCharWidth(char c) {
        return baseFont.charWidth(c);
    }

    @Override
    public final int charWidth( char c ) {
        int width = widthCache.get( c );

        if( width == -1 ) {
            width = baseCharWidth( c );

            // With a space width of 100, a measured width of 105 snaps to 100 and 190 snaps to
            // 200. A width such as 150 fits neither band, so the code point alone decides,
            // alternating between single and double width across the ranges below.
            if( width == spaceWidth || width == wideWidth ) {
                // already correct
            } else if( inRange( width, spaceMin, spaceMax ) ) {
                width = spaceWidth;
            } else if( inRange( width, wideMin, wideMax ) ) {
                width = wideWidth;
            } else if( c < 0x1100 ) {
                width = spaceWidth;
            } else if( c <= 0x11f9 ) {
                width = wideWidth;
            } else if( c < 0x266f ) {
                width = spaceWidth;
            } else if( c <= 0xff60 ) {
                width = wideWidth;
            } else if( c <= 0xffdf ) {
                width = spaceWidth;
            } else if( c <= 0xffe7 ) {
                width = wideWidth;
            } else if( c <= 0xffee ) {
                width = spaceWidth;
            } else {
                width = wideWidth;
            }
        }
        widthCache.put( c, width );
        return width;
    }
    
    private final boolean inRange( int value, int min, int max ) {
        return value >= min && value <= max;
    }
    
    @Override
    public final int getAscent() {
        return baseFont.getAscent();
    }

    @Override
    public final int getDescent() {
        return baseFont.getDescent();
    }

    @Override
    public final int getLeading() {
        return baseFont.getLeading();
    }

    @Override
    public int complexStringWidth( String str ) {
        return 0;
    }

};
