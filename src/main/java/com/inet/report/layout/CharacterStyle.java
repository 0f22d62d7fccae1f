/*
 * Character formatting node in a parent chain: each getter returns this style's own value when it
 * is set and otherwise asks the parent, so a style stores only what differs from its ancestors. A
 * style with no parent is the root and sets every property, which ends the lookups. findStyleById
 * removes one style from the chain by id and returns the new head.
 */
package com.inet.report.layout;

/**
 * Character properties for a styled text segment
 */
final class CharacterStyle {

    private CharacterStyle parent;
    private final short id;
    /**
     * Unset markers: a null font name, color -1, font size 0 and the bytes at 0 mean inherit from
     * the parent; for the boolean bytes 1 means false and 2 means true.
     */
    private String fontName;
    private int color = -1;
    private short fontSize;
    private byte bold;
    private byte italic;
    private byte underline;
    private byte strikeout;
    private byte allCaps;
    private byte charSpacing;

    CharacterStyle( CharacterStyle parent, short id ) {
        this.parent = parent;
        this.id = id;
        if( parent == null ) {
            fontName = "SansSerif";
            color = 0;
            fontSize = 240;
            bold = 1;
            italic = 1;
            underline = 1;
            strikeout = 1;
            allCaps = 1;
            charSpacing = 1;
        }
    }

    final String getFontName() {
        if( fontName != null ) {
            return fontName;
        }
        return parent.getFontName();
    }

    final int getFontSize() {
        if( fontSize > 0 ) {
            return fontSize;
        }
        return parent.getFontSize();
    }

    final int getColor() {
        if( color >= 0 ) {
            return color;
        }
        return parent.getColor();
    }

    final boolean isBold() {
        if( bold > 0 ) {
            return bold == 2;
        }
        return parent.isBold();
    }

    final boolean isItalic() {
        if( italic > 0 ) {
            return italic == 2;
        }
        return parent.isItalic();
    }

    /**
     * Adds bit values, so bold and underline give 1 + 4 = 5.
     */
    final int getStyleFlags() {
        return (isBold() ? 1 : 0) + (isItalic() ? 2 : 0) + (isUnderline() ? 4 : 0) + (isStrikeout() ? 8 : 0);
    }

    boolean isUnderline() {
        if( underline > 0 ) {
            return underline == 2;
        }
        return parent.isUnderline();
    }

    boolean isStrikeout() {
        if( strikeout > 0 ) {
            return strikeout == 2;
        }
        return parent.isStrikeout();
    }

    final boolean isAllCaps() {
        if( allCaps > 0 ) {
            return allCaps == 2;
        }
        return parent.isAllCaps();
    }

    final int getCharSpacing() {
        if( charSpacing > 0 ) {
            return charSpacing;
        }
        return parent.getCharSpacing();
    }

    void setFontName( String value ) {
        fontName = value;
    }

    void setColor( int value ) {
        color = value;
    }

    /**
     * Truncates to short; a stored value of 0 or less makes getFontSize fall back to the parent
     * again.
     */
    void setFontSize( int value ) {
        fontSize = (short)value;
    }

    void setBold( boolean value ) {
        if( value ) {
            bold = 2;
        } else {
            bold = 1;
        }
    }

    void setItalic( boolean value ) {
        if( value ) {
            italic = 2;
        } else {
            italic = 1;
        }
    }

    void setUnderline( boolean value ) {
        if( value ) {
            underline = 2;
        } else {
            underline = 1;
        }
    }

    void setStrikeout( boolean value ) {
        if( value ) {
            strikeout = 2;
        } else {
            strikeout = 1;
        }
    }

    void setAllCaps( boolean allCaps ) {
        if( allCaps ) {
            this.allCaps = 2;
        } else {
            this.allCaps = 1;
        }
    }

    /**
     * Truncates to byte; a stored value of 0 or less makes getCharSpacing use the parent.
     */
    void setCharSpacing( int charSpacing ) {
        this.charSpacing = (byte)charSpacing;
    }

    /**
     * Unlinks the first style with the given id, searching from this one upward: with chain C to B
     * to A and B's id, C's parent becomes A and C is returned; if this style matches, its parent
     * is the new head.
     */
    CharacterStyle findStyleById( short styleId ) {
        if( styleId == id ) {
            // drop this style and continue with its parent
            return parent;
        }
        if( parent != null ) {
            // drop the matching style further up the chain
            parent = parent.findStyleById( styleId );
        }
        return this;
    }
}
