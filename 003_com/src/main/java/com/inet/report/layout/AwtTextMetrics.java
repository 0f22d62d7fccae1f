package com.inet.report.layout;

import com.inet.lib.list.CharIntMapCE;
import com.inet.report.config.font.FontUtil;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.font.FontRenderContext;

/**
 * Provides support for AWT metrics.
 */
public final class AwtTextMetrics extends LayoutFont
{

    /**
     * No transform, no antialiasing, fractional metrics on. The same context is used in fitText.
     */
    private static final FontRenderContext renderContext = new FontRenderContext( null, false, true );

    /** Width of a regular char. */
    private final int spaceWidth;

    /** Width of a wide char. */
    private final int wideWidth;

    /** Minimum width to be treated as space char. */
    private final int spaceMin;

    /** Maximum width to be treated as space char. */
    private final int spaceMax;

    /** Minimum width to be treated as wide char. */
    private final int wideMin;

    /** Maximum width to be treated as wide char. */
    private final int wideMax;

    /** The ascent. */
    private final int ascent;

    /** The descent. */
    private final int descent;

    /** The leading. */
    private final int leading;

    /** The AWT font. */
    private final Font font;

    /**
     * -1 marks a char whose width has not been computed yet.
     */
    private final CharIntMapCE widthCache = new CharIntMapCE( 63, -1 );

    private final char[] charBuffer = new char[1];

    /**
     * Create a new text metrics object.
     * 
     * @param awtFont
     *            the AWT font
     * @param familyName
     *            the family name
     * @param size
     *            the font size
     */
    public AwtTextMetrics( Font awtFont, String familyName, int size )
    {
        super( familyName, awtFont.getStyle(), size );
        this.font = awtFont;
        FontMetrics fm = FontUtil.getFontMetrics( awtFont );

        // AWT metrics are scaled by 15, so an ascent of 12 becomes 180.
        descent = fm.getDescent() * 15;
        leading = fm.getLeading() * 15;
        ascent = fm.getAscent() * 15;

        spaceWidth = measureChar( ' ' );
        // A ±10% tolerance, so a space width of 60 accepts 54 to 66, and wide widths of 108 to
        // 132.
        spaceMin = Math.round( 0.9f * spaceWidth );
        spaceMax = Math.round( 1.1f * spaceWidth );
        wideWidth = 2 * spaceWidth;
        wideMin = Math.round( 0.9f * wideWidth );
        wideMax = Math.round( 1.1f * wideWidth );
    }

    /**
     * Measures the width of a single char with the AWT font.
     */
    private int measureChar( char ch )
    {
        charBuffer[0] = ch;
        double w = font.getStringBounds( charBuffer, 0, 1, renderContext ).getWidth();
        // The result is rounded, so 4.3 AWT units give 65.
        return (int) ( w * 15 + 0.5 );
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.inet.report.layout.LayoutFont#charWidth(char)
     */
    @Override
    public final int charWidth( char c )
    {
        // Every width snaps to either the space width or twice that. A measured width within 10%
        // decides it. Otherwise the char code range decides. Each result is cached for the life of
        // this object.
        int cwith = widthCache.get( c );
        if( cwith != -1 )
        {
            return cwith;
        }

        int aw = measureChar( c );
        if( aw == spaceWidth || aw == wideWidth )
        {
            cwith = aw;
        }
        else
        {
            if( inRange( aw, spaceMin, spaceMax ) )
            {
                cwith = spaceWidth;
            }
            else if( inRange( aw, wideMin, wideMax ) )
            {
                cwith = wideWidth;
            }
            else if( c < 0x1100 )
            {
                cwith = spaceWidth;
            }
            else if( c <= 0x11f9 )
            {
                cwith = wideWidth;
            }
            else if( c < 0x266f )
            {
                cwith = spaceWidth;
            }
            else if( c <= 0xff60 )
            {
                cwith = wideWidth;
            }
            else if( c <= 0xffdf )
            {
                cwith = spaceWidth;
            }
            else if( c <= 0xffe7 )
            {
                cwith = wideWidth;
            }
            else if( c <= 0xffee )
            {
                cwith = spaceWidth;
            }
            else
            {
                cwith = wideWidth;
            }
        }
        widthCache.put( c, cwith );
        return cwith;
    }

    private final boolean inRange( int val, int min, int max )
    {
        return val >= min && val <= max;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public final int getAscent()
    {
        return ascent;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public final int getDescent()
    {
        return descent;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public final int getLeading()
    {
        return leading;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.inet.report.layout.LayoutFont#measureString(java.lang.String)
     */
    @Override
    public int measureString( String text )
    {
        return 0;
    }
}
