/*
 * Measures text with an AWT font, scaling each Java metric by 15. Character widths are snapped so
 * that every width measureChar returns is either one space width or two, which gives a grid-like
 * layout. Snapped widths are cached per character, and vertical metrics are fixed at construction.
 */
package com.inet.report.layout;

import com.inet.lib.list.CharIntMapCE;
import com.inet.report.pool.FontPool;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.font.FontRenderContext;

/**
 * A font to use Java font metrics.
 * 
 */
public final class JavaFont extends FontMetricsBase
{
    /**
     * Render context with no transform, no antialiasing and fractional metrics, shared by all
     * instances for string-bounds measurement.
     */
    private final static FontRenderContext FRC = new FontRenderContext( null, false, true );

    private final int spaceWidth;

    private final int doubleSpaceWidth;

    private final int shrinkWidth;

    private final int expandWidth;

    private final int doubleShrinkWidth;

    private final int doubleExpandWidth;

    private final int ascent;

    private final int descent;
    
    private final int leading;

    private final Font font;
    
    /**
     * Per-character cache of snapped widths; a -1 result counts as a miss.
     */
    private final CharIntMapCE widthCache = new CharIntMapCE( 63, -1 );

    /**
     * Single-element buffer reused by measureChar2 to avoid allocating an array per measured
     * character.
     */
    private final char[] charBuf = new char[1];

    /**
     * All snapping thresholds derive from the measured space width. With a space of 50, plain
     * widths 45..55 snap to 50 and 90..110 snap to 100.
     */
    public JavaFont( Font font, String fontFamilyName, int fontSize )
    {
        super( fontFamilyName, font.getStyle(), fontSize );
        this.font = font;
        FontMetrics fm = FontPool.getFontMetrics2( font );
        descent = fm.getDescent() * 15;
        leading = fm.getLeading() * 15;
        ascent = fm.getAscent() * 15;
        spaceWidth = measureChar2( ' ' );
        shrinkWidth = Math.round( spaceWidth * 0.9f );
        expandWidth = Math.round( spaceWidth * 1.1f );
        doubleSpaceWidth = 2 * spaceWidth;
        doubleShrinkWidth = Math.round( doubleSpaceWidth * 0.9f );
        doubleExpandWidth = Math.round( doubleSpaceWidth * 1.1f );
    }

    private int measureChar2( char letter )
    {
        charBuf[0] = letter;
        // Bounds width times 15, rounded half up by adding 0.5 before truncation.
        return (int)(font.getStringBounds( charBuf, 0, 1, FRC ).getWidth() * 15 + 0.5);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int measureChar( char letter )
    {
        int w = widthCache.get( letter );
        if( w == -1 )
        {
            w = measureChar2( letter );
            // Widths outside both tolerance bands fall through to a code-point table. With a space
            // of 50, a measured 70 for U+4E00 becomes 100, while the same 70 for 'A' becomes 50.
            if( w != spaceWidth && w != doubleSpaceWidth )
            {
                // Map the measured Java width to the single or double space width.
                // This logic is far away to be perfect, but it gets pretty nice results for the most cases.
                if( inRange( w, shrinkWidth, expandWidth ) )
                    w = spaceWidth; // Typically for ASCII
                else if( inRange( w, doubleShrinkWidth, doubleExpandWidth ) )
                    w = doubleSpaceWidth;
                else
                {
                    if( letter < 0x1100 )
                    {
                        w = spaceWidth; // all others: 0 - 0x1100
                    }
                    else if( letter <= 0x11f9 )
                        w = doubleSpaceWidth; // korean
                    else if( letter < 0x266f )
                        w = spaceWidth; // symbols, ...
                    else if( letter <= 0xff60 )
                        w = doubleSpaceWidth; // Japanese, Chinese
                    else if( letter <= 0xffdf )
                        w = spaceWidth;
                    else if( letter <= 0xffe7 )
                        w = doubleSpaceWidth;
                    else if( letter <= 0xffee )
                        w = spaceWidth;
                    else
                        w = doubleSpaceWidth;
                }
            }
        }
        // Also runs on a cache hit, writing back the same value.
        widthCache.put( letter, w );
        return w;
    }
    
    private final boolean inRange( int value, int min, int max) {
        return value >= min && value <= max;
    }

    @Override
    public final int getAscent()
    {
        return ascent;
    }

    @Override
    public final int getDescent()
    {
        return descent;
    }

    @Override
    public final int getLeading()
    {
        return leading;
    }

    @Override
    public int measureWord( String word )
    {
        return 0;
    }
}
