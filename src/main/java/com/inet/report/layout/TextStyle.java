/*
 * Forms a chain of text styles in which each attribute left unset falls back to the parent. The
 * chain ends at a root, built without a parent, that sets every attribute. A null font name, a
 * font index below 0, and a font size, flag or spacing of 0 all mean inherit; each flag is 1 for
 * off and 2 for on. removeStyle unlinks a style by id and returns the new head of the chain.
 */
package com.inet.report.layout;

/**
 * Defines styles used on text.
 * 
 */
final class TextStyle
{

    private TextStyle parent;
    private final short id;
    private String fontName;
    private int fontIndex = -1;
    private short fontSize;
    private byte bold, italic, underline, strike, caps;
    private byte spacing;

    /**
     * The root gets the font "SansSerif", index 0, size 240, spacing 1 and every flag off. A style
     * with a parent starts with everything inherited. Inherited lookups walk up the chain, so
     * every chain must end at such a root.
     */
    TextStyle( TextStyle parent, short id )
    {
        this.parent = parent;
        this.id = id;
        if( parent == null )
        {
            fontName = "SansSerif";
            fontIndex = 0;
            fontSize = 240;
            strike = caps = bold = italic = underline = ( byte )1;
            spacing = ( byte )1;
        }
    }

    final String getFontName()
    {
        return fontName != null ? fontName : parent.getFontName();
    }

    final int getFontSize()
    {
        return fontSize > 0 ? fontSize : parent.getFontSize();
    }

    final int getFontIndex()
    {
        return fontIndex >= 0 ? fontIndex : parent.getFontIndex();
    }

    private boolean isBold()
    {
        return bold > 0 ? bold == 2 : parent.isBold();
    }

    private boolean isItalic()
    {
        return italic > 0 ? italic == 2 : parent.isItalic();
    }

    final int getStyleBits()
    {
        // Packs the flags into bits: bold 1, italic 2, underline 4 and strike 8. For example, bold
        // with underline gives 5.
        return ( isBold() ? 1 : 0 ) + ( isItalic() ? 2 : 0 ) + ( isUnderline() ? 4 : 0 ) + ( isStrike() ? 8 : 0 );
    }

    private boolean isUnderline()
    {
        return underline > 0 ? underline == 2 : parent.isUnderline();
    }

    private boolean isStrike()
    {
        return strike > 0 ? strike == 2 : parent.isStrike();
    }

    final boolean isCaps()
    {
        return caps > 0 ? caps == 2 : parent.isCaps();
    }

    final int getSpacing()
    {
        return spacing > 0 ? spacing : parent.getSpacing();
    }

    final void setFontName( String name )
    {
        fontName = name;
    }

    final void setFontIndex( int index )
    {
        fontIndex = index;
    }

    /**
     * The size is cast to short. A size of 0 or less makes getFontSize inherit again.
     */
    final void setFontSize( int size )
    {
        fontSize = ( short )size;
    }

    final void setBold( boolean on )
    {
        if( on )
        {
            bold = 2;
        }
        else
        {
            bold = 1;
        }
    }

    final void setItalic( boolean on )
    {
        if( on )
        {
            italic = 2;
        }
        else
        {
            italic = 1;
        }
    }

    final void setUnderline( boolean on )
    {
        if( on )
        {
            underline = 2;
        }
        else
        {
            underline = 1;
        }
    }

    final void setStrike( boolean on )
    {
        if( on )
        {
            strike = 2;
        }
        else
        {
            strike = 1;
        }
    }

    final void setCaps( boolean on )
    {
        if( on )
        {
            caps = 2;
        }
        else
        {
            caps = 1;
        }
    }

    final void setSpacing( int spacing )
    {
        // The value is cast to byte. A value of 0, a negative value, or a value above 127 (which
        // wraps to a negative byte) makes getSpacing inherit from the parent.
        this.spacing = ( byte )spacing;
    }

    /**
     * Returns the chain without the nearest style with this id. For C over B over A, removing B
     * sets C's parent to A and returns C, and removing C returns B. The search stops at the first
     * match, so any deeper style with the same id stays.
     */
    final TextStyle removeStyle( short id )
    {
        if( id == this.id )
        {
            return parent;
        }
        if( parent != null )
        {
            parent = parent.removeStyle( id );
        }
        return this;
    }
}
