package com.inet.report.layout;

import com.inet.lib.list.CharIntMapCE;

/**
 * FontLayout that forces each glyph width to one or two times the width of a space.
 */

public final class MonospacedFontLayout extends FontLayout {

    private final FontLayout fontLayout;
    private final int        charWidth, charWidth2, charWidthMin, charWidthMax, charWidth2Min, charWidth2Max;
    private final CharIntMapCE metricsMap;

    /**
     * Create an instance
     *
     * @param fontLayout
     *            fontLayout
     */
    public MonospacedFontLayout( FontLayout fontLayout )
    {
        super( fontLayout.getName(), fontLayout.getStyle(), fontLayout.getSizeTwips() );
        // -1 marks a char whose width is not cached yet; every width put in the map is 0 or more.
        metricsMap = new CharIntMapCE(63, -1);
        this.fontLayout = fontLayout;
        charWidth = charWidthMetrics( ' ' );
        // Widths within 10 percent of a space, or of two spaces, snap to that width. Example:
        // space 100 gives 90 to 110 and 180 to 220.
        charWidthMin = Math.round( 0.9f*charWidth );
        charWidthMax = Math.round( 1.1f*charWidth );
        charWidth2 = charWidth*2;
        charWidth2Min = Math.round( 0.9f*charWidth2 );
        charWidth2Max = Math.round( 1.1f*charWidth2 );
    }

    /**
     * This implementation always return <code>0</code>.
     *
     * @param text text
     * @return <i>0</i>
     */
    @Override
    public int stringWidthSpecial( String text )
    {
        return 0;
    }

    private int charWidthMetrics( char ch )
    {
        return fontLayout.charWidth( ch );
    }

    /**
     * The function to generate monospace font is very simple: any glyph width that is more or less equal to width of
     * single space, is forced to be equal to it; similarly with double-width glyphs. This process works fine for FAR
     * EAST characters, as they are for monospace fonts - always mapped to 2 spaces width. {@inheritDoc}
     */
    @Override
    public final int charWidth( char ch )
    {
        // Each char is measured once; later calls read the cached value.
        int charWidth = metricsMap.get( ch );

        if( charWidth != -1 )
            // if char width is already calculated, return value from map
            return charWidth;

        // else calculate char width
        charWidth = charWidthMetrics( ch );
        // first case: default charWidth or 2 times charwidth
        if( charWidth == this.charWidth || charWidth == charWidth2 )
        {
            // OK, charWidth will be returned
            // just to remember condition for the following cases
        }
        else if( isInRange( charWidth, charWidthMin, charWidthMax ) )
            // charWidth between 0.9 and 1.1 charWidth from metrics
            // widen/narrow to exact charWidth
            charWidth = this.charWidth;
        else if( isInRange( charWidth, charWidth2Min, charWidth2Max ) )
        {
            // charWidth between 0.9 and 1.1 charWidth*2 from metrics
            // widen/narrow to exact charWidth*2
            charWidth = this.charWidth*2;
        }
        else if( ch < 0x1100 )
        {
            // other chars - take charWidth
            charWidth = this.charWidth;
        }
        else if( ch <= 0x11f9 )
        {
            // "far east" chars, normally double the charWidth
            // set charWidth to charWidth*2
            charWidth = this.charWidth*2;
        }
        else if(ch < 0x266F)
        {
            charWidth = this.charWidth;
        }
        else if( ch <= 0xFF60 )
        {
            charWidth = this.charWidth*2;
        }
        else if( ch <= 0xFFDF )
        {
            charWidth = this.charWidth;
        }
        else if( ch <= 0xFFE7 )
        {
            charWidth = this.charWidth*2;
        }
        else if( ch <= 0xFFEE )
        {
            charWidth = this.charWidth;
        }
        else
        {
            charWidth = this.charWidth*2;
        }
        // put into map to use next time
        metricsMap.put( ch, charWidth );
        return charWidth;
    }

    private final boolean isInRange( int charWidth, int min, int max )
    {
        return charWidth>=min && charWidth<=max;
    }

    @Override
    public final int getAscent()
    {
        return fontLayout.getAscent();
    }

    @Override
    public final int getDescent()
    {
        return fontLayout.getDescent();
    }

    @Override
    public final int getLeading()
    {
        return fontLayout.getLeading();
    }
}
