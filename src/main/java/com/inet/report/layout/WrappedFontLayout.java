/*
 * Font layout that forwards ascent, descent, leading and the character-to-layout map to an
 * unwrapped base layout and overrides width measuring by mode. In modes 1 and 2 widths come from
 * the fixed cell size; in any other mode a string width is the sum of the base layout's character
 * widths.
 */
package com.inet.report.layout;

import com.inet.font.layout.FontLayout;
import com.inet.font.layout.TTFontLayout;

import java.util.HashMap;

/**
 * FontLayout wrapper; in the modes 1 and 2 every character has the width of ascent plus descent.
 */
public class WrappedFontLayout extends FontLayout {

    private final FontLayout baseLayout;

    private boolean isTrueType;

    private int mode;

    public WrappedFontLayout( FontLayout layout, int mode ) {
        // The super constructor gets the name, style and size of the given layout, while all
        // metrics come from its unwrapped base.
        super( layout.getName(), layout.getStyle(), layout.getSizeTwips() );
        baseLayout = layout.unwrap();

        // special case for truetype layouts where we must pre-calculate
        if( baseLayout instanceof TTFontLayout ) {
            isTrueType = true;
        }
        this.mode = mode;
    }

    @Override
    public int charWidth( int c ) {
        if( mode == 2 || mode == 1 ) {
            if( isTrueType ) {
                baseLayout.charWidth( c );
            }
            return baseLayout.getAscent() + baseLayout.getDescent();
        }
        return baseLayout.charWidth( c );
    }

    @Override
    public int stringWidth( String s ) {
        if( mode == 2 || mode == 1 ) {
            // For example, ascent 10 and descent 3 give "abc" a width of 3 × 13 = 39.
            return s.length() * (baseLayout.getAscent() + baseLayout.getDescent() );
        }
        int stringWidth = 0;
        for( int i = 0; i < s.length(); i++ ) {
            char c = s.charAt( i );
            stringWidth += baseLayout.charWidth( c );
        }
        return stringWidth;
    }

    @Override
    public int getAscent() {
        return baseLayout.getAscent();
    }

    @Override
    public int getDescent() {
        return baseLayout.getDescent();
    }

    @Override
    public int getLeading() {
        return baseLayout.getLeading();
    }

    /**
     * For TrueType bases the characters are first registered with the base layout, then the width
     * is measured by stringWidth under the current mode.
     */
    @Override
    public int stringWidthSpecial( String s ) {
        if( isTrueType ) {
            ((TTFontLayout)baseLayout).registerCharactersAndCalculateWidth( s, false );
        }
        return stringWidth( s );
    }

    public FontLayout getBaseLayout() {
        return baseLayout;
    }

    @Override
    public HashMap<Character, FontLayout> getCharToFontLayoutMap() {
        return baseLayout.getCharToFontLayoutMap();
    }
}
