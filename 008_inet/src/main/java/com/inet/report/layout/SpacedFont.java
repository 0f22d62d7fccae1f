/*
 * Wraps another font and, in modes 1 and 2, gives every character the same advance, equal to the
 * base ascent plus descent. In any other mode, widths come from the base font. Vertical metrics
 * and the kerning table always come from the base. A DynamicFont base is still shown each
 * character or word, so it can prepare itself even when its widths are ignored.
 */
package com.inet.report.layout;

import java.util.HashMap;

/**
 * A font that gives every letter the same width in the matrix modes.
 * 
 */
public class SpacedFont extends FontMetricsBase
{

    private final FontMetricsBase base;

    /**
     * True when the base is a DynamicFont, which receives prepareWord and measureChar calls even
     * when its widths are unused.
     */
    private boolean isSpecial;

    private int mode;

    /**
     * Constructor.
     * 
     * @param base
     *            the base font
     * @param mode
     *            the layout mode
     */
    public SpacedFont( FontMetricsBase base, int mode )
    {
        super( base.getFamily(), base.getStyle(), base.getSize() );
        this.base = base;
        if( base instanceof DynamicFont )
            isSpecial = true;
        this.mode = mode;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int measureChar( char c )
    {
        if( mode == 2 || mode == 1 )
        {
            if( isSpecial )
                base.measureChar( c ); // let the base font see the character
            // Fixed cell width: with ascent 9 and descent 3 every character measures 12.
            return base.getAscent() + base.getDescent();
        }
        else
            return base.measureChar( c );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int measureString( String text )
    {
        // In the fixed-cell modes, "abc" with ascent 9 and descent 3 measures 3 * 12 = 36, and the
        // base font is never consulted per character.
        if( mode == 2 || mode == 1 )
            return text.length() * (base.getAscent() + base.getDescent());
        else
        {
            int result = 0;
            for( int i = 0; i < text.length(); i++ )
            {
                char ch = text.charAt( i );
                result += base.measureChar( ch );
            }
            return result;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getAscent()
    {
        return base.getAscent();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getDescent()
    {
        return base.getDescent();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getLeading()
    {
        return base.getLeading();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int measureWord( String word )
    {
        // prepareWord runs before measuring so the dynamic base is set up for this word.
        if( isSpecial )
            ((DynamicFont)base).prepareWord( word, false );
        return measureString( word );
    }

    /**
     * @return base font
     */
    public FontMetricsBase getBase()
    {
        return base;
    }
    
    @Override
    public HashMap getKerningTable()
    {
        return base.getKerningTable();
    }
}
