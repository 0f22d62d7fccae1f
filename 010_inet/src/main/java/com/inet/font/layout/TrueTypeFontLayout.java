package com.inet.font.layout;

import com.inet.font.GlyphIndexMapper;
import com.inet.font.truetype.TrueTypeFont2;

/**
 * Encapsulates metrics for a single TrueType font.
 */
public class TrueTypeFontLayout extends LayoutFont implements GlyphIndexMapper
{

    private final TrueTypeFont2 font;

    private final int ascent;
    private final int descent;
    private final int leading;

    /**
     * Creates a new TrueTypeFontLayout.
     *
     * @param font TrueType font to use
     * @param family font family to use
     * @param style font style
     * @param sizeTWIPS font size
     */
    public TrueTypeFontLayout( TrueTypeFont2 font, String family, int style, int sizeTWIPS )
    {
        super( family, style, sizeTWIPS );
        this.font = font;

        // Font values are in thousandths of the size, and + 500 rounds half up. For example,
        // ascent 905 at size 240 gives (217200 + 500) / 1000 = 217.
        ascent = ( this.font.getAscent() * sizeTWIPS + 500 ) / 1000;
        // The font's descent may be negative, so it is stored as a positive distance.
        descent = ( Math.abs( this.font.getDescent() ) * sizeTWIPS + 500 ) / 1000;
        leading = ( this.font.getLineGap() * sizeTWIPS + 500 ) / 1000;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int charWidth( char ch )
    {
        // The advance is returned in thousandths and rounded to the nearest layout unit.
        return ( font.getCharAdvance( ch, getSize(), getStyle() ) + 500 ) / 1000;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int getAscent()
    {
        return ascent;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int getDescent()
    {
        return descent;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int getLeading()
    {
        return leading;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int complexStringWidth( String msg )
    {
        StringBuffer bidiBuffer = null;
        // handle RTL and mixed runs
        if( BidiReorder.containsRtl( msg ) )
        {
            bidiBuffer = new StringBuffer();
            msg = BidiReorder.reorderRuns( msg, bidiBuffer, true );
        }

        // now measure the reordered text
        int advance = 0;
        for( int i = 0; i < msg.length(); i++ )
        {
            char ch = msg.charAt( i );
            advance += charWidth( ch );
        }

        //add glyphs for bidi text
        if(bidiBuffer!=null)
        {
            for( int i = 0; i < bidiBuffer.length(); i++ )
            {
                char ch = bidiBuffer.charAt( i );
                // These characters are measured, but their widths are not added to the advance.
                charWidth( ch );
            }
        }

        return advance;
    }

    public boolean isEmbedded()
    {
        return font.isEmbedded();
    }

    /**
     * Get the TrueType font of this layout.
     *
     * @return the TrueType font
     */
    public TrueTypeFont2 getTrueTypeFont()
    {
        return font;
    }

    @Override
    public boolean canDisplay( char ch )
    {
        return font.canDisplay( ch );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj )
    {
        if( obj == this )
            return true;
        if( obj instanceof TrueTypeFontLayout )
        {
            TrueTypeFontLayout fl = (TrueTypeFontLayout)obj;
            // Unlike AwtFontLayout, this also requires the very same TrueTypeFont2 instance.
            return fl.getSize() == getSize() &&
                fl.getStyle() == getStyle() &&
                fl.getName().equals( getName() ) &&
                fl.font == font;
        }
        return false;
    }

    @Override
    public boolean isSubstituted()
    {
        return font.supportsKerning();
    }

    /**
     * Returns the baseline value of the underlying TrueType font.
     *
     * @return the value of the font's getBaseline()
     */
    public int getSize2()
    {
        return font.getBaseline();
    }

    /**
     * Calculates the width of the string, reordering RTL runs with the given flag.
     *
     * @param msg the string to measure
     * @param override flag passed to the reordering
     * @return the width of the string
     */
    public int stringWidthWithFlag( String msg, boolean override )
    {
        StringBuffer bidiBuffer = null;
        // handle RTL and mixed runs
        if( BidiReorder.containsRtl( msg ) )
        {
            bidiBuffer = new StringBuffer();
            // Same as complexStringWidth, except the caller chooses the flag; complexStringWidth
            // always passes true.
            msg = BidiReorder.reorderRuns( msg, bidiBuffer, override );
        }

        // now measure the reordered text
        int advance = 0;
        for( int i = 0; i < msg.length(); i++ )
        {
            char ch = msg.charAt( i );
            advance += charWidth( ch );
        }

        //add glyphs for bidi text
        if(bidiBuffer!=null)
        {
            for( int i = 0; i < bidiBuffer.length(); i++ )
            {
                char ch = bidiBuffer.charAt( i );
                charWidth( ch );
            }
        }

        return advance;
    }

    /**
     * Returns a new layout for the same TrueType font with the given size.
     *
     * @param newSize the new size
     * @return the new layout
     */
    public TrueTypeFontLayout withSize( int newSize )
    {
        return new TrueTypeFontLayout( getTrueTypeFont(), getName(), getStyle(), newSize );
    }

    @Override
    public int glyphIndex( char ch )
    {
        return font.getCharAdvance( ch, 20, 0 );
    }

}
