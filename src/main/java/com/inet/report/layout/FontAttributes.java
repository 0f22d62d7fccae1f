package com.inet.report.layout;

/**
 * Class to store text properties.<p>
 * Properties that are not set on an instance are inherited from its parent. The instance without parent holds the defaults.
 */
final class FontAttributes {
    
    private FontAttributes parent;
    private final short id;
    private String fontName;
    /**
     * -1 means unset so that 0, black, is a valid set value.
     */
    private int color = -1;
    private short size;
    private byte bold;
    /**
     * Tri-state flags: 0 inherits from the parent, 1 means false, 2 means true; the root sets
     * every flag to 1.
     */
    private byte italic;
    private byte underline;
    private byte strikeout;
    private byte kerning;
    private byte letterSpacing;

    /**
     * CONSTRUCTOR
     */
    FontAttributes( FontAttributes parent, short id ) {
        this.parent = parent;
        this.id = id;
        // Only the root gets defaults, so every chain of getters ends there; a non-root with a
        // null parent throws NullPointerException on any unset property.
        if( parent == null ) {
            fontName = "SansSerif";
            color = 0;
            size = 240;
            bold = 1;
            italic = 1;
            underline = 1;
            strikeout = 1;
            kerning = 1;
            letterSpacing = 1;
        }
    }

    /**
     * Contains the name of the font to be used.
     * 
     * @return the font name of this instance or else of the nearest ancestor that has one.
     */
    final String getFontName() {
        if( fontName != null ) {
            return fontName;
        }
        return parent.getFontName();
    }

    /**
     * Holds the size to be used for the font.
     * 
     * @return the font size of this instance or else of the nearest ancestor that has one.
     */
    final int getFontSize() {
        // A size of 0 or less inherits; sizes above 32767 wrap on the short cast and may then be
        // inherited instead.
        if( size > 0 ) {
            return size;
        }
        return parent.getFontSize();
    }

    /**
     * Contains the color this text has to have.
     * 
     * @return the color of this instance or else of the nearest ancestor that has one.
     */
    final int getColor() {
        if( color >= 0 ) {
            return color;
        }
        return parent.getColor();
    }

    /**
     * Indicates whether the text is bold.
     * 
     * @return true if the text described by this font must be rendered bold, false otherwise. If none of the ancestors has explicitly
     *         set the bold setting, false will be returned.
     */
    final boolean isBold() {
        if( bold > 0 ) {
            return bold == 2;
        }
        return parent.isBold();
    }

    /**
     * Indicates whether the text is italic.
     * 
     * @return true if the text described by this font must be rendered italic, false otherwise. If none of the ancestors has
     *         explicitly set the italic setting, false will be returned.
     */
    final boolean isItalic() {
        if( italic > 0 ) {
            return italic == 2;
        }
        return parent.isItalic();
    }

    /**
     * Calculates the style flags.
     * 
     * @return the style flags (bit mask) describing this font: 1 bold, 2 italic, 4 underline, 8 strikeout.
     *         As some of the style properties may be inherited from {@code FontAttributes} parents, the style is resolved
     *         individually for each property.
     */
    final int getStyleFlags() {
        return (isBold() ? 1 : 0) + (isItalic() ? 2 : 0) + (isUnderline() ? 4 : 0)
            + (isStrikeout() ? 8 : 0);
    }

    /**
     * Indicates whether the text is underlined.
     * 
     * @return true if the text described by this font must be rendered underlined, false otherwise. The setting is inherited
     *         from the ancestors if not set.
     */
    boolean isUnderline() {
        if( underline > 0 ) {
            return underline == 2;
        }
        return parent.isUnderline();
    }

    /**
     * Indicates whether the text is striked out.
     * 
     * @return Returns true if the text described by this font descriptor must be stricken out, false otherwise. The setting is
     *         inherited from the ancestors if not set.
     */
    boolean isStrikeout() {
        if( strikeout > 0 ) {
            return strikeout == 2;
        }
        return parent.isStrikeout();
    }

    /**
     * Indicates whether the kerning is enabled.
     * 
     * @return true if the text described by this font must be kerned, false otherwise. If none of the ancestors has explicitly
     *         set the kerning setting, false will be returned.
     */
    final boolean isKerning() {
        if( kerning > 0 ) {
            return kerning == 2;
        }
        return parent.isKerning();
    }

    /**
     * Contains the space between characters.
     * 
     * @return the letter spacing of this instance if positive, else of the nearest ancestor that has a positive one.
     */
    final int getLetterSpacing() {
        // The root default of 1 means inheritance never goes past it; values above 127 wrap
        // negative on the byte cast and then inherit.
        if( letterSpacing > 0 ) {
            return letterSpacing;
        }
        return parent.getLetterSpacing();
    }

    /**
     * Method used to set the font name,
     * 
     * @param fontName name of the font
     */
    void setFontName( String fontName ) {
        this.fontName = fontName;
    }

    /**
     * Color information
     * 
     * @param color as packed integer
     */
    void setColor( int color ) {
        this.color = color;
    }

    /**
     * Set font size
     * 
     * @param size font size
     */
    void setFontSize( int size ) {
        this.size = (short)size;
    }

    /**
     * Set font style
     * 
     * @param value if font is bold
     */
    void setBold( boolean value ) {
        if( value ) {
            bold = 2;
        } else {
            bold = 1;
        }
    }

    /**
     * Set font style
     * 
     * @param value is font italic
     */
    void setItalic( boolean value ) {
        if( value ) {
            italic = 2;
        } else {
            italic = 1;
        }
    }

    /**
     * Set font style
     * 
     * @param value is text underline
     */
    void setUnderline( boolean value ) {
        if( value ) {
            underline = 2;
        } else {
            underline = 1;
        }
    }

    /**
     * Set font style
     * 
     * @param value if text striked out
     */
    void setStrikeout( boolean value ) {
        if( value ) {
            strikeout = 2;
        } else {
            strikeout = 1;
        }
    }

    /**
     * Set font style
     * @param value is text to be kerned
     */
    void setKerning( boolean value ) {
        if( value ) {
            kerning = 2;
        } else {
            kerning = 1;
        }
    }
    
    /**
     * Set letter spacing
     * 
     * @param space size of the space between characters
     */
    void setLetterSpacing( int space ) {
        // Space values of 0 or less count as unset and so inherit from the parent.
        letterSpacing = (byte)space;
    }

    /**
     * Removes the given ancestor from this instance.<p>
     * By this method all properties are inherited from all ancestors of the removed ancestor.
     * @param oldAncestorId the id of the removed ancestor
     * @return this modified instance if the ancestor is not this instance, else the direct parent
     */
    FontAttributes removeAncestor( short oldAncestorId) {
        // Unlinks the matching ancestor from the chain, so its children inherit from its parent
        // instead.
        if( oldAncestorId == id  ) {
            // this is exact the removed ancestor, so return the parent so it can be used as ancestor in this 'branch'
            return parent;
        }
        if( parent != null ) {
            parent = parent.removeAncestor( oldAncestorId );
        }
        return this;
    }

}
