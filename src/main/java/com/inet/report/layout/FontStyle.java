package com.inet.report.layout;

/**
 * An internal Type to describe a FontStyle. The FontStyle has an Parent so relative properties will work.
 *
 */
final class FontStyle
{
    private FontStyle parent;

    /**
     * The id lets removeStyle find this entry among its parents.
     */
    private final short styleId; // needed for remove

    private String fontName;

    /**
     * Each field uses its own "unset" value: -1 for the color, 0 for the size, 0 for a state byte
     * and null for the name. An unset value is looked up in the parent.
     */
    private int color = -1;

    private short fontSize;

    /**
     * The state bytes mean 0 inherit, 1 off and 2 on.
     */
    private byte boldState, italicState, underlineState, strikeoutState, preState;

    private byte indent; //for tabulator support

    /**
     * Construct a font style with the specified parent and style.
     * 
     * @param parent the parent style
     * @param style the id of the style
     */
    FontStyle( FontStyle parent, short style )
    {
        this.parent = parent;
        this.styleId = style;
        // Only the root sets every value, so looking a value up through the parents always ends
        // there; a non-root style with no parent would throw a NullPointerException on any unset
        // value.
        if( parent == null )
        { // root -> set base properties
            fontName = "SansSerif";
            color = 0x000000; // black
            fontSize = 240;
            boldState = 1;
            italicState = 1;
            underlineState = 1;
            strikeoutState = 1;
            preState = 1;
            indent = 1;
        }
    }

    /**
     * Get the font family as String.
     * 
     * @return the fontfamilty as string
     */
    final String getFontName()
    {
        return fontName != null ? fontName : parent.getFontName();
    }

    /**
     * Get the font size.
     * 
     * @return the fontsize
     */
    final int getFontSize()
    {
        return fontSize > 0 ? fontSize : parent.getFontSize();
    }

    /**
     * Get the color, encoded as 0xrrggbb (Hex)
     * 
     * @return the color as int
     */
    final int getColor()
    {
        return color >= 0 ? color : parent.getColor();
    }

    /**
     * Is this style bold ?
     * 
     * @return true if the font is bold
     */
    final boolean isBold()
    {
        return boldState > 0 ? boldState == 2 : parent.isBold();
    }

    /**
     * Is this style italic ?
     * 
     * @return true if the font is italic
     */
    final boolean isItalic()
    {
        return italicState > 0 ? italicState == 2 : parent.isItalic();
    }

    /**
     * Returns the style as flags (1 = Bold, 2 = Italic, 4 = Underline, 8 = Strikeout)
     * 
     * @return the Style as Integer
     */
    final int getStyleFlags()
    {
        return ( isBold() ? 1 : 0 ) + ( isItalic() ? 2 : 0 ) + ( isUnderline() ? 4 : 0 ) + ( isStrikeout() ? 8 : 0 );
    }

    /**
     * Return if this style is underlined.
     * 
     * @return the underline state
     */
    boolean isUnderline()
    {
        return underlineState > 0 ? underlineState == 2 : parent.isUnderline();
    }

    /**
     * Return if this style is strikeout.
     * 
     * @return the strikeout state
     */
    boolean isStrikeout()
    {
        return strikeoutState > 0 ? strikeoutState == 2 : parent.isStrikeout();
    }

    /**
     * Return if the text should be preformatted.
     * 
     * @return the pre state
     */
    final boolean isPre()
    {
        return preState > 0 ? preState == 2 : parent.isPre();
    }

    /**
     * Gets the Tab Indent.
     * 
     * @return Tab Indent
     */
    final int getIndent()
    {
        return indent > 0 ? (int)indent : parent.getIndent();
    }

    /**
     * Set the font name
     * 
     * @param name the new name
     */
    void setFontName( String name )
    {
        this.fontName = name;
    }

    /**
     * Set the font color
     * 
     * @param color the color to Set
     */
    void setColor( int color )
    {
        this.color = color;
    }

    /**
     * Set the font size
     * 
     * @param size the fontsize
     */
    void setFontSize( int size )
    {
        // Narrowed to a short, so sizes above 32767 wrap. A size of zero or less means the
        // parent's size is used.
        this.fontSize = (short)size;
    }

    /**
     * Set the font bold flag.
     * 
     * @param bold true for bold text else false
     */
    void setBold( boolean bold )
    {
        this.boldState = (byte)( bold ? 2 : 1 );
    }

    /**
     * Set the font italic flag.
     * 
     * @param italic true for italic text else false
     */
    void setItalic( boolean italic )
    {
        this.italicState = (byte)( italic ? 2 : 1 );
    }

    /**
     * Set the font underline flag.
     * 
     * @param underline true for underline text else false
     */
    void setUnderline( boolean underline )
    {
        this.underlineState = (byte)( underline ? 2 : 1 );
    }

    /**
     * Set the font strikeout flag.
     * 
     * @param strikeout true for strikeout text else false
     */
    void setStrikeout( boolean strikeout )
    {
        this.strikeoutState = (byte)( strikeout ? 2 : 1 );
    }

    /**
     * So the whitepspace in the text should be preserved ?
     * 
     * @param pre true for preserve the whitespace in text
     */
    void setPre( boolean pre )
    {
        this.preState = (byte)( pre ? 2 : 1 );
    }

    /**
     * Set indent for tabulator
     * 
     * @param indent the indent
     */
    void setIndent( int indent )
    {
        // Narrowed to a byte; an indent of zero or less, or one that wraps negative, means the
        // parent's indent is used.
        this.indent = (byte)indent;
    }

    /**
     * Remove the style with the given id from this style chain.
     * 
     * @param style the style to remove
     * @return this or the new root of the style
     */
    FontStyle removeStyle( short style )
    {
        if( style == this.styleId )
        {
            // Removing this style gives back the parent as the new head of the chain, so callers
            // must keep the returned value.
            return parent;
        }
        if( parent != null )
        {
            // The chain is rebuilt on the way back, dropping the first style found with a matching
            // id; an id that is not found leaves the chain as it was.
            parent = parent.removeStyle( style );
        }
        return this;
    }
}
