/*
 * Wraps an AWT Font as FontInfo, getting metrics through AWTFontMetricsCache for the font derived
 * at an integer size. The space width and ascent are measured at 200 times the requested size and
 * scaled down to keep fractions, and each keeps only its last result. Fonts of the Dialog family
 * report their logical name as family and font name.
 */
package com.inet.pdfc.model;

import com.inet.annotations.InternalApi;
import com.inet.font.cache.AWTFontMetricsCache;

import java.awt.Font;
import java.awt.FontMetrics;
import java.io.Serializable;

/**
 * FontInfo for an AWT Font. This class caches the last values of {@link #getAscend(int)} and
 * {@link #getWSWidth(float)}.
 */
@InternalApi
public class AWTFontInfo implements FontInfo, Serializable
{

    private Font font;

    private boolean hasWhiteSpace;

    /**
     * NaN never compares equal, so the first getWSWidth call always measures; -1 plays the same
     * role for the ascent cache with sizes of zero or more.
     */
    private float lastFontSize = Float.NaN;

    private double cachedWsWidth = Double.NaN;

    private int lastAscendSize = -1;

    private float cachedAscend = -1;

    private boolean dialogFont;

    /**
     * @param font font info for this class
     */
    public AWTFontInfo( Font font )
    {
        this.font = font;
        dialogFont = "Dialog".equals( font.getFamily() );
        hasWhiteSpace = getMetrics( 12 ).getFont().canDisplay( ' ' );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getWSWidth( float fontSize )
    {
        // Cache the last value
        if( fontSize == lastFontSize )
        {
            return cachedWsWidth;
        }
        // A font size of 12 is measured at 2400 points, and that space width divided by 10 is
        // cached.
        cachedWsWidth = getMetrics( (int)(fontSize * 200) ).charWidth( ' ' ) / 10.0;
        lastFontSize = fontSize;
        return cachedWsWidth;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasWhiteSpace()
    {
        return hasWhiteSpace;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FontMetrics getMetrics( int sz )
    {
        return AWTFontMetricsCache.getFontMetrics( font.deriveFont( (float)sz ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public float getAscend( int size )
    {
        if( size == lastAscendSize )
        {
            return cachedAscend;
        }
        // A size of 10 is measured at 2000 points and divided by 200, keeping the fraction that an
        // integer ascent at size 10 would lose.
        cachedAscend = getMetrics( size * 200 ).getAscent() / 200f;
        lastAscendSize = size;
        return cachedAscend;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getFamilyName()
    {
        // For the Dialog family the logical name is returned in place of the family and font
        // names.
        return dialogFont ? font.getName() : font.getFamily();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getStyle()
    {
        return font.getStyle();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getFontName()
    {
        return dialogFont ? font.getName() : font.getFontName();
    }

}
